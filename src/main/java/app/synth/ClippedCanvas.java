package app.synth;

/**
 * Top-level drawing surface: owns the back buffer, collects dirty
 * rectangles, queues key presses and paces frames against the host clock.
 */
public class ClippedCanvas extends Widget {

    public static final char KEY_UP = '\u0003';

    public static final char KEY_DOWN = '\u0004';

    public static final char KEY_RIGHT = '\u0002';

    public static final char KEY_LEFT = '\u0001';

    public static final char KEY_FIRE = '\u0005';

    public static final char KEY_GAME_A = '\u0006';

    public static final char KEY_GAME_B = '\u0007';

    static final int QUEUE_LIMIT = 10;

    static final int ROW_MAX = 8;

    static final int BIT_WORDS = 2;

    public static final int KEY_SLOTS = 8;

    public static final int QUEUE_CAPACITY = 10;

    static final int MAX_TRACKED_KEY = 57;

    static final int STRIP_WIDTH = 8;

    /** Host that shows the pixels and provides the clock. */
    public AppHost sink;

    public int[] backBuffer;

    public final void releaseBuffer() {
        if (backBuffer != null) {
            trackInts(backBuffer);
            backBuffer = null;
        }
    }

    /** Copies the rectangle [left, right) x [top, bottom) of the back buffer into {@code tex}. */
    void paintTree(int[] tex, int w, int h, int left, int top, int right, int bottom) {
        int swW = getWidth();
        int doff = top * w + left;

        int coff = (top - this.clipTop) * swW + (left - this.clipLeft);
        int length = right - left;
        while (top < bottom) { System.arraycopy(backBuffer, coff, tex, doff, length); coff += swW; doff += w; top++; }
    }

    /** Held-key bits for key codes up to '9'. */
    int[] keyBits = new int[BIT_WORDS];

    /** Ring buffer of pressed keys. */
    char[] keyQueue = new char[QUEUE_CAPACITY];

    /** Time measured by the last sleep() call. */
    public int elapsed;

    public volatile boolean stopped;

    /** Host time at the end of the last sleep() call. */
    int lastTick;

    /** Dirty rectangles as left, top, right, bottom quadruples. */
    int[] dirtyRects = new int[1 << 6];

    /** Number of ints used in dirtyRects. */
    int dirtyCount;

    int queueHead, queueTail;

    public int pointerX, pointerY;

    public void setSink(AppHost sink) { this.sink = sink; lastTick = sink.currentTime(); }

    public final boolean isRunning() {
        return !stopped;
    }

    public final void keyPressed(char k) {
        if (k <= '9') keyBits[k >> 5] |= 1 << (k & 0x1F);
        // A fire press is ignored while any key code below 5 is held.
        if (k == KEY_FIRE && (keyBits[0] & 0x1F) != 0)
            return;
        int nt = queueTail;
        if (++nt == QUEUE_LIMIT) nt = 0;
        if (nt != queueHead) { keyQueue[queueTail] = k; queueTail = nt; }
    }

    /** Returns the next queued key, or 0 when the queue is empty. */
    public final char readKey() {
        if (queueHead == queueTail) return 0;
        char k = keyQueue[queueHead];
        queueHead = queueHead + 1; if (queueHead == QUEUE_LIMIT) queueHead = 0;
        return k;
    }

    public final void keyReleased(char k) {
        if (k <= '9') keyBits[k >> 5] &= ~(1 << (k & 0x1F));
    }

    /** Marks a rectangle dirty, merging it with overlapping ones. */
    final void clipTo (int left, int top, int right, int bottom) {
        if (parent != null) { parent.clipTo(left, top, right, bottom); return; }
        if (left < clipLeft) left = clipLeft;
        if (right > clipRight) right = clipRight;
        if (top < clipTop) top = clipTop;
        if (bottom > clipBottom) bottom = clipBottom;
        if (left >= right || top >= bottom) return;
        int[] dr = dirtyRects;
        int n = dirtyCount;
        int j = 0;
        while (j < n) {
            int oL = dr[j++], oT = dr[j++], oR = dr[j++], oB = dr[j++];
            int mL = oL < left ? left : oL;
            int mT = oT < top ? top : oT;
            int mR = oR > right ? right : oR;
            int mB = oB > bottom ? bottom : oB;
            if (mL < mR && mT <= mB) {
                // Already covered by an existing rectangle.
                if (left >= oL && right <= oR && top >= oT && bottom <= oB) {
                    dirtyCount = n;
                    return;
                }
                // Merge with the existing rectangle, remove it and rescan.
                if (left > oL) left = oL;
                if (top > oT) top = oT;
                if (right < oR) right = oR;
                if (bottom < oB) bottom = oB;
                if (j < n) System.arraycopy(dr, j, dr, j - 4, n - j);
                n -= 4;
                j = 0;
            }
        }
        // When the list is full the rectangle is dropped.
        if (n <= dr.length - 4) {
            dr[n++] = left; dr[n++] = top; dr[n++] = right; dr[n++] = bottom;
        }
        dirtyCount = n;
    }

    /**
     * Paints every dirty rectangle and hands it to the host, or to the parent
     * when there is no host.
     */
    public final void invalidate() {
        if (!isRunning()) return;
        layoutAt(0, 0, FIXED_ONE);
        int[] dr = dirtyRects;
        int n = dirtyCount;
        for (int j = 0; j < n; ) {
            int oL = dr[j++], oT = dr[j++], oR = dr[j++], oB = dr[j++];
            if (oL >= oR || oT >= oB) continue;
            super.paintTree(backBuffer, width, height, oL, oT, oR, oB);
            if (sink != null) {
                sink.repaintRegion(oL, oT, oR, oB);
            } else if (parent != null) {
                parent.clipTo(clipLeft + oL, clipTop + oT, clipLeft + oR, clipTop + oB);
            }
        }
        dirtyCount = 0;
    }

    public void onReset() {}

    public void setSize(int w, int h) {
        if (w == width && h == height) return;
        releaseBuffer();
        backBuffer = allocInts(w * h);
        width = w; height = h;
        clipLeft = 0; clipTop = 0; clipRight = w; clipBottom = h;
        dirtyCount = 0;
        clipTo(0, 0, w, h);
    }

    public final boolean isOnScreen(Widget f) {
        int fl = f.clipLeft, fr = f.clipRight;
        return fl < fr && fr > clipLeft && fl < clipRight
            && f.clipBottom > clipTop && f.clipTop < clipBottom;
    }

    /** Sleeps until {@code ms} have passed since the last call and records the elapsed time. */
    public final void sleep(int ms) {
        if (!isRunning()) return;
        int target = lastTick + ms;
        int t = sink.currentTime();
        int sleep = target - t;
        if (sleep > 0) { sink.sleepMillis(sleep); t = sink.currentTime(); }
        elapsed = t - lastTick;
        lastTick = t;
    }

    /** Paints one region, shows it on the host and waits 10 ms. */
    final void paintRegion(int minX, int minY, int maxX, int maxY) {
        // Clamp to screen bounds
        if (maxX > this.width)  maxX = this.width;
        if (maxY > this.height) maxY = this.height;
        super.paintTree(backBuffer, this.width, this.height, minX, minY, maxX, maxY);
        sink.repaintRegion(minX, minY, maxX, maxY);
        sleep(10);
    }

    /** Repaints the whole screen in vertical strips when anything is dirty. */
    public final void redraw() {
        int S = STRIP_WIDTH;
        if (FixedMath.flagAB2) S = width >> 3;
        layoutAt(0, 0, FIXED_ONE);
        if (dirtyCount == 0) return;
        for (int x = 0; x < width; ) {
            if (!isRunning()) break;
            int next = x + S;
            if (next > width) next = width;
            paintRegion(x, 0, next, height);
            x = next;
        }
        if (isRunning()) dirtyCount = 0;
    }

    /** Repaints the whole screen in horizontal bands of 8 rows when anything is dirty. */
    public final void idle() {
        layoutAt(0, 0, FIXED_ONE);
        if (dirtyCount == 0) return;
        for (int y = 0; y < height; ) {
            if (!isRunning()) break;
            int next = y + ROW_MAX;
            if (next > height) next = height;
            paintRegion(0, y, width, next);
            y = next;
        }
        if (isRunning()) dirtyCount = 0;
    }
}
