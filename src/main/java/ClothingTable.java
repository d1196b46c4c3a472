// one item of clothing: its picture id, draw order, tags and the styles it is wrong for
public final class ClothingTable {

   // [set][category 1 shirts, 2 pants, 3 shoes][item]
   static ClothingTable[][][] items;

   short id;

   byte drawOrder;

   short[] tags;

   short[] blockers;

   static int categoryOf(short id) {
      for (int category = 1; category < items[0].length; category++) {
         for (int i = 0; i < items[0][category].length; i++) {
            if (items[0][category][i].id == id) {
               return category;
            }
         }
      }
      return 0;
   }

   static ClothingTable get(short id) {
      int category = categoryOf(id);
      for (int i = 0; category > 0 && i < items[0][category].length; i++) {
         if (items[0][category][i].id == id) {
            return items[0][category][i];
         }
      }
      return null;
   }

   final boolean hasTag(short tag) {
      for (int i = 0; i < tags.length; i++) {
         if (tags[i] == tag) {
            return true;
         }
      }
      return false;
   }
}
