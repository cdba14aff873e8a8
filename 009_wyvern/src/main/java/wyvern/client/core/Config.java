/*
 * Holds client-wide static state: the settings loaded from the client ini file, the local host
 * address, the connected host, and the current client and client control. Settings are read and
 * written through static methods that pass straight to one shared UserProps instance. setClient
 * stores the client and then scans every setting name for bootstrap entries, loading each class
 * whose key matches that client's bootstrap key, so bootstrap loading does nothing until a client
 * is set. Saving user settings goes through the client control, which also reports failures.
 */
package wyvern.client.core;

import java.awt.Color;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import wyvern.common.config.Wyvern;
import wyvern.common.util.UserProps;

public class Config {
  /**
   * The single settings store behind every static accessor here, created once when the class is
   * first initialized.
   */
  private static UserProps props_;
  private static String artRoot_;
  static String filename_;
  static String host_;
  static String localHost_;
  static ClientControl control_;
  static IClient client_;

  // Settings are loaded from wyvern/client/client.ini.
  static {
    props_ = new UserProps("wyvern/client/client.ini");
    // If the lookup fails, localHost_ stays null and isLocalConnection then returns false for any
    // host; the stack trace is printed only outside an applet.
    try { localHost_ = InetAddress.getLocalHost().getHostAddress(); }
    catch (Exception xc) {
      if (!Wyvern.isApplet()) xc.printStackTrace();
    }
  }

  public static Properties getSettings() { return props_.getSettings(); }
  public static void setClientControl(ClientControl control) {
    control_ = control;
  }

  public static ClientControl getClientControl() { return control_; }
  public static void setClient(IClient client) {
    // The client is stored before bootstrapping because bootstrapClass reads getClient to match
    // keys; a later call runs the scan again, but Class.forName does not re-run static
    // initializers of a class already initialized.
    client_ = client;
    bootstrapClasses();
  }

  public static IClient getClient() { return client_; }
  public static String getArtRoot() { return Wyvern.getArtRoot(); }
  public static String getMusicDir() { return Wyvern.getMusicDir(); }
  public static String getRootDir() { return Wyvern.getRootDir(); }
  public static String getClientDir() { return "client/"; }
  public static String getClientArtRoot() {
    return "wyvern/art/client/";
  }

  public static boolean getBooleanProperty(String name) {
    return props_.isPropertySet(name);
  }

  public static boolean isPropertySet(String name) {
    return getBooleanProperty(name);
  }

  public static String getProperty(String name) {
    return props_.getProperty(name);
  }

  public static String getInitFileName() { return filename_; }
  public static Properties getUserSettings() {
    return props_.getUserSettings();
  }

	// Save the user's settings; skipped without a client control or on
	// handheld clients.
  public static void saveUserSettings() {
    if (control_ == null) return;
    if (control_.isHandheld()) return;
    // A failed save shows an error dialog and prints the trace without rethrowing, so callers
    // carry on as if it had saved.
    try { props_.saveUserSettings(); }
    catch (Exception xc) {
      control_.dialogError(
        "An error occurred while saving your settings.",
        "Save Settings Failed"
      );
      xc.printStackTrace();
    }
  }

  public static void mergeUserSettings() {
    props_.mergeUserSettings();
  }

  public static void setProperty(String name, String value) {
    props_.setProperty(name, value);
  }
  
  public static void setUserProperty(String name, String value) {
    props_.setUserProperty(name, value);
  }

  public static void setIntUserProperty(String name, int value) {
    props_.setIntUserProperty(name, value);
  }

	public static void setBooleanUserProperty(String name, boolean value) {
		// Booleans are stored as the text "true" or "false" through the ordinary user-property
		// setter.
		String val = value ? "true" : "false"; 
		props_.setUserProperty(name, val);
	}

  public static int getIntProperty(String name) {
    return props_.getIntProperty(name);
  }

  public static void setHost(String host) { host_ = host; }
  public static boolean isLocalConnection() {
    // Compares the host text exactly with the local address text, so it is true only when setHost
    // was given the same dotted form; a null host gives false.
    boolean local = false;
    if (host_ != null)
      if (host_.equals(localHost_))
        local = true;
    return local;
  }

  // Parse the inventory background color ("r g b") from the settings.
  public static Color getInvBackground() {
    String color = getProperty("inv.bgcolor");
    if (color == null)
      return null;
    // Example: "0 64 128" gives Color(0, 64, 128); fewer than three tokens, a non-number, or a
    // value outside 0..255 throws and ends in null, while extra tokens are ignored.
    try {
      int r, g, b;
      StringTokenizer st = new StringTokenizer(color);
      r = Integer.parseInt(st.nextToken());
      g = Integer.parseInt(st.nextToken());
      b = Integer.parseInt(st.nextToken());
      return new Color(r, g, b);
    }
    catch (Exception x) {
      System.out.println(
        "invalid background color for inv.bgcolor property"
      );
    }
    return null;
  }

  public static boolean isSoundEnabled() {
    return isPropertySet("sound");
  }

  public static boolean isMusicEnabled() {
    return isPropertySet("music");
  }

  // Properties of the form:
  // 
  //   bootstrap.<client_key>.<class>
  // 
  // cause class <class> to be loaded when the running client's
  // bootstrap key equals <client_key>.
  private final static void bootstrapClasses() {
    Properties props = getSettings();
    // propertyNames also lists names that come only from default settings, so bootstrap entries
    // there are found too.
    Enumeration e = props.propertyNames();

    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();
      if (!key.startsWith("bootstrap.")) continue;

      bootstrapClass(key);
    }
  }

  private final static void bootstrapClass(String key) {
    // Example: "bootstrap.x.a.B" gives i1 = 9 and i2 = 11, so the token is "x" and the class is
    // "a.B"; a key without a second dot only prints a warning.
    int i1 = key.indexOf('.');
    int i2 = key.indexOf('.', i1+1);

    if ((i1 == -1) || (i2 == -1)) {
      System.err.println("Warning:  invalid bootstrap key: " + key);
      return;
    }
    
    // Bootstrap key of the running client; with no client yet (as in main) nothing is loaded
    if (getClient() == null) return;
    String need = getClient().getBootstrapKey();

    try {
      // See if it's this client
      String token = key.substring(i1+1, i2);
      if (!need.equals(token)) return;

      // It is.  Initialize the class
      String classname = key.substring(i2+1);
      // Class.forName initializes the class, running its static initializers; any Throwable,
      // including linkage errors, is caught and printed so the remaining entries are still
      // processed.
      Class.forName(classname);
    } catch (Throwable xc) {
      xc.printStackTrace();
    }
  }

  public static void main(String[] args) {
    System.out.println("localhost: " + localHost_);
    System.out.println("loaded user props:");
    props_.printDefaultProperties();
    bootstrapClasses();
  }
}
