/*
 * Draws a rectangle at the node's absolute position, shifting its top-left corner by the anchor.
 * setArea only picks shape 0 or 1, so the rounded shape 3 comes from the constructor or the field,
 * and borderColor must be set directly.
 */
import javax.microedition.lcdui.Graphics;

// a plain rectangle: shape 0 filled, 1 outline, 3 filled with a rounded border
public final class RectSprite extends Component {

   int shape;

   int anchor;

   Point size = new Point();

   int fillColor;

   int borderColor;

   RectSprite() {
      // Filled, with anchor 3 (HCENTER | VCENTER), so the rectangle is centred on the node.
      this(0, 3);
   }

   RectSprite(int shape, int anchor) {
      kind = 15;
      setFlag(0x20);
      this.shape = shape;
      this.anchor = anchor;
   }

   final RectSprite setArea(int width, int height, int color, boolean filled) {
      size.x = width;
      size.y = height;
      fillColor = color;
      shape = filled ? 0 : 1;
      return this;
   }

   final void paint(SceneNode n, Graphics g) {
      Point p = n.getAbsolutePosition();
      int x = p.x;
      int y = p.y;
      // For example, a width of 30 centred at x 100 starts at x 85.
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= size.x / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= size.x;
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= size.y / 2;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= size.y;
      }
      g.setColor(fillColor);
      if (shape == 1) {
         // drawRect covers width + 1 pixels, so subtracting 1 keeps the outline inside the area.
         g.drawRect(x, y, size.x - 1, size.y - 1);
      } else if (shape == 3) {
         g.fillRoundRect(x, y, size.x, size.y, 12, 12);
         g.setColor(borderColor);
         g.drawRoundRect(x, y, size.x - 1, size.y - 1, 12, 12);
         // A second ring, one pixel in, makes the border two pixels thick.
         g.drawRoundRect(x + 1, y + 1, size.x - 3, size.y - 3, 10, 10);
      } else {
         // Any shape other than 1 or 3 is filled.
         g.fillRect(x, y, size.x, size.y);
      }
   }
}
