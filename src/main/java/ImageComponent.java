/*
 * Draws the Fonts picture for id at the node's absolute position. The scaled size is stored for
 * other code; paint draws the picture unscaled. setTransform only stores the scale, so refresh
 * must run afterwards for size to follow it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// draws one picture of Fonts at its node, moved by an offset, with a MIDP anchor
public final class ImageComponent extends Component {

   short id;

   int transform;

   int anchor;

   // the picture's size, by the 12-bit fixed point scale (4096 = 1.0)
   Point size = new Point();

   private int scale = 4096;

   private int offsetX, offsetY;

   ImageComponent(short id) {
      // Anchor 3 is HCENTER | VCENTER, so the picture is centred on the node.
      this(id, 0, 3);
   }

   ImageComponent(short id, int transform, int anchor) {
      kind = 13;
      setFlag(0x20);
      this.transform = transform;
      this.anchor = anchor;
      setFrame(id);
   }

   ImageComponent(short id, int anchor, int x, int y) {
      this(id, 0, anchor);
      offsetX = x;
      offsetY = y;
   }

   final void setFrame(short id) {
      this.id = id;
      refresh();
   }

   final void setTransform(int scale) {
      this.scale = scale;
   }

   final void refresh() {
      // Multiplying before the shift keeps precision: width 40 at scale 2048 gives 40 * 2048 >> 12
      // = 20.
      size.x = Fonts.getWidth(id) * scale >> 12;
      size.y = Fonts.getHeight(id) * scale >> 12;
   }

   final void paint(SceneNode n, Graphics g) {
      Image image = Fonts.getImage(id);
      if (image != null) {
         Point p = n.getAbsolutePosition();
         // An anchor of 0 is replaced by 20, which is TOP | LEFT.
         g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, p.x + offsetX, p.y + offsetY,
               anchor == 0 ? 20 : anchor);
      }
   }
}
