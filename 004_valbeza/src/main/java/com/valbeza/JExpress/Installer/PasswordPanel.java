/*
 * Asks for an installation password and checks it against a stored digest, not against plain text.
 * The constructor builds a bordered panel that holds a bold label and a password field. isOk then
 * hashes the field's text with SecurityUtilities.toDigestString and compares the result with the
 * installPasswordDigest property. On a mismatch it shows a localized note and writes to the error
 * log.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.security.SecurityUtilities;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

/** Class PasswordPanel requests an installation password from the user.
 */
public class PasswordPanel extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

	@Override
	public boolean isOk() {
		boolean ok = true;

		// Get the digest and verify the password
		String targetDigest = getPropertyList().getProperty( "installPasswordDigest" );
		String enteredDigest = SecurityUtilities.toDigestString( password.getText() );

		// Check if the passwords match
		if ( targetDigest == null || targetDigest.length() == 0 || (targetDigest.length() > 0 && (! targetDigest.equals( enteredDigest )) ) ) {
			// The check also fails when the property is absent or empty, so an installer with no
			// digest set rejects every entry, a blank one included.
			ok = false;
			note( getLocalizedString( "IncorrectPassword" ) );
			ErrorLog.getLog().write( "Incorrect password" );
		}

		return ok;
	}

	@Override
	public String getName() {
		return "PasswordPanel";
	}

	// Password text field
	private JPasswordField password;

    public PasswordPanel( PropertyList pl ) {
        super(pl);
        addPanel();
    }

	private final void addPanel() {

		// Indent this panel's border 20 pixels.
		int gap = 20;
		// The border is 20 pixels on each side; for example, a 400-pixel-wide panel leaves 360
		// pixels for its content.
		EmptyBorder eb = new EmptyBorder( gap, gap, gap, gap );

		// Set up the panel
		this.setLayout( new BorderLayout() );
		this.setBorder( eb );

        GridBagConstraints gbc = GridBagControl.getDefaultConstraints();
		gbc.anchor = gbc.CENTER;

		// Password field
		gbc = GridBagControl.getDefaultConstraints();
		// A weightx of 1.0 with HORIZONTAL fill lets the password field stretch across the full
		// width while keeping its natural height.
		gbc.weightx = 1.0;
		gbc.fill = gbc.HORIZONTAL;

		JPanel jp = new JPanel();
		GridBagControl pc = new GridBagControl( jp );
		pc.addVerticalSpace();
		JLabel installPasswordLabel = new JLabel( getLocalizedString( "InstallPassword" ) );
		Fonts.setFont(installPasswordLabel, Fonts.Bold);
		pc.endRow( installPasswordLabel );
		pc.addVerticalSpace();
		password = new JPasswordField( );
		password.setToolTipText( getLocalizedString("PasswordToolTip") );
		password.setEditable( true );
		pc.endRow( gbc, password );
		pc.addVerticalSpace();
		// Under BorderLayout, add without a constraint puts jp in the center region, so it fills
		// all the space inside the border.
		add( jp );
	}

	/**
	 * Every text shown on this panel, including the label, the tooltip and the wrong-password
	 * note, comes from the installer singleton's localized strings.
	 */
	private final String getLocalizedString( String key ) {
		return Installer.getInstaller().getLocalizedString( key );
	}

}
