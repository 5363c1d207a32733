/*
 * Holds a node's translation, unit-quaternion rotation and scale in Q16.16 fixed point, plus an
 * optional user matrix, and lazily turns them into cachedMatrix. Each setter stores new values
 * only when they differ and then clears upToDate, and updateMatrix rebuilds the matrix only after
 * such a change. multiplyInto calls updateMatrix before appending the result to a caller's matrix.
 * copyInto and sample feed values through the same setters, so they also mark the cache stale.
 */
package unnamed;

/**
 * A {@link Object3D} carrying its own translation, rotation and scale.
 */
public abstract class Transform extends Object3D {

    private int tx;
    private int ty;
    private int tz;

    private int sx = 0x10000;
    private int sy = 0x10000;
    private int sz = 0x10000;

    /**
     * All four quaternion components start at zero, which updateMatrix treats as no rotation.
     */
    private int qw;
    private int qx;
    private int qy;
    private int qz;

    /** Optional user-supplied matrix post-multiplied into every update. */
    private FixedMatrix userMatrix;

    /**
     * Read by multiplyInto only after updateMatrix has run; it is valid only while upToDate is
     * true.
     */
    final FixedMatrix cachedMatrix = new FixedMatrix();

    /** Whether {@link #cachedMatrix} reflects the current TRS state. */
    private boolean upToDate = false;

    protected Transform() {
    }

    private static void checkLength(int[] array, int minLength) {
        if (array == null)
            throw new NullPointerException("values is null");
        if (array.length < minLength)
            throw new IndexOutOfBoundsException("values.length < length");
    }

    /**
     * Copies through the target's setters rather than its fields, so the target's cache is marked
     * stale and its user matrix gets its own copy.
     */
    protected void copyInto(Object3D target) {
        super.copyInto(target);
        Transform t = (Transform) target;

        int[] buf = {0, 0, 0, 0};

        checkLength(buf, 3);
        buf[0] = tx;
        buf[1] = ty;
        buf[2] = tz;
        t.setTranslationFixed(buf[0], buf[1], buf[2]);

        checkLength(buf, 3);
        buf[0] = sx;
        buf[1] = sy;
        buf[2] = sz;
        t.setScaleFixed(buf[0], buf[1], buf[2]);

        checkLength(buf, 4);
        buf[0] = qx;
        buf[1] = qy;
        buf[2] = qz;
        buf[3] = qw;
        t.setQuaternion(buf[0], buf[1], buf[2], buf[3]);

        t.setUserMatrix(userMatrix);
    }

    /**
     * Converts each sampled float to Q16.16 by adding one half and truncating; property codes
     * other than the three handled here are ignored.
     */
    protected void sample(int property, float[] values) {
        super.sample(property, values);
        switch (property) {
            case 270:
                setScale(values[0], values[1], values[2]);
                break;
            case 268:
                float x = values[0];
                float y = values[1];
                float z = values[2];
                float w = values[3];
                setQuaternion(
                        (int) (x * 0x10000 + 0.5f),
                        (int) (y * 0x10000 + 0.5f),
                        (int) (z * 0x10000 + 0.5f),
                        (int) (w * 0x10000 + 0.5f));
                break;
            case 275:
                setTranslation(values[0], values[1], values[2]);
                break;
        }
    }

    /**
     * The caller's matrix is copied into an instance this node owns, so later changes to the
     * argument do not reach this node; null drops it.
     */
    public final void setUserMatrix(FixedMatrix matrix) {
        if (userMatrix == null && matrix != null) {
            userMatrix = new FixedMatrix();
        }
        if (matrix != null) {
            userMatrix.set(matrix);
        } else {
            userMatrix = null;
        }
        upToDate = false;
    }

    /** Sets the rotation from an axis-angle (angle in Q16.16 degrees, unnormalized axis). */
    public final void setRotation(int angle, int ax, int ay, int az) {
        int[] out = {0, 0, 0, 0};
        FixedMatrix.axisAngleToQuat(angle, ax, ay, az, out);
        setQuaternion(out[0], out[1], out[2], out[3]);
    }

    private void setQuaternion(int x, int y, int z, int w) {
        float fx = x * (1.0f / 0x10000);
        float fy = y * (1.0f / 0x10000);
        float fz = z * (1.0f / 0x10000);
        float fw = w * (1.0f / 0x10000);

        // Scales the components to unit length before comparing, so (0, 0, 0, 0x8000) is stored as
        // (0, 0, 0, 0x10000) and an input equal to the stored rotation leaves the cache valid.
        long normalize = (long) (65536.0f / (float) Math.sqrt(fx * fx + fy * fy + fz * fz + fw * fw));
        int NX = (int) ((x * normalize) >> 16);
        int NY = (int) ((y * normalize) >> 16);
        int NZ = (int) ((z * normalize) >> 16);
        int NW = (int) ((w * normalize) >> 16);

        if (qx == NX && qy == NY && qz == NZ && qw == NW) {
            return;
        }
        qx = NX;
        qy = NY;
        qz = NZ;
        qw = NW;
        upToDate = false;
    }

    public final void setScale(float x, float y, float z) {
        setScaleFixed((int) (x * 0x10000 + 0.5f),
                (int) (y * 0x10000 + 0.5f),
                (int) (z * 0x10000 + 0.5f));
    }

    public final void setScaleFixed(int x, int y, int z) {
        if (sx == x && sy == y && sz == z)
            return;
        sx = x;
        sy = y;
        sz = z;
        upToDate = false;
    }

    public final void setTranslation(float x, float y, float z) {
        setTranslationFixed((int) (x * 0x10000 + 0.5f),
                (int) (y * 0x10000 + 0.5f),
                (int) (z * 0x10000 + 0.5f));
    }

    public final void setTranslationFixed(int x, int y, int z) {
        if (tx == x && ty == y && tz == z)
            return;
        tx = x;
        ty = y;
        tz = z;
        upToDate = false;
    }

    /** Post-multiplies the given matrix by this node's cached matrix. */
    protected final void multiplyInto(FixedMatrix matrix) {
        updateMatrix();
        matrix.multiply(cachedMatrix);
    }

    /** Rebuilds {@link #cachedMatrix} from the current TRS when it is stale. */
    public final void updateMatrix() {
        if (!upToDate) {
            FixedMatrix m = cachedMatrix;
            m.setIdentity();

            // Steps apply in order translate, rotate, scale, then user matrix, each
            // post-multiplied, so the result is T * R * S * U and a vector is transformed by U
            // first and T last.
            if (tx != 0 || ty != 0 || tz != 0)
                m.translate(tx, ty, tz);

            if (qx != 0 || qy != 0 || qz != 0 || qw != 0)
                m.fromQuaternion(qx, qy, qz, qw);

            // Skipped at exactly 1.0 on all axes, where scaling would change nothing.
            if (sx != 0x10000 || sy != 0x10000 || sz != 0x10000)
                m.scale(sx, sy, sz);

            if (userMatrix != null)
                m.multiplyAffine(userMatrix);

            upToDate = true;
        }
    }
}
