/*
 * Runs as a pass-through wizard step that, when shown, backs up platform.properties in every
 * subdirectory of the application's platforms directory to platform.properties.bak, then moves
 * straight on to the next panel. backupAllPlatforms does the copying and, if any copy fails, calls
 * eraseBackups so that either a full set of backups remains or none does. The application
 * directory comes from the shared property list that the WizardPanel base holds. Next and Previous
 * are disabled because the panel advances by itself.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.ui.UiUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.JLabel;

//------------------------------------------------------------------

public class BackupProperties extends WizardPanel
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

        // Work is done only on activation; deactivating the panel does nothing.
        if ( active ) {

            // The "" default means a missing property skips the backup instead of resolving
            // "platforms" against the working directory.
            final String dirName = getPropertyList().getProperty( "applicationDirectory", "" );
            if ( dirName != null && dirName.length() > 0 ) {
                File platformsDir = new File( dirName, "platforms" );
                // If platforms is absent or is a plain file, nothing is backed up but the wizard
                // still advances.
                if ( platformsDir.exists() && platformsDir.isDirectory() ) {
                    backupAllPlatforms( platformsDir );
                }
            }

            // Called whether or not a backup ran, so this panel never waits for user input.
            showNextPanel();

        }

    }

    //----------------------------------------------------------------

    void backupAllPlatforms( File platformsDir ) {

        // Cleared by any failed subdirectory, and checked only after the loop has visited every
        // entry.
        boolean success = true;

        // list() yields null when the path cannot be read as a directory, which the next check
        // treats the same as an empty directory.
        String[] subdirs = platformsDir.list();

        if ( subdirs != null && subdirs.length > 0 ) {
            for ( int i = 0; i < subdirs.length; i++ ) {
                String subdirname = subdirs[i];
                // Entries that are plain files give paths that do not exist, so both branches
                // below skip them.
                File  subdir = new File( platformsDir, subdirname ),
                     propfile = new File( subdir, "platform.properties" ),
                       bakfile = new File( subdir, "platform.properties.bak" );
                try {
                    // A missing or zero-length properties file gets no backup, and any .bak left
                    // from an earlier run is deleted so it cannot stand in for current settings.
                    if ( propfile.exists() && propfile.length() > 0 ) {
                        FileSystem.copyFile( propfile, bakfile );
                    } else if ( bakfile.exists() ) {
                        bakfile.delete();
                    }
                } catch ( Exception e )  {
                    success = false;
                    // Each failing subdirectory asks again. Answering no keeps the loop going over
                    // the remaining subdirectories.
                    if ( UiUtilities.ask( "Unable to backup all of the platform files. Stop installation?" ) ) {
                        JExpressInstaller.getInstaller().exit();
                    }
                }
            }
        }

        // Backups that did succeed are also removed, so a partial set never survives.
        if ( !success ) {
            eraseBackups( platformsDir );
        }

    }

    //----------------------------------------------------------------

    void eraseBackups( File platformsDir ) {

        // Repeats the directory scan and deletes only the .bak files, leaving the original
        // properties files untouched.
        String[] subdirs = platformsDir.list();

        if ( subdirs != null && subdirs.length > 0 ) {
            for ( int i = 0; i < subdirs.length; i++ ) {
                String subdirname = subdirs[i];
                File   subdir = new File( platformsDir, subdirname ),
                     backfile = new File( subdir, "platform.properties.bak" );
                if ( backfile.exists() ) {
                    backfile.delete();
                }
            }
        }

    }

    //----------------------------------------------------------------

    private final String getLocalizedString( String key ) {
        return JExpressInstaller.getInstaller().getLocalizedString(key);
    }

    /**
     * Returns a fixed identifier instead of the component's default name.
     */
    @Override
    public String getName() { return "BackupProperties"; }

    //----------------------------------------------------------------

    public BackupProperties( PropertyList pl, Log log ) {
        super( pl, log );
        setLayout( new BorderLayout() );
        // The label text is looked up through the installer's localization, under the same key
        // that CopyClassFiles and CopyPlatformFiles use.
        JLabel label = new JLabel( getLocalizedString( "CopyingPlatformFiles" ), JLabel.CENTER );
        label.setFont( new Font( "BoldFont", Font.BOLD, 12 ) );
        add( label, BorderLayout.CENTER );
    }

    //----------------------------------------------------------------

}
