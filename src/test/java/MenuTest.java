/*
 * Checks the menus through the Game driver: the language list built from a descriptor file, sound
 * toggling, the help page's scroll arrows, the About screen's typed codes, and the pause and quit
 * overlays. It also covers the exit screen, the demo limit, and two static helpers of
 * GameController called by reflection. Several tests launch with a descriptor from
 * src/test/resources, and the @After hook stops whichever game is current.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MenuTest {

   private Game game;

   @After
   public void stop() throws Exception {
      if (game != null) {
         game.stop();
      }
   }

   @Test
   public void languagesComeFromTheDescriptor() throws Exception {
      // This descriptor lists French before English, and the list keeps that order. The soft-key
      // label follows the focused language, so it is French here.
      game = Game.start("src/test/resources/two-languages.jad");
      game.waitFor(1);
      game.press(Game.FIRE);
      game.waitFor(2);
      assertEquals("FRAN\u00c7AIS\nENGLISH\n", game.texts(game.screen()));
      assertArrayEquals(new String[]{"S\u00e9lectionner", null}, game.softKeys());
      game.press(Game.FIRE);
      game.waitFor(3);
      assertEquals("Activer le son ?\n", game.texts(game.screen()));
      // Stopped here because the game field is reassigned for the second launch, and the hook only
      // stops the last one.
      game.stop();

      // with one language the list is skipped
      game = Game.start("src/test/resources/one-language.jad");
      game.waitFor(1);
      game.press(Game.FIRE);
      game.waitFor(3);
      // With a single language, the game skips the list and asks the sound question directly in
      // that language.
      assertEquals("Ton aktivieren?\n", game.texts(game.screen()));
      assertArrayEquals(new String[]{"Ja", "Nein"}, game.softKeys());
   }

   @Test
   public void soundHelpAndAbout() throws Exception {
      game = Game.start();
      game.toMainMenu();
      // Sound starts off once the game reaches the main menu.
      assertFalse(((Boolean) game.field("soundEnabled")).booleanValue());
      // DOWN moves from Play to Sound, and each FIRE on the Sound screen toggles the setting and
      // its label.
      game.press(Game.DOWN);
      game.press(Game.FIRE);
      game.waitFor(6);
      assertEquals("Sound: Off\n", game.focusedText(game.screen()));
      game.press(Game.FIRE);
      assertEquals("Sound: On\n", game.focusedText(game.screen()));
      assertTrue(((Boolean) game.field("soundEnabled")).booleanValue());
      game.press(Game.SOFT_RIGHT);
      game.waitFor(5);

      // Two DOWN presses from Sound reach Help.
      game.press(Game.DOWN);
      game.press(Game.DOWN);
      game.press(Game.FIRE);
      game.waitFor(7);
      String help = game.focusedText(game.screen());
      assertTrue(help, help.startsWith("Dress each model"));
      assertTrue(help, help.indexOf("Controls:\n\nLEFT/ 4 RIGHT/ 6: move between models") > 0);
      assertTrue(help, help.indexOf("OK/ FIRE/ 5: take") > 0);
      // No '{' remaining shows that every placeholder in the help text was replaced.
      assertEquals(-1, help.indexOf('{'));
      Object panel = Game.get(game.screen(), "firstChild");
      // Nodes with ids 41 and 42 are the scroll arrows: only the down arrow shows at the top, and
      // one DOWN press reveals the up arrow.
      Object up = Game.call(panel, "findChild", Byte.valueOf((byte) 41));
      Object down = Game.call(panel, "findChild", Byte.valueOf((byte) 42));
      assertFalse(Game.visible(up));
      assertTrue(Game.visible(down));
      game.press(Game.DOWN);
      assertTrue(Game.visible(up));
      game.press(Game.UP);
      assertFalse(Game.visible(up));
      game.press(Game.SOFT_RIGHT);
      game.waitFor(5);

      // The menu is Play, Sound, Help, About, so UP from Help reaches About.
      game.press(Game.UP);
      game.press(Game.FIRE);
      game.waitFor(8);
      assertEquals("Fashion Studio\nA fashion puzzle game.\n\nVersion 1.0.0 DEMO\n", game.focusedText(game.screen()));
      // the code is the last six digits typed
      game.typeDigits("99338174");
      assertTrue(((Boolean) game.field("unlockAll")).booleanValue());
      game.typeDigits("338175");
      assertTrue(((Boolean) game.field("freePowerUps")).booleanValue());
      game.typeDigits("338174");
      assertFalse(((Boolean) game.field("unlockAll")).booleanValue());
   }

   @Test
   public void pauseInALevelAndQuitIt() throws Exception {
      game = Game.start();
      game.toMainMenu();
      game.toFirstLevel();
      // SOFT_RIGHT inside a level opens the pause overlay, and FIRE on Resume closes it.
      game.press(Game.SOFT_RIGHT);
      Object overlay = game.field("overlay");
      assertEquals("Resume\nSound\nQuit\n", game.texts(overlay));
      game.press(Game.FIRE);
      assertNull(game.field("overlay"));

      // the pause menu's sound entry toggles the sound
      game.press(Game.SOFT_RIGHT);
      game.press(Game.DOWN);
      game.press(Game.FIRE);
      assertEquals("Sound: Off\n", game.texts(game.field("overlay")));
      game.press(Game.FIRE);
      assertEquals("Sound: On\n", game.texts(game.field("overlay")));
      assertTrue(((Boolean) game.field("soundEnabled")).booleanValue());
      game.press(Game.SOFT_RIGHT);
      game.press(Game.DOWN);
      game.press(Game.DOWN);
      game.press(Game.FIRE);
      // Quit asks for confirmation: No (right) goes back to the pause menu, and Yes (left) leaves
      // the level and clears the overlay.
      assertEquals("Quit this level? Your progress in it is lost.\n", game.texts(game.field("overlay")));
      assertArrayEquals(new String[]{"Yes", "No"}, game.softKeys());
      game.press(Game.SOFT_RIGHT);
      assertEquals("Resume\nSound\nQuit\n", game.texts(game.field("overlay")));
      game.press(Game.UP);
      game.press(Game.FIRE);
      game.press(Game.SOFT_LEFT);
      game.waitFor(5);
      assertNull(game.field("overlay"));
   }

   @Test
   public void hidingTheGamePausesItAndQuitEndsIt() throws Exception {
      game = Game.start();
      game.toMainMenu();
      // Calls pauseApp directly, as the platform would when the game is hidden; the overlay then
      // offers only Resume.
      Game.call(game.midlet, "pauseApp");
      Thread.sleep(200);
      assertEquals("Resume\n", game.texts(game.field("overlay")));
      game.press(Game.FIRE);
      assertNull(game.field("overlay"));
      assertEquals(5, game.state());

      // SOFT_RIGHT on the main menu is Exit. Confirming with Yes leads to an exit screen with no
      // soft keys. After 3.5 s that screen stops running, and no platform address was requested.
      game.press(Game.SOFT_RIGHT);
      game.waitFor(9);
      assertEquals("Quit the game?\n", game.texts(game.screen()));
      game.press(Game.SOFT_LEFT);
      game.waitFor(19);
      assertArrayEquals(new String[]{null, null}, game.softKeys());
      Thread.sleep(3500);
      assertFalse(((Boolean) Game.get(Game.get(game.midlet, "screen"), "running")).booleanValue());
      assertNull(Game.get(game.midlet, "platformUrl"));
   }

   @Test
   public void moreGamesLeadToTheDescriptorsAddress() throws Exception {
      game = Game.start("src/test/resources/more-games.jad");
      game.toMainMenu();
      // five entries: the fifth lies below the four shown
      String menu = game.texts(game.screen());
      assertTrue(menu, menu.startsWith("Play\nSound\nHelp\nAbout\n"));
      assertEquals(-1, menu.indexOf("Get full game"));
      game.press(Game.UP);
      assertEquals("Get full game\n", game.focusedText(game.screen()));
      game.press(Game.FIRE);
      game.waitFor(20);
      assertEquals("You are playing the demo. Get the full game for all the levels!\n", game.focusedText(game.screen()));
      assertArrayEquals(new String[]{"Buy", "Back"}, game.softKeys());
      game.press(Game.SOFT_RIGHT);
      game.waitFor(5);

      // the exit screen offers the same address
      game.press(Game.SOFT_RIGHT);
      game.waitFor(9);
      game.press(Game.SOFT_LEFT);
      game.waitFor(19);
      // With the descriptor's address, the exit screen offers an extra key. Pressing it stores
      // that address on the midlet and stops the screen.
      assertArrayEquals(new String[]{"Get full game", "Exit"}, game.softKeys());
      game.press(Game.SOFT_LEFT);
      assertEquals("http://localhost/more-games", Game.get(game.midlet, "platformUrl"));
      assertFalse(((Boolean) Game.get(Game.get(game.midlet, "screen"), "running")).booleanValue());
   }

   @Test
   public void theDemoStopsAtTheThirdLevel() throws Exception {
      game = Game.start("src/test/resources/more-games.jad");
      game.toMainMenu();
      // Three DOWN presses reach About, where "338174" opens every level before returning to the
      // menu and the level selection.
      game.press(Game.DOWN);
      game.press(Game.DOWN);
      game.press(Game.DOWN);
      game.press(Game.FIRE);
      game.waitFor(8);
      game.typeDigits("338174");
      game.press(Game.SOFT_RIGHT);
      game.waitFor(5);
      game.press(Game.FIRE);
      game.waitFor(13);
      // with every level open the selection stands on the last one
      game.press(Game.FIRE);
      game.waitFor(21);
      assertEquals("You are playing the demo. Get the full game for all the levels!\n", game.focusedText(game.screen()));
      assertArrayEquals(new String[]{"Buy", "Back"}, game.softKeys());
      game.press(Game.SOFT_RIGHT);
      game.waitFor(13);
   }

   @Test
   public void localesAndPlaceholders() throws Exception {
      Class controller = Class.forName("GameController");
      // Matching ignores case. fr-FR gives 1 and DE-de gives 2, es-MX gives 4 with bit 0x8000 set,
      // and pt-BR gives -1.
      assertEquals(Integer.valueOf(1), Game.call(controller, "matchLocale", "fr-FR"));
      assertEquals(Integer.valueOf(2), Game.call(controller, "matchLocale", "DE-de"));
      assertEquals(Integer.valueOf(4 | 0x8000), Game.call(controller, "matchLocale", "es-MX"));
      assertEquals(Integer.valueOf(-1), Game.call(controller, "matchLocale", "pt-BR"));
      // Every occurrence is replaced, and text without the mark comes back unchanged.
      assertEquals("a 1.0 b 1.0", Game.call(controller, "replaceAll", "{ver}", "1.0", "a {ver} b {ver}"));
      assertEquals("no mark", Game.call(controller, "replaceAll", "{ver}", "1.0", "no mark"));
   }
}
