/*
 * Provides 15-bit fixed-point arithmetic, where FIXED_ONE (32768) is 1.0, plus a running byte
 * count for arrays made through its factories. mulFixed and divFixed widen to long before
 * shifting. The angle helpers treat FIXED_ONE as a full turn, so sinFixed, cosFixed and angleOf
 * share one scale.
 */
package app.synth;

/**
 * Fixed-point math helpers and allocation tracking.
 */

public class FixedMath {
  public final static boolean flagZB = false;
  public final static boolean flagCB = false;
  public final static boolean flagBB = false;
  public final static boolean flagDB = false;
  public final static boolean flagFB = true;
  public final static boolean flagJB = false;
  public final static boolean flagSB = false;
  public final static boolean flagAB2 = false;
  public final static boolean flagEB = false;
  public final static boolean flagGB = false;
  public final static boolean flagHB = true;
  public final static boolean flagKB = false;
  public final static boolean flagLB = false;
  public final static boolean flagMB = true;
  public final static boolean flagNB = false;
  public final static boolean flagOB = false;
  public final static int STEP_COUNT = 5;
  final static int FIXED_ONE = 32768; // divide by this
  public final static boolean flagRB = false;
  protected final static boolean flagTB = false;
  protected final static boolean flagUB = false;
  protected final static boolean flagVB = false;
  public final static boolean flagWB = false;
  public final static int FIXED_SHIFT = 15;
  public final static int UNIT = 1 << FIXED_SHIFT;
  public final static int FRACTION_MASK = UNIT - 1;
  public final static int MAX_INT = 0x7fffffff;
  public final static int OPAQUE_BLACK = 0xff000000;
  public final static int TRANSPARENT = 0;
  public final static int OPAQUE_WHITE = 0xffffffff;
  final static int HALF_SHIFT = 1;
  final static int SQRT_TOLERANCE = 4;
  /**
   * Rises in the alloc factories by each array's byte size (2 per short, 4 per int) and falls in
   * trackBytes and trackInts.
   */
  public static int allocatedBytes;
  public static SoundBank defaultSheet;
  public static boolean active;

  // update tracker
  final void trackAlloc(int bytes) {
    allocatedBytes += bytes;
  }

  // factory
  final byte[] allocBytes(int size) {
    trackAlloc(size);
    return new byte[size];
  }

  // factory
  final short[] allocShorts(int size) {
    trackAlloc(size << 1);
    return new short[size];
  }

  // factory
  final int[] allocInts(int size) {
    trackAlloc(size << 2);
    return new int[size];
  }

  // opaque per-channel blend, rel in fixed point
  static final int blendColor(int rgb1, int rgb2, int rel) {
    // rel runs from 0 (rgb1) to FIXED_ONE (rgb2), so red 0 moving toward 200 at rel 16384 gives
    // 100. The result is forced opaque unless both colours are equal, in which case rgb1 is
    // returned as is.
    if (rgb1 == rgb2)
      return rgb1;
    int cr = (rgb1 >> 16) & 255;
    int cg = (rgb1 >> 8) & 255;
    int cb = rgb1 & 255;
    int cr2 = (rgb2 >> 16) & 255;
    int cg2 = (rgb2 >> 8) & 255;
    int cb2 = rgb2 & 255;
    int nr = ((cr + (((cr2 - cr) * rel) >> FIXED_SHIFT)) << 16) + ((cg + (((cg2 - cg) * rel) >> FIXED_SHIFT)) << 8) + cb + (((cb2 - cb) * rel) >> FIXED_SHIFT);
    return 0xff000000 + nr;
  }

  private static final int UNITS_PER_RADIAN = 5215;
  private static final int ANGLE_STEP = 54;
  static final int SINE_OFFSET = 23349;
  static final int SINE_CURVE = -27861;

  public final void trackBytes(byte[] obj) {
    allocatedBytes -= obj.length;
  }

  public final void trackInts(int[] obj) {
    allocatedBytes -= (obj.length) << 2;
  }

  public static final int abs(int x) {
    if (x < 0)
      return -x;
    return x;
  }

  // polynomial angle approximation, FIXED_ONE is a full turn
  public final int angleOf(int f, int t) {
    int p = f;
    if (p < 0)
      p = -p;
    int q = t;
    if (q < 0)
      q = -t;
    // k is set to 1 when both inputs are zero so divFixed never divides by zero. For (0, t>0) kf
    // is 1.0 and s is 1023 - 5119 + 4096 = 0; for (f>0, 0) kf is -1.0 and s is 8192, a quarter
    // turn.
    int k = p + q;
    if (k == 0)
      k = 1;
    int kf, offset;
    if (t >= 0) {
      kf = divFixed(t - p, k);
      offset = 1 * (FIXED_ONE / 8);
    } else {
      kf = divFixed(t + p, k);
      offset = 3 * (FIXED_ONE / 8);
    }
    int s = mulFixed(1023, mulFixed(kf, mulFixed(kf, kf))) - mulFixed(5119, kf) + offset;
    return f < 0 ? -s : s;
  }

  public static final int cosFixed(int x) {
    return sinFixed(x + (FIXED_ONE >> HALF_SHIFT) / 2);
  }

  public static final int hypot(int a, int b) {
    // The squares are summed in long and shifted back once to stay in fixed point: 3.0 and 4.0
    // give 25.0 (819200), whose root is 5.0.
    return sqrtFixed(((long) a * a + (long) b * b) >> FIXED_SHIFT);
  }

  public static final int divFixed(int a, int b) {
    return (int) (((long) a << FIXED_SHIFT) / b);
  }

  public static final int mulFixed(int a, int i) {
    if (a == 0 || i == 0)
      return 0;
    if (a == FIXED_ONE)
      return i;
    if (i == FIXED_ONE)
      return a;
    return (int) (((long) a * i) >> FIXED_SHIFT);
  }

  public static final int sinFixed(int x) {
    // The low 13 bits place x within a quarter turn, bit 0x2000 mirrors that position and bit
    // 0x4000 negates the second half, so the period is 32768. At x = 0x2000 the result is 32767.
    int t = x & 0x1fff;
    if ((x & 0x2000) != 0)
      t = 0x2000 - t;
    int tt = -(FIXED_ONE >> 1) + (t << 2);
    int dst = mulFixed(SINE_CURVE, mulFixed(tt, tt)) + SINE_OFFSET + tt;
    if ((x & 0x4000) != 0)
      dst = -dst;
    return dst;
  }

  // Newton iteration
  public static final int sqrtFixed(long x) {
    if (x == 0)
      return 0;
    if (x < 0)
      x = -x;

    // Shifting x up by 15 before dividing keeps the root in fixed point. For 4.0 (131072) the
    // guesses run 81920, 67174, 65556, 65536, and the loop stops once a step shrinks by less than
    // 4, giving 2.0.
    long n0 = (x + FIXED_ONE) >> HALF_SHIFT;
    long n1;
    while (true) {
      n1 = (n0 + (x << FIXED_SHIFT) / (n0)) >> HALF_SHIFT;
      if (n0 - n1 < 4)
        break;

      n0 = n1;
    }
    return (int) n1;
  }

  final int unsignedShift(int n, int s) {
    return n >>> s;
  }

}
