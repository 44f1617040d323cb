package app.synth;

import static app.synth.FixedMath.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Ball physics in Compressor, with Vector3 and FixedMath. */
public class CompressorTest {
    static final int U = FIXED_ONE, GROUND = 40 << 12;

    /** Drops a ball from 10 units above flat ground at x (map pixels) and runs frames until contact. */
    static Compressor drop(Synthesizer g, int x) {
        Compressor c = new Compressor();
        c.setMatcher(g);
        c.feedInput(x << 15, GROUND + 10 * U, 100 << 15);
        int y = c.input.y;
        for (int i = 0; i < 100 && !c.hasMatch; i++) {
            c.process(1920); // a 60 ms frame, as the game steps it
            assertTrue(c.input.y < y); // falling
            y = c.input.y;
        }
        assertTrue(c.hasMatch);
        assertEquals(GROUND, c.input.y); // lifted onto the level
        return c;
    }

    @Test
    public void aDroppedBallLandsBouncesAndStopsInWater() {
        Synthesizer g = SynthesizerTest.band(40, 40);
        g.setMaterialParams(0, U / 2, U / 2); // half friction, half bounce
        g.setMaterialParams(1, U, 0); // water: friction 1, bounce 0
        Compressor.setMaxLength(-359834);
        Compressor c = drop(g, 100);
        assertEquals(0, c.position.x);
        assertTrue(c.position.y > 200000 && c.position.y < 280000); // back up at about half of 463000
        c.process(1920);
        assertFalse(c.hasMatch);
        assertTrue(c.input.y > GROUND);
        c = drop(g, 300);
        assertEquals(0, c.position.y);
        for (int i = 0; i < 5; i++) c.process(1920);
        assertEquals(GROUND, c.input.y); // stays at rest
        assertEquals(0, c.position.approxLength());
    }

    static Vector3 v(int x, int y, int z) {
        Vector3 v = new Vector3();
        v.setComponents(x, y, z);
        return v;
    }

    @Test
    public void vectorCrossNormalizeAndApproxLength() {
        Vector3 r = new Vector3();
        r.cross(v(U, 0, 0), v(0, U, 0));
        assertArrayEquals(new int[] {0, 0, U}, new int[] {r.x, r.y, r.z});
        r.cross(v(0, 0, U), v(U, 0, 0)); // middle term a.z*b.x - a.x*b.z
        assertArrayEquals(new int[] {0, U, 0}, new int[] {r.x, r.y, r.z});
        r.setComponents(3 * U, 4 * U, 0);
        r.normalize();
        assertEquals(19661, r.x, 4);
        assertEquals(26214, r.y, 4);
        r.setComponents(1, 0, 0);
        r.normalize(); // length 1 or less is zeroed
        assertArrayEquals(new int[] {0, 0, 0}, new int[] {r.x, r.y, r.z});
        assertEquals(5, v(3, -4, 0).approxLength());
        assertEquals(96 + 22 + 8, v(96, 64, -32).approxLength());
    }

    @Test
    public void fixedMathExamples() {
        assertEquals(-1, sinFixed(0));
        assertEquals(32767, sinFixed(8192));
        assertEquals(1, sinFixed(16384));
        assertEquals(-32767, sinFixed(24576));
        assertEquals(sinFixed(5000), sinFixed(5000 + 32768));
        assertEquals(32767, cosFixed(0));
        assertEquals(sinFixed(9000), cosFixed(9000 - 8192));
        assertEquals(65536, sqrtFixed(131072));
        assertEquals(65536, sqrtFixed(-131072));
        assertEquals(0, sqrtFixed(0));
        assertEquals(5 * U, hypot(3 * U, 4 * U), 4);
        assertEquals(hypot(30000 * U, 40000 * U), 50000L * U, 64); // no overflow
        assertEquals(U / 2, divFixed(U, 2 * U));
        try {
            divFixed(1, 0);
            fail();
        } catch (ArithmeticException expected) {
        }
        assertEquals(8192, mulFixed(16384, 16384));
        assertEquals(-1, mulFixed(-1, 1)); // rounds toward minus infinity
        assertEquals(123456789, mulFixed(U, 123456789));
        assertEquals(0xff00007f, blendColor(0, 0xff, 16384));
        assertEquals(0x12345678, blendColor(0x12345678, 0x12345678, 9)); // equal: returned as is
    }
}
