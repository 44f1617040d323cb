package app.synth;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.*;
import org.junit.Test;

public class ClippedCanvasTest {
  int now;
  final List<String> calls = new ArrayList<>();
  /** Host on a virtual clock that records sleeps and repainted regions. */
  final AppHost host = (AppHost) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppHost.class},
      (p, m, a) -> {
        if (m.getName().equals("currentTime")) return now;
        if (m.getName().equals("sleepMillis")) now += (Integer) a[0];
        calls.add(m.getName() + Arrays.toString(a));
        return null;
      });

  @Test
  public void keyQueueHeldKeysAndFullRing() {
    ClippedCanvas c = new ClippedCanvas();
    c.keyPressed(ClippedCanvas.KEY_UP);
    c.keyPressed(ClippedCanvas.KEY_FIRE); // ignored: UP (code 3) is held
    c.keyReleased(ClippedCanvas.KEY_UP);
    c.keyPressed(ClippedCanvas.KEY_GAME_A); // code 6 held does not block fire
    c.keyPressed(ClippedCanvas.KEY_FIRE);
    assertEquals(ClippedCanvas.KEY_UP, c.readKey());
    assertEquals(ClippedCanvas.KEY_GAME_A, c.readKey());
    assertEquals(ClippedCanvas.KEY_FIRE, c.readKey());
    for (char k = 'a'; k < 'a' + 12; k++) c.keyPressed(k);
    for (char k = 'a'; k < 'a' + 9; k++) assertEquals(k, c.readKey()); // 9 slots, the rest dropped
    assertEquals(0, c.readKey());
  }

  @Test
  public void clipToClampsSkipsCoveredAndMerges() {
    ClippedCanvas c = new ClippedCanvas();
    c.setSize(100, 50);
    c.dirtyCount = 0;
    c.clipTo(-5, 0, 10, 10); // clamped to the left edge
    c.clipTo(12, 0, 20, 15);
    c.clipTo(2, 2, 8, 8); // covered
    c.clipTo(120, 0, 130, 10); // outside
    assertArrayEquals(new int[] {0, 0, 10, 10, 12, 0, 20, 15}, Arrays.copyOf(c.dirtyRects, c.dirtyCount));
    c.clipTo(5, 11, 14, 20); // overlaps the second only; merged, it overlaps the first: rescan merges both
    assertArrayEquals(new int[] {0, 0, 20, 20}, Arrays.copyOf(c.dirtyRects, c.dirtyCount));
    c.dirtyCount = 0;
    for (int i = 0; i < 20; i++) c.clipTo(i * 5, 0, i * 5 + 2, 2);
    assertEquals(64, c.dirtyCount); // 16 rectangles fit, the rest are dropped
  }

  @Test
  public void invalidatePaintsAndReportsDirtyRects() {
    ClippedCanvas c = new ClippedCanvas();
    int before = FixedMath.allocatedBytes;
    c.setSize(20, 10);
    assertEquals(before + 800, FixedMath.allocatedBytes); // 200 pixels of 4 bytes
    c.setSink(host);
    c.setBackground(0xff000000);
    Widget w = new Widget(2, 3, 4, 2, -1);
    c.attach(w);
    c.invalidate();
    assertEquals("[repaintRegion[0, 0, 20, 10]]", calls.toString());
    assertEquals(-1, c.backBuffer[62]);
    c.invalidate(); // nothing dirty
    w.moveBy(10 << 15, 0);
    c.invalidate(); // the old place and the new one
    assertEquals("[repaintRegion[0, 0, 20, 10], repaintRegion[2, 3, 6, 5], repaintRegion[12, 3, 16, 5]]",
        calls.toString());
    assertArrayEquals(new int[] {0xff000000, -1}, new int[] {c.backBuffer[62], c.backBuffer[72]});
    c.stopped = true;
    w.moveBy(1 << 15, 0);
    c.invalidate();
    assertEquals(3, calls.size());
    c.releaseBuffer();
    assertEquals(before, FixedMath.allocatedBytes);
  }

  @Test
  public void sleepPacesAgainstHostClock() {
    ClippedCanvas c = new ClippedCanvas();
    now = 100;
    c.setSink(host);
    now = 103;
    c.sleep(10); // 3 ms of work: sleeps the other 7
    assertEquals("[sleepMillis[7]] 10", calls + " " + c.elapsed);
    now = 125; // slow frame: no sleep, elapsed is the real time
    c.sleep(10);
    assertEquals("[sleepMillis[7]] 15", calls + " " + c.elapsed);
  }
}
