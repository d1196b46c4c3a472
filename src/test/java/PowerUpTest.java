/*
 * Tests the power-up tray shown while models are dressed. startWithCode types an About code and
 * opens the level selection. playUntilFirstMove presses through to the dressing phase and stores
 * the puzzle screen in the shared puzzle field, which every later helper reads, so it must run
 * before them. With "338175" every power-up is present and kept when used, so the counter stays at
 * X6. "338174" alone opens every level and gives no free power-ups.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class PowerUpTest {

   private Game game;

   /**
    * Stays null until playUntilFirstMove sets it.
    */
   private Object puzzle;

   @After
   public void stop() throws Exception {
      game.stop();
   }

   /**
    * Returns the children of the puzzle node held in the named field, or an empty array when it
    * has none.
    */
   private Object[] children(String field) throws Exception {
      Object[] children = (Object[]) Game.call(Game.get(puzzle, field), "getChildren");
      return children == null ? new Object[0] : children;
   }

   // the code typed on the About screen, then the first level to its first move (free: every power-up, kept when used)
   private void startWithCode(String code) throws Exception {
      game = Game.start();
      game.toMainMenu();
      // UP from Play wraps around to About, the last of the four entries.
      game.press(Game.UP);
      game.press(Game.FIRE);
      game.waitFor(8);
      game.typeDigits(code);
      game.press(Game.SOFT_RIGHT);
      game.waitFor(5);
      game.press(Game.FIRE);
      game.waitFor(13);
   }

   private void playUntilFirstMove() throws Exception {
      // Presses FIRE until the state is 12, then waits for 12 before reading the puzzle screen.
      while (game.state() != 12) {
         game.press(Game.FIRE);
      }
      game.waitFor(12);
      puzzle = Game.get(game.controller(), "puzzleScreen");
      while (Game.i(Game.get(puzzle, "phase")) != 1) {
         game.press(Game.FIRE);
      }
   }

   private void openTray() throws Exception {
      // At most three UP presses move the focus to index 2, the tray button; the assertion fails
      // if focus never gets there.
      for (int n = 0; n < 3 && Game.i(Game.get(puzzle, "focusIndex")) != 2; n++) {
         game.press(Game.UP);
      }
      assertEquals(2, Game.i(Game.get(puzzle, "focusIndex")));
      game.press(Game.FIRE);
      assertTrue(Game.enabled(Game.get(puzzle, "trayNode")));
      assertArrayEquals(new String[]{"Select", "Close"}, game.softKeys());
   }

   /**
    * Category 0 collects every item; any other value keeps only the items of that category.
    */
   private Vector items(int category) throws Exception {
      Vector found = new Vector();
      Object[] cells = children("wardrobeNode");
      for (int n = 0; n < cells.length; n++) {
         Object block = Game.child(cells[n], 12);
         if (block != null && (category == 0 || Game.i(Game.call(Game.call(block, "findComponent", Byte.valueOf((byte) 12)), "getCategory")) == category)) {
            found.addElement(block);
         }
      }
      return found;
   }

   private String trayCount() throws Exception {
      return Game.text(Game.get(puzzle, "counterLabel"));
   }

   @Test
   public void theTrayGivesNewWardrobeItems() throws Exception {
      startWithCode("338175");
      playUntilFirstMove();
      assertEquals("X6", trayCount());
      // Adding power-up 1 is refused with the tray as it was dealt.
      assertFalse(((Boolean) Game.call(puzzle, "addPowerUp", Integer.valueOf(1))).booleanValue());
      openTray();
      // Close hides the tray and gives input back to the game layer.
      game.press(Game.SOFT_RIGHT);
      assertFalse(Game.enabled(Game.get(puzzle, "trayNode")));
      assertTrue(Game.enabled(Game.get(puzzle, "gameLayer")));

      // the tray holds 6, 8, 1 / 2, 3, 4: power-up 1 gives new shirts, the rest stays
      Vector shirts = items(1);
      Vector others = items(2);
      others.addAll(items(3));
      openTray();
      game.press(Game.RIGHT);
      game.press(Game.RIGHT);
      game.press(Game.FIRE);
      assertFalse(Game.enabled(Game.get(puzzle, "trayNode")));
      Vector newShirts = items(1);
      assertEquals(shirts.size(), newShirts.size());
      for (int n = 0; n < shirts.size(); n++) {
         assertFalse(newShirts.contains(shirts.elementAt(n)));
      }
      Vector newOthers = items(2);
      newOthers.addAll(items(3));
      assertEquals(others, newOthers);
      // With free power-ups, using one leaves the counter at X6.
      assertEquals("X6", trayCount());

      // power-up 4: a whole new wardrobe
      Vector all = items(0);
      openTray();
      // DOWN to the second row, then two RIGHT presses, reach power-up 4.
      game.press(Game.DOWN);
      game.press(Game.RIGHT);
      game.press(Game.RIGHT);
      game.press(Game.FIRE);
      Vector newAll = items(0);
      assertEquals(all.size(), newAll.size());
      for (int n = 0; n < all.size(); n++) {
         assertFalse(newAll.contains(all.elementAt(n)));
      }
   }

   @Test
   public void dressUpAndChangeOfStyle() throws Exception {
      startWithCode("338175");
      playUntilFirstMove();

      // power-up 6: choose the right stage, its model gets the best item of each category
      openTray();
      game.press(Game.FIRE);
      assertEquals(6, Game.i(Game.get(puzzle, "phase")));
      int first = Game.i(Game.get(puzzle, "stageCursor"));
      game.press(Game.RIGHT);
      int stage = Game.i(Game.get(puzzle, "stageCursor"));
      assertEquals(first + 1, stage);
      Object model = Game.child(children("slotList")[stage], 11);
      short style = ((short[]) Game.get(puzzle, "styleIds"))[Game.i(Game.call(game.type("Tags"), "getInt", model, "styleId", Integer.valueOf(-1)))];
      // Computes the best score in each of categories 1 to 3 beforehand, starting from -9999;
      // index 0 is unused.
      int[] best = new int[4];
      for (int category = 1; category < 4; category++) {
         best[category] = -9999;
         Vector wardrobe = items(category);
         for (int n = 0; n < wardrobe.size(); n++) {
            best[category] = Math.max(best[category], Game.i(Game.call(puzzle, "computeScore", wardrobe.elementAt(n), Integer.valueOf(style), null)));
         }
      }
      game.press(Game.FIRE);
      assertEquals(1, Game.i(Game.get(puzzle, "phase")));
      for (int category = 1; category < 4; category++) {
         Object worn = Game.child(Game.call(model, "findDescendant", Byte.valueOf((byte) (17 + category))), 12);
         assertNotNull(worn);
         // Scores are compared rather than blocks, since two items can tie for the best score.
         assertEquals(best[category], Game.i(Game.call(puzzle, "computeScore", worn, Integer.valueOf(style), null)));
      }

      // power-up 8: choose a stage, then a style from the list: the model asks for it
      openTray();
      // RIGHT reaches power-up 8. Its stage choice is phase 7 and its style list is phase 8; DOWN
      // picks "Sporty", whose style id is 2, and the slot's label changes to match.
      game.press(Game.RIGHT);
      game.press(Game.FIRE);
      assertEquals(7, Game.i(Game.get(puzzle, "phase")));
      int chosen = Game.i(Game.get(puzzle, "stageCursor"));
      game.press(Game.FIRE);
      assertEquals(8, Game.i(Game.get(puzzle, "phase")));
      String list = game.texts(Game.get(puzzle, "chooserNode"));
      assertEquals("Choose a new style\nCasual\nSporty\n", list);
      game.press(Game.DOWN);
      game.press(Game.FIRE);
      assertEquals(1, Game.i(Game.get(puzzle, "phase")));
      Object slot = children("slotList")[chosen];
      int styleIndex = Game.i(Game.call(game.type("Tags"), "getInt", Game.child(slot, 11), "styleId", Integer.valueOf(-1)));
      assertEquals(2, ((short[]) Game.get(puzzle, "styleIds"))[styleIndex]);
      assertEquals("Sporty", Game.text(Game.child(Game.child(slot, 24), 5)));
      assertEquals("X6", trayCount());
   }

   @Test
   public void aUsedPowerUpLeavesTheTray() throws Exception {
      // the second level starts with power-up 1
      startWithCode("338174");
      game.press(Game.LEFT);
      game.press(Game.DOWN);
      game.press(Game.FIRE);
      game.waitFor(17);
      playUntilFirstMove();
      assertEquals("X1", trayCount());
      openTray();
      game.press(Game.FIRE);
      assertEquals("", trayCount());
      assertEquals(0, children("trayNode").length);
      assertFalse(Game.enabled(Game.get(puzzle, "trayButton")));
      assertEquals(0, Game.i(Game.get(puzzle, "focusIndex")));
      game.press(Game.UP);
      assertEquals(0, Game.i(Game.get(puzzle, "focusIndex")));
   }
}
