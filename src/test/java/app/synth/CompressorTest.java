package app.synth;

import static app.synth.FixedMath.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Ball physics in Compressor, with Vector3 and FixedMath. */
public class CompressorTest {
  static final int U = FIXED_ONE, GROUND = 40 << 12;

  /** Drops a ball from 10 units above flat ground at x and runs 60 ms frames until contact. */
  static Compressor drop(Synthesizer g, int x) {
    Compressor c = new Compressor();
    c.setGround(g);
    c.setPosition(x << 15, GROUND + 10 * U, 100 << 15);
    for (int i = 0, y = c.position.y; i < 100 && !c.onGround; i++, y = c.position.y) {
      c.advance(1920);
      assertTrue(c.position.y < y); // falling
    }
    assertTrue(c.onGround);
    assertEquals(GROUND, c.position.y); // lifted onto the level
    return c;
  }

  @Test
  public void ballLandsBouncesAndStopsInWater() {
    Synthesizer g = SynthesizerTest.band(40, 40);
    g.setMaterialParams(0, U / 2, U / 2); // half friction, half bounce
    g.setMaterialParams(1, U, 0); // water: friction 1, bounce 0
    Compressor.setGravity(-359834);
    Compressor c = drop(g, 100);
    assertEquals(0, c.velocity.x);
    assertTrue(c.velocity.y > 200000 && c.velocity.y < 280000); // back up at about half of 463000
    c = drop(g, 300);
    for (int i = 0; i < 5; i++) c.advance(1920);
    assertEquals(GROUND, c.position.y); // at rest
    assertEquals(0, c.velocity.approxLength());
  }

  static int[] v(int x, int y, int z) {
    return new int[] {x, y, z};
  }

  @Test
  public void vectorExamples() {
    Vector3 r = new Vector3(), x = new Vector3(), y = new Vector3();
    x.setComponents(U, 0, 0);
    y.setComponents(0, U, 0);
    r.cross(x, y);
    assertArrayEquals(v(0, 0, U), v(r.x, r.y, r.z));
    r.cross(r, x); // z cross x, through the middle term a.z*b.x - a.x*b.z
    assertArrayEquals(v(0, U, 0), v(r.x, r.y, r.z));
    r.setComponents(3 * U, 4 * U, 0);
    r.normalize();
    assertEquals(19661, r.x, 4);
    assertEquals(26214, r.y, 4);
    r.setComponents(1, 0, 0);
    r.normalize(); // length 1 or less is zeroed
    assertEquals(0, r.x);
    r.setComponents(3, -4, 0);
    assertEquals(5, r.approxLength());
    r.setComponents(32, -64, 96); // the largest last
    assertEquals(96 + 22 + 8, r.approxLength());
  }

  @Test
  public void fixedMathExamples() {
    assertArrayEquals(v(-1, 32767, 1), v(sinFixed(0), sinFixed(8192), sinFixed(16384)));
    assertArrayEquals(v(-32767, sinFixed(5000), 32767), v(sinFixed(24576), sinFixed(5000 + U), cosFixed(0)));
    assertArrayEquals(v(65536, 65536, 0), v(sqrtFixed(131072), sqrtFixed(-131072), sqrtFixed(0)));
    assertEquals(5 * U, hypot(3 * U, 4 * U), 4);
    assertEquals(50000L * U, hypot(30000 * U, 40000 * U), 64); // no overflow
    assertEquals(U / 2, divFixed(U, 2 * U));
    try {
      divFixed(1, 0);
      fail();
    } catch (ArithmeticException expected) {
    }
    assertArrayEquals(v(8192, -1, 123456789), v(mulFixed(U / 2, U / 2), mulFixed(-1, 1), mulFixed(U, 123456789)));
    assertEquals(0xff00007f, blendColor(0, 0xff, 16384));
    assertEquals(0x12345678, blendColor(0x12345678, 0x12345678, 9)); // equal: returned as is
  }
}
