/*
 * Shows the license text from the file named by the installLicenseFilename property, with an agree
 * checkbox below it, and lets the wizard move on only once that box is ticked. getPanel builds the
 * layout with the checkbox disabled, and showText enables it after the superclass has displayed
 * the text. A listener on the checkbox passes its state to setNextButtonEnabled. That method, like
 * isNextButtonEnabled and isOk, reads agreed(), so getPanel must have run before any of them.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.util.PropertyList;

import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 *	License panel shows the license text and requires the user to agree to it.
 */
public class LicensePanel extends TextPanel {

	private static final Log log = new Log( "licensepanel" );

	private JCheckBox agreeCheckBox;

	public boolean isOk() {
		boolean ok = agreed();
		// A silent install accepts the license whatever the checkbox state, so ok is forced to
		// true; otherwise the checkbox state stands.
		if ( getPropertyList().getBooleanProperty("silentInstall", false) ) {
			// silent install
			ok = true;
			log.write( "silent install" );
		} else {
			log.write( "ok: " + ok );
		}
		return ok;
	}

	public boolean isNextButtonEnabled() {
		boolean ok = false;
		boolean superOk = super.isNextButtonEnabled();
		if ( superOk && agreed() ) {
			ok = true;
		}
		log.write( "isNextButtonEnabled: " + ok );
		return ok;
	}

	public void setNextButtonEnabled( boolean ok ) {
		// A request to enable becomes false unless the box is ticked, while a request to disable
		// always passes through unchanged.
		if ( ok ) {
			// If passing in a true value, it still needs to be checked
			ok = false;
			if ( agreed() ) {
				ok = true;
			}
		}

		// Do the actual setEnabled()
		super.setNextButtonEnabled( ok );
	}


	public String getName() {
		return "LicensePanel";
	}

	protected JPanel getPanel() {

		final JPanel panel = new JPanel();
		GridBagControl pc = new GridBagControl( panel );
		GridBagConstraints c = pc.getConstraints();

		// The text area takes all spare space in both directions, which leaves the checkbox on its
		// own row below it.
		c.fill = c.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		pc.endRow( c, super.getPanel() );

		// Agree checkbox
		String agreeLabel = Installer.getInstaller().getLocalizedString("AgreeButton");
		agreeCheckBox = new JCheckBox( agreeLabel, false );
		agreeCheckBox.setIconTextGap( agreeCheckBox.getIconTextGap() * 2 );
		// The checkbox starts disabled, so the user cannot agree until showText has displayed the
		// license.
		agreeCheckBox.setEnabled( false );
		ItemStateListener listener = new ItemStateListener();
		agreeCheckBox.addItemListener( listener );
		pc.endRow( agreeCheckBox );

		log.write( "agree: " + agreed() );
		return panel;
	}

	private class ItemStateListener implements ItemListener {
		public void itemStateChanged( ItemEvent e ) {
			if ( e.getSource() == agreeCheckBox ) {
				setNextButtonEnabled( agreed() );
			}
		}
	}

	protected void showText() {
		super.showText();
		agreeCheckBox.setEnabled( true );
        if (!agreeCheckBox.isSelected()) {
            agreeCheckBox.requestFocusInWindow();
        }
	}

	/**
	 * On failure the wizard goes to the panel named FinalPanel.
	 */
	protected void quitAfterFailure() {
		log( "got error; showing Final panel" );
		showPanel( "FinalPanel" );
	}

	private final boolean agreed() {
		return agreeCheckBox.isSelected();
	}

    public LicensePanel(PropertyList pl) {
        super(pl, pl.getProperty("installLicenseFilename"));
    }

}
