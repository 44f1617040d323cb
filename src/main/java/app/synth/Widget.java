/*
 * Builds a tree of rectangles linked by parent, firstChild and nextSibling, laid out in 15-bit
 * fixed point and painted into an int ARGB pixel buffer. layoutAt walks the tree composing
 * positions and scales, and setBounds turns them into pixel clip rectangles. paintTree then fills
 * or renders each widget inside its parent's rectangle, intersected with each child's clip.
 * paintStamp links the two passes: bounds are recomputed only when a widget's layout inputs change
 * or advancePaint bumps the stamp.
 */
package app.synth;

public class Widget extends FixedMath {
  public Widget parent;
  public Widget firstChild;
  public Widget nextSibling;
  /**
   * posX and posY are fixed point in the parent's space; setLocation shifts whole pixels up by 15.
   */
  public int posX, posY;
  public int width = 0;
  public int height = 0;
  public int hiddenPixels;
  public int worldX, worldY, worldZ;

  public int color;
  int gradientColor;
  public int code;
  SoundBank sheet;
  /**
   * A value of -1 means no sprite, and paintTree then fills with color instead of rendering from
   * sheet.
   */
  public int frame = -1;
  public int opacity = FIXED_ONE;
  int localScale = FIXED_ONE;
  public boolean snapToGrid;

  int scale;
  public int minScale = 1;
  int maxScale = MAX_INT;

  public boolean centered;
  /**
   * Pixel rectangle set by setBounds, with right and bottom exclusive; paintTree and containsPoint
   * test against it.
   */
  public int clipLeft, clipTop, clipRight, clipBottom;
  int originX, originY;
  public int anchorX, anchorY;
  int order;
  public static int gap;
  int paintStamp; // matching id of bounds
  public static final int MAX_23BIT = 8388607;

  // ---------------------------
  // List

  // children are kept in descending order
  public final void addChild(Widget wid) {
    // A widget already in a tree is ignored. The new child goes before the first child with a
    // lower order, so equal orders keep insertion order: orders 5, 3 with a 4 added become 5, 4,
    // 3.
    if (wid.parent != null)
      return;
    Widget prev = null, wi;
    int ord = wid.order;
    for (wi = firstChild; wi != null; prev = wi, wi = wi.nextSibling)
      if (ord > wi.order)
        break;
    wid.nextSibling = wi;
    if (prev == null)
      firstChild = wid;
    else
      prev.nextSibling = wid;
    wid.parent = this;
  }

  // ---------------------------
  // List

  public final TextLayout addLine(String text) {
    TextLayout tl = new TextLayout(text);
    appendChild(tl);
    return tl;
  }

  public final TextLayout addNumber(String text, int scale) {
    TextLayout tl = new TextLayout(text);
    tl.setCapacity(scale);
    appendChild(tl);
    return tl;
  }

  public final void appendChild(Widget wid) {
    attach(wid);
    // Stacks children vertically in pixels. With gap 2, a 40 by 10 child on an empty widget makes
    // it 44 wide, sits at (2, 0) and raises height to 10.
    int w = wid.getWidth() + (gap << 1);
    if (w > width)
      width = w;
    wid.setLocation(gap, height);
    height += wid.getHeight();
  }

  public final void showCentered(Widget wid) {
    attach(wid);
    wid.setLocation((width - wid.getWidth()) >> 1, (height - wid.getHeight()) >> 1);
  }

  public final TextLayout addLabel(String text) {
    TextLayout tl = new TextLayout(text);
    appendRight(tl);
    return tl;
  }

  public final TextLayout addInput(String text, int width) {
    TextLayout tl = new TextLayout(text);
    tl.setCapacity(width);
    appendRight(tl);
    return tl;
  }

  public final void appendRight(Widget wid) {
    appendChild(wid);
    // The shift of 14 is one less than FIXED_SHIFT, so x becomes half the spare width in fixed
    // point: width 44 and a child of 20 put it at 12 pixels, and y is kept.
    wid.setFixedLocation(width - wid.getWidth() << 14, wid.getFixedY());
  }

  public final void attach(Widget wid) {
    // Walks to the last sibling on each call and appends without checking order or an existing
    // parent.
    Widget wi = firstChild;
    if (wi != null)
      while (wi.nextSibling != null)
        wi = wi.nextSibling;
    if (wi == null)
      firstChild = wid;
    else
      wi.nextSibling = wid;
    wid.parent = this;
  }

  // ---------------------------
  // Geometry

  public final void moveBy(int x, int y) {
    posX += x;
    posY += y;
  }

  public final void setBounds(int x1, int y1, int x2, int y2) {
    // Centres the widget in the box in pixels, then clamps y so it is not above 0 or past y2: a 40
    // by 20 widget in (0, 0, 100, 50) lands at (30, 15).
    int x = (x2 - x1 - width) >> 1;
    x += x1;
    int y = (y2 - y1 - height) >> 1;
    y += y1;
    if (y < 0)
      y = 0;
    else if (y + height > y2)
      y = y2 - height;
    setLocation(x, y);
  }

  protected int stateKey(int x, int y, int scale) {
    // Folds the layout inputs into one int, which layoutAt compares with paintStamp.
    return x + (y << 10) + scale + width + (height << 10) + frame + color + opacity;
  }

  // ---------------------------
  // Static

  public static final Widget createByName(String name) {
    // Any failure, including a missing class, a failed construction or a class that is not a
    // Widget, is swallowed and null is returned.
    try {
      Class cl = Class.forName(name);
      if (cl != null)
        return (Widget) cl.newInstance();
      throw new Exception(util.Strings.get(1009) + name);
    } catch (Exception e) {
    }
    return null;
  }

  // ---------------------------
  // Paint

  void paintTree(int[] buf, int pixWidth, int offset, int x1, int y1, int x2, int y2) {
    if (frame != -1)
      sheet.render(frame, buf, pixWidth, offset, x1, y1, x2, y2, originX, originY, scale, order >> FIXED_SHIFT, opacity);
    else if (gradientColor != 0) {
      // Height must be nonzero. Each row blends from color toward gradientColor by its distance
      // below clipTop. Height 4 gives step 8192 and rows at 0, 0.25, 0.5 and 0.75.
      int step = (FIXED_ONE / height);
      for (int y = y1; y < y2; y++)
        paintPixels(buf, pixWidth, offset, x1, y, x2, y + 1, FixedMath.blendColor(color, gradientColor, (y - clipTop) * step));
    } else
      paintPixels(buf, pixWidth, offset, x1, y1, x2, y2, color);
    Widget wi = firstChild;
    while (wi != null) {
      // A zero-width child is not clipped and gets this widget's whole rectangle, so it acts as a
      // group whose own children clip themselves.
      if (wi.width == 0) {
        wi.paintTree(buf, pixWidth, offset, x1, y1, x2, y2);
        wi = wi.nextSibling;
        continue;
      }
      int l = wi.clipLeft, t = wi.clipTop, r = wi.clipRight, b = wi.clipBottom;
      if (l < x1)
        l = x1;
      if (t < y1)
        t = y1;
      if (r > x2)
        r = x2;
      if (b > y2)
        b = y2;
      // Children paint in list order, each inside the intersection of its clip and the rectangle
      // given here, and are skipped when that intersection is empty.
      if (l < r && t < b)
        wi.paintTree(buf, pixWidth, offset, l, t, r, b);
      wi = wi.nextSibling;
    }
  }

  // assumes ARGB
  final void paintPixels(int[] p, int r, int o, int x1, int y1, int x2, int y2, int col) {
    // r is the row stride. unsignedShift reads alpha as 0 to 255 without sign extension, and a
    // fully transparent colour draws nothing.
    int a = unsignedShift(col, 24);
    if (a == 0)
      return;
    int idx = y1 * r + x1;
    int wid = x2 - x1;
    // Common values, optimized path
    if (a == 0xff) {
      // The opaque fill writes the first row and copies it to each later row.
      for (int i = 0; i < wid; i++)
        p[idx + i] = col;
      int pos = idx;
      for (int y = y1 + 1; y < y2; y++) {
        pos += r;
        System.arraycopy(p, idx, p, pos, wid);
      }
    } else if (a == 0x80) {
      // Half alpha averages by halving both colours per channel before adding: red 200 under red
      // 100 gives 100 + 50 = 150.
      int r2 = ((col >> 1) & 0x7f7f7f);
      for (int y = y1; y < y2; y++, idx += r)
        for (int x = 0; x < wid; x++) {
          int n1 = idx + x;
          int c1 = p[n1];
          int r1 = ((c1 >> 1) & 0x7f7f7f) + r2;
          p[n1] = r1;
        }
    } else {// 3 multiplies
      int r2 = ((col >> 16) & 0xff);
      int g2 = ((col >> 8) & 0xff);
      int b2 = ((col) & 0xff);
      // Each channel is multiplied by alpha and kept at its high byte, dividing by 256: red 255 at
      // alpha 64 gives 63. The background gets the remaining 255 - alpha the same way.
      r2 = (r2 * a) & 0xff00;
      g2 = (g2 * a);
      b2 = (b2 * a);
      col = r2 << 8 | g2 & 0xff00 | (b2 & 0xff00) >> 8;
      a = 255 - a;
      for (int y = y1; y < y2; y++, idx += r)
        for (int x = 0; x < wid; x++) {
          int n1 = idx + x;
          int c1 = p[n1];
          int r1 = ((c1 >> 16) & 0xff);
          int g1 = ((c1 >> 8) & 0xff);
          int b1 = (c1 & 0xff);
          r1 = (r1 * a) & 0xff00;
          g1 = (g1 * a);
          b1 = (b1 * a);
          p[n1] = col + (r1 << 8 | g1 & 0xff00 | (b1 & 0xff00) >> 8);
        }
    }
  }

  private void advancePaint() {
    // Reports the current clip upward and bumps paintStamp so it no longer matches stateKey, which
    // forces the next layoutAt to recompute bounds for this whole subtree.
    refreshClip();
    paintStamp++;
    for (Widget wi = firstChild; wi != null; wi = wi.nextSibling)
      wi.advancePaint();
  }

  // --------------------------
  // Getters

  public final int getOpacity() {
    return opacity;
  }

  public final int getHeight() {
    return height;
  }

  public final int getKeyCode() {
    return code;
  }

  public final int getScale() {
    return localScale;
  }

  public final int getWidth() {
    return width;
  }

  public final int getWorldX() {
    return worldX;
  }

  public final int getWorldY() {
    return worldY;
  }

  public final int getWorldZ() {
    return worldZ;
  }

  public final int getFixedX() {
    return posX;
  }

  public final int getFixedY() {
    return posY;
  }

  public final boolean hasParent() {
    return parent != null;
  }

  // --------------------------
  // Mutators

  public final void detach() {
    if (parent != null)
      parent.removeChild(this);
  }

  public final boolean containsPoint(int x, int y) {
    // setBounds moves clipLeft left by half the height for centered widgets, and this offset adds
    // it back. A hit on any descendant also counts.
    int offsetX = (centered ? ((clipBottom - clipTop) >> 1) : 0);
    if (x >= clipLeft + offsetX && x < clipRight && y >= clipTop && y < clipBottom)
      return true;
    for (Widget wi = firstChild; wi != null; wi = wi.nextSibling)
      if (wi.containsPoint(x, y))
        return true;
    return false;
  }

  final void refreshClip() {
    clipTo(clipLeft, clipTop, clipRight, clipBottom);
  }

  void clipTo(int l, int t, int r, int b) {
    // Here the rectangle only travels up the parent chain, and an empty or inverted one (r <= l)
    // stops at once.
    if (parent != null && r > l)
      parent.clipTo(l, t, r, b);
  }

  public final void resetAnimation() {
    sheet.getEntry(frame).flipped = false;
    sheet.loadCount = frame;
  }

  public final void removeChild(Widget wid) {
    if (wid != null && wid.hasParent()) {
      // Runs before unlinking, while the parent chain still exists, so the old clip is reported
      // upward and the subtree's stamps are invalidated. Only a child found in this list is
      // unlinked.
      wid.advancePaint();
      Widget prev = null;
      for (Widget wi = firstChild; wi != null; prev = wi, wi = wi.nextSibling)
        if (wi == wid) {
          Widget next = wi.nextSibling;
          if (prev == null)
            firstChild = next;
          else
            prev.nextSibling = next;
          wid.parent = null;
          wid.nextSibling = null;
          break;
        }
    }
  }

  public final void release() {
    while (firstChild != null)
      removeChild(firstChild);
  }

  void layoutAt(int x, int y, int scale) {
    // Scale is fixed point, and at FIXED_ONE the offsets are added unscaled. Each level multiplies
    // the scale by its localScale before its children see it.
    if (scale == FIXED_ONE) {
      x += posX;
      y += posY;
      scale = localScale;
    } else {
      x += (mulFixed(posX, scale));
      y += mulFixed(posY, scale);
      scale = mulFixed(scale, localScale);
    }
    // Only widgets with a width get bounds; zero-width ones just pass the composed values on. The
    // clip is reported before and after setBounds so that both the old and the new area reach the
    // parents. A parent at 10 pixels with localScale 2.0 places a child whose posX is 5 pixels at
    // 20 pixels.
    if (width!=0) {
        int check = stateKey(x, y, scale);
        if (check != paintStamp) {
          paintStamp = check;
          refreshClip();
          setBounds(x, y, scale);
          refreshClip();
        }
    }
    for (Widget wi = firstChild; wi != null; wi = wi.nextSibling)
      wi.layoutAt(x, y, scale);
  }

  public final void setBounds(int x, int y, int factor) {
    // x and y are fixed point, and snapping clears the fraction. width * factor must fit in an
    // int, so at FIXED_ONE widths of up to 65535 pixels work.
    if (snapToGrid) {
      x = x & ~FRACTION_MASK;
      y = y & ~FRACTION_MASK;
    }
    if (factor < minScale)
      factor = minScale;
    if (factor > maxScale)
      factor = maxScale;
    int w = width * factor;
    scale = factor;
    int ox = anchorX * factor;
    int oy = anchorY * factor;
    int h = height * factor;

    // offset by frame origin
    x -= ox;
    y -= oy;

    originX = x;
    originY = y;

    x = (x + FRACTION_MASK); // ceil, so its visually coherent after
    y = (y + FRACTION_MASK);
    // Rounding x up before adding w keeps the pixel width: 1.25 pixels (40960) gives clipLeft 2.
    clipLeft = x >> FIXED_SHIFT;
    clipTop = y >> FIXED_SHIFT;
    clipRight = (x + w) >> FIXED_SHIFT;
    clipBottom = (y + h) >> FIXED_SHIFT;

    if (centered)
      clipLeft -= h >> (FIXED_SHIFT + 1);
  }

  public final void setOpacity(int opacity) {
    this.opacity = opacity;
  }

  public final void setBackground(int rgb) {
    color = rgb;
  }

  public final void setBackgroundGradient(int rgb) {
    gradientColor = rgb;
  }
  public final void setCode(int code) { this.code=code; }

  public final void setFrame(int i) {
    setSheetFrame(sheet, i);
  }

  public final void setSheetFrame(SoundBank s, int i) {
    // Nothing happens when neither sheet nor frame changes. With a sheet, the size and anchor come
    // from the sprite, while a null sheet still records the frame.
    if (s != sheet || i != frame) {
      sheet = s;
      frame = i;
      if (s != null) {
        Sprite p = sheet.getEntry(i);
        setSize(p.rowWidth, p.height);
        anchorX = p.anchorX;
        anchorY = p.anchorY;
      }
    }
  }

  public final void setScale(int factor) {
    localScale = factor;
  }

  public final void setMaxScale(int factor) {
    maxScale = factor;
  }

  public final void setMinScale(int factor) {
    minScale = factor;
  }

  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public final void setPosition(int x, int y, int z) {
    worldX = x;
    worldY = y;
    worldZ = z;
  }

  public final void setLocation(int x, int y) {
    // Takes whole pixels. setFixedLocation takes fixed-point values.
    posX = (x << FIXED_SHIFT);
    posY = (y << FIXED_SHIFT);
  }

  public final void setFixedLocation(int x, int y) {
    posX = x;
    posY = y;
  }

  public final void setDrawOrder(int i) {
    order = i;
  }

  public String toString() {
    return util.Strings.get(165) + frame;
  }

  public Widget() {
  }

  public Widget(int x, int y, int width, int height, int rgb) {
    setLocation(x, y);
    setSize(width, height);
    setBackground(rgb);
  }

}
