/*
 * Runs as a wizard step that, on activation, copies an optional theme pack file from the
 * installer's temporary directory into the application's JExpress subdirectory, logging success,
 * failure or absence, and then moves on. The file name comes from the themePackFilename property,
 * and its absence is a normal case that is only logged. Next and Previous are disabled because the
 * panel advances by itself.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

//------------------------------------------------------------------

public class CopyThemePack extends WizardPanel
                               implements JExpressConstants,
                               InstallPropertyNames,
                               InstallerConstants {

    //----------------------------------------------------------------

    @Override
    public boolean isNextButtonEnabled() { return false; }

    @Override
    public boolean isPreviousButtonEnabled() { return false; }

    //----------------------------------------------------------------

    @Override
    public void setActive( boolean active ) {

        if ( active ) {

            // The "" default turns a missing property into the "No theme pack included" branch.
            final String themePackFilename = getPropertyList().getProperty( "themePackFilename", "" );
            final File source = new File( CustomInstaller.getTempDirectory(), themePackFilename );

            // The length test comes first so an empty name never counts as a theme pack, even
            // though the File built from it may exist.
            if ( themePackFilename.length() > 0 && source.exists() ) {

                final String dirName = getPropertyList().getProperty( "applicationDirectory" ),
                subdirName = "JExpress";
                File dir = new File( dirName, subdirName );
                // The copy needs the JExpress subdirectory to exist already; this panel does not
                // create it.
                if ( dir.exists() ) {
                    try {
                        // copy the theme pack
                        File dest = new File( dir, themePackFilename );
                        FileSystem.copyFile( source, dest );
                        CustomInstaller.logToInstaller( "Copied theme pack: " + themePackFilename );
                    } catch ( Exception e ) {
                        // A failed copy is logged and does not stop the install.
                        CustomInstaller.logException( "Unable to install the theme pack: " + themePackFilename, e );
                    }

                } else {
                    // Reached when the JExpress subdirectory is missing, even though the source
                    // file was found.
                    CustomInstaller.logToInstaller( "Theme pack " + themePackFilename + " not found" );
                }

            } else {
                CustomInstaller.logToInstaller( "No theme pack included" );
            }

            // Called on every path, so the panel never blocks the wizard.
            showNextPanel();

        }

    }

    //----------------------------------------------------------------

    private final void deleteSubdirectory( String dirName, String subdirName ) {
        // Builds the child path from the two parts and hands it to FileSystem.removeDirectory.
        File dir = new File( dirName, subdirName );
        FileSystem.removeDirectory( dir );
    }

    //----------------------------------------------------------------

    public CopyThemePack( PropertyList pl, Log log ) {

        super(pl, log);

        EmptyBorder border = new EmptyBorder( 12, 12, 12, 12 );
        setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
        setBorder( border );

        JPanel gridPanel = new JPanel();
        GridBagControl gbc = new GridBagControl( gridPanel );

        gbc.addVerticalSpace();

        // create notice label
        JLabel noticePanel = new JLabel( JExpressInstaller.getInstaller().getLocalizedString( "Installing" ), JLabel.CENTER );
        LocaleTranslator.setFont( noticePanel, new Font( "BoldFont", Font.BOLD, 12 ) );

        gbc.addCentered( noticePanel );
        gbc.endRow();
        gbc.addVerticalSpace();

        add( gridPanel );

    }

    //----------------------------------------------------------------

}
