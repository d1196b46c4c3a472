// the flag base that SceneNode and Component share: 2 remove, 4 enabled (ticked), 8 visible (painted)
public class Node {

   /**
    * A new node starts enabled and visible.
    */
   int flags = 4 | 8;

   final boolean hasFlag(int f) {
      return (flags & f) != 0;
   }

   final void setFlag(int f) {
      flags |= f;
   }

   final void clearFlag(int f) {
      flags &= ~f;
   }

   final Node setEnabled(boolean enabled) {
      if (enabled) {
         setFlag(4);
      } else {
         clearFlag(4);
      }
      return this;
   }

   final Node setVisible(boolean visible) {
      if (visible) {
         setFlag(8);
      } else {
         clearFlag(8);
      }
      return this;
   }

   /**
    * Sets both flags together. It returns the node, like the setters it calls, so calls can be
    * chained.
    */
   final Node setActive(boolean active) {
      setEnabled(active);
      return setVisible(active);
   }
}
