// plays a level in the running game as a person would, with its keys: takes a wardrobe item that a
// model has room for (the best or the worst for that model's style), places it, judges complete models
// and goes through the results, until the level ends
final class Player {

   private final Game game;

   private final boolean best;

   Player(Game game, boolean best) {
      this.game = game;
      this.best = best;
   }

   private Object puzzle() throws Exception {
      return Game.get(game.controller(), "puzzleScreen");
   }

   private Object[] children(Object node) throws Exception {
      Object[] children = (Object[]) Game.call(node, "getChildren");
      return children == null ? new Object[0] : children;
   }

   // the model that takes an item of category: the middle, left, right stage with room for it
   private Object receiver(int category) throws Exception {
      Object[] slots = children(Game.get(puzzle(), "slotList"));
      // Stages are tried middle first, then left, then right.
      int[] order = {1, 0, 2};
      for (int n = 0; n < order.length; n++) {
         Object slot = slots[order[n]];
         Object model = Game.child(slot, 11);
         // A model has room when the slot for that category holds no item.
         if (Game.enabled(slot) && model != null && Game.child(Game.call(model, "findDescendant", Byte.valueOf((byte) (17 + category))), 12) == null) {
            return model;
         }
      }
      // Returns null when no enabled stage has room, so the item is skipped.
      return null;
   }

   private int styleOf(Object model) throws Exception {
      // styleId indexes styleIds. The -1 default would throw when the tag is missing.
      int index = Game.i(Game.call(game.type("Tags"), "getInt", model, "styleId", Integer.valueOf(-1)));
      return ((short[]) Game.get(puzzle(), "styleIds"))[index];
   }

   // the wardrobe cell to take, or -1
   private int choose() throws Exception {
      Object[] cells = children(Game.get(puzzle(), "wardrobeNode"));
      int chosen = -1;
      int chosenScore = 0;
      for (int n = 0; n < cells.length; n++) {
         Object block = Game.child(cells[n], 12);
         if (block == null || !Game.enabled(cells[n])) {
            continue;
         }
         int category = Game.i(Game.call(Game.call(block, "findComponent", Byte.valueOf((byte) 12)), "getCategory"));
         Object model = receiver(category);
         if (model != null) {
            int score = Game.i(Game.call(puzzle(), "computeScore", block, Integer.valueOf(styleOf(model)), null));
            // The first placeable cell is always taken. Later cells replace it only when strictly
            // better or worse, so ties keep the earlier cell.
            if (chosen < 0 || (best ? score > chosenScore : score < chosenScore)) {
               chosen = n;
               chosenScore = score;
            }
         }
      }
      return chosen;
   }

   void playLevel() throws Exception {
      // The turn cap ends the loop if the level never leaves state 12.
      for (int turn = 0; turn < 3000 && game.state() == 12; turn++) {
         Object puzzle = puzzle();
         if (puzzle == null || ((Boolean) Game.get(game.controller(), "inTransition")).booleanValue()) {
            Thread.sleep(40);
         } else if (Game.i(Game.get(puzzle, "phase")) != 1 || !Game.enabled(Game.get(puzzle, "gameLayer"))
               || Game.get(puzzle, "heldItem") != null) {
            game.press(Game.FIRE);
         } else if (Game.enabled(Game.get(puzzle, "stageButtons"))) {
            // Focus must stand on entry 1 before FIRE.
            while (Game.i(Game.get(puzzle, "focusIndex")) != 1) {
               game.press(Game.UP);
            }
            game.press(Game.FIRE);
         } else {
            int target = choose();
            // Nothing can be placed yet, so the loop waits for the level to change.
            if (target < 0) {
               Thread.sleep(40);
               continue;
            }
            Object wardrobe = Game.get(puzzle, "wardrobeNode");
            Object layout = Game.call(game.type("ShapeLayout"), "of", wardrobe);
            // At most 20 moves, so a cell that cannot be focused does not loop forever.
            for (int moves = 0; moves < 20 && Game.i(Game.call(layout, "getFocusedIndex", wardrobe)) != target; moves++) {
               game.press(Game.i(Game.call(layout, "getFocusedIndex", wardrobe)) < target ? Game.RIGHT : Game.LEFT);
            }
            game.press(Game.FIRE);
         }
      }
   }
}
