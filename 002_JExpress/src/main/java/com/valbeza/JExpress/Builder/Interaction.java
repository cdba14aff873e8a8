/*
 * Builds the main window of the installer builder: a Swing frame that holds every project option
 * control, wires their listeners, loads and shows a project's saved options, and runs builds,
 * tests, help pages and exit through small Swinger subclasses. The constructor calls init
 * (interface choice, defaults, recent projects, look and feel, name lists, the Build object,
 * platform scans), and startInteraction then runs StartInteraction. StartInteraction creates the
 * frame, resets and loads the options, sends the start action to the license service through
 * CopyCheqAPI, and finally shows the window or runs the unattended build. The FieldAccess methods
 * expose this class's fields by name through reflection, so renaming a field changes what
 * reflective callers find. A static diagnostic log, jex.log, collects messages from every method.
 * Exit goes through ExitSwinger, which may save, stops the license session and ends the JVM with a
 * code that reports unattended errors or warnings.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.copycheq.CopyCheqAPI;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.ExtensionFileFilter;
import com.valbeza.io.FileSetList;
import com.valbeza.io.JarFile;
import com.valbeza.io.Log;
import com.valbeza.io.WarningLog;
import com.valbeza.lang.FieldAccess;
import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsUtils;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.ClasspathEditorPanel;
import com.valbeza.ui.DirectorySelectionDialog;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.FileSelectionDialog;
import com.valbeza.ui.FilesList;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.HelpPanel;
import com.valbeza.ui.HelpProvider;
import com.valbeza.ui.LookAndFeel;
import com.valbeza.ui.NoteDialog;
import com.valbeza.ui.RepackWindow;
import com.valbeza.ui.ShowUrlDialog;
import com.valbeza.ui.SwingRunner;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UiPopups;
import com.valbeza.util.DefaultOptions;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
 * This user interface controls the building of a Java application,
 * and optionally uploads the files for installation.
 */
public class Interaction extends JFrame implements TextDisplayable, HelpProvider, FieldAccess, HelpUrls, JExpressConstants, InstallPropertyNames, UpdatePropertyNames {

    public static final String WindowsPopUpWarning = "Warning: Use Alt-Tab to move to the pop-up window if JExpress appears locked up.";
    public static final String UnixPopUpWarning = "Warning: Move to the pop-up window if JExpress appears locked up.";

    public static final String NewProjectName = "new project";

    /**
     * Checks the field's current text with the String overload below; nothing is trimmed, so a
     * field holding only spaces counts as having content.
     */
    public static boolean stringHasContent(JTextField field) {
        return stringHasContent(field.getText());
    }

    /**
     * True for any non-null string of length one or more: " " gives true, while "" and null give
     * false.
     */
    public static boolean stringHasContent(String s) {
        return (s != null && s.length() > 0);
    }

    private static final boolean debugging = false;
    /**
     * Set by startLogging when a jex.log already existed in the working directory; ExitSwinger
     * deletes the new log on exit only while this stays false, so a log file present at startup
     * leads to the new one being kept.
     */
    private static boolean jexLogExists = false;
    /**
     * Filled by getCurrentVersion after the first successful read of version.txt; it is static, so
     * every Interaction in the same JVM shares the cached text.
     */
    private static String currentVersion = null;
    /**
     * Diagnostic log behind the static log methods; it stays null until startLogging runs, and
     * until then log() drops every message without error.
     */
    private static Log diagnosticLog;

    //
    // Data members
    //

    protected static final String BuildButtonLabelNormal = "Build";
    protected static final String BuildButtonLabelCancel = "Cancel";
    protected static final String RunBuildIconName = "run-jexpress.png";
    /**
     * Project model created in init; it holds the options filename, menus and platform options,
     * performs the actual build, and must exist before the platform scans in init, which read
     * platform options through it.
     */
    protected Build build;
    /**
     * Created in createFrame and attached to the error and warning logs there, so it must exist
     * before showLoadedOptions clears it or setStatus writes details to it.
     */
    protected MessageDisplay messageDisplay;
    /**
     * Set through setUnattendedBuild; when true the frame is neither packed nor shown, settings
     * and platform panels are never saved, and finishCheck starts the build itself after a
     * successful license check.
     */
    protected boolean unattendedBuild = false;
    /**
     * Unattended overrides; each value that is not null replaces the matching project field in
     * showLoadedOptions, after the project's own options have been shown.
     */
    protected String unattendedVersion = null;
    protected String unattendedBaseDir = null;
    protected String unattendedBuildDir = null;
    protected String unattendedUploadDir = null;
    protected String unattendedUpdateUrl = null;
    private static final String JExpressName = "JExpress";
    private static final String JExpressTrialName = "JExpress Trial";
    private static final String ValbeZaUrl = "http://vendor.example";
    /**
     * Text that CopyCheqAPI reports for a failed connection; comparing licenseError with it
     * separates network failures from refusals by the license service in actionOk, finishCheck,
     * restartInteraction and ExitSwinger.
     */
    private static final String ConnectError = CopyCheqAPI.getConnectionError();
    public static final String JexLogFilename = "jex.log";
    // CopyCheq tips
    public static final String CopyCheqCaseSensitiveTip = "All fields are case sensitive.";
    public static final String CopyCheqUpdaterTip = "Be sure the Auto Update panel is configured.";
    public static final String CopyCheqTrialTip = "Contact us to get your own test account.";
    protected static final String WarnAboutAdvLicenseButton = "Use the Advanced button to change Rights.";
    /**
     * Set by quit before exit; ExitSwinger then skips both the save prompt and the saving of
     * project and defaults.
     */
    public boolean quitInteraction = false;

    // Manually configured panels
    protected ClasspathEditorPanel classpathEditor;
    /**
     * Menu bar helper created in createFrame; saveAction is called before switching interfaces,
     * and its check-box states are what saveDefaults stores.
     */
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
    /**
     * Project type choice; subprojectOnly and jarFileOnly can only be built in the advanced
     * interface, and setProjectType forces installerProject in the wizard or when none is
     * selected.
     */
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
    /**
     * Display names of the installer languages found by getAvailableLanguages, sorted after the
     * scan.
     */
    protected List availableLanguagesList;
    /**
     * Launcher menu names in the same order as the installMenuItemNames list, so a list index
     * selects the same name here; the menu and edit handlers rely on that match when they remove
     * or replace entries by index.
     */
    protected List installMenuNamesList;
    /**
     * Platform names chosen for a build with and without a bundled JVM;
     * isNativePlatformWithJvmSelected and isNativePlatformNoJvmSelected search them by exact name.
     */
    protected List selectedNativePlatformsWithJvm;
    protected List selectedNativePlatformsNoJvm;
    protected List nativePlatformWithJvmCheckboxes; // all jvm checkbox buttons
    protected List nativePlatformNoJvmCheckboxes;   // all checkbox buttons
    /**
     * Subset of nativePlatforms whose JVM installer file was found; getNativePlatformNamesWithJvms
     * rebuilds it as a new list on each call.
     */
    protected List nativePlatformsWithJvms;
    /**
     * Cached platform folder names from user.dir/platforms; null means not yet scanned, and
     * loadAllPlatforms sets it back to null to force a rescan.
     */
    protected List nativePlatforms;
    /**
     * Special build targets; getSpecialPlatformNames fills it with the single entry Java Web Start
     * whenever it is null or empty.
     */
    protected List specialPlatforms;
    protected List jvmPlatformPanels;
    protected List jvmSpecialPanels;
    // Project test desktop icons
    protected List projectTestDesktopIcons; // icons for project's test panels
    protected List allTestDesktopIcons; // icons for all global test panels; used to enable/disable when switching projects
    protected String defaultLanguage = "english";
    private String defaultLookAndFeel = "Native";
    /**
     * After init exactly one of wizardVersion and advancedVersion is true: close-operation type 2
     * selects the wizard, every other value the advanced interface.
     */
    private boolean wizardVersion;// new UI -- the wizard
    private boolean advancedVersion; // alias for traditional UI
    /**
     * Collected during an unattended run and turned into the process exit code by ExitSwinger:
     * errors give -1, otherwise warnings give -2, and neither gives 0.
     */
    private boolean unattendedBuildErrors = false;
    private boolean unattendedBuildWarnings = false;
    private boolean initUserClasspathManually = false;
    private boolean initUserClasspathAutomatically = false;
    /**
     * Created by loadRecentProjects during init from the defaults; setCurrentProject,
     * getCurrentProject and the project-name lookups all need it to be non-null.
     */
    private RecentProjects recentProjects = null;
    /**
     * Update-license state: checkedServerForUpdates limits the server query to one, updatesOk
     * caches its answer, and checkingForUpdates is true while the CheckForUpdates thread is
     * running its query.
     */
    private boolean checkedServerForUpdates = false;
    private boolean updatesOk = false;
    private boolean checkingForUpdates = false;
    /**
     * createFrame builds only one of these, matching the chosen interface; the other stays null,
     * so code that uses either one checks isWizardVersion or isAdvancedVersion first.
     */
    private WizardInterface wizard = null;
    private AdvancedInterface advancedInterface = null;
    /**
     * Name of the advanced panel to show; set by panelChanged and preSelectedAdvancedPanel and
     * read later from a Runnable and by StartInteraction when the advanced interface starts.
     */
    private String panelName = null;
    private PropertyList menus = null;
    private String classpath = null;
    private boolean triedConfiguringProxy = false;
    /**
     * Marker file deleted by finishCheck once the license check succeeds in an interactive
     * session, just before the window is shown.
     */
    private File semaphore = null;
    /**
     * Pop-up hidden by StartInteraction just before the wizard or the advanced interface starts.
     */
    private javax.swing.Popup popupWindow;
    /**
     * True once the license service accepted the start action; ExitSwinger sends the matching stop
     * only in that case.
     */
    private boolean jexpressStarted = false;
    /**
     * Last error text from the license service; actionOk resets it to an empty string at the start
     * of each call and stores the service's last message on failure.
     */
    private String licenseError = null;
    /**
     * Optional prepared messages for warnAboutLicense; while null that method builds a two-line
     * note from licenseError instead.
     */
    private List licenseErrors = null;
    /**
     * Expiration text fetched by the get_expiration action and shortened in place by setTitle.
     */
    private String expirationDateString = null;
    /**
     * User preferences; loadDefaults loads them when the constructor received none, and
     * saveDefaults writes them back on exit.
     */
    protected DefaultOptions defaults = null;
    /**
     * Look-and-feel name passed to the constructor; empty or null lets setLookAndFeel pick one by
     * platform.
     */
    private String lookAndFeel = null;
    private Panels panels = null;
    /**
     * Lazily loaded contents of JExpress/update.control, holding the proxy settings and the
     * license contact and id code.
     */
    private PropertyList updateProperties = null;
    private List javaClassesList;

    //
    // Constructors
    //

    public Interaction(int closeOperation) {
        // Passes no look and feel and no defaults, so setLookAndFeel picks one by platform and
        // loadDefaults reads the stored defaults.
        this(closeOperation, null, null);
    }

    /**
     * Error and warning logging are switched on first, and the two fields are stored before init
     * reads them; startLogging runs after init, so log calls made during init are dropped unless
     * an earlier instance already started the static log.
     */
    public Interaction(int closeOperation, String lookAndFeel, DefaultOptions defaults) {
        ErrorLog.getLog().setLogging(true);
        WarningLog.getLog().setLogging(true);
        this.lookAndFeel = lookAndFeel;
        this.defaults = defaults;
        init(closeOperation);
        startLogging();
        Interaction.log("instantiated Interaction");
    }

    /**
     * Marks the unattended build as failed; ExitSwinger then ends the process with -1.
     */
    public void setUnattendedErrors(boolean pUnattendedErrors) {
        unattendedBuildErrors = pUnattendedErrors;
        debug("unattended errors: " + unattendedBuildErrors);
    }

    /**
     * Marks that warnings occurred; ExitSwinger uses -2 for them only when no error was recorded.
     */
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
        // For a copy that needs registering, appends the evaluation status: the expiration date is
        // fetched once from the license service, DaysLeft.get turns it into a count, a count of 0
        // or more appends the days left, and anything lower appends the expiration text instead.
        Interaction.log("basic title: " + title);

        // needsToRegister alone decides whether any evaluation text is added; a registered copy
        // gets the title unchanged.
        if (needsToRegister()) {
            // Only the first call contacts the server; copyCheqActionOk fills expirationDateString
            // as a side effect, and later calls reuse the stored value.
            if (expirationDateString == null) {
                try {
                    if (!copyCheqActionOk("get_expiration")) {
                        log("unable to get date");
                    }
                } catch (Exception ex) {
                    log("unexpected error getting date");
                }
            }

            if (expirationDateString == null)
                log("no date found");
            else {
                // A result of -1 or less falls through to showing the expiration text rather than
                // a day count.
                int daysLeft = DaysLeft.get(expirationDateString);
                if (daysLeft > -1) {
                    title += ": " + daysLeft + " left for your evaluation";
                } else {
                    // Shorten it slightly
                    int index = expirationDateString.indexOf(" ");
                    // Keeps only the text before the first space, so "D T" becomes "D"; a space at
                    // index 0 leaves the text as it was. The shortened text is stored back into
                    // the field, so later titles use it too.
                    if (index > 0) {
                        expirationDateString = expirationDateString.substring(0, index);
                    }
                    title += ": Expires: " + expirationDateString;
                }
            }
        }

        Interaction.log("full title: " + title);
        // JFrame's own setTitle receives the finished text, for example the program prefix, the
        // project name and the evaluation suffix.
        super.setTitle(title);
    }

    /**
     * Sets the user's classpath, automatically from the files list
     * or from the text field.
     */
    public void setUserClasspath() {
        // The wizard always derives the classpath automatically, whatever the radio buttons show;
        // only the advanced interface offers manual entry.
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

        // In manual mode the user's text is kept and only the empty case below changes it;
        // automatic mode replaces it.
        String classpath = installUserClasspath.getText();

        if (automatic) {
            setStatus("Setting user's classpath...");
            // Builds an ordered list without duplicates: the current directory first, then each
            // key of the files' absolute map that ends in .jar, compared case-insensitively, in
            // the map's property-name order.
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
                        if (!names.contains(name)) { // eliminate duplicates
                            names.add(name);
                        }
                    }
                }
            } catch (Exception ex) {
                // On failure the names gathered so far are still used; the list is empty only when
                // reading the files list failed before "." was added.
                logException("Unable to automatically set user's classpath", ex);
            }
            // Joins the entries with the platform path separator: ".", "a.jar" and "b.jar" give
            // ".:a.jar:b.jar" on Unix and ".;a.jar;b.jar" on Windows; an empty list gives ".".
            if (!names.isEmpty()) {
                classpath = "";
                Iterator propertyNames = names.iterator();
                while (propertyNames.hasNext()) {
                    if (classpath.length() > 0)
                        classpath += File.pathSeparator;
                    classpath += (String) propertyNames.next();
                }
            } else {
                classpath = ".";
            }
        }
        // An empty manual classpath falls back to ". " with a trailing space, the same value
        // createFrame writes at startup.
        if (classpath == null || classpath.equals("")) {
            classpath = ". ";
            setStatus("Setting user's classpath to . ");
        }
        // Writes the result into the field for both modes, then clears the status line that was
        // set during the scan.
        UiLayoutUtilities.update(installUserClasspath, classpath);
        setStatus("");
    }

    /**
     * Sets the classpath in the classpath editor.
     */
    public void setClasspath(String classpath) {
        // Does nothing before the classpath editor exists; otherwise sets the editor's classpath
        // and also stores the value as the editor's shared default.
        if (classpathEditor != null) {
            classpathEditor.setClasspath(classpath);
            ClasspathEditorPanel.setDefaultClasspath(classpath);
        }
    }

    /**
     * Gets the current classpath.
     */
    public String getClasspath() {
        // Returns an empty string, never null, when no classpath editor exists.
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
        // Makes the running JVM's java.class.path the editor's default (empty when the property is
        // unset) and then resets the editor to it.
        if (classpathEditor != null) {
            // Use the JVM's classpath as the default
            String javaClassPath = System.getProperty("java.class.path", "");
            ClasspathEditorPanel.setDefaultClasspath(javaClassPath);
            classpathEditor.reset();
        }
        log("reset classpath");
    }

    /**
     * Sets the current project and updates the title.
     */
    public void setCurrentProject(String projectPathname) {
        // Records the project in the recent-projects list first, then refreshes the title from the
        // project's options.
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
     * Searches only the runtime class, so when this frame is a subclass, fields declared here are
     * not found; getDeclaredFields below has the same limit.
     */
    public Field getDeclaredField(String name) throws NoSuchFieldException, SecurityException {
        return getClass().getDeclaredField(name);
    }

    public Field[] getDeclaredFields() throws SecurityException {
        return getClass().getDeclaredFields();
    }

    /**
     * Reads the field's value on this frame; a field that reflection cannot access from here
     * throws IllegalAccessException to the caller.
     */
    @Override
    public Object getFieldObject(Field field) throws IllegalArgumentException, IllegalAccessException {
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
        // Called once after construction; StartInteraction builds the frame, loads the project
        // options and runs the license check.
        new StartInteraction().execute();
    }

    /**
     * Called by finishCheck after a failed interactive license check: a connection failure opens
     * proxy settings with Try again and Exit buttons, while any other license error asks for
     * credentials again.
     */
    public void restartInteraction() {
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

            // Records the proxy attempt for an unregistered copy, which lets actionOk accept a
            // later connection failure on start.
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

        /**
         * Proxy dialog flow for a failed connection; after the inherited background work, an OK
         * from the user retries the start action with the new settings, and swingAfter then
         * completes the check or exits.
         */
        public GetProxySettings(Interaction interaction) {
            super(interaction);
        }
        private boolean checkOk = false;

        @Override
        public void workInBackground() {
            super.workInBackground();

            if (ok) {
                Interaction.log("retry sending credentials with proxy settings");
                // checkJExpress sends the start action again and, on success for a registered
                // interactive copy, also starts the update-license thread.
                checkOk = Interaction.this.checkJExpress();
                if (Interaction.needsToRegister()) {
                    Interaction.this.triedConfiguringProxy = true;
                    Interaction.log("tried configuring proxy");
                }
            }
        }

        @Override
        public void swingAfter() {
            if (ok) {
                // finishCheck can call restartInteraction again on another failure, so the user
                // can keep retrying until the check succeeds or they choose Exit.
                Interaction.this.finishCheck(checkOk);
                Interaction.log("interaction restarted after entering proxy settings");
            } else {
                Interaction.log("user does not want to retry sending credentials after entering proxy settings; exiting");
                Interaction.this.exit();
            }
        }
    }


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
        // Puts each option control into its built-in default state before the project is loaded;
        // Build, next-build and Test buttons stay disabled until showLoadedOptions enables them.
        startWaitCursor();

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
        // A fresh list for each load keeps the previous project's test icons out of this one.
        projectTestDesktopIcons = new Vector();


        // An unregistered copy gets the guest account, product, license name and the Run right
        // pre-filled with failing without a server switched on; a registered copy starts with
        // every license field blank.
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
     * Runs from StartInteraction's background step, after startLoadingOptions has reset the
     * controls on the Swing side.
     */
    public void finishLoadingOptions() {
        readOptions();
        log("finishLoadingOptions");
    }

    //
    // Read fields into options
    //
    public void readOptions() {
        // Delegates to the Build object, which performs the actual option reading.
        Build projectBuild = getBuild();
        projectBuild.readOptions();
    }

    /**
     * Runs after the options are loaded: refreshes dependent controls, applies the unattended
     * overrides, re-applies the installer and uninstaller style effects, enables building, and
     * decides from the build directory whether testing is possible.
     */
    public void showLoadedOptions() {
        log("showing loaded options");

        // setNewOptions also records the options file as the current recent project.
        setNewOptions();
        log("new options set");

        messageDisplay.clear();

        /////////////////////////////
        // Add the unattended version
        if (unattendedVersion != null) {
            // The override goes into both the version field and the build's options, so the build
            // uses it without reading the field again.
            log("package version " + unattendedVersion);
            packageVersion.setText(unattendedVersion);
            getBuild().setOptionsVerion(unattendedVersion);
        }

        /////////////////////////////
        // Add the unattended basedir
        boolean adjustedBasedir = false;
        // The base-dir fields are re-derived whenever an unattended base dir was given, even when
        // it equals the project's own value.
        if (unattendedBaseDir != null) {
            String baseDirString = basePath.getText();
            log("project's baseDir " + baseDirString);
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

        log("configuring buttons");
        // setSelected does not fire action events, so the click handler of whichever style is
        // selected is called directly to re-apply the enable state of the controls that depend on
        // it.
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

        // The updater controls are enabled for any schedule except Never.
        setAutoUpdateOptions(!autoupdateNever.isSelected());

        setCustomClassButtons();

        buildButton.setEnabled(true);
        setNextBuildButtonEnabled(true);

        // Testing is enabled only for installer projects whose build directory has an installers
        // folder with at least one entry; an empty installers folder or a missing build directory
        // leaves the Test button disabled.
        if (installerProject.isSelected()) {
            if (localBuildDirectory.getText().length() > 0) {
                boolean built = false;
                File installers = new File(localBuildDirectory.getText(), "installers");
                if (installers.exists()) {
                    String[] installerNames = installers.list();
                    int numInstallers = installerNames.length;
                    built = (numInstallers > 0);
                }
                setTestButtonEnabled(built);
                // The desktop-icon hint also needs Windows without both elevation helpers and
                // testIconExists, which returns false in this class; a subclass override can
                // change that.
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
            // Names the chosen non-installer type in the message: JAR when JAR only is selected,
            // otherwise subproject.
            String projectType = "subproject";
            if (jarFileOnly.isSelected()) {
                projectType= "JAR";
            }
            messageDisplay.displayText("You selected a '"+projectType+"' project type on the Build | Run panel.");
        }

        // Restores the default cursor after loading.
        endWaitCursor();

        log("showed options");
    }


    /**
     * Each unattended setter only stores its value; showLoadedOptions applies it after the
     * project's options are shown.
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
     * Background thread that asks once whether the update license is active; while it runs,
     * checkingForUpdates keeps updatesActive from starting a second query.
     */
    private class CheckForUpdates extends Thread {
        public synchronized void run() {
            // checkUpdateStatus is synchronized on the frame, so a concurrent updatesActive call
            // waits for this query's answer.
            checkingForUpdates = true;

            checkUpdateStatus();

            checkingForUpdates = false;
        }
    }

    /**
     * Maps the visible panel's name to a manual page; the wizard and the advanced interface use
     * separate page sets, and a name without a mapping opens nothing. For example the advanced JVM
     * panel opens Manual/advanced/mandev16.html.
     */
    public void provideHelp() {
        String current = null;
        String url = null;
        if (isWizardVersion()) {
            // The wizard object exists only in the wizard interface, which isWizardVersion
            // guarantees on this branch.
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
                url = "Manual/messages/messages.html";
            }
        }
        else {
            // Only the advanced interface has the Copy Protection, Upload, Customize, JVM and
            // Organize pages.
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
        // Records the panel name, and in the advanced interface the card index, to trace which
        // page was asked for.
        log("current panel name: "+current);
        if (advancedInterface != null) {
            log("selected card index: "+advancedInterface.getPanelIndex());
        }
        if (url != null) {
            log("local help url: "+url);
            showLocalUrl(url);
        }
    }


    /**
     * TextDisplayable methods; text and progress sent to this frame, which is registered with
     * JarFile in createFrame, are accepted and ignored.
     */
    public void displayText(String message) {
    }

    public void displayProgress(int progress) {
    }


    /**
     * Help paths are relative names resolved by ShowUrlDialog; the form with a JDialog parents the
     * viewer to that dialog so it can open over it.
     */
    public void showLocalUrl(String shortUrl) {
        new ShowLocalUrl(shortUrl).execute();
    }

    public void showLocalUrl(String shortUrl, JDialog owner) {
        new ShowLocalUrl(shortUrl,owner).execute();
    }

    /**
     * ShowRemoteUrl uses the default browser on Windows and ShowUrlDialog elsewhere.
     */
    public void showRemoteUrl(String remoteUrl) {
        new ShowRemoteUrl(remoteUrl).execute();
    }

    public void showAboutBox() {
       new ShowAboutDialog().execute();
    }

    /**
     * Opens the About dialog in swingBefore; a failure to create or show it is only written to the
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


    /**
     * RepackWindow recomputes the frame's size after its contents change.
     */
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
        // Static so nested classes and other builder classes can log; messages sent before
        // startLogging are dropped.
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
     * Message id 5015 gives file-not-found errors their Learn more link.
     */
    public static void logFileNotFound(String filePath) {
        logError(5015, "File not found: "+filePath);
    }

    // Normally, logs the exception in the error.log file
    public static void logException(int messageID, String userMessage, Exception e) {
        // Writes the linked user message as an error and the exception itself to the error log.
        logError(messageID, userMessage);
        ErrorLog.getLog().write(e);
    }

    /**
     * The exception always goes to the diagnostic log first; a FileNotFoundException then becomes
     * the standard file-not-found error, using its message as the path, while any other exception
     * logs the user message and writes the exception to the error log.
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
     * Trims the message, ends it with a period, and appends a Learn more link to
     * Manual/messages/msg<ID>.html resolved under user.dir; for example id 5015 and "File not
     * found: x" give "File not found: x." followed by a link to the msg5015 page.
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
     * Writes the message to the error log with an "Error: " prefix, to the diagnostic log and to
     * standard error; debug discards its argument.
     */
    public static void logError(String userMessage) {
        debug(userMessage);
        ErrorLog.getLog().write("Error: "+userMessage);
        log(userMessage);
        System.err.println(userMessage);
    }

    /**
     * Same period and Learn more link as logError, but the result is reported as a warning.
     */
    public static void logWarning(int messageID, String userMessage) {
        userMessage = userMessage.trim();
        if (!userMessage.endsWith("."))
            userMessage += ".";
        String msg = "Manual/messages/msg" + Integer.toString(messageID) + ".html";
        msg = " <a href=\"" + getFileUrl(msg) + "\">Learn more</a>.";
        logWarning(userMessage + msg);
    }

    /**
     * Prefixes "Warning: " and hands the text on as a silent warning.
     */
    public static void logWarning(String userMessage) {
        logSilentWarning("Warning: " + userMessage);
    }

    /**
     * Writes the text as given to the warning log and the diagnostic log, without the standard
     * error output that errors get.
     */
    public static void logSilentWarning(String userMessage) {
        WarningLog.getLog().write(userMessage);
        Interaction.log(userMessage);
    }

    /**
     * Deletes any jex.log in the working directory and remembers that it existed, then starts a
     * new log of that name whose first lines record the OS and JVM details.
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

   /**
    * Debug output is switched off: both overloads discard their argument.
    */
   public static void debug(Exception e)
   {
   }


    /**
     * Removes the name from the recent-projects list.
     */
    public void deleteProjectName(String projectName) {
        recentProjects.deleteProjectName(projectName);
    }


    /**
     * Builds the relative path JExpress/jexpress.png with the platform separator and uses it as
     * the frame's minimized icon.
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

        // Turns the package name into a relative folder path, such as com/valbeza/JExpress/Builder
        // on Unix, resolved against the working directory.
        String packageDir = "com.valbeza.JExpress.Builder".replace('.',File.separatorChar);
        notRegistered = !new File(packageDir, "JExpressRegistration.class").exists();
        // the trial build carries the padded developer name "Trial"
        notRegistered |= "Trial                                                                                                                                                                                                                         "
                .trim().equals("Trial");

        return notRegistered;
    }

    /**
     * True only when both Elevate-x64.exe and Elevate-x32.exe exist in winapp under the working
     * directory; the 32-bit file is checked only once the 64-bit one was found.
     */
    protected boolean okToTestOnSecureWindows() {
        boolean ok = false;
        if (new File("winapp", "Elevate-x64.exe").exists())
            ok = new File("winapp", "Elevate-x32.exe").exists();
        return ok;
    }

    /**
     * Returns false in this class, so showLoadedOptions never shows the desktop test-icon hint
     * unless a subclass overrides this.
     */
    protected boolean testIconExists() {
        return false;
    }


    /**
     * The foreground follows the state: red when enabled and gray when disabled;
     * setTestButtonEnabled below does the same for the Test button.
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


    /**
     * False when no defaults are loaded or the showIcons preference is absent.
     */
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
        // Fixed in init from the close-operation type and never changed afterwards.
        return wizardVersion;
    }

    protected boolean isAdvancedVersion() {
        return advancedVersion;
    }


    ////////////////////////////////////////////////
    // EXIT/QUIT/CLOSE
    ////////////////////////////////////////////////

    protected void exit() {
        // Every exit path, including the window's close button, goes through ExitSwinger, which
        // may save, stops the license session and calls System.exit.
        new ExitSwinger().execute();
    }

    /**
     * Only a Yes answer exits; quitInteraction then makes ExitSwinger skip saving.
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
     * Unattended builds never save; a project without an options filename asks first, and No
     * discards it; a named project is saved without asking.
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

        // Queries the server unless the background thread is already querying; in that case the
        // cached updatesOk, still false until that query finishes, is returned at once.
        if (!checkingForUpdates) {
            checkUpdateStatus();
        }

        return updatesOk;
    }


    /**
     * Asks the license service at most once per frame; later calls return the cached answer,
     * including a false one caused by missing credentials or a connection failure.
     */
    private synchronized boolean checkUpdateStatus() {
        if (!checkedServerForUpdates) {
            updatesOk = copyCheqActionOk("is_active");
            checkedServerForUpdates = true;
        }

        return updatesOk;
    }

    /**
     * Runs the update-license query on its own thread so startup does not wait for it.
     */
    private void checkIfUpdatesCurrent() {
        new CheckForUpdates().start();
    }
    
    /**
     * Advanced interface only: relabels each of the fifteen custom-class buttons (nine installer,
     * five updater, one uninstaller) as Edit or Add from its text field.
     */
    private void setCustomClassButtons() {
        if (isAdvancedVersion()) {
            log("setting custom class buttons");
            setCustomClassButton(customBeforeInstallWizardPanelClass, customBeforeInstallButton);
            setCustomClassButton(customAfterWelcomeWizardPanelClass, customAfterWelcomeButton);
            setCustomClassButton(customAfterLicenseWizardPanelClass, customAfterLicenseButton);
            setCustomClassButton(customAfterReadMeWizardPanelClass, customAfterReadMeButton);
            setCustomClassButton(customAfterMultipleInstallsWizardPanelClass, customAfterMultipleInstallsButton);
            setCustomClassButton(customAfterDirectoryWizardPanelClass, customAfterDirectoryButton);
            setCustomClassButton(customAfterFilesInstalledWizardPanelClass, customAfterFilesInstalledButton);
            setCustomClassButton(customAfterMenusWizardPanelClass, customAfterMenusButton);
            setCustomClassButton(customAfterInstallWizardPanelClass, customAfterInstallButton);
            
            setCustomClassButton(customBeforeUpdate, customBeforeUpdateButton);
            setCustomClassButton(customAfterGetFileList, customAfterGetFileListButton);
            setCustomClassButton(customAfterFilesCompared, customAfterFilesComparedButton);
            setCustomClassButton(customAfterFilesDownloaded, customAfterFilesDownloadedButton);
            setCustomClassButton(customAfterUpdate, customAfterUpdateButton);
            
            setCustomClassButton(customUninstallerClass, customUninstallerClassButton);
            log("custom class buttons set");
        }
    }
    
    /**
     * Any non-blank text makes the button Edit, otherwise Add; icons are set only when the
     * showIcons preference is on, and with it off an icon already on the button stays.
     */
    private void setCustomClassButton(JTextField text, JButton button) {
        boolean showIcon = showIcons();
        ButtonsIcons icons = new ButtonsIcons();
        icons.setShowIcons(showIcon);
        
        String wizardClass = text.getText().trim();
        if (wizardClass.length() > 0) {
            button.setText("Edit");
            if (showIcon)
                button.setIcon(icons.getIcon("edit-valbeza.png"));
        } else {
            button.setText("Add");
            if (showIcon)
                button.setIcon(icons.getIcon("add-valbeza.png"));
        }
    }
    
    /**
     * Unattended runs wait 15 seconds before building; if the wait is interrupted the exception is
     * logged and the build still runs.
     */
    private void build() {
        if (unattendedBuild) {
            setStatus("Starting unattended build...");
            try {
                // If we're starting unattended, wait a moment.
                Thread.sleep(15000L);
            } catch (Exception ex) {
                logException("Unable to delay unattended build", ex);
            }
        }
        build.build();
    }
    
    /**
     * Ignores null text and does nothing until the status label exists; an empty string becomes
     * one space. The label is updated on the Swing thread, and with Show details checked the text
     * is also added to the message display.
     */
    protected void setStatus(String status) {
        debug(status);
	if (status != null && statusText != null) {
            if (status.equals("")) {
                status = " ";
            }
            
            // Sets the status label on the Swing thread.
            class StatusSetter implements Runnable {
                /**
                 * Same pattern as Enabler: the constructor passes itself to
                 * SwingRunner.invokeAndWait, so creating the object updates the label.
                 */
                String text;
                public StatusSetter(String text) {
                    this.text = text;
                    SwingRunner.invokeAndWait(this);
                }
                public void run() {
                    statusText.setText(text);
                }
            }
            new StatusSetter(status);
            
            if (showStatusDetails.isSelected())
                messageDisplay.displayText(status);
            
	    log(status);
	}
    }
    
    /**
     * After the initial options are applied, the options file becomes the current recent project.
     */
    protected void setNewOptions() {
        setInitialOptions();
        recentProjects.setCurrentProject(build.getOptionsFilename());
    }
    
    /**
     * Re-derives the controls that depend on the loaded options; the project type is checked
     * before the classpath, find-classes, output and license fields, and Build's special fields
     * are loaded last.
     */
    protected void setInitialOptions() {
        build.setContainer(this);
        clearStatus();
        setProjectTitle();
	setProjectType();
	resetClasspath();
	setFindClassesFieldsEnabled();
        setOnlineFieldsEnabled();
        setLicenseFieldsEnabled();
        
        build.loadSpecialFields();
    }
    
    /**
     * The prefix is "JExpress Trial: " when getLicenseName gives Trial, else "JExpress: "; the
     * rest is the project title, or "new project" when the package name field is empty or missing.
     * setTitle may then add the evaluation suffix.
     */
    protected void setProjectTitle() {
        String name = "JExpress";
        if ("Trial".equals(getLicenseName())) {
            name = "JExpress Trial";
        }
        String programName = name + ": ";
	log("set project title: " + programName);
	if (packageName != null) {
	    if (packageName.getText().length() > 0) {
		setTitle(programName + getProjectTitle());
	    } else {
		setTitle(programName + "new project");
	    }
	} else {
	    setTitle(programName + "new project");
	}
    }
    
    /**
     * Only a successful save updates the current project and the title.
     */
    protected boolean saveProject() {
        boolean saved = build.saveOptions();
        
        if (saved) {
            setCurrentProject(build.getOptionsFilename());
        }
        
        return saved;
    }
    
    /**
     * Chooses tooltips for the Build, next-build and upload controls; the cases are tried in
     * order: subproject, JAR only, wizard, installer project with at least one output, upload
     * only, and otherwise the full build-and-upload text.
     */
    protected void setBuildButtonHelp() {
	HelpPanel panelHelp = new HelpPanel(this);
        if (subProjectSelected()) {
            panelHelp.setToolTipText(buildButton,
                "Build: Create a directory tree of the subproject in the \"Build directory\".");
	    panelHelp.setToolTipText(buildNextButton,
                "Build: Create a directory tree of the subproject in the \"Build directory\".");
	    panelHelp.setToolTipText(buildUpload,
                "Upload all files and subdirectories in the build directory to your web site.");
        } else if (jarFileOnlySelected()) {
            panelHelp.setToolTipText(buildButton,
                "Build: Create a jar file in the \"Build directory\".");
	    panelHelp.setToolTipText(buildNextButton,
                "Build: Create a jar file in the \"Build directory\".");
	    panelHelp.setToolTipText(buildUpload,
                "Upload all files and subdirectories in the build directory to your web site.");
        } else if (isWizardVersion()) {
	    panelHelp.setToolTipText(buildButton,
		"Create new installers and auto-updater.");
	    panelHelp.setToolTipText(buildNextButton,
		"Create new installers and auto-updater.");
        } else if (installersSelected()) {
	    // Upload counts as configured when any one of host, user id, password or directory has
	    // text.
	    boolean uploadInfoFilledIn =
		BuildUtilities.stringHasContent(uploadFtpHost) ||
		BuildUtilities.stringHasContent(uploadFtpUserid) || 
		BuildUtilities.stringHasContent(uploadFtpPassword) || 
		BuildUtilities.stringHasContent(uploadFtpDirectory);
	    if (uploadInfoFilledIn) {
                panelHelp.setToolTipText(buildUpload, 
                    "Upload all files and subdirectories in the build directory to your web site.");
	    } else {
                panelHelp.setToolTipText(buildUpload, 
                    "Fill in the Deploy | Upload panel to enable this option.");
	    }
	    
	    // With upload checked and an updater schedule selected, the Build tooltip promises
	    // installers, the auto-updater and an upload after success.
	    if (uploadSelected() && updaterSelected()) {
		panelHelp.setToolTipText(buildButton, 
		    "Create new installers and auto-updater. If successful, upload to ftp site.");
		panelHelp.setToolTipText(buildNextButton, 
		    "Create new installers and auto-updater. If successful, upload to ftp site.");
	    } else if (uploadSelected()) {
		panelHelp.setToolTipText(buildButton, 
		    "Build: Create selected installers and then upload to ftp site.");
		panelHelp.setToolTipText(buildNextButton, 
		    "Build: Create selected installers and then upload to ftp site.");
	    } else if (updaterSelected()) {
		panelHelp.setToolTipText(buildButton, 
		    "Build: Create selected installers and auto-updater.");
		panelHelp.setToolTipText(buildNextButton, 
		    "Build: Create selected installers and auto-updater.");
	    } else {
		panelHelp.setToolTipText(buildButton, 
		    "Build: Create selected installers.");
		panelHelp.setToolTipText(buildNextButton, 
		    "Build: Create selected installers.");
	    }
	} else if (uploadSelected()) {
	    panelHelp.setToolTipText(buildButton, 
		"Build: Upload all files and subdirectories in the \"Build directory\" to ftp site.");
	    panelHelp.setToolTipText(buildNextButton, 
		"Build: Upload all files and subdirectories in the \"Build directory\" to ftp site.");
        } else {
	    panelHelp.setToolTipText(buildButton, 
		"Create new installers and auto-updater. If successful, upload to ftp site.");
	    panelHelp.setToolTipText(buildNextButton, 
		"Create new installers and auto-updater. If successful, upload to ftp site.");
        }
    }
    
    /**
     * Lists the files in the build directory's installers folder that can run here: every .jar,
     * plus names containing windows, linux or mac on the matching OS. On Linux, for example,
     * app.jar and app-linux.sh are kept and app-windows.exe is dropped; the match is a
     * case-sensitive substring test.
     */
    protected List getRunnableInstallerNames() {
	List list = new Vector();
	try {
	    File installerDirectory = new File(localBuildDirectory.getText(), "installers");
	    if (installerDirectory.exists()) {
		// Only get installers that can run on this OS. Or jar files.
		list = new Vector();
		String installers[] = installerDirectory.list();
		for (int i = 0; i < installers.length; i++) {
		    String name = installers[i];
		    if (name.endsWith(".jar")) {
			list.add(name);
		    } else if (name.indexOf("windows") >= 0 && OS.isWindows()) {
			list.add(name);
		    } else if (name.indexOf("linux") >= 0 && OS.isLinux()) {
			list.add(name);
		    } else if (name.indexOf("mac") >= 0 && OS.isMacOsX()) {
			list.add(name);
		    }
		}
		log("total runnable installers: " + list.size());
	    }
	} catch (Exception ex) {
	    log(ex);
	    log(ex.getMessage());
	}
	return list;
    }
    
    /**
     * Tooltip chosen from the box's component name: a platform with a JVM installer gets a
     * "Creates ... Installs JVM" tip, naming Windows as a native exe; a platform matching this OS
     * gets steps for creating a JVM, worded for the current interface; any other platform points
     * to the manual.
     */
    protected void setPlatformsCheckboxTooltip(JCheckBox box) {
	String platformName = box.getName();
	String toolTip;
	if (nativePlatformsWithJvms.contains(platformName)) {
	    String tip = platformName + ": Creates ";
	    if (platformName.equalsIgnoreCase("Windows")) {
		tip += "a native Windows exe. ";
	    } else {
		tip += "a binary Installer for " + platformName + ". ";
	    }
	    tip += "Installs JVM, if needed.";
	    toolTip = tip;
	} else if (platformMatchesOS(platformName)) {
	    String tip;
	    if (isAdvancedVersion()) {
		tip = "If you want to include the JVM, move to the JVM tab, select the current OS, and then click the \"Create Jvm\" button.";
	    } else {
		tip = "If you want to include the JVM, then restart JExpress with the Advanced interface. "
		    + "Then move to the JVM tab, select the current OS, and then click the \"Create Jvm\" button.";
	    }
	    toolTip = tip;
	} else {
	    String tip = "If you want to include the JVM, then see the Manual's Technical FAQ about shipping different JVMs.";
	    toolTip = tip;
	}
	buildOptionsHelpPanel.setToolTipText(box, toolTip);
    }
    
    /**
     * Returns the first JVM check box whose component name equals the platform name exactly, or
     * null when none matches.
     */
    protected JCheckBox getMatchingJvmCheckbox(String platformName) {
	JCheckBox match = null;
	Iterator jvmCheckboxes = nativePlatformWithJvmCheckboxes.iterator();
	while (jvmCheckboxes.hasNext() && match == null) {
	    JCheckBox checkbox = (JCheckBox)jvmCheckboxes.next();
	    if (platformName.equals(checkbox.getName())) {
		match = checkbox;
	    }
	}
	return match;
    }
    
    /**
     * Skipped for unattended builds; otherwise each JVM platform panel and each special panel
     * saves its own properties.
     */
    protected void saveAllPlatforms() {
	if (unattendedBuild) {
	    log("unattend build so platform settings not saved");
	} else {
	    Iterator panels = jvmPlatformPanels.iterator();
	    while (panels.hasNext()) {
		JvmPlatformPanel panel = (JvmPlatformPanel)panels.next();
		panel.savePlatformProperties();
	    }
	    
	    panels = jvmSpecialPanels.iterator();
	    while (panels.hasNext()) {
		JvmSpecialPanel panel = (JvmSpecialPanel)panels.next();
		panel.savePlatformProperties();
	    }
	    
	    log("saved platform options");
	}
    }
    
    /** Set the file dialog's default directory to the one listed in the
     *  text field, or to its parent if it names a file. */
    protected void setDefaultDirectory(JTextField textField) {
	// An empty field leaves the dialog default unchanged; an existing file such as /a/b/logo.png
	// sets its folder /a/b, and a path that does not exist changes nothing.
	String dirname = textField.getText();
	if (dirname != null && dirname.length() > 0) {
	    boolean found = false;
	    File dir = new File(dirname);
	    if (dir.exists()) {
		if (dir.isDirectory()) {
		    found = true;
		} else {
		    String parent = dir.getAbsoluteFile().getParent();
		    dir = new File(parent);
		    if (dir.exists() && dir.isDirectory()) {
			found = true;
		    }
		}
	    }
	    if (found) {
		FileSelectionDialog.setDefaultDirectory(dir);
		log("set default dir: " + dir.getPath());
	    }
	}
    }
    
    /**
     * Resolves the name against user.dir and returns it as a file URL; if the conversion fails,
     * the plain relative name is returned instead.
     */
    protected static String getFileUrl(String filename) {
	String fileUrl;
	try {
	    File f = new File(System.getProperty("user.dir"), filename);
	    fileUrl = f.toURL().toString();
	} catch (Exception ex) {
	    fileUrl = filename;
	}
	return fileUrl;
    }

    /**
     * Exact, case-sensitive name match; the search stops at the first hit.
     */
    protected boolean isNativePlatformWithJvmSelected(String platformName) {
	boolean found = false;
	Iterator natives = selectedNativePlatformsWithJvm.iterator();
	while (natives.hasNext() && !found) {
	    String name = (String)natives.next();
	    found = name.equals(platformName);
	}
	return found;
    }
    
    protected boolean isNativePlatformNoJvmSelected(String platformName) {
	boolean found = false;
	Iterator natives = selectedNativePlatformsNoJvm.iterator();
	while (natives.hasNext() && !found) {
	    String name = (String)natives.next();
	    found = name.equals(platformName);
	}
	return found;
    }
    
    protected void setUnattendedBuild(boolean value) {
        unattendedBuild = value;
        log("unattendedBuld: " + unattendedBuild);
        debug("unattendedBuld: " + unattendedBuild);
    }
    
    /**
     * Automatic class finding applies only in the advanced interface; in the wizard this is false
     * even when the box is checked.
     */
    protected boolean findClassesSelected() {
	return findClassesAutomatically.isSelected() && isAdvancedVersion();
    }
    
    /**
     * Compares the button text without its html tags; Native disables the theme list, Metal,
     * Nimbus, NimROD and Synth reload it, and only Native, Metal and Nimbus keep the colors button
     * enabled. Any other text changes nothing.
     */
    protected void lookAndFeelChanged(JRadioButton radioButton) {
	if (radioButton == null) {
	    log("look and feel button undefined");
	} else {
	    log("look and feel button changed: " + radioButton.getText());
	    String buttonLafName = radioButton.getText();
	    String text = stripHtmlTag(buttonLafName);
	    if (text.equals("Native")) {
		themes.setEnabled(false);
		themes.setToolTipText("The look and feel you selected does not support or have any themes defined.");
		changeColorsButton.setEnabled(true);
		changeColorsButton.setToolTipText("Change the background, progress bar, and text colors. Only available with Native and Metal LAFs.");
		log("set LAF to native");
	    } else if (text.equals("Metal")) {
		resetThemes(metalThemesList);
		changeColorsButton.setEnabled(true);
		changeColorsButton.setToolTipText("Change the background, progress bar, and text colors. Only available with Native and Metal LAFs.");
		log("set LAF to metal");
	    } else if (text.equals("Nimbus")) {
		resetThemes(nimbusThemesList);
		changeColorsButton.setEnabled(true);
		changeColorsButton.setToolTipText("Change the background, progress bar, and text colors. Only available with Native and Metal LAFs.");
		log("set LAF to nimbus");
	    } else if (text.equals("NimROD")) {
		resetThemes(nimRODThemesList);
		changeColorsButton.setEnabled(false);
		changeColorsButton.setToolTipText("The look and feel you selected handles changing colors.");
		log("set LAF to nimrod");
	    } else if (text.equals("Synth")) {
		resetThemes(synthThemesList);
		changeColorsButton.setEnabled(false);
		changeColorsButton.setToolTipText("The look and feel you selected handles changing colors.");
		log("set LAF to synth");
	    } else {
		log("LAF didn't change");
	    }
	}
    }
    
    /**
     * Refuses to move a subproject or JAR-only project out of the advanced interface and explains
     * why in a note; every other case relaunches in the other interface.
     */
    protected void switchUserInterface() {
	if (isAdvancedVersion() && (subprojectOnly.isSelected() || jarFileOnly.isSelected())) {
	    // Subprojects and jar only projects can't be built in the wizard,
	    // so don't switch interfaces.
	    log("project type can't be used in wizard");
	    String projectType = "subproject.";
	    if (jarFileOnly.isSelected()) {
		projectType = "jar only project.";
	    }
	    String message[] = {
		"Your current project is a " + projectType,
		" ",
		"You can only build this type of project with",
		"the JExpress Advanced interface. Open a",
		"different project, or change the Project's type",
		"to 'installer' on the Run Build panel before",
		"switching interfaces."
	    };
	    UiPopups.note(message);
	} else {
	    switchInterface();
	}
    }

    /**
     * Drops everything up to and including the first <html> and everything from the first </html>
     * on; "<html>Metal</html>" gives "Metal", null comes back unchanged, and the match is
     * case-sensitive.
     */
    protected String stripHtmlTag(String text) {
	String tag = "<html>";
	String endTag = "</html>";
	String result = text;
	if (result != null) {
	    int pos = result.indexOf(tag);
	    if (pos >= 0) {
		result = result.substring(pos + tag.length());
	    }
	    pos = result.indexOf(endTag);
	    if (pos >= 0) {
		result = result.substring(0, pos);
	    }
	}
	return result;
    }
    
    /**
     * Saves through the menu bar, starts a new JVM with the current classpath (./icons when
     * java.class.path is unset) running JExpressAdvanced or JExpressWizard, whichever is not
     * current, and exits this one only if the launch call did not throw.
     */
    private void switchInterface() {
	menuBar.saveAction();
	String classpath = System.getProperty("java.class.path", "." + File.separator + "icons");
	String jre = JRE.getCommandPrefix("java", classpath);
	String javaCommand = jre + " " + "com.valbeza.JExpress.Builder";
	if (isWizardVersion()) {
	    javaCommand = javaCommand + ".JExpressAdvanced";
	} else {
	    javaCommand = javaCommand + ".JExpressWizard";
	}
	try {
	    log("Starting: \"" + javaCommand + "\"");
	    Exec.startAppWithoutWaiting(javaCommand);
	    log("Program launched: " + javaCommand);
	    exit();
	} catch (Exception ex) {
	    log(ex);
	}
    }
    
    /**
     * Replaces the theme choices with the given list; the combo is disabled while it is refilled
     * and enabled again afterwards.
     */
    private void resetThemes(List themesList) {
	themes.setToolTipText("The theme you want to use with the look and feel. When you add your own it appears in this list.");
	themes.setEnabled(false);
	themes.removeAllItems();
	Iterator iterator = themesList.iterator();
	while (iterator.hasNext()) {
	    String name = (String)iterator.next();
	    themes.addItem(name);
	}
	themes.setEnabled(true);
	log("reset themes");
    }
    
    ////////////////////////////////////
    // Event handlers.
    ////////////////////////////////////
    
    private void findClassesAutomaticallyChanged() {
	setFindClassesFieldsEnabled();
    }
    
    private void includingJavaClassesChanged() {
	setFindClassesFieldsEnabled();
    }
    
    private void noJavaClassesChanged() {
	setFindClassesFieldsEnabled();
    }
    
    /**
     * In the wizard a subproject or JAR-only project relaunches in the advanced interface;
     * otherwise the wizard, or a project with no type selected, is set to Installer.
     */
    private void setProjectType() {
        if (isWizardVersion() && (subprojectOnly.isSelected() || jarFileOnly.isSelected())) {
	    log("project type can't be used in wizard; switching to advanced interface");
	    switchInterface();
        } else if (isWizardVersion() || 
            (!installerProject.isSelected() && !subprojectOnly.isSelected() && !jarFileOnly.isSelected())) {
	    installerProject.setSelected(true);
	    log ("set project type to installer");
        }
    }
    
    private void setUserClasspathManuallyChanged(ItemEvent e) {
    	setUserClasspath();
    }
	
    private void setUserClasspathAutomaticallyChanged(ItemEvent e) {
    	setUserClasspath();
    }
    
    private void setOrganizationChanged() {
	setOrganization();
    }
    
    private void setInstallTypeChoicesChanged() {
	setInstallTypeChoices();
    }
	
    ///////////////////////////////////////////////
    // Private methods.
    ///////////////////////////////////////////////
    
    private void setFindClassesFieldsEnabled() {
        // Main class, its file button, packages to skip and the classpath editor are editable only
        // with automatic class finding in the advanced interface.
        boolean selected = findClassesSelected();
	
        mainClassname.setEnabled(selected);
        selectMainClassFileButton.setEnabled(selected);
        packagesToSkip.setEnabled(selected);
	
        classpathEditor.setEnabled(selected);
	setFilesListLabel(selected);
    }
    
    /**
     * Only the wizard changes the label, to the fixed lines in Panels.FilesListLabelWizard.
     */
    private void setFilesListLabel(boolean findClassesSelected) {
	if (isWizardVersion()) {
	    String noHyper[] = Panels.FilesListLabelWizard;
	    Vector lines = new Vector(); 
	    for (int i = 0; i < noHyper.length; i++) {
		lines.add(noHyper[i]);
	    }
	    UiLayoutUtilities.update(filesListLabel, lines);
	}
    }

 /**
  * Output check boxes are enabled only for installer projects, and a JVM platform box also needs
  * its platform in nativePlatformsWithJvms; the upload option then applies its own rule, and the
  * test-icon box follows the installer button.
  */
 private void setOnlineFieldsEnabled()
 {
  boolean enabled = !subprojectOnly.isSelected() && !jarFileOnly.isSelected();

  buildCrossPlatformJar.setEnabled(enabled);
  buildWebStartJar.setEnabled(enabled);

  // Platform boxes are matched by component name, so each box's name has to equal its platform
  // folder name.
  for (JCheckBox checkBox : (List<JCheckBox>)nativePlatformWithJvmCheckboxes)
  {
   boolean hasJvm = nativePlatformsWithJvms.contains(checkBox.getName());
   checkBox.setEnabled(enabled && hasJvm);
  }

  for (JCheckBox checkBox : (List<JCheckBox>)nativePlatformNoJvmCheckboxes)
   checkBox.setEnabled(enabled);

  setUploadFieldEnabled();

  createTestDesktopIcons.setEnabled(installerProject.isSelected());
 }

 /**
  * Upload is enabled only for installer projects with at least one upload setting filled in, and
  * the tooltip tells the user which case applies.
  */
 private void setUploadFieldEnabled()
 {
  boolean enabled = !subprojectOnly.isSelected() && !jarFileOnly.isSelected() &&
                    (BuildUtilities.stringHasContent(uploadFtpHost) || 
                     BuildUtilities.stringHasContent(uploadFtpUserid) || 
                     BuildUtilities.stringHasContent(uploadFtpPassword) ||
                     BuildUtilities.stringHasContent(uploadFtpDirectory));
  if (enabled)
   buildUpload.setToolTipText("Upload all files and subdirectories in the build directory to your web site.");
  else
   buildUpload.setToolTipText("Fill in the Deploy | Upload panel to enable this option.");
  buildUpload.setEnabled(enabled);
 }

 private void setLicenseFieldsEnabled()
 {
  setLicenseFields(checkLicenseDuringInstall.isSelected() || checkLicenseDuringUpdate.isSelected() || checkLicenseFromYourApp.isSelected());
 }
 /**
  * Sets the enable state of the license labels, fields, rights button and fail-without-server box
  * together, then chooses the tips line.
  */
 private void setLicenseFields(boolean enabled)
 {
  licenseAccountLabel.setEnabled(enabled);
  licenseProductLabel.setEnabled(enabled);
  licenseNameLabel.setEnabled(enabled);
  licenseRightLabel.setEnabled(enabled);
  advLicenseRightsButton.setEnabled(enabled);

  licenseAccount.setEnabled(enabled);
  licenseProduct.setEnabled(enabled);
  licenseName.setEnabled(enabled);
  failIfNoLicenseServer.setEnabled(enabled);

  // The rights field stays disabled while it shows the placeholder that AdvLicenseRightsSwinger
  // writes after per-action rights were entered.
  if (licenseRight.getText().equals("Use the Advanced button to change Rights."))
   licenseRight.setEnabled(false);
  else
   licenseRight.setEnabled(enabled);

  // With update checking on and an updater configured, the tips text is left as it was; every
  // other case sets it here.
  if (checkLicenseDuringUpdate.isSelected())
  {
   // The updater counts as unconfigured when the schedule is Never or both the download URL and
   // the web site are empty.
   if (autoupdateNever.isSelected() || 
       (downloadUrl.getText().length() <= 0 && webSite.getText().length() <= 0))
   {
    if (needsToRegister())
     licenseTips.setText("Be sure the Auto Update panel is configured. Contact us to get your own test account.");
    else
     licenseTips.setText("Be sure the Auto Update panel is configured. All fields are case sensitive.");
   }
  }
  else
  {
   if (needsToRegister())
    licenseTips.setText("Contact us to get your own test account.");
   else
    licenseTips.setText("All fields are case sensitive.");
  }
 }

 /**
  * Applies the Organize choice, which counts only in the advanced interface: multiple directories,
  * multiple components or multiple install types enable the group editors and the
  * after-multiple-installs custom class. Directories keep click-free and silent installers,
  * components and install types disable them, and only install types enable the user install type
  * choice.
  */
 private void setOrganization()
 {
  log("starting to set organization");

  boolean multiplePackages = isMultipleInstalls();
  boolean multipleDirectories = isMultipleAppDirectories();
  boolean multipleComponents = isMultipleComponents();
  // The three choices are combined into one flag that drives the editor buttons and custom-class
  // controls below.
  boolean enabled = multiplePackages | multipleDirectories | multipleComponents;

  if (enabled)
  {
   if (multipleDirectories)
   {
    multiTypesTabPanel.setEnabled(multipleDirectories);
    multiTypesTabPanel.setTitleAt(multiTypesTabPanel.getTabCount()-1, getFileGroupsTypesPanelName());
    fileGroupsFolders.setEnabled(multipleDirectories);
    fileGroupsTypes.setEnabled(multipleDirectories);
    userInstallTypesOptions.setEnabled(false);
    singleInstallType.setEnabled(false);
    multipleInstallTypes.setEnabled(false);
    clickFreeInstaller.setEnabled(true);
    clickFreeInstaller.setToolTipText("Create an installer that doesn't prompt the user. If you customize the installer, you must be sure that your custom classes don't prompt the user.");
    silentInstaller.setEnabled(true);
    silentInstaller.setToolTipText("Always install silently without giving any feedback to user.");
   }
   else if (multipleComponents)
   {
    multiTypesTabPanel.setEnabled(multipleComponents);
    multiTypesTabPanel.setTitleAt(multiTypesTabPanel.getTabCount()-1, getFileGroupsTypesPanelName());
    fileGroupsFolders.setEnabled(multipleComponents);
    fileGroupsTypes.setEnabled(multipleComponents);
    userInstallTypesOptions.setEnabled(false);
    singleInstallType.setEnabled(false);
    multipleInstallTypes.setEnabled(false);
    clickFreeInstaller.setEnabled(false);
    clickFreeInstaller.setToolTipText("A click free installer is not available when you Organize a non-standard installation.");
    silentInstaller.setEnabled(false);
    silentInstaller.setToolTipText("A silent installer is only available from the command line when you Organize a non-standard installation.");
   }
   else
   {
    multiTypesTabPanel.setEnabled(multiplePackages);
    multiTypesTabPanel.setTitleAt(multiTypesTabPanel.getTabCount()-1, getFileGroupsTypesPanelName());
    fileGroupsFolders.setEnabled(multiplePackages);
    fileGroupsTypes.setEnabled(multiplePackages);
    clickFreeInstaller.setEnabled(false);
    clickFreeInstaller.setToolTipText("A click free installer is not available when you Organize a non-standard installation.");
    silentInstaller.setEnabled(false);
    silentInstaller.setToolTipText("A silent installer is only available from the command line when you Organize a non-standard installation.");

    if (multiplePackages)
    {
     userInstallTypesOptions.setEnabled(true);
     singleInstallType.setEnabled(true);
     multipleInstallTypes.setEnabled(true);
    }
    else
    {
     userInstallTypesOptions.setEnabled(false);
     singleInstallType.setEnabled(false);
     multipleInstallTypes.setEnabled(false);
    }
   }
  }
  else
  {
   multiTypesTabPanel.setEnabled(false);
   multiTypesTabPanel.setTitleAt(multiTypesTabPanel.getTabCount()-1, getFileGroupsTypesPanelName());
   fileGroupsFolders.setEnabled(false);
   fileGroupsTypes.setEnabled(false);
   userInstallTypesOptions.setEnabled(false);
   singleInstallType.setEnabled(false);
   multipleInstallTypes.setEnabled(false);
   clickFreeInstaller.setEnabled(true);
   clickFreeInstaller.setToolTipText("Create an installer that doesn't prompt the user. If you customize the installer, you must be sure that your custom classes don't prompt the user.");
   silentInstaller.setEnabled(true);
   silentInstaller.setToolTipText("Always install silently without giving any feedback to user.");
  }
  // The add, edit and delete buttons of both group editors follow the combined flag, whichever
  // option made it true.
  fileGroupsFolders.getAddButton().setEnabled(enabled);
  fileGroupsFolders.getEditButton().setEnabled(enabled);
  fileGroupsFolders.getDeleteButton().setEnabled(enabled);
  fileGroupsTypes.getAddButton().setEnabled(enabled);
  fileGroupsTypes.getEditButton().setEnabled(enabled);
  fileGroupsTypes.getDeleteButton().setEnabled(enabled);

  // The after-multiple-installs custom class only makes sense with an organized installation, so
  // its controls and tooltip follow the same flag.
  customAfterMultipleInstallsButton.setEnabled(enabled);
  customAfterMultipleInstallsWizardPanelClass.setEnabled(enabled);

  if (enabled)
  {
   customAfterMultipleInstallsButton.setToolTipText("Classnames for custom classes that run after multiple install types.");
   customAfterMultipleInstallsWizardPanelClass.setToolTipText("Classnames for custom classes that run after multiple install types.");
  }
  else
  {
   customAfterMultipleInstallsButton.setToolTipText("Use the Organize tab to select a non-standard install type to enable this button.");
   customAfterMultipleInstallsWizardPanelClass.setToolTipText("Use the Organize tab to select a non-standard install type to enable this button.");
  }

  UiLayoutUtilities.redraw(multiTypesTabPanel);

  log("finished setting organization");
 }

 private void setInstallTypeChoices()
 {
  log("set install type choices");
 }

 /**
  * Turns each file in JExpressInstaller named <name>.jexpress.installer.resources into a display
  * name and sorts the list; a missing folder shows an error popup only in unattended builds.
  */
 private void getAvailableLanguages()
 {
  String installDirectory = "JExpressInstaller";
  File directory = new File(installDirectory);

  if (directory.exists())
  {
   String[] list = directory.list();

   if (list != null && list.length > 0)
   {
    for (int i=0; i<list.length; i++)
    {
     String propertiesFilename = list[i];
     // Only the resources suffix marks a language; other files in the folder are ignored.
     if (propertiesFilename.endsWith(".jexpress.installer.resources"))
     {
      String message = propertiesFilename;
      int pos = message.indexOf(".jexpress.installer.resources");
      if (pos > 0)
       message = message.substring(0, pos);
      message = message.trim();

      // upper supplies the capital letter; replacing dashes keeps the length, so positions match.
      // "chinese-simplified" becomes "Chinese simplified": the first pass replaces every dash, so
      // the next search finds none and the loop ends.
      String upper = message.toUpperCase();

      // capitalize the first letter and turn dashes into spaces
      pos = 0;
      while (pos >= 0)
      {
       String start = "";

       if (pos > 0)
        start = message.substring(0, pos);

       String end = message.substring(pos+1).replace('-', ' ');
       message = start + upper.substring(pos,pos+1) + end;
       pos = end.substring(1).indexOf("-");
      }

      availableLanguagesList.add(message);
     }
	}
   }

   com.valbeza.util.Sort.list(availableLanguagesList);
  }
  else if (unattendedBuild)
   Popup.noteError("JExpressInstaller directory is missing so there are no available languages.");
 }

 /**
  * Fills each list only when it is empty, so calling this again adds nothing.
  */
 protected void getLookAndFeels()
 {
  if (lookAndFeelList.isEmpty())
  {
   lookAndFeelList.add("Native");
   lookAndFeelList.add("Nimbus");
   lookAndFeelList.add("Metal");
   lookAndFeelList.add("Synth");
   lookAndFeelList.add("NimROD");
  }
  if (metalThemesList.isEmpty())
   getMetalThemesList();
  if (nimbusThemesList.isEmpty())
   getNimbusThemes();
  if (synthThemesList.isEmpty())
   getSynthThemes();
  if (nimRODThemesList.isEmpty())
   getNimRODThemes();
 }

 private void getMetalThemesList()
 {
  metalThemesList.add("Ocean");
  metalThemesList.add("DefaultMetal");
 }

 /**
  * Always offers Default, then each plain file in themes/nimrod ending in .theme, named without
  * the extension; dark.theme adds "dark". The list is not sorted, so it follows the directory
  * listing.
  */
 private void getNimRODThemes()
 {
  nimRODThemesList.add("Default");
  String installDirectory = "themes";
  String themeDirectoryName = "nimrod";
  File directory = new File(installDirectory, themeDirectoryName);

  if (directory.exists())
  {
   String[] list = directory.list();

   if (list != null && list.length > 0)
   {
    for (int i=0; i<list.length; i++)
    {
     boolean isTheme = false;
     String themeName = list[i];
     File file = new File(directory, themeName);

     if (!file.isFile())
      continue;

     isTheme = themeName.endsWith(".theme");
     if (isTheme)
     {
      int pos = themeName.indexOf(".theme");
      themeName = themeName.substring(0, pos);

      nimRODThemesList.add(themeName);
     }
    }
   }
  }
 }

 /**
  * Each subfolder of themes/synth that holds a synth.xml is a theme named after the folder; there
  * is no Default entry, and the result is sorted.
  */
 private void getSynthThemes()
 {
  String installDirectory = "themes";
  String themeDirectoryName = "synth";
  File directory = new File(installDirectory, themeDirectoryName);

  if (directory.exists())
  {
   String[] list = directory.list();

   if (list != null && list.length > 0)
   {
    for (int i=0; i<list.length; i++)
    {
     boolean isTheme = false;
     String themeName = list[i];
     File file = new File(directory, themeName);

     if (file.isDirectory())
     {
      File theme = new File(file, "synth.xml");
      isTheme = theme.exists();
     }

     if (isTheme)
      synthThemesList.add(themeName);
    }
   }

   com.valbeza.util.Sort.list(synthThemesList);
  }
 }

 /**
  * Default comes first, then each subfolder of themes/nimbus holding a nimbus.xml.
  */
 private void getNimbusThemes()
 {
  nimbusThemesList.add("Default");

  String installDirectory = "themes";
  String themeDirectoryName = "nimbus";
  File directory = new File(installDirectory, themeDirectoryName);

  if (directory.exists())
  {
   String[] list = directory.list();

   if (list != null && list.length > 0)
   {
    for (int i=0; i<list.length; i++)
    {
     boolean isTheme = false;
     String themeName = list[i];
     File file = new File(directory, themeName);

     if (file.isDirectory())
     {
      File theme = new File(file, "nimbus.xml");
      isTheme = theme.exists();
     }

     if (isTheme)
      nimbusThemesList.add(themeName);
    }
   }

   // The whole list, including Default, is passed to the sort.
   com.valbeza.util.Sort.list(nimbusThemesList);
  }
 }

 /**
  * Derives a display name from the options path: a file named options.jex is replaced by its
  * folder, then the last path part without its extension is used. /work/myapp/options.jex gives
  * "myapp", /work/demo.jex gives "demo", an empty path gives "new project", and no options file
  * gives null.
  */
 protected String getProjectTitle()
 {
  String filename = build.getOptionsFilename();

  if (filename != null)
  {
   File file = new File(filename);
   if ("options.jex".equals(file.getName()))
    filename = file.getParent();
   if (filename.length() > 0)
   {
    int pos = filename.lastIndexOf(File.separator);
    if (pos > 0)
     filename = filename.substring(pos + 1);
    pos = filename.lastIndexOf('.');
    if (pos > 0)
     filename = filename.substring(0, pos);
   }
   else
    filename = "new project";
  }
  return filename;
 }

 /**
  * Each organization test also requires the advanced interface, so the wizard always behaves as
  * one standard installation.
  */
 protected boolean isMultipleInstalls()
 {
  return multipleFileGroups.isSelected() && isAdvancedVersion();
 }
 protected boolean isMultipleComponents()
 {
  return multipleComponents.isSelected() && isAdvancedVersion();
 }
 protected boolean isMultipleAppDirectories()
 {
  return multipleAppDirectories.isSelected() && isAdvancedVersion();
 }

 /**
  * Title of the last organize tab: Install Types, then Components, otherwise Target Directories,
  * which is also used when nothing is organized.
  */
 protected String getFileGroupsTypesPanelName()
 {
  String title;
  if (isMultipleInstalls())
   title = "Install Types";
  else if (isMultipleComponents())
   title = "Components";
  else
   title = "Target Directories";
  return title;
 }

 protected void testInstaller()
 {
  new TestInstaller(this).execute();
 }

 protected static String getLicenseName()
 {
  return "Trial                                                                                                                                                                                                                         ".trim();
 }

 /**
  * Refills the list with Java Web Start whenever it is null or empty.
  */
 protected List getSpecialPlatformNames()
 {
  if (specialPlatforms == null || specialPlatforms.size() <= 0)
  {
   specialPlatforms = new Vector();

   specialPlatforms.add("Java Web Start");
  }

  return specialPlatforms;
 }

 /**
  * Scans user.dir/platforms once: each entry other than PureJava, Java Web Start, JExpress and
  * META-INF that holds a non-empty platform.properties file is a platform. This machine's platform
  * comes first, then Windows and MacOsX, then the rest; on Linux with MacOsX, Linux and Windows
  * folders the order is Linux, Windows, MacOsX.
  */
 protected List getNativePlatformNames()
 {
  if (nativePlatforms == null)
  {
   List names = new Vector();

   nativePlatforms = new Vector();

   String home = System.getProperty("user.dir", ".");
   File file = new File(home, "platforms");

   String[] files = file.list();
   if (files != null && files.length > 0)
   {
    for (int i=0; i<files.length; i++)
    {
     String platformName = files[i];

     // These names are skipped because they are not native build targets; Java Web Start is
     // offered separately by getSpecialPlatformNames.
     if (platformName.equals("PureJava") || platformName.equals("Java Web Start") || platformName.equals("JExpress"))
      continue;
     if (platformName.equals("META-INF"))
      continue;

     File platformFile = new File(file, platformName);

     File platformConfigurationFile = new File(platformFile, "platform.properties");
     if (platformConfigurationFile.exists() && platformConfigurationFile.length() > 0 && !platformConfigurationFile.isDirectory())
      names.add(platformName);
     else
      log("not a platforms file: " + platformConfigurationFile.getPath());
    }

    // put the local platform first

    String localPlatformName = getPlatformName();
    // An empty or missing platforms folder leaves an empty list cached, so no rescan happens until
    // loadAllPlatforms resets it.
    if (names.contains(localPlatformName))
     nativePlatforms.add(localPlatformName);

    if (!localPlatformName.equals("Windows") && names.contains("Windows"))
     nativePlatforms.add("Windows");
    if (!localPlatformName.equals("MacOsX") && names.contains("MacOsX"))
     nativePlatforms.add("MacOsX");

    for (String name : (List<String>)names)
     if (!nativePlatforms.contains(name))
      nativePlatforms.add(name);
   }
   else
    log("no platforms in " + file.getPath());
  }

  return nativePlatforms;
 }

 /**
  * Advanced interface only; dialog handlers call it with false before opening and true afterwards,
  * and the wizard's navigation is left alone.
  */
 protected void setEnabledPanels(boolean enabled)
 {
  if (isAdvancedVersion())
  {
   welcomePanelButton.setEnabled(enabled);
   installPanelButton.setEnabled(enabled);
   layoutPanelButton.setEnabled(enabled);
   filesPanelButton.setEnabled(enabled);
   organizePanelButton.setEnabled(enabled);
   menusPanelButton.setEnabled(enabled);
   updatesPanelButton.setEnabled(enabled);
   customPanelButton.setEnabled(enabled);
   jvmPanelButton.setEnabled(enabled);
   uploadPanelButton.setEnabled(enabled);
   licensePanelButton.setEnabled(enabled);
   buildPanelButton.setEnabled(enabled);
   statusPanelButton.setEnabled(enabled);
  }
 }

 /**
  * Any OS that is not recognized falls back to Windows.
  */
 private String getPlatformName()
 {
  String name = "Windows";

  if (OS.isWindows())
   name = "Windows";
  else if (OS.isMacOsX())
   name = "MacOsX";
  else if (OS.isLinux())
   name = "Linux";
  else if (OS.isSolaris())
   name = "Solaris";
  else
   name = "Windows";

  return name;
 }

 /**
  * Always starts a new list, runs the platform scan first when needed, then keeps each platform
  * for which jvmInstallerExists finds an installer file.
  */
 private List getNativePlatformNamesWithJvms()
 {
  nativePlatformsWithJvms = new Vector();

  if (nativePlatforms == null)
   getNativePlatformNames();

  if (nativePlatforms != null && nativePlatforms.size() > 0)
  {
   log("getting native platforms with jvms");

   build.getPlatformsDirectory();

   for (String name : (List<String>)nativePlatforms)
   {
    if (jvmInstallerExists(name))
    {
     nativePlatformsWithJvms.add(name);
    }
   }
  }
  else
   log("no native platforms defined");

  return nativePlatformsWithJvms;
 }

 /**
  * Maps the navigation button to its panel name; an unknown button sets panelName to null and
  * shows nothing.
  */
 private void panelChanged(final JRadioButton button)
 {
  if (button == welcomePanelButton)
   panelName = "Welcome";
  else if (button == installPanelButton)
   panelName = "Install";
  else if (button == layoutPanelButton)
   panelName = "Layout";
  else if (button == filesPanelButton)
   panelName = "Select";
  else if (button == menusPanelButton)
   panelName = "Launchers";
  else if (button == licensePanelButton)
   panelName = "Copy Protection";
  else if (button == uploadPanelButton)
   panelName = "Upload";
  else if (button == updatesPanelButton)
   panelName = "Auto Update";
  else if (button == customPanelButton)
   panelName = "Customize";
  else if (button == jvmPanelButton)
   panelName = "JVM";
  else if (button == organizePanelButton)
   panelName = "Organize";
  else if (button == buildPanelButton)
   panelName = "Run";
  else if (button == statusPanelButton)
   panelName = "Test";
  else
   panelName = null;

  // The Runnable reads panelName when it runs on the event thread, not when it was queued, and
  // showing the Run panel also refreshes the upload option.
  if (panelName != null)
  {
   SwingUtilities.invokeLater(new Runnable()
   {
    public void run()
    {
      if (isAdvancedVersion())
      {
       advancedInterface.showPanel(panelName);
       if (button == buildPanelButton)
        setUploadFieldEnabled();
      }
    }
   });
  }
 }

   private void projectTypeChanged() {
      setOnlineFieldsEnabled();
      setBuildButtonHelp();
   }

   /**
    * Enables or disables each updater setting and custom updater class control together, and shows
    * the custom updater hint only when they are disabled.
    */
   private void setAutoUpdateOptions(boolean enable) {
      log("setting auto update options");
      downloadUrlLabel.setEnabled(enable);
      downloadUrl.setEnabled(enable);
      updaterProgressLabel.setEnabled(enable);
      showOverallProgress.setEnabled(enable);
      showFileProgress.setEnabled(enable);
      updateUpdater.setEnabled(enable);
      deleteObsoleteFiles.setEnabled(enable);
      // The desktop shortcut box follows the On demand button, not the enable flag.
      onDemandDesktopShortcut.setEnabled(autoupdateOnDemand.isSelected());
      updaterStyleLabel.setEnabled(enable);
      wizardUpdater.setEnabled(enable);
      clickFreeUpdater.setEnabled(enable);
      silentUpdater.setEnabled(enable);
      customBeforeUpdateButton.setEnabled(enable);
      customAfterGetFileListButton.setEnabled(enable);
      customAfterFilesComparedButton.setEnabled(enable);
      customAfterFilesDownloadedButton.setEnabled(enable);
      customAfterUpdateButton.setEnabled(enable);
      customBeforeUpdate.setEnabled(enable);
      customAfterGetFileList.setEnabled(enable);
      customAfterFilesCompared.setEnabled(enable);
      customAfterFilesDownloaded.setEnabled(enable);
      customAfterUpdate.setEnabled(enable);
      customUpdateClassesDir.setEnabled(enable);
      browseCustomUpdateDirButton.setEnabled(enable);
      customUpdaterHint.setVisible(!enable);
      log("auto update options set");
   }

   /**
    * Pattern shared by the browse handlers: navigation is locked, the dialog starts in the folder
    * named by the current field, a chosen path replaces the field, a null selection leaves it
    * unchanged, and navigation is unlocked again.
    */
   private void browseMinimizedImageButtonClicked() {
      setEnabledPanels(false);
      FileSelectionDialog dialog = new FileSelectionDialog(this);
      String[] extensions = { "gif", "jpg", "jpeg", "png" };
      dialog.setFileFilter(new ExtensionFileFilter(extensions, "GIF, JPEG, or PNG files"));
      dialog.setPrompt("Select your installer's minimized image file");
      setDefaultDirectory(minimizedImageFilename);
      File file = dialog.getSelection();
      if (file != null) {
         String filename = file.getPath();
         UiLayoutUtilities.update(minimizedImageFilename, filename);
      }
      setEnabledPanels(true);
   }

   private void browseInstallImageButtonClicked() {
      setEnabledPanels(false);
      FileSelectionDialog dialog = new FileSelectionDialog(this);
      String[] extensions = { "gif", "jpg", "jpeg", "png" };
      dialog.setFileFilter(new ExtensionFileFilter(extensions, "GIF, JPEG, or PNG files"));
      dialog.setPrompt("Select your installer's image file");
      setDefaultDirectory(installImageFilename);
      File file = dialog.getSelection();
      if (file != null) {
         String filename = file.getPath();
         UiLayoutUtilities.update(installImageFilename, filename);
      }
      setEnabledPanels(true);
   }

   private void browseReadmeButtonClicked() {
      setEnabledPanels(false);
      FileSelectionDialog dialog = new FileSelectionDialog(this);
      dialog.setPrompt("Select your Readme file");
      setDefaultDirectory(installReadmeFilename);
      File file = dialog.getSelection();
      if (file != null) {
         String filename = file.getPath();
         UiLayoutUtilities.update(installReadmeFilename, filename);
      }
      setEnabledPanels(true);
   }

   private void browseLicenseButtonClicked() {
      setEnabledPanels(false);
      FileSelectionDialog dialog = new FileSelectionDialog(this);
      dialog.setPrompt("Select your License file");
      setDefaultDirectory(installLicenseFilename);
      File file = dialog.getSelection();
      if (file != null) {
         String filename = file.getPath();
         UiLayoutUtilities.update(installLicenseFilename, filename);
      }
      setEnabledPanels(true);
   }

   /**
    * The projectName argument receives the clicked button's current label, as passed by
    * InteractionAction; the nine installer handlers share customInstallClassesDir.
    */
   private void customBeforeInstallButtonClicked(String projectName) {
      customInstallButtonClicked(customBeforeInstallButton, customBeforeInstallWizardPanelClass, projectName);
   }

   private void customAfterLicenseButtonClicked(String projectName) {
      customInstallButtonClicked(customAfterLicenseButton, customAfterLicenseWizardPanelClass, projectName);
   }

   private void customAfterReadMeButtonClicked(String projectName) {
      customInstallButtonClicked(customAfterReadMeButton, customAfterReadMeWizardPanelClass, projectName);
   }

   private void customAfterInstallButtonClicked(String projectName) {
      customInstallButtonClicked(customAfterInstallButton, customAfterInstallWizardPanelClass, projectName);
   }

   private void customAfterWelcomeButtonClicked(String projectName) {
      customInstallButtonClicked(customAfterWelcomeButton, customAfterWelcomeWizardPanelClass, projectName);
   }

   private void customAfterMultipleInstallsButtonClicked(String projectName) {
      customInstallButtonClicked(customAfterMultipleInstallsButton, customAfterMultipleInstallsWizardPanelClass, projectName);
   }

   private void customAfterDirectoryButtonClicked(String projectName) {
      customInstallButtonClicked(customAfterDirectoryButton, customAfterDirectoryWizardPanelClass, projectName);
   }

   private void customAfterFilesInstalledButtonClicked(String projectName) {
      customInstallButtonClicked(customAfterFilesInstalledButton, customAfterFilesInstalledWizardPanelClass, projectName);
   }

   private void customAfterMenusButtonClicked(String projectName) {
      customInstallButtonClicked(customAfterMenusButton, customAfterMenusWizardPanelClass, projectName);
   }

   private void customInstallButtonClicked(JButton customButton, JTextField customWizardPanelClass, String projectName) {
      customButtonClicked(projectName, "Installer", customButton, customInstallClassesDir, customWizardPanelClass);
   }

   private void customBeforeUpdateButtonClicked(String projectName) {
      customUpdateButtonClicked(customBeforeUpdateButton, customBeforeUpdate, projectName);
   }

   private void customAfterGetFileListButtonClicked(String projectName) {
      customUpdateButtonClicked(customAfterGetFileListButton, customAfterGetFileList, projectName);
   }

   private void customAfterFilesComparedButtonClicked(String projectName) {
      customUpdateButtonClicked(customAfterFilesComparedButton, customAfterFilesCompared, projectName);
   }

   private void customAfterFilesDownloadedButtonClicked(String projectName) {
      customUpdateButtonClicked(customAfterFilesDownloadedButton, customAfterFilesDownloaded, projectName);
   }

   private void customAfterUpdateButtonClicked(String projectName) {
      customUpdateButtonClicked(customAfterUpdateButton, customAfterUpdate, projectName);
   }

   /**
    * Updater handlers share customUpdateClassesDir and use the Updater type; the uninstaller
    * handler below uses Uninstaller and its own folder.
    */
   private void customUpdateButtonClicked(JButton customButton, JTextField customClass, String projectName) {
      customButtonClicked(projectName, "Updater", customButton, customUpdateClassesDir, customClass);
   }

   private void customUninstallerClassButtonClicked(String projectName) {
      customUninstallButtonClicked(customUninstallerClassButton, customUninstallerClass, projectName);
   }

   private void customUninstallButtonClicked(JButton customButton, JTextField customClass, String projectName) {
      customButtonClicked(projectName, "Uninstaller", customButton, customUninstallClassesDir, customClass);
   }


   /**
    * Opens CustomClassesDialog with the current class list and folder; the result is read right
    * after setVisible returns. On OK the class list is written back, the folder is filled only if
    * it was empty and the dialog returned one, and the button is relabeled Add or Edit.
    */
   private void customButtonClicked(String projectName, String type, JButton customButton, JTextField customClassesDir, JTextField customClass) {
      setEnabledPanels(false);
      String directory = customClassesDir.getText();
      CustomClassesDialog dialog = new CustomClassesDialog(projectName, type, directory, this);
      dialog.setCustomClassFiles(customClass.getText());
      dialog.setVisible(true);
      boolean ok = dialog.isOk();
      if (ok) {
         String classFiles = dialog.getCustomClassFiles();
         UiLayoutUtilities.update(customClass, classFiles);
         String dname = dialog.getCustomClassDirname();
         // directory field was empty and the user selected a directory
         if (directory.length() <= 0 && dname.length() > 0) {
            UiLayoutUtilities.update(customClassesDir, dname);
         }
         setCustomClassButton(customClass, customButton);
      }
      setEnabledPanels(true);
   }

   /**
    * Browse handlers for the three custom-class folders offer directories only and start from the
    * folder already in the field.
    */
   private void browseCustomInstallDirButtonClicked() {
      setEnabledPanels(false);
      FileSelectionDialog dialog = new FileSelectionDialog(this);
      dialog.setDirectoriesOnly(true);
      dialog.setPrompt("Select directory for installer's custom classes");
      setDefaultDirectory(customInstallClassesDir);
      File dir = dialog.getSelection();
      if (dir != null) {
         String name = dir.getPath();
         UiLayoutUtilities.update(customInstallClassesDir, name);
      }
      setEnabledPanels(true);
   }

   private void browseCustomUpdateDirButtonClicked() {
      setEnabledPanels(false);
      FileSelectionDialog dialog = new FileSelectionDialog(this);
      dialog.setDirectoriesOnly(true);
      dialog.setPrompt("Select directory for updater's custom classes");
      setDefaultDirectory(customUpdateClassesDir);
      File dir = dialog.getSelection();
      if (dir != null) {
         String name = dir.getPath();
         UiLayoutUtilities.update(customUpdateClassesDir, name);
      }
      setEnabledPanels(true);
   }

   private void browseCustomUninstallDirButtonClicked() {
      setEnabledPanels(false);
      FileSelectionDialog dialog = new FileSelectionDialog(this);
      dialog.setDirectoriesOnly(true);
      dialog.setPrompt("Select directory for uninstaller's custom classes");
      setDefaultDirectory(customUninstallClassesDir);
      File dir = dialog.getSelection();
      if (dir != null) {
         String name = dir.getPath();
         UiLayoutUtilities.update(customUninstallClassesDir, name);
      }
      setEnabledPanels(true);
   }


   /**
    * Uses DirectorySelectionDialog instead of FileSelectionDialog, still seeded from the current
    * field value.
    */
   private void browseBuildDirectoryButtonClicked() {
      setEnabledPanels(false);
      DirectorySelectionDialog dialog = new DirectorySelectionDialog(this);
      dialog.setDirectoriesOnly(true);
      dialog.setPrompt("Select your build directory");
      setDefaultDirectory(localBuildDirectory);
      File directory = dialog.getSelection();
      if (directory != null) {
         String dirName = directory.getPath();
         UiLayoutUtilities.update(localBuildDirectory, dirName);
      }
      setEnabledPanels(true);
   }

   /**
    * Asks for confirmation when the box becomes checked; answering No unchecks it again, and
    * unchecking needs no confirmation.
    */
   private void eraseBuildDirectoryButtonClicked() {
      if (clearLocalBuildDirectory.isSelected()) {
         boolean erase = Popup.ask("Are you sure you want to delete all the files in the local Build directory?");
         if (!erase) {
            UiLayoutUtilities.update(clearLocalBuildDirectory, false);
         }
      }
   }

   /**
    * Unlike the other browse handlers, this one does not seed the dialog from the current field.
    */
   private void browseBasePathButtonClicked() {
      setEnabledPanels(false);
      DirectorySelectionDialog dialog = new DirectorySelectionDialog(this);
      dialog.setDirectoriesOnly(true);
      dialog.setPrompt("Select the base directory for the project's files");
      File directory = dialog.getSelection();
      if (directory != null) {
         String dirName = directory.getPath();
         UiLayoutUtilities.update(basePath, dirName);
      }
      setEnabledPanels(true);
   }

   private void configureFindClassesButtonClicked() {
      FindClassesOptionsSwinger swinger = new FindClassesOptionsSwinger();
      swinger.execute();
   }

   /**
    * Each output or schedule change only recomputes the build tooltips.
    */
   private void buildWebStartJarButtonClicked() {
      setBuildButtonHelp();
   }

   private void buildCrossPlatformJarButtonClicked() {
      setBuildButtonHelp();
   }

   private void buildUploadButtonClicked() {
      setBuildButtonHelp();
   }

   private void updateEveryTimeButtonClicked() {
      setBuildButtonHelp();
   }

   private void updateOnDemandButtonClicked() {
      setBuildButtonHelp();
   }

   /**
    * The license fields stay enabled while any of the three checks is on and are disabled only
    * when all three are off.
    */
   private void checkLicenseDuringInstallButtonClicked() {
      if (checkLicenseDuringInstall.isSelected()) {
         setLicenseFields(true);
      } else if (checkLicenseDuringUpdate.isSelected() || checkLicenseFromYourApp.isSelected()) {
         // leave on
      } else {
         setLicenseFields(false);
      }
   }

   /**
    * This variant calls setLicenseFields(true) even when another check keeps the fields on, which
    * also refreshes the tips line for the update check.
    */
   private void checkLicenseDuringUpdateButtonClicked() {
      if (checkLicenseDuringUpdate.isSelected()) {
         setLicenseFields(true);
      } else if (checkLicenseDuringInstall.isSelected() || checkLicenseFromYourApp.isSelected()) {
         // leave on
         setLicenseFields(true);
      } else {
         setLicenseFields(false);
      }
   }

   private void checkLicenseFromYourAppButtonClicked() {
      if (checkLicenseFromYourApp.isSelected()) {
         setLicenseFields(true);
      } else if (checkLicenseDuringInstall.isSelected() || checkLicenseDuringUpdate.isSelected()) {
         // leave on
      } else {
         setLicenseFields(false);
      }
   }

   private void promptForInstallDirButtonClicked() {
      promptForInstallDir.isSelected();
   }

   /**
    * on is false exactly when the silent style is selected, which turns off the wizard-only
    * controls; clickFreeInstallerButtonClicked below works the same way.
    */
   private void silentInstallerButtonClicked() {
      boolean on = true;
      if (silentInstaller.isSelected()) {
         on = false;
      }
      installerStyleButtonClicked(on);
   }

   private void clickFreeInstallerButtonClicked() {
      boolean on = true;
      if (clickFreeInstaller.isSelected()) {
         on = false;
      }
      installerStyleButtonClicked(on);
   }

   /**
    * In the wizard interface choosing the wizard style also turns the welcome and final panels
    * back on.
    */
   private void wizardInstallerButtonClicked() {
      boolean on = wizardInstaller.isSelected();
      installerStyleButtonClicked(on);
      if (isWizardVersion()) {
         if (wizardInstaller.isSelected()) {
            showWelcomePanel.setSelected(true);
            showFinalPanel.setSelected(true);
         }
      }
   }

   /**
    * License, readme, install-directory prompt and button-style controls work only with the wizard
    * style; each tooltip explains why the control is off in the other styles.
    */
   private void installerStyleButtonClicked(boolean on) {
      installLicenseLabel.setEnabled(on);
      installLicenseFilename.setEnabled(on);
      browseLicenseButton.setEnabled(on);
      installReadmeLabel.setEnabled(on);
      installReadmeFilename.setEnabled(on);
      browseReadmeButton.setEnabled(on);

      promptForInstallDir.setEnabled(on);

      useIcons.setEnabled(on);
      useOnlyText.setEnabled(on);
      installButtonsPosition.setEnabled(on);
      // Each button-position radio button follows the same flag and tooltip rule.
      Iterator it = buttonPositions.iterator();
      while (it.hasNext()) {
         JRadioButton radioButton = (JRadioButton)it.next();
         radioButton.setEnabled(on);
         if (on) {
            radioButton.setToolTipText("Screen position of Next, Back, and Cancel buttons in the Installer.");
         } else {
            radioButton.setToolTipText("Use the Install tab and change the Install style to wizard if you want Next, Previous, Cancel buttons in your installers.");
         }
      }

      if (on) {
         installLicenseLabel.setToolTipText("Pathname of your application's license. See Help for multilingual licenses.");
         installLicenseFilename.setToolTipText("Pathname of your application's license. See Help for multilingual licenses.");

         installReadmeLabel.setToolTipText("Pathname of your application's ReadMe file. See Help for multilingual ReadMe.");
         installReadmeFilename.setToolTipText("Pathname of your application's ReadMe file. See Help for multilingual ReadMe.");

         promptForInstallDir.setToolTipText("Prompt the user for the install directory. If there's no check mark, then the installer uses the Default install subdir.");

         installButtonsPosition.setToolTipText("Screen position of Next, Back, and Cancel buttons in the Installer.");

         useIcons.setToolTipText("Show both icon and text on the buttons in the installer and updater wizards.");
         useOnlyText.setToolTipText("Only use text on the buttons in the installer and updater wizards.");
      } else {
         installLicenseLabel.setToolTipText("Displaying the license is only available with the Wizard installer style.");
         installLicenseFilename.setToolTipText("Displaying the license is only available with the Wizard installer style.");

         installReadmeLabel.setToolTipText("Showing a ReadMe file is only available with the Wizard installer style.");
         installReadmeFilename.setToolTipText("Showing a ReadMe file is only available with the Wizard installer style.");

         promptForInstallDir.setToolTipText("Prompting the user for the install directory is only available with the Wizard installer style.");

         installButtonsPosition.setToolTipText("Use the Install tab and change the Install style to wizard if you want Next, Previous, Cancel buttons in your installers.");

         useIcons.setToolTipText("Use the Install tab and change the Install style to wizard if you want Next, Previous, Cancel buttons in your installers.");
         useOnlyText.setToolTipText("Use the Install tab and change the Install style to wizard if you want Next, Previous, Cancel buttons in your installers.");
      }
   }

   /**
    * Confirmation before uninstalling can be set only for a non-silent uninstaller.
    */
   private void silentUninstallerButtonClicked() {
      boolean on = true;
      if (silentUninstaller.isSelected()) {
         on = false;
      }
      uninstallerStyleButtonClicked(on);
   }

   private void clickFreeUninstallerButtonClicked() {
   }

   /**
    * In the wizard interface choosing the wizard uninstaller also forces confirmation on.
    */
   private void wizardUninstallerButtonClicked() {
      boolean on = wizardUninstaller.isSelected();
      uninstallerStyleButtonClicked(on);
      if (isWizardVersion() && wizardUninstaller.isSelected()) {
         setConfirmUninstall.setSelected(true);
      }
   }

   private void uninstallerStyleButtonClicked(boolean on) {
      setConfirmUninstall.setEnabled(on);
   }

   /**
    * Recomputes the user classpath with the current mode, which in automatic mode rebuilds it from
    * the files list.
    */
   private void installUserClasspathResetButtonClicked() {
      setUserClasspath();
   }

   /**
    * One space is the same initial value createFrame writes into the JVM parameters field.
    */
   private void installJvmParametersResetButtonClicked() {
      UiLayoutUtilities.update(installJvmParameters, " ");
   }

   private void platformsParentDirLoadButtonClicked() {
      loadAllPlatforms();
   }

   /**
    * Edit the selected item.
    */
   private void editSelectedMenuItem() {
      EditMenuSwinger swinger = new EditMenuSwinger();
      swinger.execute();
   }

   /**
    * Delete all the selected menu items.
    */
   private void deleteSelectedMenuItems() {
      // Removes from the highest selected index down so earlier removals do not shift indices
      // still to be removed; selection [1, 3] removes 3 then 1. Each name is also removed from the
      // build's menus.
      int[] indices = installMenuItemNames.getSelectedIndices();
      if (indices != null) {
         // Afterwards the first remaining item is selected and Edit and Delete are enabled only if
         // any remain; Add is always enabled again.
         for (int i = indices.length - 1; i >= 0; i--) {
            int index = indices[i];
            String menu = (String)installMenuNamesList.get(index);
            build.getMenus().removeProperty(menu);
            installMenuNamesList.remove(index);
         }
         UiLayoutUtilities.update(installMenuItemNames, installMenuNamesList);
         boolean enable = false;
         if (installMenuNamesList != null && installMenuNamesList.size() > 0) {
            enable = true;
            installMenuItemNames.setSelectedIndex(0);
            installMenuItemNames.ensureIndexIsVisible(0);
         }
         addMenuItemButton.setEnabled(true);
         editMenuItemButton.setEnabled(enable);
         deleteMenuItemButton.setEnabled(enable);
      }
   }

   private void gotFocus() {
      paintNow();
   }

    /**
     * Restores the default space-separated list of standard Java, javax, CORBA and W3C package
     * prefixes.
     */
    private void resetPackagesToSkip() {
        this.packagesToSkip.setText("java javax.swing javax.imageio javax.print javax.sound "
                        + "javax.sql javax.transaction javax.net javax.security javax.crypto "
                        + "javax.accessibility javax.activity javax.management javax.naming "
                        + "org.omg.CORBA org.ietf.jgss org.omg.CosNaming org.omg.Dynamic "
                        + "org.omg.IOP org.omg.Messaging org.omg.PortableInterceptor "
                        + "org.omg.PortableServer org.omg.SendingContext org.omg.stub.java.rmi "
                        + "org.w3c.dom");
    }

    private void buildButtonClicked() {
        build();
    }

    /**
     * Builds the menus, then the wizard or the advanced selection panel, spacer and cards, and
     * installs the content pane; the panels were created earlier by StartInteraction and are
     * passed in here.
     */
    private void createFrame() {
        // Get the content pane and set its layout
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        menuBar = new MenuBar(this);
        setJMenuBar(menuBar.createMenuBar());
        log("menus created");

        this.mainPanel = new JPanel();
        this.mainPanel.setLayout(new BorderLayout());
        JPanel selectionPanel = new JPanel();
        GridBagControl gbc = new GridBagControl(selectionPanel);
        GridBagConstraints gbcFill = GridBagControl.fillConstraints(gbc.getConstraints());
        if (isWizardVersion()) {
            this.wizard = new WizardInterface(this, this.panels);
            gbc.add(gbcFill, wizard.createWizard());
            this.mainPanel.add(selectionPanel);
            log("created wizard");
        } else {
            this.advancedInterface = new AdvancedInterface(this, this.panels);
            gbc.add(gbcFill, advancedInterface.createSelectionPanel());
            gbc.add(gbcFill, advancedInterface.createSpacerPanel());
            gbc.add(gbcFill, this.advancedInterface.createCards());
            this.mainPanel.add(Panels.addMargin(selectionPanel));
            log("created advanced interface");
        }
        contentPane.add(this.mainPanel, BorderLayout.CENTER);

        // Listeners are added after the interface is built because addListeners registers on the
        // controls it references.
        addListeners();
        log("added listeners");

        setProjectTitle();

        resetClasspath();
        setOrganization();
        setInstallTypeChoices();

        log("setting standard user classpath");
        installUserClasspath.setText(". ");
        log("setting standard jvm extra parameters");
        installJvmParameters.setText(" ");

        log("creating message display");
        // The message display gets the unattended flag and is then attached to the error and
        // warning logs, so logged errors and warnings appear on the status panel.
        messageDisplay = new MessageDisplay(buildStatus, statusBackButton, learnMoreLabel, unattendedBuild);
        log("created messsage display");
        ErrorLog.getLog().setStatusDisplay(messageDisplay);
        WarningLog.getLog().setStatusDisplay(messageDisplay);

        JarFile.setTextDisplay(this);

        log("created frame");
    }

    /**
     * Runs a license action only when a contact and id code are stored; missing credentials or any
     * exception give false without contacting the server.
     */
    private boolean copyCheqActionOk(String action) {
        boolean ok = false;
        try {
            // connect to the license server to check the license
            if (copyCheqConfigured()) {
                ok = actionOk(action);
            } else {
                ok = false;
            }
        } catch (Exception x) {
            ok = false;
            log(x);
        }
        return ok;
    }

    /**
     * Sends one action to the license service: start, stop, is_active or get_expiration, compared
     * case-insensitively. Account, product, license name and right are fixed values, contact, id
     * code and proxy settings come from update.control, and the product version comes from
     * getCurrentVersion.
     */
    private boolean actionOk(String action) {
        // trim removes the padding from each fixed value before use.
        String accountName = "exampleaccount                                                                                                        ".trim();
        String productName = "JExpress                                                                                                                                                                                                                   ".trim();
        String licenseRight = "Use                                                                                                                    ".trim();
        String licenseName = "Trial                                                                                                                                                                                                                         ".trim();
        boolean ok = false;

        // Cleared first so an error left from an earlier call is not reported for this one.
        licenseError = "";

        // get proxy info
        String proxyHost = getUpdateProperties().getProperty("proxyHost", "");
        int proxyPort = getUpdateProperties().getIntProperty("proxyPort");
        String proxyUser = getUpdateProperties().getProperty("proxyUserName", "");
        String proxyPassword = getUpdateProperties().getProperty("proxyPassword", "");
        String proxyType = getUpdateProperties().getProperty("proxyType", "http");

        // set account info
        CopyCheqAPI checkCopy = new CopyCheqAPI();
        checkCopy.setAccountName(accountName);
        checkCopy.setProductName(productName);
        checkCopy.setLicenseName(licenseName);
        checkCopy.setLicenseRight(licenseRight);
        checkCopy.setPrimaryContact(getUpdateProperties().getProperty("licensePrimaryContact", ""));
        checkCopy.setIdCode(getUpdateProperties().getProperty("licenseIdCode", ""));

        // set the proxy
        checkCopy.setProxyHost(proxyHost);
        checkCopy.setProxyPort(proxyPort);
        checkCopy.setProxyUsername(proxyUser);
        checkCopy.setProxyPassword(proxyPassword);
        checkCopy.setProxyType(proxyType);

        // tell CopyCheq the current version of our product
        checkCopy.setProductVersion(getCurrentVersion());

        log("proxy host: " + proxyHost);
        log("proxy port: " + proxyPort);
        // Only the lengths of the proxy user name and password are logged, not their text.
        log("proxy user name length: " + proxyUser.length());
        log("proxy password length: " + proxyPassword.length());
        log("proxy type: " + proxyType);

        // The start action also reports the JVM version, language, architecture and, when a proxy
        // is set, its type as extra data.
        if (action.equalsIgnoreCase("start")) {

            // log some data for this version
            checkCopy.setExtraData("jvm", JRE.getJavaVersion());
            checkCopy.setExtraData("language", Locale.getDefault().getLanguage());
            checkCopy.setExtraData("os arch", System.getProperty("os.arch", ""));
            if (proxyHost.length() > 0) {
                checkCopy.setExtraData("proxy type", proxyType);
            }

            // start JExpress
            ok = checkCopy.startRunning();
            log("ok to start: " + ok);
            if (!ok) {
                licenseError = checkCopy.getLastErrorMessage();

                // if we tried to connect, but failed,
                if (ConnectError.equals(licenseError) && triedConfiguringProxy && needsToRegister()) {
                    // assume it is ok to start
                    ok = true;
                    log("ok to start: " + ok);
                }
            }
            // Records whether this session counts as started, so ExitSwinger knows whether to send
            // stop.
            jexpressStarted = ok;
            log("jexpress started: " + jexpressStarted);
        } else if (action.equalsIgnoreCase("stop")) {

            // stop JExpress
            ok = checkCopy.stopRunning();

            // A failed stop whose last error is the connection error counts as stopped, so exit is
            // not held up by the network.
            log("jexpress stopped: " + ok);

            // if we couldn't connect, assume we were stopped
            if (!ok) {
                String message = checkCopy.getLastErrorMessage();
                if (message.length() > 0 && message.equals(ConnectError)) {
                    ok = true;
                }
            }

            if (ok) {
                jexpressStarted = false;
            }
        } else if (action.equalsIgnoreCase("is_active")) {

            // check if the updates license is active
            log("checking if updates active");
            // The same request object is reused with the right changed to Updates before asking
            // whether that license is active.
            checkCopy.setLicenseRight("Updates");
            ok = checkCopy.isLicenseActive();
            log("updates active: " + ok);
        } else if (action.equalsIgnoreCase("get_expiration")) {
            // A null expiration is treated as failure; otherwise the text is kept for setTitle.
            expirationDateString = checkCopy.getExpiration();
            if (expirationDateString == null) {
                ok = false;
                log("no expiration date");
            } else {
                ok = true;
                log("expiration date: " + expirationDateString);
            }

        } else {
            log("unknown action: " + action);
            ok = false;
        }

        // Each failed action leaves the service's last message in licenseError and logs whether it
        // was a connection failure.
        if (!ok) {
            licenseError = checkCopy.getLastErrorMessage();
            if (ConnectError.equals(licenseError)) {
                log("error connecting");
            } else {
                log("license error: " + licenseError);
            }
        }

        return ok;
    }

    /**
     * Determine whether the user has configured
     * everything needed to connect to CopyCheq
     * to check or update licenses.
     */
    private boolean copyCheqConfigured() {
        // Both the contact and the id code need non-blank text; blank or absent values, or an
        // exception while reading them, give false.
        boolean ok = false;

        try {
            String primaryContact = getUpdateProperties().getProperty("licensePrimaryContact", "");
            String idCode = getUpdateProperties().getProperty("licenseIdCode", "");

            if (primaryContact.trim().length() > 0
                    && idCode.trim().length() > 0) {
                ok = true;
            }
        } catch (Exception x) {
            ok = false;
            log(x);
        }

        return ok;
    }

    /**
     * Reads packageVersion from JExpress/version.txt once and appends the run mode, so version V
     * in the wizard gives "V Wizard" and a missing value gives just "Wizard". If reading throws,
     * currentVersion stays null and the next call tries again.
     */
    private String getCurrentVersion() {
        if (currentVersion == null) {
            try {
                File propertiesFile = new File("JExpress", "version.txt");//$NON-NLS-1$ //$NON-NLS-2$
                PropertyList properties = new PropertyList();
                properties.load(propertiesFile);
                String version = properties.getProperty("packageVersion");//$NON-NLS-1$
                log("version: " + version);
                if (version != null && version.length() > 0) {
                    currentVersion = version;
                } else {
                    currentVersion = "";
                }
                // Unattended is checked before the interface, so an unattended wizard run still
                // reports Unattended.
                if (unattendedBuild) {
                    currentVersion += " Unattended";
                } else if (isWizardVersion()) {
                    currentVersion += " Wizard";
                } else {
                    currentVersion += " Advanced";
                }
                currentVersion = currentVersion.trim();

                // catch and log
            } catch (Exception x) {
                log(x.getMessage());
            }
        }
        return currentVersion;
    }

    /**
     * Loads JExpress/update.control on first use and caches it; if loading fails the list created
     * before the failure stays cached, so later calls do not try again.
     */
    protected PropertyList getUpdateProperties() {
        if (this.updateProperties == null) {
            log("loading update properties");
            try {
                File propertiesFile = new File(getUpdatePropertiesFilename());
                this.updateProperties = new PropertyList();
                this.updateProperties.load(propertiesFile);
            } catch (Exception x) {
                log(x);
            }
        }

        return this.updateProperties;
    }

    private String getUpdatePropertiesFilename() {
        return new File("JExpress", "update.control").getPath();
    }

    /**
     * Select the advanced panel to show first, from the build options.
     */
    private void preSelectedAdvancedPanel() {
        // Opens the first panel whose button flag is true in the build options, tried in a fixed
        // order; no saved flag opens Welcome.
        BuildOptions options = this.getBuild().getBuildOptions();
        boolean found = false;

        if (!found && options.getJExpressBooleanProperty("welcomePanelButton", false)) {
            found = true;
            this.panelName = "Welcome";
        }
        if (!found && options.getJExpressBooleanProperty("installPanelButton", false)) {
            found = true;
            this.panelName = "Install";
        }
        if (!found && options.getJExpressBooleanProperty("layoutPanelButton", false)) {
            found = true;
            this.panelName = "Layout";
        }
        if (!found && options.getJExpressBooleanProperty("filesPanelButton", false)) {
            found = true;
            this.panelName = "Select";
        }
        if (!found && options.getJExpressBooleanProperty("menusPanelButton", false)) {
            found = true;
            this.panelName = "Launchers";
        }
        if (!found && options.getJExpressBooleanProperty("licensePanelButton", false)) {
            found = true;
            this.panelName = "Copy Protection";
        }
        if (!found && options.getJExpressBooleanProperty("uploadPanelButton", false)) {
            found = true;
            this.panelName = "Upload";
        }
        if (!found && options.getJExpressBooleanProperty("updatesPanelButton", false)) {
            found = true;
            this.panelName = "Auto Update";
        }
        if (!found && options.getJExpressBooleanProperty("customPanelButton", false)) {
            found = true;
            this.panelName = "Customize";
        }
        if (!found && options.getJExpressBooleanProperty("jvmPanelButton", false)) {
            found = true;
            this.panelName = "JVM";
        }
        if (!found && options.getJExpressBooleanProperty("organizePanelButton", false)) {
            found = true;
            this.panelName = "Organize";
        }
        if (!found && options.getJExpressBooleanProperty("buildPanelButton", false)) {
            found = true;
            this.panelName = "Run";
        }
        // A saved Test panel opens on Run instead, and the selection moves from the Test button to
        // the Run button to match.
        if (!found && options.getJExpressBooleanProperty("statusPanelButton", false)) {
            found = true;
            this.panelName = "Run";
            this.statusPanelButton.setSelected(false);
            this.buildPanelButton.setSelected(true);
        }
        if (!found) {
            this.panelName = "Welcome";
            this.welcomePanelButton.setSelected(true);
        }
        log("initial panel name: " + panelName);
    }

    /**
     * Like the name says...add listeners to handle events.
     */
    private void addListeners() {
        // One InteractionAction and one ItemListener serve every control and dispatch on the event
        // source.
        this.addWindowListener(new InteractionWindow());
        this.addFocusListener(new Focus());

        InteractionAction action = new InteractionAction();
        this.buildButton.addActionListener(action);
        this.buildNextButton.addActionListener(action);
        this.testButton.addActionListener(action);
        this.selectMainClassFileButton.addActionListener(action);
        this.deleteMenuItemButton.addActionListener(action);
        this.editMenuItemButton.addActionListener(action);
        this.addMenuItemButton.addActionListener(action);
        this.installJvmParametersResetButton.addActionListener(action);
        this.installUserClasspathResetButton.addActionListener(action);
        this.resetPackagesToSkipButton.addActionListener(action);
        this.platformsParentDirLoadButton.addActionListener(action);
        this.browseBuildDirectoryButton.addActionListener(action);
        this.browseMinimizedImageButton.addActionListener(action);
        this.browseInstallImageButton.addActionListener(action);
        this.browseLicenseButton.addActionListener(action);
        this.browseReadmeButton.addActionListener(action);
        this.browseCustomInstallDirButton.addActionListener(action);
        this.browseCustomUninstallDirButton.addActionListener(action);
        this.browseBasePathButton.addActionListener(action);
        this.configureFindClassesButton.addActionListener(action);
        this.changeColorsButton.addActionListener(action);
        this.customBeforeInstallButton.addActionListener(action);
        this.customAfterLicenseButton.addActionListener(action);
        this.customAfterReadMeButton.addActionListener(action);
        this.customAfterInstallButton.addActionListener(action);
        this.customAfterWelcomeButton.addActionListener(action);
        this.customAfterMultipleInstallsButton.addActionListener(action);
        this.customAfterDirectoryButton.addActionListener(action);
        this.customAfterFilesInstalledButton.addActionListener(action);
        this.customAfterMenusButton.addActionListener(action);
        this.customBeforeUpdateButton.addActionListener(action);
        this.customAfterGetFileListButton.addActionListener(action);
        this.customAfterFilesComparedButton.addActionListener(action);
        this.customAfterFilesDownloadedButton.addActionListener(action);
        this.customAfterUpdateButton.addActionListener(action);
        this.customUninstallerClassButton.addActionListener(action);
        this.clearLocalBuildDirectory.addActionListener(action);
        this.buildCrossPlatformJar.addActionListener(action);
        this.buildWebStartJar.addActionListener(action);
        this.buildUpload.addActionListener(action);
        this.browseCustomUpdateDirButton.addActionListener(action);
        this.advLicenseRightsButton.addActionListener(action);
        this.viewFilesLayoutButton.addActionListener(action);
        this.advancedDefaultDirButton.addActionListener(action);
        this.signInstallersButton.addActionListener(action);

        this.silentInstaller.addActionListener(action);
        this.clickFreeInstaller.addActionListener(action);
        this.wizardInstaller.addActionListener(action);
        this.silentUninstaller.addActionListener(action);
        this.clickFreeUninstaller.addActionListener(action);
        this.wizardUninstaller.addActionListener(action);

        // This is the nested ItemListener class declared below, which implements
        // java.awt.event.ItemListener under the same simple name.
        ItemListener itemListener = new ItemListener();

        this.lafs.addItemListener(itemListener);

        // Navigation, project type, organization, license and classpath controls are wired only in
        // the advanced interface; the property listener locks navigation while an editor reports
        // itself active.
        if (isAdvancedVersion()) {
            this.welcomePanelButton.addItemListener(itemListener);
            this.installPanelButton.addItemListener(itemListener);
            this.layoutPanelButton.addItemListener(itemListener);
            this.filesPanelButton.addItemListener(itemListener);
            this.menusPanelButton.addItemListener(itemListener);
            this.updatesPanelButton.addItemListener(itemListener);
            this.buildPanelButton.addItemListener(itemListener);
            this.organizePanelButton.addItemListener(itemListener);
            this.customPanelButton.addItemListener(itemListener);
            this.jvmPanelButton.addItemListener(itemListener);
            this.uploadPanelButton.addItemListener(itemListener);
            this.licensePanelButton.addItemListener(itemListener);
            this.statusPanelButton.addItemListener(itemListener);

            this.installerProject.addItemListener(itemListener);
            this.subprojectOnly.addItemListener(itemListener);
            this.jarFileOnly.addItemListener(itemListener);

            this.findClassesAutomatically.addItemListener(itemListener);

            this.setUserClasspathAutomatically.addItemListener(itemListener);
            this.setUserClasspathManually.addItemListener(itemListener);

            this.singleFileGroup.addItemListener(itemListener);
            this.multipleFileGroups.addItemListener(itemListener);
            this.multipleComponents.addItemListener(itemListener);
            this.multipleAppDirectories.addItemListener(itemListener);

            this.singleInstallType.addItemListener(itemListener);
            this.multipleInstallTypes.addItemListener(itemListener);

            this.checkLicenseDuringInstall.addActionListener(action);
            this.checkLicenseDuringUpdate.addActionListener(action);
            this.checkLicenseFromYourApp.addActionListener(action);

            this.promptForInstallDir.addActionListener(action);

            AdvancedPropertyChangeListener listener = new AdvancedPropertyChangeListener();

            this.classpathEditor.addListener(listener);
            this.filesList.addListener(listener);
            this.fileGroupsTypes.addListener(listener);
            this.fileGroupsFolders.addListener(listener);
        }

        this.autoupdateNever.addItemListener(itemListener);
        this.autoupdateEveryStartup.addItemListener(itemListener);
        this.autoupdateOnDemand.addItemListener(itemListener);
        // The two non-Never schedules get both kinds of listener: item events switch the updater
        // controls, action events refresh the build tooltips.
        this.autoupdateEveryStartup.addActionListener(action);
        this.autoupdateOnDemand.addActionListener(action);

        this.installMenuItemNames.addMouseListener(new EditMenuMouseListener());

        // Mac listeners are added by reflection only on macOS.
        if (OS.isMacOsX()) {
            addMacListeners();
        }
    }

    /**
     * Clears both the status line and the status pane.
     */
    private void clearStatus() {
        setStatus("");
        UiLayoutUtilities.update(this.buildStatus, "");
    }

    private void clearBasedir() {
        basePath.setText("");
    }

    private void startWaitCursor() {
        // the wait cursor is not shown
    }

    private void endWaitCursor() {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Runs from the constructor before any control exists: chooses the interface, loads defaults
     * before recent projects and the look and feel because both read them, creates the lists,
     * scans languages, look and feels and platforms, and creates Build before the platform scans,
     * which read platform options through it.
     */
    private void init(int type) {
        setMinimizedIcon(this);
        // On Windows the JExpress folder under the working directory becomes the default directory
        // for WindowsUtils.
        if (OS.isWindows()){
            File directory = new File(System.getProperty("user.dir", "."), "JExpress");
            WindowsUtils.setDefaultDirectory(directory);
        }
        wizardVersion = false;
        advancedVersion = false;
        // Close-operation type 2 selects the wizard; any other value selects the advanced
        // interface.
        if (type == 2) {
            wizardVersion = true;
        } else {
            advancedVersion = true;
        }
        debug("wizardVersion: " + wizardVersion);
        loadDefaults();
        loadRecentProjects();
        setLookAndFeel(lookAndFeel);
        initLists();
        
        getAvailableLanguages();
        getLookAndFeels();
        // Create the build object, whose data gets built up over the course of
        // interacting with the GUI.
        build = new Build(this);

        // Find all the platforms available to build installers for.
        
        nativePlatforms = getNativePlatformNames();
        
        nativePlatformsWithJvms = getNativePlatformNamesWithJvms();
    }
    
    /**
     * Creates the lists the scanners add to; nativePlatforms is not created here because null
     * marks it as not yet scanned.
     */
    private void initLists() {
        installMenuNamesList = new Vector();
        
        selectedNativePlatformsWithJvm = new Vector();
        selectedNativePlatformsNoJvm = new Vector();
        nativePlatformWithJvmCheckboxes = new Vector();
        nativePlatformNoJvmCheckboxes = new Vector();
        specialPlatforms = new Vector();
        jvmPlatformPanels = new Vector();
        jvmSpecialPanels = new Vector();
        
        availableLanguagesList = new Vector();
        lookAndFeelList = new Vector();
        metalThemesList = new Vector();
        nimbusThemesList = new Vector();
        synthThemesList = new Vector();
        nimRODThemesList = new Vector();
        
        lafButtons = new Vector();
        imagePositionButtons = new Vector();
        buttonPositions = new Vector();
        languageButtons = new Vector();
    }

    /**
     * Load the default usage settings and options.
     */
    private void loadDefaults() {

        // Loads stored defaults only when the constructor received none, then applies the icon and
        // tooltip preferences.
        if (defaults == null) {
            defaults = new Defaults().load();
            debug("loaded defaults");
        }
        
        // Set the application's preferences
        boolean showIcons = showIcons();
        debug("show icons: " + showIcons);
        Popup.setShowIcons(showIcons);
        
        boolean useTooltips = defaults.getBooleanProperty("useTooltips", true);
        debug("use tooltips: " + useTooltips);
        ToolTipManager.sharedInstance().setEnabled(useTooltips);
        // Doubles Swing's current tooltip dismiss delay on each call, so tooltips stay up twice as
        // long.
        ToolTipManager.sharedInstance().setDismissDelay(ToolTipManager.sharedInstance().getDismissDelay() * 2);

        // The known test desktop icons are stored as one string; an absent value gives an empty
        // list.
        String sDesktopIcons = defaults.getProperty("testDesktopIcons", "");
        if (sDesktopIcons.length() > 0) {
            allTestDesktopIcons = StringConversions.toVector(sDesktopIcons);
        } else {
            allTestDesktopIcons = new Vector();
        }
    }
    
    /**
     * Save the defaults.
     */
    private void saveDefaults() {
        
        // Stores tooltips, icons, the launch dialog, the current look and feel name, the project
        // folder, the interface, recent projects and test icons, then writes them to
        // config/jex.developer under the data directory.
        log("saving defaults");
        
        // Whether to show tool tips
        boolean useTooltips = menuBar.isToolTipsSelected();
        defaults.setBooleanProperty("useTooltips", useTooltips);
        log("use tool tips: " + useTooltips);
        
        // Whether to show icons
        boolean showIcons = menuBar.isShowIconsSelected();
        defaults.setBooleanProperty("showIcons", showIcons);
        log("show icons: " + showIcons);
        
        // Whether to ask for the project to edit on launch
        boolean askForProject = menuBar.isShowLaunchDialogSelected();
        defaults.setBooleanProperty("showLaunchDialog", askForProject);
        log("ask for project: " + askForProject);
        
        // Set the look and feel
        String laf = UIManager.getLookAndFeel().getName();
        defaults.setProperty("lookAndFeel", laf);
        log("look and feel: " + laf);

        // An options file that cannot be set as the current project stores an empty folder
        // instead; no options file leaves the stored folder unchanged.
        if (build.getOptionsFilename() != null) {
            JexProject project = new JexProject();
            boolean okay = project.setCurrentProject(build.getOptionsFilename());
            if (okay) {
                String currentProjectDirectory = project.getCurrentProject();
                defaults.setProperty("currentProjectDirectory", currentProjectDirectory);
                log("current project: " + currentProjectDirectory);
            } else {
                defaults.setProperty("currentProjectDirectory", "");
                log("unable to set current project in defaults");
            }
        }
        // The currentProjectFilename key is removed, leaving currentProjectDirectory, which
        // loadRecentProjects reads first.
        defaults.removeProperty("currentProjectFilename");

        // Set the user interface
        if (isWizardVersion()) {
            defaults.setProperty("userInterface", "Wizard");
            log("user interface: Wizard");
        } else {
            defaults.setProperty("userInterface", "Advanced");
            log("user interface: Advanced");
        }

        // Create the defaults filename        
        File config = new File(DataFiles.getDataDir(), "config");
        File defaultsFile = new File(config, "jex.developer");
        defaults.setDefaultOptionsFilename(defaultsFile.getPath());

        // Save the recently edited projects
        defaults.setProperty("recentJexProjects", recentProjects.getListWithCurrentProject());

        // Save the test desktop icons
        String sDesktop = StringConversions.fromList(allTestDesktopIcons);
        defaults.setProperty("testDesktopIcons", sDesktop);

        // Save
        defaults.save();
            
        log("saved defaults");
    }


    /*-----------------------------------------------------------------------
    /* URLS
    /*-----------------------------------------------------------------------*/

    /**
     * Show the explanation for the menu item dialog
     * @param dialog the dialog that launched this help
     */
    protected void showMenuItemUrl(JDialog dialog) {
        // The wizard and the advanced manual keep the menu item section on different pages; the
        // other help helpers below choose their pages the same way.
        if (isWizardVersion()) {
            showLocalUrl("Manual/wizard/manbld10.html#MenuItem", dialog);
        } else {
            showLocalUrl("Manual/advanced/mandev10.html#MenuItem", dialog);
        }
    }

    /**
     * Show help for the advanced menu dialog.
     * @param dialog the dialog that launched this help
     */
    protected void showAdvancedMenuDialogUrl(JDialog dialog) {
        showLocalUrl("Manual/advanced/mandev10.html#AdvancedOptions", dialog);
    }

    /**
     * Describe the options for finding classes.
     * @param dialog the dialog that launched this help
     */
    protected void showFindClassesOptionsUrl(JDialog dialog) {
        showLocalUrl("Manual/advanced/mandev9.html#FindClasses", dialog);
    }

    /**
     * Describe the options for customizing the updater.
     * @param dialog the dialog that launched this help
     */
    protected void showCustomizeUpdaterUrl(JDialog dialog) {
        showLocalUrl("Manual/advanced/mandev5.html#CustomizeUpdater", dialog);
    }

    /**
     * Describe the options for configuring colors
     * @param dialog the dialog that launched this help
     */
    protected void showColorsDialogUrl(JDialog dialog) {
        showLocalUrl("Manual/advanced/mandev15.html#Colors", dialog);
    }

    /**
     * Show the change base path url.
     * @param dialog the dialog that launched this help
     */
    protected void showChangeBasePathUrl(JDialog dialog) {
        if (isWizardVersion()) {
            showLocalUrl("Manual/wizard/manbld2.html#Advanced", dialog);
        } else {
            showLocalUrl("Manual/advanced/mandev2.html#Advanced", dialog);
        }
    }

    /**
     * Describe options for default directories.
     * @param dialog the dialog that launched this help
     */
    protected void showAdvancedDefaultDirsUrl(JDialog dialog) {
        showLocalUrl("Manual/advanced/mandev4.html#DefaultDir", dialog);
    }

    /**
     * Describe how to set rights in an advanced license
     * @param dialog the dialog that launched this help
     */
    protected void showAdvLicenseRightsUrl(JDialog dialog) {
        showLocalUrl("Manual/advanced/mandev19.html#Rights", dialog);
    }

    /**
     * Describe more installer options.
     * @param dialog the dialog that launched this help
     */
    protected void showMoreInstallOptionsUrl(JDialog dialog) {
        showLocalUrl("Manual/advanced/mandev4.html#MoreOptions", dialog);
    }

    /**
     * Describe more layout options.
     * @param dialog the dialog that launched this help
     */
    protected void showMoreLayoutOptionsUrl(JDialog dialog) {
        showLocalUrl("Manual/advanced/mandev15.html#MoreOptions", dialog);
    }

    /**
     * Describe more upload options.
     * @param dialog the dialog that launched this help
     */
    protected void showAdvancedUploadOptionsUrl(JDialog dialog) {
        showLocalUrl("Manual/advanced/mandev3.html#AdvancedOptions", dialog);
    }

    /**
     * Describe signing commands.
     * @param dialog the dialog that launched this help
     */
    protected void showSignInstallerCommandsUrl(JDialog dialog) {
        showLocalUrl("Manual/advanced/mandev8.html#SignCommands", dialog);
    }

    /**
     * Describe searching for a command.
     * @param dialog the dialog that launched this help
     */
    protected void showSearchExecCmdUrl(JDialog dialog) {
        if (isWizardVersion()) {
            showLocalUrl("Manual/wizard/manbld10.html#ExecutableCommand", dialog);
        } else {
            showLocalUrl("Manual/advanced/mandev10.html#ExecutableCommand", dialog);
        }
    }

    /**
     * Describe how to test the installer.
     * @param dialog the dialog that launched this help
     */
    protected void showTestInstallerUrl(JDialog dialog) {
        showLocalUrl("Manual/testing.html", dialog);
    }

    /**
     * Describe how to restrict updates.
     */
    private void showRestrictUpdateUrl() {
        showLocalUrl("Manual/advanced/mandev6.html#RestrictUpdate");
    }

    private boolean subProjectSelected() {
        // A control that has not been created counts as not selected, which lets
        // setBuildButtonHelp run at any time.
        return subprojectOnly != null && subprojectOnly.isSelected();
    }

    private boolean jarFileOnlySelected() {
        return jarFileOnly != null && jarFileOnly.isSelected();
    }

    /**
     * Return whether an installer project with at least one kind of installer is selected.
     */
    private boolean installersSelected() {
        // Also needs the Build object; any missing control counts as unselected, and at least one
        // native platform, cross-platform JAR or Web Start output must be chosen.
        return build != null && installerProject != null && installerProject.isSelected()
                && (build.nativePlatformsSelected()
                || buildCrossPlatformJar != null && buildCrossPlatformJar.isSelected()
                || buildWebStartJar != null && buildWebStartJar.isSelected());
    }

    private boolean uploadSelected() {
        return buildUpload != null && buildUpload.isSelected();
    }

    private boolean updaterSelected() {
        // True for either schedule other than Never; a missing button counts as unselected.
        return autoupdateEveryStartup != null && autoupdateEveryStartup.isSelected()
                || autoupdateOnDemand != null && autoupdateOnDemand.isSelected();
    }

    /*-----------------------------------------------------------------------
     * PROJECT MENU
    /*-----------------------------------------------------------------------*/

    /**
     * Load the recent projects, starting with the current project
     * stored in the defaults.
     */
    private void loadRecentProjects() {
        // Prefers currentProjectDirectory and falls back to currentProjectFilename when it is
        // empty.
        String currentProjectDirectory = defaults.getProperty("currentProjectDirectory", "");
        if (currentProjectDirectory == null || currentProjectDirectory.length() <= 0) {
            // Fall back to the current project filename property
            currentProjectDirectory = defaults.getProperty("currentProjectFilename", "");
        }
        recentProjects = new RecentProjects(currentProjectDirectory, defaults);
    }
    
    /**
     * Return whether this platform matches the current operating system.
     * This isn't a complete list of operating systems.
     * @param platformName the platform's name
     * @return whether this platform matches the current operating system
     */
    private boolean platformMatchesOS(String platformName){
        boolean matches = false;
        // Names are compared case-insensitively against the four recognized systems; any other OS
        // matches nothing.
        if (OS.isWindows() && platformName.equalsIgnoreCase("Windows")) {
            matches = true;
        } else if (OS.isLinux() && platformName.equalsIgnoreCase("Linux")) {
            matches = true;
        } else if (OS.isSolaris() && platformName.equalsIgnoreCase("Solaris")) {
            matches = true;
        } else if (OS.isMacOsX() && platformName.equalsIgnoreCase("MacOsX")) {
            matches = true;
        }
        return matches;
    }

    private void addMacListeners() {
        // Loads MacHandler by name and calls its constructor whose single parameter type equals
        // this frame's runtime class; a missing class or constructor is logged as an error and
        // startup continues.
        try {
            // Loaded by name so the mac handler is only needed when used
            Class.forName("com.valbeza.JExpress.Builder.MacHandler").getConstructor(getClass()).newInstance(this);
            log("added mac listeners");
        } catch (Exception e) {
            logException("Unable to add mac listeners", e);
        }
    }

    private void setLookAndFeel(String laf) {
        log("setting look and feel");
        try {
            String lafName;
            // A requested look and feel wins; otherwise macOS uses Native and every other system
            // Nimbus, with Native passed as the fallback.
            if (laf != null && laf.length() > 0) {
                lafName = laf;
            } else if (OS.isMacOsX()) {
                lafName = "Native";
            } else {
                lafName = "Nimbus";
            }
            LookAndFeel.set(lafName, "Native");
        } catch (Exception e) {
            // If that throws, it retries with the requested name and the stored lookAndFeel
            // default; a second failure is only logged.
            try {
                LookAndFeel.set(laf, defaults.getProperty("lookAndFeel", "Native"));
            } catch (Exception e1) {
                log(e1.getMessage());
            }
        }
        log("finisehd setting look and feel");
    }

    /*-----------------------------------------------------------------------
    /* JVM PLATFORM PERMISSIONS
    /*-----------------------------------------------------------------------*/

    /**
     * Return whether a jvm installer exists for this platform.
     * @param platformName the platform's name
     * @return whether a jvm installer exists
     */
    protected boolean jvmInstallerExists(String platformName) {
        boolean exists = false;
        // No platform options means false; the installer type, spelled selfExtratorJvmInstaller by
        // default, decides which check runs.
        PropertyList platformProperties = getBuild().getPlatformOptions(platformName);
        if (platformProperties != null) {
            // Only thirdPartyJvmInstaller checks an installer binary; any other value, including a
            // missing one, checks for a self-extractor.
            String installerType = platformProperties.getProperty("jvmInstallerType", "selfExtratorJvmInstaller");
            if ("thirdPartyJvmInstaller".equals(installerType)) {
                exists = jvmThirdPartyInstallerExists(platformName, platformProperties);
            } else {
                exists = jvmSelfExtratorExists(platformName, platformProperties);
            }
        }
        return exists;
    }

    /**
     * Return whether a self extractor exists for this platform.
     * @param platformName the platform's name
     * @param platformProperties the properties to use
     * @return whether a jvm self extractor exists
     */
    protected boolean jvmSelfExtratorExists(String platformName, PropertyList platformProperties) {
        boolean exists = false;
        // Without a jvmSelfExtractor property there is nothing to look for, and the result is
        // false.
        String jvmSelfExtractor = platformProperties.getProperty("jvmSelfExtractor");
        if (jvmSelfExtractor != null && jvmSelfExtractor.length() > 0) {
            PlatformProperties aPlatformProperties = new PlatformProperties(isAdvancedVersion(), platformsParentDir);
            String systemPlatformsDirectory = System.getProperty("user.dir", ".");
            File installedPlatformsDirectory = new File(systemPlatformsDirectory, "platforms");
            File installedPlatformDirectory = new File(installedPlatformsDirectory, platformName);
            File projectPlatformDirectory = new File(aPlatformProperties.getPlatformsDirectory(getCurrentProject()), platformName);
            // First try the 32 bit version
            String architecture = PlatformProperties.getArchitectureName(jvmSelfExtractor, "-x32");
            // Looks for the 32-bit name, then the 64-bit name, then the plain name, each through
            // getPlatformFile with the installed and project platform folders; a candidate is
            // accepted only if it exists, is non-empty and is not a folder.
            File jvmSelfExtractorFile = PlatformProperties.getPlatformFile(installedPlatformDirectory, projectPlatformDirectory, architecture);
            if (!jvmSelfExtractorFile.exists() || jvmSelfExtractorFile.length() <= 0 || jvmSelfExtractorFile.isDirectory()) {
                // Second, try the 64 bit version
                architecture = PlatformProperties.getArchitectureName(jvmSelfExtractor, "-x64");
                jvmSelfExtractorFile = PlatformProperties.getPlatformFile(installedPlatformDirectory, projectPlatformDirectory, architecture);
            }
            if (!jvmSelfExtractorFile.exists() || jvmSelfExtractorFile.length() <= 0 || jvmSelfExtractorFile.isDirectory()) {
                // Third, try the plain name
                jvmSelfExtractorFile = PlatformProperties.getPlatformFile(installedPlatformDirectory, projectPlatformDirectory, jvmSelfExtractor);
            }
            // The last candidate tried decides the result, so a plain-name match counts even after
            // both architecture names failed.
            exists = (jvmSelfExtractorFile.exists() && jvmSelfExtractorFile.length() > 0 && !jvmSelfExtractorFile.isDirectory());
        } else {
            log("no jvm self extrator defined for "+platformName);
        }
        return exists;
    }

    /**
     * Return whether a third party installer is available for this platform.
     * @param platformName the platform's name
     * @param platformProperties the properties to use
     * @return whether an installer exists
     */
    protected boolean jvmThirdPartyInstallerExists(String platformName, PropertyList platformProperties) {
        boolean exists = false;
        String path = null;
        File file = null;
        
        // Installer paths are resolved against the localized project base dir, or an empty base
        // when the base path field does not exist yet.
        String defaultBaseDirectory = "";
        if (basePath != null) {
            defaultBaseDirectory = BuildOptions.getLocalizedBaseDir(basePath.getText());
        }
        
        // First try the 32 bit installer
        path = PlatformProperties.getJvmInstallerBinary(platformProperties, "-x32", defaultBaseDirectory);
        // The 64-bit installer is tried only when the 32-bit path is empty, missing or a folder.
        if (path != null && path.length() > 0) {
            file = new File(path);
        }
        if (file == null || !file.exists() || file.isDirectory()) {
            // Second, try the 64 bit installer
            path = PlatformProperties.getJvmInstallerBinary(platformProperties, "-x64", defaultBaseDirectory);
            if (path != null && path.length() > 0) {
                file = new File(path);
            }
        }
        exists = (file != null && file.exists() && file.length() > 0 && !file.isDirectory());
        if (exists) {
            log(platformName+" third party jvm installer: "+file.getPath());
        } else {
            log(platformName+" third party jvm installer doesn't exist");
        }
        return exists;
    }

    /**
     * Load the platform properties for all the platforms and
     * update the jvm checkboxes.
     */
    protected void loadAllPlatforms() {
        // Reload the properties for each jvm and special platform panel.
        for (JvmPlatformPanel jvmPlatformPanel : (List<JvmPlatformPanel>) jvmPlatformPanels) {
            // Each JVM platform panel and special panel reloads its properties from disk before
            // the platform lists are rebuilt.
            jvmPlatformPanel.loadPlatformProperties();
        }
        for (JvmSpecialPanel jvmSpecialPanel : (List<JvmSpecialPanel>) jvmSpecialPanels) {
            jvmSpecialPanel.loadPlatformProperties();
        }
        // Setting the cache to null makes getNativePlatformNames rescan the folders instead of
        // returning the old list.
        nativePlatforms = null;
        nativePlatforms = getNativePlatformNames();
        nativePlatformsWithJvms = getNativePlatformNamesWithJvms();

        for (String platformName : (List<String>) getNativePlatformNames()) {
            JCheckBox checkbox = getMatchingJvmCheckbox(platformName);
            if (checkbox != null) {
                // A JVM check box is enabled only when an installer was found for its platform and
                // the project is an installer project; the tooltip is refreshed either way.
                boolean select = nativePlatformsWithJvms.contains(platformName) && installerProject.isSelected();
                if (select) {
                    checkbox.setEnabled(true);
                } else {
                    checkbox.setEnabled(false);
                }
                setPlatformsCheckboxTooltip(checkbox);
                TimeSharer.yield(); // time to breath
            } else {
                log(platformName+" doesn't have a check box with jvm");
            }
        }
        log("loaded platform options");
    }
    
    private boolean checkJExpress() {
        // An unregistered copy is treated as the trial license type.
        String licenseType = "JExpress";
        if (needsToRegister()) {
            licenseType = "JExpress Trial";
        }
        // The start result is returned for finishCheck to act on.
        boolean checked = copyCheqActionOk("start");
        // Only check for updates with a full license in an interactive session
        if (checked && !unattendedBuild && "JExpress".equals(licenseType)) {
            checkIfUpdatesCurrent();
        }
        return checked;
    }
    

    private void finishCheck(boolean checked) {
        final boolean okay = checked;
        
        // Success runs the build in an unattended run, or deletes the semaphore and shows the
        // window in an interactive one.
        if (okay) {
            if (unattendedBuild) {
                build();
            } else {
                if (semaphore != null) {
                    semaphore.delete();
                }
                setVisible(true);
            }
        } else {
            // An unattended failure records an error so the process exits with -1.
            if (unattendedBuild) {
                logError("Unable to verify license.");
                setUnattendedErrors(true);
                exit();
            } else {
                // A too-many-users error offers a purchase page taken from the first "http" in the
                // message and then exits; any other error goes back to restartInteraction.
                if (licenseError.startsWith("Too many other users using license.")) {
                    String url = "";
                    int foundPosition = licenseError.indexOf("http");
                    // A link found at position 0 is not used, so the purchase dialog then gets an
                    // empty URL.
                    if (foundPosition > 0) {
                        url = licenseError.substring(foundPosition);
                    }
                    // Too many other users using license. Buy...
                    encourageUserToBuyLicense(url);
                    exit();
                } else {
                    log("restarting interaction because " + licenseError);
                    restartInteraction();
                    log("interaction launched");
                }
            }
        }
        log("finished check ok: " + okay);
    }
    
    private CredentialsDialog getLicenseDialog() {
        return getLicenseDialog(null);
    }
    
    private CredentialsDialog getLicenseDialog(String warning) {
        // Without a warning the header asks the user to check for their PIN; with one, the warning
        // becomes the header, an expired license gets a support subhead, and the buttons become
        // Try again, Exit and Help.
        CredentialsDialog dialog = new CredentialsDialog(this, showIcons(), null);
        if (warning == null) {
            dialog.setHeader("Check your inbox for a message with your PIN.");
        } else {
            dialog.setHeader(warning);
            if (warning.startsWith("Your license has expired")) {
                dialog.setSubhead("Contact support@vendorsoft.example to discuss an extension.");
            } else {
                dialog.setSubhead("Check your inbox for a message with your PIN.");
            }
            dialog.setOkLabelIcon("Try again", "ok-valbeza.png", "Resend the credentials");
            dialog.setCancelLabelIcon("Exit", "exit-jexpress.png", "Exit JExpress now");
            dialog.setHelpLabelIcon("Help", "help-valbeza.png", "Display more information about this dialog.");
        }
        dialog.setWrongLicenseEmail("If you haven't received your credentials, contact support@vendorsoft.example.");
        dialog.createPanel();
        dialog.setPrimaryContact(getUpdateProperties().getProperty("licensePrimaryContact", ""));
        dialog.setIdCode(getUpdateProperties().getProperty("licenseIdCode", ""));
        UiLayoutUtilities.centerComponent(dialog);
        
        return dialog;
    }

    /**
     * Store the given credentials in the update properties file.
     * @param name the user's primary contact
     * @param idCode the user's id code
     */
    private void saveBasicCredentials(String name, String idCode) {
        try {
            // The cached properties are updated before the file is written, so later license calls
            // use the new values even if writing fails.
            getUpdateProperties().setProperty("licensePrimaryContact", name);
            getUpdateProperties().setProperty("licenseIdCode", idCode);
            getUpdateProperties().save(getUpdatePropertiesFilename());
        } catch (Exception e) {
            log(e);
        }
        log("saved new credentials");
    }

    protected void saveProxySettings(String host, int port, String userName, String password, String type) {
        try {
            int sPort = -1;
            try {
                sPort = port;
            } catch (Exception e) {
                log(e.getMessage());
            }
            // Updates the cached proxy settings and writes them to update.control; actionOk reads
            // them on its next call.
            getUpdateProperties().setProperty("proxyHost", host);
            getUpdateProperties().setIntProperty("proxyPort", sPort);
            getUpdateProperties().setProperty("proxyUserName", userName);
            getUpdateProperties().setProperty("proxyPassword", password);
            getUpdateProperties().setProperty("proxyType", type);
            getUpdateProperties().save(getUpdatePropertiesFilename());
        } catch (Exception e) {
            log(e);
        }
    }
    
    private void encourageUserToBuyLicense(String url) {
        // Unattended builds only log a purchase note, with the URL when one is known; interactive
        // runs show BuyDialog.
        if (unattendedBuild) {
            String sUrl = "";
            if (url != null) {
                if (url.length() > 0) {
                    sUrl = " at " + url;
                }
            }
            log("JExpress is licensed to a single individual. Please use our order form" + sUrl + " to purchase your own license.");
        } else {
            log("suggesting user buy another license");
            try {
                new BuyDialog(this, url, showIcons()).setVisible(true);
            } catch (Exception ex) {
                log(ex);
            }
        }
    }
    
    private void warnAboutLicense() {
        try {
            List messages;
            // Without prepared messages, a two-line note is built from the current license error.
            if (licenseErrors == null) {
                messages = new Vector();
                messages.add(getErrorMessage());
                messages.add("Contact Vendorsoft with the error message.");
            } else {
                messages = licenseErrors;
            }
            
            log("popping up warning about error");
            NoteDialog dialog = new NoteDialog();
            dialog.setTitle("Unable to Verify Your License");
            dialog.setHeader("Unable to verify your license");
            dialog.setNote(messages);
            dialog.setIconName("error-valbeza.png");
            dialog.setOkLabel("Ok");
            dialog.createPanel();
            dialog.setVisible(true);
            
        } catch (Exception e) {
            log(e);
        }
    }
    
    private String getErrorMessage() {
        // An empty error or "Invalid form" becomes a hint to check the license settings in
        // update.control.
        String error = licenseError;
        if (error.length() <= 0 || error.equals("Invalid form")) {
            error = "Check the license settings in update.control.";
        }
        return error;
    }

   /**
    * Asks for credentials with the last license error as warning; on OK it saves them and retries
    * the start action, and swingAfter completes the check or exits.
    */
   private class GetCredentials extends Swinger
   {
      private CredentialsDialog dialog = null;
      private boolean ok = false;
      private boolean checkOk = false;

      @Override
      public void swingBefore()
      {
         log("prompting user for license settings");
         dialog = getLicenseDialog(licenseError);
         dialog.setVisible(true);
      }

      @Override
      public void workInBackground()
      {
         // The dialog was shown in swingBefore, so its OK state is final by the time this runs.
         ok = dialog.isOk();
         if (ok) {
            saveBasicCredentials(dialog.getPrimaryContact(), dialog.getIdCode());
            log("retry sending credentials after saving basic credentials");
            checkOk = checkJExpress();
         }
         else {
            log("user canceled retrying credentials after being prompted for credentials");
         }
      }

      @Override
      public void swingAfter()
      {
         if (ok) {
            finishCheck(checkOk);
            log("interaction restarted after entering credentials");
         }
         else {
            log("user does not want to retry sending credentials after entering credentials; exiting");
            exit();
         }
      }
   }

   /**
    * Startup sequence: swingBefore creates the panels and frame, asks for missing credentials,
    * packs and centers the frame and resets the options; workInBackground loads the options and
    * sends the start action; swingAfter starts the interface, shows the options and acts on the
    * result.
    */
   private class StartInteraction extends Swinger
   {
      boolean ok = false;

      @Override
      public void swingBefore()
      {
         log("starting interaction");
         // Panels must exist before createFrame, which hands them to the wizard or the advanced
         // interface.
         panels = new Panels(Interaction.this);
         log("instantiated panels");

         createFrame();
         if (unattendedBuild) {
            log("no need to pack/center frame in an unattended build");
         }
         else {
            // Credentials are asked for before the first license check so that check can already
            // use them; unattended runs never ask.
            if (!copyCheqConfigured()) {
               getCredentials();
            }
            UiLayoutUtilities.pack(Interaction.this);
            log("packed frame");

            UiLayoutUtilities.centerOnScreen(Interaction.this);
            log("centered frame on screen");

            if (isWizardVersion()) {
               wizard.restoreWizardDefaults();
               log("restored wizard defaults");
            }
         }

         // loading the options is finished in the background
         startLoadingOptions();
      }

      @Override
      public void workInBackground()
      {
         finishLoadingOptions();

         // The license check runs after the options are loaded, so a failure can still use the
         // loaded project when restarting.
         ok = checkJExpress();
      }

      @Override
      public void swingAfter()
      {
         if (isWizardVersion()) {
            if (popupWindow != null){
               popupWindow.hide();
               log("hiding popup window before starting wizard");
            }

            wizard.startWizard();
         }
         else {
            // Enable the license fields if any license check is selected
            boolean licenseChecked = checkLicenseDuringInstall.isSelected()
                  || checkLicenseDuringUpdate.isSelected()
                  || checkLicenseFromYourApp.isSelected();

            setLicenseFields(licenseChecked);

            // The advanced interface needs panelName before startWizard opens the first panel.
            preSelectedAdvancedPanel();

            if (popupWindow != null){
               popupWindow.hide();
               log("hiding popup window before starting advanced");
            }
            log("starting with panel: " + panelName);
            advancedInterface.startWizard(panelName);
         }

         // showLoadedOptions runs before finishCheck, so an unattended build starts with the
         // unattended overrides already in the fields.
         showLoadedOptions();
         finishCheck(ok);
      }

      private void getCredentials()
      {
         log("get initial credentials");
         // Clears the error so the dialog shows the plain PIN header instead of a warning.
         licenseError = "";
         CredentialsDialog dialog = getLicenseDialog();
         dialog.setVisible(true); // blocks until the user saves or cancels
         if (dialog.isOk()) {
            saveBasicCredentials(dialog.getPrimaryContact(), dialog.getIdCode());
         }
         else {
            log("user canceled");
         }
      }
   }

   /**
    * Exit sequence: swingBefore decides on saving and hides the window, workInBackground saves and
    * ends the license session, and swingAfter removes the log when it did not exist at startup,
    * disposes the frame and exits the JVM.
    */
   private class ExitSwinger extends Swinger
   {
      boolean saveSettings = false;
      boolean trialVersion = false;

      @Override
      public void swingBefore()
      {
         // The save decision is made before the window hides, because okToSaveSettings may ask the
         // user.
         saveSettings = !quitInteraction && okToSaveSettings();
         if (needsToRegister()) {
            showTrialReminders();
         }
         setVisible(false);
      }

      @Override
      public void workInBackground()
      {
         int exitCode = 0;
         String productName = "JExpress";
         if (trialVersion) {
            productName = "JExpress Trial";
         }

         if (saveSettings) {
            // A successful save becomes the current project again so saveDefaults stores it.
            if (saveProject()) {
               final String optionsFilename = build.getOptionsFilename();
               setCurrentProject(optionsFilename); // remember the saved project
            }
            saveDefaults();
         }

         // status.html in the working directory is deleted on each exit.
         File file = new File("status.html");
         if (file.exists()) {
            file.delete();
         }

         // Stop is sent only after a successful start, and skipped when the last error was a
         // connection failure.
         if (jexpressStarted) {
            if (ConnectError.equals(licenseError)) {
               log("exiting without re-attempting connection");
            }
            else {
               copyCheqActionOk("stop");
            }
         }
      }

      @Override
      public void swingAfter()
      {
         int exitCode = 0;

         // An unattended build reports errors and warnings in the exit code
         if (unattendedBuild){
            // Interactive runs always exit with 0; unattended runs give -1 for errors, else -2 for
            // warnings.
            if (unattendedBuildErrors)
               exitCode = -1; // tell caller there was an error
            else if (unattendedBuildWarnings){
               exitCode = -2; // tell caller there was a warning
            }
         }

         log("return value on exit: " + exitCode);
         log("closing jexpress");
         // jex.log is deleted on exit only when no such file existed at startup.
         if (!jexLogExists) {
            diagnosticLog.stopLogging();
            File file = new File("jex.log");
            file.delete();
         }

         dispose();
         System.exit(exitCode);
      }

      private void showTrialReminders()
      {
         String questionUrl = null;
         File reminderFile = null;
         // trial.html is looked for in the data directory on secure Windows and in the working
         // directory otherwise.
         if (OS.isSecureWindows()) {
            reminderFile = new File(DataFiles.getDataDir(), "trial.html");
         }
         else {
            reminderFile = new File(System.getProperty("user.dir"), "trial.html");
         }

         // Only the wizard interface shows the suggestion to use the advanced interface, and only
         // while the reminder file exists.
         if (isWizardVersion() && reminderFile.exists())
            suggestUsingAdvInterface();

         if (reminderFile.exists()) {
            reminderFile.delete(); // the reminder is only shown once
         }
      }

      private void suggestUsingAdvInterface()
      {
         String[] message = new String[]{
            "You will find many additional features if you restart.",
            "JExpress and use the Advanced user interface.",
            " ",
            "If you can't find something you want, contact us at:",
            "                support@example.com"
         };
         UiPopups.note(message);
         log("showed advanced interface's features");
      }
   }

   private class ShowRemoteUrl extends Swinger
   {
      private final String urlString;
      private ShowUrlDialog urlDialog = null;
      private boolean ok = false;
      private Exception exception = null;

      public ShowRemoteUrl(String urlString)
      {
         this.urlString = urlString;
      }

      @Override
      public void swingBefore()
      {
         // On systems other than Windows the URL is shown in ShowUrlDialog in swingBefore.
         if (!OS.isWindows()) {
            try {
               urlDialog = new ShowUrlDialog();
               if (urlDialog != null) {
                  urlDialog.showUrl(urlString);
                  ok = true;
               }
               if (ok) {
                  urlDialog.setVisible(true);
               }
            }
            catch(Exception e) {
               exception = e;
               log(e);
            }
         }
      }

      @Override
      public void workInBackground()
      {
         // On Windows the URL is handed to cmd.exe start without waiting, opening it in the
         // default browser.
         if (OS.isWindows()) {
            try {
               // On Windows the url is opened by the default browser
               String command = "cmd.exe" + " /c " + "start " + urlString;

               log("showing new url command: " + command);
               Exec.startAppWithoutWaiting(command);
            }
            catch(Exception e) {
               exception = e;
               log(e);
            }
         }
      }

      @Override
      public void swingAfter()
      {
         // A failure from either branch is logged and reported in a note naming the URL.
         if (exception != null) {
            logException("unable to get " + urlString, exception);
            Popup.note("Unable to get: " + urlString);
         }
      }
   }

   private class ShowLocalUrl extends Swinger
   {
      private final String path;
      private ShowUrlDialog urlDialog = null;
      private JDialog parent = null;
      private boolean ok = false;
      private Exception exception = null;

      public ShowLocalUrl(String path)
      {
         this.path = path;
      }

      public ShowLocalUrl(String path, JDialog parent)
      {
         this.path = path;
         this.parent = parent;
      }

      @Override
      public void swingBefore()
      {
         try {
            // The viewer is parented to the calling dialog when one was given, otherwise it has no
            // owner.
            if (parent == null) {
               urlDialog = new ShowUrlDialog();
            }
            else {
               urlDialog = new ShowUrlDialog(parent);
            }
            if (urlDialog != null) {
               urlDialog.showFileUrl(path);
               ok = true;
            }
            if (ok) {
               urlDialog.setVisible(true);
            }
         }
         catch(Exception e) {
            exception = e;
         }
      }

      @Override
      public void swingAfter()
      {
         // A failure is logged and shown as a note naming the help path.
         if (exception != null) {
            logException("unable to find help file " + path, exception);
            Popup.note("Unable to find help file: " + path);
         }
      }
   }

   // Open the Advanced default directories dialog window
   private class AdvDefaultDirSwinger extends Swinger
   {
      private AdvancedDefaultDirs dialog = null;

      @Override
      public void swingBefore()
      {
         // Navigation is locked while the dialog is shown and unlocked in swingAfter; the signing
         // and colors dialogs below follow the same pattern.
         setEnabledPanels(false);
         dialog = new AdvancedDefaultDirs(Interaction.this, Interaction.this);
         dialog.setVisible(true);
      }

      @Override
      public void swingAfter()
      {
         setEnabledPanels(true);
      }
   }

   //Open the sign installer commands dialog window
   private class SignInstallerSwinger extends Swinger
   {
      private SignInstallerCommands dialog = null;

      @Override
      public void swingBefore()
      {
         setEnabledPanels(false);
         dialog = new SignInstallerCommands(Interaction.this, Interaction.this);
         dialog.setVisible(true);
      }

      @Override
      public void swingAfter()
      {
         setEnabledPanels(true);
      }
   }

   /**
    * Open the colors dialog window.
    */
   private class ColorsSwinger extends Swinger
   {
      /**
       * The colors dialog is created before navigation is locked.
       */
      @Override
      public void swingBefore()
      {
         log("about to display colors dialog");
         ColorsDialog dialog = new ColorsDialog(Interaction.this, Interaction.this);
         setEnabledPanels(false);
         dialog.setVisible(true);

      }

      @Override
      public void swingAfter()
      {
         setEnabledPanels(true);
      }
   }

   /**
    * Open the Advanced license rights dialog window.
    */
   private class AdvLicenseRightsSwinger extends Swinger
   {
      /**
       * Holds the rights dialog so swingAfter can read its OK state.
       */
      private AdvancedLicenseRights dialog = null;

      @Override
      public void swingBefore()
      {
         setEnabledPanels(false);
         dialog = new AdvancedLicenseRights(Interaction.this, Interaction.this);
         dialog.setVisible(true);
      }

      @Override
      public void swingAfter()
      {
         // After OK, any install, update or app right turns the single rights field into the
         // placeholder and disables it; when all three are empty and the placeholder was showing,
         // the field is cleared and made editable again.
         if (dialog.isOk()) {
            if (licenseInstallRight.getText().length() > 0
                  || licenseUpdateRight.getText().length() > 0
                  || licenseAppRight.getText().length() > 0)
            {
               licenseRight.setText("Use the Advanced button to change Rights.");
               licenseRight.setEnabled(false);
            }
            else if (licenseRight.getText().equals("Use the Advanced button to change Rights.")) {
               licenseRight.setText("");
               licenseRight.setEnabled(true);
            }
         }
         setEnabledPanels(true);
      }
   }

   private class FindClassesSwinger extends Swinger
   {
      private PropertyList absoluteFileMap = null;
      private List filenames = new Vector();

      @Override
      public void workInBackground()
      {
         // Gets the class files found through the build utilities; null means no classes were
         // found and the list stays empty.
         absoluteFileMap = getBuild().getBuildUtilities().getClassFiles();
         if (absoluteFileMap == null) {
            log("no classes found");
         }
         else {
            // Turns each key into a relative path: with separator "/", "com.x.A.class" becomes
            // "com/x/A/class" after the dots are replaced, and then "com/x/A.class" after "/class"
            // is replaced.
            for (String classfile: absoluteFileMap.propertyNamesList()) {
               if (classfile != null) {
                  // Turn the class name into a relative class file path
                  final String filename = classfile.replace(".", File.separator).replace(File.separator + "class", ".class");
                  filenames.add(filename);
               }
            }
            log("found " + filenames.size() + " classes");
         }
      }

      @Override
      public void swingAfter()
      {
         // Navigation, locked by FindClassesOptionsSwinger, is unlocked here after the found
         // classes are listed.
         filesList.setLayoutOnlyItems(filenames);
         setEnabledPanels(true);
      }
   }

   /**
    * On OK copies the dialog's choices into the fields and the classpath, then either starts a
    * class search or clears the found list; each path ends with navigation unlocked, here or in
    * FindClassesSwinger.
    */
   private class FindClassesOptionsSwinger extends Swinger
   {
      private FindClassesOptions dialog = null;
      private boolean dialogOk = false;
      private PropertyList absoluteFileMap = new PropertyList();

      @Override
      public void swingBefore()
      {
         log("initial build classpath: " + getClasspath());
         dialog = new FindClassesOptions(Interaction.this, Interaction.this);
         setEnabledPanels(false);
         dialog.setVisible(true); // blocks here until the user closes the dialog
      }

      @Override
      public void workInBackground()
      {
         // now we are returning from the FindClassesOptions dialog
         dialogOk = dialog.isOk(); // detect whether the user canceled
      }

      @Override
      public void swingAfter()
      {
         if (dialogOk) {
            // Update the gui with changes from the dialog
            UiLayoutUtilities.update(findClassesAutomatically, dialog.findClassesActive());
            UiLayoutUtilities.update(mainClassname, dialog.getMainClassname());
            UiLayoutUtilities.update(packagesToSkip, dialog.getPackagesToSkip());
            setClasspath(dialog.getClasspath()); // keep the classpath up-to-date

            // Enable or disable the fields according to whether findClassesAutomatically is checked
            setFindClassesFieldsEnabled();

            // Find the classes derived from the classpath and present them on the gui
            if (dialog.findClassesActive()) {
               // The search runs as its own Swinger, which unlocks navigation when it finishes.
               log("starting to look for classes");
               new FindClassesSwinger().execute();
            }
            else {
               // Clear the list of found classes
               filesList.setLayoutOnlyItems(new Vector());
               setEnabledPanels(true);
            }
         }
         else {
            // user canceled
            setEnabledPanels(true);
         }
      }

   }

   /**
    * Opens MenuItem pre-filled from the build's stored properties for the selected entry; on OK
    * stores the item under its long name, or its short name when the long one is empty, and
    * replaces the list entry at the same index.
    */
   private class EditMenuSwinger extends Swinger
   {
      private MenuItem item = null;
      private String oldMenuName = null;
      private boolean menuUpdated = false;
      private boolean menusDefined = false;
      private int index = -1;

      @Override
      public void swingBefore()
      {
         addMenuItemButton.setEnabled(false);
         editMenuItemButton.setEnabled(false);
         deleteMenuItemButton.setEnabled(false);
         // Without a selection no dialog opens, and swingAfter only re-enables the buttons.
         index = installMenuItemNames.getSelectedIndex();
         if (index >= 0 && !installMenuNamesList.isEmpty()) {
            item = new MenuItem(Interaction.this, Interaction.this);
            oldMenuName = (String)installMenuItemNames.getSelectedValue();
         }
         if (item != null) {
            // A stored value is parsed back from its string form before the dialog shows it.
            if (oldMenuName != null && oldMenuName.length() > 0) {
               String value = build.getMenus().getProperty(oldMenuName);
               if (value != null) {
                  PropertyList list = new PropertyList();
                  list.fromString(value);
                  item.setPropertyList(list);
               }
            }
            setEnabledPanels(false);
            log("about to set item visible");
            item.setVisible(true);
            log("set item visible");
         }
         log("finished initializing menu item");
      }

      @Override
      public void workInBackground()
      {
         log("working in background for menu item");
         if (item != null && item.isOk()) {
            log("item is ok");
            String longName = item.getLongName();
            if (longName == null || longName.length() <= 0) {
               longName = item.getShortName();
            }
            if (longName != null && longName.length() > 0) {
               // A renamed item loses its old key so the menus hold one entry per list name.
               if (!longName.equals(oldMenuName)) {
                  build.getMenus().removeProperty(oldMenuName); // the menu item has a new name
               }
               build.getMenus().setProperty(longName, item.getPropertyList().toString()); // update the menu item
               installMenuNamesList.set(index, longName);
               menuUpdated = true;
            }
         }
         // Edit and Delete are enabled afterwards only if any menu names remain.
         menusDefined = installMenuNamesList != null && installMenuNamesList.size() > 0;
         log("menus defined: " + menusDefined);
      }

      @Override
      public void swingAfter()
      {
         // Rewriting the JList resets its selection, so the edited index is selected again and
         // scrolled into view.
         if (menuUpdated) {
            UiLayoutUtilities.update(installMenuItemNames, installMenuNamesList);
            installMenuItemNames.setSelectedIndex(index); // restore the index, which was changed when UiLayoutUtilities updated the JList
            installMenuItemNames.ensureIndexIsVisible(index); // ensure that the restored index is shown
         }

         addMenuItemButton.setEnabled(true);
         editMenuItemButton.setEnabled(menusDefined);
         deleteMenuItemButton.setEnabled(menusDefined);
         log("enabled menu items after edit: " + menusDefined);
         setEnabledPanels(true);
      }
   }

   /**
    * Adds a launcher menu item: the long name, or the short name when the long one is empty,
    * becomes the key; an empty name adds nothing.
    */
   private class AddMenuSwinger extends Swinger
   {
      private MenuItem item = null;
      private String newMenuName = null;
      private boolean menusDefined = false;

      @Override
      public void swingBefore()
      {
         addMenuItemButton.setEnabled(false);
         editMenuItemButton.setEnabled(false);
         deleteMenuItemButton.setEnabled(false);
         item = new MenuItem(Interaction.this, Interaction.this);
         if (item != null) {
            setEnabledPanels(false);
            item.setVisible(true);
         }
      }

      @Override
      public void workInBackground()
      {
         if (item != null && item.isOk()) {
            newMenuName = item.getLongName();
            // getLongName and getShortName are used without a null check here, unlike in
            // EditMenuSwinger.
            if (newMenuName.length() <= 0) {
               newMenuName = item.getShortName();
            }
            if (newMenuName.length() > 0) {
               build.getMenus().setProperty(newMenuName, item.getPropertyList().toString()); // add the menu item
               installMenuNamesList.add(newMenuName);
            }
         }
         menusDefined = installMenuNamesList != null && installMenuNamesList.size() > 0;
         log("menus defined: " + menusDefined);
      }

      @Override
      public void swingAfter()
      {
         // A newly added name is selected and scrolled into view.
         if (newMenuName != null && newMenuName.length() > 0) {
            UiLayoutUtilities.update(installMenuItemNames, installMenuNamesList);
            installMenuItemNames.setSelectedValue(newMenuName, true);
         }
         addMenuItemButton.setEnabled(true);
         editMenuItemButton.setEnabled(menusDefined);
         deleteMenuItemButton.setEnabled(menusDefined);
         setEnabledPanels(true);
      }
   }

    /**
     * The window's close button runs the normal exit path, including the save prompt.
     */
    private class InteractionWindow extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            if (e.getSource() == Interaction.this) {
                log("close button clicked");
                exit();
            }
        }
    }

    /**
     * Dispatches by source; item events fire for both selection and deselection, and each handler
     * decides from the source alone, not from the event's state.
     */
    private class ItemListener implements java.awt.event.ItemListener {

        @Override
        public void itemStateChanged(ItemEvent evt) {
            Object source = evt.getSource();

            if (source == welcomePanelButton || source == installPanelButton || source == layoutPanelButton ||
                    source == filesPanelButton || source == organizePanelButton || source == menusPanelButton ||
                    source == updatesPanelButton || source == customPanelButton || source == jvmPanelButton ||
                    source == uploadPanelButton || source == licensePanelButton || source == buildPanelButton ||
                    source == statusPanelButton) {
                panelChanged((JRadioButton)source);
            } else if (source == installerProject || source == subprojectOnly || source == jarFileOnly) {
                    projectTypeChanged();
            } else if (source == autoupdateNever) {
                setAutoUpdateOptions(false);
            } else if (source == autoupdateEveryStartup || source == autoupdateOnDemand) {
                setAutoUpdateOptions(true);
            } else if (source == findClassesAutomatically) {
                findClassesAutomaticallyChanged();
            } else if (source == setUserClasspathAutomatically) {
                setUserClasspathAutomaticallyChanged(evt);
            } else if (source == setUserClasspathManually) {
                setUserClasspathManuallyChanged(evt);
            } else if (source == singleFileGroup || source == multipleFileGroups || source == multipleComponents || source == multipleAppDirectories) {
                setOrganizationChanged();
            } else if (source == singleInstallType || source == multipleInstallTypes) {
                setInstallTypeChoicesChanged();
            }
        }
    }

    private class AdvancedPropertyChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            String propertyName = evt.getPropertyName();
            // An editor reporting active=true locks navigation until it reports false; any other
            // property is only logged.
            if ("active".equals(propertyName)) {
                boolean isActive = (Boolean)evt.getNewValue();
                setEnabledPanels(!isActive);
            } else {
                log("Unexpected property change event property: " + propertyName);
            }
        }
    }

    /**
     * Central action dispatch; the custom-class buttons pass their own current label as the first
     * argument of their handlers.
     */
    private class InteractionAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();

            if (source == buildButton || source == buildNextButton) {
                buildButtonClicked();
            } else if (source == testButton) {
                testInstaller();
            } else if (source == deleteMenuItemButton) {
                deleteSelectedMenuItems();
            } else if (source == editMenuItemButton) {
                editSelectedMenuItem();
            } else if (source == addMenuItemButton) {
                new AddMenuSwinger().execute();
            } else if (source == installJvmParametersResetButton) {
                installJvmParametersResetButtonClicked();
            } else if (source == resetPackagesToSkipButton) {
                resetPackagesToSkip();
            } else if (source == platformsParentDirLoadButton) {
                platformsParentDirLoadButtonClicked();
            } else if (source == installUserClasspathResetButton) {
                installUserClasspathResetButtonClicked();
            } else if (source == browseBuildDirectoryButton) {
                browseBuildDirectoryButtonClicked();
            } else if (source == browseInstallImageButton) {
                browseInstallImageButtonClicked();
            } else if (source == browseMinimizedImageButton) {
                browseMinimizedImageButtonClicked();
            } else if (source == browseBasePathButton) {
                browseBasePathButtonClicked();
            } else if (source == configureFindClassesButton) {
                configureFindClassesButtonClicked();
            } else if (source == changeColorsButton) {
                new ColorsSwinger().execute();
            } else if (source == browseLicenseButton) {
                browseLicenseButtonClicked();
            } else if (source == browseReadmeButton) {
                browseReadmeButtonClicked();
            } else if (source == customBeforeInstallButton) {
                    // Each custom-class handler receives its button's label, Add or Edit, through
                    // the parameter named projectName.
                    customBeforeInstallButtonClicked(customBeforeInstallButton.getText());
            } else if (source == customAfterLicenseButton) {
                customAfterLicenseButtonClicked(customAfterLicenseButton.getText());
            } else if (source == customAfterReadMeButton) {
                    customAfterReadMeButtonClicked(customAfterReadMeButton.getText());
            } else if (source == customAfterInstallButton) {
                    customAfterInstallButtonClicked(customAfterInstallButton.getText());
            } else if (source == customAfterWelcomeButton) {
                    customAfterWelcomeButtonClicked(customAfterWelcomeButton.getText());
            } else if (source == customAfterMultipleInstallsButton) {
                    customAfterMultipleInstallsButtonClicked(customAfterMultipleInstallsButton.getText());
            } else if (source == customAfterDirectoryButton) {
                customAfterDirectoryButtonClicked(customAfterDirectoryButton.getText());
            } else if (source == customAfterFilesInstalledButton) {
                customAfterFilesInstalledButtonClicked(customAfterFilesInstalledButton.getText());
            } else if (source == customAfterMenusButton) {
                customAfterMenusButtonClicked(customAfterMenusButton.getText());
            } else if (source == customBeforeUpdateButton) {
                customBeforeUpdateButtonClicked(customBeforeUpdateButton.getText());
            } else if (source == customAfterGetFileListButton) {
                customAfterGetFileListButtonClicked(customAfterGetFileListButton.getText());
            } else if (source == customAfterFilesComparedButton) {
                customAfterFilesComparedButtonClicked(customAfterFilesComparedButton.getText());
            } else if (source == customAfterFilesDownloadedButton) {
                customAfterFilesDownloadedButtonClicked(customAfterFilesDownloadedButton.getText());
            } else if (source == customAfterUpdateButton) {
                    customAfterUpdateButtonClicked(customAfterUpdateButton.getText());
            } else if (source == customUninstallerClassButton) {
                    customUninstallerClassButtonClicked(customUninstallerClassButton.getText());
            } else if (source == browseCustomInstallDirButton) {
                browseCustomInstallDirButtonClicked();
            } else if (source == browseCustomUpdateDirButton) {
                browseCustomUpdateDirButtonClicked();
            } else if (source == browseCustomUninstallDirButton) {
                browseCustomUninstallDirButtonClicked();
            } else if (source == clearLocalBuildDirectory) {
                eraseBuildDirectoryButtonClicked();
            } else if (source == buildCrossPlatformJar) {
                buildCrossPlatformJarButtonClicked();
            } else if (source == buildWebStartJar) {
                buildWebStartJarButtonClicked();
            } else if (source == buildUpload) {
                buildUploadButtonClicked();
            } else if (source == autoupdateEveryStartup) {
                updateEveryTimeButtonClicked();
            } else if (source == autoupdateOnDemand) {
                updateOnDemandButtonClicked();
            } else if (source == checkLicenseDuringInstall) {
                checkLicenseDuringInstallButtonClicked();
            } else if (source == checkLicenseDuringUpdate) {
                checkLicenseDuringUpdateButtonClicked();
            } else if (source == checkLicenseFromYourApp) {
                checkLicenseFromYourAppButtonClicked();
            } else if (source == promptForInstallDir) {
                promptForInstallDirButtonClicked();
            } else if (source == silentInstaller) {
                silentInstallerButtonClicked();
            } else if (source == clickFreeInstaller) {
                    clickFreeInstallerButtonClicked();
            } else if (source == wizardInstaller) {
                    wizardInstallerButtonClicked();
            } else if (source == silentUninstaller) {
                silentUninstallerButtonClicked();
            } else if (source == clickFreeUninstaller) {
                clickFreeUninstallerButtonClicked();
            } else if (source == wizardUninstaller) {
                wizardUninstallerButtonClicked();
            } else if (source == advLicenseRightsButton) {
                new AdvLicenseRightsSwinger().execute();
            } else if (source == viewFilesLayoutButton) {
                filesList.viewTreeLayout();
            } else if (source == advancedDefaultDirButton) {
                new AdvDefaultDirSwinger().execute();
            } else if (source == signInstallersButton) {
                new SignInstallerSwinger().execute();
            }
        }
    }

    private class EditMenuMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // A double click opens the selected menu item, the same as the Edit button.
            if (e.getClickCount() == 2) {
                editSelectedMenuItem();
            }
        }
    }

    private class Focus implements FocusListener {

        @Override
        public void focusGained(FocusEvent e) {
            // Regaining focus repaints the main panel at once.
            if (e.getSource() == Interaction.this) {
                gotFocus();
            }
        }

        @Override
        public void focusLost(FocusEvent e) {
        }
    }
    
}
