/*
 * Adds a 256 by 256 byte height table and a textured, shaded renderer to the segment map. build
 * samples the segment rows into table and blurs it. sampleLevel interpolates it, and mixSample
 * turns its diagonal slope into a brightness change. paintTree picks each pixel's bank texture
 * through sampleIndex, samples it and shades it with mixSample, so it needs a built table and 64
 * by 64 textures.
 */
package app.synth;

public class Synthesizer extends Oscillator {

  static final int TABLE_SIZE = 512;


  int outsideLevel;
  public static final int PRESET_COUNT = 9;
  public byte[] table;
  int[] friction;
  int[] bounce;



  /**
   * Table row r merges the segments of source rows 2r and 2r+1, and start x in 1/16 pixel is
   * shifted right by 5, so each cell is two pixels wide. Cells get values[0] until the first
   * segment, then the low byte of the last segment passed; keyStart must reach index 512.
   */
  public final void build() {
    int sizeSq = 256 * 256;
    byte[] table = this.table;
    if(table == null)
      table = allocBytes(sizeSq);
    byte gray = (byte)values[0];
    int index = 0;
    int entry = keyStart[0];
    final int[] segs = this.segments;
    int row = 1;
    do
    {
      int nextRow = keyStart[row << 1];
      int len = 0;
      byte val = gray;
      for (; entry < nextRow; entry++)
      {
        int pos = segs[entry];
        int nextLen = (pos & 0x1fff) >> 5;
        while(len < nextLen)
        {
          table[index++] = val;
          len++;
        }
        val = (byte)values[(pos >> 13) & 0x3f];
      }
      while(len < 256)
      {
        table[index++] = val;
        len++;
      }
    } while(++row <= 256);
    byte[] alt = allocBytes(sizeSq);
    // smooth writes its output transposed, so each smoothTwice blurs both axes once.
    smoothTwice(table, alt, 2);
    smoothTwice(table, alt, 2);
    trackBytes(alt);
    this.table = table;
    outsideLevel = (table[0] & 0xff) << 12;
  }

  public final void setMaterialParams(int index, int friction, int bounce) {
    this.friction[index] = friction;
    this.bounce[index] = bounce;
  }

  /**
   * Bilinear lookup with u, v in 16.16 cells; the result is a level times 4096. Cells 255 and
   * above return outsideLevel because their right and lower neighbors would fall outside the table.
   */
  public final int sampleLevel(int u, int v) {
    int cellX = u >> 16;
    int cellY = v >> 16;
    if(cellX < 0 || cellX >= 255 || cellY < 0 || cellY >= 255)
      return outsideLevel;

    byte[] lut = table;
    int anchor = (cellY << 8) | cellX;
    int bl = lut[anchor] & 0xff,     br = lut[anchor+1] & 0xff;
    int tl = lut[anchor+256] & 0xff, tr = lut[anchor+256+1] & 0xff;

    int interp;
    if(bl == br && br == tl && tl == tr) {
      interp = bl << 12;
    } else {
      // Worked case: bl 10, br 20, fu 2048 (half a cell) give left = 40960 + 20480 = 61440, level
      // 15 times 4096.
      int fu = (u >> 4) & 0xfff;
      int fv = (v >> 4) & 0xfff;
      int left = (bl << 12) + (br - bl) * fu;
      int right = (tl << 12) + (tr - tl) * fu;
      interp = (fv != 0 && left != right) ? left + (((right - left) * fv) >> 12) : left;
    }
    return interp;
  }

  /**
   * Half the level drop to a point half a cell down and right scales the color; e.g. levels 12
   * then 4 give gradU 16384, raising each channel by half. A flat area keeps the color and its
   * alpha.
   */
  final int mixSample(int u, int v, int paintRGB) {
    int gradU = (sampleLevel(u, v) - sampleLevel(u + 32768, v + 32768)) >> 1;
    if(gradU != 0)
      paintRGB = scaleColor(paintRGB, gradU);
    return paintRGB;
  }



  final void allocateTables(int vals) {
    super.allocateTables(vals);
    friction = new int[vals];
    bounce = new int[vals];
  }

  public final int surfaceAt(int u, int v) {
    int id = valueAt(u, v);
    return sampleIndex[id];
  }

  /**
   * Finds a pixel's value index with findSegmentValue only when it leaves the cached span, then
   * samples that index's texture with 64-texel wraparound. At sampleSize under 16384 it blends
   * four texels. Clearing cachedKey forces a lookup for the first pixel.
   */
  final void paintTree(int[] pixels, int stride, int a3, int left, int top, int right, int bottom) {
    int sampleSize = 0x40000000 / scale;
    int pixelIndex = left + (top * stride);
    int endX = right - left;
    int nextRow = stride - endX;
    endX = this.clipLeft;
    int v = this.clipTop;
    int s, t;
    int[] grid = null;
    int x, y = top, xy, tx, ty, nB, nR, nT;
    cachedKey = -1;
    while(y < bottom)
    {
      int tilePos = (y - v) * sampleSize;
      s = (tilePos >> 15) & 63;
      s <<= 6;
      t = tilePos & 32767;
      xy = (left - endX) * sampleSize;
      for(x = left; x < right; x++, xy += sampleSize)
      {
        tx = xy >> 11;
        ty = tilePos >> 15;
        if(cachedKey != ty || segStart > tx || tx >= segEnd)
        {
          int key = findSegmentValue(xy, tilePos);
          grid = bank.prepareEntry(sampleIndex[key]).pixels;
        }
        int uSB = (xy >> 15) & 63;
        int uTB = uSB;
        nB = grid[s + uSB];
        if(sampleSize < 16384)
        {
          int pos = xy & 32767;
          if(++uSB == 64)
            uSB = 0;
          nR = grid[s + uSB];
          nB = FixedMath.blendColor(nB, nR, pos);
          // the next texture row wraps around within the 64x64 grid
          int below = s + 64;
          if(below >= 4096)
            below -= 4096;
          nT = grid[below + uTB];
          nR = grid[below + uSB];
          nR = FixedMath.blendColor(nT, nR, pos);
          nB = FixedMath.blendColor(nB, nR, t);
        }
        pixels[pixelIndex + (x - left)] = mixSample(xy, tilePos, nB);
      }

      pixelIndex += nextRow + (right-left);
      y++;
    }
  }

  private final void smoothTwice(byte[] dest, byte[] temp, int shift) {
    smooth(temp, dest, 256, 256, shift);
    smooth(dest, temp, 256, 256, shift);
  }

  /**
   * Applies a 1-2-1 kernel along each row of src and writes it as a column of dest; edges weight
   * their own sample 3 to 1, e.g. a row starting 8, 0 starts with 6.
   */
  private final void smooth(byte[] dest, byte[] src, int size, int marchSize, int shift) {
    int srcIndex = 0;
    for(int i = 0; i < marchSize; i++) {
      int tIndex = i;
      int pix = (src[srcIndex] & 0xff);
      int pix1 = (src[srcIndex + 1] & 0xff);
      dest[tIndex] = (byte)((pix + (pix << 1) + pix1) >> 2);
      tIndex += marchSize;
      int l = srcIndex + size - 1;
      for(int k = srcIndex + 1; k < l; k++)
      {
        int next = src[k + 1] & 0xff;
        dest[tIndex] = (byte)((pix + (pix1 << 1) + next) >> 2);
        pix = pix1;
        pix1 = next;
        tIndex += marchSize;
      }

      int last = src[l] & 0xff;
      dest[tIndex] = (byte)((pix + ((last + (last << 1)))) >> 2);
      srcIndex += size;
    }

  }



  /**
   * Scales each channel by 1 + scale/32768, with scale clamped to ±16384, then clamps to 0..255;
   * e.g. red 200 at 16384 gives 300, so 255.
   */
  final int scaleColor(int argb, int scale) {
    if(scale < -16384)
      scale = -16384;
    else if(scale > 16384)
      scale = 16384;
    int r = ((argb >> 16) & 0xff);
    r += (r * scale) >> 15;
    if(r < 0)
      r = 0;
    else if(r > 255)
      r = 255;
    int g = ((argb >> 8) & 0xff);
    g += (g * scale) >> 15;
    if(g < 0)
      g = 0;
    else if(g > 255)
      g = 255;
    int b = argb & 0xff;
    b += (b * scale) >> 15;
    if(b < 0)
      b = 0;
    else if(b > 255)
      b = 255;
    return r << 16 | g << 8 | b;
  }

};
