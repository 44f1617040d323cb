package app.synth;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.*;
import org.junit.Test;

public class ClippedCanvasTest {
    int now;
    final List<String> calls = new ArrayList<>();
    /** Host on a virtual clock that records sleeps and repainted regions. */
    final AppHost host = (AppHost) Proxy.newProxyInstance(AppHost.class.getClassLoader(),
            new Class<?>[] {AppHost.class}, (p, m, a) -> {
                switch (m.getName()) {
                    case "currentTime": return now;
                    case "sleepMillis": calls.add("sleep " + a[0]); now += (Integer) a[0]; return null;
                    case "repaintRegion": calls.add(Arrays.toString(a)); return null;
                    default: return null;
                }
            });

    @Test
    public void keysQueueInOrderHeldArrowsBlockFireAndAFullRingDropsKeys() {
        ClippedCanvas c = new ClippedCanvas();
        c.keyPressed('a');
        c.keyPressed('b');
        assertEquals('a', c.readKey());
        assertEquals('b', c.readKey());
        assertEquals(0, c.readKey());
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

    static void assertRects(ClippedCanvas c, int... r) {
        assertArrayEquals(r, Arrays.copyOf(c.dirtyRects, c.dirtyCount));
    }

    @Test
    public void clipToClampsIgnoresCoveredAndMergesOverlappingRectangles() {
        ClippedCanvas c = new ClippedCanvas();
        c.setSize(100, 50);
        assertRects(c, 0, 0, 100, 50);
        c.dirtyCount = 0;
        c.clipTo(-5, 10, 10, 20); // clamped to the left edge
        c.clipTo(30, 0, 40, 10);
        c.clipTo(2, 12, 8, 18); // covered
        c.clipTo(120, 0, 130, 10); // outside
        assertRects(c, 0, 10, 10, 20, 30, 0, 40, 10);
        c.clipTo(5, 5, 35, 15); // overlaps both: merged, rescanned, merged again
        assertRects(c, 0, 0, 40, 20);
        c.dirtyCount = 0;
        for (int i = 0; i < 20; i++) c.clipTo(i * 5, 0, i * 5 + 2, 2);
        assertEquals(64, c.dirtyCount); // 16 rectangles fit, the rest are dropped
    }

    @Test
    public void invalidatePaintsDirtyRectanglesAndHandsEachToTheHost() {
        ClippedCanvas c = new ClippedCanvas();
        c.setSize(20, 10);
        c.setSink(host);
        c.setBackground(0xff000000);
        Widget w = new Widget(2, 3, 4, 2, 0xff123456);
        c.attach(w);
        c.invalidate();
        assertEquals("[[0, 0, 20, 10]]", calls.toString());
        assertEquals(0xff123456, c.backBuffer[3 * 20 + 2]);
        assertEquals(0xff000000, c.backBuffer[3 * 20 + 6]);
        calls.clear();
        c.invalidate();
        assertTrue(calls.isEmpty()); // nothing dirty
        w.moveBy(10 << 15, 0);
        c.invalidate(); // the old place and the new one
        assertEquals("[[2, 3, 6, 5], [12, 3, 16, 5]]", calls.toString());
        assertEquals(0xff000000, c.backBuffer[3 * 20 + 2]);
        assertEquals(0xff123456, c.backBuffer[3 * 20 + 12]);
        calls.clear();
        c.stopped = true;
        w.moveBy(1 << 15, 0);
        c.invalidate();
        assertTrue(calls.isEmpty());
    }

    @Test
    public void sleepPacesFramesAgainstTheHostClock() {
        ClippedCanvas c = new ClippedCanvas();
        now = 100;
        c.setSink(host);
        now = 103;
        c.sleep(10); // 3 ms of work: sleeps the other 7
        assertEquals(Arrays.asList("sleep 7"), calls);
        assertEquals(10, c.elapsed);
        now = 125; // slow frame: no sleep, elapsed is the real time
        c.sleep(10);
        assertEquals(1, calls.size());
        assertEquals(15, c.elapsed);
        c.stopped = true;
        now = 200;
        c.sleep(10);
        assertEquals(15, c.elapsed);
    }
}
