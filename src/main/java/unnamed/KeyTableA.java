/*
 * Holds a fixed table of twenty short codes as an interface constant.
 */
package unnamed;

public interface KeyTableA {
   short[] codes2 = new short[]{
           50, 21, 26, 35, 27, 29, 28, 31, 24, 25, 53, 52, 18, 59, 54, 19, 23, 56, 58, 57
   };
}
