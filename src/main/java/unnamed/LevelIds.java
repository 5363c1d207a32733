/*
 * Constant lookup tables with no code: 97 size values and 97 path strings, equal in count, plus
 * two 14-entry sound arrays read at the same index.
 */
package unnamed;

public interface LevelIds {

    /**
     * Holds 97 entries, the same count as leveldatapaths; the value 66627 appears ten times in a
     * row.
     */
    int[] fileSizes = {
        344, 6669, 20839, 34208, 2479, 5205, 5260, 5291, 5432, 5072, 5508, 25201, 4964, 4217,
        465, 105192, 796, 46346, 35469, 2687, 1035, 126, 175022, 135, 29288, 6167, 265, 2331,
        2294, 2561, 63, 10469, 441, 11919, 71903, 465, 6589, 1174, 144664, 9161, 66627, 66627,
        66627, 66627, 66627, 66627, 66627, 66627, 66627, 66627, 2754, 174, 305, 186, 12328,
        15909, 113, 1924, 366, 1571, 728, 846, 754, 944, 892, 944, 1206, 928, 1036, 3818, 1390,
        692, 1094, 756, 992, 3428, 910, 1158, 1448, 826, 776, 2806, 984, 1066, 1394, 3564, 5908,
        8876, 13124, 15044, 11322, 3509, 9434, 930, 13342, 5092, 346
    };

    /**
     * Each path is a slash plus a short name, running from a to z, then aa to az, ba to bz, and ca
     * to cs.
     */
    String[] leveldatapaths = {
        "/a", "/b", "/c", "/d", "/e", "/f", "/g", "/h", "/i", "/j", "/k", "/l", "/m", "/n",
        "/o", "/p", "/q", "/r", "/s", "/t", "/u", "/v", "/w", "/x", "/y", "/z", "/aa", "/ab",
        "/ac", "/ad", "/ae", "/af", "/ag", "/ah", "/ai", "/aj", "/ak", "/al", "/am", "/an",
        "/ao", "/ap", "/aq", "/ar", "/as", "/at", "/au", "/av", "/aw", "/ax", "/ay", "/az",
        "/ba", "/bb", "/bc", "/bd", "/be", "/bf", "/bg", "/bh", "/bi", "/bj", "/bk", "/bl",
        "/bm", "/bn", "/bo", "/bp", "/bq", "/br", "/bs", "/bt", "/bu", "/bv", "/bw", "/bx",
        "/by", "/bz", "/ca", "/cb", "/cc", "/cd", "/ce", "/cf", "/cg", "/ch", "/ci", "/cj",
        "/ck", "/cl", "/cm", "/cn", "/co", "/cp", "/cq", "/cr", "/cs"
    };

    /**
     * Sound table: resource index of sound i (-1 where it has none) and its MIME type as an index
     * into SoundManager's list (3 = audio/midi).
     */
    int[] resourceIds = {84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, -1, -1};

    /**
     * Fourteen entries, one per resourceIds slot, and every one is 3.
     */
    byte[] mimeIndexes = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
}
