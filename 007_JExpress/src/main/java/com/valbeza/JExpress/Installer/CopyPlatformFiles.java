/*
 * Runs as a wizard step that, on activation, copies one bundled JRE file into the matching
 * subdirectory of the application's platforms directory and adds an uninstall entry for the copy.
 * getTargetDir is tried for Windows, then Linux, then Solaris, and the first platform whose JRE
 * file exists in the working directory and whose platforms subdirectory exists wins, so at most
 * one file is copied. Copy failures are logged, failures writing the uninstall entry are ignored,
 * and the panel always moves on with every navigation button disabled.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.swing.JLabel;

//------------------------------------------------------------------

public class CopyPlatformFiles extends WizardPanel
                            implements JExpressConstants,
                            InstallerConstants,
                            InstallPropertyNames {

    //----------------------------------------------------------------

    @Override
    public boolean isNextButtonEnabled() { return false; }

    @Override
    public boolean isPreviousButtonEnabled() { return false; }

    @Override
    public boolean isCancelButtonEnabled() { return false; }

    //----------------------------------------------------------------

    @Override
    public void setActive( boolean newVisibility ) {

        if ( newVisibility ) {

            int i = 0;
            String appDirName = getPropertyList().getProperty( "applicationDirectory" );
            File platformsDir = new File( appDirName, "platforms" );
            String platformsParent;
            try {
                // The canonical form resolves "." and ".." segments; when it cannot be computed
                // the absolute path is used instead.
                platformsParent = platformsDir.getCanonicalPath();
            } catch ( Exception e ) {
                platformsParent = platformsDir.getAbsolutePath();
            }

            // The order of these checks sets the priority: a Windows JRE is chosen over Linux, and
            // Linux over Solaris, whenever more than one is present.
            String jvmFilename = WindowsJvm,
                    jvmDirname = getTargetDir( WindowsJvm, platformsParent, WindowsDir );

            // try linux jvm instead
            if ( jvmDirname == null ) {
                jvmFilename = LinuxJvm;
                jvmDirname = getTargetDir( LinuxJvm, platformsParent, LinuxDir );
            }

            // try solaris jvm instead
            if ( jvmDirname == null ) {
                jvmFilename = SolarisJvm;
                jvmDirname = getTargetDir( SolarisJvm, platformsParent, SolarisDir );
            }

            // When none of the three JRE files or platform directories are found, nothing is
            // copied or recorded.
            if ( jvmDirname != null ) {

                try {

                    // copy jvm file
                    FileSystem.copyFile( jvmFilename, jvmDirname );

                    // uninstaller
                    String jexDirName = appDirName + File.separator + "JExpress";
                    File uninstallFile = new File( jexDirName, "uninstall" );
                    try {
                        // Append mode keeps the entries that other install steps wrote to the same
                        // uninstall file.
                        FileOutputStream fos = new FileOutputStream( uninstallFile.getPath(), true );
                        PrintWriter pw = new PrintWriter( fos );

                        // The entry assumes the copy landed at directory plus file name, e.g.
                        // platforms/Linux plus jrelnx.bin gives .../platforms/Linux/jrelnx.bin.
                        File destFile = new File( jvmDirname, jvmFilename );
                        String destFilename = null;
                        try {
                            destFilename = destFile.getCanonicalPath();
                        } catch ( Exception e ) {
                            destFilename = destFile.getAbsolutePath();
                        }

                        // add file to uninstaller
                        pw.println( "delfile\t" + destFilename );

                        pw.close();
                        fos.close();
                    } catch ( Exception e ) {
                        // do nothing
                    }

                } catch ( Exception e ) {
                    // Uses the installer reference cached by the two-argument constructor.
                    installer.logException( this, "Unable to copy " + jvmFilename + " to " + jvmDirname, e );
                }
            }

            // Advances whether a JRE was copied, none was found, or the copy failed.
            showNextPanel();
            
        }

    }

    //----------------------------------------------------------------

    // returns the path of the platform's directory if the jvm file is present, else null
    String getTargetDir( String jvmFilename, String platformsParent, String targetDirName ) {

        // Stays null unless both the JRE file and the platform directory exist.
        String result = null;

        // A relative name, so it is resolved against the process working directory rather than the
        // application directory. Example: with jrelnx.bin in the working directory and
        // /opt/app/platforms/Linux present, getTargetDir("jrelnx.bin", "/opt/app/platforms",
        // "Linux") returns "/opt/app/platforms/Linux".
        if ( new File( jvmFilename ).exists() ) {

            File targetDir = new File( platformsParent, targetDirName );
            if ( targetDir.exists() && targetDir.isDirectory() ) {
                try {
                    result = targetDir.getCanonicalPath();
                } catch ( Exception e ) {
                    result = targetDir.getAbsolutePath();
                }
            }

        }

        return result;

    }

    //----------------------------------------------------------------

    private final String getLocalizedString( String key ) {
        return JExpressInstaller.getInstaller().getLocalizedString(key);
    }

    //----------------------------------------------------------------

    public CopyPlatformFiles() {}

    public CopyPlatformFiles( PropertyList pl, Log log ) {

        super(pl, log);

        setLayout( new BorderLayout() );

        // create notice label
        noticePanel = new JLabel( getLocalizedString( "CopyingPlatformFiles" ), JLabel.CENTER );
        LocaleTranslator.setFont( noticePanel, new Font( "BoldFont", Font.BOLD, 12 ) );
        add( noticePanel, BorderLayout.CENTER );

        installer = JExpressInstaller.getInstaller();

    }

    //----------------------------------------------------------------

    final String WindowsDir = "Windows", WindowsJvm = "jrewin.exe";
    /**
     * These file and directory names match the fixed platform entries that CopyClassFiles writes
     * to the uninstall file.
     */
    final String   LinuxDir = "Linux",     LinuxJvm = "jrelnx.bin";
    final String SolarisDir = "Solaris",  SolarisJvm = "jresol.bin";

    JLabel noticePanel;
    /**
     * Set only by the two-argument constructor.
     */
    JExpressInstaller installer;

}
