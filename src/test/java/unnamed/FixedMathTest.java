/*
 * Checks the 16.16 fixed-point helpers: vector length within 64 units, atan2 on the axes and
 * diagonals in units where a quarter turn is 102944, and linearStep, which maps a value between
 * two bounds onto 0..ONE and clamps outside them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest {
    private static final int ONE = 0x10000;

    @Test
    public void lengthAndHeadingOfAVelocity() {
        assertEquals(5 * ONE, FixedMath.length(3 * ONE, 4 * ONE), 64);
        // atan2(x, z): the car's heading, quarter turn to each side and behind.
        assertEquals(102944, FixedMath.atan2(ONE, ONE * 0), 0);
        assertEquals(-102944, FixedMath.atan2(-ONE, 0), 0);
        assertEquals(205887, FixedMath.atan2(0, -ONE), 0);
        // Diagonals must land within 200 units of half, or three halves, of a quarter turn.
        assertEquals(102944 / 2, FixedMath.atan2(ONE, ONE), 200);
        assertEquals(-3 * 102944 / 2, FixedMath.atan2(-ONE, -ONE), 200);
    }

    @Test
    public void linearStepClampsToTheUnitRange() {
        assertEquals(0, FixedMath.linearStep(0, 400, -5));
        assertEquals(ONE / 2, FixedMath.linearStep(0, 400, 200));
        assertEquals(ONE, FixedMath.linearStep(0, 400, 600));
    }
}
