package app.synth;

import static app.synth.FixedMath.FIXED_ONE;
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** SoundBank reading and Sprite decoding. */
public class SoundBankTest {
  static Sprite sprite(int w, int... body) {
    Sprite s = new Sprite();
    s.rowWidth = (short) w;
    s.encoded = new byte[body.length];
    for (int i = 0; i < body.length; i++) s.encoded[i] = (byte) body[i];
    return s;
  }

  @Test
  public void banksSpanNumberedFilesAndRenderUnscaledDirectly() {
    SoundBank real = new SoundBank(null, "sprites", 0);
    assertArrayEquals(new int[] {71, 114}, new int[] {real.entryCount, real.getEntry(70).kind});
    assertNull(new SoundBank(null, "nobank", 0).entries);
    // tbank1.bin starts with the second entry's header, tbank2.bin holds the end of its data
    SoundBank t = new SoundBank(null, "tbank", 0);
    Sprite a = t.getEntry(0), b = t.getEntry(1);
    assertArrayEquals(new int[] {2, 2, 1, 1, 200}, new int[] {t.entryCount, a.rowWidth, a.height, a.anchorX, b.rowWidth});
    assertArrayEquals(new byte[] {(byte) 0x96, (byte) 0x97, (byte) 0x98}, b.encoded);
    int[] px = new int[2];
    assertEquals(0, t.render(0, px, 2, 1, 0, 0, 2, 1, 0, 0, FIXED_ONE, 0, FIXED_ONE));
    assertNull(a.pixels); // exact size, unscaled: decoded straight into the pixels
    assertArrayEquals(new int[] {0xf8f8f8, 0xf8}, px);
    t.render(0, px, 2, 1, 0, 0, 1, 1, 0, 0, 2 * FIXED_ONE, 0, FIXED_ONE);
    assertEquals(2, a.pixels.length); // otherwise decoded once into pixels
  }

  @Test
  public void decodeIntoLiteralsRingShadesSkips() {
    int[] d = new int[50];
    Arrays.fill(d, 7);
    sprite(50, 0x7f, 0xff, 0x00, 0x1f, 0x97, 0x82, 0x96, 0x96, 0x89, 0x86, 0x2b, 0x96, 0x86, 0x07, 0x96).decodeInto(d);
    int f = 0xfff8f8f8, s3 = 0x60f8f8f8; // full shade, shade 3
    assertArrayEquals(new int[] {f, 0xff0000f8, 0xff0000f8, s3, f, 7}, Arrays.copyOf(d, 6));
    assertArrayEquals(new int[] {7, s3, 7, f}, new int[] {d[28], d[29], d[45], d[46]});
    int[] body = new int[215]; // 107 literals, then ring entry 0
    for (int i = 0; i < 107; i++) body[2 * i + 1] = i + 1;
    body[214] = 0x96;
    d = new int[108];
    sprite(108, body).decodeInto(d);
    assertEquals(d[106], d[107]); // the 107th colour replaced ring entry 0
    sprite(1, 0x96).decodeInto(d);
    assertEquals(0xff000000, d[0]); // the ring is cleared for each decode
  }

  @Test
  public void decodeRowsWrapsBlendsAndSkipsAcrossRows() {
    int[] d = new int[16];
    int o = 0x101010;
    Arrays.fill(d, o);
    // 2 wide at offset 1 in rows of 4: white, half white, skip 3, 3/4 white, white
    sprite(2, 0x7f, 0xff, 0x82, 0x96, 0x89, 0x85, 0x96, 0x96).decodeRows(d, 1, 4);
    assertArrayEquals(new int[] {o, 0xf8f8f8, 0x848484, o, o, o, o, o, o, o, 0xbebebe, o, o, 0xf8f8f8, o, o}, d);
    d = new int[17];
    Arrays.fill(d, o);
    sprite(17, 0x86, 0x02, 0x7f, 0xff).decodeRows(d, 0, 17); // skip 16 with shade 2, then white
    assertArrayEquals(new int[] {o, 0x4a4a4a}, new int[] {d[15], d[16]}); // a quarter white
  }

  @Test
  public void drawSpriteAlphaDepthTest() {
    Sprite s = sprite(4);
    s.pixels = new int[] {0xe0ff0000, 0xe000ff00, 0x800000ff, 0};
    int[] d = {5 << 24, 10 << 24, 50 << 24 | 0x202020, 0x123};
    assertEquals(1, s.drawSpriteAlpha(d, 4, 1, 0, 0, 4, 1, 0, 0, FIXED_ONE, 10, FIXED_ONE));
    // depth 5 is nearer than 10: kept and counted; shade 7 copies, shade 4 averages, shade 0 skips
    assertArrayEquals(new int[] {5 << 24, 10 << 24 | 0x00ff00, 10 << 24 | 0x10108f, 0x123}, d);
    int[] before = d.clone();
    assertEquals(1, s.drawSpriteAlpha(d, 4, 1, 0, 0, 4, 1, 0, 0, 0, 10, FIXED_ONE));
    assertArrayEquals(before, d); // scale 0 draws nothing
  }
}
