/*
 * The closing wizard page, which reports how the installation ended. The constructor builds a
 * bordered panel with the package name and version and a completion notice. On Windows, when
 * tellUserHowToStart is set and the menus property list has entries, it adds three lines telling
 * the user how to start the program from the menu. enter() skips past this page in a silent
 * install; otherwise it switches to the unsuccessful notice when installSuccessful is false.
 * Previous and Cancel are disabled, and Next shows the finished icon.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.runtime.OS;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Displays the results of the installation.
 */
public class FinalPanel extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

    /**
     * Created by createDonePanel during construction; enter() only replaces its text.
     */
    protected JLabel noticeLabel;
    private JPanel borderPanel;
    private JPanel finalPanel;
    private JLabel jreStatus;
    private JTextField jreDirStatus;

    public void enter() {
        if (getPropertyList().getBooleanProperty("silentInstall", false)) {
            showNextPanel();
        }
        else {
            // The property defaults to true, so a missing installSuccessful counts as success.
            if (!getPropertyList().getBooleanProperty("installSuccessful", true)) {
                if (noticeLabel != null) {
                    noticeLabel.setText(getLocalizedString("InstallationUnsuccessful"));
                }
            }
            // Fills the field with nativeJvmHomeDir only when the field exists.
            if (jreDirStatus != null) {
                String text = getPropertyList().getProperty("nativeJvmHomeDir");
                jreDirStatus.setText(text);
            }
        }
    }

    public String getNextButtonIconName() {
        return getDefaultFinishedButtonIconName();
    }

    public boolean isPreviousButtonEnabled() {
        return false;
    }

    public boolean isCancelButtonEnabled() {
        return false;
    }

    public String getName() {
        return "FinalPanel";
    }

    public JPanel createDonePanel() {
        JPanel donePanel = new JPanel();
        GridBagControl layout = new GridBagControl(donePanel);
        // For example, packageName "Tool" and packageVersion "2.1" give the title "Tool 2.1". An
        // empty version leaves just the name.
        String title = getPropertyList().getProperty("packageName", "");
        String version = getPropertyList().getProperty("packageVersion", "");
        if (version != null && version.length() > 0) {
            title += ' ' + version;
        }
        JLabel titleLabel = new JLabel(title, JLabel.CENTER);
        Fonts.setFont(titleLabel, Fonts.Bold);
        layout.addCentered(titleLabel);
        noticeLabel = new JLabel(getLocalizedString("InstallationComplete"), JLabel.CENTER);
        Fonts.setFont(noticeLabel, Fonts.Bold);
        layout.addCentered(noticeLabel);
        return donePanel;
    }

    protected String getLocalizedString(String name) {
        return Installer.getInstaller().getLocalizedString(name);
    }

    protected String getLocalizedString(String name, String defaultValue) {
        return Installer.getInstaller().getLocalizedString(name, defaultValue);
    }

    private final void addPanel() {
        EmptyBorder border = new EmptyBorder(20, 20, 20, 20);

        setLayout(new BorderLayout());
        setBorder(border);

        borderPanel = new JPanel();

        GridBagControl layout = new GridBagControl(borderPanel);

        // The layout is the done panel, then either the menu panel and an empty spacer row, or a
        // single vertical space.
        boolean showMenu = needMenuPanel();

        layout.addVerticalSpace();
        layout.add(createDonePanel());
        layout.endRow();

        if (showMenu) {
            layout.add(createMenuPanel());
            layout.endRow();
            layout.add(createEmptyPanel());
            layout.endRow();
        }
        else {
            layout.addVerticalSpace();
        }

        add(borderPanel);
    }

    private final JPanel createMenuPanel() {
        EmptyBorder border = new EmptyBorder(25, 25, 25, 25);
        JPanel menuPanel = new JPanel();
        // Three rows, one for each label added below.
        menuPanel.setLayout(new GridLayout(3, 1));
        menuPanel.setBorder(border);

        JLabel startText1 = new JLabel(getLocalizedString("ToStartProgram"), JLabel.CENTER);
        menuPanel.add(startText1);
        JLabel startText2 = new JLabel(getLocalizedString("SelectMenu"), JLabel.CENTER);
        menuPanel.add(startText2);
        // Falls back to "Java applications" when packageName is not set.
        String menuItemName = getPropertyList().getProperty("packageName", "Java applications");
        JLabel text = new JLabel(menuItemName, JLabel.CENTER);
        Fonts.setFont(text, Fonts.Bold);
        menuPanel.add(text);

        return menuPanel;
    }

    private final JPanel createEmptyPanel() {
        EmptyBorder border = new EmptyBorder(20, 20, 20, 20);
        JPanel emptyPanel = new JPanel();
        emptyPanel.setLayout(new BorderLayout());
        emptyPanel.setBorder(border);

        JLabel empty = new JLabel("");
        emptyPanel.add(empty, "Center");

        return emptyPanel;
    }

    private final boolean needMenuPanel() {
        boolean needMenu = false;

        // True only on Windows when tellUserHowToStart is set and the menus property list holds at
        // least one property name.
        if (OS.isWindows()) {
            if (getPropertyList().getBooleanProperty("tellUserHowToStart")) {
                needMenu = getPropertyList().getPropertyListProperty("menus").propertyNames().hasMoreElements();
            }
        }

        return needMenu;
    }

    /**
     * Wraps a label in a one-cell grid so that it fills the panel.
     */
    private final JPanel centerLabel(JLabel label) {
        JPanel panel = new JPanel();
        panel.setLayout(new GridLayout(1, 1));
        panel.add(label);
        return panel;
    }
    /**
     * Construct a FinalPanel
     * @param properties PropertyList
    */
    public FinalPanel(PropertyList properties) {
        super(properties);
        // All components are built during construction, so noticeLabel exists before enter() can
        // change it.
        addPanel();
    }
}
