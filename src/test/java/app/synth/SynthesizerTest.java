/*
 * Checks that a map built from two vertical edges gives a smoothed level table, interpolated level
 * samples and a material per value. Each test builds the same map through band, which calls reset,
 * setShade, addRamp, compact and build in that order.
 */
package app.synth;

import static org.junit.Assert.*;

import org.junit.Test;

public class SynthesizerTest {
  /** 512x512 map: value 0 at level {@code outer}, a band x 256..384 of value 1 at level {@code band}. */
  static Synthesizer band(int outer, int band) {
    Synthesizer s = new Synthesizer();
    s.reset(512, 512, 4096, 4);
    s.setShade(0, outer);
    s.setShade(1, band);
    s.valueCount = 2;
    // The edge at x 256 switches from value 0 to value 1, and the edge at 384 switches back,
    // leaving a band of value 1 between them.
    s.addRamp(256 << 15, 0, 256 << 15, 512 << 15, 1, 0);
    s.addRamp(384 << 15, 0, 384 << 15, 512 << 15, 0, 1);
    s.compact();
    s.build();
    return s;
  }

  /**
   * Each table row is 256 columns wide, so one column covers two map units, and only the low byte
   * holds the level.
   */
  static int level(Synthesizer s, int row, int col) {
    return s.table[row * 256 + col] & 0xff;
  }

  @Test
  public void buildLevelsAndSmoothing() {
    Synthesizer s = band(10, 200);
    int[] row = new int[6];
    for (int c = 0; c < 6; c++) row[c] = level(s, 100, 125 + c); // column = x / 2
    // These levels fit a step from 10 to 200 at column 128 under the combined kernel [1 4 6 4
    // 1]/16. For example, column 127 is (11*10 + 5*200)/16 = 69.
    assertArrayEquals(new int[] {10, 21, 69, 140, 188, 200}, row); // blurred twice by [1 2 1]/4
    assertEquals(10, level(s, 100, 250));
  }

  @Test
  public void sampleLevelInterpolatesOrReturnsSilence() {
    Synthesizer s = band(10, 200);
    assertEquals(200 << 12, s.sampleLevel(160 << 16, 100 << 16));
    // The coordinates here are 16.16 column and row values. A point halfway between columns 127
    // and 128 gives 69 plus half the 71-level difference, with levels carrying 12 fractional bits.
    assertEquals((69 << 12) + (140 - 69) * 0x800, s.sampleLevel(127 << 16 | 0x8000, 100 << 16 | 0x8000));
    assertEquals(10 << 12, s.outsideLevel);
    assertEquals(s.outsideLevel, s.sampleLevel(-1, 100 << 16));
    assertEquals(s.outsideLevel, s.sampleLevel(160 << 16, 255 << 16)); // the band, but in the last row
  }

  @Test
  public void surfaceAtGivesTheMaterial() {
    Synthesizer s = band(10, 200);
    s.setMaterial(0, null, 2);
    s.setMaterial(1, null, 7);
    assertEquals(2, s.surfaceAt(100 << 15, 100 << 15));
    assertEquals(7, s.surfaceAt(300 << 15, 100 << 15));
    assertEquals(2, s.surfaceAt(450 << 15, 100 << 15));
  }
}
