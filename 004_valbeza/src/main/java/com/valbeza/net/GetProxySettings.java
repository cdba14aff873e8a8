package com.valbeza.net;

import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.TransparentJPanel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The form that asks for proxy settings: host, port, type (http or socks), user name and
 * password. The host and a port from 1 to 65535 are required; user name and password may stay
 * empty. Texts come from the translator when it has them, and are English otherwise.
 */
public class GetProxySettings {

    public static final String[] Types = { "http", "socks" };

    private final LocaleTranslator translator;
    private final JLabel header = new JLabel();
    private final JLabel subhead = new JLabel();
    private final JTextField host = new JTextField(25);
    private final JTextField port = new JTextField(6);
    private final JComboBox type = new JComboBox(Types);
    private final JTextField userName = new JTextField(25);
    private final JPasswordField password = new JPasswordField(25);

    public GetProxySettings(LocaleTranslator translator) {
        this.translator = translator;
        header.setFont(Fonts.Big);
    }

    public TransparentJPanel createMainPanel() {
        TransparentJPanel panel = new TransparentJPanel();
        GridBagControl gbc = new GridBagControl(panel);
        gbc.endRow(GridBagControl.getTextConstraints(), header);
        gbc.endRow(GridBagControl.getTextConstraints(), subhead);
        gbc.addBlankRow();
        addField(gbc, text("ProxyHost", "Proxy host:"), host);
        addField(gbc, text("ProxyPort", "Port:"), port);
        addField(gbc, text("ProxyType", "Type:"), type);
        addField(gbc, text("ProxyUserName", "User name:"), userName);
        addField(gbc, text("ProxyPassword", "Password:"), password);
        return panel;
    }

    public void setHeader(String text) {
        header.setText(text);
    }

    public void setSubhead(String text) {
        subhead.setText(text);
    }

    public void setHostAsFocus() {
        UiLayoutUtilities.setFocus(host);
    }

    public String getHost() {
        return host.getText().trim();
    }

    public void setHost(String text) {
        host.setText(text);
    }

    /**
     * The port, or -1 when the field doesn't hold a number.
     */
    public int getPort() {
        try {
            return Integer.parseInt(port.getText().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void setPort(int number) {
        port.setText(String.valueOf(number));
    }

    public String getType() {
        return (String) type.getSelectedItem();
    }

    /**
     * An unknown type is ignored and the choice stays as it was.
     */
    public void setType(String text) {
        for (int i = 0; i < Types.length; i++) {
            if (Types[i].equalsIgnoreCase(text)) {
                type.setSelectedIndex(i);
            }
        }
    }

    public String getUserName() {
        return userName.getText().trim();
    }

    public void setUserName(String text) {
        userName.setText(text);
    }

    public String getPassword() {
        return new String(password.getPassword());
    }

    public void setPassword(String text) {
        password.setText(text);
    }

    public boolean isOk() {
        return getError() == null;
    }

    /**
     * Tells the user what is wrong with the settings.
     */
    public void showError() {
        String error = getError();
        if (error != null) {
            UserNotices.noteError(error, text("Ok", "OK"));
        }
    }

    /**
     * The message for the first wrong field, or null when the settings are usable.
     */
    private String getError() {
        String error = null;
        if (getHost().length() == 0) {
            error = text("MissingProxyHost", "Please enter the proxy host.");
        } else if (getPort() < 1 || getPort() > 65535) {
            error = text("InvalidProxyPort", "Please enter a proxy port from 1 to 65535.");
        }
        return error;
    }

    private void addField(GridBagControl gbc, String label, Component field) {
        gbc.add(GridBagControl.getLabelForTextConstraints(), new JLabel(label));
        gbc.endRow(GridBagControl.getTextConstraints(), field);
    }

    private String text(String key, String english) {
        String value = (translator == null) ? null : translator.getString(key);
        return (value == null || value.trim().length() == 0) ? english : value;
    }
}
