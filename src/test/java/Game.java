import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// the game running in MicroEmulator's headless host, loaded by its MIDlet class loader as on a phone;
// the test reads the game's own objects by reflection, and presses keys on the host's display
final class Game {

   /**
    * Passed to the display as key codes. The game maps -6 and -7 itself and the rest through
    * getGameAction.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   final Object midlet;

   private Game(Object midlet) {
      this.midlet = midlet;
   }

   // starts GameMidlet with the application descriptor jad (in src/test/resources, or the shipped one)
   static Game start(String jad) throws Exception {
      // Waits, at most 200 × 25 ms = 5 s, until a new MIDlet is current and its GameController
      // exists.
      Object before = MIDletBridge.getCurrentMIDlet();
      Headless.main(new String[]{"--appclasspath", "target/classes", "--propertiesjad", jad, "--resizableDevice", "240",
            "320", "GameMidlet"});
      for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == before || controllerOf(MIDletBridge.getCurrentMIDlet()) == null); i++) {
         Thread.sleep(25);
      }
      return new Game(MIDletBridge.getCurrentMIDlet());
   }

   static Game start() throws Exception {
      return start("src/main/jad/fashion-studio.jad");
   }

   private static Object controllerOf(Object midlet) throws Exception {
      // Loaded through the MIDlet's class loader so the instance read is the running game's.
      return midlet == null ? null : midlet.getClass().getClassLoader().loadClass("GameController").getMethod("getInstance").invoke(null);
   }

   Object controller() throws Exception {
      return controllerOf(midlet);
   }

   Class type(String name) throws Exception {
      return midlet.getClass().getClassLoader().loadClass(name);
   }

   private static Field field(Class type, String name) throws Exception {
      // Walks up the superclasses so inherited fields are found too. Private ones are made
      // accessible.
      for (Class t = type; t != null; t = t.getSuperclass()) {
         try {
            Field f = t.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
            // look in the superclass
         }
      }
      throw new NoSuchFieldException(name);
   }

   static Object get(Object target, String name) throws Exception {
      return field(target.getClass(), name).get(target);
   }

   static void set(Object target, String name, Object value) throws Exception {
      field(target.getClass(), name).set(target, value);
   }

   Object getStatic(String type, String name) throws Exception {
      return field(type(type), name).get(null);
   }

   static Object call(Object target, String name, Object... args) throws Exception {
      // A Class target calls a static method.
      for (Class t = target instanceof Class ? (Class) target : target.getClass(); t != null; t = t.getSuperclass()) {
         for (Method m : t.getDeclaredMethods()) {
            // Matches by name and argument count only, so the first such method wins. Boxed
            // primitive arguments are unboxed by invoke.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
               m.setAccessible(true);
               return m.invoke(target instanceof Class ? null : target, args);
            }
         }
      }
      throw new NoSuchMethodException(name);
   }

   static int i(Object value) {
      return ((Number) value).intValue();
   }

   static boolean enabled(Object node) throws Exception {
      return (i(get(node, "flags")) & 4) != 0;
   }

   static boolean visible(Object node) throws Exception {
      return (i(get(node, "flags")) & 8) != 0;
   }

   static Object child(Object node, int kind) throws Exception {
      return call(node, "findChild", Byte.valueOf((byte) kind));
   }

   // the text of node's text component
   static String text(Object node) throws Exception {
      return (String) get(call(node, "findComponent", Byte.valueOf((byte) 14)), "text");
   }

   Object field(String name) throws Exception {
      return get(controller(), name);
   }

   int state() throws Exception {
      return i(field("state"));
   }

   // the game loop runs at 25 frames a second: a key lasts one frame; waits until a frame took it, and two more
   void press(int key) throws Exception {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
      Object display = get(midlet, "screen");
      // Waits, at most a second, until a frame took the key, then 100 ms, about two frames of 40
      // ms.
      for (int i = 0; i < 100 && ((Integer) get(display, "pendingAction")).intValue() != 0; i++) {
         Thread.sleep(10);
      }
      Thread.sleep(100);
   }

   void typeDigits(String digits) throws Exception {
      for (int i = 0; i < digits.length(); i++) {
         // Each char is sent as its key code, so '0' to '9' count towards cheatCode.
         press(digits.charAt(i));
      }
   }

   // waits until the game stands in state and has finished loading it
   void waitFor(int state) throws Exception {
      for (int i = 0; i < 600; i++) {
         // At most 600 × 25 ms = 15 s. After the state is reached it waits 120 ms, about three
         // frames.
         if (state() == state && !((Boolean) get(controller(), "inTransition")).booleanValue()) {
            Thread.sleep(120);
            return;
         }
         Thread.sleep(25);
      }
      throw new AssertionError("state " + state + " not reached, the game stands in " + state());
   }

   // the start: logos, language list (English), sound prompt (no), title, main menu
   void toMainMenu() throws Exception {
      waitFor(1);
      press(FIRE);
      waitFor(2);
      press(FIRE);
      waitFor(3);
      press(SOFT_RIGHT);
      waitFor(4);
      press(FIRE);
      waitFor(5);
   }

   // from the main menu into the first level: level select, world intro, the two story pages
   void toFirstLevel() throws Exception {
      press(FIRE);
      waitFor(13);
      press(FIRE);
      waitFor(16);
      press(FIRE);
      waitFor(17);
      press(FIRE);
      press(FIRE);
      waitFor(12);
   }

   String[] softKeys() throws Exception {
      boolean[] visible = (boolean[]) get(controller(), "softKeyVisible");
      String[] labels = (String[]) get(controller(), "softKeyLabels");
      // null for a hidden soft key.
      return new String[]{visible[0] ? labels[0] : null, visible[1] ? labels[1] : null};
   }

   // the texts of the focused buttons and text boxes under node, in tree order
   String focusedText(Object node) throws Exception {
      StringBuffer found = new StringBuffer();
      collect(node, found, true);
      return found.toString();
   }

   // every text shown under node, in tree order, one a line
   String texts(Object node) throws Exception {
      StringBuffer found = new StringBuffer();
      collect(node, found, false);
      return found.toString();
   }

   // focusedOnly: the texts of focused buttons (component kind 8) and of focused text nodes
   private void collect(Object node, StringBuffer found, boolean focusedOnly) throws Exception {
      for (Object n = node; n != null; n = get(n, "nextSibling")) {
         int flags = ((Integer) get(n, "flags")).intValue();
         // Hidden nodes are skipped with everything under them.
         if ((flags & 8) == 0) {
            continue;
         }
         boolean button = false;
         for (Object c = get(n, "components"); c != null; c = get(c, "next")) {
            byte kind = ((Byte) get(c, "kind")).byteValue();
            button |= kind == 8;
            if (kind == 14 && (!focusedOnly || (flags & 128) != 0)) {
               found.append(get(c, "text")).append('\n');
            }
         }
         // Under a focused button every text counts, so its label is found even when the label
         // node has no focus.
         collect(get(n, "firstChild"), found, focusedOnly && !(button && (flags & 128) != 0));
      }
   }

   Object screen() throws Exception {
      return call(controller(), "getScreen");
   }

   void stop() throws Exception {
      // Stops only the game loop. The MIDlet stays, so frames can be run by hand with update.
      Object display = get(midlet, "screen");
      set(display, "running", Boolean.FALSE);
   }
}
