/*
 * Wraps a caller-built panel as the file selection step of a wizard. isOk lets the wizard go on
 * only when the shared Interaction's files list has at least one entry, and shows a note
 * otherwise. The cancel button on this step is shown as Exit with its own icon.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class FilesWizardPanel
	extends WizardPanel
	implements JExpressConstants, InstallPropertyNames {

	//
	// Members
	//
	Interaction interaction;

	//
	// Constructors
	//
	public FilesWizardPanel(PropertyList properties, Interaction interaction, JPanel panel) {

		super(properties);

		this.interaction = interaction;

		this.setLayout(new BorderLayout());
		// The given panel fills the whole step.
		this.add(panel, BorderLayout.CENTER);

	} //FilesWizardPanel constructor

	//
	// Public methods
	//
	public boolean isOk() {
		boolean ok = allFieldsOk();
		if (!ok) {
			String[] message = {
				"You must add at least one file or directory."
			};
			this.note(message);
		}
		return ok;
	}

	//
	// Package methods
	//
	boolean allFieldsOk() {
		// Reads the count straight from interaction.filesList, so this panel keeps no file state
		// of its own.
		int numFiles = this.interaction.filesList.getItems().size();
		return numFiles > 0;
	}

	@Override
	public String getCancelButtonLabel() {
		return "Exit";
	}

	@Override
	public String getCancelButtonIconName() {
		return "exit-valbeza.png";
	}

	public String getName() {
		return "Select";
	}

} //FilesWizardPanel
