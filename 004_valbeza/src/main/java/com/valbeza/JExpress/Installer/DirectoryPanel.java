/*
 * A wizard page where the user picks the directory to install into, either for the whole package
 * or, in a multiple-directory install, for one component. The constructor builds the title, text
 * field and browse button. enter() then either copies a directory from the properties and moves on
 * (silent install), or starts a DirSwinger that disables the controls, works out a default
 * directory, fills the field and re-enables everything. The browse button runs a Browse thread
 * whose choice overwrites the field. isOk() hands validation to VerifyDirectory, and reset()
 * clears the init flag and the stored directory properties so the next enter() starts over.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileGroup;
import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.WindowsUtils;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.ListEditor;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
  * Responsible for selecting a directory for the install.
*/
public class DirectoryPanel extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

    /**
     * Shared by every instance and created lazily by the first logDirMessage call.
     */
    private static Log log = null;

    private JLabel title;
    private JTextField dirname;
    private JButton browseButton;
    /**
     * Empty for the single-directory constructor and the given name otherwise. With multiple
     * components it may be replaced by installType during the background step. It is appended to
     * the "applicationDirectory" key and to the panel name.
     */
    private String component;
    /**
     * Cache for getLastServletName; stays null while no file group has been found.
     */
    private String lastServletName;
    /**
     * Starting point for the browse dialog. It is set by the background default lookup and again
     * by each directory the user browses to.
     */
    private File defaultDirectory;

    private boolean silentInstall;
    private boolean showInstall;

    /**
     * Stays false until DirSwinger.swingAfter finishes, so Next cannot be used while the default
     * is still being computed.
     */
    private boolean nextButtonEnabled;
    /**
     * Guards enter() so the default lookup is not repeated each time the page is shown again.
     */
    private boolean inited;

    /**
     * Runs only once until reset() clears inited. A silent install takes applicationDirectory as
     * given, or with multiple directories the component's own key when set, and moves straight
     * on. Otherwise the default directory is worked out in the background.
     */
    public void enter() {
        if (!inited) {
            inited = true;
            silentInstall = getPropertyList().getBooleanProperty("silentInstall", false);
            logDirMessage("silent install: " + silentInstall);
            if (silentInstall) {
                String dir = getPropertyList().getProperty("applicationDirectory", "");
                if (CustomInstaller.multipleDirInstall()) {
                    // For example, component "Server" reads "applicationDirectoryServer" and falls
                    // back to the general "applicationDirectory" value when that key is absent.
                    dir = getPropertyList().getProperty("applicationDirectory" + component, dir);
                }
                dirname.setText(dir);
                logDirMessage("install dir: " + dir);
                showNextPanel();
            }
            else {
                getDirectory();
            }
        }
    }

    private final void getDirectory() {
        DirSwinger ds = new DirSwinger();
        ds.execute();
    }

    public boolean isOk() {
        boolean ok = VerifyDirectory.isOk(dirname.getText(), component, getPropertyList());
        // A silent install has no user who could correct the path, so a failed check ends the
        // install instead of leaving the wizard waiting.
        if (!ok && silentInstall) {
            abort();
        }
        return ok;
    }

    public String getNextButtonLabel() {
        String label = null;
        // The label turns to "InstallButton" when this page is the last one before installing;
        // otherwise it is "NextButton".
        if (showInstallButton()) {
            label = getLocalizedString("InstallButton");
        }
        else {
            label = getLocalizedString("NextButton");
        }
        logDirMessage("next button label: " + label);
        return label;
    }

    public String getNextButtonIconName() {
        String name = null;
        if (showInstallButton()) {
            name = getDefaultInstallButtonIconName();
        }
        else {
            name = getDefaultNextButtonIconName();
        }
        return name;
    }

    public boolean isNextButtonEnabled() {
        logDirMessage("next button enabled: " + nextButtonEnabled);
        return nextButtonEnabled;
    }

    public void reset() {
        inited = false;
        nextButtonEnabled = false;
        // The key chosen here mirrors the one read in enter(), so the same property is removed
        // that a silent install would have read.
        if (CustomInstaller.multipleDirInstall()) {
            getPropertyList().removeProperty("applicationDirectory" + component);
        }
        else {
            getPropertyList().removeProperty("applicationDirectory");
        }
        getPropertyList().removeProperty("oldApplicationDirectory");
    }

    public String getName() {
        String name = "DirectoryPanel";
        // The suffix is only added in multiple-directory installs, e.g. "DirectoryPanelServer", so
        // each component's page gets a distinct name.
        if (component != null) {
            if (CustomInstaller.multipleDirInstall()) {
                name += component;
            }
        }
        return name;
    }

    public void changeLabels(final String header, final String toolTip) {
        // The label updates are posted with invokeLater, so this method may be called from any
        // thread.
        Runnable runner = new Runnable() {
            public final void run() {
                title.setText(header);
                dirname.setToolTipText(toolTip);
                browseButton.setToolTipText(toolTip);
            }
        };
        SwingUtilities.invokeLater(runner);
    }

    private final void setupPanel(String mainTitle, String toolTipTitle) {
        String heading = mainTitle;
        String toolTip;
        // A null heading falls back to the safePackageName property.
        if (mainTitle == null) {
            heading = getPropertyList().getProperty("safePackageName");
        }
        if (toolTipTitle == null) {
            toolTip = getLocalizedString("DirToolTip");
        }
        else {
            toolTip = toolTipTitle;
        }
        setLayout(new BorderLayout());
        setBorder(UiLayoutUtilities.getMarginBorder(12));

        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.EAST;

        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;

        // cs gives the text field horizontal weight so it takes the spare width, while the browse
        // button ends the row with gbc.
        GridBagConstraints cs = GridBagControl.getDefaultConstraints();
        cs.weightx = 1.0;
        cs.fill = GridBagConstraints.HORIZONTAL;

        GridBagConstraints gbc = GridBagControl.getDefaultConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;

        JPanel mainPanel = new JPanel();
        GridBagControl layout = new GridBagControl(mainPanel);
        layout.addVerticalSpace();

        String label = null;
        // In multiple-directory installs the description text becomes the title. When it is null
        // or empty, the heading is used instead.
        if (CustomInstaller.multipleDirInstall()) {
            label = toolTip;
        }
        if (label == null || label.length() <= 0) {
            label = heading;
        }
        title = new JLabel(label);
        Fonts.setFont(title, Fonts.Bold);
        layout.addCentered(title);
        layout.endRow();
        layout.addVerticalSpace();

        dirname = new JTextField();
        dirname.setToolTipText(toolTip);
        dirname.setEditable(true);
        layout.add(cs, dirname);

        String buttonName = CustomInstaller.getCurrentLocale().getString("BrowseButton");
        browseButton = new ButtonsIcons().getIconTextButton(buttonName, "browse-valbeza.png");
        layout.endRow(gbc, browseButton);
        layout.addVerticalSpace();

        add(mainPanel);

        // The listener reacts only to the browse button.
        Action action = new Action();
        browseButton.addActionListener(action);

        WindowsUtils.clearError();

        logDirMessage("setupPanel");
    }

    private final boolean showInstallButton() {
        // Reads the installer-wide setting, but in a multiple-directory install only the panel
        // whose component matches the last file group keeps the Install button; every other
        // component shows Next.
        showInstall = Installer.getInstaller().showInstallButton();
        if (CustomInstaller.multipleDirInstall()) {
            if (component != null && !component.equals(getLastServletName())) {
                showInstall = false;
            }
        }
        logDirMessage("show install button: " + showInstall);
        return showInstall;
    }

    private final String getLastServletName() {
        if (lastServletName == null) {
            // Parses the fileGroupsTypes property and walks all the groups, keeping the name of
            // the last one. With no groups the result stays null and the parse is repeated on the
            // next call.
            FileGroupsListEditor editor = new FileGroupsListEditor(new ListEditor());
            editor.fromString(getPropertyList().getProperty("fileGroupsTypes", ""));
            for (Iterator iterator = editor.getItems().iterator(); iterator.hasNext();) {
                FileGroup fileGroup = (FileGroup)iterator.next();
                lastServletName = fileGroup.getName();
            }
        }
        return lastServletName;
    }

    private final String getLocalizedString(String term) {
        return CustomInstaller.getLocalizedString(term);
    }

    protected static void logDirMessage(String message) {
        if (log == null) {
            log = new Log("directory");
        }
        log.write(message);
    }

    /**
     * Both constructors call this before setupPanel, so every field starts from a known value.
     */
    private final void initFields() {
        component = null;
        lastServletName = null;
        defaultDirectory = null;

        silentInstall = false;
        showInstall = false;

        nextButtonEnabled = false;
        inited = false;
    }
    /**
      * Creates a DirectoryPanel
      * @param properties PropertyList The current PropertyList
    */
    public DirectoryPanel(PropertyList properties) {
        super(properties);
        initFields();
        setupPanel(getLocalizedString("InstallDir"), getLocalizedString("DirToolTip"));
        // Set after setupPanel so that the property keys and the panel name carry no component
        // suffix.
        component = "";
    }
    /**
      * Creates a DirectoryPanel
      * @param properties PropertyList The current PropertyList
      * @param component Package component name
      * @param description Brief description of directory being installed
    */
    public DirectoryPanel(PropertyList properties, String component, String description) {
        super(properties);
        initFields();
        // The component name is used as the heading and the description as the tool tip. A null
        // component therefore shows the safePackageName heading.
        setupPanel(component, description);
        this.component = component;
    }

    /**
      * Get the directory on a separate thread
    */
    private class DirSwinger extends Swinger {

        /**
         * dir holds the computed default and stays null when none is found or the lookup throws.
         * titleText holds the installType used for the title.
         */
        File dir;
        String titleText;

        public void swingBefore() {
            // The controls and Next are disabled so nothing can be edited or submitted while the
            // default directory is being computed.
            if (!silentInstall) {
                dirname.setEnabled(false);
                browseButton.setEnabled(false);
                setNextButtonEnabled(false);
                logDirMessage("disabled directory panel");
            }
        }

        public void workInBackground() {
            try {
                // set default installation directory on local system
                if (CustomInstaller.multipleComponents()) {
                    titleText = getPropertyList().getProperty("installType", "");
                    if (titleText != null && titleText.length() > 0) {
                        logDirMessage("multiple component title text: " + titleText);
                        component = titleText;
                    }
                }

                // This check only logs whether the Japanese font properties file exists; it has no
                // effect on the chosen directory.
                if (CustomInstaller.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
                    File jreLibDir = new File(JRE.getActiveJavaHome() + "lib");
                    File jaFontFile = new File(jreLibDir, "font.properties." + Locale.JAPANESE.getLanguage());
                    boolean fontExists = jaFontFile.exists();
                    logDirMessage("japanese font file exists: " + fontExists);
                }

                String dir = VerifyDirectory.getDefaultInstallationDirectory(component, getPropertyList());
                // A null result leaves dir null, so swingAfter keeps whatever text the field
                // already has.
                if (dir == null) {
                    logDirMessage("unable to get default installation directory");
                }
                else {
                    this.dir = new File(dir);
                    defaultDirectory = this.dir;
                    logDirMessage("set default installation directory: " + this.dir.getPath());
                }
            }
            catch (Exception exception) {
                CustomInstaller.logException("Fatal error", exception);
                logDirMessage("unexpected error");
            }
        }

        public void swingAfter() {
            // For example, an installType of "Server" gives a title of "Server" followed by a
            // space and the localized InstallDir text.
            if (titleText != null && titleText.length() > 0) {
                String s = getLocalizedString("InstallDir");
                title.setText(titleText + ' ' + s);
            }
            if (this.dir != null) {
                dirname.setText(dir.getPath());
            }
            setFocus(dirname);
            dirname.setEnabled(true);
            browseButton.setEnabled(true);
            // Stores true in the field and passes it to the wizard in one step, so
            // isNextButtonEnabled agrees with the button state.
            setNextButtonEnabled(nextButtonEnabled = true);
            setDefaultButton(NextButton);
            logDirMessage("enabled directory buttons");
        }

        /**
         * Moves the caret to the end of the text; for a field holding "C:\App" the caret lands at
         * 6.
         */
        private final void setFocus(JTextField field) {
            int caretPosition = 0;
            String text = field.getText();
            if (text != null) {
                caretPosition = text.length();
            }
            field.requestFocusInWindow();
            field.setCaretPosition(caretPosition);
        }

        private final void initFields() {
            dir = null;
            titleText = null;
        }

        private DirSwinger() {
            initFields();
        }

    }

    /**
      * Handles user interaction with the directory panel
    */
    private class Action implements ActionListener {

        public void actionPerformed(ActionEvent event) {
            // Each click starts a new thread, so the browse dialog runs outside the event thread.
            Object source = event.getSource();
            if (source == browseButton) {
                logDirMessage("browse button clicked");
                new Browse().start();
            }
        }
    }

    /**
      * Handles the File Browse dialog window
    */
    private class Browse extends Thread {

        public synchronized void run() {
            // A null result, such as a cancelled dialog, leaves the field and defaultDirectory
            // unchanged. A chosen directory fills the field and becomes the starting point for the
            // next browse.
            File file = VerifyDirectory.browse(DirectoryPanel.this, defaultDirectory, getPropertyList());
            if (file != null) {
                UiLayoutUtilities.update(dirname, file.getPath());
                defaultDirectory = file;
            }
        }
    }
}
