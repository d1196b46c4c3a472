// blinks its node: always, or only while the node has focus (the focus mark of a button)
public final class StateFlag extends Component {

   private final boolean always;

   private boolean hidden;

   StateFlag() {
      this(false);
   }

   StateFlag(boolean always) {
      kind = 38;
      this.always = always;
   }

   static StateFlag find(SceneNode n) {
      return (StateFlag) n.findComponent((byte) 38);
   }

   private void show(SceneNode n, boolean visible) {
      if (hidden == visible) {
         hidden = !visible;
         n.setVisible(visible);
      }
   }

   final void onUpdate(SceneNode n) {
      show(n, !(always || n.hasFlag(128)) || System.currentTimeMillis() / 250 % 2 == 0);
   }

   final void onFocusLost(SceneNode n) {
      if (!always) {
         show(n, true);
      }
   }

   final void onRelease(SceneNode n) {
      show(n, true);
   }
}
