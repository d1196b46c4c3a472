import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// a font of pictures: one glyph atlas of a single row, read from a resource of the form
// byte line height, short glyph count, per glyph (char, short x, byte width), int png length, png
public final class BitmapFont {

   private final String path;

   private int lineHeight;

   private char[] chars;

   private short[] glyphX;

   private byte[] glyphWidth;

   private Image atlas;

   BitmapFont(String path) {
      this.path = path;
   }

   // reads the font; the game passes -1, no option of the argument is used
   final void init(int options) {
      // The first character is dropped because openResource puts "/" back in front of the name.
      DataInputStream in = Fonts.openResource(path.substring(1));
      try {
         lineHeight = in.readByte();
         int count = in.readShort();
         chars = new char[count];
         glyphX = new short[count];
         glyphWidth = new byte[count];
         for (int i = 0; i < count; i++) {
            chars[i] = in.readChar();
            glyphX[i] = in.readShort();
            glyphWidth[i] = in.readByte();
         }
         // The int prefix sizes the buffer, and readFully throws rather than leave it partly
         // filled.
         byte[] png = new byte[in.readInt()];
         in.readFully(png);
         atlas = Image.createImage(png, 0, png.length);
         in.close();
      } catch (Exception e) {
         e.printStackTrace();
         Fonts.close(in);
      }
   }

   private int glyph(char c) {
      for (int i = 0; i < chars.length; i++) {
         if (chars[i] == c) {
            return i;
         }
      }
      // Unknown characters fall back to '?'. Without a '?' glyph they are -1 and skipped, and the
      // recursion stops there.
      return c == '?' ? -1 : glyph('?');
   }

   final int getLineHeight() {
      return lineHeight;
   }

   // glyphs overlap by their one-pixel outline
   final int stringWidth(String s) {
      int width = 0;
      for (int i = 0; i < s.length(); i++) {
         int glyph = glyph(s.charAt(i));
         if (glyph >= 0) {
            // Glyphs 6 and 8 wide give 5 + 7 = 12.
            width += glyphWidth[glyph] - 1;
         }
      }
      return width;
   }

   final void drawString(Graphics g, String s, int x, int y, int anchor) {
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= stringWidth(s) / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= stringWidth(s);
      }
      // BOTTOM and BASELINE both put the bottom of the line at y.
      if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
         y -= lineHeight;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         y -= lineHeight / 2;
      }
      for (int i = 0; i < s.length(); i++) {
         int glyph = glyph(s.charAt(i));
         if (glyph >= 0) {
            g.drawRegion(atlas, glyphX[glyph], 0, glyphWidth[glyph], lineHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
            // Advances one pixel less than the glyph, as stringWidth counts.
            x += glyphWidth[glyph] - 1;
         }
      }
   }

   // the lines of text, broken at '\n' and, with a width above 0, between words to fit it
   final String[] wrap(String text, int width) {
      Vector lines = new Vector();
      int start = 0;
      // The <= gives a text ending in '\n' a last empty line, and an empty text one empty line.
      while (start <= text.length()) {
         int end = text.indexOf('\n', start);
         if (end < 0) {
            end = text.length();
         }
         String line = text.substring(start, end);
         // With a width of 0 or less only '\n' breaks lines.
         while (width > 0 && stringWidth(line) > width) {
            int cut = line.length();
            // Looks back for a space whose text before it fits. The space itself goes into neither
            // line.
            while (cut > 0 && (line.charAt(cut - 1) != ' ' || stringWidth(line.substring(0, cut - 1)) > width)) {
               cut--;
            }
            if (cut == 0) {
               // a single word wider than the line: break it where it stops fitting
               cut = 1;
               // At least one character is taken, so the loop always shortens the line.
               while (cut < line.length() && stringWidth(line.substring(0, cut + 1)) <= width) {
                  cut++;
               }
               lines.addElement(line.substring(0, cut));
               line = line.substring(cut);
            } else {
               lines.addElement(line.substring(0, cut - 1));
               line = line.substring(cut);
            }
         }
         lines.addElement(line);
         start = end + 1;
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   // the pixel height of text wrapped to width
   final int wrappedHeight(String text, int width) {
      return wrap(text, width).length * lineHeight;
   }
}
