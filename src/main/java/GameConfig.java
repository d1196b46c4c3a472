/*
 * Keeps fixed handset settings and the MIDI sound players. load fills the settings with fixed
 * values. loadSounds builds one player per non-null path and must run before playSound, isPlaying
 * or stopSound can do anything. Until then, and for any sound whose player has been dropped, those
 * calls do nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// the handset's settings and the sound, played through javax.microedition.media;
// sound stays off where the handset can't play it
public final class GameConfig {

   static boolean pauseOnHide;

   static boolean capFrameTime;

   static long maxFrameTime;

   static boolean singleMusicTrack;

   static boolean skipGarbageCollection;

   static boolean cacheStrings;

   static boolean alternateOkKey;

   static boolean hasArrowKeys;

   static boolean hasFireKey;

   static boolean hasSelectKey;

   static boolean hasNumericKeys;

   static boolean musicSupported;

   static boolean effectsSupported;

   private static Player[] players;

   static void load() {
      pauseOnHide = true;
      capFrameTime = true;
      maxFrameTime = 250;
      singleMusicTrack = false;
      skipGarbageCollection = true;
      cacheStrings = false;
      alternateOkKey = false;
      hasArrowKeys = true;
      hasFireKey = true;
      hasSelectKey = false;
      hasNumericKeys = true;
      musicSupported = true;
      effectsSupported = true;
   }

   // the handsets this build is for need no change for French
   static void applyLanguageQuirks() {
   }

   // paths[i] == null: sound i shares another's player
   static void loadSounds(String[] paths, boolean[] isEffect) {
      // One slot per path, so a sound id indexes paths, isEffect and players alike.
      players = new Player[paths.length];
      for (int i = 0; i < paths.length; i++) {
         if (paths[i] != null) {
            try {
               players[i] = Manager.createPlayer(GameConfig.class.getResourceAsStream(paths[i]), "audio/midi");
               // Realizing and prefetching now, while loading, means that start later has less to
               // do before playback begins.
               players[i].realize();
               players[i].prefetch();
            } catch (Throwable e) {
               // A failed load leaves the slot empty and turns off music or effects, depending on
               // which kind this sound is.
               players[i] = null;
               if (isEffect[i]) {
                  effectsSupported = false;
               } else {
                  musicSupported = false;
               }
            }
         }
      }
   }

   static void playSound(int id, int loops) {
      // Skips sounds whose player is missing, and all sounds before loadSounds has run.
      if (players != null && players[id] != null) {
         try {
            players[id].setLoopCount(loops);
            players[id].start();
         } catch (Throwable e) {
            // A player that fails to start is dropped, so later calls skip it.
            players[id] = null;
         }
      }
   }

   static boolean isPlaying(int id) {
      return players != null && players[id] != null && players[id].getState() == Player.STARTED;
   }

   static void stopSound() {
      for (int i = 0; players != null && i < players.length; i++) {
         if (players[i] != null) {
            try {
               players[i].stop();
            } catch (Throwable e) {
               // As in playSound, a failing player is dropped rather than retried.
               players[i] = null;
            }
         }
      }
   }
}
