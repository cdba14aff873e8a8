/*
 * Collects a licensee name, user id and serial number and, when the user leaves the panel, writes
 * them into the JExpress/update.control properties file under the application directory. setActive
 * runs the check in isOk, loads the existing file into a fresh PropertyList, overwrites three keys
 * and saves it back. The file must already exist, because a failed load skips the save. The file
 * path is built once, from programDir, and cached for later calls.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

//------------------------------------------------------------------

public class CustomerUpdatePanel extends WizardPanel
                               implements InstallPropertyNames,
                               UpdatePropertyNames,
                               JExpressConstants {

    //----------------------------------------------------------------

    @Override
    public boolean isPreviousButtonEnabled() { return false; }

    //----------------------------------------------------------------

    @Override
    public void setActive( boolean active ) {

        // Acts on deactivation, when the panel is left. A failed check only shows a note and skips
        // saving; it does not stop navigation.
        if ( !active ) {

            // Must be set before updatePropertiesFilename is first called, because that method
            // builds and caches its path from this value.
            programDir = getPropertyList().getProperty( "applicationDirectory", "" );
            if ( programDir != null && isOk() ) {

                // A fresh list on every visit, so only the values read from the file plus the
                // three below get saved.
                properties = new PropertyList();
                if ( loadPropertyList() ) {
                    // Field-to-key mapping: the licensee name goes to licenseeName, the user id to
                    // userName, and the serial number to password.
                    properties.setProperty( "licenseeName", userName.getText() );
                    properties.setProperty( "userName", userId.getText() );
                    properties.setProperty( "password", serialNumber.getText() );
                    // The save result is not checked, so a write failure goes unreported.
                    savePropertyList();
                }

            }

        }

    }

    //----------------------------------------------------------------

    public boolean isOk() {
        boolean result = false;
        // All three fields must exist and be non-empty before the serial number length is checked.
        if ( userName != null && userId != null && serialNumber != null && userName.getText().length() > 0 && userId.getText().length() > 0 && serialNumber.getText().length() > 0 ) {
            // Only the serial number has a length rule: "1234567" (7 characters) is rejected with
            // a note, while "12345678" passes.
            if ( serialNumber.getText().length() >= 8 ) {
                result = true;
            } else {
                UiUtilities.note( "Invalid user id and/or serial number.", JExpressInstaller.getInstaller().getLocalizedString( "Ok" ) );
            }
        } else {
            // The two lines show as one note, with an OK button whose label is localized.
            String[] message = { "Enter your name and the user id/password", "issued to you when you purchased JExpress." };
            UiUtilities.note( message, JExpressInstaller.getInstaller().getLocalizedString( "Ok" ) );
        }
        return result;
    }

    //----------------------------------------------------------------

    private final boolean loadPropertyList() {

        boolean result = true;

        try {
            // A missing or unreadable file makes this constructor throw, and the catch reports
            // false.
            FileInputStream fis = new FileInputStream( updatePropertiesFilename() );
            if ( fis != null ) {
                properties.load( fis );
                fis.close();
            } else {
                result = false;
            }
        } catch ( Exception e ) {
            result = false;
        }

        return result;

    }

    //----------------------------------------------------------------

    public boolean savePropertyList() {

        boolean success = true;

        try {
            FileOutputStream fos = new FileOutputStream( updatePropertiesFilename() );
            // The second argument becomes the header comment written at the top of the file.
            properties.save( fos, "JExpress Update Properties" );
            fos.close();
        } catch ( Exception e ) {
            success = false;
        }

        return success;

    }

    //----------------------------------------------------------------

    private final String updatePropertiesFilename() {
        // Built on first use and reused afterwards. For example, programDir "/opt/app" gives
        // "/opt/app/JExpress/update.control" on Unix.
        if ( updatePropertiesName == null || updatePropertiesName.length() <= 0 ) {
            updatePropertiesName = programDir + File.separatorChar + "JExpress" + File.separatorChar + "update.control";
        }
        return updatePropertiesName;
    }

    //----------------------------------------------------------------


    public CustomerUpdatePanel( PropertyList pl, Log log ) {

        super(pl, log);

        EmptyBorder border = new EmptyBorder( 20, 20, 20, 20 );
        setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
        setBorder( border );

        GridBagConstraints  labelConstraints = GridBagControl.getDefaultConstraints();
        // Labels are centered in their cells, while the fields below take extra width through
        // weightx 1.0 and horizontal fill.
        labelConstraints.anchor = GridBagConstraints.CENTER;

        GridBagConstraints  fieldConstraints = GridBagControl.getDefaultConstraints();
        fieldConstraints.weightx = 1.0;
        fieldConstraints.fill = GridBagConstraints.HORIZONTAL;

        GridBagConstraints centerConstraints = GridBagControl.getDefaultConstraints();
        centerConstraints.fill = GridBagConstraints.HORIZONTAL;

        JPanel gridPanel = new JPanel();
        GridBagControl gbc = new GridBagControl( gridPanel );
        gbc.addVerticalSpace();

        JLabel label = new JLabel( "Update On Demand Configuration" );
        LocaleTranslator.setFont( label, new Font( "Bold", Font.BOLD, 12 ) );
        gbc.endRow( label );

        gbc.addVerticalSpace();

        gbc.add( labelConstraints, new JLabel( "Licensee name:" ) );
        userName = new JTextField();
        userName.setToolTipText( "Your first and last name" );
        userName.setEditable( true );
        gbc.add( fieldConstraints, userName );
        gbc.addVerticalSpace();

        gbc.add( labelConstraints, new JLabel( "User id:" ) );
        userId = new JTextField();
        userId.setToolTipText( "ID supplied to you when you purchased JExpress" );
        userId.setEditable( true );
        gbc.add( fieldConstraints, userId );
        gbc.addVerticalSpace();

        gbc.add( labelConstraints, new JLabel( "Serial number:" ) );
        serialNumber = new JTextField();
        serialNumber.setToolTipText( "Serial number, same as password, supplied to you when you purchased JExpress" );
        serialNumber.setEditable( true );
        gbc.add( fieldConstraints, serialNumber );
        gbc.addVerticalSpace();

        // Fixed text that stays the same whatever the validation outcome.
        hint = new JLabel( "Please fill in all fields" );
        gbc.addCentered( hint );
        gbc.addVerticalSpace();

        add( gridPanel );

    }

    //----------------------------------------------------------------

    JTextField userName;
    JTextField userId;
    JTextField serialNumber;
    JLabel hint;

    /**
     * Holds the file contents between loadPropertyList and savePropertyList within one setActive
     * call.
     */
    PropertyList properties;

    String programDir;
    /**
     * Cached path; after it is first set, later changes to programDir do not affect it.
     */
    String updatePropertiesName;


}
