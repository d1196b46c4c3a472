public final class SelectionHighlight extends Component {

   // 1: label shown, 2 and 3: icon shown, 3 also forwards key actions
   private int state = 1;

   private SceneNode labelNode, iconNode;

   ActionListener listener;
   
   private boolean highlighted = false;
   
   final byte getKind() {
      return (byte) (buttonFlags & 0x1f);
   }
   
   public int buttonFlags;
   public short code;
   
   SelectionHighlight(int f, short c) {
      buttonFlags = f;
      code = c;
      kind = 12;
   }

   private void applyState(SceneNode node) {
      
      if (labelNode == null) {
         iconNode = node.findChild((byte) 29);
         labelNode = node.findChild((byte) 28);
      }
      
      if (labelNode == null) {
         return;
      }
      
      switch (state) {
         case 1:
            labelNode.setEnabled(true);
            labelNode.setVisible(true);
            iconNode.setEnabled(false);
            iconNode.setVisible(false);
            break;
         
         case 2:
         case 3:
            labelNode.setEnabled(false);
            labelNode.setVisible(false);
            
            iconNode.setEnabled(true);
            iconNode.setVisible(true);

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
   
   final void onDetach(SceneNode n) {
   }
   
   // moves the label up while highlighted so that it stays on screen
   private void setHighlighted(boolean h) {
      
      if (!highlighted && h) {
         
         ImageComponent labelImage;
         if (state == 1
               && (labelImage = (ImageComponent) labelNode.findComponent((byte) 13)) != null) {
            int bottom;
            if ((labelImage.anchor & 0x10) != 0) {
               bottom = labelNode.getAbsolutePosition().y
                  + labelImage.size.y + 2;
            } else {
               bottom = labelNode.getAbsolutePosition().y
                     + labelImage.size.y / 2 + 2;
            }
            if (bottom > DisplayInfo.height) {
               labelNode.setY(PuzzleScreen.baseY +
                     DisplayInfo.height - bottom);
            }
         }
         
         highlighted = true;
         
      } else if (highlighted && !h) {
         
         labelNode.setY(PuzzleScreen.baseY);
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
