/*
 * A wizard panel that shows a fixed trial-copy notice and relabels its Next button as Install.
 * InstallWizard treats a customBeforeInstallWizardPanelClass property that starts with this
 * class's name as a trial copy and asks its own question instead. Its addCustomWizardPanel also
 * skips this class whenever it appears in a custom panel property.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Custom class for JExpress. This class is included so it can display
 * a trial copy warning to the end user before launching the installer.
 * The user will select "next" in order to install, so the button label
 * is changed to "install".
 */
public class JExpressCustomClass extends WizardPanel
	implements JExpressConstants, InstallerConstants
{

	@Override
	public String getNextButtonLabel()
	{
		// The label comes from the localized "InstallButton" string, so the Next button on this
		// panel reads as Install.
		String installLabel = Installer.getInstaller().getLocalizedString("InstallButton");
		return installLabel;
	}

	@Override
	public String getNextButtonIconName()
	{
		return getDefaultInstallButtonIconName();
	}

	public JExpressCustomClass(PropertyList props)
	{
		super(props);

		// Gives a 20-pixel empty margin on every side of the panel.
		final EmptyBorder border = new EmptyBorder(20, 20, 20, 20);

		final JPanel panel = new JPanel();
		setLayout(new BorderLayout());
		setBorder(border);

		final GridBagConstraints constraint = GridBagControl.getDefaultConstraints();
		constraint.anchor = GridBagConstraints.CENTER;
		
		final GridBagConstraints contentConstraint = GridBagControl.getDefaultConstraints();
		contentConstraint.weightx = 1;
		contentConstraint.fill = GridBagConstraints.HORIZONTAL;

		GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;

		// Rows go from top to bottom: spacing, the bold "Trial Copy" header, then the question and
		// the two notice lines. Each line is followed by vertical spacing and centered by its
		// constraint.
		GridBagControl gridBagCtrl = new GridBagControl(panel);
		gridBagCtrl.addVerticalSpace();
		final JLabel header = new JLabel("Trial Copy");
		Fonts.setFont(header, Fonts.Bold);
		gridBagCtrl.endRow(header);
		gridBagCtrl.addVerticalSpace();
			
		final JLabel title = new JLabel("Did you create this installer?");
		title.setFont(Fonts.Big);
		final JLabel original = new JLabel("If not, this is an unlicensed copy of this installation software.");
		original.setFont(Fonts.Dialog);
		final JLabel warning = new JLabel(
				"The installer is only licensed by Vendorco for the developer's in-house evaluation, and this " +
				"notice does not appear with a purchased license."
		);
		warning.setFont(Fonts.Dialog);
		
		gridBagCtrl.add(constraint, title);
		gridBagCtrl.addVerticalSpace();
		gridBagCtrl.add(constraint, original);
		gridBagCtrl.addVerticalSpace();
		gridBagCtrl.add(constraint, warning);
		gridBagCtrl.addVerticalSpace();
	
		// Added with no constraint, the inner panel goes into the center region of the
		// BorderLayout.
		add(panel);
	}

}
