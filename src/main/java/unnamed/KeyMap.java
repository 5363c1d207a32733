/*
 * Constant table of short codes, inherited by every implementing class, such as BaseScene, for
 * unqualified use.
 */
package unnamed;

public interface KeyMap
{
    public static final short[] labelCodes = {
        1024,
        45,
        64,
        60,
        61,
        62,
        63,
        1025,
        65,
        66,
        67,
        68,
        69,
        70,
        1027,
        79,
        80,
        81,
        82,
        83,
        1026,
        72,
        73,
        74,
        75,
        76,
        77,
        78,
    };
}
