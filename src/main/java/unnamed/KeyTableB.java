/*
 * Holds a fixed table of sixteen short group ids as an interface constant.
 */
package unnamed;

public interface KeyTableB {
   short[] modelGroupIds = new short[]{
           15, 22, 34, 38, 36, 33, 17, 11, 5, 6, 7, 8, 9, 10, 12, 13
   };
}
