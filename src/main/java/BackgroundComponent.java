// the button behaviour: shows the child of kind 4 (normal), 2 (focused) or 3 (disabled);
// fire while focused calls the listener
public final class BackgroundComponent extends Component {

   ActionListener listener;

   BackgroundComponent() {
      kind = 8;
   }

   private static void show(SceneNode n) {
      // Disabled wins over focused: a node without flag 4 shows kind 3 even while it has flag 128.
      byte shown = !n.hasFlag(4) ? (byte) 3 : n.hasFlag(128) ? (byte) 2 : (byte) 4;
      for (SceneNode c = n.firstChild; c != null; c = c.nextSibling) {
         // Children of other kinds keep their visibility.
         if (c.kind >= 2 && c.kind <= 4) {
            c.setVisible(c.kind == shown);
         }
      }
   }

   final void onAttach(SceneNode n) {
      show(n);
   }

   final void onUpdate(SceneNode n) {
      show(n);
   }

   final void onFocusedTick(SceneNode n) {
      GameController controller = GameController.getInstance();
      // With no listener the fire action is left in place.
      if (controller.action == 5 && listener != null) {
         controller.clearAction();
         listener.onAction(n, 5);
      }
   }
}
