package com.valbeza.JExpress.CustomInstaller;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.CustomUninstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsDirs;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.File;

//--------------------------------------------------------------------
/**
* Configures the JExpress distribution for the target platform.
*/
//-------------------------------------------------------------------
public class ConfigDistribution
extends StatusPanel
implements JExpressConstants, InstallPropertyNames {

    /**
     * Stays null until workInBackground creates it; every helper that registers uninstall
     * deletions must run after that.
     */
    private CustomUninstaller customUninstaller = null;
    private String progressLabel = "";

    public ConfigDistribution( PropertyList plist ) {
        super( plist );
        this.progressLabel = CustomInstaller.getLocalizedString( "Configuring" ) + " " + CustomInstaller.getLocalizedString( "SettingUpJExpress" );
        this.progressBarLabel.setText( progressLabel );
    }

    /**
     * The work runs on a background worker; the next panel is shown from swingAfter, not here.
     */
    public synchronized void enter() {
        new ConfigSwinger().execute();
    }

    public String getName() {
        return( "ConfigDistribution" );
    }

    public int getEstimatedTime() {
        return( 1 );
    }

    /**
     * Each lookup has an "unknown" default, so a missing property is logged as text rather than
     * null.
     */
    private void recordEnvironment( ) {
        CustomInstaller.logToInstaller( "user: " + System.getProperty( "user.name", "unknown" ) );
        CustomInstaller.logToInstaller( "initial user: " + getPropertyList().getProperty( "initialUserName", "unknown" ) );
        CustomInstaller.logToInstaller( "home dir: " + System.getProperty( "user.home", "unknown" ) );
        CustomInstaller.logToInstaller( "java version: " + System.getProperty( "java.version", "unknown" ) );
        CustomInstaller.logToInstaller( "os name: " + System.getProperty( "os.name" ,"unknown" ) );
        CustomInstaller.logToInstaller( "os version: " + System.getProperty( "os.version" ,"unknown" ) );
        CustomInstaller.logToInstaller( "os arch: " + System.getProperty( "os.arch", "unknown" ) );
    }

    private void trackUninstall( ) {
        // Falls back to "JExpress" when the package name is not set.
        final String packgeName = getPropertyList().getProperty( "packageName", "JExpress" );
        String url = "http://vendor.example/";
        customUninstaller.trackUninstall( packgeName, url );
    }

    //----------------------------------------------------------------
    // set up the Hello example projects
    //----------------------------------------------------------------
    private void setupHelloProjects( File defaultDataDir ) {
        // set up each example project
        setupHelloProject( defaultDataDir, "Hello World" );
        // The data dir is registered as delete-if-empty rather than as a tree, so files that users
        // leave there are not scheduled for removal.
        setupHelloProject( defaultDataDir, "Hello Service" );

        // remove the data directory when uninstalling if it's empty
        customUninstaller.deleteDirIfEmpty( defaultDataDir.getPath() );
    }

    //----------------------------------------------------------------
    // configure a specific example
    //----------------------------------------------------------------
    private void setupHelloProject( File dataDir, String projectName ) {

        // dataDir is either the install dir or the separate data dir chosen in workInBackground.
        File projects = new File( dataDir, "projects" );
        File project = new File( projects, projectName );
        File optionsFile = new File( project, "options.jex" );

        /*
        If the example already has an options file, only the
        platform specific options files need to be removed.
        */
        if( optionsFile.exists() ) {
            // remove the extra JExpress remote options
            // which are no longer needed
            //noinspection ResultOfMethodCallIgnored
            new File( project, "HelloUnix.jex" ).delete();
            //noinspection ResultOfMethodCallIgnored
            new File( project, "HelloWin.jex" ).delete();
        }
        else {
            // With no options file yet, the platform template becomes options.jex: HelloWin.jex on
            // Windows, HelloUnix.jex elsewhere.
            File from = null;
            File unused = null;
            if( isWindows() ) {
                from = new File( project, "HelloWin.jex" );
                unused = new File( project, "HelloUnix.jex" );
            }
            else {
                from = new File( project, "HelloUnix.jex" );
                unused = new File( project, "HelloWin.jex" );
            }
            // The copy comes before deleting the template, so a failed copy leaves it in place; an
            // exception also skips the current-project and build-dir steps.
            try {
                // remove the wrong example project
                //noinspection ResultOfMethodCallIgnored
                unused.delete();
                // save the options file needed to compile the example
                FileSystem.copyFile( from, optionsFile );
                // remove the original options file
                //noinspection ResultOfMethodCallIgnored
                from.delete();

                // set the example project as the current project
                addCurrentProject( dataDir, project );
                
                // set the build directory
                setBuildDir( dataDir, optionsFile );
           }
            catch( Exception ex ) {
                // Failures are only logged; the project is still registered for removal below.
                CustomInstaller.logToInstaller( ex.getMessage() );
            }
        }

        // remove the example and the projects dir when uninstalling
        customUninstaller.deleteDirTree( project.getPath() );
        // Runs whether or not the options file already existed.
        customUninstaller.deleteDirIfEmpty( projects.getPath() );
    }

    //----------------------------------------------------------------
    /**
     * Decide where the app stores its user projects and settings.
     * Tries the public Documents directory with sub-dir "JExpressBuilder";
     * otherwise the data dir stays the install dir.
    */
    private File setupDataDir( File installDir ) {

        // Starts as the install dir and is returned unchanged when no public Documents data dir
        // can be set up.
        File dataDir = installDir;
        // With no recorded jexDataDir this stays true and the Documents search runs; with one
        // recorded, the search runs only if that dir is ready.
        boolean configured = true;
        String defaultDataDirPath = getDataDirname( installDir );

        // if a data dir is configured, check whether it's ready to use
        if( defaultDataDirPath != null && defaultDataDirPath.length() > 0 ) {
            configured = dataDirReady( defaultDataDirPath );
        }

        if( configured ) {

            // look for the Documents directory
            String docsDir = WindowsDirs.getDocumentsDirectory();

            // The current user's Documents dir is only tested for presence; the path actually used
            // is the all-users one fetched below.
            if( docsDir != null && docsDir.trim().length() > 0 ) {

                File secureDataDir = null;

                // look for a public data dir to use
                if( secureDataDir == null ) {
                    docsDir = WindowsDirs.getDocumentsDirectory( "allUsers" );
                    if( docsDir != null && docsDir.trim().length() > 0 ) {
                        // tryDataDir returns null on any failure, which leaves dataDir as the
                        // install dir.
                        secureDataDir = tryDataDir( installDir, docsDir );
                    }
                }
                
                // if we created a secure data dir
                if( secureDataDir != null ) {
                    dataDir = secureDataDir;
                }
            }
            else {
                CustomInstaller.logToInstaller( "unable to get AppData directory" );
            }
        }

        return( dataDir );
    }

    //--------------------------------------------------------------------------
    private File tryInitialUserDir( File installDir, String dataDirPath ) {

        // look for a proper users directory
        File dataDir = null;
        // Defaults to empty, which skips the rewrite and returns null.
        String initialUserName = getPropertyList().getProperty( "initialUserName", "" );
        String userName = System.getProperty( "user.name", "" );
        // Runs only when an initial user is known and differs from the current user, ignoring
        // case.
        if( initialUserName.length() > 0 && ! initialUserName.equalsIgnoreCase( userName ) ) {

            // replace the current user's name with the initial user's name
            String oldUsersDir = File.separator + userName + File.separator;
            // Only the first match is replaced, and the name needs a separator on both sides, e.g.
            // with separator "\" and user "setup", "C:\Users\setup\Documents" becomes
            // "C:\Users\owner\Documents" for initial user "owner".
            int pos = dataDirPath.indexOf( oldUsersDir );
            if( pos >= 0 ) {
                String start = dataDirPath.substring( 0, pos );
                String end = dataDirPath.substring( pos + oldUsersDir.length() );
                String newUsersDir = File.separator + initialUserName + File.separator;
                String newDataDirPath = start + newUsersDir + end;
                // A rewritten path that does not exist yields null instead of being created.
                if( new File( newDataDirPath ).exists() ) {
                    dataDir = tryDataDir( installDir, newDataDirPath );
                }
                else {
                    CustomInstaller.logToInstaller( "data dir does not exist: " + newDataDirPath );
                }
            }
        }

        return( dataDir );
    }

    //--------------------------------------------------------------------------
    private File tryDataDir( File installDir, String dataDirPath ) {

        // null tells the caller this path could not be used.
        File dataDir = null;

        try {
            CustomInstaller.logToInstaller( "trying data dir: " + dataDirPath );

            // use a JExpressBuilder subdirectory in the data dir
            dataDir = new File( dataDirPath, "JExpressBuilder" );

            // if the data folder isn't already set up
            if( ! dataDirReady( dataDir ) ) {

                // create the directory if necessary
                dataDir.mkdirs();
                // The result of mkdirs is ignored; this existence check decides whether setup goes
                // ahead.
                if( dataDir.exists() ) {

                    // prepare the data folder
                    // (copies files and doesn't delete origional yet)
                    setupDataDir( installDir, dataDir );
                }
                else {
                    CustomInstaller.logToInstaller( "unable to create " + dataDir.getPath() );
                }
            }

            // Readiness is checked again after setup, so a dir still missing config or projects is
            // rejected and never saved as jexDataDir.
            if( dataDirReady( dataDir ) ) {
                // configure the app to use that data dir
                saveDataDir( installDir, dataDir );

                CustomInstaller.logToInstaller( "configured data dir: " + dataDir.getPath() );

                // remove the data dir when uninstalling if it's empty
                customUninstaller.deleteDirIfEmpty( dataDir.getPath() );
            }
            else {
                dataDir = null;
            }

        }
        catch( Exception ex ) {
            // Any exception, such as a failed copy, makes the caller fall back to the install dir.
            dataDir = null;
            CustomInstaller.logToInstaller( ex.getMessage() );
        }

        return( dataDir );
    }

    //--------------------------------------------------------------------------
    private void setupDataDir( File installDir, File dataDir ) throws Exception {

        // config
        File defaultConfig = new File( dataDir, "config" );
        // The target is created before copying, and only the copy is registered for removal as a
        // whole tree.
        defaultConfig.mkdirs();
        FileSystem.copyDirectory( new File( installDir, "config" ), defaultConfig );
        // remove the copied config when uninstalling
        customUninstaller.deleteDirTree( defaultConfig.getPath() );
        CustomInstaller.logToInstaller( "prepared " + defaultConfig.getPath() );

        // projects
        File projects = new File( dataDir, "projects" );
        projects.mkdirs();
        File defaultProjects = new File( installDir, "projects" );
        FileSystem.copyDirectory( defaultProjects, projects );
        // The install dir's projects dir is only removed if empty, because its examples are
        // registered separately.
        customUninstaller.deleteDirIfEmpty( defaultProjects.getPath() );
        customUninstaller.deleteDirIfEmpty( projects.getPath() );
        CustomInstaller.logToInstaller( "prepared " + projects.getPath() );

        // remove the log files when uninstalling
        customUninstaller.deleteFile( new File( dataDir, "jex.log" ).getPath() );
        customUninstaller.deleteFile( new File( dataDir, "errors.log" ).getPath() );
        customUninstaller.deleteFile( new File( dataDir, "warnings.log" ).getPath() );

        // remove the installer/updater/uninstaller jars when uninstalling
        String dataDirPath = dataDir.getPath();
        // Jars that may end up in the data dir are registered by name, as they are for the install
        // dir.
        customUninstaller.deleteFile( dataDirPath + File.separator + "JExpressInstaller.jar" );
        customUninstaller.deleteFile( dataDirPath + File.separator + "JExpressUpdater.jar" );
        customUninstaller.deleteFile( dataDirPath + File.separator + "JExpressUninstaller.jar" );

        // in case it was all left empty
        customUninstaller.deleteDirIfEmpty( dataDir.getPath() );
    }

    //----------------------------------------------------------------
    /**
     * The data dir is ready to configure the app to use it if
     * it contains the config and projects dirs. Do not test whether we need
     * to use a separate data dir
     */
    private boolean dataDirReady( String path ) {
        boolean ready = false;
        File dataDir = new File( path );
        ready = dataDirReady( dataDir );
        return( ready );
    }

    private boolean dataDirReady( File dataDir ) {
        File defaultConfig = new File( dataDir, "config" );
        File defaultProjects = new File( dataDir, "projects" );
        // Logs on every call, so tryDataDir's two checks produce two entries.
        CustomInstaller.logToInstaller( "trying data dir: " + dataDir.getPath() );
        // All three must exist; whether they are directories or files is not checked.
        boolean ready = dataDir.exists() && defaultConfig.exists() && defaultProjects.exists();
        CustomInstaller.logToInstaller( "          ready: " + ready );
        return( ready );
    }

    //----------------------------------------------------------------
    /**
     * Save the path to the JExpress data dir.
    */
    private void saveDataDir( File installDir, File dataDir ) {
        // The existing jex.data is loaded first so that only jexDataDir changes when it is saved
        // again.
        PropertyList dataProps = getDataOptions( installDir );
        dataProps.setProperty( "jexDataDir", dataDir.getPath() );
        String filename = getDataOptionsFilename( installDir );
        dataProps.save( filename );
    }

    //----------------------------------------------------------------
    /**
     * Copy the custom settings from each directory in the data dir
     * to the matching platform dir in the JExpress application folder
    */
    private void moveCustomSettings( File installDir, File dataDir ) {

        // list() returns null when the path is not a readable directory; that case and an empty
        // dir both do nothing.
        String[] platformDirs = dataDir.list();
        if( platformDirs != null && platformDirs.length > 0 ) {
            File installPlatformsDir = new File( installDir, "platforms" );
            for( int i=0; i < platformDirs.length; i++ ) {
                String name = platformDirs[i];
                File dataPlatformDir = new File( dataDir, name );
                if( dataPlatformDir.isDirectory() ) {
                    File installPlatformDir = new File( installPlatformsDir, name );
                    // The mkdir result is ignored, and it does not create a missing parent
                    // platforms dir.
                    installPlatformDir.mkdir();
                    copyCustomSettings( dataPlatformDir, installPlatformDir );
                }
            }
        }
    }

    private void copyCustomSettings( File dataDir, File installDir ) {
        String settingNames[] = dataDir.list();
        for( int i=0; i < settingNames.length; i++ ) {
            String name = settingNames[i];
            // Only custom.platform.properties and names starting with "jre" are copied; a failed
            // copy is logged and the loop continues.
            if( name.equals( "custom.platform.properties" ) || name.startsWith( "jre" ) ) {
                File src = new File( dataDir, name );
                File dest = new File( installDir, name );
                try {
                    FileSystem.copyFile( src, dest );
                }
                catch( Exception ex ) {
                    CustomInstaller.log( ex.getMessage() );
                }
            }
        }
    }

    /**
     * The build dir is the jexDataDir recorded under the given dir's config/jex.data, or else the
     * given dir, plus "Hello", e.g. "D:\Docs\JExpressBuilder" gives
     * "D:\Docs\JExpressBuilder\Hello".
     */
    private void setBuildDir( File installDir, File optionsFile ) {

        // get the build directory dir, which defaults to appDir/Hello
        File dataDir = installDir;
        String defaultDataDirPath = getDataDirname( installDir );
        // use the data dir if we have one
        if( defaultDataDirPath != null && defaultDataDirPath.length() > 0 ) {
            dataDir = new File( defaultDataDirPath );
        }
        File buildDir = new File( dataDir, "Hello" );

        // change the options file to set
        // the localBuildDirectory property
        PropertyList options = new PropertyList();
        options.load( optionsFile );
        options.setProperty( "localBuildDirectory", buildDir.getPath() );

        // set checkLicenseDuringInstall to false
        // except in trial distribution
        boolean isTrial = new File( installDir, "trial.html" ).exists();
        if( ! isTrial ) {
            options.setBooleanProperty( "checkLicenseDuringInstall", false );
        }

        // save the changed options
        options.save( optionsFile );

        // remove the example's build dir when uninstalling
        customUninstaller.deleteDirTree( buildDir.getPath() );
    }

    //----------------------------------------------------------------
    /**
     * Set the project dir as the current project dir
     * if no current project has been set.
    */
    private void addCurrentProject( File installDir, File dataDir ) {

        // get the developer options from the config dir
        File config = new File( installDir, "config" );
        File developerFile = new File( config, "jex.developer" );
        PropertyList developer = new PropertyList();
        developer.load( developerFile.getPath() );

        String path = developer.getProperty( "currentProjectDirectory" );
        // An existing current project is kept; only a missing or empty value is replaced.
        if( path == null || path.length() <= 0 ) {
            // if there's no current project directory,
            // set it to be the example project
            developer.setProperty( "currentProjectDirectory", dataDir.getPath() );
            // rewrite the options file
            developer.save( developerFile.getPath() );
        }
        // Logs the value read before any change, which is null when none was set.
        CustomInstaller.logToInstaller( "current project " + path );
    }

    //----------------------------------------------------------------
    /**
     * rename the JExpress license file to License.html
    */
    private void renameLicense( File installDir ) {
        // Despite the names, the "new" file is the source and License.html the target.
        File newLicense = new File( installDir, "JExpressLicense.html" );
        File oldLicense = new File( installDir, "License.html" );
        //noinspection ResultOfMethodCallIgnored
        oldLicense.delete();
        //noinspection ResultOfMethodCallIgnored
        newLicense.renameTo( oldLicense );
        // remove the license file when uninstalling
        customUninstaller.deleteFile( oldLicense.getPath() );
        CustomInstaller.logToInstaller( "renamed " + oldLicense.getPath() );
    }

    //----------------------------------------------------------------
    /**
     * move the trial tips to the data dir if possible
    */
    private void moveTrialTips( File installDir, File dataDir ) {

        // only on secure versions of Windows
        if( OS.isSecureWindows() ) {
            // Any failure is silently ignored; the copy comes before the delete, so a failed copy
            // keeps the original.
            try {
                File trialTips = new File( installDir, "trial.html" );
                if( trialTips.exists() ) {

                    File newTips = new File( dataDir, "trial.html" );

                    // save a copy in the data dir
                    FileSystem.copyFile( trialTips, newTips );

                    // remove the copy when uninstalling
                    customUninstaller.deleteFile( newTips.getPath() );

                    // delete the original
                    trialTips.delete();
                }
            }
            catch( Exception ex ) {
            }
        }
    }

    //----------------------------------------------------------------
    // schedule extra files for deletion when uninstalling
    //----------------------------------------------------------------
    private void prepDeletingExtraFiles( File installDir ) {
        // This only registers deletions for uninstall time; nothing is deleted now.
        String installDirPath = installDir.getPath();
        customUninstaller.deleteFile( installDirPath + File.separator + "JExpressInstaller.jar" );
        customUninstaller.deleteFile( installDirPath + File.separator + "JExpressUpdater.jar" );
        customUninstaller.deleteFile( installDirPath + File.separator + "JExpressUninstaller.jar" );
        // delete the default log files which might be created during install
        customUninstaller.deleteFile( installDirPath + File.separator + "jex.log" );
        customUninstaller.deleteFile( installDirPath + File.separator + "errors.log" );
        customUninstaller.deleteFile( installDirPath + File.separator + "warnings.log" );
        // delete ignored platform files
        String win = "platforms" + File.separator + "Windows";
        String linux = "platforms" + File.separator + "Linux";
        String solaris = "platforms" + File.separator + "Solaris";
        customUninstaller.deleteFile( installDirPath + File.separator + win + File.separator + "jrewin.exe" );
        customUninstaller.deleteFile( installDirPath + File.separator + linux + File.separator + "jrelnx.bin" );
        customUninstaller.deleteFile( installDirPath + File.separator + solaris + File.separator + "jresol.bin" );
        // delete the extras
        customUninstaller.deleteFile( installDirPath + File.separator + "CustomUninstaller" + ".zip" );
        // config and CustomUninstaller are removed as whole trees, but platforms only if it is
        // empty.
        customUninstaller.deleteDirTree( installDirPath + File.separator + "config" );
        customUninstaller.deleteDirTree( installDirPath + File.separator + "CustomUninstaller" );
        // delete the unused dirs
        customUninstaller.deleteDirIfEmpty( installDirPath + File.separator + "platforms" );
        customUninstaller.deleteDirTree( installDirPath + File.separator + "com" );
        // remove the projects from the install path
        customUninstaller.deleteDirTree( installDirPath + File.separator + "projects" + File.separator + "Hello World" );
        customUninstaller.deleteDirTree( installDirPath + File.separator + "projects" + File.separator + "Hello Service" );
    }

    //----------------------------------------------------------------
    // Utility Methods
    //----------------------------------------------------------------

    //----------------------------------------------------------------
    /**
     * Returns the data installed for configuring this copy of JExpress
     */
    private PropertyList getDataOptions( File installDir ) {
        PropertyList options = new PropertyList();
        String filename = getDataOptionsFilename( installDir );
        options.load( filename );
        return( options );
    }

    //----------------------------------------------------------------
    /**
     * Returns the filename for this copy of JExpress's data options file
     */
    private String getDataOptionsFilename( File installDir ) {
        // Always installDir/config/jex.data.
        File config = new File( installDir, "config" );
        File developerFile = new File( config, "jex.data" );
        return( developerFile.getPath() );
    }

    //----------------------------------------------------------------
    /**
     * Returns the path to the JExpress data directory
     * which stores the projects and configuration
    */
    private String getDataDirname( File installDir ) {
        // null when the key is absent or loading throws; callers treat null and empty the same
        // way.
        String dataDirName = null;
        try {
            PropertyList installed = getDataOptions( installDir );
            dataDirName = installed.getProperty( "jexDataDir" );
        }
        catch( Exception ex ) {
            CustomInstaller.logToInstaller( ex.getMessage() );
        }
        return( dataDirName );
    }

    /**
     * GUI update runs in the background without impeding the install
     */
    private class ConfigSwinger extends Swinger {
        public void swingBefore() {
            updateProgressBarLabel( progressLabel );
        }

        public void workInBackground() {
            
            // get the directory where JExpress is installed
            final File installDir = new File( getPropertyList().getProperty( "applicationDirectory", "." ) );

            // Created first, because every later step registers uninstall deletions on it.
            customUninstaller = new CustomUninstaller();
            
            // log the environment
            recordEnvironment(  );

            // track uninstalls of this package
            trackUninstall(  );

            // setup secure data dir
            File dataDir = installDir;
            // The install dir is used for data unless a separate data dir is needed.
            if( CustomInstaller.needSeparateDataDir() ) {

                dataDir = setupDataDir( installDir );

                // A reference comparison: setupDataDir returns the same installDir object when it
                // sets up no separate dir.
                if( dataDir != null && dataDir != installDir ) {
                    // copy the custom platform settings
                    if( new File( dataDir, "platforms" ).exists() ) {
                        // Runs only when the data dir has a platforms subdir.
                        moveCustomSettings( installDir, new File( dataDir, "platforms" ) );
                    }
                }
            }

            // The projects are set up in whichever dir won, and before moveTrialTips, so
            // setBuildDir's trial check sees the files as they are before the move.
            setupHelloProjects( dataDir );

            // rename the license file
            renameLicense( installDir );

            // now that we know which dir is the data dir,
            // move the trial tips to the data dir
            moveTrialTips( installDir, dataDir );

            // schedule unwanted files for deletion
            // when we're ready to uninstall
            prepDeletingExtraFiles( installDir );

            // add the install dir to the uninstaller
            customUninstaller.prepend( installDir.getPath() );
        }

        public void swingAfter() {
            // Advances only after the background work has finished.
            showNextPanel();
        }
    }
}
