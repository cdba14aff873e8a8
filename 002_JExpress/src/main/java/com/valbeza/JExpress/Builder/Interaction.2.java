package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.Log;
import com.valbeza.io.WarningLog;
import com.valbeza.lang.FieldAccess;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.ui.HelpProvider;
import com.valbeza.ui.LookAndFeel;
import com.valbeza.ui.RepackWindow;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.DefaultOptions;
import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Main builder window. It holds the option widgets for every panel, and its static methods route
 * messages to the diagnostic, error and warning logs.
 */
public class Interaction extends JFrame implements TextDisplayable, HelpProvider, FieldAccess, HelpUrls, JExpressConstants, InstallPropertyNames, UpdatePropertyNames {

    /**
     * Only quit() sets this, after the user agrees to leave without saving, and it is set before
     * exit() runs.
     */
    public boolean quitInteraction = false;
    /**
     * Records that a jex.log from an earlier run was found. startLogging sets it just before
     * deleting that file.
     */
    private static boolean jexLogExists = false;
    /**
     * Stays null until startLogging runs, and log calls before then are dropped.
     */
    private static Log diagnosticLog;

    protected Build build;

    protected MessageDisplay messageDisplay;
    protected boolean unattendedBuild = false;
    protected String unattendedVersion = null;
    protected String unattendedBaseDir = null;
    protected String unattendedBuildDir = null;
    protected String unattendedUploadDir = null;
    protected String unattendedUpdateUrl = null;

    /////////////////////////////////////////////////////////////////////////////////
    // Build panel
    /////////////////////////////////////////////////////////////////////////////////
    protected JPanel mainPanel;

    protected JRadioButton installerProject;
    protected JRadioButton jarFileOnly;

    protected JTextField localBuildDirectory;
    protected JCheckBox trackConversions;

    /////////////////////////////////////////////////////////////////////////////////
    // Select panel
    /////////////////////////////////////////////////////////////////////////////////
    protected JCheckBox installAsAdmin;
    protected JTextField basePath;
    protected JCheckBox findClassesAutomatically;
    protected JTextField uploadFtpDirectory;

    /////////////////////////////////////////////////////////////////////////////////
    // Layout panel
    /////////////////////////////////////////////////////////////////////////////////
    protected JRadioButton useIcons;
    protected JCheckBox showWelcomePanel;
    protected JCheckBox showFinalPanel;
    protected JCheckBox promptForInstallDir;
    protected JCheckBox abortIfErrorWithDefaultInstallDir;
    protected JCheckBox saveInstallEnvironment;
    protected JCheckBox checkPreVersion;
    protected JCheckBox autoDetectLanguage;
    protected JCheckBox showFrame;

    /////////////////////////////////////////////////////////////////////////////////
    // Install panel
    /////////////////////////////////////////////////////////////////////////////////
    protected JRadioButton wizardInstaller;
    protected JRadioButton clickFreeInstaller;
    protected JRadioButton silentInstaller;

    /////////////////////////////////////////////////////////////////////////////////
    // Update panel
    /////////////////////////////////////////////////////////////////////////////////
    protected JRadioButton autoupdateNever;

    protected JTextField downloadUrl;

    protected JRadioButton showOverallProgress;

    protected JCheckBox updateUpdater;
    protected JCheckBox deleteObsoleteFiles;

    protected JRadioButton wizardUpdater;
    protected JRadioButton clickFreeUpdater;
    protected JRadioButton silentUpdater;

    /////////////////////////////////////////////////////////////////////////////////
    // Uninstall panel
    /////////////////////////////////////////////////////////////////////////////////
    protected JCheckBox setConfirmUninstall;
    protected JRadioButton wizardUninstaller;
    protected JRadioButton clickFreeUninstaller;
    protected JRadioButton silentUninstaller;

    /////////////////////////////////////////////////////////////////////////////////
    // Test panel
    /////////////////////////////////////////////////////////////////////////////////
    protected JCheckBox createTestDesktopIcons;
    
    /////////////////////////////////////////////////////////////////////////////////
    // NextBuild panel
    /////////////////////////////////////////////////////////////////////////////////
    protected JButton buildButton;
    protected JButton buildNextButton;
    protected JButton testButton;
    protected JTextField packageVersion;

    /////////////////////////////////////////////////////////////////////////////////
    // Protect panel
    /////////////////////////////////////////////////////////////////////////////////
    protected JCheckBox checkLicenseDuringInstall;
    protected JCheckBox failIfNoLicenseServer;
    protected JTextField licenseAccount;
    protected JTextField licenseProduct;
    protected JTextField licenseName;
    protected JTextField licenseRight;
    protected JTextField licenseInstallRight;
    protected JTextField licenseUpdateRight;
    protected JTextField licenseAppRight;


    // These fields do not have properties - they are transient
    protected List projectTestDesktopIcons;
    private boolean wizardVersion;
    private boolean advancedVersion;
    private RecentProjects recentProjects = null;

    /**
     * Once true, checkUpdateStatus never asks the server again, so updatesOk holds the answer for
     * the rest of the session, even a false one.
     */
    private boolean checkedServerForUpdates = false;
    private boolean updatesOk = false;
    /**
     * While this is set, updatesActive does not call checkUpdateStatus itself and returns whatever
     * updatesOk holds at that moment.
     */
    private boolean checkingForUpdates = false;

    //////////////////////////////////////
    // WIZARD OR ADVANCED INTERFACE SELECTION
    private WizardInterface wizard = null;
    private AdvancedInterface advancedInterface = null;

    private File semaphore = null;
    // splashscreen
    private javax.swing.Popup popupWindow;

    /**
     * When null, showIcons returns false.
     */
    protected DefaultOptions defaults = null;


    public void setSemaphore(File semaphore) {
        this.semaphore = semaphore;
    }

    public void setPopupWindow(javax.swing.Popup popupWindow) {
        this.popupWindow = popupWindow;
        log("set popup window in Interaction");
    }

    /////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////
    //                                  SHOW/LOAD OPTIONS
    /////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////
    public void startLoadingOptions() {
        // The wait cursor started here is ended at the end of showLoadedOptions.
        startWaitCursor();

        // These stay disabled until showLoadedOptions runs. It re-enables build and next build,
        // and enables test only if installers have been built.
        buildButton.setEnabled(false);
        setNextBuildButtonEnabled(false);
        setTestButtonEnabled(false);

        updateUpdater.setSelected(false);
        deleteObsoleteFiles.setSelected(false);
        showOverallProgress.setSelected(true);

        useIcons.setSelected(false);
        saveInstallEnvironment.setSelected(false);
        installAsAdmin.setSelected(false);
        checkPreVersion.setSelected(false);
        trackConversions.setSelected(false);
        showFrame.setSelected(true);

        autoDetectLanguage.setSelected(true);
        promptForInstallDir.setSelected(true);
        abortIfErrorWithDefaultInstallDir.setSelected(false);

        showWelcomePanel.setSelected(true);
        showFinalPanel.setSelected(true);

        silentInstaller.setSelected(false);
        clickFreeInstaller.setSelected(false);
        wizardInstaller.setSelected(true);

        setConfirmUninstall.setSelected(true);
        wizardUninstaller.setSelected(true);
        clickFreeUninstaller.setSelected(false);
        silentUninstaller.setSelected(false);

        wizardUpdater.setSelected(true);
        clickFreeUpdater.setSelected(false);
        silentUpdater.setSelected(false);

        findClassesAutomatically.setSelected(false);

        createTestDesktopIcons.setSelected(true);
        // Each project load starts with a new, empty list of test desktop icons.
        projectTestDesktopIcons = new Vector();


        // Unregistered builds get trial license values. Registered builds clear all seven license
        // fields. The trial branch leaves the install, update and app right fields as they were.
        if (needsToRegister()) {
            checkLicenseDuringInstall.setSelected(false);
            failIfNoLicenseServer.setSelected(true);

            licenseAccount.setText("CopyCheq Guest");
            licenseProduct.setText("CopyCheq Guest Product");
            licenseName.setText("Trial");
            licenseRight.setText("Run");

            log("default check license true");
        }
        else {
            checkLicenseDuringInstall.setSelected(false);
            failIfNoLicenseServer.setSelected(false);

            licenseAccount.setText("");
            licenseName.setText("");
            licenseProduct.setText("");
            licenseRight.setText("");
            licenseInstallRight.setText("");
            licenseUpdateRight.setText("");
            licenseAppRight.setText("");

            log("default check license false");
        }

        log("startLoadingOptions");
    }

    /**
     * Copies the widget contents into the Build's options.
     */
    public void finishLoadingOptions() {
        readOptions();
        log("finishLoadingOptions");
    }

    //
    // Read fields into options
    //
    public void readOptions() {
        Build projectBuild = getBuild();
        projectBuild.readOptions();
    }

    /**
     * Order matters here. The loaded options are applied first, then any unattended values replace
     * them, then the dependent widgets are set from the radio buttons, and only then are the
     * buttons enabled.
     */
    public void showLoadedOptions() {
        log("showing loaded options");

        setNewOptions();
        log("new options set");

        messageDisplay.clear();

        /////////////////////////////
        // Add the unattended version
        if (unattendedVersion != null) {
            log("package version " + unattendedVersion);
            packageVersion.setText(unattendedVersion);
            getBuild().setOptionsVerion(unattendedVersion);
        }

        /////////////////////////////
        // Add the unattended basedir
        boolean adjustedBasedir = false;
        if (unattendedBaseDir != null) {
            String baseDirString = basePath.getText();
            log("project's baseDir " + baseDirString);
            // The field is rewritten only when the value differs. adjustBasedirFields still runs
            // whenever an unattended base dir was given, even if it equals the project's.
            if (!baseDirString.equals(unattendedBaseDir)) {
                basePath.setText(unattendedBaseDir);
                getBuild().setOptionsBaseDir(unattendedBaseDir);
                log("changing basedir to " + unattendedBaseDir);
            }
            adjustedBasedir = true;
        }
        if (adjustedBasedir) {
            log("adjusting base dir fields");
            getBuild().adjustBasedirFields();
        }

        /////////////////////////////
        // Add the unattended local build directory
        if (unattendedBuildDir != null) {
            log("setting localBuildDirectory to " + unattendedBuildDir);
            localBuildDirectory.setText(unattendedBuildDir);
        }

        /////////////////////////////
        // Add the unattended upload directory
        if (unattendedUploadDir != null) {
            log("setting upload directory to " + unattendedUploadDir);
            uploadFtpDirectory.setText(unattendedUploadDir);
        }

        /////////////////////////////
        // Add the unattended update url
        if (unattendedUpdateUrl != null) {
            log("setting update url to " + unattendedUpdateUrl);
            downloadUrl.setText(unattendedUpdateUrl);
        }

        // Calling the click handlers makes the dependent widgets match the loaded selection.
        // Wizard is the fallback when neither of the other buttons is selected.
        log("configuring buttons");
        if (clickFreeInstaller.isSelected()) {
            clickFreeInstallerButtonClicked();
        }
        else if (silentInstaller.isSelected()) {
            silentInstallerButtonClicked();
        }
        else {
            wizardInstallerButtonClicked();
        }
        if (clickFreeUninstaller.isSelected()) {
            clickFreeUninstallerButtonClicked();
        }
        else if (silentUninstaller.isSelected()) {
            silentUninstallerButtonClicked();
        }
        else {
            wizardUninstallerButtonClicked();
        }
        log("buttons configured");

        // The auto-update widgets are enabled unless "never" is selected.
        setAutoUpdateOptions(!autoupdateNever.isSelected());

        setCustomClassButtons();

        buildButton.setEnabled(true);
        setNextBuildButtonEnabled(true);

        if (installerProject.isSelected()) {
            if (localBuildDirectory.getText().length() > 0) {
                boolean built = false;
                // The project counts as built when <build dir>/installers has at least one entry,
                // file or directory. For example, build dir "out" is checked as "out/installers".
                File installers = new File(localBuildDirectory.getText(), "installers");
                if (installers.exists()) {
                    String[] installerNames = installers.list();
                    int numInstallers = installerNames.length;
                    built = (numInstallers > 0);
                }
                setTestButtonEnabled(built);
                // The hint is shown only on Windows, with the Elevate helpers absent and a test
                // icon present. testIconExists returns false in this class, so the hint needs a
                // subclass override to appear.
                if (built
                    && OS.isWindows()
                    && !okToTestOnSecureWindows()
                    && testIconExists()) {
                    messageDisplay.displayText("Use the Test installer icon on your desktop to test your project.");
                }
            }
            else {
                setTestButtonEnabled(false);
                messageDisplay.displayText("Click the Build button on the Build | Run panel before you can test your project.");
            }
        }
        else {
            setTestButtonEnabled(false);
            messageDisplay.displayText("The Test panel is only for 'Installer' projects.");
            // Any non-installer project that is not JAR-only is reported as a "subproject".
            String projectType = "subproject";
            if (jarFileOnly.isSelected()) {
                projectType= "JAR";
            }
            messageDisplay.displayText("You selected a '"+projectType+"' project type on the Build | Run panel.");
        }

        endWaitCursor();

        log("showed options");
    }


    /**
     * These unattended setters take effect only when called before showLoadedOptions. A null value
     * keeps the project's own value.
     */
    public void setUnattendedVersion(String version) {
        unattendedVersion = version;
        debug("unattended version: "+unattendedVersion);
    }

    public void setUnattendedBaseDir(String baseDir) {
        unattendedBaseDir = baseDir;
        debug("unattended base dir: "+unattendedBaseDir);
    }

    public void setUnattendedBuildDir(String dir) {
        unattendedBuildDir = dir;
        debug("unattended build dir: "+unattendedBuildDir);
    }

    public void setUnattendedUploadDir(String dir) {
        unattendedUploadDir = dir;
        debug("unattended upload dir: "+unattendedUploadDir);
    }

    public void setUnattendedUpdateUrl(String url) {
        unattendedUpdateUrl = url;
        debug("unattended update url: "+unattendedUpdateUrl);
    }

    /**
     * Runs the update check off the calling thread. run() locks this thread object.
     * checkUpdateStatus separately locks the Interaction.
     */
    private class CheckForUpdates extends Thread {
        public synchronized void run() {
            checkingForUpdates = true;

            checkUpdateStatus();

            checkingForUpdates = false;
        }
    }

    /**
     * Maps the current panel's name to a local manual page. A name not listed gives no url, and no
     * help is shown. The wizard interface must exist when isWizardVersion is true, and
     * advancedInterface must exist otherwise.
     */
    public void provideHelp() {
        String current = null;
        String url = null;
        if (isWizardVersion()) {
            current = wizard.getCurrentPanel().getName();
            if (current.equals("Welcome")) {
                url = "Manual/wizard/manbld1.html";
            }
            else if (current.equals("Install")) {
                url = "Manual/wizard/manbld4.html";
            }
            else if (current.equals("Layout")){
                url = "Manual/wizard/manbld15.html";
            }
            else if (current.equals("Select")) {
                url = "Manual/wizard/manbld2.html";
            }
            else if (current.equals("Launchers")) {
                url = "Manual/wizard/manbld10.html";
            }
            else if (current.equals("Auto Update")) {
                url = "Manual/wizard/manbld6.html";
            }
            else if (current.equals("Run")) {
                url = "Manual/wizard/manbld8.html";
            }
            else if (current.equals("Test")) {
                // The Test panel uses the messages page in both interfaces.
                url = "Manual/messages/messages.html";
            }
        }
        else {
            current = advancedInterface.getCurrentPanel().getName();
            if (current.equals("Welcome")) {
                url = "Manual/advanced/mandev1.html";
            }
            else if (current.equals("Install")) {
                url = "Manual/advanced/mandev4.html";
            }
            else if (current.equals("Layout")){
                url = "Manual/advanced/mandev15.html";
            }
            else if (current.equals("Select")) {
                url = "Manual/advanced/mandev2.html";
            }
            else if (current.equals("Launchers")) {
                url = "Manual/advanced/mandev10.html";
            }
            else if (current.equals("Copy Protection")) {
                url = "Manual/advanced/mandev19.html";
            }
            else if (current.equals("Upload")) {
                url = "Manual/advanced/mandev3.html";
            }
            else if (current.equals("Auto Update")) {
                url = "Manual/advanced/mandev6.html";
            }
            else if (current.equals("Customize")) {
                url = "Manual/advanced/mandev5.html";
            }
            else if (current.equals("JVM")) {
                url = "Manual/advanced/mandev16.html";
            }
            else if (current.equals("Organize")) {
                url = "Manual/advanced/mandev11.html";
            }
            else if (current.equals("Run")) {
                url = "Manual/advanced/mandev8.html";
            }
            else if (current.equals("Test")) {
                url = "Manual/messages/messages.html";
            }
        }
        log("current panel name: "+current);
        // The card index is logged only when the advanced interface exists.
        if (advancedInterface != null) {
            log("selected card index: "+advancedInterface.getPanelIndex());
        }
        if (url != null) {
            log("local help url: "+url);
            showLocalUrl(url);
        }
    }


    /**
     * Text and progress sent through TextDisplayable are discarded here. User messages go through
     * messageDisplay.
     */
    public void displayText(String message) {
    }

    public void displayProgress(int progress) {
    }


    /**
     * Each of these runs through a Swinger so the window work happens in Swing's terms.
     */
    public void showLocalUrl(String shortUrl) {
        new ShowLocalUrl(shortUrl).execute();
    }

    public void showLocalUrl(String shortUrl, JDialog owner) {
        new ShowLocalUrl(shortUrl,owner).execute();
    }

    public void showRemoteUrl(String remoteUrl) {
        new ShowRemoteUrl(remoteUrl).execute();
    }

    public void showAboutBox() {
       new ShowAboutDialog().execute();
    }

    /**
     * Builds and shows the about dialog. If that fails, the failure is written only to the
     * diagnostic log.
     */
    private class ShowAboutDialog extends Swinger {

        private AboutDialog aboutDialog = null;
        private boolean ok = false;

        public void swingBefore() {
            try {
                aboutDialog = new AboutDialog(Interaction.this, Interaction.this);
                ok = true;
                aboutDialog.setVisible(true);
            }
            catch (Exception e) {
                Interaction.log(e.getMessage());
            }
        }
    }



    public void paintNow() {
        UiLayoutUtilities.paintNow(mainPanel);
    }


    public void repack() {
        new RepackWindow(this).repack();
        log("repacking");
    }

    /////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////
    //                                   LOG ERRORS
    /////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////
    public static void log(String message) {
        if (diagnosticLog != null) {
            diagnosticLog.write(message);
        }
    }
    public static void log(Exception e) {
        if (diagnosticLog != null) {
            diagnosticLog.write(e);
        }
    }

    /**
     * Message id 5015 links the entry to Manual/messages/msg5015.html through logError.
     */
    public static void logFileNotFound(String filePath) {
        logError(5015, "File not found: "+filePath);
    }

    // Normally, logs the exception in the error.log file
    public static void logException(int messageID, String userMessage, Exception e) {
        logError(messageID, userMessage);
        ErrorLog.getLog().write(e);
    }

    /**
     * Every exception goes to the diagnostic log first. A FileNotFoundException is reported
     * through logFileNotFound, using its message as the path, and its trace is not written to the
     * error log. Other exceptions log userMessage and write the trace to the error log.
     */
    public static void logException(String userMessage, Exception e) {
        Interaction.log(e);
        if (e instanceof FileNotFoundException) {
            FileNotFoundException fnf = (FileNotFoundException) e;
            Interaction.logFileNotFound(fnf.getMessage());
        }
        else {
            Interaction.logError(userMessage);
            ErrorLog.getLog().write(e);
        }
    }

    /**
     * userMessage must be non-null. It is trimmed, given a trailing period if missing, and
     * followed by a help link. For example, (5015, " File not found: a.txt ") gives "File not
     * found: a.txt. <a href=\"...\">Learn more</a>.", where the href is
     * getFileUrl("Manual/messages/msg5015.html").
     */
    public static void logError(int messageID, String userMessage) {
        userMessage = userMessage.trim();
        if (!userMessage.endsWith("."))
            userMessage += ".";
        String msg = "Manual/messages/msg"+Integer.toString(messageID)+".html";
        if (msg != null && msg.length() > 0) {
            msg = " <a href=\"" + getFileUrl(msg) + "\">Learn more</a>.";
            logError(userMessage + msg);
        }
        else {
            logError(userMessage);
        }
    }

    /**
     * Writes one message to the error log with an "Error: " prefix, to the diagnostic log, and to
     * standard error.
     */
    public static void logError(String userMessage) {
        debug(userMessage);
        ErrorLog.getLog().write("Error: "+userMessage);
        log(userMessage);
        System.err.println(userMessage);
    }

    /**
     * Follows the same trimming, period and link rules as logError(int, String), but writes to the
     * warning log.
     */
    public static void logWarning(int messageID, String userMessage) {
        userMessage = userMessage.trim();
        if (!userMessage.endsWith("."))
            userMessage += ".";
        String msg = "Manual/messages/msg" + Integer.toString(messageID) + ".html";
        msg = " <a href=\"" + getFileUrl(msg) + "\">Learn more</a>.";
        logWarning(userMessage + msg);
    }

    public static void logWarning(String userMessage) {
        logSilentWarning("Warning: " + userMessage);
    }

    /**
     * Adds no "Warning: " prefix and writes only to the warning log and the diagnostic log.
     */
    public static void logSilentWarning(String userMessage) {
        WarningLog.getLog().write(userMessage);
        Interaction.log(userMessage);
    }

    /**
     * Must run before log() writes anything. A jex.log in the working directory is deleted first,
     * so each session starts a new file that begins with the OS and JVM details.
     */
    public static void startLogging() {
        File jexLog = new File("jex.log");
        if (jexLog.exists()) {
            jexLogExists = true;
            jexLog.delete();
        }
        diagnosticLog = new Log("jex.log");
        diagnosticLog.startLogging();
        log("os: " + OS.getOsName());
        log("os version: " + OS.getVersion());
        log("jvm home: " + JRE.getActiveJavaHome());
        log("jvm version: " + JRE.getJavaVersion());
    }

    /////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////
    //                                   DEBUG ERRORS
    /////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////
    public static void debug(String line)
    {
   }

   public static void debug(Exception e)
   {
   }


    /**
     * recentProjects starts null and must be assigned before this is called.
     */
    public void deleteProjectName(String projectName) {
        recentProjects.deleteProjectName(projectName);
    }


    /**
     * Builds the path JExpress/jexpress.png relative to the working directory, using the platform
     * separator.
     */
    public static void setMinimizedIcon(JFrame frame) {
        StringBuffer buf = new StringBuffer();
        buf.append("JExpress".toLowerCase());
        buf.append(".");
        buf.append("png");
        String file = buf.toString();
        file = new File("JExpress",file).getPath();
        LookAndFeel.setMinimizedIcon(frame, file);
    }

    /**
     * Reports not registered when the registration class file is missing. On Unix it is looked for
     * at com/valbeza/JExpress/Builder/JExpressRegistration.class relative to the working directory.
     * It also reports not registered when the trimmed developer name equals "Trial".
     */
    protected static boolean needsToRegister() {
        boolean notRegistered;

        String packageDir = "com.valbeza.JExpress.Builder".replace('.',File.separatorChar);
        notRegistered = !new File(packageDir, "JExpressRegistration.class").exists();
        // the trial build carries the padded developer name "Trial"
        notRegistered |= "Trial                                                                                                                                                                                                                         "
                .trim().equals("Trial");

        return notRegistered;
    }

    /**
     * True only when both the x64 and the x32 Elevate executables are present in winapp. The x32
     * file is checked only if the x64 one exists.
     */
    protected boolean okToTestOnSecureWindows() {
        boolean ok = false;
        if (new File("winapp", "Elevate-x64.exe").exists())
            ok = new File("winapp", "Elevate-x32.exe").exists();
        return ok;
    }

    protected boolean testIconExists() {
        return false;
    }


    /**
     * The colour is set along with the enabled state, so red always means enabled and gray means
     * disabled.
     */
    protected void setNextBuildButtonEnabled(boolean enabled) {
        buildNextButton.setEnabled(enabled);
        if (enabled)
            buildNextButton.setForeground(Color.red);
        else
            buildNextButton.setForeground(Color.gray);
    }

    protected void setTestButtonEnabled(boolean enabled) {
        testButton.setEnabled(enabled);
        if (enabled) {
            testButton.setForeground(Color.red);
        }
        else {
            testButton.setForeground(Color.gray);
        }
    }


    protected boolean showIcons() {
        boolean show = false;
        if (defaults != null) {
            show = defaults.getBooleanProperty("showIcons", false);
        }
        return show;
    }

    /////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////
    //                          WIZARD OR ADVANCED INTERFACE
    /////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////

    protected boolean isWizardVersion() {
        return wizardVersion;
    }

    protected boolean isAdvancedVersion() {
        return advancedVersion;
    }


    ////////////////////////////////////////////////
    // EXIT/QUIT/CLOSE
    ////////////////////////////////////////////////

    protected void exit() {
        new ExitSwinger().execute();
    }

    /**
     * exit() is reached only on a yes answer, and quitInteraction is set before it.
     */
    protected void quit() {
        // The user may have had an unsaved project
        boolean yes = Popup.ask("Are you sure you want to quit without saving your project?");
        if (yes) {
            Interaction.log("quiting without saving");
            quitInteraction = true;
            exit();
        }
    }


    /**
     * Unattended builds never save and never prompt. Otherwise the user is asked only when the
     * project has no filename, and a named project returns true at once.
     */
    protected boolean okToSaveSettings() {
        boolean yes = true;

        if (unattendedBuild) {
            yes = false;
            log("unattended build so we never save settings");
        }
        else {
            String filename = build.getOptionsFilename();
            if (filename == null || filename.length() <= 0) {
                String msg = "Do you want to save the project?";
                List bullets = new Vector();
                bullets.add("Every JExpress project needs a name, and this one doesn't have one yet.");
                bullets.add("If you answer Yes, you'll be prompted to enter a name. If you answer No, the current project will be lost.");
                yes = Popup.ask(msg, bullets);
                if (!yes) {
                   log("user decided not to save project.");
                }
            }
        }

        return yes;
    }

    ///////////////////////////////////////////
    // CHECK FOR UPDATES                     //
    ///////////////////////////////////////////

    protected synchronized boolean updatesActive() {

        if (!checkingForUpdates) {
            checkUpdateStatus();
        }

        return updatesOk;
    }


    /**
     * Asks the server for the "is_active" action at most once per Interaction. A false or failed
     * answer is cached and is not retried.
     */
    private synchronized boolean checkUpdateStatus() {
        if (!checkedServerForUpdates) {
            updatesOk = copyCheqActionOk("is_active");
            checkedServerForUpdates = true;
        }

        return updatesOk;
    }

    /**
     * Starts the background check and returns at once. updatesOk is not final until the thread
     * finishes.
     */
    private void checkIfUpdatesCurrent() {
        new CheckForUpdates().start();
    }
    
    
}
