/*
 * Adds the installed application's menus. The panel shows a "setting up menus" label, and on
 * activation it schedules itself with SwingUtilities.invokeLater so run() calls
 * CustomMenuInstaller.addMenus on the event dispatch thread. On success run() advances the wizard.
 * On failure or an exception it rewrites the label and enables Next so the user can go on. The
 * updated flag is shared between run() and setActive, so a later activation skips straight past;
 * reset() clears it for another attempt.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class SetupMenusPanel extends WizardPanel implements InstallPropertyNames, JExpressConstants, InstallerConstants, Runnable {
    /**
     * Set at the end of every run, whether or not the menus were added, so a later activation
     * advances without retrying.
     */
    boolean updated = false;
    JLabel doneNotice;

    public boolean isNextButtonEnabled() {
        return false;
    }
    
    public boolean isPreviousButtonEnabled() {
        return false;
    }

    public boolean isCancelButtonEnabled() {
        return false;
    }

    public void reset() {
        updated = false;
    }

    /**
     * Reached only through invokeLater from setActive, so it runs after setActive returns and on
     * the Swing event thread.
     */
    public void run() {
        JExpressInstaller.getInstaller().logToInstaller("Creating menus");
        try {
            if (new CustomMenuInstaller(JExpressInstaller.getInstaller(), getErrorLog()).addMenus())
                showNextPanel();
            else {
                UiUtilities.update(doneNotice, "Unable to add menus. See log.");
                // isNextButtonEnabled reports false, so enabling Next here is the only way forward
                // after a failure.
                getNextButton().setEnabled(true);
            }
        } catch (Exception e) {
            JExpressInstaller.getInstaller().logException(this, "Unable to set up menus.", e);
            UiUtilities.update(doneNotice, "Unable to add menus. See log.");
            getNextButton().setEnabled(true);
        }
        updated = true;
    }
    
    public void setActive(boolean active) {
        if (active) {
            // A panel already processed moves on at once instead of queueing addMenus a second
            // time.
            if (updated)
                showNextPanel();
            else
                SwingUtilities.invokeLater(this);
        }
    }

    private String getLocalizedString(String name) {
        JExpressInstaller ji = JExpressInstaller.getInstaller();

        return ji.getLocalizedString(name);
    }

    public String getName() {
        return "MenusPanel";
    }

    public SetupMenusPanel(PropertyList pl, Log el) {
        super(pl, el);

        // The same 12 serves as the border width on every side and as the label's font size.
        int margin = 12;
        EmptyBorder emptyBorder = new EmptyBorder(margin, margin, margin, margin);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(emptyBorder);

        JPanel panel = new JPanel();
        GridBagControl gbc = new GridBagControl(panel);

        gbc.addVerticalSpace();

        doneNotice = new JLabel(getLocalizedString("SettingUpMenus"), JLabel.CENTER);
        doneNotice.setFont(new Font("BoldFont", Font.BOLD, margin));
        gbc.addCentered(doneNotice);
        gbc.endRow();
        gbc.addVerticalSpace();

        add(panel);
    }
}
