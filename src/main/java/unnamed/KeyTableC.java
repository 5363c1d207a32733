/*
 * Holds a fixed table of twenty-nine short codes as an interface constant.
 */
package unnamed;

public interface KeyTableC {
   short[] codes = new short[]{
           125, 109, 29, 110, 111, 112, 113, 126, 114, 25, 115, 116, 117, 118, 127, 119, 27, 120, 121, 122, 123, 124, 104, 28, 105, 106, 107, 108, 246
   };
}
