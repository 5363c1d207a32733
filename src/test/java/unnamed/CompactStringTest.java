package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CompactStringTest {

    /**
     * A mode-1 text, one byte per character, so only characters up to 255 fit.
     */
    private static CompactString oneByte(String s) {
        CompactString text = new CompactString();
        text.mode = 1;
        text.length = (short) s.length();
        text.data = new byte[s.length()];
        for (int i = 0; i < s.length(); i++)
            text.data[i] = (byte) s.charAt(i);
        return text;
    }

    private static String chars(CompactString text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.getLength(); i++)
            sb.append(text.charAt(i));
        return sb.toString();
    }

    @Test
    public void templateFillsItsPartsThroughCharTable() {
        // The money text: a one-byte template with a Latin-1 letter, its \0 filled by a number.
        assertEquals("Pay 2000 \u00e9 \\", chars(oneByte("Pay \\0 \u00e9 \\\\").plus(2000)));
        // A two-byte part widens the whole text; the template's one-byte codes go through CharTable.
        CompactString part = new CompactString(4, 0).appendString("1\u20ac");
        assertEquals("\u00e91\u20ac!", chars(oneByte("\u00e9\\0!").plus(part)));
        // A one-byte part made from a String goes through CharTable too: no code, so '?'.
        assertEquals("\u00e9 \u00e9?", chars(oneByte("\u00e9 \\0").plus("\u00e9\u20ac")));
    }
}
