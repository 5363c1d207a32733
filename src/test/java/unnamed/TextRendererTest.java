/*
 * Checks text measuring, line wrapping and bank-text lookup against a small font built from bytes.
 * The font is installed through the static TextRenderer.setFont, so each layout test calls useFont
 * first. The wrap test loads a header and selects a language before it looks texts up by number.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TextRendererTest {

    // Metrics: height 12, ascent 9, pitch 14, glyphs from ' ' to 'c'; every width is 5 except
    // 'a' = 3, 'b' = 4, 'c' = 6.
    private static void useFont() {
        byte[] rff = new byte[5 + 68];
        // There are five header bytes, then one width per glyph; ' ' through 'c' is 68 glyphs,
        // matching rff[4].
        rff[0] = 12; rff[1] = 9; rff[2] = 14; rff[3] = ' '; rff[4] = 68;
        for (int i = 5; i < rff.length; i++)
            rff[i] = 5;
        // A character's width sits at 5 plus its offset from ' ', so 'a' (97) lands at index 70.
        rff[5 + 'a' - ' '] = 3;
        rff[5 + 'b' - ' '] = 4;
        rff[5 + 'c' - ' '] = 6;
        TextRenderer.setFont(TextRenderer.createFont(null, rff));
    }

    private static CompactString text(String s) {
        return new CompactString(64, 0).appendString(s);
    }

    @Test
    public void measureTextSumsTheGlyphWidthsOfTheFont() {
        useFont();
        assertEquals(3 + 4 + 6 + 5 + 3, TextRenderer.measureText(text("abc a")));
    }

    @Test
    public void layoutTextWrapsAtTheWidthAndAtTheBreakCharacter() {
        useFont();
        short[] out = new short[10];
        // "aaa bbb" is 3*3 + 5 + 3*4 = 26 wide; with " ccc" the line would pass 30.
        TextRenderer.layoutText(text("aaa bbb ccc|cc"), out, 30, (short) '|');
        // The first entry is the line count (3), followed by each line's end offset: 7 after "aaa
        // bbb", 11 at '|', and 14 at the end.
        assertArrayEquals(new short[] {3, 7, 11, 14}, Arrays.copyOf(out, 4));
        // A word wider than the limit stays whole on its own line.
        TextRenderer.layoutText(text("cccccc a"), out, 20, (short) '|');
        // There are two lines, ending at 6 after "cccccc" and at 8.
        assertArrayEquals(new short[] {2, 6, 8}, Arrays.copyOf(out, 3));
    }

    @Test
    public void wrapTextGivesTheBankTextWhoseTemplatePartIsFilled() {
        TextRenderer.loadHeader(new byte[] {1, 3, 'e', 'n', '/'});
        TextRenderer.setLanguage((byte) TextRenderer.selectLanguage(0));
        CompactString view = new CompactString();
        assertEquals("Back", TextRenderer.wrapText(5, view).toString());
        assertEquals("$1,500", TextRenderer.wrapText(239, view).plus("1,500").toString());
        assertEquals("Version 1.0", TextRenderer.wrapText(30, view).plus("1.0").toString());
    }
}
