/*
 * Stores polygon edges as short per-row segments in one gap buffer, reports which value index
 * covers a point, and rasterizes the rows into pixels. addRamp splits an edge into one segment per
 * row, and insertSegment keeps each row sorted, moving the single gap so it sits just before row
 * lastKey. valueAt, findSegmentValue and paintTree read a row as the words from keyStart[row] to
 * keyStart[row+1]. That needs compact after the last insert, and reset before anything else.
 */
package app.synth;

public class Oscillator extends Widget
{

  static final boolean ACTIVE = true;
  static final boolean DEBUG_ENABLED = false;



  static final int VOICE_BITS = 4;
  static final int SEGMENT_SHIFT = 11;
  static final int SEGMENT_LIMIT = 1024;
  static final int ZERO_KEY = 0;
  int cachedKey;
  /**
   * Segment words of all rows in row order; the gapSize free words sit directly before
   * keyStart[lastKey].
   */
  int[] segments;
  int segCapacity;



  static final int INDEX_MASK = (1 << VOICE_BITS) - 1;
  static final int HALF_TOP = 16384;
  static final int KEY_SHIFT = 13;
  static final int KEY_MASK = 8191;
  static final int OFFSET_SHIFT = 13;
  static final int OFFSET_MASK = 8191;
  static final int GAIN_SHIFT = 19;
  public int[] values;
  public int valueCount;
  static final int CURVE_SHIFT = 6;
  static final int CURVE_MASK = 63;
  int lastKey;
  int gapSize;
  int maxX;
  static final int POS_SHIFT = 13;
  int maxY;
  int segStart;
  int segEnd;
  int cachedValue;
  public int angle;
  int[] lookupCache;
  SoundBank bank;
  /**
   * Start of each row in segments, with keyStart[height] ending the last row; rows from lastKey on
   * are counted after the gap.
   */
  int[] keyStart;
  int[] sampleIndex;

  public Oscillator()
  {

  }

  /**
   * Linear search of values[0..valueCount); an absent value is appended at valueCount, so equal
   * values share one index.
   */
  public final int internValue(int val) {
    int index;
    for(index = 0; index < valueCount; index++) {
      if(values[index] == val)
        return index;
    }
    valueCount++;
    values[index] = val;
    return index;
  }

  /**
   * Slides every row from lastKey on down over the gap so rows are contiguous, then points each
   * row's lookupCache at its start; returns the words in use, segCapacity minus the gap.
   */
  public final int compact() {
    paintStamp++;
    int limit = keyStart[lastKey];
    int gap = gapSize;
    if(gap != 0 && lastKey < height) {
      System.arraycopy(segments, limit, segments, limit-gapSize, segCapacity-limit);
      int k = lastKey;
      do {
        keyStart[k] -= gap;
      } while(++k <= height);
    }

    for(int k = 0; k < height; k++)
      lookupCache[k] = keyStart[k];
    return  segCapacity - gap;
  }

  public final int valueAt(int x, int y) {
    if(x < 0 || x >= maxX || y < 0 || y >= maxY)
      return 0;
    int tileX = x >> SEGMENT_SHIFT;
    int rowY = y >> 15;
    if(rowY == cachedKey && tileX >= segStart && tileX < segEnd)
      return cachedValue;

    return findSegmentValue(x, y);
  }

  /**
   * Returns the value of the rightmost segment lying left of (x, y), or 0 if none, searching from
   * lookupCache[rowY] backward, then forward. A segment is left of the point when the point is
   * right of both ends, or between them but right of the edge's crossing at this y. segStart and
   * segEnd record the span the result holds for.
   */
  public final int findSegmentValue(int x, int y) {
    int tileX = x >> SEGMENT_SHIFT;
    int rowY = y >> 15;
    cachedKey = rowY;
    segStart = 0;
    int legalPos = keyStart[rowY+1];
    final int[] tree = this.segments;
    int pos = lookupCache[rowY];
    int word, curX, nextX, gain;
    int value = 0;
    if(pos < legalPos)
    {
      // walk back from the cached position to the segment at or before tileX
      do
      {
        word = tree[pos];
        curX = word & ((1 << POS_SHIFT) - 1);
        gain = word >> GAIN_SHIFT;
        nextX = curX + gain;
        if(tileX >= curX && tileX > nextX)
        {
          segStart = gain < 0 ? curX : nextX;
          value = (word >> POS_SHIFT) & 0x3f;
          if(++pos == legalPos)
          {
            segEnd = Integer.MAX_VALUE;
            cachedValue = value;
            return value;
          }
          break;
        }
        if(pos == keyStart[rowY])
        {
          value = 0;
          break;
        }
        lookupCache[rowY] = --pos;
      } while(true);
      for(; pos < legalPos; pos++)
      {
        word = tree[pos];
        curX = word & ((1 << POS_SHIFT) - 1);
        gain = word >> GAIN_SHIFT;
        nextX = curX + gain;
        // Crossing x is curX << 11 plus gain times the y fraction >> 4; e.g. curX 160, gain 32, y
        // fraction 16384 gives 327680 + 32768, 11 pixels.
        if((tileX < curX && tileX <= nextX)
            || ((tileX < curX || tileX < nextX)
              && x < (curX << SEGMENT_SHIFT) + ((gain * (y & 0x7fff)) >> 4)))
          break;
        lookupCache[rowY] = pos;
        segStart = gain < 0 ? curX : nextX;
        value = (word >> POS_SHIFT) & 0x3f;
      }
      cachedValue = value;
      segEnd = gain < 0 ? nextX : curX;
      return value;
    }
    segEnd = Integer.MAX_VALUE;
    cachedValue = 0;
    return 0;
  }


  /**
   * Empties every row and makes the whole buffer the gap before row h. segCapacity is used only on
   * the first call; later calls keep the buffers and clear keyStart.
   */
  final void reset(int w, int h, int segCapacity, int vals) {
    allocateTables(vals);
    setSize(w, h);

    int count = h+1;
    if(keyStart == null) {
      keyStart = allocInts(count);
      lookupCache = allocInts(count);
      this.segCapacity = segCapacity;
      segments = allocInts(this.segCapacity);
    } else {
      while(count-- != 0)
        keyStart[count] = 0;
    }
    lastKey = h;
    keyStart[h] = this.segCapacity;
    gapSize = this.segCapacity;
  }

  public final void setSize(int width, int height) {
    super.setSize(width, height);
    maxX = width << 15;
    maxY = height << 15;
  }

  void allocateTables(int vals) {
    values = new int[vals];
    sampleIndex = new int[vals];
    valueCount = 1;
  }

  public final void setShade(int index, int val) {
    values[index] = val;
  }

  /**
   * Adds the edge (h1, v1) to (h2, v2), in 15-bit fixed point, as one segment per row from keya up
   * to keyb; an edge inside one row adds nothing. Only b reaches insertSegment, so an edge going
   * to larger rows stores a and one going the other way stores b.
   */
  public final void addRamp(int h1, int v1, int h2, int v2, int a, int b) {
    int keya = v1 >> 15;
    int keyb = v2 >> 15;
    int dist = keyb - keya;
    if(dist == 0)
      return;
    if(dist > 0) {
      int swap = a;
      a = b;
      b = swap;
    } else {
      int swap = h1;
      h1 = h2;
      h2 = swap;
      swap = keya;
      keya = keyb;
      keyb = swap;
      dist = -dist;
    }

    h1 >>= SEGMENT_SHIFT;
    h2 >>= SEGMENT_SHIFT;
    // Per-row x step in 1/16 pixel with 15 fractional bits; e.g. 10 px to 13 px over 3 rows is 160
    // to 208, step (48 << 15) / 3.
    int step = (h2-h1) << 15;
    if(dist > 1)
      step /= dist;
    h1 <<= 15;
    for (int row = keya; row < keyb; row++) {
      int grade = h1 + step;
      int xy = h1 >> 15;
      int ts = grade >> 15;
      insertSegment(xy, row, ts, a, b, row == keya);
      h1 = grade;
    }
  }

  /**
   * Inserts a word for row key in start-x order, on an edge's first row before an equal start with
   * larger delta. It first moves the gap to just before row key+1, so the insert shifts only this
   * row's tail by one word into the gap.
   */
  private final void insertSegment(int xy, int key, int xy2, int a, int b, boolean first) {
    if(xy > OFFSET_MASK)
      xy = OFFSET_MASK;
    int delta = xy2-xy;
    if(delta < -OFFSET_MASK)
      delta = -OFFSET_MASK;
    else if(delta > OFFSET_MASK)
      delta = OFFSET_MASK;
    int[] starts = keyStart;
    int pos = starts[key];
    int nx = key+1;
    int limit = starts[nx];
    if(nx == lastKey)
      limit -= gapSize;
    int curX;
    boolean atEnd;
    int[] tree = segments;
    for(; pos < limit; pos++) {
      int word = segments[pos];
      curX = word & OFFSET_MASK;
      atEnd = xy < curX || (xy==curX && first && delta < (word >> GAIN_SHIFT));
      if(atEnd)
        break;
    }
    atEnd = false;
    int gap = gapSize;
    // Full buffer: copy into one 2048 words larger, opening the gap at limit.
    if(gap == 0) {
      gap = 2048;
      segCapacity += gap;

      segments = allocInts(segCapacity);
      System.arraycopy(tree, 0, segments, 0, limit);
      System.arraycopy(tree, limit, segments, limit+gap, segCapacity-limit-gap);
      trackInts(tree);
      tree = segments;
      for(int k = nx; k <= height; k++)
        starts[k] += gap;
    } else if(nx < lastKey) {
      System.arraycopy(tree, limit, tree, limit+gap, starts[lastKey]-gap-limit);
      for(int k = nx; k < lastKey; k++)
        starts[k] += gap;
    } else if(lastKey < nx) {
      int from = starts[lastKey];
      System.arraycopy(tree, from, tree, from-gap, starts[nx]-from);
      for(int k = lastKey; k < nx; k++)
        starts[k] -= gap;
      if(key >= lastKey) {
        pos -= gap;
        limit -= gap;
      }
    }
    lastKey = nx;
    if(atEnd) {
      gapSize = gap+1;
      System.arraycopy(tree, pos+1, tree, pos, limit-pos-1);
    } else {
      gapSize = gap-1;
      System.arraycopy(tree, pos, tree, pos+1, limit-pos);
    }

    // word layout: bits 0-12 start x, bits 13-18 value index, bits 19+ signed x delta
    tree[pos] = (delta << GAIN_SHIFT) | (b << POS_SHIFT) | xy;
  }


  public final void setMaterial(int index, SoundBank bank, int zIndex) {
    this.bank = bank;
    sampleIndex[index] = zIndex;
  }



  /**
   * Walks each source row's segments left to right: a1 is the color left of the current edge, c1
   * the one right of it, and 0 leaves pixels untouched. sampleSize is the source step per pixel.
   */
  void paintTree(int[] pixels, int stride, int a3, int left, int top, int right, int bottom) {

    int sampleSize = scale == 32768 ? 32768 : 0x40000000 / scale;
    int pixelIndex = top*stride+left;
    int nextRow = stride - (right-left);
    int endX = this.clipLeft;
    int v = this.clipTop;
    int startX = (left - endX) * sampleSize;
    int startY = (top - v) * sampleSize;
    final int[] tree = this.segments;
    int x, y = top, xy, tx, ty, keya, keyb, curX, nextX, slope, a1, c1;
    while(y < bottom)
    {
      xy = startX;
      ty = startY >> 15;
      keya = keyStart[ty];
      keyb = keyStart[ty+1];
      a1 = values[0];
      x = left;
      for(tx = keya; tx < keyb && x < right; tx++) {
        int word = tree[tx];
        if(ACTIVE) {
          curX = (word & ((1 << POS_SHIFT) - 1)) << SEGMENT_SHIFT;
          slope = (word >> GAIN_SHIFT) << SEGMENT_SHIFT;
          nextX = curX + slope;
          if(nextX < curX) {
            endX = curX;
            curX = nextX;
            nextX = endX;
            slope = -slope;
          }
          int flatEnd = curX & -32768;
          for(; xy < flatEnd && x < right; x++, xy += sampleSize) {
            if(a1 != 0) {
              pixels[pixelIndex] = a1;
            }
            pixelIndex++;
          }
          c1 = values[(word >> POS_SHIFT) & 63];
          int flatX1 = flatEnd + (1 << 15);


          for(; xy < nextX && x < right; x++, xy += sampleSize) {
            int weight;
            // Coverage out of 32768 for blendColor: an edge inside one pixel uses its midpoint,
            // e.g. start fraction 8192 and slope 16384 give 16384; otherwise the first pixel takes
            // 32768 minus a corner triangle, middle pixels 32768 minus the center's progress along
            // the edge, the last a corner triangle.
            if(nextX <= flatX1) {
              weight = (curX & 0x7fff) + (slope>>1);
            } else if(xy < flatX1) {
              int distFromStart = flatX1 - curX;
              weight = 32768 - ((distFromStart * distFromStart / slope)>>1);
            } else if(xy < (nextX&-32768)) {
              weight = 32768 - FixedMath.divFixed(((xy & -32768) + 16384) - curX, slope);
            } else {
              int distToEnd = nextX & 32767;
              weight = (distToEnd * distToEnd / slope)>>1;
            }

            pixels[pixelIndex] = FixedMath.blendColor(c1 == 0 ? pixels[pixelIndex] : c1, a1 == 0 ? pixels[pixelIndex] : a1, weight);
            pixelIndex++;
          }

          a1 = c1;
        }
      }
      if(ACTIVE) {
        if(a1 == 0) {
          endX = right - x;
          if(endX > 0)
            pixelIndex += endX;
        } else
        for(; x < right; x++) {
          if(a1 != 0)
            pixels[pixelIndex] = a1;
          pixelIndex++;
        }
      }
      startY += sampleSize;
      pixelIndex += nextRow;
      y++;
    }
  }

}
