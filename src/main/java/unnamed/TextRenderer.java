package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Bitmap fonts and the text bank. "/hdr" holds a count byte and, per language, a length byte and
 * the name, which is also the path prefix of the language's files. A .rff file holds the height,
 * ascent and line pitch, the first character and the glyph count, then one width byte per glyph;
 * the strip image holds the glyphs side by side in that order. The text bank "text.bin" holds a
 * count, count + 1 offsets (two bytes each, from the file start; the last is the file length) and
 * the texts, one byte a character.
 */
public final class TextRenderer {
   /**
    * All state is static: one font, one language, one bank and one Graphics at a time. setFont and
    * bind must come before any drawing.
    */
   private static MIDlet app;
   private static String[] languages;
   private static byte language;
   private static int renderMode;
   private static byte[] bank;
   private static Graphics graphics;
   private static Image fontImage;
   private static byte[] metrics;
   private static int[] glyphX;
   private static CompactString lineView = new CompactString();

   public static void init(MIDlet midlet) {
      app = midlet;
   }

   public static void loadHeader(byte[] header) {
      // The count and the name lengths are signed bytes, so each is at most 127.
      languages = new String[header[0]];
      int pos = 1;

      for(int i = 0; i < languages.length; ++i) {
         languages[i] = new String(header, pos + 1, header[pos]);
         pos += header[pos] + 1;
      }

   }

   public static int selectLanguage(int index) {
      // Returns the index unchanged.
      return index;
   }

   public static String languageName(byte index) {
      return languages[index];
   }

   /**
    * A font is its strip image, its metrics and the strip x of each glyph.
    */
   public static Object createFont(Image strip, byte[] fontMetrics) {
      // The glyph count is at byte 4 and the widths start at byte 5. Each glyph's x is the sum of
      // the widths before it, so widths 3, 5 and 4 give 0, 3 and 8.
      int[] offsets = new int[fontMetrics[4] & 255];
      int x = 0;

      for(int i = 0; i < offsets.length; ++i) {
         offsets[i] = x;
         x += fontMetrics[5 + i] & 255;
      }

      return new Object[]{strip, fontMetrics, offsets};
   }

   public static void setLanguage(byte index) {
      language = index;

      try {
         // On an IOException the previous bank is kept.
         InputStream in = TextRenderer.class.getResourceAsStream("/" + languages[index] + "text.bin");
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[512];

         int count;
         while((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
         }

         in.close();
         bank = out.toByteArray();
      } catch (IOException e) {
      }

   }

   public static void setRenderMode(int mode) {
      renderMode = mode;
   }

   public static void bind(Graphics g) {
      graphics = g;
   }

   public static void setFont(Object font) {
      Object[] parts = (Object[])font;
      fontImage = (Image)parts[0];
      metrics = (byte[])parts[1];
      glyphX = (int[])parts[2];
   }

   public static int getLineHeight() {
      return metrics[0] & 255;
   }

   public static int getAscent() {
      return metrics[1] & 255;
   }

   /**
    * The line pitch: the step from one row of text to the next.
    */
   public static int getLinePitch() {
      return metrics[2] & 255;
   }

   /**
    * HCENTER and RIGHT move the text left by half or all of its width. TOP draws from y, BOTTOM
    * ends at y, and otherwise y is the baseline, which is what GameScreen's own VCENTER leaves.
    */
   public static void drawText(CompactString text, int x, int y, int anchor) {
      int height = metrics[0] & 255;
      // These bits are the Graphics anchor constants: 1 HCENTER, 8 RIGHT, 16 TOP and 32 BOTTOM.
      if ((anchor & 1) != 0) {
         x -= measureText(text) >> 1;
      } else if ((anchor & 8) != 0) {
         x -= measureText(text);
      }

      if ((anchor & 32) != 0) {
         y -= height;
      } else if ((anchor & 16) == 0) {
         y -= metrics[1] & 255;
      }

      for(int i = 0; i < text.getLength(); ++i) {
         // metrics[3] is the font's first character; a glyph index is the character less it.
         int glyph = text.charAt(i) - (metrics[3] & 255);
         // Characters outside the font's range are skipped.
         if (glyph >= 0 && glyph < glyphX.length) {
            int width = metrics[5 + glyph] & 255;
            if (width > 0) {
               // Each glyph is cut at its own width and the full font height, and drawn with
               // anchor 20, TOP | LEFT.
               graphics.drawRegion(fontImage, glyphX[glyph], 0, width, height, 0, x, y, 20);
            }

            x += width;
         }
      }

   }

   /**
    * Returns text id of the bank as a view: the bytes of view become the bank's.
    */
   public static CompactString wrapText(int id, CompactString view) {
      // Offsets start at byte 2, two bytes each, big-endian. A text's length is the next offset
      // less its own: offsets 10 and 25 give 15 characters.
      int entry = 2 + (id << 1);
      view.data = bank;
      view.offset = (bank[entry] & 255) << 8 | bank[entry + 1] & 255;
      view.length = (short)(((bank[entry + 2] & 255) << 8 | bank[entry + 3] & 255) - view.offset);
      // Mode 1 means one byte per character.
      view.mode = 1;
      return view;
   }

   /**
    * GameScreen passes getLanguage() for texts 0 and 1 and shows no use of it, so the text is
    * taken from the bank like any other.
    */
   public static CompactString wrapIndexedText(int languageIndex, int id, CompactString view) {
      return wrapText(id, view);
   }

   public static int getLanguage() {
      return language;
   }

   public static int measureText(CompactString text) {
      int width = 0;

      for(int i = 0; i < text.getLength(); ++i) {
         int glyph = text.charAt(i) - (metrics[3] & 255);
         if (glyph >= 0 && glyph < glyphX.length) {
            width += metrics[5 + glyph] & 255;
         }
      }

      return width;
   }

   /**
    * Word wrap to width maxWidth. lineEnds[0] gets the line count and lineEnds[i] the end of line
    * i; line i + 1 starts one character after it, past the space or the break character breakChar
    * that ended line i. A line breaks at its last space once it is wider than maxWidth; a word
    * wider than maxWidth stays whole.
    */
   public static void layoutText(CompactString text, short[] lineEnds, int maxWidth, short breakChar) {
      int lines = 0;
      int lineStart = 0;
      int lastSpace = -1;
      int width = 0;
      int length = text.getLength();

      // i runs one past the end with a virtual break, so the last line is always closed. Empty
      // text gives one line of length 0.
      for(int i = 0; i <= length; ++i) {
         char c = i < length ? text.charAt(i) : (char)breakChar;
         if (c == breakChar) {
            ++lines;
            lineEnds[lines] = (short)i;
            lineStart = i + 1;
            lastSpace = -1;
            width = 0;
         } else {
            if (c == ' ') {
               lastSpace = i;
            }

            int glyph = c - (metrics[3] & 255);
            if (glyph >= 0 && glyph < glyphX.length) {
               width += metrics[5 + glyph] & 255;
            }

            // lastSpace > lineStart prevents a break at a line's leading space, and it leaves a
            // word wider than maxWidth whole.
            if (width > maxWidth && lastSpace > lineStart) {
               ++lines;
               lineEnds[lines] = (short)lastSpace;
               lineStart = lastSpace + 1;
               lastSpace = -1;
               width = 0;

               // Re-measures the part after the space, which now starts the new line.
               for(int j = lineStart; j <= i; ++j) {
                  glyph = text.charAt(j) - (metrics[3] & 255);
                  if (glyph >= 0 && glyph < glyphX.length) {
                     width += metrics[5 + glyph] & 255;
                  }
               }
            }
         }
      }

      // The count is written last. lineEnds needs room for lines + 1 entries.
      lineEnds[0] = (short)lines;
   }

   /**
    * Draws count lines of text as laid out in lineEnds, from line first (1-based), one line pitch
    * apart.
    */
   public static void drawLines(CompactString text, short[] lineEnds, int first, int count, int x, int y, int anchor) {
      // Bit 7 of mode is dropped for the line views. Mode 0 holds two bytes per character, so its
      // offsets are doubled.
      byte mode = (byte)(text.mode & 127);

      for(int line = first; line < first + count; ++line) {
         int start = line == 1 ? 0 : lineEnds[line - 1] + 1;
         // One shared view serves every line.
         lineView.data = text.data;
         lineView.offset = text.offset + (mode == 0 ? start << 1 : start);
         lineView.length = (short)(lineEnds[line] - start);
         lineView.mode = mode;
         drawText(lineView, x, y, anchor);
         y += metrics[2] & 255;
      }

   }
}
