package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.copycheq.CopyCheqAPI;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileSetList;
import com.valbeza.io.Log;
import com.valbeza.io.WarningLog;
import com.valbeza.lang.FieldAccess;
import com.valbeza.ui.ClasspathEditorPanel;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.FilesList;
import com.valbeza.ui.HelpPanel;
import com.valbeza.ui.HelpProvider;
import com.valbeza.ui.SwingRunner;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.DefaultOptions;
import com.valbeza.util.PropertyList;
import java.awt.Color;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * This user interface controls the building of a Java application,
 * and optionally uploads the files for installation.
 */
public class Interaction extends JFrame implements TextDisplayable, HelpProvider, FieldAccess, HelpUrls, JExpressConstants, InstallPropertyNames, UpdatePropertyNames {

    public static final String WindowsPopUpWarning = "Warning: Use Alt-Tab to move to the pop-up window if JExpress appears locked up.";
    public static final String UnixPopUpWarning = "Warning: Move to the pop-up window if JExpress appears locked up.";

    public static final String NewProjectName = "new project";

    /**
     * The field must not be null. Only its text is tested.
     */
    public static boolean stringHasContent(JTextField field) {
        return stringHasContent(field.getText());
    }

    /**
     * Null and empty count as no content. Whitespace counts as content.
     */
    public static boolean stringHasContent(String s) {
        return (s != null && s.length() > 0);
    }

    private static final boolean debugging = false;
    private static boolean jexLogExists = false;
    private static String currentVersion = null;
    private static Log diagnosticLog;

    //
    // Data members
    //

    protected static final String BuildButtonLabelNormal = "Build";
    protected static final String BuildButtonLabelCancel = "Cancel";
    protected static final String RunBuildIconName = "run-jexpress.png";
    protected Build build;
    protected MessageDisplay messageDisplay;
    protected boolean unattendedBuild = false;
    protected String unattendedVersion = null;
    protected String unattendedBaseDir = null;
    protected String unattendedBuildDir = null;
    protected String unattendedUploadDir = null;
    protected String unattendedUpdateUrl = null;
    private static final String JExpressName = "JExpress";
    private static final String JExpressTrialName = "JExpress Trial";
    private static final String ValbeZaUrl = "http://vendor.example";
    /**
     * Read once when the class loads. restartInteraction compares licenseError against it to
     * detect a connection failure.
     */
    private static final String ConnectError = CopyCheqAPI.getConnectionError();
    public static final String JexLogFilename = "jex.log";
    // CopyCheq tips
    public static final String CopyCheqCaseSensitiveTip = "All fields are case sensitive.";
    public static final String CopyCheqUpdaterTip = "Be sure the Auto Update panel is configured.";
    public static final String CopyCheqTrialTip = "Contact us to get your own test account.";
    protected static final String WarnAboutAdvLicenseButton = "Use the Advanced button to change Rights.";
    public boolean quitInteraction = false;

    // Manually configured panels
    protected ClasspathEditorPanel classpathEditor;
    protected MenuBar menuBar;
    // Build Options
    protected HelpPanel buildOptionsHelpPanel; // The panel inside of the dialog, when shown
    protected JPanel mainPanel;
    // Navigation panel components
    protected JRadioButton welcomePanelButton; // show welcome panel
    protected JRadioButton installPanelButton; // setup install
    protected JRadioButton layoutPanelButton;  // filing system
    protected JRadioButton filesPanelButton;   // select files
    protected JRadioButton organizePanelButton;  // organize files into components
    protected JRadioButton menusPanelButton;
    protected JRadioButton updatesPanelButton; // when using built in auto updater
    protected JRadioButton customPanelButton; // when using custom auto updater
    protected JRadioButton jvmPanelButton;
    protected JRadioButton uploadPanelButton;  // upload files to servers
    protected JRadioButton licensePanelButton; // setup license control
    protected JRadioButton buildPanelButton;
    protected JRadioButton statusPanelButton;
    // Build Options panel
    protected JTextField packageName;
    protected JTextField author;
    protected JTextField packageCopyright;
    protected JTextField webSite;
    protected JRadioButton installerProject;
    protected JRadioButton subprojectOnly;
    protected JRadioButton jarFileOnly;
    protected JTextField mainClassname;
    protected JButton selectMainClassFileButton;
    protected JTextField localBuildDirectory;
    protected JButton browseBuildDirectoryButton;
    protected JCheckBox clearLocalBuildDirectory;
    protected JCheckBox tellUserHowToStartBox;
    protected JCheckBox trackConversions;
    protected JCheckBox installAsAdmin;
    protected JTextField packagesToSkip;
    protected JButton resetPackagesToSkipButton;
    protected JTextField textFileExtensions;
    protected JTextField basePath;
    protected JButton browseBasePathButton;
    protected JCheckBox packJarFiles;
    protected JCheckBox saveFilePermissions;
    protected JButton configureFindClassesButton;
    protected JCheckBox findClassesAutomatically;
    protected JPanel filesListLabel;
    //Upload FTP
    protected JTextField uploadFtpHost;
    protected JTextField uploadFtpPort;
    protected JTextField uploadFtpUserid;
    protected JTextField uploadFtpPassword;
    protected JTextField uploadFtpDirectory;
    protected JTextField uploadProxyHost;
    protected JTextField uploadProxyPort;
    protected JTextField uploadProxyUserid;
    protected JTextField uploadProxyPassword;
    protected JRadioButton basicFtpProtocol;
    protected JRadioButton sslFtpProtocol;
    protected JRadioButton tlsFtpProtocol;
    protected JButton advancedUploadButton;
    protected JCheckBox passiveFtpConnection;
    protected JCheckBox activeConnection;
    protected JCheckBox passiveConnection;
    protected JCheckBox uploadFtpClear;
    // Installer Menus panel
    protected JButton deleteMenuItemButton;
    protected JButton editMenuItemButton;
    protected JButton addMenuItemButton;
    protected JComboBox lafs;
    protected JComboBox themes;
    protected JList installMenuItemNames;
    protected JTextField submenu;
    protected JComboBox languages;
    protected JTextField minimizedImageFilename;
    protected JButton browseMinimizedImageButton;
    protected JTextField installImageFilename;
    protected JButton browseInstallImageButton;
    protected JButton changeColorsButton;
    // License and readme files
    protected JLabel installLicenseLabel;
    protected JTextField installLicenseFilename;
    protected JButton browseLicenseButton;
    protected JLabel installReadmeLabel;
    protected JTextField installReadmeFilename;
    protected JButton browseReadmeButton;
    protected JComboBox installImagePosition;
    protected JLabel installButtonsPositionLabel;
    protected JComboBox installButtonsPosition;
    protected JLabel buttonTypesLabel;
    protected JRadioButton useIcons;
    protected JRadioButton useOnlyText;
    protected JRadioButton setUserClasspathAutomatically;
    protected JRadioButton setUserClasspathManually;
    protected JTextField installJvmParameters;
    protected JTextField installUserClasspath;
    protected JTextField platformsParentDir;
    protected JButton platformsParentDirLoadButton;
    protected JButton installJvmParametersResetButton;
    protected JButton installUserClasspathResetButton;
    protected JTextField defaultApplicationDirectory;
    protected JButton advancedDefaultDirButton;
    protected JTextField defaultWindowsParentAppDir;
    protected JTextField defaultMacParentAppDir;
    protected JTextField defaultLinuxParentAppDir;
    protected JTextField defaultSolarisParentAppDir;
    protected JTextField defaultOtherParentAppDir;
    protected JTextField installPassword;
    protected JCheckBox showWelcomePanel;
    protected JCheckBox showFinalPanel;
    protected JCheckBox promptForInstallDir;
    protected JCheckBox abortIfErrorWithDefaultInstallDir;
    protected JCheckBox saveInstallEnvironment;
    protected JCheckBox checkPreVersion;
    protected JCheckBox autoDetectLanguage;
    protected JCheckBox showFrame;
    protected JRadioButton wizardInstaller;
    protected JRadioButton clickFreeInstaller;
    protected JRadioButton silentInstaller;
    //Custom Install Panel
    protected JButton customBeforeInstallButton;
    protected JButton customAfterLicenseButton;
    protected JButton customAfterReadMeButton;
    protected JButton customAfterInstallButton;
    protected JButton customAfterWelcomeButton;
    protected JButton customAfterMultipleInstallsButton;
    protected JButton customAfterDirectoryButton;
    protected JButton customAfterFilesInstalledButton;
    protected JButton customAfterMenusButton;
    protected JLabel customUpdaterHint;
    protected JTextField customBeforeInstallWizardPanelClass;
    protected JTextField customAfterLicenseWizardPanelClass;
    protected JTextField customAfterReadMeWizardPanelClass;
    protected JTextField customAfterInstallWizardPanelClass;
    protected JTextField customAfterWelcomeWizardPanelClass;
    protected JTextField customAfterMultipleInstallsWizardPanelClass;
    protected JTextField customAfterDirectoryWizardPanelClass;
    protected JTextField customAfterFilesInstalledWizardPanelClass;
    protected JTextField customAfterMenusWizardPanelClass;
    protected JTextField customInstallClassesDir;
    protected JButton browseCustomInstallDirButton;
    //Custom Update Panel
    protected JButton customBeforeUpdateButton;
    protected JButton customAfterGetFileListButton;
    protected JButton customAfterFilesComparedButton;
    protected JButton customAfterFilesDownloadedButton;
    protected JButton customAfterUpdateButton;
    protected JTextField customBeforeUpdate;
    protected JTextField customAfterGetFileList;
    protected JTextField customAfterFilesCompared;
    protected JTextField customAfterFilesDownloaded;
    protected JTextField customAfterUpdate;
    protected JTextField customUpdateClassesDir;
    protected JButton browseCustomUpdateDirButton;
    //Updates Panel
    protected ButtonGroup scheduleSelectionGroup;
    protected JRadioButton autoupdateNever;
    protected JRadioButton autoupdateEveryStartup;
    protected JRadioButton autoupdateOnDemand;
    protected JCheckBox onDemandDesktopShortcut;
    protected JLabel downloadUrlLabel;
    protected JTextField downloadUrl;
    protected JLabel updaterProgressLabel;
    protected JRadioButton showOverallProgress;
    protected JRadioButton showFileProgress;
    protected JCheckBox updateUpdater;
    protected JCheckBox deleteObsoleteFiles;
    protected JLabel updaterStyleLabel;
    protected JRadioButton wizardUpdater;
    protected JRadioButton clickFreeUpdater;
    protected JRadioButton silentUpdater;
    //Uninstaller Panel
    protected JButton customUninstallerClassButton;
    protected JTextField customUninstallerClass;
    protected JCheckBox setConfirmUninstall;
    protected JRadioButton wizardUninstaller;
    protected JRadioButton clickFreeUninstaller;
    protected JRadioButton silentUninstaller;
    protected JTextField customUninstallClassesDir;
    protected JButton browseCustomUninstallDirButton;
    // Status Panel
    protected JEditorPane buildStatus;
    protected JButton statusBackButton;
    protected JLabel learnMoreLabel;
    protected JCheckBox showStatusDetails;
    protected JCheckBox createTestDesktopIcons;
    protected JButton buildButton;
    protected JButton buildNextButton;
    protected JButton testButton;
    protected JTextField packageVersion;
    protected JCheckBox buildCrossPlatformJar;
    protected JCheckBox buildWebStartJar;
    protected JCheckBox buildUpload;
    protected JLabel statusText;
    protected JButton viewFilesLayoutButton;
    // Licensing
    protected JCheckBox checkLicenseDuringInstall;
    protected JCheckBox checkLicenseDuringUpdate;
    protected JCheckBox checkLicenseFromYourApp;
    protected JLabel licenseServerLabel;
    protected JCheckBox failIfNoLicenseServer;
    protected JLabel licenseAccountLabel;
    protected JTextField licenseAccount;
    protected JLabel licenseProductLabel;
    protected JTextField licenseProduct;
    protected JLabel licenseNameLabel;
    protected JTextField licenseName;
    protected JLabel licenseRightLabel;
    protected JTextField licenseRight;
    protected JTextField licenseInstallRight;
    protected JTextField licenseUpdateRight;
    protected JTextField licenseAppRight;
    protected JLabel licenseTips;
    protected JButton advLicenseRightsButton;
    // Multiple file groups
    protected JLabel userInstallTypesOptions;
    protected JRadioButton singleFileGroup;
    protected JRadioButton multipleFileGroups;
    protected JRadioButton multipleComponents;
    protected JRadioButton multipleAppDirectories;
    protected JRadioButton singleInstallType;
    protected JRadioButton multipleInstallTypes;
    // tabbed pane for install types and folders
    protected JTabbedPane multiTypesTabPanel;
    // Multiple Files Panels
    protected FilesList filesList;
    protected FileGroupsListEditor fileGroupsTypes;
    protected FileGroupsListEditor fileGroupsFolders;
    // Code signing
    protected JTextField signWindowsCommand;
    protected JTextField signMacCommand;
    protected JTextField signJarFileCommand;
    protected JButton signInstallersButton;
    // Colors
    protected Color backgroundColor = DefaultBackgroundColor;
    protected Color progressBarColor = DefaultProgressBarColor;
    protected Color textColor = DefaultTextColor;
    // Look and feels
    protected List lookAndFeelList;
    protected List metalThemesList;
    protected List nimbusThemesList;
    protected List synthThemesList;
    protected List nimRODThemesList;
    protected List lafButtons;
    // Image position
    protected List imagePositionButtons;
    // Button position
    protected List buttonPositions;
    // And languages
    protected List languageButtons = null;
    protected List availableLanguagesList;
    protected List installMenuNamesList;
    protected List selectedNativePlatformsWithJvm;
    protected List selectedNativePlatformsNoJvm;
    protected List nativePlatformWithJvmCheckboxes; // all jvm checkbox buttons
    protected List nativePlatformNoJvmCheckboxes;   // all checkbox buttons
    protected List nativePlatformsWithJvms;
    protected List nativePlatforms;
    protected List specialPlatforms;
    protected List jvmPlatformPanels;
    protected List jvmSpecialPanels;
    // Project test desktop icons
    protected List projectTestDesktopIcons; // icons for project's test panels
    protected List allTestDesktopIcons; // icons for all global test panels; used to enable/disable when switching projects
    protected String defaultLanguage = "english";
    private String defaultLookAndFeel = "Native";
    /**
     * The wizard interface. isWizardVersion also makes setUserClasspath work out the classpath
     * automatically.
     */
    private boolean wizardVersion;// new UI -- the wizard
    private boolean advancedVersion; // alias for traditional UI
    private boolean unattendedBuildErrors = false;
    private boolean unattendedBuildWarnings = false;
    private boolean initUserClasspathManually = false;
    private boolean initUserClasspathAutomatically = false;
    private RecentProjects recentProjects = null;
    private boolean checkedServerForUpdates = false;
    private boolean updatesOk = false;
    private boolean checkingForUpdates = false;
    private WizardInterface wizard = null;
    private AdvancedInterface advancedInterface = null;
    private String panelName = null;
    private PropertyList menus = null;
    private String classpath = null;
    private boolean triedConfiguringProxy = false;
    private File semaphore = null;
    private javax.swing.Popup popupWindow;
    private boolean jexpressStarted = false;
    private String licenseError = null;
    private List licenseErrors = null;
    private String expirationDateString = null;
    protected DefaultOptions defaults = null;
    private String lookAndFeel = null;
    private Panels panels = null;
    private PropertyList updateProperties = null;
    private List javaClassesList;

    //
    // Constructors
    //

    public Interaction(int closeOperation) {
        this(closeOperation, null, null);
    }

    /**
     * Error and warning logging are switched on first, so anything reported during init is
     * recorded. lookAndFeel and defaults are stored before init, so init can rely on them.
     */
    public Interaction(int closeOperation, String lookAndFeel, DefaultOptions defaults) {
        ErrorLog.getLog().setLogging(true);
        WarningLog.getLog().setLogging(true);
        this.lookAndFeel = lookAndFeel;
        this.defaults = defaults;
        init(closeOperation);
        // Logging starts after init has finished building the window.
        startLogging();
        Interaction.log("instantiated Interaction");
    }

    public void setUnattendedErrors(boolean pUnattendedErrors) {
        unattendedBuildErrors = pUnattendedErrors;
        debug("unattended errors: " + unattendedBuildErrors);
    }

    public void setUnattendedWarnings(boolean pUnattendedWarnings) {
        unattendedBuildWarnings = pUnattendedWarnings;
        debug("unattended warnings: " + unattendedBuildWarnings);
    }

    //
    // TextDisplayable Methods
    //

    /**
     * Sets the window's title bar text.
     */
    @Override
    public void setTitle(String title) {
        Interaction.log("basic title: " + title);

        // The expiration lookup is only tried while the value is still null. Once found, it is
        // reused for every later title change. A failed lookup and an exception both leave it
        // null, so the title still gets set, just without the evaluation suffix.
        if (needsToRegister()) {
            // A null value here means no expiration date has been found yet.
            if (expirationDateString == null) {
                try {
                    if (!copyCheqActionOk("get_expiration")) {
                        log("unable to get date");
                    }
                } catch (Exception ex) {
                    log("unexpected error getting date");
                }
            }

            // Reaching this point with null means both the cached value and the lookup are
            // missing. The title then stays plain.
            if (expirationDateString == null)
                log("no date found");
            else {
                // A value above -1 is shown as days remaining. Any other value falls through to
                // showing the stored expiration text.
                int daysLeft = DaysLeft.get(expirationDateString);
                if (daysLeft > -1) {
                    title += ": " + daysLeft + " left for your evaluation";
                } else {
                    // Shorten it slightly
                    int index = expirationDateString.indexOf(" ");
                    // The check requires index > 0, so text beginning with a space is not cut down
                    // to nothing.
                    if (index > 0) {
                        expirationDateString = expirationDateString.substring(0, index);
                    }
                    title += ": Expires: " + expirationDateString;
                }
            }
        }

        Interaction.log("full title: " + title);
        super.setTitle(title);
    }

    /**
     * Sets the user's classpath, automatically from the files list
     * or from the text field.
     */
    public void setUserClasspath() {
        // The wizard interface always derives the classpath automatically, whatever the radio
        // button says.
        final boolean automatic = setUserClasspathAutomatically.isSelected() || isWizardVersion();
        // Enable/disable the text field as appropriate
        class Enabler implements Runnable {

            boolean automatically;

            public Enabler(boolean automatically) {
                this.automatically = automatically;
                SwingRunner.invokeAndWait(this);
            }

            @Override
            public void run() {
                installUserClasspath.setEnabled(!automatically);
            }
        }
        new Enabler(automatic);

        // In manual mode this typed text is the value written back, unless it is empty.
        String classpath = installUserClasspath.getText();

        if (automatic) {
            setStatus("Setting user's classpath...");
            // The result is "." followed by each distinct name ending in ".jar", in map order,
            // with the extension matched case-insensitively. For example, a.jar, b.JAR and c.txt
            // give ".;a.jar;b.JAR" on Windows or ".:a.jar:b.JAR" elsewhere.
            List names = new Vector();
            try {
                Iterator it = filesList.getItems().iterator();
                FileSetList files = new FileSetList(it);
                PropertyList properties = new PropertyList(files.getAbsoluteFileMap());
                // Add the current directory and any files with .jar extensions.
                names.add(".");
                Vector propertyNames = properties.propertyNamesList();
                Iterator names2 = propertyNames.iterator();
                while (names2.hasNext()) {
                    String name = (String) names2.next();
                    if (name.toLowerCase().endsWith(".jar")) {
                        // Paths are compared exactly, so a name that differs only in case is kept
                        // as a separate entry.
                        if (!names.contains(name)) { // eliminate duplicates
                            names.add(name);
                        }
                    }
                }
            } catch (Exception ex) {
                logException("Unable to automatically set user's classpath", ex);
            }
            // The separator goes in front of every entry except the first, so there is no leading
            // or trailing separator.
            if (!names.isEmpty()) {
                classpath = "";
                Iterator propertyNames = names.iterator();
                while (propertyNames.hasNext()) {
                    if (classpath.length() > 0)
                        classpath += File.pathSeparator;
                    classpath += (String) propertyNames.next();
                }
            } else {
                // With no names at all, the classpath is just the current directory.
                classpath = ".";
            }
        }
        // An empty manual entry is replaced by ". " with a trailing space, not ".". The status
        // message shows the same value.
        if (classpath == null || classpath.equals("")) {
            classpath = ". ";
            setStatus("Setting user's classpath to . ");
        }
        // The computed or typed value is written back to the field even in manual mode, where it
        // only changes if it was empty.
        UiLayoutUtilities.update(installUserClasspath, classpath);
        setStatus("");
    }

    /**
     * Sets the classpath in the classpath editor.
     */
    public void setClasspath(String classpath) {
        // The value becomes both the editor's current classpath and its default. resetClasspath
        // later replaces that default with the JVM classpath. With no editor, the call does
        // nothing.
        if (classpathEditor != null) {
            classpathEditor.setClasspath(classpath);
            ClasspathEditorPanel.setDefaultClasspath(classpath);
        }
    }

    /**
     * Gets the current classpath.
     */
    public String getClasspath() {
        // Gives an empty string, not null, when no editor has been created.
        String classpath = "";
        if (classpathEditor != null) {
            classpath = classpathEditor.getClasspath();
        }
        return classpath;
    }

    /**
     * Reset the classpath to the defaults.
     */
    public void resetClasspath() {
        if (classpathEditor != null) {
            // Use the JVM's classpath as the default
            String javaClassPath = System.getProperty("java.class.path", "");
            // The default is replaced before reset, so reset goes back to the JVM classpath and
            // not to one set earlier.
            ClasspathEditorPanel.setDefaultClasspath(javaClassPath);
            classpathEditor.reset();
        }
        log("reset classpath");
    }

    /**
     * Sets the current project and updates the title.
     */
    public void setCurrentProject(String projectPathname) {
        recentProjects.setCurrentProject(projectPathname);
        setProjectTitle();
    }

    public String getCurrentProject() {
        return recentProjects.getCurrentProject();
    }

    /**
     * Get the current build.
     */
    public Build getBuild() {
        return build;
    }

    /**
     * getClass() is the runtime class. In a subclass, only fields declared by that subclass are
     * found, not those declared here or inherited.
     */
    public Field getDeclaredField(String name) throws NoSuchFieldException, SecurityException {
        return getClass().getDeclaredField(name);
    }

    public Field[] getDeclaredFields() throws SecurityException {
        Field[] fields = getClass().getDeclaredFields();
        return fields;
    }

    @Override
    public Object getFieldObject(Field field) throws IllegalArgumentException, IllegalAccessException {
        // Reading a field that is not accessible from this class throws IllegalAccessException
        // unless setAccessible was called first.
        return field.get(this);
    }

    public String getProjectPathname(String projectName) {
        return recentProjects.getProjectPathname(projectName);
    }

    public String getProjectName(String pathname) {
        return recentProjects.getProjectName(pathname);
    }

    public List getProjectNames() {
        return recentProjects.getProjectNames();
    }

    //
    // Services available to subclasses
    //
    public void startInteraction() {
        // Starts the startup sequence through its execute method.
        new StartInteraction().execute();
    }

    public void restartInteraction() {
        // Only a failed connection leads to the proxy dialog. Any other error, including a null
        // licenseError, goes straight back to asking for credentials.
        if (ConnectError.equals(licenseError)) {
            String title = "You must have an internet connection to use JExpress.";
            String help = "If you have a proxy, fill in the details. Otherwise, contact support@vendor.example.";
            String okLabel = "Try again";
            String okIcon = "ok-valbeza.png";
            String okTip = "Resend the credentials";
            String cancelLabel = "Exit";
            String cancelIcon = "exit-jexpress.png";
            String cancelTip = "Exit JExpress now";
            String helpLabel = "Help";
            String helpIcon = "help-valbeza.png";
            String helpTip = "Display more information about this dialog.";

            GetProxySettings getProxySettings = new GetProxySettings(this);
            getProxySettings.setHeader(title);
            getProxySettings.setSubhead(help);
            getProxySettings.setOkButton(okLabel, okIcon, okTip);
            getProxySettings.setCancelButton(cancelLabel, cancelIcon, cancelTip);
            getProxySettings.setHelpButton(helpLabel, helpIcon, helpTip);

            // The flag is set before the dialog runs, so it is already true if the user cancels.
            if (needsToRegister()) {
                triedConfiguringProxy = true;
                Interaction.log("tried configuring proxy");
            }
            getProxySettings.execute();
        } else {
            new GetCredentials().execute();
        }
    }
    //
    // Classes
    //

    private class GetProxySettings extends ChangeProxySettings {

        public GetProxySettings(Interaction interaction) {
            super(interaction);
        }
        private boolean checkOk = false;

        @Override
        public void workInBackground() {
            // Runs the superclass's own work first. The retry below only happens when that leaves
            // ok set.
            super.workInBackground();

            if (ok) {
                Interaction.log("retry sending credentials with proxy settings");
                // Re-sends the credentials with the new proxy settings. The result waits for
                // swingAfter, so finishCheck runs on the Swing side. It stays false if the user
                // did not confirm.
                checkOk = Interaction.this.checkJExpress();
                // Recorded again after the retry, so a later failure is known to have already had
                // a proxy attempt.
                if (Interaction.needsToRegister()) {
                    Interaction.this.triedConfiguringProxy = true;
                    Interaction.log("tried configuring proxy");
                }
            }
        }

        @Override
        public void swingAfter() {
            // If the user chooses not to retry, the application exits rather than continuing
            // without a check.
            if (ok) {
                Interaction.this.finishCheck(checkOk);
                Interaction.log("interaction restarted after entering proxy settings");
            } else {
                // Cancelling the proxy dialog ends the program.
                Interaction.log("user does not want to retry sending credentials after entering proxy settings; exiting");
                Interaction.this.exit();
            }
        }
    }
    
}
