/*
 * Lines are wrapped lazily: overflow() rewraps whenever textDirty is set and reports by how many
 * pixels the wrapped text exceeds the box, so update, scrolling and paint share one set of lines.
 * The scroll offset is kept between 0 and that overflow and moves one line height per up or down
 * action. It is used only when the text is taller than the box; shorter text is placed by the
 * anchor.
 */
import javax.microedition.lcdui.Graphics;

// a text drawn with one of GameController.fonts, wrapped to a width; in a box of a set height
// the text scrolls with up/down while its node has focus, and the arrow nodes of kind 41 (up)
// and 42 (down) beside it show where more text lies
public final class TextComponent extends Component {

   String text;

   /**
    * Whoever changes text must set this, or the old lines stay; setWrapWidth sets it itself.
    */
   boolean textDirty = true;

   private final byte font;

   private final int anchor;

   /**
    * -1 wraps only at '\n' and draws every line around the node's x.
    */
   private int wrapWidth = -1;

   /**
    * -1 means no box: no scrolling, no arrows, and text placed around the node's y by the anchor.
    */
   private int boxHeight = -1;

   private boolean centered;

   private String[] lines;

   private int scroll;

   TextComponent(String text) {
      this(text, (byte) 0);
   }

   TextComponent(String text, byte font) {
      this(text, font, 0, 3);
   }

   TextComponent(String text, byte font, int color) {
      this(text, font, color, 3);
   }

   // the bitmap fonts carry their own colour, so color is not used
   TextComponent(String text, byte font, int color, int anchor) {
      kind = 14;
      setFlag(0x20);
      this.text = text;
      this.font = font;
      // 0 becomes 3, HCENTER plus VCENTER, so such text is centred both ways.
      this.anchor = anchor == 0 ? 3 : anchor;
   }

   final TextComponent setWrapWidth(int width) {
      wrapWidth = width;
      textDirty = true;
      return this;
   }

   // the height of the box the text is shown in
   final TextComponent setOffsetY(int height) {
      boxHeight = height;
      return this;
   }

   // every line centred, whatever the anchor
   final TextComponent setCentered(boolean centered) {
      this.centered = centered;
      return this;
   }

   private int overflow() {
      if (textDirty) {
         lines = GameController.fonts[font].wrap(text == null ? "" : text, wrapWidth);
         textDirty = false;
      }
      // Five 10-pixel lines in a 40-pixel box give 10, so the text scrolls up to 10 pixels;
      // shorter text gives a negative value.
      return boxHeight < 0 ? 0 : lines.length * GameController.fonts[font].getLineHeight() - boxHeight;
   }

   final void onUpdate(SceneNode n) {
      int overflow = overflow();
      // Re-clamps after the text or the box changed; a negative overflow pins the scroll to 0.
      scroll = Math.max(0, Math.min(scroll, overflow));
      if (boxHeight >= 0 && n.parent != null) {
         SceneNode up = n.parent.findChild((byte) 41);
         SceneNode down = n.parent.findChild((byte) 42);
         if (up != null) {
            up.setVisible(scroll > 0);
         }
         if (down != null) {
            down.setVisible(scroll < overflow);
         }
      }
   }

   final void onFocusedTick(SceneNode n) {
      int action = GameController.getInstance().action;
      int lineHeight = GameController.fonts[font].getLineHeight();
      if (action == 3) {
         scroll = Math.max(0, scroll - lineHeight);
      } else if (action == 4) {
         // The outer max keeps the scroll at 0 when the text is shorter than the box.
         scroll = Math.max(0, Math.min(scroll + lineHeight, overflow()));
      }
   }

   final void paint(SceneNode n, Graphics g) {
      BitmapFont f = GameController.fonts[font];
      int overflow = overflow();
      int lineHeight = f.getLineHeight();
      int textHeight = lines.length * lineHeight;
      Point p = n.getAbsolutePosition();
      // With a wrap width the lines share a column of that width centred on the node; without one,
      // every alignment draws at the node's x.
      int left = p.x - (wrapWidth > 0 ? wrapWidth / 2 : 0);
      int width = wrapWidth > 0 ? wrapWidth : 0;
      int y;
      if (boxHeight >= 0) {
         int top = p.y - boxHeight / 2;
         // The box is centred on the node's y and spans the whole screen width.
         g.setClip(0, top, DisplayInfo.width, boxHeight);
         // Text shorter than the box: with top 100, box 40 and 20 pixels of text, a bottom anchor
         // starts at 120, a centring one at 110, and a top one at 100.
         if ((anchor & Graphics.BOTTOM) != 0 && overflow < 0) {
            y = top - overflow;
         } else if ((anchor & Graphics.TOP) == 0 && overflow < 0) {
            y = top - overflow / 2;
         } else {
            y = top - scroll;
         }
      } else if ((anchor & Graphics.TOP) != 0) {
         y = p.y;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y = p.y - textHeight;
      } else {
         y = p.y - textHeight / 2;
      }
      for (int i = 0; i < lines.length; i++, y += lineHeight) {
         if (centered || (anchor & (Graphics.LEFT | Graphics.RIGHT)) == 0) {
            f.drawString(g, lines[i], left + width / 2, y, Graphics.TOP | Graphics.HCENTER);
         } else if ((anchor & Graphics.LEFT) != 0) {
            f.drawString(g, lines[i], left, y, Graphics.TOP | Graphics.LEFT);
         } else {
            f.drawString(g, lines[i], left + width, y, Graphics.TOP | Graphics.RIGHT);
         }
      }
      // Restores the whole-screen clip the box may have narrowed.
      g.setClip(0, 0, DisplayInfo.width, DisplayInfo.height);
   }
}
