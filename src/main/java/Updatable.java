// the offsets of a model's parts, relative to the model (kind 11) or to its head (kind 15)
public interface Updatable {

   /**
    * Interface fields are static and final, but the array contents can still be changed.
    */
   int[] headOffset = {12, 2};

   int[] tierOffset = {4, 8};

   int[] lookOffset = {0, 0};

   // shoes (kind 20)
   int[] shoesOffset = {8, 98};

   // pants (kind 19) and the place of their empty picture
   int[] pantsOffset = {10, 58};

   int[] emptyPantsOffset = {0, 0};

   // shirts (kind 18) and the place of their empty picture
   int[] shirtOffset = {8, 28};

   int[] emptyShirtOffset = {0, 0};
}
