/*
 * Stores text as a byte array, either two bytes per char with the high byte first, or one byte per
 * char with codes above 127 mapped through CharTable. Strings built from a Java String are
 * read-only; the (capacity, start) constructor makes a writable two-byte buffer that setChar,
 * appendString, append2 and setLength edit in place. concatenate expands backslash placeholders in
 * the receiver with strings from an array, copying runs of text through copyConverted, which also
 * widens one-byte text when the modes differ.
 */
package unnamed;

public final class CompactString {

    byte[] data;
    int offset;
    short length;
    byte mode; // low bits: 0 = two bytes per char, otherwise one byte per char; high bit = mutable

    /**
     * Returns the number of destination bytes written: count doubled for a two-byte destination,
     * otherwise count. Bytes are copied unchanged when the modes match or both are one-byte;
     * otherwise each source byte becomes two bytes, with codes above 127 mapped through
     * CharTable.toUnicode.
     */
    private static int copyConverted(byte[] src, int srcOff, byte[] dst, int dstOff, short count, int srcMode, int dstMode) {
        int i = dstMode == 0 ? count << 1 : count;
        if (srcMode == dstMode || (srcMode == 1 && dstMode != 0))
            System.arraycopy(src, srcOff, dst, dstOff, i);
        else {
            for (int j = srcOff; j < srcOff + count; j++) {
                short c = (short)(src[j] & 0xff);
                if (c > 127)
                    c = CharTable.toUnicode(c);
                dst[dstOff++] = (byte) (c >> 8);
                dst[dstOff++] = (byte) c;
            }
        }
        return i;
    }

    public CompactString() {}

    private CompactString(String s) {
        // Stores each char through CharTable, as setChar does for one-byte text.
        mode = 1;
        offset = 0;
        length = (short) s.length();
        data = new byte[length];

        for (int i = 0; i < length; i++) {
            short c = (short) s.charAt(i);
            if (c > 127)
                c = CharTable.fromUnicode(c);
            data[i] = (byte) c;
        }
    }

    public CompactString(int capacity, int start) {
        // As a byte, -128 has only the high bit set, so the buffer is writable, and its low bits
        // are 0, so it stores two bytes per char; the array holds capacity chars.
        mode = -128;
        data = new byte[capacity << 1];
        offset = 0;
        length = 0;
    }

    public final boolean isMutable() {
        // mode is a byte, so a set high bit sign-extends and survives this mask, while mode 1
        // gives 0.
        if ((mode & 0xFFFFFF80) != 0)
            return true;
        return false;
    }

    public final CompactString append2(CompactString other) {
        if (!isMutable())
            return this;

        byte m1 = (byte)(mode & 0x7F);
        byte m2 = (byte)(other.mode & 0x7F);

        // Appending is refused, leaving this unchanged, when the modes differ, unless the other
        // string is one-byte or this one is two-byte. No room check is made, so the array must
        // already fit both lengths.
        if (m2 != m1 && m2 != 1 && m1 != 0)
            return this;

        int dstOff = offset + (m1 == 0 ? length << 1 : length);
        copyConverted(other.data, other.offset, data, dstOff, other.length, m2, m1);
        length = (short)(length + other.length);
        return this;
    }

    public final CompactString appendString(String str) {
        if (!isMutable())
            return this;

        short startIndex = length;
        // Length is raised first and each char is written at the old length plus i: length 4 plus
        // "ab" writes indexes 4 and 5 and leaves length 6.
        length = (short)(length + str.length());

        for (int i = 0; i < str.length(); i++)
            setChar(startIndex + i, str.charAt(i));

        return this;
    }

    public final void setChar(int idx, char ch) {
        if (!isMutable())
            return;

        int m = mode & 0x7F;
        short c = (short) ch;
        if (c > 127 && m != 0)
            c = CharTable.fromUnicode(c);

        // Byte position of the char: in two-byte mode, index 3 at offset 0 lands on bytes 6 and 7,
        // high byte first.
        int pos = offset + (m == 0 ? idx << 1 : idx);

        if (m == 0)
            data[pos++] = (byte) (c >> 8);

        data[pos] = (byte) c;
    }

    public final char charAt(int idx) {
        short c = rawAt(idx);
        if (c > 127 && (mode & 0x7F) != 0)
            c = (short)CharTable.toUnicode(c);
        return (char) c;
    }

    final short rawAt(int idx) {
        int m = mode & 0x7F;
        if (m == 0) {
            int p = offset + (idx << 1);
            return (short)(((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF));
        }
        return (short)(data[offset + idx] & 0xFF);
    }

    // Replaces "\0".."\Z" with the matching part and "\\" with a single backslash
    private CompactString concatenate(CompactString[] parts) {
        byte srcMode = (byte)(mode & 0x7F);
        CompactString dst = new CompactString();
        dst.mode = srcMode;
        dst.offset = 0;
        int totalSize = 0;

        // Each part replaces a two-char placeholder, so it adds its length minus 2 to the size
        // estimate; a part whose mode differs and is not one-byte forces a two-byte result.
        for (int i = 0; i < parts.length; ) {
            if (parts[i] != null) {
                totalSize += parts[i].length - 2;
                byte pMode = (byte)(parts[i].mode & 0x7F);
                if (pMode != dst.mode && pMode != 1)
                    dst.mode = 0;
            }
            i++;
        }

        int shift = dst.mode == 0 ? 1 : 0;

        if (totalSize < 0)
            totalSize = 0;
        dst.data = new byte[totalSize + length << shift];

        int k = 0;
        int segStart = 0;
        int j = srcMode == 0 ? 1 : 0;

        for (int i = 0; i < length; i++) {
            int pos = offset + i << j;
            short ch;

            if (srcMode == 0)
                ch = (short) (((data[pos] & 255) << 8) | (data[pos + 1] & 255));
            else
                ch = (short) (data[pos] & 255);

            // On a backslash the text since segStart is flushed, then the next char decides. A
            // second backslash starts the next run at itself, so one backslash is kept. A code
            // from '0' to 'Z' selects parts[code - '0'] ('A' gives 17), and the run resumes after
            // the code. Any other char leaves segStart on the first backslash, so both chars are
            // kept as they are.
            if (ch == '\\') {
                short srcLen = (short)(i - segStart);

                if (k + (srcLen << shift) > dst.data.length) {
                    byte[] tmp = new byte[k + (srcLen << shift)];
                    System.arraycopy(dst.data, 0, tmp, 0, k);
                    dst.data = tmp;
                }

                k += copyConverted(data, offset + (segStart << j), dst.data, k, srcLen, srcMode, dst.mode);
                segStart = i;
                i++;

                if (i < length) {
                    pos = pos + (1 << j);
                    if (srcMode == 0)
                        ch = (short) (((data[pos] & 255) << 8) | (data[pos + 1] & 255));
                    else
                        ch = (short) (data[pos] & 255);

                    if (ch == '\\')
                        segStart = i;
                    else if (ch >= '0' && ch <= 'Z') {
                        ch = (short)(ch - 48);

                        if (k + (parts[ch].length << shift) > dst.data.length) {
                            byte[] tmp = new byte[k + (parts[ch].length << shift)];
                            System.arraycopy(dst.data, 0, tmp, 0, k);
                            dst.data = tmp;
                        }

                        byte pMode = (byte)(parts[ch].mode & 0x7F);
                        k += copyConverted(parts[ch].data, parts[ch].offset, dst.data, k, parts[ch].length, pMode, dst.mode);
                        segStart = i + 1;
                    }
                }
            }
        }

        short finalLen = (short)(length - segStart);
        if (k + (finalLen << shift) > dst.data.length) {
            byte[] tmp = new byte[k + (finalLen << shift)];
            System.arraycopy(dst.data, 0, tmp, 0, k);
            dst.data = tmp;
        }

        // Copies the tail after the last placeholder. Tracing "A\0B" (4 one-byte chars) with
        // parts[0] = "xy": "A" brings k to 1, the part brings it to 3 and "B" to 4, giving "AxyB".
        k += copyConverted(data, offset + (segStart << j), dst.data, k, finalLen, srcMode, dst.mode);

        if (k < dst.data.length) {
            byte[] tmp = new byte[k];
            System.arraycopy(dst.data, 0, tmp, 0, k);
            dst.data = tmp;
        }

        dst.length = (short)(k >> shift);
        return dst;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++)
            sb.append((char) rawAt(i));
        return sb.toString();
    }

    /**
     * Joins this text with an empty read-only string into a new array; the mode keeps only its low
     * bits, so a copy of a writable buffer is read-only.
     */
    public final CompactString copy() {
        CompactString other = new CompactString("");
        CompactString merged = new CompactString();

        byte m1 = (byte)(mode & 0x7F);
        byte m2 = (byte)(other.mode & 0x7F);

        merged.length = (short)(length + other.length);
        merged.offset = 0;

        if (m1 == m2 || m2 == 1)
            merged.mode = m1;
        else
            merged.mode = 0;

        int totalBytes = merged.mode == 0 ? merged.length << 1 : merged.length;
        merged.data = new byte[totalBytes];
        int consumed = copyConverted(data, offset, merged.data, 0, length, m1, merged.mode);
        copyConverted(other.data, other.offset, merged.data, consumed, other.length, m2, merged.mode);
        return merged;
    }

    public final int getLength() {
        return length;
    }

    public final CompactString plus(int n) {
        // The receiver acts as a template whose "\0" takes the decimal text: "x=\0" plus 7 gives
        // "x=7".
        return concatenate(new CompactString[] { new CompactString(String.valueOf(n)) });
    }

    public final CompactString plus(String str) {
        return concatenate(new CompactString[] { new CompactString(str) });
    }

    public final CompactString plus(CompactString other) {
        return concatenate(new CompactString[] { other });
    }

    public final void setLength(int newLen) {
        if (!isMutable())
            return;
        // Only the count changes; bytes past the old length are not cleared.
        length = (short) newLen;
    }
}
