/*
 * Builds and runs the startup window of the installer builder. It loads stored defaults and the
 * last used project, sets the look and feel, and shows a frame where the user picks a recent
 * project, browses for one or creates a new one. The constructor runs init, which parses
 * arguments, loads defaults, checks the Java version and sets up RecentProjects; createDialog then
 * runs run on the Swing thread and reports ok. Button clicks disable the controls and hand the
 * work to background threads, which either re-enable the controls or reach startJExpress.
 * startJExpress saves the chosen project and starts a SwingWorker for the wizard or the advanced
 * interface, and after a successful launch a repeating timer hides this frame once the semaphore
 * file created by the worker is gone.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.ExtensionFileFilter;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.runtime.OS;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.FileSelectionDialog;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LookAndFeel;
import com.valbeza.ui.SwingRunner;
import com.valbeza.ui.SwingWorker;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.DefaultOptions;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Implements Runnable so that createDialog can pass this frame itself to SwingRunner.invokeAndWait
 * and so build the window on the event thread.
 */
public class LaunchDialog extends JFrame
        implements Runnable, JExpressConstants {
    
    private static final String ProjectCaption = "Project:";
    
    private static final String OpenProjectIconName = "open-jexpress.png";
    private static final String NewProjectIconName = "new-jexpress.png";

    private static final String ProjectNameHelp = "Select the name of a recently referrenced installer project.";
    private static final String ProjectBrowseHelp = "Browse for the name of an existing installer project.";
    private static final String OpenProjectHelp = "Open the selected project from the drop down list.";
    private static final String NewProjectHelp = "Start a new installer project.";
    
    /**
     * Delays in seconds, turned into milliseconds by multiplying by OneSecond: 7.00 gives a single
     * exit delay of 7000 ms, and 1.00 gives a hide check every 1000 ms.
     */
    private static final double SecsToExit = 7.00;
    private static final double SecsToHide = 1.00;
    private static final int OneSecond = 1000;

    /**
     * Static, so the show-icons setting applied in loadDefaults and getInitialOptions lives in the
     * same object that makes this frame's buttons and logo icon.
     */
    private static final ButtonsIcons buttonsIcons = new ButtonsIcons();
    
    private static final Log log = new Log("launch");

    private final String[] programArgs;
    
    private DefaultOptions defaults;
    private RecentProjects recentProjects;
    
    /**
     * Result reported by createDialog and launchOk. It is cleared when the Java version is too
     * old, when createSemaphore finds no file, or in errorExit, and closeLaunchDialog sets it
     * again before exiting.
     */
    private boolean ok = true;
    /**
     * Path of the project in use. Null or empty means none is known, which makes New rather than
     * Open the default button and leaves the combo box selection untouched.
     */
    private String currentProject = null;

    private String version = null;
    private String baseDir = null;
    private String buildDir = null;
    private String lookAndFeel = null;
    /**
     * When true, a bad command-line argument stops parsing and is written to the logs and standard
     * error instead of being shown in a notice. It is also handed to the advanced interface.
     */
    private boolean unattendedBuild = false;

    /**
     * Seeded from the stored showIcons value in loadDefaults. It is passed to the dialogs this
     * frame opens.
     */
    private boolean showIcons = false;
    
    private JButton openProjectButton;
    private JButton browseButton;
    private JButton newButton;

    private JLabel projectCaption;

    private JComboBox projectName;

    private JLabel copyright;

    private JLabel rights;

    private JLabel largeMessage;
    
    // jEx Files Panel
    private JPanel welcomePanel;
    private JPanel mainPanel;
    private JPanel logoPanel;

    private JPanel infoPanel;
    private Box infoBox;
    
    /**
     * Built once in init and shared by the project rows, so captions and buttons in the separate
     * panels use the same anchors.
     */
    private GridBagConstraints labelForTextConstraints;
    private GridBagConstraints optionConstraints;
    
    /**
     * Marker file created by a worker just before its interface launches. It is handed to that
     * interface and polled by HideTimer, which hides this frame once the file no longer exists;
     * exit deletes it if it is still there.
     */
    private File semaphore = null;

    /**
     * Each timer runs its task on its own background thread, not on the Swing thread.
     */
    private Timer exitTimer = null;
    private Timer hideTimer = null;

    /**
     * Set only through setPopupWindow and passed on to whichever interface is started.
     */
    private javax.swing.Popup popupWindow;

    /**
     * Creates a new instance of LaunchDialog
     */
    public LaunchDialog(String[] args) {
        // Stored before init runs, because init reads the arguments.
        this.programArgs = args;

        // Turns on the shared error log before any step that can fail writes to it.
        ErrorLog.getLog().setLogging(true);
        log.write("program args: " + programArgs.length);

        init();
    }

    /**
     * Blocks until run has finished on the Swing thread, so the returned ok reflects that run. The
     * interface started by a worker may still be launching when this returns.
     */
    public boolean createDialog() {
        SwingRunner.invokeAndWait(this);
        
        return ok;
    }

    @Override
    public void run() {
        setTitle("JExpress");

        // When the defaults say not to show the dialog, the frame is never built and the saved
        // current project is started at once.
        if (showLaunchDialog()) {
            createPanel();
            showCurrentProject();
            setDefaultButton();
            // The controls stay disabled while the first-run options dialog may be up, so no
            // project can be launched behind it.
            setDialogEnabled(false);
            setVisible(true);

            // Asks questions only when no userInterface value is stored. The answers can switch
            // showLaunchDialog off, which the second check below picks up.
            getInitialOptions();

            if (showLaunchDialog()) {
                setDialogEnabled(true);

            } else {
                // don't wait
                largeMessage.setText("Preparing project...");
                setDialogEnabled(false);
                // Starts the stored project straight away, with the frame visible but its controls
                // disabled.
                startJExpress();
            }
        } else {
            startJExpress();
        }
    }

    public boolean launchOk() {
        return ok;
    }
    
    /**
     * Gives true when the defaults are not loaded yet or hold no showLaunchDialog entry.
     */
    public boolean showLaunchDialog() {
        boolean showLaunchDialog = true;
        if (defaults != null) {
            showLaunchDialog = defaults.getBooleanProperty("showLaunchDialog", showLaunchDialog);
        }
        return showLaunchDialog;
    }

    public void setPopupWindow(javax.swing.Popup popupWindow) {
        this.popupWindow = popupWindow;
    }

    /**
     * Runs the first-run questions only when userInterface has never been stored; once it has a
     * value this method does nothing.
     */
    private void getInitialOptions() {
        String userInterface = defaults.getProperty("userInterface");
        if (userInterface == null) {
            if (OS.isMacOsX()) {
                // default to showing the icons on Mac OS X
                showIcons = true;
            }

            // Remembered so that the shared icons are reset only when the user's answer differs
            // from the starting value.
            boolean oldShowIcons = showIcons;
            InitialOptionsDialog optionsDialog =
                    new InitialOptionsDialog(this, showIcons,
                            defaults.getBooleanProperty("useTooltips", true), /* default */
                            defaults.getBooleanProperty("showLaunchDialog", true)); /* default */

            // The answers are read as soon as setVisible returns, and each one is stored in
            // defaults and logged.
            optionsDialog.setVisible(true);
            userInterface = optionsDialog.getUserInterface();
            // Setting the properties does not write them to disk; they are saved only if
            // startJExpress later reaches defaults.save.
            defaults.setProperty("userInterface", userInterface);
            log.write("user interface: " + userInterface);

            showIcons = optionsDialog.showIconsOption();
            defaults.setBooleanProperty("showIcons", showIcons);
            log.write("show icons: " + showIcons);

            boolean useTooltips = optionsDialog.useToolipsOption();
            defaults.setBooleanProperty("useTooltips", useTooltips);
            log.write("use tooltips: " + useTooltips);

            boolean showLaunchDialog = optionsDialog.showLaunchDialogOption();
            defaults.setBooleanProperty("showLaunchDialog", showLaunchDialog);
            log.write("show launch dialog: " + showLaunchDialog);

            if (showIcons != oldShowIcons) {
                // only update the buttons when the option has changed
                buttonsIcons.setShowIcons(showIcons);
            }
        }
    }

    /**
     * Called from LaunchOkThread, off the event thread. It updates the message and disables the
     * controls on the Swing thread and waits for that, then starts the interface from the calling
     * thread.
     */
    private void startAction() {
        SwingRunner.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                largeMessage.setText("Preparing project...");
                setDialogEnabled(false);
            }
        });

        startJExpress();
    }
    
    /**
     * When the current project cannot be set, the defaults are not saved and the chosen interface
     * is given an empty options filename.
     */
    private void startJExpress() {
        String optionsFilename = "";
        JexProject jexProject = new JexProject();

        if (jexProject.setCurrentProject(recentProjects.getCurrentProject())) {
            optionsFilename = jexProject.getOptionsFilename();

            // Null is turned into an empty string, so the workers and the log always receive a
            // string.
            if (optionsFilename == null) {
                optionsFilename = "";
            }
            
            log.write("starting " + optionsFilename);
        
            // save the current and recent projects
            defaults.setProperty("currentProjectDirectory", jexProject.getCurrentProject());
            // The recent list is saved with the current project included, so the next start shows
            // it in the drop-down.
            defaults.setProperty("recentJexProjects", recentProjects.getListWithCurrentProject());
            defaults.save();
        }
        
        // Wizard is used when nothing is stored. Any other stored value, compared ignoring case,
        // selects the advanced interface.
        String preference = defaults.getProperty("userInterface", "Wizard");
        if (preference.equalsIgnoreCase("Wizard")) {
            WizardSwingWorker swingWorker = new WizardSwingWorker(optionsFilename);
            // The worker's background step creates the semaphore and the interface object; the
            // launch itself happens in done.
            swingWorker.execute();

        } else {
            AdvancedSwingWorker swingWorker = new AdvancedSwingWorker(optionsFilename);
            swingWorker.execute();
        }
    }

    /**
     * Fallback order: the "-lf" name if given, else the platform choice (Native on Mac OS X, Nimbus
     * elsewhere), then the stored "lookAndFeel" with Native as backup, then the library default.
     */
    private void setLookAndFeel() {
        try {
            String defaultLookAndFeel;
            String backupLookAndFeel;
            // Example: on Mac OS X with no -lf argument this tries Native and then Metal; on other
            // systems it tries Nimbus and then Native.
            if (OS.isMacOsX()) {
                defaultLookAndFeel = "Native";
                backupLookAndFeel = "Metal";
            } else {
                defaultLookAndFeel = "Nimbus";
                backupLookAndFeel = "Native";
            }
            if (lookAndFeel != null) {
                defaultLookAndFeel = lookAndFeel;
            }

            LookAndFeel.set(defaultLookAndFeel, backupLookAndFeel);

            log.write("set look and feel: "+defaultLookAndFeel);
        } catch (Exception e) {
            log.write(e.getMessage());

            // try to use the last look and feel
            String lastLaF = defaults.getProperty("lookAndFeel");
            try {
                log.write("default look and feel: "+lastLaF);
                LookAndFeel.set(lastLaF, "Native");
            } catch (Exception e2) {
                log.write(e2.getMessage());

                // just use whatever the default is
                LookAndFeel.set();
            }
        }

        log.write("finisehd setting look and feel");
    }

    /**
     * Run on the Swing thread by LaunchBrowseThread after a browse, so the project state and the
     * combo box both show the new choice.
     */
    private void setAndShowCurrentProject() {
        setCurrentProject();
        showCurrentProject();
    }
    
    /**
     * The combo box is made editable while its list is refilled and the item selected, then locked
     * again so the user can only pick from the list. When no project is known the list is left
     * alone, but the default button is still reset.
     */
    private void showCurrentProject() {
        if (currentProject != null && currentProject.length() > 0) {
            String projectName = getProjectName(currentProject);
            this.projectName.setEditable(true);
            UiLayoutUtilities.update(this.projectName, recentProjects.getProjectNames());
            this.projectName.setSelectedItem(projectName);
            this.projectName.setEditable(false);
            log.write("setting project name to "+projectName);
        }

        setDefaultButton();
    }
    
    /**
     * When no project is known, currentProjectDirectory is read straight from the config/default
     * file under the data directory rather than from the loaded defaults field.
     */
    private void setCurrentProject() {
        File dataDir = new File(DataFiles.getDataDir(), "projects");

        String currentDir = dataDir.getPath();

        if (currentProject != null && currentProject.length() > 0) {
            String projectDir = getProjectDir(currentProject);

            String projectName = getProjectName(currentProject);
            
        } else {
            // see if a current project exists in the default options
            File configDir = new File(DataFiles.getDataDir(), "config");
            File propertiesFile = new File(configDir, "default");
            // A local PropertyList that hides the defaults field inside this branch only.
            PropertyList defaults = new PropertyList();
            defaults.load(propertiesFile.getPath());
            currentProject = defaults.getProperty("currentProjectDirectory");
            
            if (currentProject == null) {
                log.write("no project selected");
            }
        }

        // Only a non-empty path is passed on, so an empty stored value never becomes the recent
        // list's current project.
        if (currentProject != null && currentProject.length() > 0) {
            this.recentProjects.setCurrentProject(currentProject);
        }
    }

    /**
     * Returns currentProject unchanged when it is already known. Otherwise it looks in the
     * defaults under currentProjectDirectory and then currentProjectFilename, and accepts that
     * project only if its options file exists on disk.
     */
    private String getLastProject() {
        String lastProject = currentProject;

        // load the default preferences
        loadDefaults();

        if (lastProject == null || lastProject.length() <= 0) {
            log.write("current project not yet known");
            String prop = "currentProjectDirectory";
            String initialProject = defaults.getProperty(prop, "");
            if (initialProject == null || initialProject.length() <= 0) {
                // Falls back to the second key only when the first one is missing or empty.
                prop = "currentProjectFilename";
                initialProject = defaults.getProperty(prop, "");
            }

            log.write("initial current project: "+initialProject);

            JexProject jexProject = new JexProject();
            jexProject.setCurrentProject(initialProject);

            String currentProjectFilename = jexProject.getOptionsFilename();
            if (currentProjectFilename != null && currentProjectFilename.length() > 0) {
                log.write("last current project file: "+currentProjectFilename);

                File lastProjectFile = new File(currentProjectFilename);
                // Example: if the stored project's options file has been deleted, lastProject
                // stays null and the dialog opens with no current project.
                if (lastProjectFile.exists()) {
                    lastProject = jexProject.getCurrentProject();
                    File currentProjectFileObject = new File(lastProject);

                    // Make this the default directory
                    // when the user browses for a project
                    if (currentProjectFileObject.getParent() != null) {
                        FileSelectionDialog.setDefaultDirectory(currentProjectFileObject.getParent());
                    }
                }
            } else {
                log.write("last current project undefined");
            }
        }

        log.write("current project: "+lastProject);
        return lastProject;
    }
    
    /**
     * Loads the defaults once. Later calls reuse them, but always reapply the stored showIcons
     * value (true when unset) to the shared button icons.
     */
    private void loadDefaults() {
        if (defaults == null) {
            // load defaults so that
            // future windows use the defaults
            // the user has selected

            defaults = new Defaults().load();
        }

        showIcons = defaults.getBooleanProperty("showIcons", true);
        buttonsIcons.setShowIcons(showIcons);
        log.write("show icons: "+showIcons);
    }
    
    /**
     * The steps run in a fixed order: createInfoBox creates the buttons that addListeners and
     * packDialog then use, so both of those must come after it.
     */
    private void createPanel() {
        // Twice the standard margin is used on every side of the content.
        int margin = UiLayoutUtilities.getDefaultMargin()*2;
        EmptyBorder emptyBorder = new EmptyBorder(margin, margin, margin, margin);

        Container panel = getContentPane();
        panel.setLayout(new BorderLayout());

        // layout the contents of the window panel
        welcomePanel = new JPanel();
        welcomePanel.setLayout(new BorderLayout());

        // left Panel
        mainPanel = new JPanel();
        GridBagControl gridBag = new GridBagControl(mainPanel);
        GridBagConstraints constraints = gridBag.getConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;

        // add the logo first
        JPanel logoPanel = createLogoPanel();
        gridBag.add(logoPanel);
        // Leaves an empty cell between the logo and the info box.
        gridBag.addBlankCell();

        // then add the info panel
        Box infoBox = createInfoBox();
        gridBag.add(constraints, infoBox);

        // bordered version
        JPanel borderPanel = new JPanel();
        borderPanel.setLayout(new BorderLayout());
        borderPanel.setBorder(emptyBorder);
        borderPanel.add(mainPanel);
            
        welcomePanel.add(borderPanel);

        addListeners();
        
        panel.add(welcomePanel, BorderLayout.CENTER);
        
        // Sizing is done here, after every component exists, so the equal button sizes take effect
        // before the frame is centred.
        packDialog();

        // Reapplies the current look and feel to every component built above.
        SwingUtilities.updateComponentTreeUI(this);

        // center the panel
        UiLayoutUtilities.centerOnScreen(this);
    }

    /**
     * The first pack gives each button its natural size. Both are then fixed to the larger width
     * and the larger height, and the frame is packed again. Example: New at 70x28 and Open at
     * 80x26 both become 80x28.
     */
    private void packDialog() {
        setResizable(false);
        pack();

        // set the button sizes to be the same
        int height = 0;
        height = getMaxSize(height, openProjectButton.getHeight());
        height = getMaxSize(height, newButton.getHeight());
        int width = 0;
        width = getMaxSize(width, newButton.getWidth());
        width = getMaxSize(width, openProjectButton.getWidth());
        Dimension newSize = new Dimension(width, height);
        setSize(newButton, newSize);
        setSize(openProjectButton, newSize);
        pack();
    }

    /**
     * Keeps the component's current width and fixes only its height.
     */
    private void setSize(JComponent component, int height) {
        setSize(component, new Dimension(component.getWidth(), height));
    }

    /**
     * Minimum, preferred and maximum are set together, which pins the size for any layout that
     * honours one of them.
     */
    private void setSize(JComponent component, Dimension newSize) {
        component.setMinimumSize(newSize);
        component.setPreferredSize(newSize);
        component.setMaximumSize(newSize);
    }

    /**
     * Returns the larger of the two values; when they are equal, size1 is returned.
     */
    private int getMaxSize(int size1, int size2) {
        int newSize = size1;
        if (size2 > newSize) {
            newSize = size2;
        }

        return newSize;
    }

    /**
     * Also stores largeMessage, which run and startAction later set to Preparing project.
     */
    private Box createInfoBox() {
        infoBox = Box.createVerticalBox();
        infoPanel = new JPanel();
        infoPanel.setLayout(new BorderLayout());
        GridBagControl gridControl = new GridBagControl(infoPanel);
        // Left-anchored defaults are used for the project panel row.
        GridBagConstraints constraints = GridBagControl.getDefaultConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        
        gridControl.addVerticalSpace();

        largeMessage = new JLabel("Select a Project", SwingConstants.CENTER);
        Fonts.setFont(largeMessage, Fonts.Big);
        
        gridControl.addCentered(largeMessage);
        gridControl.addVerticalSpace();

        // add the project panel
        gridControl.addCentered(constraints, getProjectPanel());

        gridControl.addVerticalSpace();

        // copyright details
        copyright = new JLabel("Copyright  \u00A9 1997-2013 Example Software", SwingConstants.CENTER);
        Fonts.setFont(copyright, Fonts.Small);
        gridControl.addCentered(copyright);
        rights = new JLabel("", SwingConstants.CENTER);
        Fonts.setFont(rights, Fonts.Small);
        gridControl.addCentered(rights);

        infoBox.add(infoPanel);
        
        return infoBox;
    }

    /**
     * Builds two rows: the caption and project list followed by Browse, then a blank caption with
     * New followed by Open.
     */
    private JPanel getProjectPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        GridBagControl gridControl = new GridBagControl(panel);
        
        log.write("recent projects: "+recentProjects.getProjectNames().toString());

        // project panel
        gridControl.add(labelForTextConstraints, getProjectListPanel());
        gridControl.addHorizontalSpace();
        browseButton = buttonsIcons.getIconTextButton("Browse", "browse-valbeza.png");
        browseButton.setToolTipText(ProjectBrowseHelp);
        gridControl.add(optionConstraints, browseButton);
        gridControl.endRow();
        
        // vertical space
        gridControl.addVerticalSpace();
        
        // project action buttons
        gridControl.add(labelForTextConstraints, getNewButtonPanel());
        gridControl.addHorizontalSpace();
        openProjectButton = buttonsIcons.getIconTextButton("Open", OpenProjectIconName);
        openProjectButton.setToolTipText(OpenProjectHelp);
        // Open is placed with fresh label constraints instead of optionConstraints.
        gridControl.add(GridBagControl.getLabelForTextConstraints(), openProjectButton);
        gridControl.endRow();
        
        return panel;
    }

    private JPanel getProjectListPanel() {
        JPanel panel = new JPanel();
        GridBagControl gridControl = new GridBagControl(panel);
        
        // project panel
        log.write("recent projects: "+recentProjects.getProjectNames().toString());

        projectCaption = new JLabel(ProjectCaption, SwingConstants.CENTER);
        projectCaption.setToolTipText(ProjectNameHelp);
        gridControl.add(labelForTextConstraints, projectCaption);
        // Cast to Vector for the JComboBox constructor, so getProjectNames must return a Vector or
        // this line throws ClassCastException.
        projectName = new JComboBox((Vector) recentProjects.getProjectNames());
        projectName.setName("ProjectName");
        projectName.setEditable(false);
        projectName.setToolTipText(ProjectNameHelp);
        gridControl.add(GridBagControl.getTextConstraints(), projectName);
        gridControl.endRow();
        
        return panel;
    }

    private JPanel getNewButtonPanel() {
        JPanel panel = new JPanel();
        GridBagControl gridControl = new GridBagControl(panel);

        // just use blanks in place of the caption
        String blankCaption = "";
        // The blank caption is the caption's length plus three: Project: has 8 characters, so 11
        // spaces take the caption's place in this row.
        int length = ProjectCaption.length() + 3;
        for (int i = 0; i < length; i++) {
            blankCaption += " ";
        }

        gridControl.add(labelForTextConstraints, new JLabel(blankCaption.toString()));
        newButton = buttonsIcons.getIconTextButton("New", NewProjectIconName);
        newButton.setToolTipText(NewProjectHelp);
        gridControl.add(optionConstraints, newButton);
        gridControl.endRow();

        return panel;
    }

    private JPanel createLogoPanel() {
        logoPanel = new JPanel();
        logoPanel.setLayout(new BorderLayout());

        // the struts keep the panel at least the size of the logo
        ImageIcon logoIcon = buttonsIcons.getIcon("jexlogo-West.png");
        // When no icon is found, the panel stays empty but still gets its bevel.
        if (logoIcon != null) {
            JLabel logoLabel = new JLabel(logoIcon);

            logoPanel.add(logoLabel, BorderLayout.CENTER);

            logoPanel.add(Box.createHorizontalStrut(logoIcon.getIconWidth()), BorderLayout.NORTH);
            logoPanel.add(Box.createVerticalStrut(logoIcon.getIconHeight()), BorderLayout.WEST);
        }

        // add a double bevel around the logo
        return UiLayoutUtilities.addDoubleBevel(logoPanel, 1);
    }
    
    /**
     * A single listener serves all three buttons and tells them apart by the event source.
     */
    private void addListeners() {
        LaunchDialogAction launchDialogAction = new LaunchDialogAction();
        browseButton.addActionListener(launchDialogAction);
        openProjectButton.addActionListener(launchDialogAction);
        newButton.addActionListener(launchDialogAction);

        addWindowListener(new LaunchDialogWindow());
    }

    /**
     * Checks and launches on a separate thread, leaving the event thread free while the project is
     * resolved.
     */
    private void launchButtonClicked(Object object, int projectIndex) {
        LaunchOkThread launchThread = new LaunchOkThread(object, projectIndex);
        launchThread.start();
    }
    
    private void browseButtonClicked() {
        LaunchBrowseThread browseThread = new LaunchBrowseThread();
        browseThread.start();
    }

    /**
     * Runs on the event thread from the listener, and the new project dialog's answer is read as
     * soon as setVisible returns. On success the new options file becomes the current project and
     * is launched as if Open had been pressed; in every other case the controls are enabled again.
     */
    private void newButtonClicked() {
        NewProjectDialog newProjectDialog = new NewProjectDialog(this, showIcons, getDefaultProjectDir());

        newProjectDialog.setVisible(true);
        
        if (newProjectDialog.isOk()) {
            File optionsFile = newProjectDialog.getNewProjectOptions();
            if (optionsFile.exists()) {
                currentProject = optionsFile.getPath();
                recentProjects.setCurrentProject(currentProject);
                showCurrentProject();
                
                // Passes the selection that showCurrentProject has just made, so LaunchOkThread
                // turns that name back into a path.
                launchButtonClicked(projectName.getSelectedItem(), projectName.getSelectedIndex());
                
            } else {
                setDialogEnabled(true);
            }
        } else {
            setDialogEnabled(true);
        }
    }

    /**
     * The close box ends the process with exit code 0, after setting ok to true.
     */
    private void closeLaunchDialog() {
        // the close box exits JExpress entirely
        ok = true;
        log.write("closed JExpress through close box");
        exitOk();
    }
    
    /**
     * Removes a leftover semaphore file before disposing the frame and ending the JVM with the
     * given code.
     */
    private void exit(int exitCode) {
        setVisible(false);
        if (semaphore != null && semaphore.exists()) {
            semaphore.delete();
        }
        dispose();
        System.exit(exitCode);
    }

    private void exitOk() {
        exit(0);
    }

    private void errorExit(String message) {
        try {
            log.write(message);

            // If the popup throws a runtime exception, a plain AWT notice without icons shows the
            // message instead.
            Popup.noteError(message);

        } catch (RuntimeException e) {
            UserNotices userNotices = new UserNotices();
            userNotices.setShowIcons(false);
            userNotices.awtNoteError(message);
        }

        // Set before exit, although System.exit inside exit ends the process.
        ok = false;

        exit(-1);
    }

    private void paintNow() {
        UiLayoutUtilities.paintNow(mainPanel);
    }

    /**
     * The steps run in a fixed order: arguments are parsed before the look and feel is set, so -lf
     * takes effect, and defaults are loaded before getLastProject and RecentProjects read them.
     */
    private void init() {
        // make the window minimized icon
        // the same as the main frame icon
        Interaction.setMinimizedIcon(this);

        // placeholder panel used only to get default constraints
        JPanel bogus = new JPanel();
        GridBagControl gridBag = new GridBagControl(bogus);

        // Label constraints come from the static defaults, anchored left.
        labelForTextConstraints = GridBagControl.getDefaultConstraints();
        labelForTextConstraints.anchor = GridBagConstraints.WEST;

        // Option constraints come from a GridBagControl instance, centred.
        optionConstraints = gridBag.getConstraints();
        optionConstraints.anchor = GridBagConstraints.CENTER;

        // parse the command line
        if (programArgs.length > 0) {
            parseArgs(programArgs);
        }

        // load defaults early
        loadDefaults();

        // make sure the VM level is new enough
        String vmLevel = System.getProperty("java.version");
        // This is a plain string comparison. 1.4.2 sorts before 1.5 and fails, while 1.8.0 and 11
        // pass because their second character compares higher than the dot.
        if (vmLevel.compareTo("1.5") < 0) {
            try {
                Popup.note("You are using JVM "+vmLevel+". JExpress requires 1.5 or later.");
            } catch (RuntimeException e) {
                String error = "You are using JVM "+vmLevel+". JExpress requires 1.5 or later.";
                UserNotices userNotices = new UserNotices();
                userNotices.setShowIcons(false);
                userNotices.awtNoteError(error);
            }

            // Makes createDialog and launchOk report failure.
            ok = false;

        } else {
            currentProject = getLastProject();

            // setup how projects are shown in the dialog
            recentProjects = new RecentProjects(currentProject, defaults);
        }
        
        // setup current project information
        setCurrentProject();

        setLookAndFeel();
    }

    /**
     * Waits for the change to finish on the Swing thread, so a caller on a worker thread knows the
     * controls are in their new state when this returns.
     */
    private void setDialogEnabled(boolean enabled) {
        // Carries the flag into the runnable as a field.
        class DialogEnabler implements Runnable {
            boolean enableFields;

            public DialogEnabler(boolean enableFields) {
                this.enableFields = enableFields;
            }

            @Override
            public void run() {
                browseButton.setEnabled(enableFields);
                projectName.setEnabled(enableFields);
                openProjectButton.setEnabled(enableFields);
                newButton.setEnabled(enableFields);
            }
        };

        SwingRunner.invokeAndWait(new DialogEnabler(enabled));
    }

    private String getProjectPathname(String projectName) {
        return recentProjects.getProjectPathname(projectName);
    }
    
    private String getProjectDir(String projectName) {
        return RecentProjects.getProjectDir(projectName);
    }
    
    private String getProjectName(String projectDir) {
        return recentProjects.getProjectName(projectDir);    
    }
    
    /**
     * Prefers the parent folder of the selected project's path when that path exists, then the
     * projects folder under the data directory, then the working directory. Example: a selected
     * project at /work/app gives /work.
     */
    private File getDefaultProjectDir() {
        File defaultDir = null;

        String optionsFilename = null;
        String selectedProjectName = (String)projectName.getSelectedItem();
        if (selectedProjectName != null) {
            optionsFilename = recentProjects.getProjectPathname(selectedProjectName);
        }
        log.write("selected project: "+optionsFilename);

        if (optionsFilename != null && optionsFilename.length() > 0) {
            File projectFile = new File(optionsFilename);
            log.write("project parent: "+projectFile.getParent());
            if (projectFile != null && projectFile.exists() && projectFile.getParent() != null) {
                defaultDir = new File(projectFile.getParent());
            }
        }

        if (defaultDir == null) {
            defaultDir = new File(DataFiles.getDataDir(), "projects");
            if (!defaultDir.exists()) {
                defaultDir = new File(System.getProperty("user.dir"));
            }
        }

        log.write("default directory: "+defaultDir);

        return defaultDir;
    }

    /**
     * Only -lf followed by a value is understood; a trailing -lf with no value, or any other
     * argument, is reported. Example: -lf Metal x sets lookAndFeel to Metal and then reports x,
     * which is skipped unless this is an unattended build.
     */
    private boolean parseArgs(String[] args) {
        boolean ok = true;
        
        // assume there is at least one argument
        log.write("arguments passed: "+args.length);

        int argCount = 0;

        String arg = args[argCount];

        while (argCount < args.length && ok) {
            arg = args[argCount];
            log.write("nextArg: "+arg);

            // The bound check makes sure a value follows -lf before it is taken, and the
            // pre-increment skips over that value.
            if (arg.equalsIgnoreCase("-lf") && argCount+1 < args.length) {
                lookAndFeel = args[++argCount];
                log.write("lookAndFeel: "+lookAndFeel);
            } else {
                if (unattendedBuild) {
                    ok = false;
                    logStartupError("Invalid command line argument: " + arg);
                    logStartupError("Project name must be passed before other arguments");
                } else {
                    log.write("Invalid command line argument: " + arg);
                    log.write("Project name must be passed before other arguments");
                    String error = "Invalid command line argument: " + arg + " will be ignored.";

                    UserNotices userNotices = new UserNotices();
                    userNotices.setShowIcons(false);
                    userNotices.awtNoteError(error);
                }
            }

            // Advances past the argument just handled, whether it was valid or not.
            argCount++;
        }

        return ok;
    }

    /**
     * Enter triggers Open when a project is known and New otherwise, and that button also takes
     * the focus.
     */
    private void setDefaultButton() {
        if (currentProject != null && currentProject.length() > 0) {
            getRootPane().setDefaultButton(openProjectButton);
            openProjectButton.requestFocusInWindow();
            
        } else {
            getRootPane().setDefaultButton(newButton);
            newButton.requestFocusInWindow();
        }
    }
    
    /**
     * Overwrites ok with whether the file now exists, so a failure here leaves ok false even after
     * a good start.
     */
    private void createSemaphore() {
        // the hide timer waits until this file is removed
        semaphore = new File(TempFiles.getDefaultDirectory(), "jexwait.sem");
        try {
            FileSystem.createEmptyFile(semaphore);
            ok = semaphore.exists();
        } catch (Exception e) {
            ok = false;
        }
    }

    private void startExitTimer() {
        startExitTimer(null);
    }

    /**
     * Schedules a single run of ExitTimer after 7000 ms on a new timer thread.
     */
    private void startExitTimer(Container parent) {
        final int ExitTime = (int)(SecsToExit * OneSecond);

        exitTimer = new Timer();
        // exit timer
        exitTimer.schedule(new ExitTimer(parent), ExitTime);
    }

    /**
     * Checks every 1000 ms, starting after the first 1000 ms, until the semaphore file is gone.
     */
    private void startHideTimer() {
        final int HideTime = (int)(SecsToHide * OneSecond);
        
        hideTimer = new Timer();
        // hide timer
        hideTimer.schedule(new HideTimer(), HideTime, HideTime);
    }

    /**
     * Hides the outermost container above the given parent, if there is one, and then exits with
     * code 0.
     */
    private class ExitTimer extends TimerTask {
        Container parent = null;

        public ExitTimer() { }

        public ExitTimer(Container parent) {
            this.parent = parent;
        }

        @Override
        public synchronized void run() {
            if (parent != null) {
                // Walks up to the top-level container, so the whole window is hidden rather than
                // one inner panel.
                while (parent.getParent() != null) {
                    parent = parent.getParent();
                }

                parent.hide();
            }

            exitOk();
        }
    }

    /**
     * Runs on the timer thread. Once the semaphore is gone it hides this frame and cancels its own
     * timer, so the polling stops.
     */
    private class HideTimer extends TimerTask {
        @Override
        public synchronized void run() {
            if (!semaphore.exists()) {
                hide();
                hideTimer.cancel();
            }
        }
    }


    /**
     * Only windowClosing does anything; the other methods are required by WindowListener.
     */
    private class LaunchDialogWindow implements WindowListener {
        @Override
        public void windowActivated(WindowEvent event) { }
        @Override
        public void windowDeactivated(WindowEvent event) { }
        @Override
        public void windowClosed(WindowEvent event) { }
        @Override
        public void windowIconified(WindowEvent event) { }
        @Override
        public void windowDeiconified(WindowEvent event) { }
        @Override
        public void windowOpened(WindowEvent event) { }

        @Override
        public void windowClosing(WindowEvent event) {
            // Reacts only to closing events coming from this frame.
            if (event.getSource() == LaunchDialog.this) {
                closeLaunchDialog();
            }
        }
    }

    /**
     * Each branch disables the controls before starting its action, so a second click cannot start
     * the same work twice.
     */
    private class LaunchDialogAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();

            if (object == openProjectButton) {
                // open up the selected jex file
                setDefaultButton();
                
                // disable the dialog so we can't launch twice
                setDialogEnabled(false);
                            
                launchButtonClicked(projectName.getSelectedItem(), projectName.getSelectedIndex());
                 
            } else if (object == browseButton) {
                // lookup another jex file to open

                setDialogEnabled(false);

                browseButtonClicked();
                
            } else if (object == newButton) {
                // create a new project

                setDialogEnabled(false);

                newButtonClicked();
            }
        }
    }

    /**
     * Runs the file chooser off the event thread. Whatever the result, the controls are enabled
     * again at the end.
     */
    private class LaunchBrowseThread extends Thread {
        @Override
        public synchronized void run() {
            FileSelectionDialog dialog = new FileSelectionDialog();

            String[] extensions = new String[1];
            extensions[0] = "jex";
            ExtensionFileFilter fileFilter = new ExtensionFileFilter(extensions, "JExpress projects");
            dialog.setFileFilter(fileFilter);

            String title = "Select a JExpress project";
            dialog.setPrompt(title);

            // The chooser starts in the parent of the default project directory, one level above
            // it.
            File defaultDir = getDefaultProjectDir();
            if (defaultDir.getParent() != null) {
                FileSelectionDialog.setDefaultDirectory(defaultDir.getParent());
            }

            File findOptions = dialog.getSelection();

            if (findOptions == null) {
                log.write("no project selected");
            } else {
                boolean gotProjectName = false;
                JexProject selectedProject = new JexProject();

                // The choice is accepted only if JexProject takes the path and the project's
                // options file exists as a regular file; otherwise an error notice is shown.
                if (selectedProject.setCurrentProject(findOptions.getPath())) {
                    // is the specified project directory
                    // really a JExpress project?

                    File optionsFile = new File(selectedProject.getOptionsFilename());
                    if (optionsFile.exists() && optionsFile.isFile()) {
                        gotProjectName = true;
                        currentProject = selectedProject.getCurrentProject();
                        log.write("selected project name after browsing: "+currentProject);
                
                        // The recent list is updated before the Swing thread refreshes the
                        // display, so the combo box refill includes the new project.
                        recentProjects.setCurrentProject(currentProject);
                        SwingRunner.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                setAndShowCurrentProject();
                            }
                        });
                    }
                }
                
                if (!gotProjectName) {
                    UserNotices userNotices = new UserNotices();
                    userNotices.setShowIcons(false);
                    userNotices.noteError("You must select a JExpress project directory which contains options.jex");
                }
            }
            
            setDialogEnabled(true);
        }
    }

    /**
     * Resolves the chosen project on its own thread and starts it if it exists; otherwise it shows
     * a hint and enables the controls again.
     */
    private class LaunchOkThread extends Thread {
        Object object;
        int projectIndex;
        
        public LaunchOkThread(Object object, int projectIndex) {
            this.object = object;
            this.projectIndex = projectIndex;
        }

        @Override
        public synchronized void run() {
            File projectDir = null;

            log.write("project index: "+projectIndex);
            String project;
            
            // An index below zero means nothing is selected in the list.
            if (projectIndex < 0) {
                // no entry is selected in the projects list
                // so use the current project
                project = recentProjects.getCurrentProject();
                log.write("current project: "+project);
                
            } else {
                // use the project selected from the list

                String selectedProjectName = (String)projectName.getSelectedItem();
                
                log.write("selection: "+selectedProjectName);
                
                project = recentProjects.getProjectPathname(selectedProjectName);

                log.write("new project: "+project);
            }

            if (project != null) {
                projectDir = new File(project);
            }

            // The project must be an existing directory. If it is missing, a hint is shown and the
            // controls are enabled instead of launching.
            if (projectDir != null && projectDir.isDirectory() && projectDir.exists()) {
                // start the last selected project
                recentProjects.setCurrentProject(projectDir.getPath());
                startAction();
                
            } else {
                // go ahead and activate the buttons if the project's not there
                Popup.note("Either click the 'New' button to start a new project or use the 'Browse' button to select an existing project.");
                setDialogEnabled(true);
            }
        }
    }

    /**
     * doInBackground creates the semaphore and sets up the advanced interface; done then launches
     * it with the loaded defaults. A false launch result ends the process through errorExit.
     */
    private class AdvancedSwingWorker extends SwingWorker {
        JExpressAdvanced advanced;
        String optionsFilename;

        public AdvancedSwingWorker(String optionsFilename) {
            this.optionsFilename = optionsFilename;
        }

        @Override
        public Object doInBackground() {
            createSemaphore();
            advanced = new JExpressAdvanced();
            advanced.setUnattendedBuild(unattendedBuild);
            advanced.setBuildDir(buildDir);
            advanced.setBaseDir(baseDir);
            advanced.setSemaphore(semaphore);
            advanced.setPopupWindow(popupWindow);

            // The returned object carries no data; only the side effects matter.
            return new Object();
        }

        @Override
        public void done() {
            log.write("options filename: "+optionsFilename);
            log.write("defaults initialized: "+(defaults != null));

            // use advanced interface
            boolean started = advanced.launch(optionsFilename, defaults);
            log.write("started advanced interface: "+started);
            if (started) {
                startHideTimer();

            } else {
                errorExit("Unexpected error launching JExpress with the advanced interface.");
            }
        }
    }

    /**
     * Follows the same steps as the advanced worker, but hands the wizard only the semaphore and
     * the popup window.
     */
    private class WizardSwingWorker extends SwingWorker {
        JExpressWizard wizard;
        String optionsFilename;

        public WizardSwingWorker(String optionsFilename) {
            this.optionsFilename = optionsFilename;
        }

        @Override
        public Object doInBackground() {
            createSemaphore();
            wizard = new JExpressWizard();
            wizard.setSemaphore(semaphore);
            wizard.setPopupWindow(popupWindow);
            return new Object();
        }

        @Override
        public void done() {
            // use wizard interface
            boolean started = wizard.launch(optionsFilename, defaults);
            log.write("started wizard: "+started);
            if (started) {
                startHideTimer();

            } else {
                errorExit("Unexpected error launching JExpress with the wizard interface.");
            }
        }
    }

    /**
     * Writes the message, prefixed with Error:, to the shared error log, this class's log and
     * standard error.
     */
    private void logStartupError(String error) {
        ErrorLog.getLog().write("Error: "+error);
        log.write("Error: "+error);
        System.err.println("Error: "+error);
    }
 }
