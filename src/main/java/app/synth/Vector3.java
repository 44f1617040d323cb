package app.synth;

/**
 * Integer 3-D vector with fixed-point components.
 */
public class Vector3 extends FixedMath {

    static final int UNIT_SCALE_FLAG = 1;

    public int x, y, z;

    public final void set(Vector3 other) {
        setComponents(other.x, other.y, other.z);
    }

    public final void setComponents(int dx, int dy, int dz) {
        x = dx; y = dy; z = dz;
    }

    public final void addComponents(int dx, int dy, int dz) {
        x += dx; y += dy; z += dz;
    }

    public final void add(Vector3 other)    { addComponents(other.x, other.y, other.z); }
    public final void subtract(Vector3 other)      { addComponents(-other.x, -other.y, -other.z); }
    public final void negate()          { setComponents(-x, -y, -z); }
    public final void scale(int f)   {
        setComponents(mulFixed(f, x), mulFixed(f, y), mulFixed(f, z));
    }

    /**
     * Scales the vector to unit length, or zeroes it when its length is 1 or less.
     */
    public final void normalize(){
        int length = length();
        // Lengths of 1 or less are zeroed so the reciprocal never divides by zero.
        if (length > UNIT_SCALE_FLAG) scale(divFixed(32768, length));
        else setComponents(0, 0, 0);
    }

    /**
     * Exact Euclidean length in fixed point.
     */
    public final int length() {
        // Squares are summed as long to avoid overflow, then shifted back to fixed point before
        // the root.
        return sqrtFixed((long)x * x + (long)y * y + (long)z * z >> 15);
    }

    /** Sets this vector to the cross product <code>a × b</code>. */
    public final void cross(Vector3 a, Vector3 b) {
        // The middle term is a.z*b.x - a.x*b.z.
        setComponents(
                mulFixed(a.y, b.z) - mulFixed(a.z, b.y),
                mulFixed(-a.x, b.z) + mulFixed(a.z, b.x),
                mulFixed(a.x, b.y) - mulFixed(a.y, b.x));
    }

    /** Fixed-point dot product. */
    public final int  dot(Vector3 other)  { return mulFixed(x, other.x) + mulFixed(y, other.y) + mulFixed(z, other.z); }

    /** Adds <code>other * k</code>. */
    public final void addScaled(Vector3 other, int k) {
        x += mulFixed(other.x, k);
        y += mulFixed(other.y, k);
        z += mulFixed(other.z, k);
    }

    /**
     * Approximate length without a square root: the largest absolute
     * component plus 11/32 of the middle one plus 1/4 of the smallest.
     */
    public final int approxLength () {
        int i = x; if (i < 0) i = -i;
        int j = y; if (j < 0) j = -j;
        int k = z; if (k < 0) k = -k;
        // These swaps order the magnitudes so i >= j >= k.
        if (i < j) { int t = i; i = j; j = t; }
        if (j < k) { int t = j; j = k; k = t; }
        if (i < j) { int t = i; i = j; j = t; }
        // (3, 4, 0) gives 4 + (33 >> 5) + 0 = 5, the exact length here.
        return i + ((j * 11) >> 5) + (k >> 2);
    }
}
