/*
 * Builds the builder's menu bar and carries out each menu command against the shared Interaction
 * and its build object. createMenuBar creates every item and fills the recent-projects submenu. It
 * then calls addListeners, which wires one MenuBarActionListener and one MenuBarItemListener; both
 * dispatch on the event source to the private action methods. Commands that replace the project
 * first go through saveCurrentProject, which saves the current settings and may ask whether to
 * continue if saving fails. Opening runs through two Swinger subclasses in turn: OpenSwinger lets
 * the user pick an options file, then OpenProjectSwinger loads it and records it in the recent
 * menu.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.runtime.Exec;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UiPopups;
import com.valbeza.ui.UserNotices;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.ToolTipManager;

public class MenuBar implements HelpUrls, JExpressConstants {

//==========[ fields ]=====================================

    Interaction interaction;

    // file menu
    JMenuItem newMenuItem;
    JMenuItem openMenuItem;
    JMenuItem saveMenuItem;
    JMenuItem saveAsMenuItem;
    /**
     * Submenu of previously used projects. Each child item is named with its project name, which
     * addToRecentMenu uses to skip duplicates and openRecentProject uses to look up the pathname.
     */
    JMenu     recentMenu;
    JMenuItem quitMenuItem;
    JMenuItem exitMenuItem;

    // options menu
    JCheckBoxMenuItem toolTipsMenuItem;
    /**
     * Initial check states come from Interaction: icons from showIcons(), tooltips and the launch
     * dialog from the defaults. The launch dialog defaults to true when unset.
     */
    JCheckBoxMenuItem showIconsMenuItem;
    JCheckBoxMenuItem showLaunchDialogMenuItem;
    JMenuItem         interfaceMenuItem;

    // update menu
    JMenuItem         proxyMenuItem;
    JMenuItem         updateMenuItem;
    JMenuItem         showChangesMenuItem;

    // help menu
    JMenuItem helpContentsMenuItem;
    JMenuItem helpOnPanelMenuItem;
    JMenuItem helpWebSiteMenuItem;
    JMenuItem helpCustomApiMenuItem;
    JMenuItem helpTutorialsMenuItem;
    JMenuItem helpKnowledgeBaseMenuItem;
    JMenuItem helpContactUsMenuItem;
    JMenuItem aboutMenuItem;

    // buy menu
    JMenuItem buyMenuItem;
    JMenuItem pricesMenuItem;

//==========[ constructors ]===============================

    public MenuBar(Interaction interaction){
        // The menus are not built here. createMenuBar must be called before any other method,
        // since every item field stays null until then.
        this.interaction = interaction;
    }

//==========[ public batch ]===============================

    /**
     *  Creates menus.
     */
    public JMenuBar createMenuBar() {
        JMenu menu;

        // create the menu bar
        JMenuBar menuBar = new JMenuBar();

        // create the menus and add them to the menu bar

        //----------------------
        // File Menu
        //----------------------
        menu = new JMenu("File");
        menu.setMnemonic('f');

        newMenuItem = new JMenuItem("New");
        newMenuItem.setMnemonic('n');
        menu.add(newMenuItem);

        openMenuItem = new JMenuItem("Open...");
        openMenuItem.setMnemonic('o');
        menu.add(openMenuItem);

        recentMenu = new JMenu("Recent projects");
        recentMenu.setMnemonic('r');
        menu.add(recentMenu);
        // Needs recentMenu to exist already, and fills it before the Save items are added below
        // it.
        setRecentProjects();

        menu.addSeparator();

        saveMenuItem = new JMenuItem("Save");
        saveMenuItem.setMnemonic('s');
        menu.add(saveMenuItem);

        saveAsMenuItem = new JMenuItem("Save as...");
        saveAsMenuItem.setMnemonic('a');
        menu.add(saveAsMenuItem);

        menu.addSeparator();

        quitMenuItem = new JMenuItem("Quit without saving");
        quitMenuItem.setMnemonic('q');
        menu.add(quitMenuItem);

        exitMenuItem = new JMenuItem("Exit");
        exitMenuItem.setMnemonic('x');
        menu.add(exitMenuItem);

        menuBar.add(menu);


        //----------------------
        // Options Menu
        //----------------------
        menu = new JMenu("Options");
        menu.setMnemonic('o');

        showIconsMenuItem = new JCheckBoxMenuItem("Show icons on buttons",
                                                  interaction.showIcons());
        showIconsMenuItem.setMnemonic('i');
        menu.add(showIconsMenuItem);

        toolTipsMenuItem = new JCheckBoxMenuItem("Display tooltips when hovering over fields",
                                                 interaction.defaults.getBooleanProperty("useTooltips"));
        toolTipsMenuItem.setMnemonic('t');
        menu.add(toolTipsMenuItem);

        showLaunchDialogMenuItem = new JCheckBoxMenuItem("Ask for project on startup",
                                                 interaction.defaults.getBooleanProperty("showLaunchDialog", true));
        showLaunchDialogMenuItem.setMnemonic('l');
        menu.add(showLaunchDialogMenuItem);

        menu.addSeparator();

        // The label names the other interface: a wizard-version session offers Advanced, and any
        // other session offers Wizard.
        String OTHER_VERSION = "Wizard";
        if (interaction.isWizardVersion()) {
            OTHER_VERSION = "Advanced";
        }
        interfaceMenuItem = new JMenuItem("Switch to the " + OTHER_VERSION + " user interface");
        interfaceMenuItem.setMnemonic('s');
        menu.add(interfaceMenuItem);

        menuBar.add(menu);


        //----------------------
        // Update menu
        //----------------------
        menu = new JMenu("Update");
        menu.setMnemonic('u');

        updateMenuItem = new JMenuItem("Stop JExpress and Update it now...");
        updateMenuItem.setMnemonic('u');
        menu.add(updateMenuItem);

        showChangesMenuItem = new JMenuItem("Show change log...");
        showChangesMenuItem.setMnemonic('c');
        menu.add(showChangesMenuItem);

        menu.addSeparator();

        proxyMenuItem = new JMenuItem("Change proxy settings...");
        proxyMenuItem.setMnemonic('p');
        menu.add(proxyMenuItem);

        menuBar.add(menu);


        //----------------------
        // Help Menu
        //----------------------
        menu = new JMenu("Help");
        menu.setMnemonic('h');

        helpContentsMenuItem = new JMenuItem("Manual...");
        helpContentsMenuItem.setMnemonic('c');
        menu.add(helpContentsMenuItem);

        helpOnPanelMenuItem = new JMenuItem("Help on current panel...");
        helpOnPanelMenuItem.setMnemonic('p');
        menu.add(helpOnPanelMenuItem);

        helpTutorialsMenuItem = new JMenuItem("Tutorials...");
        helpTutorialsMenuItem.setMnemonic('t');
        menu.add(helpTutorialsMenuItem);

        menu.addSeparator();

        helpCustomApiMenuItem = new JMenuItem("API to customize your installers...");
        helpCustomApiMenuItem.setMnemonic('a');
        // The item is always created and gets a listener in addListeners, but it appears in the
        // menu only for the advanced version.
        if (interaction.isAdvancedVersion()) {
            menu.add(helpCustomApiMenuItem);
        }

        menu.addSeparator();

        helpContactUsMenuItem = new JMenuItem("Talk to us...");
        helpContactUsMenuItem.setMnemonic('u');
        menu.add(helpContactUsMenuItem);

        helpKnowledgeBaseMenuItem = new JMenuItem("Review Vendorco's knowledge base...");
        helpKnowledgeBaseMenuItem.setMnemonic('k');
        menu.add(helpKnowledgeBaseMenuItem);

        helpWebSiteMenuItem = new JMenuItem("Search Vendorco's web site...");
        helpWebSiteMenuItem.setMnemonic('w');
        menu.add(helpWebSiteMenuItem);

        menu.addSeparator();

        aboutMenuItem = new JMenuItem("About...");
        aboutMenuItem.setMnemonic('a');
        menu.add(aboutMenuItem);

        menuBar.add(menu);


        //----------------------
        // Buy Menu
        //----------------------
        menu = new JMenu("Buy now");
        menu.setMnemonic('b');

        buyMenuItem = new JMenuItem("Purchase from our authorized reseller...");
        buyMenuItem.setMnemonic('p');
        menu.add(buyMenuItem);

        pricesMenuItem = new JMenuItem("View current prices...");
        pricesMenuItem.setMnemonic('v');
        menu.add(pricesMenuItem);

        menuBar.add(menu);

        // Must run last, after every item field is assigned; earlier, addListeners would call
        // addActionListener on null fields.
        addListeners();

        return menuBar;

    } // createMenuBar

    /**
     * These three read the current check-box states and require createMenuBar to have run first.
     */
    protected boolean isToolTipsSelected() {
        return toolTipsMenuItem.isSelected();
    }

    protected boolean isShowIconsSelected() {
        return showIconsMenuItem.isSelected();
    }

    protected boolean isShowLaunchDialogSelected() {
        return showLaunchDialogMenuItem.isSelected();
    }

//==========[ private batch ]=======================================

    protected void disableNewOpenMenus() {
        // Only New and Open are disabled; recent-project items stay active.
        newMenuItem.setEnabled(false);
        openMenuItem.setEnabled(false);
    }

    /**
     * Unlike saveCurrentProject, this does not consult okToSaveSettings or ask about a failed
     * save. After saving it adds the current project to the recent menu.
     */
    protected void saveAction() {
        // save all platform properties
        interaction.saveAllPlatforms();

        interaction.saveProject();

        addToRecentMenu(interaction.getCurrentProject());
    }

    private void addToRecentMenu(String filename) {
        String project = null;

        if (filename != null && filename.length() > 0) {
            project = interaction.getProjectName(filename);
        }

        // A null or empty filename, or one for which getProjectName yields nothing, adds no item.
        if (project != null && project.length() > 0) {
            boolean found = false;
            int i = 0;
            int count = recentMenu.getItemCount();
            // Linear search by component name that stops at the first match. With items demo and
            // sample, saving demo again matches at index 0 and nothing is added.
            while (i < count && !found) {
                JMenuItem menu = recentMenu.getItem(i);
                found = project.equals(menu.getName());
                i++;
            }

            // if we haven't already recorded the project, record it
            if (!found) {
                JMenuItem menuItem = new JMenuItem(project);
                // Each added item gets its own listener instance, but it dispatches through the
                // same handler and ends in openRecentProject.
                menuItem.addActionListener(new MenuBarActionListener());
                menuItem.setName(project);
                recentMenu.add(menuItem);
                // Enabling is needed because setRecentProjects leaves the submenu disabled when it
                // started empty.
                recentMenu.setEnabled(true);
            }
        }
    }

    private void setRecentProjects() {
        // by default disable the recent projects menu
        recentMenu.setEnabled(false);
        // if we have recent projects get ready to enable the recent projects menu
        if (interaction.getProjectNames() != null) {
            // Only entries whose project name is non-blank after trimming become items, so the
            // submenu is enabled only if at least one item was added. For example, two files where
            // one maps to an empty name give one enabled item.
            List projectNames = interaction.getProjectNames();
            if (projectNames.size() > 0) {
                // one ActionListener for all of the project menu items
                MenuBarActionListener listener = new MenuBarActionListener();
                Iterator it = projectNames.listIterator();
                while (it.hasNext()) {
                    String filename = (String)it.next();
                    String project = interaction.getProjectName(filename);
                    if (project != null && project.trim().length() > 0) {
                        JMenuItem menuItem = new JMenuItem(project);
                        menuItem.setName(project);
                        menuItem.addActionListener(listener);
                        recentMenu.add(menuItem);
                        recentMenu.setEnabled(true);
                    }
                }
            }
        }
    }

    private void helpContentsAction() {
        interaction.showLocalUrl("Manual/index.html");
    }

    private void helpOnPanelAction() {
        interaction.provideHelp();
    }

    private void helpWebSiteAction() {
        interaction.showRemoteUrl("http://vendor.example/search/");
    }

    private void helpTutorialsAction() {
        interaction.showLocalUrl("Manual/howto/index.html");
    }

    private void helpCustomApiAction() {
        interaction.showLocalUrl("Manual/custom/customapi.html");
    }

    private void helpKnowledgeBaseAction() {
        interaction.showRemoteUrl("http://vendor.example/jexpress/kbase/");
    }

    private void helpContactUsAction() {
        interaction.showRemoteUrl("http://vendor.example/comment/");
    }

    private void aboutAction() {
        interaction.showAboutBox();
    }

    private void quitAction() {
        interaction.quit();
    }

    private void exitAction() {
        interaction.exit();
    }

    private void newAction() {
        // If saving fails and the user declines to continue, nothing happens.
        if (saveCurrentProject("Unable to save current settings. Start new project anyway?")) {
            // we are able to save so start a new project

            // obtain the directory for creating the new project
            File defaultDir = getDefaultProjectDir();

            NewProjectDialog dialog =
              new NewProjectDialog(interaction, interaction.showIcons(), defaultDir);

            // Panels are disabled while the dialog is shown and re-enabled afterwards, whether or
            // not the user confirms.
            interaction.setEnabledPanels(false);
            dialog.setVisible(true);

            if (dialog.isOk()) {
                File options = dialog.getNewProjectOptions();
                // Nothing changes unless the dialog produced an options file that exists.
                if (options.exists()) {

                    // save the build file name so we can update the project name in the options
                    String filename = options.getPath();

                    // getDefaultOptions runs before the build is pointed at the new file; its
                    // return value is not used here.
                    interaction.getBuild().getDefaultOptions();

                    // get the new options
                    interaction.getBuild().setOptionsFilename(filename);

                    // show the application name entered in the dialog
                    UiLayoutUtilities.update(interaction.packageName, dialog.getApplicationName());

                    // set the title to be the new project
                    interaction.setProjectTitle();

                }
            }
            interaction.setEnabledPanels(true);
        }
    }

    private void openAction() {
        // The save check runs first; the open itself happens in OpenSwinger.
        if (saveCurrentProject("Unable to save current settings. Open another project anyway?")) {
            // we were able to save the project so do the open
            OpenSwinger swinger = new OpenSwinger();
            swinger.execute();
        }
    }

    private void openRecentProject(JMenuItem menu) {
        // getComponent returns the item itself, so this reads the project name set on the item
        // when it was added. getProjectPathname maps that name back to the options file path.
        String display = menu.getComponent().getName();
        String project = interaction.getProjectPathname(display);

        // The build is repointed only after saveCurrentProject allows it. OpenProjectSwinger then
        // loads the project without showing a file chooser.
        if (saveCurrentProject("Unable to save current project. Open another project anyway?")) {
            // we were able to save the project so do the open
            interaction.getBuild().setOptionsFilename(project);
            OpenProjectSwinger swinger = new OpenProjectSwinger();
            swinger.execute();
        }
    }

    /**
     * The current project is not saved first. The dialog gets the default directory, the package
     * name and the current project path, and the build is repointed only when the dialog returns
     * an existing options file.
     */
    private void saveAsAction() {
        // obtain the directory for saving the project
        File defaultDir = getDefaultProjectDir();
        // obtain the current project
        JexProject project = new JexProject();
        project.setCurrentProject(interaction.getBuild().getOptionsFilename());
        String currentProject = project.getCurrentProject();
        Interaction.log("current project: " + currentProject);

        SaveAsDialog dialog = new SaveAsDialog(interaction, interaction.showIcons(), defaultDir,
                                               interaction.packageName.getText(), currentProject);

        dialog.setVisible(true);

        if (dialog.isOk()) {
            File options = dialog.getProjectOptions();
            if (options.exists()) {

                // save the build file name so we can update the project name in the options
                String filename = options.getPath();

                // get the new options
                interaction.getBuild().setOptionsFilename(filename);
                Interaction.log("project saved as: " + filename);

                // set the title to be the new project
                interaction.setProjectTitle();
            }
        }
    }

    private void switchUserInterface() {
        interaction.switchUserInterface();
    }

    private void changeProxySettings() {
        new ChangeProxySettings(interaction).execute();
    }

    private void launchUpdater() {
        // With active updates, the updater command starts without waiting and the builder exits;
        // any exception while starting leaves the builder running and shows a note. Without active
        // updates, only a reorder note is shown: the enterprise page when the license name is
        // Enterprise, the standard page otherwise.
        if (interaction.updatesActive()) {
            String updater = LaunchUpdater.getCommand();
            try {
                Exec.startAppWithoutWaiting(updater);
                interaction.exit();
            }
            catch(Exception e) {
                UiPopups.note(new String[]{"Unable to launch JExpress Updater."});
            }
        }
        else {
            String url = "http://vendor.example/jexpress/reorder_standard/";
            String edition = Interaction.getLicenseName();
            if(edition.equals("Enterprise")) {
                url = "http://vendor.example/jexpress/reorder_enterprise/";
            }
            Popup.note("Your JExpress updates have expired. Please order 1 year of updates from: " + url);
        }
    }

    private void showLatestChages() {
        String url = "http://vendor.example/jexpress/changes/";
        interaction.showRemoteUrl(url);
    }
    private void buyJExpress() {
        String url = "http://vendor.example/jexpress/order_standard/";
        // An unregistered user gets the order page. A registered user gets the standard reorder
        // page for a Standard license and the enterprise one for any other license name.
        if (!Interaction.needsToRegister()) {
            if (Interaction.getLicenseName().equals("Standard")) {
                url = "http://vendor.example/jexpress/reorder_standard/";
            } else {
                url = "http://vendor.example/jexpress/reorder_enterprise/";
            }
        }
        interaction.showRemoteUrl(url);
    }

    private void showPrices() {
        String url = "http://vendor.example/jexpress/prices/";
        // Registered users see the update prices page instead of the purchase prices page.
        if (!Interaction.needsToRegister()) {
            url = "http://vendor.example/jexpress/updateprices/";
        }
        interaction.showRemoteUrl(url);
    }

    private void toolTipsMenuItemAction(ItemEvent e) {
        JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem)e.getSource();
        // ToolTipManager is shared by the whole application, so tooltips switch on or off at once
        // for every component.
        ToolTipManager.sharedInstance().setEnabled(menuItem.getState());
    }

    private void showIconsAction(ItemEvent e) {
        String[] options;
        // Only informs the user. The new choice is read through isShowIconsSelected and, as the
        // note says, takes effect after a restart.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            options = new String[]{
                "Restart JExpress to show icons and text on buttons."
            };
        } else {
            options = new String[]{
                "Restart JExpress to remove the icons from buttons."
            };
        }

        UiPopups.note(options);
    }

    private void showLaunchDialogAction(ItemEvent e) {
        String[] options;
        // Only explains the effect of the choice on the next start; the value is read through
        // isShowLaunchDialogSelected.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            options = new String[]{
                "The next time you start JExpress you'll see a dialog box that lets you decide which project to open.",
                " ",
                "You'll still be able to use the menus to open another project or start a new one whenever you want."
            };
        } else {
            options = new String[]{
                "When JExpress starts, it will immediately display the last project you used.",
                " ",
                "You'll use the menus to open another project or start a new one."
            };
        }

        UiPopups.note(options);
    }

//==========[ private batch ]=============================

    /**
     *  Save the project and return true if we are ok to continue.
     */
    private boolean saveCurrentProject(){
        // Passing null means a failed save never prompts and the caller always continues.
        return saveCurrentProject(null);
    }

    /**
     *  Save the project and return true if we are ok to continue.
     *  @param issue Optional issue to stop or continue the operation.
     *  If we can't save the project and you pass in an issue, e.g.,
     *  Unable to save the current project. Continue anyway?
     *  we will then ask if the user wants to continue.
     */
    private boolean saveCurrentProject(String issue) {
        boolean ok = true;

        // When okToSaveSettings is false, nothing is saved and ok stays true. When the save fails
        // and an issue is given, the answer from Popup.ask decides. With a null issue, a failed
        // save still returns true.
        if (interaction.okToSaveSettings()) {
            // save all platform properties
            interaction.saveAllPlatforms();

            boolean saved = interaction.getBuild().saveOptions();

            // if the save failed, ask the user whether to continue
            if (!saved && issue != null){
                ok = Popup.ask(issue);
            }
        }

        // set the build's container to be the interaction
        interaction.getBuild().setContainer(interaction);

        return ok;
    }

    private void addListeners() {

        // One listener instance serves all named items and dispatches on the event source.
        MenuBarActionListener listener = new MenuBarActionListener();

        // file menu listeners
        newMenuItem.addActionListener(listener);
        openMenuItem.addActionListener(listener);
        saveMenuItem.addActionListener(listener);
        saveAsMenuItem.addActionListener(listener);

        // help menu listeners
        helpContentsMenuItem.addActionListener(listener);
        helpOnPanelMenuItem.addActionListener(listener);
        helpWebSiteMenuItem.addActionListener(listener);
        helpCustomApiMenuItem.addActionListener(listener);
        helpTutorialsMenuItem.addActionListener(listener);
        helpKnowledgeBaseMenuItem.addActionListener(listener);
        helpContactUsMenuItem.addActionListener(listener);
        aboutMenuItem.addActionListener(listener);

        // shared listeners
        quitMenuItem.addActionListener(listener);
        exitMenuItem.addActionListener(listener);

        // options menu
        interfaceMenuItem.addActionListener(listener);
        proxyMenuItem.addActionListener(listener);

        // update menu
        updateMenuItem.addActionListener(listener);
        showChangesMenuItem.addActionListener(listener);

        // buy menu
        buyMenuItem.addActionListener(listener);
        pricesMenuItem.addActionListener(listener);

        // Check-box items use an item listener so both selecting and clearing are reported.
        MenuBarItemListener itemlistener = new MenuBarItemListener();
        toolTipsMenuItem.addItemListener(itemlistener);
        showIconsMenuItem.addItemListener(itemlistener);
        showLaunchDialogMenuItem.addItemListener(itemlistener);

    }

    /**
     * Order of preference: the folder holding the current project's options file, then the
     * projects folder under the data directory, then the working directory. With
     * /work/demo/options.jex existing, the result is /work/demo. If it is missing and the data
     * projects folder does not exist either, user.dir is used.
     */
    private File getDefaultProjectDir(){
        File defaultDir = null;
        JexProject project = new JexProject();
        if (project.setCurrentProject(interaction.getBuild().getOptionsFilename())){
            // obtain the current project dir
            File optionsFile = new File(project.getCurrentProject());
            if (optionsFile.exists()) {
                // use the directory that contains the current project
                defaultDir = new File(optionsFile.getParent());
            }
        }

        if (defaultDir == null){
            defaultDir = new File(DataFiles.getDataDir(), "projects");
            if (!defaultDir.exists()){
                // The working directory is not checked for existence; it is the last fallback.
                defaultDir = new File(System.getProperty("user.dir"));
            }
        }

        Interaction.log("default dir for new project: " + defaultDir.getPath());

        return defaultDir;
    }

//===========[ SwingWorker ]=======================

    private class OpenSwinger extends Swinger {

        /**
         * These fields carry results from swingBefore into workInBackground and swingAfter: the
         * options chooser, whether it loaded, and whether to report a bad choice.
         */
        private JExpressOptions options;
        private boolean ok = false;
        private boolean showError = false;

        public void swingBefore() {
            Interaction.log("opening another project");

            interaction.setEnabledPanels(false);

            // try to open a new project

            // find the last project's directory
            String filename;

            // The start directory is the grandparent of the current options file, the folder that
            // holds the project folders: /work/projects/demo/options.jex gives /work/projects.
            // With no current file or no parent, null is passed on.
            String defaultDir = null;
            filename = interaction.getBuild().getOptionsFilename();
            if (filename != null) {
                File options = new File(filename);
                defaultDir = options.getParent();
                if (defaultDir != null) {
                    defaultDir = new File(defaultDir).getParent();
                }
            }

            options = new JExpressOptions();
            options.setDirectory(defaultDir);

            // The result of load decides whether workInBackground does anything. When it is false,
            // nothing opens and no error is shown.
            ok = options.load();
            Interaction.log("ok to open: " + ok);

        }

        public void workInBackground() {

            if (ok) {
                String filename = options.getFilename();

                // get the project name
                JexProject project = new JexProject();
                // If the chosen file is not accepted as a project, showError makes swingAfter
                // report that the directory must contain options.jex.
                if (project.setCurrentProject(filename)) {
                    // open the new project's options

                    // use the options name
                    filename = project.getOptionsFilename();
                    Interaction.log("opening " + filename);

                    // get the new options
                    interaction.getBuild().setOptionsFilename(filename);

                    // load the options containing the new project
                    OpenProjectSwinger swinger = new OpenProjectSwinger();
                    // Loading is handed to a second Swinger, so OpenSwinger never loads the
                    // project itself.
                    swinger.execute();
                }
                else {
                    showError = true;
                }
            }
        } // workInBackground

        public void swingAfter() {
            if (showError) {
                UserNotices dialog = new UserNotices();
                UserNotices.setShowIcons(false);
                dialog.noteError("You must select a JExpress project directory which contains options.jex");
            }

            // Panels are re-enabled in every case, balancing the disable in swingBefore.
            interaction.setEnabledPanels(true);
        }

    }

    /**
     * Runs the Interaction loading steps in order: start loading, finish loading, then show and
     * apply the loaded options. Used by the file-chooser path and by recent-project items, each
     * after the build's options filename has been set.
     */
    private class OpenProjectSwinger extends Swinger {
        public void swingBefore(){
            // show that we're in the midst of loading options
            interaction.startLoadingOptions();
        }

        public void workInBackground() {
            // load the options containing the new project
            interaction.finishLoadingOptions();
        }

        public void swingAfter() {
            // show the loaded options
            interaction.showLoadedOptions();

            interaction.setNewOptions();
            // Recording happens only after loading, so only opened projects enter the recent menu;
            // addToRecentMenu skips names already listed.
            addToRecentMenu(interaction.getCurrentProject());
        }
    }

//===========[ inner classes ]====================

    class MenuBarActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // Named items are checked first, and the final instanceof branch catches the rest. The
            // only other items given this listener are recent-project entries, and since every
            // item here is a JMenuItem, moving that branch earlier would send named items to
            // openRecentProject.
            Object source = e.getSource();
            if (source == openMenuItem){
                openAction();
            }
            else if (source == saveMenuItem){
                saveAction();
            }
            else if (source == saveAsMenuItem){
                saveAsAction();
            }
            else if (source == helpContentsMenuItem){
                helpContentsAction();
            }
            else if (source == helpOnPanelMenuItem){
                helpOnPanelAction();
            }
            else if (source == helpWebSiteMenuItem){
                helpWebSiteAction();
            }
            else if (source == helpCustomApiMenuItem){
                helpCustomApiAction();
            }
            else if (source == helpTutorialsMenuItem){
                helpTutorialsAction();
            }
            else if (source == helpKnowledgeBaseMenuItem){
                helpKnowledgeBaseAction();
            }
            else if (source == helpContactUsMenuItem){
                helpContactUsAction();
            }
            else if (source == aboutMenuItem){
                aboutAction();
            }
            else if (source == exitMenuItem){
                exitAction();
            }
            else if (source == quitMenuItem){
                quitAction();
            }
            else if (source == newMenuItem){
                newAction();
            }
            else if (source == interfaceMenuItem){
                switchUserInterface();
            }
            else if (source == updateMenuItem){
                launchUpdater();
            }
            else if (source == proxyMenuItem){
                changeProxySettings();
            }
            else if (source == showChangesMenuItem){
                showLatestChages();
            }
            else if (source == buyMenuItem){
                buyJExpress();
            }
            else if (source == pricesMenuItem){
                showPrices();
            }
            else if (source instanceof JMenuItem){
                // recent projects menu
                openRecentProject((JMenuItem)source);
            }
        }

    } // inner class MenuBarActionListener

    class MenuBarItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            // Called for both selection and deselection; each handler reads the new state from the
            // event itself.
            Object source = e.getSource();
            if (source == toolTipsMenuItem) {
                toolTipsMenuItemAction(e);
            }
            else if (source == showIconsMenuItem) {
                showIconsAction(e);
            }
            else if (source == showLaunchDialogMenuItem) {
                showLaunchDialogAction(e);
            }
        }
    }

}
