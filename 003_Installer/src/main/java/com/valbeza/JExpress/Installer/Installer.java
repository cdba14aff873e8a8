/*
 * Holds the installer's configuration, window and logs, and shuts the installer down. setUp must
 * run first: it stores the property list, opens the installer log, reads the silent flag,
 * publishes this object through a static field, sets up the GUI and copies license values into the
 * properties. Most other methods read or write those shared properties, pass calls to
 * InstallerGUI, or load files and resources through FileSystem with logging around them. Licensing
 * goes through CopyCheqAPI: a successful "start" sets installationStarted, and the exit thread
 * later reads that flag to send "stop". exit hides the window and hands shutdown to a background
 * thread that ends the JVM.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.copycheq.CopyCheqAPI;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarFile;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsCommands;
import com.valbeza.ui.Marquee;
import com.valbeza.ui.NoteDialog;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.PropertyList;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JPanel;

/**
 * Implements the two constant interfaces so that their names, such as the default colours, can be
 * used without a prefix.
 */
public final class Installer
        implements InstallPropertyNames, JExpressConstants
{
    /**
     * Name passed to Log when setUp opens the installer log.
     */
    private static final String InstallerLog = "installer";
    
    /**
     * Created in the constructor, so every GUI method below can call it even before setUp runs.
     */
    private InstallerGUI gui = null;
    
    /**
     * Read once in setUp and used by setUp's error handling; fatalError reads the property again
     * instead, so a later change through makeInstallerSilent is seen there.
     */
    private boolean silentInstall = false;
    
    /**
     * Cache for installerCreatedBy; null until that method first runs.
     */
    private String installedBy = null;
    
    /**
     * Shared configuration; stays null until setUp, and the property helpers check for that.
     */
    private PropertyList properties = null;
    
    /**
     * Decides whether deleteTemporaryFiles also tries to remove the temp directory itself.
     */
    private boolean createdTempDir = false;
    
    /**
     * Cache for the no-argument getImageFilename.
     */
    private String installImageFilename = null;
    
    
    private static final boolean debugging = false;
    
    /**
     * Static, so the exit thread can stop the same log that setUp opened; log() writes nothing
     * while it is null.
     */
    private static Log log = null;
    
    
    /**
     * Set in setUp and returned by getInstaller; null before setUp.
     */
    private static Installer installer;
    
    
    /**
     * Only the GUI is built here; properties and logs wait for setUp.
     */
    public Installer()
    {
        gui = new InstallerGUI();
    }
    
    /**
     * Returns true only if every step finishes; any Throwable, including a missing class, is
     * caught, logged and turned into false.
     */
    protected boolean setUp(PropertyList propertyList)
    {
        boolean ok = false;
        try {
            // Assigned first so that the property reads and setProperty calls later in this method
            // have a list to use.
            this.properties = propertyList;
            
            // Open the install log
            log = new Log(InstallerLog);
            // The log is opened before any other step so that the steps below, and any failure
            // they hit, are recorded.
            log("set up Installer");
            
            // Configure the installer
            silentInstall = properties.getBooleanProperty("silentInstall", false);
            
            // Published before gui.setUp so the GUI gets the fully assigned object and
            // getInstaller no longer returns null.
            installer = this;
            gui.setUp(installer);
            log("Configured the installer");
            
            // Log the initial settings
            logInitialSettings();
            
            // CopyCheq setup
            configCopyCheq();
            
            ok = true;
        } catch (Throwable t) {
            // If the failure happens before silentInstall is read, the flag is still false and a
            // dialog is shown even for a silent install.
            if (t instanceof NoClassDefFoundError) {
                if (silentInstall) {
                    System.out.println("Missing class. See errors.log for more details");
                } else {
                    new UserNotices().awtNoteError("Missing class. See errors.log for more details");
                }
                logError(t);
            } else {
                if (!silentInstall) {
                    new UserNotices().awtNoteError("Unable to start installer. See errors.log for more details");
                }
                logError(t);
            }
        }
        return ok;
    }
    
    /**
     * Reads showFrame with a default of true, so the frame is shown unless the property turns it
     * off.
     */
    protected void configFrame() {
        gui.configFrame(getBooleanProperty("showFrame", true));
        log("installer gui thread launched");
    }
    
    
    
    
    
    protected static Installer getInstaller() {
        return installer;
    }
    
    protected PropertyList getPropertyList() {
        return properties;
    }
    
    /**
     * Missing names give an empty string, never null, so callers can test length() directly.
     */
    protected String getProperty(String name) {
        return getProperty(name, "");
    }
    
    /**
     * Also gives the default when setUp has not run yet.
     */
    protected String getProperty(String name, String defaultValue) {
        String result = defaultValue;
        if (properties != null) {
            result = properties.getProperty(name, defaultValue);
        }
        return result;
    }
    
    protected boolean getBooleanProperty(String name, boolean defaultValue) {
        boolean result = defaultValue;
        if (properties != null) {
            result = properties.getBooleanProperty(name, defaultValue);
        }
        return result;
    }
    
    /**
     * Gives -1 both when the property is missing and when no property list is set.
     */
    protected int getIntProperty(String name) {
        int result = -1;
        if (properties != null) {
            result = properties.getIntProperty(name, -1);
        }
        return result;
    }
    
    /**
     * Before setUp the value is dropped and only logged.
     */
    protected void setProperty(String name, String value) {
        if (properties != null) {
            properties.setProperty(name, value);
        } else {
            log("unable to set " + name + " to " + value);
        }
    }
    
    protected void setBooleanProperty(String name, boolean value) {
        if (properties != null) {
            properties.setBooleanProperty(name, value);
        } else {
            log("unable to set " + name + " to " + value);
        }
    }
    
    protected JPanel getInstallerPanel() {
        return gui.getInstallerPanel();
    }
    
    protected JPanel getMainPanel() {
        return gui.getMainPanel();
    }
    
    protected JPanel getLogoPanel() {
        return gui.getLogoPanel();
    }
    
    protected JPanel getWizardPanel() {
        return gui.getWizardPanel();
    }
    
    protected Box getWizardBox() {
        return gui.getWizardBox();
    }
    
    protected Marquee getMarquee() {
        return gui.getMarquee();
    }
    
    protected void updateMarquee(Marquee marquee) {
        gui.updateMarquee(marquee);
    }
    
    protected void repackWindow() {
        gui.repackWindow();
    }
    
    protected boolean isOpaque() {
        return gui.isOpaque();
    }
    
    protected void setVisible(boolean state) {
        gui.setVisible(state);
    }
    
    // Makes the installer silent when an application directory is already configured
    protected boolean makeInstallerSilent() {
        // Returns true only when applicationDirectory is non-empty; in that case it also forces
        // silentInstall on. With an empty directory an existing silentInstall value is left as it
        // is, so the logged state can be true while this returns false.
        boolean result = false;
        String applicationDirectory = getProperty("applicationDirectory");
        if ((applicationDirectory != null) && (applicationDirectory.length() > 0)) {
            result = true;
            properties.setBooleanProperty("silentInstall", result);
            log("silent installation to " + applicationDirectory);
        }
        boolean isSilent = properties.getBooleanProperty("silentInstall", false);
        log("made installer silent: " + isSilent);
        return result;
    }
    
    /**
     * Writes the current properties to jex.control in the working directory; returns true only if
     * both save and close succeed, and any failure is logged.
     */
    protected boolean savePropertyList() {
        boolean result = false;
        try {
            FileOutputStream out = new FileOutputStream("jex.control");
            properties.save(out, "JExpress Installation Properties");
            out.close();
            result = true;
        } catch (Exception ex) {
            logException(this, "Unable to save options to jex.control", ex);
        }
        return result;
    }
    
    
    
    
    /**
     * A password is required exactly when a non-empty digest is configured.
     */
    protected boolean passwordRequired() {
        return getProperty("installPasswordDigest", "").length() > 0;
    }
    
    protected boolean fileSpecified(String propertyName) {
        return getProperty(propertyName, "").length() > 0;
    }
    
    /**
     * The Boolean(String) constructor yields true only for "true" in any case, so a missing or
     * empty property gives false.
     */
    protected boolean multipleFileGroups() {
        return new Boolean(getProperty("multipleFileGroups"));
    }
    
    /**
     * Unlike the other flags, an empty or missing value counts as true, so a single install type
     * is assumed unless stated otherwise.
     */
    protected boolean singleInstallType() {
        Boolean result;
        String value = getProperty("singleInstallType", "");
        if ((value != null) && (value.length() > 0)) {
            result = new Boolean(value);
        } else {
            result = new Boolean("true");
        }
        return result;
    }
    
    /**
     * An empty value defaults to false; any text other than "true" in any case is also false.
     */
    protected boolean multipleInstallTypes() {
        Boolean result;
        String value = getProperty("multipleInstallTypes", "");
        if ((value != null) && (value.length() > 0)) {
            result = new Boolean(value);
        } else {
            result = new Boolean("false");
        }
        return result;
    }
    
    protected boolean multipleComponents() {
        Boolean result;
        String value = getProperty("multipleComponents", "");
        if ((value != null) && (value.length() > 0)) {
            result = new Boolean(value);
        } else {
            result = new Boolean("false");
        }
        return result;
    }
    
    protected boolean isServlet() {
        return new Boolean(getProperty("isServlet"));
    }
    
    /**
     * Built once and cached; the trial check runs only on the first call, and that check also
     * records TrialCopy in the properties.
     */
    protected String installerCreatedBy() {
        if (installedBy == null) {
            installedBy = "JExpress";
            if (trialCopy()) {
                installedBy += " (Unlicensed Copy)";
            }
            installedBy += " from vendor.example";
            log("installer created with: " + installedBy);
        }
        return installedBy;
    }
    
    protected boolean getResourceAsFile(String resourceName) {
        return getResourceAsFile(resourceName, null);
    }
    
    /**
     * Any exception is logged and reported as false, so callers only need the boolean.
     */
    protected boolean getResourceAsFile(String resourceName, String filename) {
        boolean result = false;
        try {
            result = FileSystem.getResourceAsFile(resourceName, filename);
            if (result) {
                log("gotResourceAsFile " + resourceName + " in " + filename);
            } else {
                log("unable to getResourceAsFile " + resourceName + " in " + filename);
            }
        } catch (Exception e) {
            logError(e);
        }
        return result;
    }
    
    protected boolean getFile(String filename) {
        boolean result = false;
        log("Loading " + filename);
        try {
            result = FileSystem.getFile(filename);
        } catch (Exception ex) {
            logException(this, "Unable to get file", ex);
        }
        return result;
    }
    
    /**
     * A null stream throws NullPointerException instead of returning false. After any failed copy
     * the target file is deleted so a partly written file is not left behind.
     */
    protected boolean getFile(String filename, InputStream in) {
        boolean result = false;
        if (in != null) {
            log("Loading " + filename);
            try {
                result = com.valbeza.io.FileSystem.getFile(filename, in);
            } catch (Exception ex) {
                logException(this, "Unable to get " + filename + " from inputStream", ex);
            }
            if (!result) {
                String logMessage = "Unable to load " + filename;
                log(logMessage);
                logError(logMessage);
                // delete the file since it may be incomplete or incorrect
                File file = new File(filename);
                try {
                    file.delete();
                } catch (Exception e) {
                    logError(e.getMessage());
                }
            }
        } else {
            throw new NullPointerException();
        }
        return result;
    }
    
    /**
     * Unlike the other loaders this one lets exceptions pass to the caller; it only logs whether a
     * stream came back.
     */
    protected InputStream getFileStream(String filename)
            throws Exception
    {
        InputStream in = null;
        log("Getting file stream: " + filename);
        in = FileSystem.getFileStream(filename);
        log("getFileStream: success: " + (in != null));
        return in;
    }
    
    protected InputStream getResourceAsStream(String filename) {
        return FileSystem.getResourceAsStream(filename);
    }
    
    /**
     * The order of replacements matters. On Windows, "C|/tools/x.jar:lib/y.jar" becomes
     * "C|/tools/x.jar;lib/y.jar", then "C|\tools\x.jar;lib\y.jar", and finally
     * "C:\tools\x.jar;lib\y.jar": the '|' lets a drive colon survive the earlier swap of ':' into
     * the path separator.
     */
    protected String getUserClasspath() {
        return getProperty("installUserClasspath", "")
                .replace(':', File.pathSeparatorChar)
                .replace(';', File.pathSeparatorChar)
                .replace('\\', File.separatorChar)
                .replace('/', File.separatorChar)
                .replace('|', ':');
    }
    
    /**
     * Uses the path from TempFiles for this name; if nothing is there yet, the resource with the
     * same name is copied to that path. Returns whether the file exists afterwards.
     */
    protected boolean extractFile(String propertyName) {
        File file = TempFiles.getFile(propertyName);
        boolean result = file.exists();
        if (!result) {
            String message = propertyName + " does not already exist. Trying to get resource";
            log(message);
            String resourceName = propertyName;
            result = getResourceAsFile(resourceName, file.getPath());
        }
        return result;
    }
    
    protected boolean showInstallButtonOnDirectoryPanel() {
        return gui.showInstallButtonOnDirectoryPanel();
    }
    
    // Get the default directory where the installer started
    protected String getStartDirectory() {
        // Falls back to "." when the property is missing.
        return properties.getProperty("startDirectory", ".");
    }
    
    protected String getTempDirectory() {
        return properties.getProperty("tempDirectory", "");
    }
    
    protected String getLanguage() {
        return Localize.strings().getLanguage();
    }
    
    protected void setInvisible() {
        gui.setInvisible();
    }
    
    /**
     * The window is hidden at once, while shutdown runs on its own thread so the caller is not
     * blocked by cleanup.
     */
    protected void exit() {
        log("Exiting");
        setInvisible();
        new ExitThread().start();
    }
    
    /**
     * A silent install only logs the message; otherwise an error dialog is built with the
     * configured colours. Either way exit() follows, so the installer always ends after this call.
     */
    protected void fatalError(String message) {
        if (getBooleanProperty("silentInstall", false)) {
            log("fatal error: " + message);
        } else {
            // not silent, so put up the error dialog
            List msgList = new Vector();
            msgList.add(message);
            NoteDialog dialog = new NoteDialog();
            dialog.setNote(msgList);
            dialog.setIconName("error-valbeza.png");
            dialog.setOkLabel("OK");
            dialog.setColors(getTextColor(), getBackgroundColor());
            dialog.createPanel();
            dialog.setVisible(true);
        }
        exit();
    }
    
    
    /**
     * Only a non-null name is cached, so while the property is empty the lookup is repeated on
     * each call.
     */
    protected String getImageFilename() {
        if (installImageFilename == null) {
            installImageFilename = getImageFilename("installImageFilename");
        }
        return installImageFilename;
    }
    
    /**
     * Returns only the last name part. For example, "images\logo.png" on a '/' system becomes
     * "images/logo.png" and then "logo.png"; empty or missing values give null.
     */
    protected String getImageFilename(String filenameProperty) {
        String name = null;
        String fullPath = getProperty(filenameProperty);
        if ((fullPath != null) && (fullPath.length() > 0)) {
            fullPath = fullPath.trim().replace('\\', File.separatorChar).replace('/', File.separatorChar);
            name = new File(fullPath).getName();
            log(filenameProperty + ": " + name);
        }
        
        return name;
    }
    
    /**
     * Returns null when no textColor is set, so callers can tell "not configured" apart from a
     * real colour; the constant default is passed to getIntProperty in case the value cannot be
     * read as an int.
     */
    protected Color getTextColor() {
        Color color = null;
        if (getPropertyList().getProperty("textColor") != null) {
            color = new Color(getPropertyList().getIntProperty("textColor", DefaultTextColor.getRGB()));
        }
        return color;
    }
    
    /**
     * Same pattern as getTextColor: null when the property is missing.
     */
    protected Color getBackgroundColor() {
        Color color = null;
        if (getPropertyList().getProperty("backgroundColor") != null) {
            color = new Color(getPropertyList().getIntProperty("backgroundColor", DefaultBackgroundColor.getRGB()));
        }
        return color;
    }
    
    /**
     * Same pattern: null unless progressBarColor is set.
     */
    protected Color getProgressBarColor() {
        Color color = null;
        if (getPropertyList().getProperty("progressBarColor") != null) {
            color = new Color(getPropertyList().getIntProperty("progressBarColor", DefaultProgressBarColor.getRGB()));
        }
        return color;
    }
    
    
    
    //
    // Log
    //
    
    protected void log(String logMessage) {
        // Each message is flushed at once so the log is up to date even if the process ends early;
        // nothing is written before setUp opens the log.
        if (log != null) {
            log.write(logMessage);
            log.flush();
        }
        debug(logMessage);
    }
    
    /**
     * A null exception is ignored; otherwise it goes to both the installer log and the error log
     * when each exists.
     */
    protected void logError(Exception e) {
        if (e != null) {
            if (log != null) {
                log.write(e);
                log.flush();
            }
            if (ErrorLog.getLog() != null) {
                ErrorLog.getLog().write(e);
                ErrorLog.getLog().flush();
            }
            debug(e);
        }
    }
    
    /**
     * Same routing as the Exception overload, widened to take errors such as NoClassDefFoundError
     * from setUp.
     */
    protected void logError(Throwable t) {
        if (t != null) {
            if (log != null) {
                log.write(t);
                log.flush();
            }
            if (ErrorLog.getLog() != null) {
                ErrorLog.getLog().write(t);
                ErrorLog.getLog().flush();
            }
            debug(t);
        }
    }
    
    /**
     * Writes only to the error log, with an "Error: " prefix and without a flush; the installer
     * log does not get this message.
     */
    protected void logError(String logMessage) {
        if (ErrorLog.getLog() != null) {
            ErrorLog.getLog().write("Error: " + logMessage);
        }
        debug(logMessage);
    }
    
    /**
     * The full exception goes to the error log first, then the short message goes through
     * logError(String).
     */
    protected void logException(Object obj, String shortMessage, Exception e) {
        if (ErrorLog.getLog() != null) {
            ErrorLog.getLog().write(e);
            ErrorLog.getLog().flush();
        }
        if (shortMessage != null) {
            logError(shortMessage);
        }
    }
    
    protected void logException(Object obj, String shortMessage, Throwable t) {
        if (ErrorLog.getLog() != null) {
            ErrorLog.getLog().write(t);
            ErrorLog.getLog().flush();
        }
        if (shortMessage != null) {
            logError(shortMessage);
        }
    }
    
    
    /**
     * Empty, so log() and logError() route through it without effect.
     */
    protected void debug(String message) {
    }
    
    
    
    /**
     * Runs the shutdown steps in order and ends the JVM with status 0.
     */
    private class ExitThread extends Thread {
        
        @Override
        public void run() {
            // Report to CopyCheq that the installer has stopped
            if (getBooleanProperty("checkLicenseDuringInstall", false)
                    && getBooleanProperty("installationStarted", false)) {
                // "stop" is sent only when license checks are on and a "start" succeeded, because
                // copyCheqActionOk sets installationStarted only on success.
                copyCheqActionOk("stop");
            }
            
            // Stop the logging (no more errors after this gets reported)
            ErrorLog.getLog().stopLogging();
            // Written to the installer log, which is still open at this point; it is stopped right
            // after.
            log("done");
            
            // The log is stopped before temp files are deleted and logs are copied, so nothing is
            // still writing to it during those steps.
            Installer.log.stopLogging();
            
            // Do cleanup
            deleteTemporaryFiles();
            
            // Copy the logs to the start directory
            JExpressInstaller.copyLogsToStartDir(getTempDirectory(), getStartDirectory());
            
            // Free the GUI resources
            if (gui != null) {
                gui.freeResources();
            }
            
            //
            // And finally, exit
            //
            System.exit(0);
        }
        
    }
    
    
    //
    // CopyCheq
    //
    
    protected boolean copyCheqActionOk(String action) {
        // Fills the license API from the properties, then runs the named action. "start" also
        // sends the JVM version and default language and stores the result in installationStarted;
        // "stop" ends the run; any other action gives false. On any false result the API's last
        // error is saved through setLastCopyCheqError. Exceptions are logged and give false.
        boolean ok = false;
        try {
            CopyCheqAPI api = new CopyCheqAPI();
            api.setAccountName(getPropertyList().getProperty("icenseAccount", ""));
            api.setProductName(getPropertyList().getProperty("licenseProduct", ""));
            api.setLicenseName(getPropertyList().getProperty("licenseName", ""));
            api.setLicenseRight(getPropertyList().getProperty("licenseRight", ""));
            api.setPrimaryContact(getPropertyList().getProperty("licensePrimaryContact", ""));
            api.setIdCode(getPropertyList().getProperty("licenseIdCode", ""));
            
            api.setProxyHost(getPropertyList().getProperty("proxyHost", ""));
            api.setProxyPort(getPropertyList().getIntProperty("proxyPort"));
            api.setProxyUsername(getPropertyList().getProperty("proxyUserName", ""));
            api.setProxyPassword(getPropertyList().getProperty("proxyPassword", ""));
            
            String packageVersion = getPropertyList().getProperty("packageVersion");
            // The version is set only when it has non-blank text, and it is trimmed first.
            if ((packageVersion != null) && (packageVersion.trim().length() > 0)) {
                api.setProductVersion(packageVersion.trim());
            }
            
            if (action.equalsIgnoreCase("start")) {
                api.setExtraData("jvm", JRE.getJavaVersion());
                api.setExtraData("language", Locale.getDefault().getLanguage());
                log("checking if ok to run");
                ok = api.startRunning();
                log("ok to start: " + ok);
                setBooleanProperty("installationStarted", ok);
            } else if (action.equalsIgnoreCase("stop")) {
                log("stopping installer");
                ok = api.stopRunning();
                log("installer stopped: " + ok);
            } else {
                log("unknown action: " + action);
                ok = false;
            }
            if (!ok) {
                setLastCopyCheqError(api.getLastErrorMessage());
            }
        } catch (Exception e) {
            ok = false;
            logError(e);
        }
        
        return ok;
    }
    
    /**
     * True only when this is a trial copy and the trimmed account, product and license name all
     * equal the fixed guest values; any exception gives false.
     */
    protected boolean isTrialCopyCheqAccount() {
        boolean result = false;
        try {
            if (trialCopy()) {
                String account = "QzxQzxLicenseAccount                                                                                                  ".trim();
                String product = "QzxQzxLicenseProduct                                                                                                                                                                                                       ".trim();
                String name = "QzxQzxLicenseName                                                                                                                                                                                                             ".trim();
                result = (account.equals("CopyCheq Guest") && product.equals("CopyCheq Guest Product") && name.equals("Trial"));
            }
        } catch (Exception e) {
            result = false;
            log(e.getMessage());
        }
        return result;
    }

    /**
     * Returns null unless the trial guest check passes and the trimmed text does not start with
     * "Qzx".
     */
    protected String getLicenseEmail() {
        String result = null;
        try {
            // Only returns a value for the trial account
            if (isTrialCopyCheqAccount()) {
                String name = "QzxQzxLicenseEmail                                                                                                  ".trim();
                if (!name.startsWith("Qzx")) {
                    result = name;
                }
            }
        } catch (Exception e) {
            result = null;
            log(e.getMessage());
        }
        return result;
    }

    /**
     * Same rule as getLicenseEmail, but the prefix it tests is "Qz".
     */
    protected String getLicenseID() {
        String result = null;
        try {
            // Only returns a value for the trial account
            if (isTrialCopyCheqAccount()) {
                String name = "QzxQzxLicenseID                                                                                                                                                                                                       ".trim();
                if (!name.startsWith("Qz")) {
                    result = name;
                }
            }
        } catch (Exception e) {
            result = null;
            log(e.getMessage());
        }
        return result;
    }
    
    
    
    
    //
    // Private methods
    //
    
    private void configCopyCheq() {
        // Fixed-width license placeholders, trimmed before use
        String line1 = "QzxQzxLicenseAccount                                                                                                  ";
        // Each fixed-width string is trimmed and stored under its license property, where
        // copyCheqActionOk later reads it.
        String line2 = "QzxQzxLicenseProduct                                                                                                                                                                                                       ";
        String line3 = "QzxQzxLicenseName                                                                                                                                                                                                             ";
        String line4 = "QzxQzxLicenseRight                                                                                                  ";
        String line5 = "QzxQzxLicenseAppRight                                                                                                  ";
        
        String accountName = line1.trim();
        String productName = line2.trim();
        String licenseName = line3.trim();
        String licenseRight = line4.trim();
        String appRight = line5.trim();
        
        setProperty("icenseAccount", accountName);
        setProperty("licenseProduct", productName);
        setProperty("licenseName", licenseName);
        setProperty("licenseRight", licenseRight);
        setProperty("licenseAppRight", appRight);
    }
    
    /**
     * Returns null when the version is missing or when no property list is set, since the
     * exception from the read is swallowed.
     */
    private String getCurrentVersion() {
        String version = null;
        try {
            version = properties.getProperty("packageVersion");
        } catch (Exception e) {
            // no problem
        }
        return version;
    }
    
    /**
     * Uses an empty string for any missing system property; Windows adds processor architecture
     * and WOW64 lines.
     */
    private void logInitialSettings() {
        log("silentInstall: " + silentInstall);
        log("os name: " + System.getProperty("os.name", ""));
        log("os version: " + System.getProperty("os.version", ""));
        log("os arch: " + System.getProperty("os.arch", ""));
        log("java version: " + System.getProperty("java.version", ""));
        if (properties != null) {
            log("created: " + properties.getProperty("packageCreated", ""));
        }
        if (OS.isWindows()) {
            log("architecture: " + WindowsCommands.getProcessorArchitecture());
            log("wow: " + WindowsCommands.isWow64Process());
        }
    }
    
    /**
     * A null or empty message is stored as an empty licenseError and logged as "unknown error", so
     * the property is always set after a failure.
     */
    private void setLastCopyCheqError(String errorMessage) {
        if ((errorMessage != null) && (errorMessage.length() > 0)) {
            log(errorMessage);
        } else {
            errorMessage = "";
            log("unknown error");
        }
        setProperty("licenseError", errorMessage);
    }
    
    // Create empty log files in the temp directory for each log file found in the start directory
    private void createLogsInTempDir(String tempDirectory, String startDirectory) {
        // Does nothing when the temp directory is empty or equals the start directory, which would
        // otherwise create files over the originals.
        if ((tempDirectory != null) && (tempDirectory.length() > 0) && (!startDirectory.equals(tempDirectory))) {
            File startDir = new File(startDirectory);
            File tempDir = new File(tempDirectory);
            String startFiles[] = startDir.list();
            if ((startFiles != null) && (startFiles.length > 0)) {
                createLogsInTempDir(tempDir, startDir, startFiles);
            }
        }
    }
    
    /**
     * For each plain file ending in ".log" other than jinstall.log, creates an empty file of the
     * same name in the temp directory. A failure is logged and the loop goes on, yielding after
     * each file.
     */
    private void createLogsInTempDir(File tempDir, File startDir, String startFiles[]) {
        for (int i = 0; i < startFiles.length; i++) {
            String name = startFiles[i];
            File file = new File(startDir, name);
            if (!file.isDirectory()) {
                if (!name.equals("jinstall.log")) {
                    if (name.endsWith(".log")) {
                        File tempFile = new File(tempDir, name);
                        try {
                            FileSystem.createEmptyFile(tempFile);
                        } catch (Exception ex) {
                            logException(this, "Unable to copy log files", ex);
                        }
                        TimeSharer.yield();
                    }
                }
            }
        }
    }
    
    /**
     * TempFiles.delete() runs before the directory removal because File.delete() only removes an
     * empty directory.
     */
    private void deleteTemporaryFiles() {
        // Done before deleting, since delete() won't work on Windows if the file is open
        if (createdTempDir) {
            // For un-archiving installation files
            JarFile.addUnarchiveToTempFiles(getTempDirectory());
        }
        
        TempFiles.delete();
        
        if (createdTempDir) {
            File tempDir = new File(getTempDirectory());
            if (tempDir != null) {
                tempDir.delete();
            }
        }
    }
    
    /**
     * Treated as a trial copy when the custom before-wizard panel class name has the built-in
     * custom-class prefix; the result is also stored in TrialCopy on every call.
     */
    private boolean trialCopy() {
        String customBeforeClassName = getProperty("customBeforeInstallWizardPanelClass", "");
        boolean result = customBeforeClassName.startsWith("com.valbeza.JExpress.Installer.JExpressCustomClass");
        setBooleanProperty("TrialCopy", result);
        return result;
    }
    
    /**
     * True only when both files exist and their canonical paths match; an error from resolving a
     * path is logged and gives false.
     */
    private boolean theSameFile(File thisFile, File thatFile) {
        boolean result = false;
        try {
            result = ((thisFile.exists() && thatFile.exists()) && (thisFile.getCanonicalPath().equals(thatFile.getCanonicalPath())));
        } catch (Exception e) {
            logError(e);
        }
        return result;
    }
    
    /**
     * Empty, like the other debug hooks.
     */
    private void debug(Exception e)
    {
    }
    
    private void debug(Throwable t)
    {
    }
    
    
    /**
     * Has an empty body, so the stream is neither read nor closed.
     */
    private void debugShowStream(InputStream in) {
    }
    
    
    
}
