/*
 * Starts the builder in wizard mode. main sets Swing antialiasing and system proxy use, starts
 * logging, and loads developer preferences from config/jex.developer under the data directory. It
 * takes the saved project directory, falling back to the older property key, and launch opens an
 * Interaction in mode 2 with that project's options file when one exists. Command-line arguments
 * are not read, and a false result from launch makes main exit with -1.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.DefaultOptions;

import java.io.File;
import java.io.RandomAccessFile;

public class JExpressWizard implements JExpressConstants {

  /**
   * Gates console output and stack traces only; messages still reach the Interaction log when it
   * is false.
   */
  private static boolean debugging = false;

  private static String lookAndFeel = null;

  /**
   * Instance state handed to the Interaction in launch before startInteraction is called.
   */
  private File semaphore = null;

  private javax.swing.Popup popupWindow;

  public static void main(String args[]) {
    
    boolean ok = true;
    
    System.getProperties().setProperty("swing.aatext", "true");

    // Use the system proxy settings
    System.setProperty("java.net.useSystemProxies", "true");
    
    initLog();

    debug("starting JExpressWizard");
    
    try {

      DefaultOptions options = new DefaultOptions();
      File settingsDir = new File(DataFiles.getDataDir(), "config");
      File jexPrefsFile = new File(settingsDir, "jex.developer");
      options.setDefaultOptionsFilename(jexPrefsFile.getPath());
      options.load();
      
      // Because "" is the default, a missing key and an empty value both fall back to the older
      // key.
      String optionsFilename = options.getProperty("currentProjectDirectory", "");
      if (optionsFilename==null || optionsFilename.length()<=0) {
        // Fall back to the old property key
        optionsFilename = options.getProperty("currentProjectFilename", "");
      }
      debug("current project filename: " + optionsFilename);
      
      // The constructor calls initLog again, and since it has no guard, logging is started a
      // second time and errors.log is removed again.
      JExpressWizard jexInterface = new JExpressWizard();
      ok = jexInterface.launch(optionsFilename, options);
      
    } catch (Exception e) {
      debug(e);
      UserNotices alert = new UserNotices();
      UserNotices.setShowIcons(false);
      alert.awtNoteError("Unexpected startup error: " + e.getMessage());
      logStartupError("Unexpected startup error: ", e);
      ok = false;
    }
    
    if (ok) {
      debug("launched successfully");
    } else {
      debug("exiting with an error");
      System.exit(-1);
    }
  }

  public JExpressWizard() {
    initLog();
  }

  public boolean launch(String currentProject, DefaultOptions options) {

    boolean ok = true;

    debug("starting JExpressWizard");
    
    try {
      debug("current project: " + currentProject);
      debug("about to start Interaction");
      // 2 is the wizard interaction mode
      Interaction jexWizard = new Interaction(2, lookAndFeel, options);
      JexProject jexProject = new JexProject();
      // An undefined project is not an error here; the wizard starts without an options file.
      boolean projectDefined = jexProject.setCurrentProject(currentProject);
      if (projectDefined) {
        jexWizard.getBuild().setOptionsFilename(jexProject.getOptionsFilename());
      } else {
        debug("no options defined");
      }
      jexWizard.setSemaphore(semaphore);

      debug("disabling the maximize button");
      jexWizard.setResizable(false);
      jexWizard.setPopupWindow(popupWindow);
      jexWizard.startInteraction();

    } catch (Exception e) {
      debug(e);
      logStartupError("Unexpected startup error: ", e);
      ok = false;
    }

    return ok;
  }

  public void setSemaphore(File f) {
    semaphore = f;
  }

  public void setPopupWindow(javax.swing.Popup popup) {
    popupWindow = popup;
  }

  /**
   * Sets the log directory to the data directory, removes errors.log and starts Interaction
   * logging on every call.
   */
  protected static void initLog() {
    Log.setLogDir(DataFiles.getDataDir().getPath());
    cleanLog("errors.log", false);

    Interaction.startLogging();
    Interaction.log("starting wizard");
  }

  /**
   * Deletes the file if it exists, resolved against the working directory, and optionally
   * recreates it empty; exceptions are swallowed.
   */
  private static void cleanLog(String filename, boolean create) {
    try {
      File log = new File(filename);
      if (log.exists()) {
        log.delete();
        if (create) {
          RandomAccessFile f = new RandomAccessFile(log, "rw");
          f.close();
        }
      } 
    } catch (Exception e) {
    }
  }

  /**
   * Always writes to the Interaction error log, and to stdout only when debugging is on.
   */
  private static void logStartupError(String msg) {
    Interaction.logError(msg);
    if (debugging) {
      System.out.println("Error: " + msg);
    }
  }

  /**
   * Appends the throwable's toString after ": " and delegates to the one-argument form.
   */
  private static void logStartupError(String msg, Throwable t) {
    msg = msg + ": " + t;
    logStartupError(msg);
  }

  /**
   * Stack traces are printed only when debugging is on; otherwise the exception leaves no trace
   * here.
   */
  private static void debug(Exception e) {
    if (debugging) {
      e.printStackTrace();
    }
  }

  private static void debug(Throwable t) {
    if (debugging) {
      t.printStackTrace();
    }
  }

  /**
   * Messages always reach the Interaction log, and are echoed to stdout only when debugging.
   */
  private static void debug(String msg) {
    Interaction.log(msg);
    if (debugging) {
      System.out.println(msg);
    }
  }

  private static void exitWithError() {
    debug("exiting with an error");
    System.exit(-1);
  }

}
