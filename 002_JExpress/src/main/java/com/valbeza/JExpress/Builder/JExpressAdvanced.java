/*
 * Starts the advanced builder, either as an interactive window or as an unattended build driven
 * from the command line. main sets Swing text antialiasing and system proxy use, and starts
 * logging. It parses any arguments into static fields, loads developer preferences from
 * config/jex.developer under the data directory, and, when not unattended, takes the project from
 * those preferences. launch resolves the project through JexProject and creates an Interaction,
 * which receives either the unattended settings or the look-and-feel and loaded options. The
 * setters write the same static fields, so they must run before launch, and a false result from
 * launch makes main exit with status -1.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.Log;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.DefaultOptions;

import java.io.File;
import java.io.RandomAccessFile;

public class JExpressAdvanced implements JExpressConstants {

  private static final boolean debugging = false;

  /**
   * Set either by parseArgs, as the first argument made absolute by currentProjectOk, or by main
   * from the saved preferences; main then hands it to launch.
   */
  private static String currentProject = null;
  /**
   * These settings are filled from command-line options or the setters and are read by launch only
   * in the unattended branch; lookAndFeel is read only in the interactive branch.
   */
  private static String version = null;
  private static String baseDir = null;
  private static String buildDir = null;
  private static String uploadDir = null;
  private static String updateUrl = null;
  private static String lookAndFeel = null;
  /**
   * Becomes true only when the first argument names an existing project directory; it picks the
   * launch branch and makes parseArgs reject unknown arguments.
   */
  private static boolean unattendedBuild = false;

  /**
   * Guards initLog so the call from main and the later one from the constructor set up logging and
   * clean errors.log only once.
   */
  private static boolean logsInited = false;
  
  /**
   * Instance state, unlike the static settings; launch passes it and popupWindow to the
   * Interaction only in the interactive branch.
   */
  private File semaphore = null;

  private javax.swing.Popup popupWindow;

  public static void main(String args[]) {
    boolean ok = true;
    
    System.getProperties().setProperty("swing.aatext", "true");
    
    // Use the system proxy settings
    System.setProperty("java.net.useSystemProxies", "true");

    initLog();

    debug("starting JExpressAdvanced");
    
    try {
      // With no arguments, unattendedBuild stays false and the saved project from the preferences
      // is used.
      if (args.length > 0) {
        ok = parseArgs(args);
      } else {
        debug("No args");
      }

      if (ok) {
        DefaultOptions options = new DefaultOptions();
        File settingsDir = new File(DataFiles.getDataDir(), "config");
        File jexPrefsFile = new File(settingsDir, "jex.developer");
        options.setDefaultOptionsFilename(jexPrefsFile.getPath());
        options.load();
        
        // Reaching this point without unattended mode means no project argument was accepted, so
        // the saved project directory replaces currentProject.
        if (!unattendedBuild) {
          // Use the saved project if no project was passed in.
          currentProject = options.getProperty("currentProjectDirectory", "");
          // getProperty is given "" as the default, so a missing key and an empty value are
          // treated alike and both fall back to the older key.
          if (currentProject==null || currentProject.length()<=0) {
            // Fall back to the old property key
            currentProject = options.getProperty("currentProjectFilename", "");
          }
          debug("current project filename: " + currentProject);
        }
        // The constructor calls initLog again, but logsInited turns that into a no-op.
        JExpressAdvanced jexInterface = new JExpressAdvanced();
        ok = jexInterface.launch(currentProject, options);
      }

    } catch (Exception e) {
      debug(e);
      // Startup errors are shown in an AWT dialog as well as logged, and ok=false makes main exit
      // with -1 below.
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

  public JExpressAdvanced() {
    initLog();
  }

  public boolean launch(String currentProject, DefaultOptions options) {
    boolean ok = true;

    debug("starting JExpressAdvanced");
    debug("current project: " + currentProject);
    try {

      JexProject jexProject = new JexProject();
      // The result decides the branch: an unattended build needs a defined project, while the
      // interactive window still opens without an options file.
      boolean projectDefined = jexProject.setCurrentProject(currentProject);

      if (unattendedBuild) {
        if (projectDefined) {
          debug("about to instantiate Interaction unattended");
          // 3 is the advanced interaction mode
          Interaction jexInteraction = new Interaction(3);
          // The project's options file and every unattended setting are handed over before
          // startInteraction begins the build.
          jexInteraction.getBuild().setOptionsFilename(jexProject.getOptionsFilename());
          jexInteraction.setUnattendedVersion(version);
          jexInteraction.setUnattendedBaseDir(baseDir);
          jexInteraction.setUnattendedBuildDir(buildDir);
          jexInteraction.setUnattendedUploadDir(uploadDir);
          jexInteraction.setUnattendedUpdateUrl(updateUrl);
          jexInteraction.setUnattendedBuild(unattendedBuild);
          debug("disabling the maximize button");
          jexInteraction.setResizable(false);
          debug("about to start interaction unattended");
          jexInteraction.startInteraction();
        } else {
          ok = false;
          // Without a project directory the unattended build can't run, so launch returns false
          // and main exits with -1.
          ErrorLog.getLog().write("Unattended project does not exist: " + currentProject ); // XX localize
          debug("no options defined");
        }
      } else { // start an interactive build
        debug("about to start interaction");
        // The interactive Interaction gets the -lf look-and-feel, which may be null, and the
        // preferences already loaded by main.
        Interaction jexInteraction = new Interaction(3, lookAndFeel, options);
        if (projectDefined) {
          jexInteraction.getBuild().setOptionsFilename(jexProject.getOptionsFilename());
        } else {
          debug("no options defined");
        }
        debug("disabling the maximize button");
        jexInteraction.setResizable(false);
        jexInteraction.startInteraction();
        jexInteraction.setSemaphore(semaphore);
        jexInteraction.setPopupWindow(popupWindow);
      }

    } catch (Exception e) {
      debug(e);
      logStartupError("Unexpected startup error: ", e);
      ok = false;
    }

    return ok;
  }
  
  /**
   * These setters assign static fields, so the values apply to every later launch in this JVM and
   * not only to this instance.
   */
  public void setVersion(String s) {
    version = s;
    debug("version: " + version);
  }
  
  public void setUnattendedBuild(boolean b) {
    unattendedBuild = b;
    debug("unattendedBuild: " + unattendedBuild);
  }
  
  public void setBuildDir(String s) {
    buildDir = s;
    debug("buildDir: " + buildDir);
  }
  
  public void setBaseDir(String s) {
    baseDir = s;
    debug("baseDir: " + baseDir);
  }
  
  public void setUploadDir(String s) {
    uploadDir = s;
    debug("uploadDir: " + uploadDir);
  }
  
  /**
   * The value is stored as updateUrl, the same field the -updateurl option fills.
   */
  public void setUpdateDir(String s) {
    updateUrl = s;
    debug("updateUrl: " + updateUrl);
  }
  
  public void setSemaphore(File f) {
    semaphore = f;
  }

  public void setPopupWindow(javax.swing.Popup popup) {
    popupWindow = popup;
  }

  /**
   * Reads a project name, which must come first and must not start with "-", and then option/value
   * pairs matched case-insensitively. For example, "proj -version 2.1 -builddir out" sets
   * currentProject to the absolute path of proj, unattended mode, version "2.1" and buildDir
   * "out". An option given last with no value fails its i+1 check and is treated as an unknown
   * argument. Returns false if the project is invalid or, in unattended mode, if an argument is
   * unknown.
   */
  private static boolean parseArgs(String args[]) {
    boolean ok = true;
    String nextArg;

    debug("arguments passed: " + args);
    
    int nextParam = 0;
    String firstArg = args[nextParam];
    if (!firstArg.startsWith("-")) {
      // project name passed in
      currentProject = firstArg;
      // A project that fails the check leaves unattendedBuild false and makes parseArgs return
      // false, so main never calls launch.
      ok = currentProjectOk(currentProject);
      if (ok) {
        // Have JExpressAdvanced run in unattended build mode
        unattendedBuild = true;
        debug("current project: " + currentProject);
      }
      nextParam++;
    }
    for (int i = nextParam; i < args.length; i++) {
      nextArg = args[i];
      debug("nextArg: " + nextArg);
      // The i+1 bound guarantees a value exists, and ++i consumes it so the value is not read as
      // the next option.
      if (nextArg.equalsIgnoreCase("-version") && (i+1 < args.length)) {
        version = args[++i];
        debug("version: " + version);
      } else if (nextArg.equalsIgnoreCase("-basedir") && (i+1 < args.length)) {
        baseDir = args[++i];
        debug("base dir: " + baseDir);
      } else if ((nextArg.equalsIgnoreCase("-buildir") || nextArg.equalsIgnoreCase("-builddir")) && (i+1 < args.length)) {
        buildDir = args[++i];
        debug("build dir: " + buildDir);
      } else if ((nextArg.equalsIgnoreCase("-uploadir") || nextArg.equalsIgnoreCase("-uploaddir")) && (i+1 < args.length)) {
        uploadDir = args[++i];
        debug("upload dir: " + uploadDir);
      } else if (nextArg.equalsIgnoreCase("-updateurl") && (i+1 < args.length)) {
        updateUrl = args[++i];
        debug("update url: " + updateUrl);
      } else if (nextArg.equalsIgnoreCase("-lf") && (i+1 < args.length)) {
        lookAndFeel = args[++i];
        debug("lookAndFeel: " + lookAndFeel);
      } else if (unattendedBuild) {
        ok = false;
        logStartupError("Invalid command line argument: " + nextArg);
        logStartupError("Project name must be passed before other arguments");
        break;
      } else {
        debug("Invalid command line argument: " + nextArg);
        debug("Project name must be passed before other arguments");
        UserNotices alert = new UserNotices();
        UserNotices.setShowIcons(false);
        alert.awtNoteError("Invalid command line argument: " + nextArg + " will be ignored.");
      }
    }

    return ok;
  }
  
  /**
   * Checks that the project argument names an existing directory and, as a side effect, rewrites
   * currentProject to a full path when only a bare name was given. An existing plain file is
   * rejected, and the message asks for an interactive start so that the file can be converted.
   */
  private static boolean currentProjectOk(String filename) {
    boolean ok = true;
    File projectDirectory = new File(filename);
    
    // Check for a partial pathname and set the full pathname when needed.
    if (projectDirectory.getParent()==null) {
      try {
        projectDirectory = new File(System.getProperty("user.dir", ""), filename);
        currentProject = projectDirectory.getPath();
      } catch (Exception e) {
        debug(e);
        ok = false;
        logStartupError("Invalid project: " + currentProject, e);
      }
    }
    
    if (projectDirectory.exists()) {
      
      if (projectDirectory.isDirectory()) {
        // project filename is ok
        
      } else {
        
        ok = false;
        logStartupError("Must start JExpress interactive so project file can automatically be converted to new format.");
      }
    } else {
      ok = false;
      logStartupError("Project doesn't exist: " + currentProject);
    }
    
    return ok;
  }

  /**
   * Points the log directory at the data directory, removes errors.log and starts Interaction
   * logging, once per JVM.
   */
  private static void initLog() {
    if (!logsInited) {
      logsInited = true;
      Log.setLogDir(DataFiles.getDataDir().getPath());
      cleanLog("errors.log", false);

      Interaction.startLogging();
      Interaction.log("starting advanced interface");
    }
  }

  /**
   * Deletes the named file if it exists and recreates it empty when create is true. The name is
   * resolved against the working directory, and any exception is swallowed, so cleanup never stops
   * startup.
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
   * Errors go to the Interaction error log and also to stderr, so an unattended command-line build
   * shows them on the console.
   */
  private static void logStartupError(String msg) {
    Interaction.logError(msg);
    System.err.println("Error: " + msg);
  }
  
  /**
   * Appends the exception's toString after ": " before logging it the same way.
   */
  private static void logStartupError(String msg, Exception e) {
    msg = msg + ": " + e;
    Interaction.logError(msg);
    System.err.println("Error: " + msg);
  }

  private static void logStartupError(String msg, Throwable t) {
    msg = msg + ": " + t;
    Interaction.logError(msg);
    System.err.println("Error: " + msg);
  }

  /**
   * Routes the exception to the Interaction log under a fixed "Start up error" label.
   */
  private static void debug(Exception e) {
    Interaction.logException("Start up error", e);
  }

  /**
   * Debug messages always go to the Interaction log, whatever the debugging flag is.
   */
  private static void debug(String msg) {
    Interaction.log(msg);
  }

}
