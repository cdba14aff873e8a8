/*
 * Collects install properties, the done and start messages, then builds a centered panel from
 * them. getPanel puts the package name in bold, followed by its version when one is set, then the
 * bold done message, a blank row and the start message. The setters must be called first, because
 * getPanel reads the properties directly and shows whatever messages are set at that moment.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.util.PropertyList;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class Summary implements InstallPropertyNames {

    private PropertyList properties;
    private JLabel noticeLabel;

    private String installationDoneMsg;
    private String startMsg;

    protected JPanel getPanel() {
        JPanel panel = new JPanel();
        GridBagControl grid = new GridBagControl(panel);
        String shortName = properties.getProperty("packageName", "");
        String version = properties.getProperty("packageVersion", "");
        // For packageName "Foo" and packageVersion "2.1" the heading is "Foo 2.1"; an empty
        // version leaves just "Foo".
        if (version != null && version.length() > 0) {
            shortName = new StringBuffer().append(shortName).append(' ').append(version).toString();
        }

        JLabel nameLabel = new JLabel(shortName, JLabel.CENTER);
        Fonts.setFont(nameLabel, Fonts.Bold);
        grid.addCentered(nameLabel);

        // Replaces any label passed to setNoticesLabel with a new label showing the done message.
        noticeLabel = new JLabel(installationDoneMsg, JLabel.CENTER);
        Fonts.setFont(noticeLabel, Fonts.Bold);
        grid.addCentered(noticeLabel);

        grid.addBlankRow();
        // startMsg is copied into the label here, so setStartMessage calls made after getPanel do
        // not change what is shown.
        JLabel offerLabel = new JLabel(startMsg, JLabel.CENTER);
        grid.addCentered(offerLabel);

        return panel;
    }

    protected void setProperties(PropertyList newProperties) {
        this.properties = newProperties;
    }

    protected void setNoticesLabel(JLabel label) {
        this.noticeLabel = label;
    }

    protected void setDoneMessage(String message) {
        this.installationDoneMsg = message;
    }

    protected void setStartMessage(String message) {
        this.startMsg = message;
    }

    private final void initFields() {
        properties = null;
        noticeLabel = null;

        installationDoneMsg = null;
        startMsg = null;
    }

    public Summary() {
        initFields();
    }
}
