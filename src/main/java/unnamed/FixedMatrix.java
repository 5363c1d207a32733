/*
 * Keeps a 4x4 transform in Q16.16 fixed point (65536 means 1.0) in a row-major int array and
 * builds it up by post-multiplication, so each translate, rotate, scale or multiply call adds a
 * transform that acts on vectors before the ones already present. rotate turns an axis-angle into
 * a quaternion through axisAngleToQuat and passes it to fromQuaternion, which writes a rotation
 * into a shared scratch matrix and folds it in with multiplyAffine. transformFixed applies the
 * matrix to column vectors of four ints, transformVectors wraps it with float conversion, and
 * toAffineTrans exports the top three rows. The static scratch storage is shared by every
 * instance, so these calls must not overlap.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.AffineTrans;

/**
 * A 4x4 matrix using Q16.16 fixed-point values, stored row-major.
 */
public final class FixedMatrix {

    /**
     * Diagonal entries are 1 << 16, which is 1.0 in Q16.16.
     */
    private static final int[] IDENTITY = {
            1 << 16, 0, 0, 0,
            0, 1 << 16, 0, 0,
            0, 0, 1 << 16, 0,
            0, 0, 0, 1 << 16,
    };

    /** Scratch temporaries shared by {@link #rotate}, {@link #fromQuaternion} and {@link #transformVectors}. */
    private static final FixedMatrix SCRATCH = new FixedMatrix();
    /**
     * Holds one four-element vector, the quaternion in rotate or the converted vector in
     * transformVectors.
     */
    private static final int[] SCRATCH_VEC = new int[4];

    /**
     * Entry (row r, column c) is at index r * 4 + c; the translation sits in indices 3, 7 and 11.
     */
    private final int[] values = new int[16];

    /** Creates an identity matrix. */
    public FixedMatrix() {
        setIdentity();
    }

    /** Sets this matrix to the identity. */
    public final void setIdentity() {
        System.arraycopy(IDENTITY, 0, values, 0, 16);
    }

    /** Copies another matrix into this one. */
    public final void set(FixedMatrix m) {
        System.arraycopy(m.values, 0, values, 0, 16);
    }

    /** Sets this matrix from 16 floats (converted to fixed-point). */
    public final void setFloats(float[] matrix) {
        if (matrix == null)
            throw new NullPointerException("matrix is null");
        if (matrix.length < 16)
            throw new IllegalArgumentException("matrix.length < 16");
        for (int i = 0; i < 16; i++)
            values[i] = (int) (matrix[i] * 65536f + 0.5f);
    }

    /** Sets this matrix from 16 fixed-point values. */
    public final void setFixed(int[] matrix) {
        if (matrix == null)
            throw new NullPointerException("matrix is null");
        if (matrix.length < 16)
            throw new IllegalArgumentException("matrix.length < 16");
        System.arraycopy(matrix, 0, values, 0, 16);
    }

    /** Adds a translation to the matrix. */
    public final void translate(int tx, int ty, int tz) {
        long x = tx, y = ty, z = tz;
        int[] m = values;
        // Adds the upper-left 3x3 times (tx, ty, tz) to the translation column, which equals this
        // = this * T; the products are taken as longs because two Q16.16 values can overflow an
        // int before the shift.
        m[3] += (int) ((x * m[0] + y * m[1] + z * m[2]) >> 16);
        m[7] += (int) ((x * m[4] + y * m[5] + z * m[6]) >> 16);
        m[11] += (int) ((x * m[8] + y * m[9] + z * m[10]) >> 16);
    }

    /** Scales the matrix. */
    public final void scale(int sx, int sy, int sz) {
        long x = sx, y = sy, z = sz;
        int[] m;
        (m = values)[0] = (int) ((m[0] * x) >> 16);
        m[1] = (int) ((m[1] * y) >> 16);
        m[2] = (int) ((m[2] * z) >> 16);
        m[4] = (int) ((m[4] * x) >> 16);
        m[5] = (int) ((m[5] * y) >> 16);
        m[6] = (int) ((m[6] * z) >> 16);
        m[8] = (int) ((m[8] * x) >> 16);
        m[9] = (int) ((m[9] * y) >> 16);
        m[10] = (int) ((m[10] * z) >> 16);
        m[12] = (int) ((m[12] * x) >> 16);
        m[13] = (int) ((m[13] * y) >> 16);
        m[14] = (int) ((m[14] * z) >> 16);
    }

    /** Rotates the matrix (angle in Q16.16 degrees, axis unnormalized). */
    public final void rotate(int angle, int ax, int ay, int az) {
        int[] vec = SCRATCH_VEC;
        // vec is filled here and read back at once, so rotate needs no other storage.
        axisAngleToQuat(angle, ax, ay, az, vec);
        fromQuaternion(vec[0], vec[1], vec[2], vec[3]);
    }

    /** Post-multiplies this matrix by the rotation of the given quaternion, normalized first. */
    public final void fromQuaternion(int qx, int qy, int qz, int qw) {
        float x = qx * (1.0f / 65536f);
        float y = qy * (1.0f / 65536f);
        float z = qz * (1.0f / 65536f);
        float w = qw * (1.0f / 65536f);

        // Normalize is 65536 divided by the float length, so multiplying a component by it and
        // shifting by 16 yields that component of a unit quaternion; a length of 0.5 gives 131072
        // and 0x8000 becomes 0x10000.
        long normalize = (long) (65536.0f / (float) Math.sqrt(x * x + y * y + z * z + w * w));
        long nw = (normalize * qx) >> 16;
        long xq = (normalize * qy) >> 16;
        long yq = (normalize * qz) >> 16;
        long zq = (normalize * qw) >> 16;

        // Shifting the product by 15 instead of 16 doubles it, giving the 2ab terms of the
        // quaternion rotation formula; two halves (0x8000 each) give 0x8000.
        int ww = (int) ((nw * nw) >> 15);
        int wx = (int) ((nw * xq) >> 15);
        int wy = (int) ((nw * yq) >> 15);
        int wz = (int) ((nw * zq) >> 15);
        int xx = (int) ((xq * xq) >> 15);
        int xy = (int) ((xq * yq) >> 15);
        int xz = (int) ((xq * zq) >> 15);
        int yy = (int) ((yq * yq) >> 15);
        int yz = (int) ((yq * zq) >> 15);

        FixedMatrix scratch = SCRATCH;
        scratch.setIdentity();
        int[] m = scratch.values;
        // Only the upper 3x3 is filled; setIdentity leaves the translation zero and the bottom row
        // (0, 0, 0, 1), which multiplyAffine relies on.
        m[0] = 0x10000 - (yy + xx);
        m[1] = wx - yz;
        m[2] = wy + xz;
        m[4] = wx + yz;
        m[5] = 0x10000 - (ww + yy);
        m[6] = xy - wz;
        m[8] = wy - xz;
        m[9] = xy + wz;
        m[10] = 0x10000 - (ww + xx);
        multiplyAffine(scratch);
    }

    /** Transforms a float vector buffer (length must be a multiple of 4) in place. */
    public final void transformVectors(float[] vectors) {
        if (vectors == null)
            throw new NullPointerException("vector is null");
        if ((vectors.length & 3) != 0)
            throw new IllegalArgumentException("vector.length % 4 != 0");
        int[] vec = SCRATCH_VEC;
        for (int i = 0; i < vectors.length; i += 4) {
            for (int j = 0; j < 4; j++)
                vec[j] = (int) (vectors[i + j] * 65536f + 0.5f);
            transformFixed(vec);
            for (int j = 0; j < 4; j++)
                vectors[i + j] = vec[j] * (1.0f / 65536f);
        }
    }

    /** Transforms a fixed-point vector buffer (length must be a multiple of 4) in place. */
    public final void transformFixed(int[] vectors) {
        if (vectors == null)
            throw new NullPointerException("vector is null");
        if ((vectors.length & 3) != 0)
            throw new IllegalArgumentException("vector.length % 4 != 0");
        int[] m = values;
        for (int i = 0; i < vectors.length; i += 4) {
            long x = vectors[i];
            long y = vectors[i + 1];
            long z = vectors[i + 2];
            long w = vectors[i + 3];
            // Each output component is one matrix row dotted with (x, y, z, w), that is M times
            // the column vector; the inputs are read into locals first because the slots are
            // overwritten.
            vectors[i] = (int) ((m[0] * x + m[1] * y + m[2] * z + m[3] * w) >> 16);
            vectors[i + 1] = (int) ((m[4] * x + m[5] * y + m[6] * z + m[7] * w) >> 16);
            vectors[i + 2] = (int) ((m[8] * x + m[9] * y + m[10] * z + m[11] * w) >> 16);
            vectors[i + 3] = (int) ((m[12] * x + m[13] * y + m[14] * z + m[15] * w) >> 16);
        }
    }

    /** Post-multiplies this matrix by another (this = this * other). */
    public final void multiply(FixedMatrix other) {
        int[] o = other.values;
        // The other matrix is copied into locals before any write, so multiply(this) still reads
        // the original entries.
        long o0 = o[0], o1 = o[1], o2 = o[2], o3 = o[3];
        long o4 = o[4], o5 = o[5], o6 = o[6], o7 = o[7];
        long o8 = o[8], o9 = o[9], o10 = o[10], o11 = o[11];
        long o12 = o[12], o13 = o[13], o14 = o[14], o15 = o[15];

        int[] m;

        m = values;
        // Each row of this is saved in t0 to t3 before being overwritten, because all four new
        // entries of the row need all four old ones.
        long t0 = m[0], t1 = m[1], t2 = m[2], t3 = m[3];
        m[0] = (int) ((t0 * o0 + t1 * o4 + t2 * o8 + t3 * o12) >> 16);
        m[1] = (int) ((t0 * o1 + t1 * o5 + t2 * o9 + t3 * o13) >> 16);
        m[2] = (int) ((t0 * o2 + t1 * o6 + t2 * o10 + t3 * o14) >> 16);
        m[3] = (int) ((t0 * o3 + t1 * o7 + t2 * o11 + t3 * o15) >> 16);

        m = values;
        t0 = m[4]; t1 = m[5]; t2 = m[6]; t3 = m[7];
        m[4] = (int) ((t0 * o0 + t1 * o4 + t2 * o8 + t3 * o12) >> 16);
        m[5] = (int) ((t0 * o1 + t1 * o5 + t2 * o9 + t3 * o13) >> 16);
        m[6] = (int) ((t0 * o2 + t1 * o6 + t2 * o10 + t3 * o14) >> 16);
        m[7] = (int) ((t0 * o3 + t1 * o7 + t2 * o11 + t3 * o15) >> 16);

        m = values;
        t0 = m[8]; t1 = m[9]; t2 = m[10]; t3 = m[11];
        m[8] = (int) ((t0 * o0 + t1 * o4 + t2 * o8 + t3 * o12) >> 16);
        m[9] = (int) ((t0 * o1 + t1 * o5 + t2 * o9 + t3 * o13) >> 16);
        m[10] = (int) ((t0 * o2 + t1 * o6 + t2 * o10 + t3 * o14) >> 16);
        m[11] = (int) ((t0 * o3 + t1 * o7 + t2 * o11 + t3 * o15) >> 16);

        m = values;
        t0 = m[12]; t1 = m[13]; t2 = m[14]; t3 = m[15];
        m[12] = (int) ((t0 * o0 + t1 * o4 + t2 * o8 + t3 * o12) >> 16);
        m[13] = (int) ((t0 * o1 + t1 * o5 + t2 * o9 + t3 * o13) >> 16);
        m[14] = (int) ((t0 * o2 + t1 * o6 + t2 * o10 + t3 * o14) >> 16);
        m[15] = (int) ((t0 * o3 + t1 * o7 + t2 * o11 + t3 * o15) >> 16);
    }

    /** Post-multiplies this matrix by another, assuming the last row is an affine row. */
    protected final void multiplyAffine(FixedMatrix other) {
        int[] o = other.values;
        long o0 = o[0], o1 = o[1], o2 = o[2], o3 = o[3];
        long o4 = o[4], o5 = o[5], o6 = o[6], o7 = o[7];
        long o8 = o[8], o9 = o[9], o10 = o[10], o11 = o[11];

        int[] m;

        m = values;
        long t0 = m[0], t1 = m[1], t2 = m[2], t3 = m[3];
        // The other matrix's bottom row is taken as (0, 0, 0, 1), so o12 to o15 are skipped and
        // row 3 of this is left unchanged.
        m[0] = (int) ((t0 * o0 + t1 * o4 + t2 * o8) >> 16);
        m[1] = (int) ((t0 * o1 + t1 * o5 + t2 * o9) >> 16);
        m[2] = (int) ((t0 * o2 + t1 * o6 + t2 * o10) >> 16);
        // t3 << 16 is t3 times the implied 1.0 in the other matrix's bottom-right corner, keeping
        // this row's existing translation.
        m[3] = (int) ((t0 * o3 + t1 * o7 + t2 * o11 + (t3 << 16)) >> 16);

        m = values;
        t0 = m[4]; t1 = m[5]; t2 = m[6]; t3 = m[7];
        m[4] = (int) ((t0 * o0 + t1 * o4 + t2 * o8) >> 16);
        m[5] = (int) ((t0 * o1 + t1 * o5 + t2 * o9) >> 16);
        m[6] = (int) ((t0 * o2 + t1 * o6 + t2 * o10) >> 16);
        m[7] = (int) ((t0 * o3 + t1 * o7 + t2 * o11 + (t3 << 16)) >> 16);

        m = values;
        t0 = m[8]; t1 = m[9]; t2 = m[10]; t3 = m[11];
        m[8] = (int) ((t0 * o0 + t1 * o4 + t2 * o8) >> 16);
        m[9] = (int) ((t0 * o1 + t1 * o5 + t2 * o9) >> 16);
        m[10] = (int) ((t0 * o2 + t1 * o6 + t2 * o10) >> 16);
        m[11] = (int) ((t0 * o3 + t1 * o7 + t2 * o11 + (t3 << 16)) >> 16);
    }

    /** Converts an axis-angle rotation (angle in Q16.16 degrees, unnormalized axis) to a quaternion. */
    protected static final void axisAngleToQuat(int angle, int ax, int ay, int az, int[] out) {
        if (angle != 0 && ax == 0 && ay == 0 && az == 0) {
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
            out[3] = 0;
        }

        // 23592960 is 360 * 65536, so this yields half the angle in radians: an angle of 90 << 16
        // gives PI / 4, so s and c are both about 0.7071.
        double rad = angle * Math.PI / 23592960.0;
        float s = (float) Math.sin(rad);
        float c = (float) Math.cos(rad);

        float x = ax * (1.0f / 65536f);
        float y = ay * (1.0f / 65536f);
        float z = az * (1.0f / 65536f);

        float inv = 1.0f / (float) Math.sqrt(x * x + y * y + z * z);
        // ax stays in raw Q16.16 while inv uses the float length, so s * ax * inv is already a
        // fixed-point component; axis (0, 0, 0x10000) at 90 degrees gives z of about 46341.
        x = s * ax * inv;
        y = s * ay * inv;
        z = s * az * inv;

        out[0] = (int) (x + 0.5f);
        out[1] = (int) (y + 0.5f);
        out[2] = (int) (z + 0.5f);
        // The cosine of the half angle becomes the fourth component, 46341 for 90 degrees.
        out[3] = (int) (c * 65536f + 0.5f);
    }

    /** Negates the second and third rows (a half turn about the x axis). */
    public final void flipYAndZ() {
        int[] m;
        (m = values)[4] = -m[4];
        m[5] = -m[5];
        m[6] = -m[6];
        m[8] = -m[8];
        m[9] = -m[9];
        m[10] = -m[10];

        m[3] = m[3];
        // Rows 1 and 2 are negated in full, translation entries included.
        m[7] = -m[7];
        m[11] = -m[11];
    }

    /** Writes the upper 3x4 of this matrix into an AffineTrans. */
    public final void toAffineTrans(AffineTrans trans) {
        int[] m = values;
        // Converts Q16.16 to a value with 12 fraction bits by a rounding shift of 4; 0x10000
        // becomes 4096.
        trans.m00 = (m[0] + 8) >> 4;
        trans.m01 = (m[1] + 8) >> 4;
        trans.m02 = (m[2] + 8) >> 4;
        // The translation column takes a different scale: the value plus 63 is multiplied by 127
        // and shifted down by 16, in 64 bits to avoid overflow.
        trans.m03 = (int) ((127L * (m[3] + 63L)) >> 16);

        trans.m10 = (m[4] + 8) >> 4;
        trans.m11 = (m[5] + 8) >> 4;
        trans.m12 = (m[6] + 8) >> 4;
        trans.m13 = (int) ((127L * (m[7] + 63L)) >> 16);

        trans.m20 = (m[8] + 8) >> 4;
        trans.m21 = (m[9] + 8) >> 4;
        trans.m22 = (m[10] + 8) >> 4;
        trans.m23 = (int) ((127L * (m[11] + 63L)) >> 16);
    }
}
