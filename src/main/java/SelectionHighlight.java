/**
 * Switches a node between two picture children, showing kind 28 in state 1 and kind 29 in states 2
 * and 3, and reapplies that choice on attach and on every update. In state 3, setState adds a
 * StateFlag; in any other state it marks an existing kind-38 component for removal. While the
 * state is 3, each update passes any nonzero controller action to the listener. Focus changes move
 * the kind-28 picture up so its bottom stays on screen, then back to PuzzleScreen.baseY.
 */
public final class SelectionHighlight extends Component {

   // 1: wardrobe picture shown, 2 and 3: worn picture shown, 3 also forwards key actions
   private int state = 1;

   /**
    * Found on first use and then cached; as long as no kind-28 child exists, applyState does
    * nothing.
    */
   private SceneNode wardrobePicture, wornPicture;

   ActionListener listener;
   
   private boolean highlighted = false;
   
   /**
    * Keeps the low five bits, so a category of 0x25 gives 5.
    */
   final byte getCategory() {
      return (byte) (category & 0x1f);
   }
   
   public int category;
   public short itemId;
   
   /**
    * Kind 12 is the tag that findComponent matches for this component.
    */
   SelectionHighlight(int category, short itemId) {
      this.category = category;
      this.itemId = itemId;
      kind = 12;
   }

   private void applyState(SceneNode node) {
      
      if (wardrobePicture == null) {
         wornPicture = node.findChild((byte) 29);
         wardrobePicture = node.findChild((byte) 28);
      }
      
      if (wardrobePicture == null) {
         return;
      }
      
      switch (state) {
         case 1:
            wardrobePicture.setEnabled(true);
            wardrobePicture.setVisible(true);
            wornPicture.setEnabled(false);
            wornPicture.setVisible(false);
            break;
         
         case 2:
         case 3:
            wardrobePicture.setEnabled(false);
            wardrobePicture.setVisible(false);
            
            wornPicture.setEnabled(true);
            wornPicture.setVisible(true);

            break;
         
         default:
            break;
      }
      
   }
   
   final void setState(SceneNode n, int s) {
      
      state = s;
      applyState(n);
      
      Component flick = n.findComponent((byte) 38);
      
      switch (state) {
         case 3: {
            if (flick == null) {
               n.addComponent(new StateFlag(true));
            }
            break;
         }
         
         default:
            // Flag 2 makes the node's next tick release and remove that component.
            if (flick != null) {
               flick.setFlag(2);
            }
            break;
         
      }
      
   }
   
   final void onAttach(SceneNode n) {
      applyState(n);
   }
   
   final void onUpdate(SceneNode n) {
      applyState(n);
      
      if (state == 3 && listener != null) {
         int action = GameController.getInstance().action;
         if (action != 0) {
            listener.onAction(n, action);
         }
      }
   }
   
   final void onFocusedTick(SceneNode n) {
   }
   
   // moves the wardrobe picture up while highlighted so that it stays on screen
   private void setHighlighted(boolean h) {
      
      if (!highlighted && h) {
         
         ImageComponent labelImage;
         if (state == 1
               && (labelImage = (ImageComponent) wardrobePicture.findComponent((byte) 13)) != null) {
            // With anchor bit 0x10 the bottom is y plus the full image height plus 2, otherwise y
            // plus half the height plus 2. With a screen height of 320, y of 300 and an image 60
            // high, that gives 362 or 332, so the picture moves to baseY - 42 or baseY - 12.
            int bottom;
            if ((labelImage.anchor & 0x10) != 0) {
               bottom = wardrobePicture.getAbsolutePosition().y
                  + labelImage.size.y + 2;
            } else {
               bottom = wardrobePicture.getAbsolutePosition().y
                     + labelImage.size.y / 2 + 2;
            }
            if (bottom > DisplayInfo.height) {
               wardrobePicture.setY(PuzzleScreen.baseY +
                     DisplayInfo.height - bottom);
            }
         }
         
         highlighted = true;
         
      } else if (highlighted && !h) {
         
         // Leaving the highlight always resets to baseY, whether or not the picture was moved,
         // since highlighted is set even outside state 1.
         wardrobePicture.setY(PuzzleScreen.baseY);
         highlighted = false;
      }
   }
   
   final void onFocusGained(SceneNode n) {
      setHighlighted(true);
   }
   
   final void onFocusLost(SceneNode n) {
      setHighlighted(false);
   }
}
