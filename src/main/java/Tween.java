// slides its node to (x, y) in the given number of frames, then stays idle
public final class Tween extends Component {

   private final int targetX, targetY, frames;

   private int startX, startY, frame;

   Tween(int x, int y, int frames) {
      kind = 44;
      targetX = x;
      targetY = y;
      this.frames = frames;
   }

   final void onAttach(SceneNode n) {
      startX = n.position.x;
      startY = n.position.y;
   }

   final void onUpdate(SceneNode n) {
      if (frame < frames) {
         frame++;
         n.setPosition(startX + (targetX - startX) * frame / frames, startY + (targetY - startY) * frame / frames);
      }
   }
}
