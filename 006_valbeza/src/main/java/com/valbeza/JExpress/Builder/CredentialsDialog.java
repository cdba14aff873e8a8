/*
 * Shows a modal dialog that wraps a GetCredentials form with Ok, Cancel and Help buttons and
 * reports whether the user accepted valid credentials. Callers set the contact, id code, header,
 * subhead and button text through the forwarding setters, then call createPanel, which builds the
 * form and buttons and wires the listeners, and only then show the dialog. Ok closes the dialog
 * only when the credentials check passes. Cancel and the window close button both clear userOk and
 * close it. Afterwards isOk needs both the user's acceptance and a passing check.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.security.GetCredentials;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.LocaleTranslator;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class CredentialsDialog extends JDialog {

	/**
	 * Set only by the Ok handler from the credentials check and cleared by Cancel and close, so
	 * isOk stays false unless Ok passed.
	 */
	private boolean userOk = false;

	private JButton okButton;
	private String okLabel = "Ok";
	private String okIconFilename = "ok-valbeza.png";
	private String okTip = "";

	private JButton cancelButton;
	private String cancelLabel = "Cancel";
	private String cancelIconFilename = "cancel-valbeza.png";
	private String cancelTip = "";

	private JButton helpButton;
	private String helpLabel = "Help";
	private String helpIconFilename = "help-valbeza.png";
	private String helpTip = "";

	private boolean showIcons = true;

	/**
	 * Holds the form fields and does the checking, error and help display and logging; the setters
	 * and getters here only forward to it.
	 */
	private GetCredentials credentials = null;

	public CredentialsDialog(Container parent, boolean showIcons, LocaleTranslator translator) {
		// The true flag makes the dialog modal, so setVisible(true) blocks the caller until exit
		// hides and disposes it.
		super(UiLayoutUtilities.forceJFrameParent(parent), true);
		this.showIcons = showIcons;
		this.credentials = new GetCredentials(translator);
	}

	public void setPrimaryContact(String text) {
		this.credentials.setPrimaryContact(text);
	}

	public String getPrimaryContact() {
		return this.credentials.getPrimaryContact();
	}

	public void setIdCode(String code) {
		this.credentials.setIdCode(code);
	}

	public String getIdCode() {
		return this.credentials.getIdCode();
	}

	public boolean isOk() {
		// Both must hold: userOk is false until Ok passes the check, and the check is asked again
		// here.
		return this.userOk && this.credentials.isOk();
	}

	/**
	 * The label, icon and tip setters only store values, which take effect only if called before
	 * createPanel, since createButtons reads them there.
	 */
	public void setOkLabelIcon(String label, String iconName, String tip) {
		this.okLabel = label;
		this.okIconFilename = iconName;
		this.okTip = tip;
	}

	public void setCancelLabelIcon(String label, String iconName, String tip) {
		this.cancelLabel = label;
		this.cancelIconFilename = iconName;
		this.cancelTip = tip;
	}

	public void setHelpLabelIcon(String label, String iconName, String tip) {
		this.helpLabel = label;
		this.helpIconFilename = iconName;
		this.helpTip = tip;
	}

	public void setHeader(String text) {
		this.credentials.setHeader(text);
	}

	public void setSubhead(String text) {
		this.credentials.setSubhead(text);
	}

	public void setWrongLicenseEmail(String email) {
		this.credentials.setWrongLicenseEmail(email);
	}

	public void createPanel() {

		JPanel buttonsPanel = new JPanel();
		GridBagControl gridbag = new GridBagControl(buttonsPanel);

		buttonsPanel.setBorder(UiLayoutUtilities.getMarginBorder());

		JPanel mainPanel = this.credentials.createMainPanel();
		gridbag.addCentered(mainPanel);
		// createButtons runs here and assigns the three button fields that the listener wiring
		// below needs; attaching listeners before this line would hit null fields.
		gridbag.addCentered(this.createButtons());

		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(buttonsPanel, BorderLayout.CENTER);
		this.setTitle(this.credentials.getTitle());

		this.pack();
		UiLayoutUtilities.centerComponent(this);

		// WindowAdapter and ActionListener here name the inner classes below, which shadow the
		// java.awt.event types of the same names.
		this.addWindowListener(new WindowAdapter());

		//
		// Make all the components listen to what happens
		//
		ActionListener actionListener = new ActionListener();
		this.okButton.addActionListener(actionListener);
		this.cancelButton.addActionListener(actionListener);
		this.helpButton.addActionListener(actionListener);
	}

	private JPanel createButtons() {

		ButtonsIcons b = new ButtonsIcons();
		b.setShowIcons(this.showIcons);

		// Make a panel with ok, cancel, and help buttons with tooltips
		JPanel panel = b.getOkCancelHelpPanel(
			this.okLabel,
			this.okTip,
			this.cancelLabel,
			this.cancelTip,
			this.helpLabel,
			this.helpTip);

		// The panel helper creates the buttons, so the fields are read back from it to attach
		// icons and listeners.
		this.okButton = b.getOkButton();
		this.cancelButton = b.getCancelButton();
		this.helpButton = b.getHelpButton();

		// Replace the button icons with images
		if (this.showIcons) {
			this.okButton.setIcon(b.getIcon(this.okIconFilename));
			this.cancelButton.setIcon(b.getIcon(this.cancelIconFilename));
			this.helpButton.setIcon(b.getIcon(this.helpIconFilename));
		}

		// Make ok the default button if user presses "return" key
		this.getRootPane().setDefaultButton(this.okButton);

		return panel;

	} //createButtons()

	private void okButtonClicked() {

		this.credentials.logMessage("getting credentials ok button clicked");

		this.userOk = this.credentials.isOk();

		if (this.userOk) {
			this.credentials.logMessage("preliminary credentials check ok");
			exit();
		} else {
			// On a failed check the dialog stays open so the user can correct the entries.
			this.credentials.showError();
		}

	} //okButtonClicked()

	private void cancelButtonClicked() {
		this.credentials.logMessage("getting credentials cancel button clicked");
		this.userOk = false;
		exit();
	}

	private void helpButtonClicked() {
		// Help leaves userOk and the dialog open as they were.
		this.credentials.showHelp();
	}

	private void closeWindow() {
		this.credentials.logMessage("getting credentials close button clicked");
		this.userOk = false;
		exit();
	}

	/**
	 * Shared close path for Ok, Cancel and the window close button; hiding the modal dialog also
	 * returns the caller from its blocking setVisible(true).
	 */
	private void exit() {
		this.setVisible(false);
		this.dispose();
	}

	private class ActionListener implements java.awt.event.ActionListener {
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			// Matches by identity against the fields set in createButtons; events from any other
			// source are ignored.
			if (source == okButton) {
				okButtonClicked();
			} else if (source == cancelButton) {
				cancelButtonClicked();
			} else if (source == helpButton) {
				helpButtonClicked();
			}
		}
	}

	private class WindowAdapter extends java.awt.event.WindowAdapter {
		public void windowClosing(WindowEvent e) {
			Object source = e.getSource();
			// Treats the title-bar close the same as Cancel.
			if (source == CredentialsDialog.this) {
				closeWindow();
			}
		}
	}

}
