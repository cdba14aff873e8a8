/*
 * Keeps three property sets for one settings file: defaults read from a classpath resource, user
 * values read from and written to a local file, and a merged view that every getter reads. The
 * constructor loads the resource into both the defaults and the merged set, then loads the local
 * file into both the user set and the merged set, so local values override defaults with the same
 * key. getLocalSettingsPath runs during construction and records the directory that
 * saveUserSettings creates before writing. Values set with setUserProperty or setIntUserProperty
 * are what the no-argument save writes back.
 */
package wyvern.common.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

import wyvern.common.config.Wyvern;

/** Handles loading and saving user properties.
  * Loads default properties as resources.
  * Loads/saves local user settings in a ".local" file under the game root.
  **/
public class UserProps {
  /**
   * Values from the classpath resource only; no method here changes them after construction.
   */
  protected Properties defaultProps_;
  /**
   * Settings from the local file plus those set through setUserProperty and setIntUserProperty;
   * this is the set the no-argument save writes.
   */
  protected Properties userProps_;
  /**
   * Defaults overlaid by user values, plus anything put through setProperty; all lookups read from
   * here.
   */
  protected Properties mergedProps_;
  /**
   * Full path of the local file, fixed at construction and used as the save target.
   */
  protected final String LOCAL_SETTINGS_PATH;
  protected String LOCAL_SETTINGS_DIR;
  
  //----------------------------------------------------

  protected void loadLocalSettings(String localpath) { 
    try {
      debug("user settings file: " + localpath);  
      File f = new File(localpath);
      // A missing local file leaves the user set empty and the merged set holding only defaults.
      if (!f.exists()) {
        debug("user settings file doesn't exist");
        return;
      }
      InputStream in = new FileInputStream(localpath);
      try {
        userProps_.load(in);
      } finally {
        in.close();
      }
      
      in = new FileInputStream(localpath);
      try {
        mergedProps_.load(in);
      } finally {
        in.close();
      }
    }
    catch (Exception x) {
      System.out.println("couldn't load local settings: " + x);
      x.printStackTrace();
    }
  }
  
  //----------------------------------------------------
  
  protected String getLocalSettingsPath(String filename) {
    String root;
    if (Wyvern.isWebStart()) 
      root = Wyvern.getWebStartRoot();
    else 
      root = Wyvern.getGameRoot();
    // For example, a root of /game/ and a filename of client.props give /game/client.props.local,
    // and the stored directory becomes /game.
    String localpath = 
      root + filename + ".local";
    // The path must contain a slash; the text before the last one is kept in LOCAL_SETTINGS_DIR
    // for saveUserSettings.
    int index = localpath.lastIndexOf("/");
    LOCAL_SETTINGS_DIR = localpath.substring(0,index);
    return localpath;
  }
  
  //----------------------------------------------------

  public Properties getSettings() {  return mergedProps_;  }
  
  /** Returns only the settings that are user specific.
    * Note: the returned props are live; be careful 
    **/
  public Properties getUserSettings() { return userProps_; }
  
  //----------------------------------------------------
  
  public void saveUserSettings(Properties props) throws Exception {
    // Names are gathered before the file is opened; each is written as escaped key, then " = ",
    // then the escaped value, a form Properties.load reads back.
    String[] names = new String[props.size()];
    Enumeration e = props.propertyNames();
    int count = 0;
    while (e.hasMoreElements()) {
      String s = (String)e.nextElement();
      names[count++] = s;
    }
    
    File f = new File(LOCAL_SETTINGS_DIR);
    // Creates missing directories so the first save works when no local file exists yet.
    if (!f.exists()) f.mkdirs();
    
    PrintWriter out = new PrintWriter(new BufferedWriter(
      new FileWriter(LOCAL_SETTINGS_PATH)));
    for (int i=0; i < names.length; i++) {
      String value = props.getProperty(names[i]);
      out.println(escapeProp(names[i], true) + " = " + escapeProp(value, false));
    }
    out.flush();
    out.close();
  }

  /**
   * Escapes backslashes everywhere and, in keys only, space, colon and equals, which
   * Properties.load would otherwise take as separators: a key of a b is written as a\ b.
   */
  private static String escapeProp(String s, boolean key) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' || (key && (c == ' ' || c == ':' || c == '='))) sb.append('\\');
      sb.append(c);
    }
    return sb.toString();
  }
  
  //----------------------------------------------------

  public void saveUserSettings() throws Exception {
    saveUserSettings(userProps_);
  }
  
  //----------------------------------------------------
  
  public void mergeUserSettings() {
    // Rebuilds the merged set from scratch, defaults first and user values on top, so values put
    // only through setProperty are dropped.
    mergedProps_ = new Properties();
    
    Enumeration e = defaultProps_.propertyNames();
    while (e.hasMoreElements()) {
      String key = (String)e.nextElement();
      mergedProps_.put(key, defaultProps_.getProperty(key));
    }
    
    e = userProps_.propertyNames();
    while (e.hasMoreElements()) {
      String key = (String)e.nextElement();
      mergedProps_.put(key, userProps_.getProperty(key));
    }
  }
  
  //----------------------------------------------------

  public String getProperty(String name) {
    return mergedProps_.getProperty(name);
  }

  //----------------------------------------------------

  public boolean isPropertySet(String name) {
    String prop = mergedProps_.getProperty(name);
    if (prop == null) return false;
    // Only the exact lowercase string true counts; TRUE or yes give false.
    return (prop.equals("true"));
  }

  //----------------------------------------------------

  public void setProperty(String name, String value) {
    // Changes only the merged view, so the value is neither saved nor kept across
    // mergeUserSettings.
    mergedProps_.put(name, value);
  }

  //----------------------------------------------------

  public void setUserProperty(String name, String value) {
    // Writes both sets so the value takes effect now and is also written by the next
    // saveUserSettings.
    userProps_.put(name, value);
    mergedProps_.put(name, value);
  }
  
  public void setIntUserProperty(String name, int value) {
    userProps_.put(name, Integer.toString(value));
    mergedProps_.put(name, Integer.toString(value));
  }

  //----------------------------------------------------

  public int getIntProperty(String name) {
    String value = getProperty(name);
    // An absent property gives -1, while text that is not an integer, such as abc, gives 0.
    if (value == null) return -1;
    try {
      return Integer.parseInt(value);
    }
    catch (Exception x) {
      return 0;
    }
  }
  
  //----------------------------------------------------
  
  public void printUserProperties() {
    System.out.println("User props:");
    Enumeration e = userProps_.propertyNames();
    while (e.hasMoreElements()) {
      String name = (String)e.nextElement();
      Object value = userProps_.getProperty(name);
      System.out.println("  " + name + " = " + value);
    }
  }

  //----------------------------------------------------
  
  public void printDefaultProperties() {
    System.out.println("User props:");
    Enumeration e = mergedProps_.propertyNames();
    while (e.hasMoreElements()) {
      String name = (String)e.nextElement();
      Object value = mergedProps_.getProperty(name);
      System.out.println("  " + name + " = " + value);
    }
  }
  
  //----------------------------------------------------

  boolean DEBUG;
  /**
   * Messages are discarded; nothing is printed.
   */
  public void debug(String msg) {}
  private final void initDebug() {
    DEBUG = false;
  }
  
  //----------------------------------------------------

  public UserProps(String filename) {
    initDebug();
    defaultProps_ = new Properties();
    mergedProps_ = new Properties();
    userProps_ = new Properties();
    
    debug("Loading default settings...");
    try {
      // load the default props
      InputStream in = Wyvern.getResourceAsStream("/" + filename);

      defaultProps_.load(in);
      in.close();
      
      in = Wyvern.getResourceAsStream("/" + filename);
      mergedProps_.load(in);
      in.close();
    }
    catch (Exception x) {
      System.err.println("wyvern.common.util.UserProps.<init>:");
      System.err.println("couldn't load "+filename+": " + x);
      System.err.println("make sure -Dwyvern.home is set correctly.");
      System.err.println("  - current wyvern.home: " + Wyvern.ROOT_DIR);
      System.err.println("Exiting.");
      System.exit(1);
    }

    // LOCAL_SETTINGS_PATH is assigned only after the defaults load, and the local file is read
    // last so its values override them.
    String localpath = getLocalSettingsPath(filename);
    LOCAL_SETTINGS_PATH = localpath;
    loadLocalSettings(localpath);
  }

}
