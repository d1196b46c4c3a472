/*
 * Walks a new game from its first screen through the language list and the sound question to the
 * main menu, checking texts and soft-key labels at each step.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {

   private Game game;

   @After
   public void stop() throws Exception {
      game.stop();
   }

   @Test
   public void startsThroughLanguageAndSoundToTheMainMenu() throws Exception {
      game = Game.start();
      game.waitFor(1);
      game.press(Game.FIRE);
      game.waitFor(2);
      assertEquals("ENGLISH\nFRAN\u00c7AIS\nDEUTSCH\nITALIANO\nESPA\u00d1OL\n", game.texts(game.screen()));
      game.press(Game.DOWN);
      // After DOWN focuses FRANÇAIS, the soft key shows the French label, because the label
      // follows the focused language.
      assertArrayEquals(new String[]{"S\u00e9lectionner", null}, game.softKeys());
      game.press(Game.UP);
      game.press(Game.FIRE);
      game.waitFor(3);
      assertEquals("Enable sound?\n", game.texts(game.screen()));
      assertArrayEquals(new String[]{"Yes", "No"}, game.softKeys());
      // Yes turns the sound on.
      game.press(Game.SOFT_LEFT);
      game.waitFor(4);
      assertTrue(((Boolean) Game.get(game.controller(), "soundEnabled")).booleanValue());
      game.press(Game.FIRE);
      game.waitFor(5);
      assertEquals("Play\n", game.focusedText(game.screen()));
      game.press(Game.DOWN);
      assertEquals("Sound\n", game.focusedText(game.screen()));
      // The main menu's soft keys are Select and Exit.
      assertArrayEquals(new String[]{"Select", "Exit"}, game.softKeys());
   }
}
