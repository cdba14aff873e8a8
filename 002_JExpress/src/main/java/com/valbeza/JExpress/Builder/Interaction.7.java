package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.lang.FieldAccess;
import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsUtils;
import com.valbeza.ui.HelpProvider;
import com.valbeza.ui.LookAndFeel;
import com.valbeza.ui.NoteDialog;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.DefaultOptions;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;
import java.io.File;
import java.util.List;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
 * The builder's main frame.
 */
public class Interaction extends JFrame implements TextDisplayable, HelpProvider, FieldAccess, HelpUrls, JExpressConstants, InstallPropertyNames, UpdatePropertyNames {

    // Instance variables
    protected Build build;
    protected boolean unattendedBuild = false;
    
    // The menu bar displayed at the top of the project builder app.
    protected MenuBar menuBar;

    protected JRadioButton installerProject;
    protected JRadioButton subprojectOnly;
    protected JRadioButton jarFileOnly;
    protected JTextField basePath;
    protected JTextField platformsParentDir;
    protected JRadioButton autoupdateEveryStartup;
    protected JRadioButton autoupdateOnDemand;
    protected JCheckBox buildCrossPlatformJar;
    protected JCheckBox buildWebStartJar;
    protected JCheckBox buildUpload;
    protected List lookAndFeelList;
    protected List metalThemesList;
    protected List nimbusThemesList;
    protected List synthThemesList;
    protected List nimRODThemesList;
    protected List lafButtons;
    protected List imagePositionButtons;
    protected List buttonPositions;
    // The choice list for languages to use
    protected List languageButtons = null;
    protected List availableLanguagesList;
    protected List installMenuNamesList;
    protected List selectedNativePlatformsWithJvm;
    protected List selectedNativePlatformsNoJvm;
    protected List nativePlatformWithJvmCheckboxes;
    protected List nativePlatformNoJvmCheckboxes;
    protected List nativePlatformsWithJvms;
    protected List nativePlatforms;
    protected List specialPlatforms;
    protected List jvmPlatformPanels;
    protected List jvmSpecialPanels;
    protected List allTestDesktopIcons;
    
    // Whether this is the wizard interface, or the advanced interface.
    private boolean wizardVersion;
    private boolean advancedVersion;
    
    // The projects that the user has recently edited.
    private RecentProjects recentProjects = null;
    // Semaphore file, deleted once the builder window is shown.
    private File semaphore = null;
    // Errors from the last license check.
    private String licenseError = null;
    private List licenseErrors = null;
    // User settings from the last time JExpress was run.
    protected DefaultOptions defaults = null;
    // The look and feel to set on startup.
    private String lookAndFeel = null;

    /**
     * type 2 selects the wizard interface and every other value selects the advanced one, so
     * exactly one of the two flags is true afterwards.
     */
    private void init(int type) {
        setMinimizedIcon(this);
        if (OS.isWindows()){
            File directory = new File(System.getProperty("user.dir", "."), "JExpress");
            WindowsUtils.setDefaultDirectory(directory);
        }
        wizardVersion = false;
        advancedVersion = false;
        if (type == 2) {
            wizardVersion = true;
        } else {
            advancedVersion = true;
        }
        debug("wizardVersion: " + wizardVersion);
        // loadDefaults must run before loadRecentProjects, which reads the currentProjectDirectory
        // settings from the defaults it loads.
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

        // Defaults are read from disk only on the first call. Later calls reuse the same object
        // but still reapply the icon, tooltip and desktop icon settings.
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
        // This doubles whatever delay the shared ToolTipManager holds now, so each call compounds
        // it. The Swing default of 4000 ms becomes 8000 ms after one call and 16000 ms after a
        // second.
        ToolTipManager.sharedInstance().setDismissDelay(ToolTipManager.sharedInstance().getDismissDelay() * 2);

        String sDesktopIcons = defaults.getProperty("testDesktopIcons", "");
        // An empty setting gives an empty list instead of being parsed, so allTestDesktopIcons is
        // never null after this method.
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

        // The current project is recorded only when the build has an options file. If that file
        // can't be made the current project, an empty directory is stored so a stale value isn't
        // reopened.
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
        // Only currentProjectDirectory is kept. loadRecentProjects reads currentProjectFilename
        // only when the directory setting is empty.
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
        // The defaults file is always <data dir>/config/jex.developer, whatever file the defaults
        // were loaded from.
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
        showLocalUrl("Manual/advanced/mandev10.html#AdvancedOptions", dialog);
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

    /**
     * These checks treat a control that hasn't been created yet as unselected, so they can run
     * before the panels are built.
     */
    private boolean subProjectSelected() {
        return subprojectOnly != null && subprojectOnly.isSelected();
    }

    private boolean jarFileOnlySelected() {
        return jarFileOnly != null && jarFileOnly.isSelected();
    }

    /**
     * Return whether an installer project with at least one kind of installer is selected.
     */
    private boolean installersSelected() {
        // && binds tighter than ||, so an installer project must be selected and, in addition, at
        // least one of native platforms, the cross-platform jar or the Web Start jar.
        return build != null && installerProject != null && installerProject.isSelected()
                && (build.nativePlatformsSelected()
                || buildCrossPlatformJar != null && buildCrossPlatformJar.isSelected()
                || buildWebStartJar != null && buildWebStartJar.isSelected());
    }

    private boolean uploadSelected() {
        return buildUpload != null && buildUpload.isSelected();
    }

    private boolean updaterSelected() {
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
        String currentProjectDirectory = defaults.getProperty("currentProjectDirectory", "");
        // The missing-key default is already an empty string, but a stored empty value also falls
        // through to the filename setting.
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
        // Names are compared without regard to case. Any operating system not listed here never
        // matches.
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
        try {
            // Loaded by name so the mac handler is only needed when used
            Class.forName("com.valbeza.JExpress.Builder.MacHandler").getConstructor(getClass()).newInstance(this);
            log("added mac listeners");
        } catch (Exception e) {
            // A missing class or constructor is only logged, and the builder runs without the mac
            // listeners.
            logException("Unable to add mac listeners", e);
        }
    }

    private void setLookAndFeel(String laf) {
        log("setting look and feel");
        try {
            String lafName;
            // The order is: the requested look and feel if it is non-empty, then Native on Mac OS
            // X, then Nimbus everywhere else.
            if (laf != null && laf.length() > 0) {
                lafName = laf;
            } else if (OS.isMacOsX()) {
                lafName = "Native";
            } else {
                lafName = "Nimbus";
            }
            LookAndFeel.set(lafName, "Native");
        } catch (Exception e) {
            // On failure this retries with the original argument, which may be null, and the look
            // and feel saved in the defaults. A second failure is only logged.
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
        PropertyList platformProperties = getBuild().getPlatformOptions(platformName);
        if (platformProperties != null) {
            // A missing jvmInstallerType counts as a self extractor. Only the exact string
            // thirdPartyJvmInstaller selects the third-party check.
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
        // Candidates are probed in order: the -x32 name, then the -x64 name, then the plain name.
        // A candidate counts only if it exists, is not a directory and has nonzero length.
        boolean exists = false;
        String jvmSelfExtractor = platformProperties.getProperty("jvmSelfExtractor");
        if (jvmSelfExtractor != null && jvmSelfExtractor.length() > 0) {
            PlatformProperties aPlatformProperties = new PlatformProperties(isAdvancedVersion(), platformsParentDir);
            String systemPlatformsDirectory = System.getProperty("user.dir", ".");
            File installedPlatformsDirectory = new File(systemPlatformsDirectory, "platforms");
            File installedPlatformDirectory = new File(installedPlatformsDirectory, platformName);
            // Both the platforms folder under the working directory and the project's platforms
            // folder are passed in. getPlatformFile decides which one is used.
            File projectPlatformDirectory = new File(aPlatformProperties.getPlatformsDirectory(getCurrentProject()), platformName);
            // First try the 32 bit version
            String architecture = PlatformProperties.getArchitectureName(jvmSelfExtractor, "-x32");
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
        
        // With no base path field yet, an empty base directory is passed for resolving installer
        // paths.
        String defaultBaseDirectory = "";
        if (basePath != null) {
            defaultBaseDirectory = BuildOptions.getLocalizedBaseDir(basePath.getText());
        }
        
        // First try the 32 bit installer
        path = PlatformProperties.getJvmInstallerBinary(platformProperties, "-x32", defaultBaseDirectory);
        if (path != null && path.length() > 0) {
            file = new File(path);
        }
        // The 64-bit path is tried only when the 32-bit one gave no usable file. If the 64-bit
        // path is empty, the 32-bit candidate is kept for the final test.
        if (file == null || !file.exists() || file.isDirectory()) {
            // Second, try the 64 bit installer
            path = PlatformProperties.getJvmInstallerBinary(platformProperties, "-x64", defaultBaseDirectory);
            if (path != null && path.length() > 0) {
                file = new File(path);
            }
        }
        // Unlike the fallback test above, this final test also rejects zero-length files.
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
            jvmPlatformPanel.loadPlatformProperties();
        }
        for (JvmSpecialPanel jvmSpecialPanel : (List<JvmSpecialPanel>) jvmSpecialPanels) {
            jvmSpecialPanel.loadPlatformProperties();
        }
        // The platform name lists are rebuilt only after every panel has reloaded its properties,
        // so they reflect the new settings.
        nativePlatforms = null;
        nativePlatforms = getNativePlatformNames();
        nativePlatformsWithJvms = getNativePlatformNamesWithJvms();

        for (String platformName : (List<String>) getNativePlatformNames()) {
            JCheckBox checkbox = getMatchingJvmCheckbox(platformName);
            if (checkbox != null) {
                // A checkbox is enabled only when the platform has a JVM and an installer project
                // is selected. installerProject must already exist here, since it is not
                // null-checked.
                boolean select = nativePlatformsWithJvms.contains(platformName) && installerProject.isSelected();
                if (select) {
                    checkbox.setEnabled(true);
                } else {
                    checkbox.setEnabled(false);
                }
                setPlatformsCheckboxTooltip(checkbox);
                // Yielding between checkboxes keeps the interface responsive while many platforms
                // are processed.
                TimeSharer.yield(); // time to breath
            } else {
                log(platformName+" doesn't have a check box with jvm");
            }
        }
        log("loaded platform options");
    }
    
    private boolean checkJExpress() {
        String licenseType = "JExpress";
        // needsToRegister is treated as a trial license.
        if (needsToRegister()) {
            licenseType = "JExpress Trial";
        }
        boolean checked = copyCheqActionOk("start");
        // Only check for updates with a full license in an interactive session
        if (checked && !unattendedBuild && "JExpress".equals(licenseType)) {
            checkIfUpdatesCurrent();
        }
        return checked;
    }
    

    private void finishCheck(boolean checked) {
        final boolean okay = checked;
        
        if (okay) {
            // An unattended build starts building on success. On failure it logs the error, flags
            // the run as failed and exits, and never shows a dialog.
            if (unattendedBuild) {
                build();
            } else {
                // The semaphore is deleted just before the window appears, so its absence marks
                // the builder as shown.
                if (semaphore != null) {
                    semaphore.delete();
                }
                setVisible(true);
            }
        } else {
            if (unattendedBuild) {
                logError("Unable to verify license.");
                setUnattendedErrors(true);
                exit();
            } else {
                // In the interactive failure path licenseError must be non-null, because it is
                // dereferenced without a check.
                if (licenseError.startsWith("Too many other users using license.")) {
                    String url = "";
                    int foundPosition = licenseError.indexOf("http");
                    // The URL is everything from the first "http" to the end of the message, and
                    // stays empty if there is none. The message starts with fixed text, so "http"
                    // can never be at index 0.
                    if (foundPosition > 0) {
                        url = licenseError.substring(foundPosition);
                    }
                    // Too many other users using license. Buy...
                    encourageUserToBuyLicense(url);
                    exit();
                } else {
                    log("restarting interaction because " + licenseError);
                    // Any other license failure restarts the interaction instead of exiting.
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
        CredentialsDialog dialog = new CredentialsDialog(this, showIcons(), null);
        // With no warning this is a first request, with the default buttons. A warning relabels
        // the buttons as retry, exit and help.
        if (warning == null) {
            dialog.setHeader("Check your inbox for a message with your PIN.");
        } else {
            dialog.setHeader(warning);
            // An expired license gets a different subhead from other warnings.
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
        // The header, subhead and button labels are set before createPanel. The contact and id
        // code are filled in after it from the update properties, and are empty when none are
        // stored.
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
        // Contact and id code are saved together in one write to the update properties file. A
        // failure is only logged, and the following "saved" message is logged either way.
        try {
            getUpdateProperties().setProperty("licensePrimaryContact", name);
            getUpdateProperties().setProperty("licenseIdCode", idCode);
            getUpdateProperties().save(getUpdatePropertiesFilename());
        } catch (Exception e) {
            log(e);
        }
        log("saved new credentials");
    }

    /**
     * All proxy fields are written to the update properties and saved in one call. Any failure is
     * only logged.
     */
    protected void saveProxySettings(String host, int port, String userName, String password, String type) {
        try {
            int sPort = -1;
            try {
                sPort = port;
            } catch (Exception e) {
                log(e.getMessage());
            }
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
        if (unattendedBuild) {
            String sUrl = "";
            // The " at <url>" phrase is added only when a non-empty URL was found in the license
            // message.
            if (url != null) {
                if (url.length() > 0) {
                    sUrl = " at " + url;
                }
            }
            log("JExpress is licensed to a single individual. Please use our order form" + sUrl + " to purchase your own license.");
        } else {
            log("suggesting user buy another license");
            // A dialog failure is only logged, so the caller's exit still runs.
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
            // The detailed error list is preferred when present. Otherwise a two-line note is
            // built from the single error message and a contact line.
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
        String error = licenseError;
        // licenseError must be non-null. An empty message or "Invalid form" is replaced with a
        // pointer to update.control.
        if (error.length() <= 0 || error.equals("Invalid form")) {
            error = "Check the license settings in update.control.";
        }
        return error;
    }    

}
