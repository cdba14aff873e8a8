package com.valbeza.JExpress.Uninstaller;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.runtime.OS;
import com.valbeza.ui.SwingWorker;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.PropertyList;

import java.awt.Color;
import java.io.File;

/**

 Uninstaller logic.

 */
public class Uninstaller implements UninstallPropertyNames, JExpressConstants {

    public static final String UninstallerLog = "uninstaller.log";
    private static boolean debugging = false;
    private static Uninstaller uninstaller = null;
    private static Log uninstallLog = null;
    private static boolean silentUninstall = false;
    private UninstallerGUI gui = null;
    private PropertyList properties;

    /** Creates an uninstaller that uses the specified properties. */
    public Uninstaller(PropertyList properties) {
        this.properties = properties;
        // A static field, so the most recently constructed Uninstaller decides silent mode for
        // setup's error messages.
        silentUninstall = this.properties.getBooleanProperty("silentUninstall", false);
    }

    /** Closes the Uninstaller. */
    public void exit() {
        exit(0);
    }

    /**

     Closes the Uninstaller.

     @param exitCode the exit code to return to the operating system, in case it's important.
     A value of zero means that the uninstaller exited normally. A negative value means it
     encountered an error, or was canceled before finishing the uninstall.
     */
    public void exit(int exitCode) {

        gui.setVisible(false);

        // create a trigger file on windows to signal that uninstalling finished
        if (OS.isWindows() && exitCode == 0) {
            String applicationDirectory = getPropertyList().getProperty("applicationDirectory", "");
            File file = new File(applicationDirectory, "__uninstall_done__");
            try {
                FileSystem.createEmptyFile(file);
            } catch (Exception e) {
                log("unable to create " + file.getPath());
            }
        }

        // Reached only if the trigger file step didn't throw; a failure to create the file is
        // caught and logged above.
        if (gui != null) {
            gui.freeResources();
        }

        // Never returns; shutDown ends the JVM.
        shutDown(exitCode);
    }

    /** Closes the Uninstaller. */
    public static void shutDown(int exitCode) {
        log("exiting uninstaller: " + exitCode);

        // Temporary files must be removed here, because System.exit ends the process right after.
        TempFiles.delete();

        // always exit with 0 on Mac OS X
        if (OS.isMacOsX()) {
            exitCode = 0;
        }

        System.exit(exitCode);
    }

    /** Returns the properties that the uninstaller uses to format itself. */
    public PropertyList getPropertyList() {
        return properties;
    }

    /** Gets the value of our properties for the specified key, or an empty string "" if there's no property. */
    public String getProperty(String key) {
        return getProperty(key, "");
    }

    /** Gets the value of our properties for the specified key, with the specified default value. */
    public String getProperty(String key, String defaultValue) {
        return getPropertyList().getProperty(key, defaultValue);
    }

    /** Gets the boolean property, or defaults if there's no such property. */
    public boolean getBooleanProperty(String key, boolean defaultValue) {
        return getPropertyList().getBooleanProperty(key, defaultValue);
    }

    /** Returns our text color property, or null if not set. */
    protected Color getTextColor() {
        Color color = null;
        if (getPropertyList().getProperty("textColor") != null) {
            // new Color(int) takes the low 24 bits as RGB with full alpha, e.g. 16711680
            // (0xFF0000) gives red. Returns null when the property is absent.
            color = new Color(getPropertyList().getIntProperty("textColor", DefaultTextColor.getRGB()));
        }
        return color;
    }

    /** Returns our background color property, or null if not set. */
    protected Color getBackgroundColor() {
        Color color = null;
        if (getPropertyList().getProperty("backgroundColor") != null) {
            color = new Color(getPropertyList().getIntProperty("backgroundColor", DefaultBackgroundColor.getRGB()));
        }
        return color;
    }

    /** Returns our progress bar color property, or null if not set. */
    protected Color getProgressBarColor() {
        Color color = null;
        if (getPropertyList().getProperty("progressBarColor") != null) {
            color = new Color(getPropertyList().getIntProperty("progressBarColor", DefaultProgressBarColor.getRGB()));
        }
        return color;
    }

    //
    // Logging
    //

    /** Writes the message to the uninstaller log file. */
    public static void log(String message) {
        // Only log() opens the log file; until it has been called once, logError writes only to
        // the error log.
        if (uninstallLog == null) {
            uninstallLog = new Log(UninstallerLog);
        }
        if (uninstallLog != null) {
            uninstallLog.write(message);
        }
        // Echoes to standard output only when the debugging flag is set.
        if (debugging) {
            System.out.println(message);
        }
    }

    /** Writes the message to the error log file. */
    public static void logError(String message) {
        if (uninstallLog != null) {
            uninstallLog.write(message);
        }
        ErrorLog.getLog().write(message);
        if (debugging) {
            System.out.println(message);
        }
    }

    /** Writes the exception message to the error log file. */
    public static void logError(Exception e) {
        if (uninstallLog != null) {
            uninstallLog.write(e);
        }
        ErrorLog.getLog().write(e);
        if (debugging) {
            System.out.println(e);
        }
    }

    /** Writes the exception message to the error log file. */
    public static void logError(Throwable t) {
        if (uninstallLog != null) {
            uninstallLog.write(t);
        }
        ErrorLog.getLog().write(t);
        if (debugging) {
            System.out.println(t);
        }
    }

    /** Writes the message and exception to the error log file. */
    public static void logError(String message, Exception e) {
        if (uninstallLog != null) {
            uninstallLog.write(message);
            uninstallLog.write(e);
        }
        ErrorLog.getLog().write(message);
        ErrorLog.getLog().write(e);
        if (debugging) {
            System.out.println(message);
            System.out.println(e);
        }
    }

    //
    // Swing Uninstaller Thread
    //

    /** Starts the uninstaller wizard in a SwingWorker thread. */
    protected void startUninstaller() {
        log("starting uninstaller thread");
        new UninstallSwingWorker().execute();
    }

    /** Completes initialization of the uninstaller object before we start the wizard. */
    protected boolean setup() {

        boolean success = false;

        try {

            // Makes this instance the one returned by getUninstaller().
            uninstaller =  this;

            success = true;

        } catch (Throwable t) {
            if (t instanceof java.lang.NoClassDefFoundError) {
                if (silentUninstall)
                    System.out.println("Missing class. See errors.log for more details");
                else
                    new UserNotices().awtNoteError("Missing class. See errors.log for more details");
                logError(t);
            } else {
                if (!silentUninstall)
                    new UserNotices().awtNoteError("Unable to start uninstaller. See errors.log for more details");
                logError(t);
            }
        }

        return success;
    }

    protected static Uninstaller getUninstaller() {
        return uninstaller;
    }

    /** Exits the uninstaller. */
    protected void closeUninstaller() {
        int exitValue = 0;
        try {
            // Exit code is 0 only when uninstallOk is true; a missing property or a failure
            // reading it gives -1.
            if (getPropertyList().getBooleanProperty("uninstallOk", false)) {
                exitValue = 0;
            } else {
                exitValue = -1;
            }
        } catch (Exception e) {
            exitValue = -1;
        }
        exit(exitValue);
    }

    /** SwingWorker that starts and runs the uninstaller. */
    private class UninstallSwingWorker extends SwingWorker {

        @Override
        public Object doInBackground() {
            // The GUI object is created here, and its frame is built afterwards in done().
            gui = new UninstallerGUI(Uninstaller.this);
            log("uninstaller gui instantiated");
            return new Object();
        }

        @Override
        public void done() {
            // showFrame defaults to true; false gives an undecorated frame.
            gui.initFrame(Uninstaller.this.getBooleanProperty("showFrame", true));
            log("uninstaller gui thread launched");
        }
    }
}
