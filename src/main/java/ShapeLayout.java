// lays out the children of its node and moves the focus among the enabled ones:
// type 0 a row (left/right), 1 a horizontal carousel (width, height, spacing),
// 2 a grid (columns; left/right/up/down), 3 a vertical list (height, item width, row height);
// the children keep their own size, so the carousel's height and the list's item width are not used
public final class ShapeLayout extends Component {

   private final byte type;

   /**
    * The constructor's first and third sizes; b is not kept.
    */
   private final int a, c;

   /**
    * Lets step go round from the last child to the first and back.
    */
   private boolean wrapping;

   private SceneNode lessArrow, moreArrow;

   private boolean showArrows;

   private int selected;

   /**
    * The first row of a list that is in view.
    */
   private int first;

   ShapeLayout(byte type) {
      this(type, 0, 0, 0);
   }

   ShapeLayout(byte type, int a) {
      this(type, a, 0, 0);
   }

   ShapeLayout(byte type, int a, int b, int c) {
      kind = 7;
      this.type = type;
      this.a = a;
      this.c = c;
   }

   static ShapeLayout of(SceneNode n) {
      return n != null ? (ShapeLayout) n.findComponent((byte) 7) : null;
   }

   final void enableWrapping() {
      wrapping = true;
   }

   // the arrows shown while children lie before (less) or after (more) the visible ones
   final void setArrows(SceneNode less, SceneNode more, boolean show) {
      lessArrow = less;
      moreArrow = more;
      showArrows = show;
   }

   final void select(SceneNode child) {
      SceneNode[] children = child.parent.getChildren();
      for (int i = 0; i < children.length; i++) {
         if (children[i] == child) {
            selected = i;
         }
      }
   }

   final int getFocusedIndex(SceneNode n) {
      SceneNode[] children = n.getChildren();
      // -1 when there are no children, the index is past them, or that child is disabled.
      return children != null && selected < children.length && children[selected].hasFlag(4) ? selected : -1;
   }

   final void reset() {
      selected = 0;
      first = 0;
   }

   // steps from the selection by step children, skipping disabled ones; stays put where none is found
   private int step(SceneNode[] children, int from, int step) {
      int n = children.length;
      // tries bounds the search to n steps, so with no enabled child it returns from.
      for (int i = from + step, tries = 0; tries < n; i += step, tries++) {
         if (i < 0 || i >= n) {
            if (!wrapping) {
               return from;
            }
            // Also handles negatives: with 5 children -1 becomes 4, and a grid step of -3 from 1
            // gives 3.
            i = (i % n + n) % n;
         }
         if (children[i].hasFlag(4)) {
            return i;
         }
      }
      return from;
   }

   final void apply(SceneNode n) {
      SceneNode[] children = n.getChildren();
      boolean less = false, more = false;
      if (children != null) {
         // Keeps the selection in range when children were removed.
         if (selected >= children.length) {
            selected = children.length - 1;
         }
         if (!children[selected].hasFlag(4)) {
            // A disabled selection moves on to the next enabled child, going round whether or not
            // wrapping is set.
            boolean saved = wrapping;
            wrapping = true;
            selected = step(children, selected, 1);
            wrapping = saved;
         }
         // A list shows a / c rows, at least one, so height 100 and row 30 give 3.
         int rows = type == 3 ? Math.max(1, a / c) : children.length;
         // Moves the visible window just enough to keep the selection in view.
         if (selected < first) {
            first = selected;
         } else if (selected >= first + rows) {
            first = selected - rows + 1;
         }
         for (int i = 0; i < children.length; i++) {
            // Only the selected child can take focus.
            children[i].setFocusable(i == selected);
            if (type == 1) {
               // the selection stands in the middle, the others beside it as far as the width goes
               int x = (i - selected) * c;
               children[i].setX(x);
               // Shown within half the width: width 100 and spacing 40 show offsets -40, 0 and 40.
               children[i].setVisible(x * 2 <= a && x * 2 >= -a);
               less |= i < selected;
               more |= i > selected;
            } else if (type == 3) {
               // Row centres start half a row below the box top: a=100, c=30 puts row 0 at -35.
               children[i].setY((i - first) * c + (c - a) / 2);
               children[i].setVisible(i >= first && i < first + rows);
               less |= i < first;
               more |= i >= first + rows;
            }
         }
      }
      // The arrows are touched only when they were set with show.
      if (showArrows) {
         lessArrow.setVisible(less);
         moreArrow.setVisible(more);
      }
   }

   final void onUpdate(SceneNode n) {
      apply(n);
   }

   final void onFocusedTick(SceneNode n) {
      SceneNode[] children = n.getChildren();
      if (children == null) {
         return;
      }
      int action = GameController.getInstance().action;
      int moved = selected;
      // A row moves with left/right, a list with up/down, and a grid with all four, going a
      // children per vertical step.
      if (action == 1 && type != 3) {
         moved = step(children, selected, -1);
      } else if (action == 2 && type != 3) {
         moved = step(children, selected, 1);
      } else if (action == 3 && type >= 2) {
         moved = step(children, selected, type == 2 ? -a : -1);
      } else if (action == 4 && type >= 2) {
         moved = step(children, selected, type == 2 ? a : 1);
      }
      // Applied at once so the new focus shows this tick.
      if (moved != selected) {
         selected = moved;
         apply(n);
      }
   }
}

