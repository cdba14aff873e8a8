package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.lang.FieldAccess;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.ClasspathEditorPanel;
import com.valbeza.ui.FileSelectionDialog;
import com.valbeza.ui.HelpPanel;
import com.valbeza.ui.HelpProvider;
import com.valbeza.ui.SwingRunner;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UiPopups;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Main builder window. It holds the project option fields and runs builds, with or without a user.
 */
public class Interaction extends JFrame implements TextDisplayable, HelpProvider, FieldAccess, HelpUrls, JExpressConstants, InstallPropertyNames, UpdatePropertyNames {
    
    protected Build build;
    protected MessageDisplay messageDisplay;
    protected boolean unattendedBuild = false;
    protected ClasspathEditorPanel classpathEditor;
    protected MenuBar menuBar;
    
    protected HelpPanel buildOptionsHelpPanel;
    protected JTextField packageName;
    protected JRadioButton installerProject;
    protected JRadioButton subprojectOnly;
    protected JRadioButton jarFileOnly;
    
    protected JTextField mainClassname;
    protected JButton selectMainClassFileButton;
    protected JTextField localBuildDirectory;
    protected JTextField packagesToSkip;
    protected JCheckBox findClassesAutomatically;
    protected JPanel filesListLabel;
    
    // Deploy panel: "Upload" tab.
    protected JTextField uploadFtpHost;
    protected JTextField uploadFtpUserid;
    protected JTextField uploadFtpPassword;
    protected JTextField uploadFtpDirectory;
    
    protected JComboBox themes;
    protected JButton changeColorsButton;
    
    // Installer wizard classes.
    protected JButton customBeforeInstallButton;
    protected JButton customAfterLicenseButton;
    protected JButton customAfterReadMeButton;
    protected JButton customAfterInstallButton;
    protected JButton customAfterWelcomeButton;
    protected JButton customAfterMultipleInstallsButton;
    protected JButton customAfterDirectoryButton;
    protected JButton customAfterFilesInstalledButton;
    protected JButton customAfterMenusButton;
    protected JTextField customBeforeInstallWizardPanelClass;
    protected JTextField customAfterLicenseWizardPanelClass;
    protected JTextField customAfterReadMeWizardPanelClass;
    protected JTextField customAfterInstallWizardPanelClass;
    protected JTextField customAfterWelcomeWizardPanelClass;
    protected JTextField customAfterMultipleInstallsWizardPanelClass;
    protected JTextField customAfterDirectoryWizardPanelClass;
    protected JTextField customAfterFilesInstalledWizardPanelClass;
    protected JTextField customAfterMenusWizardPanelClass;
    // Updater classes.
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
    
    // Uninstaller class.
    protected JButton customUninstallerClassButton;
    protected JTextField customUninstallerClass;
    
    protected JCheckBox showStatusDetails;
    protected JButton buildButton;
    protected JButton buildNextButton;
    protected JCheckBox buildUpload;
    protected JLabel statusText;
    
    protected List metalThemesList;
    protected List nimbusThemesList;
    protected List synthThemesList;
    protected List nimRODThemesList;
    
    protected List selectedNativePlatformsWithJvm;
    protected List selectedNativePlatformsNoJvm;
    
    protected List nativePlatformWithJvmCheckboxes;
    protected List nativePlatformsWithJvms;
    protected List jvmPlatformPanels;
    protected List jvmSpecialPanels;
    
    private RecentProjects recentProjects = null;
    
    /**
     * Only the advanced version has these buttons, so nothing is done otherwise.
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
     * Text that is blank after trimming counts as empty and gets "Add". Anything else gets "Edit".
     * Icons are set only when icons are shown.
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
     * An unattended build pauses 15000 ms (15 seconds) before building. If the sleep is
     * interrupted, the failure is only logged and the build still runs.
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
    
    protected void setStatus(String status) {
        debug(status);
	// Debug output always happens, but a null status or a missing label skips the label, the
	// details display and the log.
	if (status != null && statusText != null) {
            // Empty text is replaced by a single space so the label still has text to lay out.
            if (status.equals("")) {
                status = " ";
            }
            
            // Sets the status label on the Swing thread.
            class StatusSetter implements Runnable {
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
     * The project is recorded as current only after the options are applied.
     */
    protected void setNewOptions() {
        setInitialOptions();
        recentProjects.setCurrentProject(build.getOptionsFilename());
    }
    
    /**
     * setProjectType can call switchInterface, which exits the program, so the steps after it may
     * never run.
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
     * For example, a trial license with an empty package name gives "JExpress Trial: new project".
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
     * The project becomes current only when saving succeeds.
     */
    protected boolean saveProject() {
        boolean saved = build.saveOptions();
        
        if (saved) {
            setCurrentProject(build.getOptionsFilename());
        }
        
        return saved;
    }
    
    /**
     * The checks run in a fixed order: subproject, jar only, wizard, installers, upload alone. The
     * first match decides the tooltips. The wizard branch leaves the upload checkbox tooltip
     * unchanged.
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
	    // Any one of the four FTP fields having content counts as upload info filled in.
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
     * Returns an empty list when the installers directory is missing. Any exception, including a
     * null listing, is logged and the names gathered so far are returned.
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
		    // Jar files run anywhere. Other names are kept only if they contain the lowercase OS
		    // word for the current OS, and each name is added at most once.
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
     * The checkbox name is the platform name. Platforms in nativePlatformsWithJvms get a "Creates
     * ..." tip, Windows being worded as an exe. A platform matching the running OS gets JVM tab
     * instructions, and any other platform points to the manual.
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
     * Returns the first checkbox whose name equals platformName exactly, or null if none does.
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
     * Unattended builds never write platform panel settings. Otherwise every JVM platform panel
     * saves first, then every special panel.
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
	String dirname = textField.getText();
	if (dirname != null && dirname.length() > 0) {
	    boolean found = false;
	    File dir = new File(dirname);
	    if (dir.exists()) {
		if (dir.isDirectory()) {
		    found = true;
		} else {
		    String parent = dir.getParent();
		    dir = new File(parent);
		    if (dir.exists() && dir.isDirectory()) {
			found = true;
		    }
		}
	    }
	    // If neither the path nor its parent is an existing directory, the dialog keeps its
	    // previous default.
	    if (found) {
		FileSelectionDialog.setDefaultDirectory(dir);
		log("set default dir: " + dir.getPath());
	    }
	}
    }
    
    /**
     * The filename is resolved against the working directory (user.dir). If conversion to a URL
     * fails, the plain filename is returned.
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
     * Exact, case-sensitive match, and the search stops at the first hit. An empty selection
     * returns false.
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
    
    /**
     * Same rule as the with-JVM check, applied to the no-JVM selection.
     */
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
     * Find-classes is never in effect outside the advanced version, whatever the checkbox shows.
     */
    protected boolean findClassesSelected() {
	return findClassesAutomatically.isSelected() && isAdvancedVersion();
    }
    
    protected void lookAndFeelChanged(JRadioButton radioButton) {
	if (radioButton == null) {
	    log("look and feel button undefined");
	} else {
	    log("look and feel button changed: " + radioButton.getText());
	    String buttonLafName = radioButton.getText();
	    // Button labels may be HTML-wrapped, so tags are removed before comparing with the plain
	    // names.
	    String text = stripHtmlTag(buttonLafName);
	    // Native has no theme list, so the combo is disabled rather than refilled. Any
	    // unrecognised name leaves the combo and the colors button unchanged.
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
     * Only a switch from the advanced interface is blocked, and only for subproject and jar-only
     * projects. All other cases switch and exit.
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
     * For example, "<html>Metal</html>" becomes "Metal". Matching is case-sensitive and uses only
     * the first of each tag, and any text before "<html>" is dropped. "<html><b>Nimbus</b></html>"
     * gives "<b>Nimbus</b>", which matches no look-and-feel name below.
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
     * The project is saved first because this process exits once the other interface has been
     * launched. If the launch throws, the exception is logged and this window stays open.
     */
    private void switchInterface() {
	menuBar.saveAction();
	// The default classpath "./icons" is used only when java.class.path is not set.
	String classpath = System.getProperty("java.class.path", "." + File.separator + "icons");
	String jre = JRE.getCommandPrefix("java", classpath);
	// The command is the java prefix plus the builder package plus the target class:
	// JExpressAdvanced from the wizard, JExpressWizard otherwise.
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
     * The combo is re-enabled after refilling even when the list is empty.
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
     * The wizard always forces the installer type. A wizard holding a subproject or jar-only
     * project instead relaunches as the advanced interface and exits. In the advanced interface,
     * installer is chosen only when no type is selected.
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
        boolean selected = findClassesSelected();
	
        mainClassname.setEnabled(selected);
        selectMainClassFileButton.setEnabled(selected);
        packagesToSkip.setEnabled(selected);
	
        classpathEditor.setEnabled(selected);
	setFilesListLabel(selected);
    }
    
    /**
     * Only the wizard rebuilds the label, always from Panels.FilesListLabelWizard.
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
}
