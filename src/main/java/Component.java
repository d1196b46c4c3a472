import javax.microedition.lcdui.Graphics;

// a behaviour or a picture attached to a SceneNode; 0x20 marks one that paints, 0x40 one already attached
public class Component extends Node {

   /**
    * The next component of the same node, as a linked list.
    */
   Component next;

   /**
    * What findComponent matches, for example 7 for ShapeLayout, 8 for a button and 14 for a text.
    */
   byte kind;

   // the first tick
   void onAttach(SceneNode n) {
   }

   // each tick while enabled
   void onUpdate(SceneNode n) {
   }

   // each tick while its node has focus
   void onFocusedTick(SceneNode n) {
   }

   void onRelease(SceneNode n) {
   }

   void onFocusGained(SceneNode n) {
   }

   void onFocusLost(SceneNode n) {
   }

   void paint(SceneNode n, Graphics g) {
   }
}
