/*
 * Plays the first level through the running game and checks the saved result. It also reaches into
 * the puzzle screen by reflection to check scoring, combos, streaks, stars, level unlocking and
 * the clock. Each test starts its own game, and the @After hook stops it. Tests that read rule
 * fields stop the game loop first, so frames cannot change those fields while they are read.
 * Seeding the shared Random before the menu makes a played level repeat on every run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

public class LevelTest {

   private Game game;

   @After
   public void stop() throws Exception {
      // A test that fails before Game.start leaves game null.
      if (game != null) {
         game.stop();
      }
   }

   @Test
   public void aLevelPlayedWellIsWonSavedAndOpensTheNext() throws Exception {
      game = Game.start();
      ((Random) game.getStatic("RandomUtil", "random")).setSeed(3);
      // The seed is set before any menu is entered, so every random draw of the level repeats from
      // run to run.
      game.toMainMenu();
      game.toFirstLevel();
      // With best set to true, the Player takes, for each model, the wardrobe item that scores
      // highest for that model's style.
      new Player(game, true).playLevel();
      // playLevel returns once the state leaves 12; the checks below need the game to have reached
      // state 14.
      game.waitFor(14);
      // Both tables are indexed by world, then slot, so the first level is [0][0], as the
      // unlocking checks further down also use.
      short[][] scores = (short[][]) game.field("scores");
      byte[][] stars = (byte[][]) game.field("stars");
      // At least three stars are needed, the amount that opens the next level; the message shows
      // the count actually reached.
      assertTrue("stars " + stars[0][0], stars[0][0] >= 3);
      assertEquals(((Number) game.field("lastScore")).intValue(), scores[0][0]);
      assertEquals(((Number) game.field("lastRank")).intValue(), stars[0][0]);

      // the progress is read back from the record store
      short score = scores[0][0];
      // Clearing the in-memory tables before loadProgress proves that the restored values come
      // from the record store and not from memory.
      scores[0][0] = 0;
      stars[0][0] = 0;
      Game.call(game.controller(), "loadProgress");
      assertEquals(score, scores[0][0]);
      assertTrue(stars[0][0] >= 3);

      // The field level becomes 1 only because the second level has opened.
      game.press(Game.FIRE);
      game.waitFor(13);
      assertEquals(1, ((Number) game.field("level")).intValue());
      String levels = game.texts(game.screen());
      // The first level's entry carries its three stars, and the second level is listed with 0.
      assertTrue(levels, levels.indexOf("Casual Friday\n" + "***".substring(0, 3)) >= 0);
      assertTrue(levels, levels.indexOf("Night Out\n 0") >= 0);
   }

   @Test
   public void aLevelPlayedBadlyIsLostAndRetried() throws Exception {
      game = Game.start();
      ((Random) game.getStatic("RandomUtil", "random")).setSeed(1);
      game.toMainMenu();
      game.toFirstLevel();
      // With best set to false, the Player takes the lowest-scoring item for each model, so the
      // level ends with fewer than three stars.
      new Player(game, false).playLevel();
      game.waitFor(15);
      assertTrue(((Number) game.field("lastRank")).intValue() < 3);
      game.press(Game.FIRE);
      game.waitFor(12);
      // The level selection stays on the first level, because the second did not open.
      assertEquals(0, ((Number) game.field("level")).intValue());
      // These presses check no field; they only have to bring the game back to state 5 without
      // failing.
      game.press(Game.SOFT_RIGHT);
      game.press(Game.UP);
      game.press(Game.FIRE);
      game.press(Game.SOFT_LEFT);
      game.waitFor(5);
   }

   /**
    * Looks up the clothing item by id in ClothingTable and wraps it as the block that computeScore
    * takes.
    */
   private Object block(Object puzzle, int id) throws Exception {
      Object item = Game.call(game.type("ClothingTable"), "get", Short.valueOf((short) id));
      return Game.call(puzzle, "createItemBlock", item, Boolean.FALSE);
   }

   /**
    * When tags is not null, computeScore writes into it the names of the matching tags, separated
    * by newlines.
    */
   private int score(Object puzzle, int item, int style, StringBuffer tags) throws Exception {
      return ((Number) Game.call(puzzle, "computeScore", block(puzzle, item), Integer.valueOf(style), tags)).intValue();
   }

   @Test
   public void scoresCombosStreaksRanksAndUnlocking() throws Exception {
      game = Game.start();
      game.toMainMenu();
      game.toFirstLevel();
      Object puzzle = game.field("puzzleScreen");
      // the rules are read with the game loop stopped, on the level it loaded
      game.stop();
      // Gives the loop thread time to finish a frame it may still be running.
      Thread.sleep(100);

      // each of the style's tags that the item has scores 50 times its weight; an item wrong for the style -2, none -1
      StringBuffer tags = new StringBuffer();
      // Item 101 shares two tags with style 0, with weights 3 and 2, so the score is 50*3 + 50*2 =
      // 250.
      assertEquals(50 * 3 + 50 * 2, score(puzzle, 101, 0, tags));
      assertEquals("Denim\nCotton", tags.toString());
      // Item 102 matches no tag of style 0 but is not wrong for it, so it scores 0 rather than -2.
      assertEquals(0, score(puzzle, 102, 0, null));
      assertEquals(-2, score(puzzle, 101, 1, null));
      assertEquals(-1, ((Number) Game.call(puzzle, "computeScore", null, Integer.valueOf(0), null)).intValue());

      // a combo: every tag of it on the model; here the first combo of the table
      Game.set(puzzle, "roundScore", Integer.valueOf(0));
      // Receives the names of the combo's tags.
      StringBuffer combo = new StringBuffer();
      // applyCombo returns the bonus and also adds it to roundScore, which was cleared to 0 first,
      // so both read 150.
      assertEquals(150, ((Number) Game.call(puzzle, "applyCombo", Game.call(puzzle, "buildExampleModel", Integer.valueOf(0)), combo)).intValue());
      assertEquals("Denim\nSneakers", combo.toString());
      assertEquals(150, ((Number) Game.get(puzzle, "roundScore")).intValue());
      // Example model 2 completes no combo, so it adds nothing.
      assertEquals(0, ((Number) Game.call(puzzle, "applyCombo", Game.call(puzzle, "buildExampleModel", Integer.valueOf(2)), new StringBuffer())).intValue());

      // the same style judged again in a row raises the streak bonus; another style ends the streak
      Object model = Game.call(puzzle, "buildExampleModel", Integer.valueOf(0));
      // Fixes the model's style to 0, so every judging in the loop sees the same style.
      Game.call(game.type("Tags"), "setInt", model, "styleId", Integer.valueOf(0));
      Game.set(puzzle, "currentSlot", Integer.valueOf(0));
      Game.set(puzzle, "itemMissing", Boolean.FALSE);
      int[] streakBonus = new int[4];
      // Each pass puts the model back as judged, shows its round score, and clears roundScore
      // before result step 8. The change in totalScore is therefore the streak bonus alone: 0, 0,
      // 100, then 250.
      for (int n = 0; n < 4; n++) {
         ((Object[]) Game.get(puzzle, "judgedModels"))[0] = model;
         Game.call(puzzle, "showRoundScore", model);
         int before = ((Number) Game.get(puzzle, "totalScore")).intValue();
         Game.set(puzzle, "roundScore", Integer.valueOf(0));
         Game.call(puzzle, "showResultStep", Integer.valueOf(8));
         streakBonus[n] = ((Number) Game.get(puzzle, "totalScore")).intValue() - before;
      }
      assertEquals(0, streakBonus[0]);
      assertEquals(0, streakBonus[1]);
      assertEquals(100, streakBonus[2]);
      assertEquals(250, streakBonus[3]);
      // A last style of 2 differs from the model's style 0, so this judging resets streakCount
      // instead of raising it.
      Game.set(puzzle, "lastStyle", Integer.valueOf(2));
      ((Object[]) Game.get(puzzle, "judgedModels"))[0] = model;
      Game.call(puzzle, "showRoundScore", model);
      Game.call(puzzle, "showResultStep", Integer.valueOf(8));
      assertEquals(0, ((Number) Game.get(puzzle, "streakCount")).intValue());

      // stars: the highest threshold of the level (times 10) that the score reaches
      short[] thresholds = (short[]) Game.get(puzzle, "rankThresholds");
      // Thresholds are stored in tenths, so thresholds[2]*10 is exactly the three-star score, and
      // one point less yields two stars.
      Game.set(puzzle, "totalScore", Integer.valueOf(thresholds[2] * 10));
      Game.call(puzzle, "updateRank");
      assertEquals(3, ((Number) Game.get(puzzle, "rank")).intValue());
      Game.set(puzzle, "totalScore", Integer.valueOf(thresholds[2] * 10 - 1));
      // Clearing rank means the second updateRank call's result comes from the score alone, not
      // from the earlier 3.
      Game.set(puzzle, "rank", Byte.valueOf((byte) 0));
      Game.call(puzzle, "updateRank");
      assertEquals(2, ((Number) Game.get(puzzle, "rank")).intValue());

      // a level opens with three stars on the one before it, a world with three on the last level of the one before
      byte[][] stars = (byte[][]) game.field("stars");
      Object controller = game.controller();
      // The first level of the first world is open with no stars at all.
      assertTrue(unlocked(controller, 0, 0));
      assertTrue(!unlocked(controller, 0, 1));
      stars[0][0] = 2;
      assertTrue(!unlocked(controller, 0, 1));
      stars[0][0] = 3;
      assertTrue(unlocked(controller, 0, 1));
      assertTrue(!unlocked(controller, 1, 0));
      // Slot 2 is taken as the last level of world 0, so three stars there open world 1; world 2
      // stays closed.
      stars[0][2] = 3;
      assertTrue(unlocked(controller, 1, 0));
      assertTrue(!unlocked(controller, 2, 0));
   }

   /**
    * Calls isLevelUnlocked on the controller by reflection.
    */
   private static boolean unlocked(Object controller, int world, int slot) throws Exception {
      return ((Boolean) Game.call(controller, "isLevelUnlocked", Integer.valueOf(world), Integer.valueOf(slot))).booleanValue();
   }

   // the first level, up to where the models are dressed
   private Object toDressing() throws Exception {
      game = Game.start();
      game.toMainMenu();
      game.toFirstLevel();
      Object puzzle = game.field("puzzleScreen");
      // Presses FIRE until the puzzle reaches phase 1, where models are dressed; the loop has no
      // cap if that phase never comes.
      while (((Number) Game.get(puzzle, "phase")).intValue() != 1) {
         game.press(Game.FIRE);
      }
      return puzzle;
   }

   @Test
   public void theClockWarnsThenJudgesAndShowsTheBoost() throws Exception {
      Object puzzle = toDressing();
      // Both nodes are found by byte id on the stage at the cursor; the node with id 11 is the
      // model that gets judged later.
      Object current = Game.call(Game.call(puzzle, "stageAtCursor"), "findChild", Byte.valueOf((byte) 24));
      Object model = Game.call(Game.call(puzzle, "stageAtCursor"), "findChild", Byte.valueOf((byte) 11));
      // The boost lasts 500 ms and the clock starts at 15.5 s. After 200 ms the boost label
      // blinks; after about a second it is hidden, and the blinking flag has moved to the node
      // with id 24.
      Game.set(puzzle, "boostTime", Integer.valueOf(500));
      Game.set(puzzle, "timeLeft", Integer.valueOf(15500));
      Thread.sleep(200);
      // the boost label blinks while the boost lasts
      assertTrue(Game.call(game.type("StateFlag"), "find", Game.get(puzzle, "boostLabel")) != null);
      Thread.sleep(800);
      assertTrue(Game.call(game.type("StateFlag"), "find", current) != null);
      assertTrue(Game.call(game.type("StateFlag"), "find", Game.get(puzzle, "boostLabel")) == null);
      assertTrue(!Game.visible(Game.get(puzzle, "boostLabel")));
      int shown = Integer.parseInt(Game.text(Game.get(puzzle, "timeLabel")));
      // About one second has passed from 15.5 s, so the label reads 14 or 15, depending on frame
      // timing and rounding.
      assertTrue("time " + shown, shown == 14 || shown == 15);

      // at 0 s the current model is judged, missing items and all
      Game.set(puzzle, "timeLeft", Integer.valueOf(100));
      Thread.sleep(300);
      assertEquals(2, ((Number) Game.get(puzzle, "phase")).intValue());
      assertEquals(model, ((Object[]) Game.get(puzzle, "judgedModels"))[0]);
      assertTrue(game.texts(Game.get(puzzle, "dialogLayer")).indexOf("Missing item!") >= 0);
   }

   @Test
   public void anItemTakenAsTheClockRunsOutIsDropped() throws Exception {
      Object puzzle = toDressing();
      // frames are run by hand: one takes a wardrobe item, the next one runs out of time
      game.stop();
      Thread.sleep(100);
      Object controller = game.controller();
      // Action 5 makes the next frame take the focused wardrobe item, so selectedNode is set.
      Game.set(controller, "action", Integer.valueOf(5));
      Game.call(controller, "update");
      assertTrue(Game.get(puzzle, "selectedNode") != null);
      // The next frame runs out of time: it ends dressing and drops the held item, leaving
      // selectedNode null.
      Game.set(puzzle, "timeLeft", Integer.valueOf(0));
      Game.call(controller, "update");
      assertEquals(2, ((Number) Game.get(puzzle, "phase")).intValue());
      assertTrue(Game.get(puzzle, "selectedNode") == null);
   }
}
