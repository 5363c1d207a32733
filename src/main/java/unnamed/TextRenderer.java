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

   public static void init(MIDlet var0) {
      app = var0;
   }

   public static void loadHeader(byte[] var0) {
      languages = new String[var0[0]];
      int var1 = 1;

      for(int var2 = 0; var2 < languages.length; ++var2) {
         languages[var2] = new String(var0, var1 + 1, var0[var1]);
         var1 += var0[var1] + 1;
      }

   }

   public static int selectLanguage(int var0) {
      return var0;
   }

   public static String languageName(byte var0) {
      return languages[var0];
   }

   /**
    * A font is its strip image, its metrics and the strip x of each glyph.
    */
   public static Object createFont(Image var0, byte[] var1) {
      int[] var2 = new int[var1[4] & 255];
      int var3 = 0;

      for(int var4 = 0; var4 < var2.length; ++var4) {
         var2[var4] = var3;
         var3 += var1[5 + var4] & 255;
      }

      return new Object[]{var0, var1, var2};
   }

   public static void setLanguage(byte var0) {
      language = var0;

      try {
         InputStream var1 = TextRenderer.class.getResourceAsStream("/" + languages[var0] + "text.bin");
         ByteArrayOutputStream var2 = new ByteArrayOutputStream();
         byte[] var3 = new byte[512];

         int var4;
         while((var4 = var1.read(var3)) > 0) {
            var2.write(var3, 0, var4);
         }

         var1.close();
         bank = var2.toByteArray();
      } catch (IOException var5) {
      }

   }

   public static void setRenderMode(int var0) {
      renderMode = var0;
   }

   public static void bind(Graphics var0) {
      graphics = var0;
   }

   public static void setFont(Object var0) {
      Object[] var1 = (Object[])var0;
      fontImage = (Image)var1[0];
      metrics = (byte[])var1[1];
      glyphX = (int[])var1[2];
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
   public static int getLineWidth() {
      return metrics[2] & 255;
   }

   /**
    * HCENTER and RIGHT move the text left by half or all of its width. TOP draws from y, BOTTOM
    * ends at y, and otherwise y is the baseline, which is what GameScreen's own VCENTER leaves.
    */
   public static void drawText(CompactString var0, int var1, int var2, int var3) {
      int var4 = metrics[0] & 255;
      if ((var3 & 1) != 0) {
         var1 -= measureText(var0) >> 1;
      } else if ((var3 & 8) != 0) {
         var1 -= measureText(var0);
      }

      if ((var3 & 32) != 0) {
         var2 -= var4;
      } else if ((var3 & 16) == 0) {
         var2 -= metrics[1] & 255;
      }

      for(int var5 = 0; var5 < var0.getLength(); ++var5) {
         int var6 = var0.charAt(var5) - (metrics[3] & 255);
         // Characters outside the font's range are skipped.
         if (var6 >= 0 && var6 < glyphX.length) {
            int var7 = metrics[5 + var6] & 255;
            if (var7 > 0) {
               graphics.drawRegion(fontImage, glyphX[var6], 0, var7, var4, 0, var1, var2, 20);
            }

            var1 += var7;
         }
      }

   }

   /**
    * Returns text var0 of the bank as a view: var1's bytes become the bank's.
    */
   public static CompactString wrapText(int var0, CompactString var1) {
      int var2 = 2 + (var0 << 1);
      var1.data = bank;
      var1.offset = (bank[var2] & 255) << 8 | bank[var2 + 1] & 255;
      var1.length = (short)(((bank[var2 + 2] & 255) << 8 | bank[var2 + 3] & 255) - var1.offset);
      var1.mode = 1;
      return var1;
   }

   /**
    * GameScreen passes getWidthLimit() for texts 0 and 1 and shows no use of it, so the text is
    * taken from the bank like any other.
    */
   public static CompactString wrapIndexedText(int var0, int var1, CompactString var2) {
      return wrapText(var1, var2);
   }

   public static int getWidthLimit() {
      return language;
   }

   public static int measureText(CompactString var0) {
      int var1 = 0;

      for(int var2 = 0; var2 < var0.getLength(); ++var2) {
         int var3 = var0.charAt(var2) - (metrics[3] & 255);
         if (var3 >= 0 && var3 < glyphX.length) {
            var1 += metrics[5 + var3] & 255;
         }
      }

      return var1;
   }

   /**
    * Word wrap to width var2. var1[0] gets the line count and var1[i] the end of line i; line i + 1
    * starts one character after it, past the space or the break character var3 that ended line i.
    * A line breaks at its last space once it is wider than var2; a word wider than var2 stays
    * whole.
    */
   public static void layoutText(CompactString var0, short[] var1, int var2, short var3) {
      int var4 = 0;
      int var5 = 0;
      int var6 = -1;
      int var7 = 0;
      int var8 = var0.getLength();

      for(int var9 = 0; var9 <= var8; ++var9) {
         char var10 = var9 < var8 ? var0.charAt(var9) : (char)var3;
         if (var10 == var3) {
            ++var4;
            var1[var4] = (short)var9;
            var5 = var9 + 1;
            var6 = -1;
            var7 = 0;
         } else {
            if (var10 == ' ') {
               var6 = var9;
            }

            int var11 = var10 - (metrics[3] & 255);
            if (var11 >= 0 && var11 < glyphX.length) {
               var7 += metrics[5 + var11] & 255;
            }

            if (var7 > var2 && var6 > var5) {
               ++var4;
               var1[var4] = (short)var6;
               var5 = var6 + 1;
               var6 = -1;
               var7 = 0;

               for(int var12 = var5; var12 <= var9; ++var12) {
                  var11 = var0.charAt(var12) - (metrics[3] & 255);
                  if (var11 >= 0 && var11 < glyphX.length) {
                     var7 += metrics[5 + var11] & 255;
                  }
               }
            }
         }
      }

      var1[0] = (short)var4;
   }

   /**
    * Draws var3 lines of var0 as laid out in var1, from line var2 (1-based), one line pitch apart.
    */
   public static void drawLines(CompactString var0, short[] var1, int var2, int var3, int var4, int var5, int var6) {
      CompactString var7 = lineView;
      byte var8 = (byte)(var0.mode & 127);

      for(int var9 = var2; var9 < var2 + var3; ++var9) {
         int var10 = var9 == 1 ? 0 : var1[var9 - 1] + 1;
         var7.data = var0.data;
         var7.offset = var0.offset + (var8 == 0 ? var10 << 1 : var10);
         var7.length = (short)(var1[var9] - var10);
         var7.mode = var8;
         drawText(var7, var4, var5, var6);
         var5 += metrics[2] & 255;
      }

   }
}
