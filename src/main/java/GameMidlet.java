/*
 * Runs the game as a MIDlet: the first startApp loads GameConfig and then builds, loads and shows
 * one DisplayInfo screen, pauseApp forwards to that screen only when configured, and destroyApp
 * can hand platformUrl to the platform before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
  private boolean started = false;
  private DisplayInfo screen = null;
  public String platformUrl;
  
  public GameMidlet() {
    started = false;
    screen = null;
  }

  protected void startApp() {
    // Later resumes keep the existing screen instead of rebuilding it.
    if (!started) {
      started = true;
      GameConfig.load();
      this.screen = new DisplayInfo(this);
      this.screen.load();
      Display.getDisplay(this).setCurrent(this.screen);
    }
  }

  public void pauseApp() {
    if (GameConfig.pauseOnHide) {
      this.screen.pause();
    }
  }
  
  public void destroyApp(boolean un) {
    if (platformUrl != null) {
      try {
        platformRequest(platformUrl);
      } catch (Exception e) {
        // ignore
      }
    }
    notifyDestroyed();
  }
}
