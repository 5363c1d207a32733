/*
 * Keeps a 3x3 row-major matrix of 16.16 fixed-point values, builds it up by post-multiplying
 * translation, scale, rotation or another matrix, and maps packed short (x, y) pairs through its
 * top two rows. Each product is widened to long and shifted right 16 so the result stays in 16.16.
 * rotate takes its sine and cosine from FixedMath.
 */
package unnamed;

public final class AffineMatrix {
	/*
	 * Affine transform class
	 * Vertices are stored as 16.16 fixed-point coordinates with an implicit homogeneous factor of 1.0.
	 * Transformed coordinates are scaled back from 32.32 to 16.16 (x`= 16.16 * 16.16 -> 32.32 >> 16 = 16.16)
	 * transformPoints uses only the top two matrix rows, as the last row is assumed to be {0, 0, 1}
	 */
	
    private static final int[] identity = {
            0x10000, 0, 0, 0, 0x10000, 0, 0,
            0, 0x10000
    };
    /**
     * Indices 2 and 5 hold the x and y offsets that transformPoints adds.
     */
    private int[] values;

    public AffineMatrix() {
        values = new int[9];
        reset();
    }

    /**
     * The constructor needs this because a new int array is all zeros.
     */
    public final void reset() {
        System.arraycopy(identity, 0, values, 0, 9);
    }

    public final void copyFrom(AffineMatrix matrix) {
        System.arraycopy(matrix.values, 0, values, 0, 9);
    }

    /**
     * Same as post-multiplying by a translation matrix, so the offset first passes through the
     * current linear part. Example: with an x scale of 2 (0x20000) and dx 0x10000, values[2] grows
     * by 0x20000.
     */
    public final void translate(int dx, int dy) { // Apply transform to translation vector
        values[2] += (int) ((long) values[0] * dx + (long) values[1] * dy >> 16);
        values[5] += (int) ((long) values[3] * dx + (long) values[4] * dy >> 16);
        values[8] += (int) ((long) values[6] * dx + (long) values[7] * dy >> 16);
    }

    /**
     * Post-multiplies by diag(sx, sy, 1), so only columns 0 and 1 change.
     */
    public final void scale(int sx, int sy) { // Apply transform to scaling vector
        values[0] = (int) ((long) values[0] * sx >> 16);
        values[1] = (int) ((long) values[1] * sy >> 16);
        values[3] = (int) ((long) values[3] * sx >> 16);
        values[4] = (int) ((long) values[4] * sy >> 16);
        values[6] = (int) ((long) values[6] * sx >> 16);
        values[7] = (int) ((long) values[7] * sy >> 16);
    }

    /**
     * Post-multiplies by [[cos, -sin], [sin, cos]]. a and b hold each row's old pair until both
     * new values are written.
     */
    public final void rotate(int angle) { // Rotate 2x2 rotation matrix
        if (angle != 0) {
            int sin = FixedMath.sin(angle);
            int cos = FixedMath.cos(angle);
            int a = values[0];
            int b = values[1];
            values[0] = (int) ((long) a * cos + (long) b * sin >> 16);
            values[1] = (int) ((long) a * -sin + (long) b * cos >> 16);
            a = values[3];
            b = values[4];
            values[3] = (int) ((long) a * cos + (long) b * sin >> 16);
            values[4] = (int) ((long) a * -sin + (long) b * cos >> 16);
            a = values[6];
            b = values[7];
            values[6] = (int) ((long) a * cos + (long) b * sin >> 16);
            values[7] = (int) ((long) a * -sin + (long) b * cos >> 16);
        }
    }

    public final void multiply(AffineMatrix matrix) {
        int[] a = values;
        int[] b = matrix.values;

        long a0 = a[0], a1 = a[1], a2 = a[2];
        long a3 = a[3], a4 = a[4], a5 = a[5];
        long a6 = a[6], a7 = a[7], a8 = a[8];

        // Every entry is read into locals before any write, so this = this * matrix still works
        // when matrix is this object.
        int b0 = b[0], b1 = b[1], b2 = b[2];
        int b3 = b[3], b4 = b[4], b5 = b[5];
        int b6 = b[6], b7 = b[7], b8 = b[8];

        values[0] = (int) (a0 * b0 + a1 * b3 + a2 * b6 >> 16);
        values[1] = (int) (a0 * b1 + a1 * b4 + a2 * b7 >> 16);
        values[2] = (int) (a0 * b2 + a1 * b5 + a2 * b8 >> 16);
        values[3] = (int) (a3 * b0 + a4 * b3 + a5 * b6 >> 16);
        values[4] = (int) (a3 * b1 + a4 * b4 + a5 * b7 >> 16);
        values[5] = (int) (a3 * b2 + a4 * b5 + a5 * b8 >> 16);
        values[6] = (int) (a6 * b0 + a7 * b3 + a8 * b6 >> 16);
        values[7] = (int) (a6 * b1 + a7 * b4 + a8 * b7 >> 16);
        values[8] = (int) (a6 * b2 + a7 * b5 + a8 * b8 >> 16);
    }

    /**
     * count is the number of pairs, so points needs at least 2 * count entries. The results
     * overwrite the inputs.
     */
    public final void transformPoints(short[] points, int count) {
        int[] v = values;
        long m0 = v[0], m1 = v[1];
        int tx = v[2];
        long m3 = v[3], m4 = v[4];
        int ty = v[5];

        int i = 0;
        for (int j = 0; j < count; j++) {
            int fx = points[i] << 16; // Unpack input coordinates into 16.16 fixed point representation
            int fy = points[i + 1] << 16;

            // Example: identity with tx 0x18000 (1.5) and x 3 gives 0x30000 + 0x18000 = 0x48000,
            // which shifts to 4. The final shift floors.
            points[i] = (short) ((int) (m0 * fx + m1 * fy >> 16) + tx >> 16); // Apply transformation to coordinates,
            points[i + 1] = (short) ((int) (m3 * fx + m4 * fy >> 16) + ty >> 16); // apply translation offset and convert back to integer format

            i += 2;
        }
    }
}
