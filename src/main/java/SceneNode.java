/*
 * Keeps a tree of nodes, each with singly linked lists of children (firstChild, nextSibling) and
 * of components, plus bit flags inherited from Node. tick walks the tree: for each node it
 * attaches, updates and removes components, then ticks the children and disposes those marked with
 * flag 2 after their turn. paint draws visible nodes depth first, and flag 0x200 decides whether
 * children are drawn before or after the node's own components. Positions are relative to the
 * parent. Absolute positions and focus are cached and recomputed lazily after markLayoutDirty and
 * markFocusDirty push flags 0x10 and 0x2000 down a subtree.
 */
import javax.microedition.lcdui.Graphics;

public final class SceneNode extends Node {

   Point position = new Point();
   
   private Point absolutePosition;

   public SceneNode parent;
   public SceneNode nextSibling;
   public SceneNode firstChild;
   
   private Component components;
   
   byte kind;
   
   /**
    * Releases the components, then disposes the children, each of which unlinks itself from this
    * node, so the next sibling is saved first. Finally it detaches from the parent. Flag 2048
    * makes a second call return at once.
    */
   private void dispose() {
      
      // 2048 marks an already disposed node
      if (hasFlag(2048)) {
         return;
      }
      
      setFlag(2);
      
      // dispose the components
      Component next, c = components;
      while (c != null) {
         next = c.next;
         c.onRelease(this);
         c = next;
      }

      // destroy the children
      SceneNode nextChild, child = firstChild;
      while (child != null) {
         nextChild = child.nextSibling;
         child.dispose();
         child = nextChild;
      }
      firstChild = null;
      components = null;
      if (this.parent != null) {
         this.parent.removeChild(this);
      }

      setFlag(2048);
   }

   SceneNode() {
      this((byte) 0);
   }
   
   SceneNode(byte k) {
      kind = k;
      parent = null;
      position.x = 0;
      position.y = 0;
      absolutePosition = new Point();
      absolutePosition.x = 0;
      absolutePosition.y = 0;
   }
   
   final SceneNode findChild(byte childKind) {
      SceneNode c = firstChild;
      while (c != null) {
         if (c.kind == childKind) {
            return c;
         }
         c = c.nextSibling;
      }
      return null;
   }
   
   /**
    * Checks the direct children first, then recurses depth first into each child in turn, so a
    * match three levels under the first child beats one two levels under the second.
    */
   final SceneNode findDescendant(byte descendantKind) {
      SceneNode n = findChild(descendantKind);
      if (n != null) {
         return n;
      }
      SceneNode c = firstChild;
      while (c != null) {
         n = c.findDescendant(descendantKind);
         if (n != null) {
            return n;
         }
         c = c.nextSibling;
      }
      return null;
   }
   
   public final Component findComponent(byte componentKind) {
      Component c = components;
      while (c != null) {
         if (c.kind == componentKind) {
            return c;
         }
         c = c.next;
      }
      return null;
   }
   

   public final SceneNode appendChild(SceneNode c) {
      return insertChild(c, false, null);
   }
   
   /**
    * Detaching first keeps a node in only one child list. Marking the moved subtree dirty makes
    * its absolute positions and focus follow the new parent. A null sibling appends c; otherwise c
    * goes before sibling and becomes the head when sibling is the first child.
    */
   public final SceneNode insertChild(SceneNode c, boolean keepParent, SceneNode sibling) {
      SceneNode p, prev;
      if (c.parent != null) {
         c.parent.removeChild(c);
      }
      c.markLayoutDirty();
      c.markFocusDirty();
      c.parent = this;
      if (firstChild == null) {
         firstChild = c;
      } else if (sibling == null) {
         p = firstChild;
         while (p != null) {
            if (p.nextSibling == null) {
               c.nextSibling = null;
               p.nextSibling = c;
               break;
            }
            p = p.nextSibling;
         }
      } else {
         if ((prev = findPrevious(sibling)) == null) {
            firstChild = c;
         } else {
            prev.nextSibling = c;
         }
         c.nextSibling = sibling;
      }
      return c;
   }
   
   /**
    * Does nothing when c is not a child; otherwise it also clears c's parent and sibling links.
    */
   public final void removeChild(SceneNode c) {
      SceneNode p = this.firstChild;
      SceneNode prev = null;
      while (p != null) {
         if (p == c) {
            if (prev == null) {
               this.firstChild = p.nextSibling;
            } else {
               prev.nextSibling = p.nextSibling;
            }
            c.nextSibling = null;
            c.parent = null;
            return;
         }
         prev = p;
         p = p.nextSibling;
      }
   }

   /**
    * Disposes at once, whereas flag 2 alone waits for the parent's tick.
    */
   public final void remove() {
      setFlag(2);
      dispose();
   }
   
   public final void clearChildren() {
      SceneNode c = firstChild;
      while (c != null) {
         SceneNode n = c.nextSibling;
         c.dispose();
         c = n;
      }
      GameController.collectGarbage();
   }
   
   // 8192: focus needs recomputing, 128: focused, 256: may take focus, 1024: last applied 256
   final boolean refreshFocus() {
      if (!hasFlag(8192)) {
         return hasFlag(128);
      }
      boolean hadFocus = hasFlag(128);
      clearFlag(8192);
      // A node holds focus only when it may take focus and its parent holds focus, with a root
      // counting as focused. Components hear only transitions, so a node that stays focused gets
      // no second onFocusGained.
      boolean hasFocus = parent == null || parent.refreshFocus();
      if (hasFocus && hasFlag(256)) {
         setFlag(128);
         hasFocus = true;
      } else {
         clearFlag(128);
         hasFocus = false;
      }
      if (!hadFocus && hasFocus) {
          Component c = components;
          while (c != null) {
              c.onFocusGained(this);
              c = c.next;
          }
      } else if (hadFocus && !hasFocus) {
          Component c2 = components;
          while (c2 != null) {
              c2.onFocusLost(this);
              c2 = c2.next;
          }
      }
      // Recording bit 256 in 1024 lets tick notice a later setFocusable change and mark the
      // subtree's focus dirty.
      if (hasFlag(256)) {
         setFlag(1024);
      } else {
         clearFlag(1024);
      }
      return hasFlag(128);
   }
   
   final SceneNode setFocusable(boolean focus) {
      if (focus) {
         setFlag(256);
      } else {
         clearFlag(256);
      }
      return this;
   }
   
   public final void tick(GameController controller) {
      
      // check to see if we need to update the focus
      if (hasFlag(256) != hasFlag(1024)) {
         markFocusDirty();
      }

      // update the components
      Component next, c = components;
      while (c != null) {
         next = c.next;
         
         // Flag 64 records that onAttach has run, so onAttach runs once, before the component's
         // first update.
         if ((c.flags & 0x40) == 0) {
            c.onAttach(this);
            c.setFlag(64);
         }
         // Only components with flag 4 update, and onFocusedTick follows only while the node holds
         // focus.
         if ((c.flags & 4) != 0) {
            c.onUpdate(this);
            if (refreshFocus()) {
               c.onFocusedTick(this);
            }
         }
         if ((c.flags & 2) != 0) {
            c.onRelease(this);
            removeComponent(c);
         }
         // Re-reading the link picks up a component appended during this pass, so it is still
         // visited in the same tick.
         if (next == null) {
            next = c.next;
         }
         c = next;
      }
      
      // then the children...
      SceneNode current, s;
      if ((s = firstChild) != null) {
         while (s != null) {
            
            SceneNode oldParent = s.parent;
            SceneNode oldNext = s.nextSibling;
            
            if ((s.flags & 4) != 0) {
               s.tick(controller);
            }
            // If ticking s changed its next link while s stayed in this list, the new link is
            // followed. With s, B, C in order, disposing B during that tick leaves s.nextSibling
            // at C. A node moved elsewhere keeps the old link, so iteration stays in this list.
            if (oldNext != s.nextSibling && s.parent == oldParent) {
               oldNext = s.nextSibling;
            }
            
            current = s;
            s = oldNext;
            
            // Disposal waits until the next node is chosen, because it unlinks current from the
            // list.
            if ((current.flags & 2) != 0) {
               current.dispose();
            }
         }
      }
   }
   
   public static void paint(SceneNode start, Graphics g) {
       SceneNode current;
       for (current = start; current != null; current = current.nextSibling) {
           // A node without flag 8 is skipped together with its whole subtree.
           if ((current.flags & 8) == 0) {
               continue;
           }
           // with 0x200 set the children are drawn before the components
           if (current.firstChild != null && (current.flags & 0x200) != 0) {
               paint(current.firstChild, g);
           }
           Component x, next;
           for (x = current.components; x != null; x = next) {
               next = x.next;
               if ((x.flags & 0x20) != 0 && (x.flags & 8) != 0) {
                   x.paint(current, g);
               }
               if (next == null) {
                   next = x.next;
               }
           }
           if (current.firstChild != null && (current.flags & 0x200) == 0) {
               paint(current.firstChild, g);
           }
       }
   }
   
   /**
    * A null component is ignored; appending at the end keeps tick and paint order equal to
    * insertion order.
    */
   final SceneNode addComponent(Component a) {
      if (a == null) {
         return this;
      }
      a.next = null;
      if (components != null) {
         Component x = components;
         while (x != null) {
            if (x.next == null) {
               x.next = a;
               break;
            }
            x = x.next;
         }
      } else {
         components = a;
      }
      return this;
   }
   
   final void removeComponent(Component a) {
      if (components != null) {
         if (components == a) {
            components = a.next;
         } else {
            Component c = components.next;
            Component prev = components;
            while (c != null) {
               if (c == a) {
                  if (prev == null) {
                     break;
                  }
                  prev.next = c.next;
                  break;
               }
               prev = c;
               c = c.next;
            }
         }
      }
   }
   
   /**
    * Descendants' absolute positions depend on this node, so the flag is pushed down the whole
    * subtree.
    */
   private void markLayoutDirty() {
      flags |= 0x10;

      SceneNode c = firstChild;
      while (c != null) {
         c.markLayoutDirty();
         c = c.nextSibling;
      }
   }

   private void markFocusDirty() {
      flags |= 0x2000;
      
      SceneNode c = firstChild;
      while (c != null) {
         c.markFocusDirty();
         c = c.nextSibling;
      }
   }

   final SceneNode setPosition(int x, int y) {
      this.position.x = x;
      this.position.y = y;
      markLayoutDirty();
      return this;
   }
   
   /**
    * Unlike setPosition, setX and setY mark the layout dirty only when the value changes.
    */
   final SceneNode setX(int x) {
      if (x != this.position.x) {
         markLayoutDirty();
      }
      this.position.x = x;
      return this;
   }
   
   final SceneNode setY(int y) {
      if (y != this.position.y) {
         markLayoutDirty();
      }
      this.position.y = y;
      return this;
   }
   
   /**
    * When flag 0x10 is set it sums the chain of relative positions and caches the result in the
    * Point it returns. A parent at (120, 160) and a child at (0, 100) give (120, 260).
    */
   final Point getAbsolutePosition() {
      if ((flags & 0x10) != 0) {
         clearFlag(16);
         if (parent != null) {
            Point parentPos = parent.getAbsolutePosition();
            absolutePosition.x = parentPos.x + position.x;
            absolutePosition.y = parentPos.y + position.y;
         } else {
            absolutePosition.x = position.x;
            absolutePosition.y = position.y;
         }
      }
      return absolutePosition;
   }
   
   /**
    * Returns null when sibling is the first child or not a child at all, while a null sibling
    * matches the last child.
    */
   final SceneNode findPrevious(SceneNode sibling) {
      SceneNode local = firstChild;
      while (local != null) {
         if (sibling == local.nextSibling) {
            return local;
         }
         local = local.nextSibling;
      }
      return local;
   }
   
   final SceneNode getLastChild() {
      SceneNode s = firstChild;
      while (s != null) {
         if (s.nextSibling == null) {
            return s;
         }
         s = s.nextSibling;
      }
      return s;
   }
   
   final int getChildCount() {
      int count = 0;
      SceneNode s = firstChild;
      while (s != null) {
         ++count;
         s = s.nextSibling;
      }
      return count;
   }
   
   /**
    * Returns null rather than an empty array when there are no children.
    */
   public final SceneNode[] getChildren() {
      if (firstChild == null) {
         return null;
      }
      SceneNode[] arr = new SceneNode[getChildCount()];
      int index = 0;
      SceneNode s = firstChild;
      while (s != null) {
         arr[index++] = s;
         s = s.nextSibling;
      }
      return arr;
   }
}
