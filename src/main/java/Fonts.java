/*
 * Pictures load on first use from "/<id>.png" and stay cached by id until releaseImages clears
 * them. Sizes come from the table loadData reads, with the decoded picture's own size used where
 * an id has none. Each saved record store holds a single byte array, kept in record 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// the resources: pictures by id ("/<id>.png"), their sizes from bbox.bin, data files and RMS records
public final class Fonts {

   private static final Hashtable images = new Hashtable();

   // id -> {width, height, margin}, from bbox.bin
   private static final Hashtable boxes = new Hashtable();

   /**
    * A missing resource gives null; callers then fail on their first read, land in their catch,
    * and close skips the null.
    */
   static DataInputStream openResource(String name) {
      InputStream in = Fonts.class.getResourceAsStream(new StringBuffer().append("/").append(name).toString());
      return in != null ? new DataInputStream(in) : null;
   }

   static void loadData(String name) {
      DataInputStream in = openResource(name);
      try {
         // Read as a short count, then for each entry a short id and three shorts: width, height,
         // margin; a repeated id replaces the earlier box.
         for (int count = in.readShort(); count > 0; count--) {
            short id = in.readShort();
            boxes.put(new Short(id), new short[]{in.readShort(), in.readShort(), in.readShort()});
         }
         in.close();
      } catch (Exception e) {
         e.printStackTrace();
         close(in);
      }
   }

   // closes a resource that failed to read; a missing one was never opened
   static void close(DataInputStream in) {
      if (in != null) {
         try {
            in.close();
         } catch (IOException e) {
         }
      }
   }

   static Image getImage(short id) {
      Short key = new Short(id);
      Image image = (Image) images.get(key);
      // A failed load is not cached, so every later call for a missing picture retries, prints
      // again and returns null.
      if (image == null) {
         try {
            image = Image.createImage(new StringBuffer().append("/").append(id).append(".png").toString());
            images.put(key, image);
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("no picture ").append(id).toString());
         }
      }
      return image;
   }

   /**
    * True only after getImage has loaded the picture; a failed load leaves it false.
    */
   static boolean isLoaded(short id) {
      return images.containsKey(new Short(id));
   }

   static void preloadImages(short[] ids) {
      for (int i = 0; i < ids.length; i++) {
         getImage(ids[i]);
      }
   }

   static void releaseImages() {
      images.clear();
   }

   /**
    * Without a box, field 2 falls to the picture's height, a missing picture gives 0, and the
    * lookup loads the picture as a side effect.
    */
   private static int box(short id, int field) {
      short[] box = (short[]) boxes.get(new Short(id));
      if (box != null) {
         return box[field];
      }
      Image image = getImage(id);
      return image == null ? 0 : field == 0 ? image.getWidth() : image.getHeight();
   }

   static int getWidth(short id) {
      return box(id, 0);
   }

   static int getHeight(short id) {
      return box(id, 1);
   }

   // the room a picture takes with its spacing
   static int getSpriteMargin(short id) {
      return box(id, 2);
   }

   static void saveRecord(String name, ByteArrayOutputStream data) throws Exception {
      byte[] bytes = data.toByteArray();
      RecordStore store = RecordStore.openRecordStore(name, true);
      try {
         // The first save adds the record, which gets id 1 in a new store; later saves overwrite
         // record 1.
         if (store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(1, bytes, 0, bytes.length);
         }
      } finally {
         store.closeRecordStore();
      }
   }

   /**
    * Any failure, a store never saved included, gives null instead of an exception.
    */
   static DataInputStream loadRecord(String name) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         return null;
      }
   }
}
