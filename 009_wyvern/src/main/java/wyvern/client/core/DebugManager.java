/*
 * Handles "#debug" commands typed by the player by setting the static boolean DEBUG field of a
 * named class through reflection. Shortcut words in quick_ map to fully qualified class names and
 * only switch debugging on. Every class switched on is remembered in debugClasses_ so that a bare
 * "#debug off" can switch all of them off again. Results and errors go to the client control taken
 * from Config and are dropped while none is set.
 */
package wyvern.client.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import wyvern.client.util.SimplePubSub;
import wyvern.common.net.RPCConstants;
import wyvern.common.util.Strings;

public class DebugManager implements RPCConstants {
  /**
   * Class name to Class for each class whose debugging is currently on.
   */
  static Hashtable debugClasses_;
  /**
   * Shortcut word to fully qualified class name.
   */
  static Hashtable quick_;
  static ClientControl control_;

  static {
    debugClasses_ = new Hashtable();
    quick_ = new Hashtable();
    quick_.put("music", "wyvern.client.music.AudioManager");
    quick_.put("tracks", "wyvern.client.music.Track");
    quick_.put("router", "wyvern.client.core.InputRouter");
    quick_.put("input", "wyvern.client.ClientInput");
    quick_.put("reader", "wyvern.client.core.ClientReader");
    quick_.put("writer", "wyvern.client.core.ClientWriter");
    quick_.put("stamps", "wyvern.client.core.Timestamps");
    quick_.put("xml", "wyvern.client.core.XMLDispatcher");
    quick_.put("pubsub", "wyvern.client.util.SimplePubSub");
  }

  public static void debugCommand(String cmd) {
    // Any Throwable is caught so a bad command never escapes into the key handling that called it.
    try { handleCommand(cmd); }
    catch (Throwable xc) {
      xc.printStackTrace();
    }
  }

  private final static void handleCommand(String cmd) {
    StringTokenizer st = new StringTokenizer(cmd);

    // The first token is skipped whatever it is; an empty command throws NoSuchElementException
    // here, which debugCommand catches.
    st.nextToken();  // skip the "#debug"
    if (!st.hasMoreTokens()) { usage(); return; }

    String op = st.nextToken();
    // Shortcuts are checked first, so "#debug music" enables AudioManager, while "#debug on
    // wyvern.client.core.ClientReader" names a class directly.
    if (isShortcut(op)) { return; }

    if (!st.hasMoreTokens()) {
      if (op.equals("off")) { turnOffDebugging(); }
      else { usage(); }
      return;
    }

    String name = st.nextToken();

    // Special shortcut
    if (name.equals("track")) name = "tracks";

    if (op.equals("on")) { setDebug(name, true); }
    else if (op.equals("off")) { setDebug(name, false); }
    else { usage(); }

  }

  public static void usage() {
    message("Usage:  #debug on|off [class]");
    message("  \"#debug off\" to turn off all debugging.");

    StringBuffer sb = new StringBuffer("Shortcuts:  #debug [");
    // Hashtable key order is unspecified, so the shortcut list may print in any order, with "|"
    // between keys and "]" after the last.
    Enumeration e = quick_.keys();

    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();
      sb.append(key);

      if (e.hasMoreElements()) {
        sb.append("|");
      }
      else sb.append("]");
    }
    message(sb.toString());
  }

  public static void message(String msg) {
    // The control is fetched lazily from Config on first use, since it may not exist when this
    // class is initialized.
    if (control_ == null) {
      control_ = Config.getClientControl();
      if (control_ == null) return;
    }
    control_.message("> " + msg, (byte) 5);
  }

  public static void turnOffDebugging() {
    // Each setDebug(c, false) already removes its entry; clearing afterwards leaves the table
    // empty in every case.
    Enumeration e = debugClasses_.keys();

    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();
      Class c = (Class) debugClasses_.get(key);
      setDebug(c, false);
    }

    debugClasses_.clear();
  }

  public static void setDebug(String name, boolean debug) {
    try {
      Class c = Class.forName(name);
      if (c != null) setDebug(c, debug);
    } catch (Throwable t) {
      message("setDebug failed for " + name);
      message(Strings.captureStackTrace(t));
    }
  }

  public static void setDebug(Class c, boolean debug) {
    try {
      String name = c.getName();

      // getDeclaredField finds only a field declared in c itself, not an inherited one; a missing
      // field throws NoSuchFieldException, reported by the catch below.
      Field field = c.getDeclaredField("DEBUG");
      Class type = field.getType();

      if (type != boolean.class) {
        message(name + " has a DEBUG field of type " + type + '.');
        return;
      }

      int mods = field.getModifiers();

      if (Modifier.isFinal(mods)) {
        message(name + " has a final DEBUG field.");
        return;
      }
      if (!Modifier.isStatic(mods)) {
        message(name + " has a non-static DEBUG field.");
        return;
      }

      // A null instance is allowed because the field is static; a field this class cannot access
      // throws IllegalAccessException, which is caught and reported.
      field.setBoolean(null, debug);

      if (debug) {
        message("Turned on debugging for " + name + '.');
        debugClasses_.put(name, c);
      }
      else {
        message("Turned off debugging for " + name + '.');
        debugClasses_.remove(name);
      }
    } catch (Throwable t) {
      message(Strings.captureStackTrace(t));
    }
  }

  public static boolean isShortcut(String name) {
    // Special shortcut
    if (name.equals("track")) name = "tracks";

    // The "track" alias is applied before the lookup, so it resolves to the tracks mapping.
    String mapping = (String) quick_.get(name);
    if (mapping == null) return false;

    // The pubsub shortcut also prints its debug info
    if (name.equals("pubsub")) 
      message(SimplePubSub.printDebugInfo());

    // A shortcut only ever switches debugging on; turning it off needs "#debug off".
    setDebug(mapping, true);
    return true;
  }
}
