package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * This class displays the welcome panel.
 */
public class WelcomePanel extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

    private JPanel borderPanel;
    private JLabel installingLabel;
    private JLabel packageName;
    private JLabel packageCopyright;
    private JLabel author;
    private JLabel packageRights;
    private JLabel webSite;

    private JLabel installerCopyrightNotice;
    private JLabel installerAllRightsReserved;

    /**
     * Values read from the property list are kept here so addPanel can log them after the
     * sub-panels are built; they stay null until aboutPanel and productPanel have run.
     */
    private String packageString;
    private String packageCopyrightString;
    private String authorString;
    private String webSiteString;

    /**
     * Used for every row in productPanel, so it must be assigned at the start of addPanel before
     * productPanel is called.
     */
    private GridBagConstraints centeredLabelConstraints;

    @Override
    public void enter() {
        // The flag defaults to false when absent, so the page is shown unless silentInstall is set
        // to true, in which case the wizard moves on at once.
        if (getPropertyList().getBooleanProperty("silentInstall", false)) {
            showNextPanel();
        }
    }

    @Override
    public String getName() {
        // Trial and full installs report different panel names, decided by the same custom-class
        // test used for the log prefix.
        return (trialCopy()) ? "TrialWelcomePanel" : "WelcomePanel";
    }

    private final void addPanel() {

        // Get the layout constraints.
        centeredLabelConstraints = GridBagControl.getDefaultConstraints();
        centeredLabelConstraints.anchor = GridBagConstraints.CENTER;

        // Create the border.
        EmptyBorder border = new EmptyBorder(20, 20, 20, 20);

        // Add a panel with a border around it.
        setLayout(new BorderLayout());
        setBorder(border);

        // Fill the panel with the info we received.
        borderPanel = new JPanel();
        borderPanel.setLayout(new BorderLayout());
        // These calls must come before the log below, because aboutPanel sets packageString and
        // productPanel sets packageCopyrightString and webSiteString.
        borderPanel.add(aboutPanel(), BorderLayout.NORTH);
        borderPanel.add(productPanel(), BorderLayout.CENTER);
        borderPanel.add(copyrightPanel(), BorderLayout.SOUTH);

        // Add the content panel.
        add(borderPanel);

        // Log.
        String prefix;
        if (trialCopy()) {
            prefix = "Installing trial ";
        } else {
            prefix = "Installing full ";
        }
        CustomInstaller.logToInstaller(prefix +
                           packageString + ", " +
                           packageCopyrightString + ", " +
                           webSiteString);
    }//addPanel

    private final JPanel aboutPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        // Add vertical space.
        panel.add(new JLabel(" "), BorderLayout.NORTH);

        // Add the about to install label.
        installingLabel = new JLabel(getLocalizedString("AboutToInstall"), JLabel.CENTER);
        Fonts.setFont(installingLabel, Fonts.Big);
        panel.add(centerLabel(installingLabel), BorderLayout.CENTER);

        // The version is appended only when it is non-empty: name "Foo" with version "2.1" gives
        // "Foo 2.1", while an empty version leaves "Foo".
        packageString = getPropertyList().getProperty("packageName", "");
        String version = getPropertyList().getProperty("packageVersion", "");
        if (version != null && version.length() > 0) {
            packageString += ' ' + version;
        }
        packageName = new JLabel(packageString, JLabel.CENTER);
        Fonts.setFont(packageName, Fonts.Big);
        panel.add(centerLabel(packageName), BorderLayout.SOUTH);

        // Logged while the panel is built, before addPanel logs its fuller line.
        CustomInstaller.logToInstaller("Installing " + packageString);

        return panel;
    }//aboutPanel

    private final JPanel productPanel() {

        // Add the author info.
        authorString = getPropertyList().getProperty("author", "");
        author = new JLabel(authorString, JLabel.CENTER);
        Fonts.setFont(author, Fonts.Bold);

        // Add the copyright info.
        packageCopyrightString = getPropertyList().getProperty("packageCopyright", "");
        packageCopyright = new JLabel(packageCopyrightString, JLabel.CENTER);
        Fonts.setFont(packageCopyright, Fonts.Bold);

        // Get the web site.
        webSiteString = getPropertyList().getProperty("webSite", "");
        webSite = new JLabel(webSiteString, JLabel.CENTER);
        Fonts.setFont(webSite, Fonts.Bold);

        // Add items.
        JPanel panel = new JPanel();
        GridBagControl control = new GridBagControl(panel);
        control.addVerticalSpace(); // some vertical space.
        if (authorString.length() > 0) {
            control.add(centeredLabelConstraints, author);
            control.endRow();
        } else {
            control.addVerticalSpace();
        }
        control.add(centeredLabelConstraints, packageCopyright);
        control.endRow();
        control.add(centeredLabelConstraints, webSite);
        control.endRow();
        control.addVerticalSpace();

        return panel;

    }//productPanel

    private final JPanel copyrightPanel() {

        // Create the border.
        EmptyBorder border = new EmptyBorder(40, 20, 0, 20);

        // Create a panel.
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(border);

        // Vertical space.
        panel.add(new JLabel(" "), BorderLayout.NORTH);

        // Add the copyright.
        installerCopyrightNotice = new JLabel("JExpress Installer \u00A9 1997-2008 Example Software", JLabel.CENTER);
        // The installer notice is fixed text, while the rights line below comes from the localized
        // strings.
        Fonts.setFont(installerCopyrightNotice, Fonts.Small);
        panel.add(UiLayoutUtilities.centerLabel(installerCopyrightNotice), BorderLayout.CENTER);

        // Add the rights info.
        installerAllRightsReserved = new JLabel(getLocalizedString("RightsReserved"), JLabel.CENTER);
        Fonts.setFont(installerAllRightsReserved, Fonts.Small);
        panel.add(UiLayoutUtilities.centerLabel( installerAllRightsReserved), BorderLayout.SOUTH);

        return panel;
    }//copyrightPanel

    /**
     * A one-cell GridLayout stretches the label to the panel's full width, so its CENTER alignment
     * centers the text across the page.
     */
    private final JPanel centerLabel(JLabel label) {
        JPanel p = new JPanel();
        p.setLayout(new GridLayout(1, 1));
        p.add(label);
        return p;
    }//centerLabel

    private final boolean trialCopy() {
        Installer installer = Installer.getInstaller();
        // Reads the installer's own property, not this panel's list; a missing property yields an
        // empty string, which fails the prefix test and counts as a full copy.
        String customName = installer.getProperty("customBeforeInstallWizardPanelClass", "");
        boolean trial = customName.startsWith("com.valbeza.JExpress.Installer.JExpressCustomClass");
        return trial;
    }

    /**
     * Resolves the key through the shared Installer instance rather than the panel's property
     * list.
     */
    private final String getLocalizedString(String string) {
        Installer installer = Installer.getInstaller();
        return installer.getLocalizedString(string);
    }

    private final String getLocalizedString(String string, String defaultValue) {
        Installer installer = Installer.getInstaller();
        return installer.getLocalizedString(string, defaultValue);
    }


    public WelcomePanel(PropertyList propertyList) {
        super(propertyList);
        addPanel();
    }

}//WelcomePanel
