package unnamed;

public abstract class FixedMath {
    // 16.16 fixed-point format
    public FixedMath() {
    }

    // Returns the sign of a number
    public static final int sign(int x) {
        if (x > 0)
            return 1;
        if (x < 0)
            return -1;
        return 0;
    }

    public static int toFixed(float f) {
        // Converts float value to 16.16 fixed-point format
        return (int) (f * 65536F);
    }

    public static final int mul(int a, int b) {
        // Product kept in 64 bits; result overflows int when the true value exceeds about 32767.
        return (int) ((long) a * (long) b >> 16);
    }

    public static final int div(int a, int b) {
        // Fixed-point division returning 16.16 result
        return (int) (((long) a << 16) / (long) b);
    }

    private static int dot2(int a[], int b[]) {
        // Returns the dot product of two 2D vectors
        return (int) ((long) a[0] * (long) b[0] + (long) a[1] * (long) b[1] >> 16);
    }

    private static int dot3(int a[], int b[]) {
        // Returns the dot product of two 3D vectors
        return (int) ((long) a[0] * (long) b[0] + (long) a[1] * (long) b[1] + (long) a[2] * (long) b[2] >> 16);
    }

    public static final int squaredLength(int a, int b) {
        // Returns the dot product of a 2D vector with itself
        return (int) ((long) a * (long) a + (long) b * (long) b >> 16);
    }

    public static final int length(int a, int b) {
        // Returns the length of a 2D vector
        return sqrt((int) ((long) a * (long) a + (long) b * (long) b >> 16));
    }

    public static final int norm2(int a[]) {
        // Returns the dot product of a 3D vector with itself
        return dot3(a, a);
    }

    public static final int degToRad(int i) {
        // Converts degrees to radians (pi radians is 205887 in fixed-point value)
        return mul(i, 1144);
    }

    public static final int radToDeg(int i) {
        // Converts radians to degrees
        return mul(i, 0x394BB8);
    }

    public static final int wrapAngle(int i) {
        // Wraps an angle in radians into the range of one full turn
        if (i > 205887) {
            int i1 = 411775;
            // For values just above one half turn, i / i1 is 0, so max forces at least one full
            // turn to be removed.
            i -= Math.max(1, i / i1) * i1;
        } else if (i < -205887) {
            int i2 = 411775;
            i += Math.max(1, -i / i2) * i2;
        }
        return i;
    }

    public static final int wrapDegrees(int i) {
        // Wraps an angle in degrees into the range of one full turn
        if (i > 0xB40000) {
            int i1 = 0x1680000;
            i -= Math.max(1, i / i1) * i1;
        } else if (i < -0xB40000) {
            int i2 = 0x1680000;
            i += Math.max(1, -i / i2) * i2;
        }
        return i;
    }

    public static int angleDifference(int from, int to) {
        return wrapAngle(to - from);
    }

    public static final int cos(int i) {
        // Returns the cosine of i: reduces |i| to a quadrant and evaluates a Taylor series scaled by 4
        int i1 = i >= 0 ? 1 : -1;
        // Bit 16-17 of the mask give the quadrant, the low 16 bits the position within it.
        int i2 = mul(i1 * i << 1, 20861) & 0x3ffff; // |i| in quarter turns (20861 is about 1/pi)
        int quadrant = i2 >> 16 & 3;
        int i4 = i2 & 0xffff;
        int i5 = 1;
        if ((quadrant & 1) != 0) {
            i5 = -1;
            i4 = (1 << 16) - i4;
        }
        if ((quadrant & 2) != 0)
            i5 = -i5;
        // Halving x keeps the series terms small; the result is scaled back down by the final
        // shift of 2.
        int x = mul(i4, 205887) >> 1;
        int x2 = mul(x, x);
        int t2 = x2 << 1;
        int t4 = mul(mul(x2, t2), 5461);
        int t6 = mul(mul(x2, t4), 2185);
        return ((1 << 16) * 4 - t2 + t4 - t6 + mul(mul(x2, t6), 1170)) * i5 >> 2;
    }

    private static final int ASIN_HIGH_TABLE[] = {
            0x322d5, 0x3223f, 0x321cc, 0x3216b, 0x32115
    };

    private static final int ASIN_LOW_TABLE[] = {
            0x10e, 0x200, 0x273, 0x2d4, 0x329
    };

    private static int arcCos(int i) {
        // Returns the arc cosine of i (0 for 1.0, pi for -1.0)
        if (i <= -65536)
            return 205887;
        // Inputs within a few units of -1.0 use the high table, where the series converges too
        // slowly.
        if (i + 65535 < ASIN_HIGH_TABLE.length)
            return ASIN_HIGH_TABLE[i + 65535];
        if (i >= 65536)
            return 0;
        if (65535 - i < ASIN_LOW_TABLE.length)
            return ASIN_LOW_TABLE[65535 - i];
        long l = (long) i * i;
        // Beyond about 0.712 the identity acos(x) = pi/2 - acos(sqrt(1 - x*x)) keeps the series
        // argument small.
        if (i > 46661)
            return 102944 - arcCos(sqrt((int) (0x100000000L - l + 32768L >> 16)));
        if (i < -46661)
            return 102944 + arcCos(sqrt((int) (0x100000000L - l + 32768L >> 16)));
        int i1 = (int) (l + 32768L >> 16);
        // Series pi/2 - x - x^3/6 - 3x^5/40 - 5x^7/112, with coefficients in 16.16.
        return -i - mul(10923, mul(i, i1)) - mul(4915, mul(mul(i, i1), i1)) - mul(2926, mul(mul(mul(i, i1), i1), i1)) + 102944;
    }

    public static final int sin(int i) {
        // Returns the sine of i (the series above shifted by a quarter turn)
        return cos(i - 102944);
    }

    public static final int sqrt(int i) {
        // Calculates the square root of a number using a combination of table lookup and a 13-step bisection
        if (i < 0)
            return 0;
        // Small raw inputs below the table size return the table entry directly.
        if (i < SQRT_TABLE_SIZE)
            return SQRT_TABLE[i];
        int j = i;
        // Inputs are scaled by 4 into the bisection range and the root is later scaled by 2 to
        // match.
        if (i < SQRT_TABLE_MAX)
            i <<= 2;
        else if (i > (1 << 16) * 64)
            i >>= 2;
        int k;
        // Near 1.0 the root is approximated as (1 + i) / 2.
        if (i > 0xfeb0 && i < 0x10108)
            k = i + 0x10000 >> 1;
        else {
            int l = 0;
            int i1 = (i >> 3) + 0x20000;
            if (i1 > (1 << 16) * 128)
                i1 = (1 << 16) * 128;
            int j1 = SQRT_TABLE_MAX;
            // Thirteen halvings of the search interval bound the error while keeping cost fixed.
            for (k = i1 + j1 >> 1; l < 13; k = i1 + j1 >> 1) {
                if (mul(k, k) > i)
                    i1 = k;
                else
                    j1 = k;
                l++;
            }

        }
        if (j < SQRT_TABLE_MAX)
            k >>= 1;
        else if (j > (1 << 16) * 64)
            k <<= 1;
        return k;
    }

    public static final void normalize2(int ai[]) {
        // Normalizes a 2D vector in place
        int i = sqrt(dot2(ai, ai));
        int j = 0;
        // A zero vector stays zero, since the scale stays 0.
        if (i > 0)
            j = div(0x10000, i);
        ai[0] = mul(ai[0], j);
        ai[1] = mul(ai[1], j);
        // Snaps near-axis results to exactly unit length to hide rounding error.
        if (ai[0] == 0 && Math.abs(ai[1]) != 0x10000)
            ai[1] = ai[1] >= 0 ? 0x10000 : -0x10000;
        else if (ai[1] == 0 && Math.abs(ai[0]) != 0x10000)
            ai[0] = ai[0] >= 0 ? 0x10000 : -0x10000;
    }

    public static final void normalize3(int ai[]) {
        // Normalizes a 3D vector in place
        int i = sqrt(dot3(ai, ai));
        int j = 0;
        if (i > 0)
            j = div(0x10000, i);
        ai[0] = mul(ai[0], j);
        ai[1] = mul(ai[1], j);
        ai[2] = mul(ai[2], j);
        if (ai[0] == 0 && ai[1] == 0 && Math.abs(ai[2]) != 0x10000)
            ai[2] = ai[2] >= 0 ? 0x10000 : -0x10000;
        else if (ai[0] == 0 && ai[2] == 0 && Math.abs(ai[1]) != 0x10000)
            ai[1] = ai[1] >= 0 ? 0x10000 : -0x10000;
        else if (ai[1] == 0 && ai[2] == 0 && Math.abs(ai[0]) != 0x10000)
            ai[0] = ai[0] >= 0 ? 0x10000 : -0x10000;
    }

    public static final int smoothstep(int i, int j, int k) {
        // Returns a cubic interpolation between 0 and 1 for the input value
        if (k < i)
            return 0;
        if (k >= j)
            return 0x10000;
        // Maps k from the range [i, j) to 0..1 in 16.16; j equal to i never divides because k >= j
        // returns first.
        int l = div(k - i, j - i);
        int i1 = mul(l, l);
        return -2 * mul(i1, l) + 3 * i1;
    }

    public static int linearStep(int i, int j, int k) {
        // Returns a linear interpolation between 0 and 1 for the input value
        if (k < i)
            return 0;
        if (k >= j)
            return 0x10000;
        else
            return div(k - i, j - i);
    }

    public static final int atan2(int i, int j) {
        // 2-argument arc tangent
        int k = i;
        int l = j;
        if (i == 0) {
            if (l < 0)
                return 205887;
            else
                return 0;
        }
        if (l == 0) {
            if (k < 0)
                return -102944;
            else
                return 102944;
        }
        int i1 = length(k, l);
        int j1 = l >= 0 ? l : -l;
        // i1 becomes |j| / length, the cosine of the angle, fed to arcCos which returns the arc
        // cosine.
        i1 = i1 <= 0 ? j1 : div(j1, i1);
        int k1 = arcCos(i1);
        // Quadrant fixups convert the arc cosine into a signed angle in the range -pi..pi.
        if (k < 0 && l < 0)
            k1 -= 205887;
        else if (k < 0 && l > 0)
            k1 = -k1;
        else if (k > 0 && l < 0)
            k1 = 205887 - k1;
        return k1;
    }

    public static void rotatePoint(int i, int j, int ai[], int k) {
        // Rotates the point (i, j) by the angle k and stores the result in ai
        ai[0] = mul(cos(k), i) - mul(cos(k - 102944), j);
        ai[1] = mul(cos(k - 102944), i) + mul(cos(k), j);
    }

    public static void perpendicular(int ai[], int ai1[]) {
        // Calculates a vector that is perpendicular to the input vector in a counter-clockwise direction
        ai1[0] = -ai[1];
        ai1[1] = ai[0];
    }

    public static byte polygonSide(int ai[][], int ai1[], int ai2[]) {
        // Tests the points (x, z) of ai against the line through ai2 with normal ai1:
        // 0 if they lie on both sides, 1 if some lie in front and none behind, else -1
        int i = 0;
        int j = 0;
        for (int k = 0; k < ai.length; k++) {
            int l = ai[k][0];
            int i1 = ai[k][2];
            int ai3[] = ai2;
            int ai4[] = ai1;
            int j1 = i1;
            // Uses the shared static scratch array MM, so concurrent calls are not allowed.
            MM[0] = l - ai3[0];
            MM[1] = j1 - ai3[1];
            i1 = dot2(ai4, MM);
            if (i1 > 0)
                j++;
            else if (i1 < 0)
                i++;
            // Returns as soon as points are found on both sides; points exactly on the line count
            // for neither side.
            if (j > 0 && i > 0)
                return 0;
        }

        if (j > 0)
            return 1;
        else
            return -1;
    }

    public static int lerp(int from, int to, int t) {
        // t of 0x10000 returns to exactly; t outside 0..1 extrapolates.
        return from + mul(t, to - from);
    }

    private static int MM[] = new int[2];

    // Root table
    private static final int SQRT_TABLE[] = {
            0x0000, 0x0100, 0x016a, 0x01bb, 0x0200, 0x023c, 0x0273, 0x02a5, 0x02d4, 0x0300, 0x032a, 0x0351,
			0x0377, 0x039b, 0x03be, 0x03df, 0x0400, 0x0420, 0x043e, 0x045c, 0x0479, 0x0495, 0x04b1, 0x04cb,
			0x04e6, 0x0500, 0x0519, 0x0532, 0x054b, 0x0562, 0x057a, 0x0591, 0x05a8, 0x05bf, 0x05d5, 0x05eb,
			0x0600, 0x0615, 0x062a, 0x063f, 0x0653, 0x0667, 0x067b, 0x068f, 0x06a2, 0x06b5, 0x06c8, 0x06db
	};

    /**
     * The table holds roots of raw 0..47 scaled by 256, so table size bounds the direct lookup.
     */
    private static final int SQRT_TABLE_SIZE = SQRT_TABLE.length;

    // Largest value in the root table
    private static final int SQRT_TABLE_MAX = SQRT_TABLE[SQRT_TABLE_SIZE - 1];
}
