import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

public class LevelTest {

   private Game game;

   @After
   public void stop() throws Exception {
      if (game != null) {
         game.stop();
      }
   }

   private Object field(String name) throws Exception {
      return Game.get(game.controller(), name);
   }

   // from the main menu into the first level: level select, world intro, the two story pages
   private void enterFirstLevel() throws Exception {
      game.press(Game.FIRE);
      game.waitFor(13);
      game.press(Game.FIRE);
      game.waitFor(16);
      game.press(Game.FIRE);
      game.waitFor(17);
      game.press(Game.FIRE);
      game.press(Game.FIRE);
      game.waitFor(12);
   }

   @Test
   public void aLevelPlayedWellIsWonSavedAndOpensTheNext() throws Exception {
      game = Game.start();
      ((Random) game.getStatic("RandomUtil", "random")).setSeed(3);
      game.toMainMenu();
      enterFirstLevel();
      new Player(game, true).playLevel();
      game.waitFor(14);
      short[][] scores = (short[][]) field("scores");
      byte[][] stars = (byte[][]) field("stars");
      assertTrue("stars " + stars[0][0], stars[0][0] >= 3);
      assertEquals(((Number) field("hudScale")).intValue(), scores[0][0]);
      assertEquals(((Number) field("hudValue")).intValue(), stars[0][0]);

      // the progress is read back from the record store
      short score = scores[0][0];
      scores[0][0] = 0;
      stars[0][0] = 0;
      Game.call(game.controller(), "loadProgress");
      assertEquals(score, scores[0][0]);
      assertTrue(stars[0][0] >= 3);

      game.press(Game.FIRE);
      game.waitFor(13);
      assertEquals(1, ((Number) field("level")).intValue());
      String levels = game.texts(game.screen());
      assertTrue(levels, levels.indexOf("Casual Friday\n" + "***".substring(0, 3)) >= 0);
      assertTrue(levels, levels.indexOf("Night Out\n 0") >= 0);
   }
}
