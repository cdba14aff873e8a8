/*
 * Deletes the registration class file from the installed application's build package directory
 * when the panel becomes active, then advances the wizard by itself. Both navigation buttons stay
 * disabled, and the constructor shows only a centered, localized label.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
*   This class performs version installation tasks.
*/
public class TIPanel extends WizardPanel implements JExpressConstants, InstallerConstants {

	final String VersionFilename = "version.txt";

	public void setActive(boolean isActive) {

		if (isActive) {
			String appDirname = getPropertyList().getProperty("applicationDirectory", "");
			if (appDirname != null) {
				// Turns the package name into a relative path with the platform separator, e.g.
				// com/valbeza/JExpress/Build on a Unix-like system.
				String buildPath = "com.valbeza.JExpress.Build".replace('.', File.separatorChar);
				File buildDir = new File(appDirname, buildPath);
				// File.delete returns false rather than throwing when the file is absent, so the
				// panel still advances.
				new File(buildDir, "JExpressRegistration.class").delete();
			}
			// Runs whether or not a deletion happened.
			showNextPanel();
		}
	}

	/**
	 * The user cannot step past this panel, because setActive moves on by itself.
	 */
	public boolean isNextButtonEnabled() {
		return false;
	}

	public boolean isPreviousButtonEnabled() {
		return false;
	}

	/**
	*   Constructor
	*
	*   @param propsList
	*   @param logger
	*/
	public TIPanel(PropertyList propsList, Log logger) {
		super(propsList, logger);

		setLayout(new BorderLayout());
		JLabel label = new JLabel(JExpressInstaller.getInstaller().getLocalizedString("UpdatingVersion"), SwingConstants.CENTER);
		LocaleTranslator.setFont(label, new Font("BigFont", Font.BOLD, 12));
		add(label);

	}

	/**
	*   Constructor
	*/
	public TIPanel() {
	}

}
