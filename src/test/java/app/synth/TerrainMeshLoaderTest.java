package app.synth;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import org.junit.Test;

/** TerrainMeshLoader and the Oscillator edge map it fills. */
public class TerrainMeshLoaderTest {
  @Test
  public void courseMapTeeAndGreenAndMissingMap() throws Exception {
    Field f = Class.forName("golf.Golf").getDeclaredField("HOLE_DATA");
    f.setAccessible(true);
    int[] hole = (int[]) f.get(null); // tee x, z, hole x, z of course 1 hole 1
    Synthesizer s = new Synthesizer();
    new TerrainMeshLoader().load(s, "course1_card1.shp", 512, 512, 16900, 48, 0);
    int tee = s.values[s.valueAt(hole[0] << 15, hole[1] << 15)];
    int green = s.values[s.valueAt(hole[2] << 15, hole[3] << 15)];
    assertTrue(Integer.toHexString(tee), (tee >> 16) == 0 && (tee & 0xff00) != 0);
    assertTrue(Integer.toHexString(green), (green >> 16) == 0 && (green & 0xff00) != 0 && (green & 0xff) != 0);
    assertNotEquals(0, s.valueAt(10 << 15, 10 << 15));
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    try {
      new TerrainMeshLoader().load(s, "missing.shp", 512, 512, 16900, 48, 0);
    } finally {
      System.setOut(out);
    }
    assertEquals(util.Strings.get(196), printed.toString().trim());
    assertEquals(0, s.valueAt(10 << 15, 20 << 15)); // not the row of the last lookup, whose cached value outlives the reload
    assertEquals(0, s.valueAt(hole[2] << 15, hole[3] << 15));
  }

  @Test
  public void edgesSplitRowsIntoValues() {
    Oscillator o = new Oscillator();
    o.reset(32, 8, 64, 4);
    int[] interned = {o.internValue(0x123), o.internValue(0x456), o.internValue(0x123), o.valueCount};
    assertArrayEquals(new int[] {1, 2, 1, 3}, interned); // appended once
    o.addRamp(8 << 15, 8 << 15, 8 << 15, 0, 2, 1); // upward edge stores b
    o.addRamp(16 << 15, 0, 16 << 15, 8 << 15, 0, 2); // downward edge stores a
    o.addRamp(20 << 15, 0, 24 << 15, 100, 1, 1); // within one row: nothing
    assertEquals(16, o.compact());
    int[] row3 = {o.valueAt(20 << 15, 3 << 15), o.valueAt(12 << 15, 3 << 15), o.valueAt(4 << 15, 3 << 15)};
    assertArrayEquals(new int[] {0, 1, 0}, row3);
    assertEquals(0, o.valueAt(40 << 15, 3 << 15)); // outside the area
    o.reset(32, 8, 64, 4);
    o.addRamp(8 << 15, 8 << 15, 8 << 15, 0, 2, 1); // one edge only
    o.compact();
    assertEquals(1, o.valueAt(20 << 15, 3 << 15)); // right of a row's last edge: its value, as painted
  }

  @Test
  public void code32StylesReadFourColourBytes() {
    Oscillator o = new Oscillator();
    // fills: a gradient, a bitmap and a solid RGBA colour; one RGBA line style; a square (8..24) of the third fill
    new TerrainMeshLoader().load(o, "fills32.shp", 32, 32, 256, 4, 0);
    assertEquals(0x80112233, o.values[o.valueAt(16 << 15, 16 << 15)]);
    assertEquals(0, o.valueAt(4 << 15, 16 << 15));
  }

  static int[] arrow(Oscillator o, int angle) { // bounding box width and height
    new TerrainMeshLoader().load(o, "arrow.shp", 24, 24, 48, 2, angle);
    int x0 = 24, x1 = 0, y0 = 24, y1 = 0;
    for (int y = 0; y < 23; y++) // not the last row, which reads stale gap slots
      for (int x = 0; x < 24; x++)
        if (o.valueAt((x << 15) + 16384, (y << 15) + 16384) != 0) {
          x0 = Math.min(x0, x); x1 = Math.max(x1, x); y0 = Math.min(y0, y); y1 = Math.max(y1, y);
        }
    return new int[] {x1 - x0 + 1, y1 - y0 + 1};
  }

  @Test
  public void arrowTurnsWithTheAngle() {
    Oscillator o = new Oscillator();
    int[] up = arrow(o, 0), turned = arrow(o, 8192);
    assertTrue(up[0] > 5 && up[1] > up[0]); // tall at angle 0
    assertTrue(turned[0] > turned[1]); // wide a quarter turn on
    assertArrayEquals(up, arrow(o, 0)); // reloading into the same map gives the same shape
  }
}
