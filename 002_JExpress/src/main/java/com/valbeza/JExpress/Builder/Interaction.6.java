package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.copycheq.CopyCheqAPI;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.JarFile;
import com.valbeza.lang.FieldAccess;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.ui.ClasspathEditorPanel;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.FilesList;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.HelpProvider;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.io.File;
import java.util.Locale;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class Interaction extends JFrame implements TextDisplayable, HelpProvider, FieldAccess, HelpUrls, JExpressConstants, InstallPropertyNames, UpdatePropertyNames {

    private static String currentVersion = null;

    protected Build build;
    protected MessageDisplay messageDisplay;
    protected boolean unattendedBuild = false;

    private static final String ConnectError = CopyCheqAPI.getConnectionError();

    protected ClasspathEditorPanel classpathEditor;

    protected MenuBar menuBar;

    protected JPanel mainPanel;

    // panel selection buttons
    protected JRadioButton welcomePanelButton;
    protected JRadioButton installPanelButton;
    protected JRadioButton layoutPanelButton;
    protected JRadioButton filesPanelButton;
    protected JRadioButton organizePanelButton;
    protected JRadioButton menusPanelButton;
    protected JRadioButton updatesPanelButton;
    protected JRadioButton customPanelButton;
    protected JRadioButton jvmPanelButton;
    protected JRadioButton uploadPanelButton;
    protected JRadioButton licensePanelButton;
    protected JRadioButton buildPanelButton;
    protected JRadioButton statusPanelButton;

    // organize controls
    protected JRadioButton installerProject;
    protected JRadioButton subprojectOnly;
    protected JRadioButton jarFileOnly;
    protected JButton selectMainClassFileButton;
    protected JButton browseBuildDirectoryButton;
    protected JCheckBox clearLocalBuildDirectory;
    protected JTextField packagesToSkip;
    protected JButton resetPackagesToSkipButton;

    // files panel
    protected JButton browseBasePathButton;
    protected JButton configureFindClassesButton;
    protected JCheckBox findClassesAutomatically;

    // menus panel
    protected JButton deleteMenuItemButton;
    protected JButton editMenuItemButton;
    protected JButton addMenuItemButton;
    protected JComboBox lafs;
    protected JList installMenuItemNames;
    protected JButton browseMinimizedImageButton;
    protected JButton browseInstallImageButton;
    protected JButton changeColorsButton;
    protected JButton browseLicenseButton;
    protected JButton browseReadmeButton;

    // jvm panel
    protected JRadioButton setUserClasspathAutomatically;
    protected JRadioButton setUserClasspathManually;
    protected JTextField installJvmParameters;
    protected JTextField installUserClasspath;
    protected JButton platformsParentDirLoadButton;
    protected JButton installJvmParametersResetButton;
    protected JButton installUserClasspathResetButton;

    // custom panel
    protected JButton advancedDefaultDirButton;
    protected JCheckBox promptForInstallDir;
    protected JRadioButton wizardInstaller;
    protected JRadioButton clickFreeInstaller;
    protected JRadioButton silentInstaller;
    protected JButton customBeforeInstallButton;
    protected JButton customAfterLicenseButton;
    protected JButton customAfterReadMeButton;
    protected JButton customAfterInstallButton;
    protected JButton customAfterWelcomeButton;
    protected JButton customAfterMultipleInstallsButton;
    protected JButton customAfterDirectoryButton;
    protected JButton customAfterFilesInstalledButton;
    protected JButton customAfterMenusButton;
    protected JButton browseCustomInstallDirButton;
    protected JButton customBeforeUpdateButton;
    protected JButton customAfterGetFileListButton;
    protected JButton customAfterFilesComparedButton;
    protected JButton customAfterFilesDownloadedButton;
    protected JButton customAfterUpdateButton;
    protected JButton browseCustomUpdateDirButton;
    protected JRadioButton autoupdateNever;
    protected JRadioButton autoupdateEveryStartup;
    protected JRadioButton autoupdateOnDemand;
    protected JButton customUninstallerClassButton;
    protected JRadioButton wizardUninstaller;
    protected JRadioButton clickFreeUninstaller;
    protected JRadioButton silentUninstaller;
    protected JButton browseCustomUninstallDirButton;

    // status panel
    protected JEditorPane buildStatus;
    protected JButton statusBackButton;
    protected JLabel learnMoreLabel;

    // other controls
    protected JButton buildButton;
    protected JButton buildNextButton;
    protected JButton testButton;
    protected JCheckBox buildCrossPlatformJar;
    protected JCheckBox buildWebStartJar;
    protected JCheckBox buildUpload;
    protected JButton viewFilesLayoutButton;

    // license panel
    protected JCheckBox checkLicenseDuringInstall;
    protected JCheckBox checkLicenseDuringUpdate;
    protected JCheckBox checkLicenseFromYourApp;

    // advanced controls
    protected JButton advLicenseRightsButton;
    protected JRadioButton singleFileGroup;
    protected JRadioButton multipleFileGroups;
    protected JRadioButton multipleComponents;
    protected JRadioButton multipleAppDirectories;
    protected JRadioButton singleInstallType;
    protected JRadioButton multipleInstallTypes;
    protected FilesList filesList;
    protected FileGroupsListEditor fileGroupsTypes;
    protected FileGroupsListEditor fileGroupsFolders;
    protected JButton signInstallersButton;

    private WizardInterface wizard = null;
    private AdvancedInterface advancedInterface = null;
    private String panelName = null;

    private boolean triedConfiguringProxy = false;
    private boolean jexpressStarted = false;
    private String licenseError = null;
    private String expirationDateString = null;

    private Panels panels = null;
    private PropertyList updateProperties = null;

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
        messageDisplay = new MessageDisplay(buildStatus, statusBackButton, learnMoreLabel, unattendedBuild);
        log("created messsage display");
        ErrorLog.getLog().setStatusDisplay(messageDisplay);

        JarFile.setTextDisplay(this);

        log("created frame");
    }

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

    private boolean actionOk(String action) {
        String accountName = "exampleaccount                                                                                                        ".trim();
        String productName = "JExpress                                                                                                                                                                                                                   ".trim();
        String licenseRight = "Use                                                                                                                    ".trim();
        String licenseName = "Trial                                                                                                                                                                                                                         ".trim();
        boolean ok = false;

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
        log("proxy user name length: " + proxyUser.length());
        log("proxy password length: " + proxyPassword.length());
        log("proxy type: " + proxyType);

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
            jexpressStarted = ok;
            log("jexpress started: " + jexpressStarted);
        } else if (action.equalsIgnoreCase("stop")) {

            // stop JExpress
            ok = checkCopy.stopRunning();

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
            checkCopy.setLicenseRight("Updates");
            ok = checkCopy.isLicenseActive();
            log("updates active: " + ok);
        } else if (action.equalsIgnoreCase("get_expiration")) {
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

        ItemListener itemListener = new ItemListener();

        this.lafs.addItemListener(itemListener);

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

        this.installMenuItemNames.addMouseListener(new EditMenuMouseListener());

        if (OS.isMacOsX()) {
            addMacListeners();
        }
    }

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
}
