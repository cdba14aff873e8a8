/*
 * Two-button dialog that records which button closed it. The setters store the labels and the
 * default choice, createPanel builds the buttons and wires one listener to both, and yes or no
 * reads the recorded answer afterwards. The labels and default choice are read only inside
 * createPanel, so those setters must be called before it.
 */
package com.valbeza.ui;

import com.valbeza.runtime.OS;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class YesNoDialog extends PopupDialog {

	private boolean defaultYes;

	private boolean answerYes;

	private String yesLabel;

	private String noLabel;

	private JButton yesButton;

	private JButton noButton;

	public void setYesLabel(String yes) {
		this.yesLabel = yes;

	}

	public void setNoLabel(String no) {
		this.noLabel = no;

	}

	public void setYesToDefault() {
		this.defaultYes = true;
	}

	public void setNoToDefault() {
		this.defaultYes = false;
	}

	public boolean yes() {
		return answerYes;
	}

	public boolean no() {
		return !answerYes;
	}

	public void createPanel() {
		// getButtonsPanel must run first, because it assigns yesButton and noButton, which the
		// listener and default-button steps dereference.
		JPanel topPanel = getPanel(getButtonsPanel());

		// Make the buttons do something
		createButtonListeners();

		getContentPane().add(topPanel);
		// pack runs before the default-button and focus steps, and centering comes last so that it
		// uses the packed size.
		pack();

		if (defaultYes) {
			getRootPane().setDefaultButton(yesButton);
			UiLayoutUtilities.setFocus(yesButton);
		} else {
			getRootPane().setDefaultButton(noButton);
			UiLayoutUtilities.setFocus(noButton);
		}
		UiLayoutUtilities.centerOnScreen(this);
	}

	private final JPanel getButtonsPanel() {
		ButtonsIcons buttonIcons = new ButtonsIcons();
		// Yes and No fill the OK and Cancel slots of the shared button panel, with no icons
		// passed.
		JPanel buttonPanel = buttonIcons.getOkCancelPanel(yesLabel, null, noLabel, null);
		yesButton = buttonIcons.getOkButton();
		yesButton.setName("OkButton");
		noButton = buttonIcons.getCancelButton();
		noButton.setName("CancelButton");
		return buttonPanel;
	}

	private final JButton getFirstButton() {
		JButton firstButton = yesButton;
		if (OS.isMacOsX()) {
			firstButton = noButton;
		}
		return firstButton;
	}

	private final JButton getSecondButton() {
		JButton secondButton = noButton;
		if (OS.isMacOsX()) {
			secondButton = yesButton;
		}
		return secondButton;
	}

	private final void createButtonListeners() {
		ButtonListener buttonListener = new ButtonListener();
		yesButton.addActionListener(buttonListener);
		noButton.addActionListener(buttonListener);
	}

	private class ButtonListener implements ActionListener {

		/**
		 * Clicks from any other source are ignored. Each button stores its answer before exit(),
		 * so the value is set before the dialog closes.
		 */
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == yesButton) {
				answerYes = true;
				exit();
			} else if (source == noButton) {
				answerYes = false;
				exit();
			}
		}

	}

	/**
	 * The defaults make Yes the default button, set the answer to yes, and label the buttons Yes
	 * and No.
	 */
	private final void initFields() {
		defaultYes = true;
		answerYes = true;
		yesLabel = "Yes";
		noLabel = "No";
	}

	public YesNoDialog(Frame owner) {
		super(owner);
		initFields();
	}

	public YesNoDialog(Dialog owner) {
		super(owner);
		initFields();
	}

	/**
	 * Every constructor runs initFields after the superclass constructor.
	 */
	public YesNoDialog() {
		initFields();
	}

}
