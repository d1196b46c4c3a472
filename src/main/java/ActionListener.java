public interface ActionListener {

   // event: 1 left, 2 right, 3 up, 4 down, 5 fire, 6 back
   void onAction(SceneNode node, int event);
}
