package unnamed;

/**
 * Maps the one-byte character codes above 127 that CompactString stores to Unicode and back
 * (Latin-1).
 */
final class CharTable {

    /**
     * Latin-1 codes are their own Unicode values, so codes pass through unchanged.
     */
    static short toUnicode(short c) {
        return c;
    }

    // Characters outside Latin-1 have no one-byte code and are stored as '?'.
    static short fromUnicode(short c) {
        return c > 255 || c < 0 ? (short) '?' : c;
    }
}
