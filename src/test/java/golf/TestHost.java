package golf;

import app.synth.AppHost;
import app.synth.ClippedCanvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** A host on a virtual clock: sleeping advances time and runs the scripted steps that fall due. */
class TestHost implements AppHost {
    final ClippedCanvas canvas;
    final Map<String, byte[]> files = new HashMap<>();
    final List<String> clips = new ArrayList<>();
    final List<Integer> delays = new ArrayList<>();
    final List<Runnable> steps = new ArrayList<>();
    final Random random = new Random(1);
    String platform = "desktop";
    boolean exited;
    int now;
    int lastStep;

    TestHost(ClippedCanvas canvas) {
        this.canvas = canvas;
        canvas.setSize(442, 442);
        canvas.setSink(this);
    }

    /** Runs the step once {@code ms} have passed since the step before it ran. */
    TestHost then(int ms, Runnable step) {
        delays.add(ms);
        steps.add(step);
        return this;
    }

    TestHost key(int ms, char key) {
        return then(ms, () -> { canvas.keyPressed(key); canvas.keyReleased(key); });
    }

    /** A pointer tap at (x, y), as the applet host delivers it. */
    void tap(int x, int y) {
        canvas.pointerX = x;
        canvas.pointerY = y;
        canvas.keyPressed('\u0005');
        canvas.keyReleased('\u0005');
    }

    /** Runs the display's loop until the script is done, then stops it. */
    void run() {
        then(100, () -> canvas.stopped = true);
        canvas.stopped = false;
        canvas.onReset();
    }

    public int currentTime() { return now; }
    public void sleepMillis(int ms) {
        now += ms;
        if (!steps.isEmpty() && now - lastStep >= delays.get(0)) {
            lastStep = now;
            delays.remove(0);
            steps.remove(0).run();
        }
    }
    public void repaintRegion(int x1, int y1, int x2, int y2) {}
    public boolean playClip(String name) { clips.add(name); return true; }
    public void stopHost() { exited = true; canvas.stopped = true; }
    public boolean waitForLoad() { return true; }
    public String getDataUrl() { return platform; }
    public boolean readFile(String name, byte[] buffer) {
        byte[] b = files.get(name);
        if (b == null) return false;
        System.arraycopy(b, 0, buffer, 0, buffer.length);
        return true;
    }
    public boolean writeFile(String name, byte[] buffer) { files.put(name, buffer.clone()); return true; }
    public boolean grabPixels(byte[] data, int off, int len, int[] pixels, int x) { return false; }
    public String getAuthor() { return ""; }
    public int nextRandom() { return random.nextInt(); }
}
