/*
 * Checks how a terrain renderer projects and paints widgets over a real course map that is loaded
 * once for the whole class. Every test shares the map and the sprite bank but builds a fresh
 * camera. projectNode gives a widget its screen clip and draw order, and paintTree draws the
 * terrain and the children, counting the pixels of children hidden by the ground.
 */
package app.synth;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TerrainRendererTest {
  static final int W = 80, H = 60, X = 89 << 15, Z = 436 << 15;
  static SoundBank bank = new SoundBank(null, "sprites", 0);
  static Synthesizer map = new Synthesizer();

  @BeforeClass
  public static void loadCourse() {
    new TerrainMeshLoader().load(map, "course1_card1.shp", 512, 512, 16900, 48, 0);
    // Each map value gets the bank as its material and a shade equal to its colour's largest
    // channel. build runs only after every shade is set.
    for (int i = 0; i < map.valueCount; i++) {
      int c = map.values[i];
      map.setMaterial(i, bank, 2);
      map.setShade(i, Math.max(c >> 16 & 255, Math.max(c >> 8 & 255, c & 255)));
    }
    map.build();
  }

  /** Camera 3 units above the tee, 40 units behind it, facing -z (yaw 0). */
  static TerrainRenderer camera() {
    TerrainRenderer r = new TerrainRenderer(W, H, true);
    r.synth = map;
    r.soundBank = bank;
    r.setHorizon(20);
    r.setSkyColors(0xff000080, 0xff8080ff);
    // sampleLevel gives the ground height at (X, Z). Adding 3 << 15 lifts the camera 3 units, and
    // Z + (40 << 15) puts it 40 units behind that point.
    r.setPosition(X, map.sampleLevel(X, Z) + (3 << 15), Z + (40 << 15));
    return r;
  }

  static Widget node(int x, int y, int z) {
    Widget n = new Widget();
    n.setSheetFrame(bank, 23); // the 6x6 ball
    n.setPosition(x, y, z);
    return n;
  }

  @Test
  public void projectNodeInFrontBehindAndFar() {
    TerrainRenderer r = camera();
    Widget far = node(X, r.worldY, Z - (100 << 15)), near = node(X, r.worldY, Z);
    r.projectNode(far);
    r.projectNode(near);
    assertEquals(W, far.clipLeft + far.clipRight, 1); // straight ahead: centred
    // The nearer widget must get the smaller order.
    assertTrue(far.clipBottom > far.clipTop && near.order < far.order);
    // The near widget is 40 units from the camera and the far one 140, so the near one should be
    // more than twice as wide.
    assertTrue(near.clipRight - near.clipLeft > 2 * (far.clipRight - far.clipLeft));
    for (Widget gone : new Widget[] {node(X, 0, Z + (41 << 15)), node(X, 0, Z - (9000 << 15))}) {
      // A nonzero clip is set first, so the assertion shows projectNode clearing it to zeros. The
      // first widget sits one unit behind the camera.
      gone.setBounds(0, 0, FixedMath.FIXED_ONE);
      r.projectNode(gone); // behind the camera or too far
      assertArrayEquals(new int[4], WidgetTest.clip(gone));
    }
  }

  @Test
  public void lookAtTiltAndSetYaw() {
    TerrainRenderer r = camera();
    r.lookAt(X + (40 << 15), r.worldZ); // to +x
    // A full turn is 32768 yaw units, so facing +x is a quarter turn, 8192. The setYaw calls below
    // wrap 32868 to 100 and -1 to 32767.
    assertEquals(8192, r.getYaw());
    Widget n = node(X + (100 << 15), r.worldY, r.worldZ);
    r.projectNode(n);
    assertEquals(W, n.clipLeft + n.clipRight, 1);
    int x = r.worldX, z = r.worldZ;
    r.tilt(10 << 15); // sin and cos are one unit off at quarter turns
    assertEquals(x + (10 << 15), r.worldX, 16);
    assertEquals(z, r.worldZ, 16);
    r.lookAt(r.worldX, r.worldZ - (50 << 15)); // back to -z
    assertEquals(0, r.getYaw());
    r.setYaw(32768 + 100);
    assertEquals(100, r.getYaw());
    assertEquals(FixedMath.cosFixed(100), r.cosValue);
    r.setYaw(-1);
    assertEquals(32767, r.getYaw());
  }

  static int mid(Widget n) {
    // Gives the index of the pixel at the centre of the widget's clip in the W-wide buffer.
    return (n.clipTop + n.clipBottom) / 2 * W + (n.clipLeft + n.clipRight) / 2;
  }

  @Test
  public void hiddenNodesCountedInBorder() {
    TerrainRenderer r = camera();
    int z = Z - (100 << 15), level = map.sampleLevel(X, z);
    // Both widgets are 100 units ahead and 5 units to either side. One is 2 units above the ground
    // and the other 7 units below it.
    Widget above = node(X - (5 << 15), level + (2 << 15), z), under = node(X + (5 << 15), level - (7 << 15), z);
    r.addChild(above);
    r.addChild(under);
    r.layoutAt(0, 0, FixedMath.FIXED_ONE);
    int[] px = new int[W * H];
    r.paintTree(px, W, H, 0, 0, W, H);
    int a = mid(above), u = mid(under);
    assertEquals(0, above.hiddenPixels);
    assertNotEquals(r.backBuffer[a], px[a]); // drawn over the terrain, with its depth
    // The top byte of the painted pixel holds the widget's order shifted down by 15 bits.
    assertEquals(above.order >> 15, px[a] >>> 24);
    // Every pixel of the buried widget counts as hidden, and the terrain pixel from backBuffer is
    // left unchanged.
    assertEquals((under.clipRight - under.clipLeft) * (under.clipBottom - under.clipTop), under.hiddenPixels);
    assertEquals(r.backBuffer[u], px[u]);
  }
}
