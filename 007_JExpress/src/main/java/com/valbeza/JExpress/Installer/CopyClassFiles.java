/*
 * Runs as a wizard step that, on activation, moves each .class file at the top of the application
 * directory into the com/valbeza/JExpress/Build package path. It records every moved file, plus a
 * fixed list of installer jars, logs, control files, JRE files and directories, as lines in
 * JExpress/uninstall. That file is opened for appending, so these lines follow whatever earlier
 * steps wrote there. All three navigation buttons are disabled and the panel moves on once the
 * work is done, even after errors, so it never stops the install.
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
import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

//------------------------------------------------------------------

public class CopyClassFiles extends WizardPanel
                            implements JExpressConstants,
                            InstallPropertyNames,
                            InstallerConstants {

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

        // Moves the loose .class files from the application directory into its
        // com.valbeza.JExpress.Build package directory, and appends a delete entry for each one to
        // the uninstall file.
        if ( newVisibility ) {

            // The loop counter is declared here because it is shared across the whole try block.
            int i = 0;
            // The package name becomes a path: com/valbeza/JExpress/Build on Unix,
            // com\denova\JExpress\Build on Windows.
            File appDir = new File( getPropertyList().getProperty( "applicationDirectory" ) ),
            classesDir = new File( appDir,
                                   "com.valbeza.JExpress.Build".replace( '.', File.separatorChar ) );
            // The uninstall file lives in the JExpress subdirectory; if that directory does not
            // exist, opening the stream throws and the outer catch logs it before any class file
            // is moved.
            String jexDirName = appDir + File.separator + "JExpress";
            File uninstallFile = new File( jexDirName, "uninstall" );

            // open uninstaller
            try {
                // The true argument opens in append mode, so lines from other install steps are
                // kept.
                FileOutputStream fos = new FileOutputStream( uninstallFile.getPath(), true );
                PrintWriter pw = new PrintWriter( fos );

                // If the directory cannot be listed this is null, and reading its length throws
                // into the outer catch, which skips both the moves and the fixed entries below.
                String[] fileList = appDir.list();
                for ( i=0; i < fileList.length; i++ ) {
                    String filename = fileList[i];
                    // Only names ending in .class are moved; subdirectories and other files stay
                    // where they are and get no entry here.
                    if ( filename.endsWith( ".class" ) ) {
                        File source = new File( appDir, filename );
                        File dest = new File( classesDir, filename );
                        try {
                            FileSystem.copyFile( source, dest );
                            // add file to uninstaller
                            pw.println( "delfile\t" + dest.getPath() );
                            // delete this .class file once it is copied
                            source.delete();
                        } catch ( Exception e ) {
                            // A failed copy is logged, gets no uninstall entry and keeps its
                            // .class file. The loop continues with the next file.
                            JExpressInstaller.getInstaller().logException( this, "Unable to copy class files", e );
                        }
                    }
                    // Gives other threads a chance to run between entries while this long loop
                    // runs.
                    Thread.yield();
                }

                // add other files to uninstaller
                pw.println( "delfile\t" + appDir + File.separator + "JExpressInstaller.jar" );
                pw.println( "delfile\t" + appDir + File.separator + "JExpressUpdater.jar" );
                pw.println( "delfile\t" + appDir + File.separator + "JExpressUninstaller.jar" );
                pw.println( "delfile\t" + appDir + File.separator + "jex.log" );
                pw.println( "delfile\t" + appDir + File.separator + "errors.log" );
                pw.println( "delfile\t" + appDir + File.separator + "files.properties" );
                pw.println( "delfile\t" + appDir + File.separator + "jex.control" );
                pw.println( "delfile\t" + appDir + File.separator + "jex.developer" );
                pw.println( "delfile\t" + appDir + File.separator + "platforms" + File.separator + "Windows" + File.separator + "jrewin.exe" );
                pw.println( "delfile\t" + appDir + File.separator + "platforms" + File.separator + "Linux" + File.separator + "jrelnx.bin" );
                pw.println( "delfile\t" + appDir + File.separator + "platforms" + File.separator + "Solaris" + File.separator + "jresol.bin" );
                // The platforms directory is listed after the three JRE files inside it.
                pw.println( "delfile\t" + appDir + File.separator + "platforms" );
                // The whole com tree, where the class files were moved, is removed as one deltree
                // entry rather than file by file.
                pw.println( "deltree\t" + appDir + File.separator + "com" );

                // PrintWriter buffers its output, so the lines reach the file only when it is
                // flushed or closed here.
                pw.close();
                fos.close();
            } catch ( Exception e ) {
                JExpressInstaller.getInstaller().logException( this, "Unable to copy class files", e );
            }

            // Reached after both success and a logged failure.
            showNextPanel();
            
        }

    }

    //----------------------------------------------------------------

    private final String getLocalizedString( String key ) {
        return JExpressInstaller.getInstaller().getLocalizedString(key);
    }

    //----------------------------------------------------------------

    public CopyClassFiles() {}

    /**
     * Builds a bordered vertical panel with one centered bold notice between two vertical spacers.
     */
    public CopyClassFiles( PropertyList pl, Log log ) {

        super(pl, log);

        setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
        EmptyBorder border = new EmptyBorder( 12, 12, 12, 12 );
        setBorder( border );

        JPanel gridPanel = new JPanel();
        GridBagControl gbc = new GridBagControl( gridPanel );

        gbc.addVerticalSpace();

        // create notice label
        noticePanel = new JLabel( getLocalizedString( "CopyingPlatformFiles" ), JLabel.CENTER );
        LocaleTranslator.setFont( noticePanel, new Font( "BoldFont", Font.BOLD, 12 ) );
        gbc.addCentered( noticePanel );

        gbc.endRow();
        gbc.addVerticalSpace();

        add( gridPanel );

        // Kept as a field for the instance returned by JExpressInstaller.getInstaller(); setActive
        // calls getInstaller() directly instead.
        installer = JExpressInstaller.getInstaller();

    }

    //----------------------------------------------------------------

    JLabel noticePanel;
    /**
     * Null when the panel was made with the no-argument constructor.
     */
    JExpressInstaller installer;

}
