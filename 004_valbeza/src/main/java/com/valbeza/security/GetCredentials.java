/*
 * Builds and checks a two-field credentials form. createMainPanel lays out the header, the
 * subhead, the e-mail and PIN fields and, if one was set before the call, the wrong-licence note;
 * the header and subhead labels are kept, so their setters work later too. isOk and showError
 * share getMissingField, which reports only the first empty field, and showError also writes it to
 * the "credentials" log.
 */
package com.valbeza.security;

import com.valbeza.io.Log;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;

import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The form that asks for licence credentials: the primary contact (an e-mail address) and the id
 * code sent to it. Both must be filled in. Texts come from the translator when it has them, and
 * are English otherwise (the translator may be null).
 */
public class GetCredentials {

    /**
     * One log for all instances; logMessage and showError both write to it.
     */
    private static final Log log = new Log("credentials");

    private final LocaleTranslator translator;
    private final JLabel header = new JLabel();
    private final JLabel subhead = new JLabel();
    private final JTextField primaryContact = new JTextField(25);
    private final JTextField idCode = new JTextField(25);
    /**
     * Empty rather than null so the length checks in createMainPanel and showHelp need no null
     * test; setWrongLicenseEmail maps null to empty.
     */
    private String wrongLicenseEmail = "";

    public GetCredentials(LocaleTranslator translator) {
        this.translator = translator;
        header.setFont(Fonts.Big);
    }

    public JPanel createMainPanel() {
        JPanel panel = new JPanel();
        GridBagControl gbc = new GridBagControl(panel);
        gbc.endRow(GridBagControl.getTextConstraints(), header);
        gbc.endRow(GridBagControl.getTextConstraints(), subhead);
        gbc.addBlankRow();
        gbc.add(GridBagControl.getLabelForTextConstraints(), new JLabel(text("PrimaryContact", "E-mail:")));
        gbc.endRow(GridBagControl.getTextConstraints(), primaryContact);
        gbc.add(GridBagControl.getLabelForTextConstraints(), new JLabel(text("IdCode", "PIN:")));
        gbc.endRow(GridBagControl.getTextConstraints(), idCode);
        // Read when the panel is built, so setWrongLicenseEmail must come before createMainPanel
        // for the note to show in it; showHelp reads it each time it runs.
        if (wrongLicenseEmail.length() > 0) {
            gbc.addBlankRow();
            gbc.endRow(GridBagControl.getTextConstraints(), new JLabel(wrongLicenseEmail));
        }
        // Asks for focus on the e-mail field, the first one getMissingField checks.
        UiLayoutUtilities.setFocus(primaryContact);
        return panel;
    }

    public String getTitle() {
        return text("CredentialsTitle", "License");
    }

    public void setHeader(String text) {
        header.setText(text);
    }

    public void setSubhead(String text) {
        subhead.setText(text);
    }

    public void setWrongLicenseEmail(String text) {
        wrongLicenseEmail = (text == null) ? "" : text;
    }

    public String getPrimaryContact() {
        // Trimmed, so a field holding only spaces counts as empty in getMissingField.
        return primaryContact.getText().trim();
    }

    public void setPrimaryContact(String text) {
        primaryContact.setText(text);
    }

    public String getIdCode() {
        return idCode.getText().trim();
    }

    public void setIdCode(String text) {
        idCode.setText(text);
    }

    /**
     * True when both fields are filled in.
     */
    public boolean isOk() {
        return getMissingField() == null;
    }

    /**
     * Tells the user which field is missing.
     */
    public void showError() {
        String missing = getMissingField();
        if (missing != null) {
            logMessage(missing);
            UserNotices.noteError(getTitle(), missing, text("Ok", "OK"));
        }
    }

    public void showHelp() {
        List note = new Vector();
        note.add(text("CredentialsHelp", "Enter the e-mail address you registered with and the PIN sent to it."));
        if (wrongLicenseEmail.length() > 0) {
            note.add(wrongLicenseEmail);
        }
        // The dialog title comes from getTitle and its heading from the header label's current
        // text.
        UserNotices.note(getTitle(), header.getText(), note, text("Ok", "OK"));
    }

    public void logMessage(String message) {
        log.write(message);
    }

    /**
     * The message for the first empty field, or null when both are filled in.
     */
    private String getMissingField() {
        String missing = null;
        if (getPrimaryContact().length() == 0) {
            missing = text("MissingPrimaryContact", "Please enter your e-mail address.");
        } else if (getIdCode().length() == 0) {
            missing = text("MissingIdCode", "Please enter your PIN.");
        }
        return missing;
    }

    private String text(String key, String english) {
        String value = (translator == null) ? null : translator.getString(key);
        // A translation that is missing, empty or only spaces falls back to the English text; with
        // a null translator every text is English.
        return (value == null || value.trim().length() == 0) ? english : value;
    }
}
