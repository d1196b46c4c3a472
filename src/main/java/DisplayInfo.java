/*
 * Sizes the screen once when built, turns key presses into action codes and runs the game loop on
 * its own thread once load() is called. Key and pause handlers only record a pending action or a
 * pause request under this object's lock. Each loop pass moves them into the controller under the
 * same lock, then updates, clears the action and paints at once, so one action lasts exactly one
 * frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// the game's Canvas: the screen's size, the keys and the game loop
public final class DisplayInfo extends Canvas implements Runnable {

   static int width;

   static int height;

   static int centerX;

   static int centerY;

   // the height above the soft-key bar
   static int contentHeight;

   final GameMidlet midlet;

   // the last six digits typed
   int cheatCode;

   private GameController controller;

   private int pendingAction;

   private boolean pauseRequested;

   private volatile boolean running;

   DisplayInfo(GameMidlet midlet) {
      this.midlet = midlet;
      setFullScreenMode(true);
      width = getWidth();
      height = getHeight();
      centerX = width / 2;
      centerY = height / 2;
      // Leaves 22 pixels at the bottom for the soft-key bar; a 320-pixel screen gives 298.
      contentHeight = height - 22;
   }

   final void load() {
      controller = new GameController(this);
      controller.init();
      running = true;
      new Thread(this).start();
   }

   public final void run() {
      while (running) {
         long start = System.currentTimeMillis();
         // A newer key before the frame replaces the pending one, and the lock keeps a press
         // during this hand-over from being lost.
         synchronized (this) {
            controller.action = pendingAction;
            pendingAction = 0;
            if (pauseRequested) {
               pauseRequested = false;
               controller.openPauseMenu();
            }
         }
         controller.update();
         // Clearing after the update ends the action even if nothing used it.
         controller.action = 0;
         repaint();
         serviceRepaints();
         // Frames aim at 40 ms: a 30 ms frame sleeps 10, and an overrun still sleeps 5.
         long rest = 40 - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(rest > 5 ? rest : 5);
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   protected final void paint(Graphics g) {
      if (running) {
         controller.paint(g);
      }
   }

   protected final synchronized void keyPressed(int key) {
      controller.keyCode = key;
      if (key >= '0' && key <= '9') {
         // Keeps the last six digits: typing 1234567 leaves 234567.
         cheatCode = (cheatCode * 10 + key - '0') % 1000000;
      }
      int action;
      // The soft keys -6 and -7 give fire and back and also raise the controller's key flags.
      if (key == -6) {
         action = 5;
         controller.leftKeyPressed = true;
      } else if (key == -7) {
         action = 6;
         controller.rightKeyPressed = true;
      } else {
         switch (getGameAction(key)) {
            case LEFT:
               action = 1;
               break;
            case RIGHT:
               action = 2;
               break;
            case UP:
               action = 3;
               break;
            case DOWN:
               action = 4;
               break;
            case FIRE:
               action = 5;
               break;
            default:
               action = 0;
               break;
         }
      }
      // A key with no action leaves an earlier pending action in place.
      if (action != 0) {
         pendingAction = action;
      }
   }

   final synchronized void pause() {
      pauseRequested = true;
   }

   final void exit() {
      // The loop stops after its current frame, and paint draws nothing from then on.
      running = false;
      midlet.destroyApp(true);
   }
}
