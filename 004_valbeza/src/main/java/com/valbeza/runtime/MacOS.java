package com.valbeza.runtime;

import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.io.MakeDirs;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Builds Mac OS launchers under installDir. These are either plain .command scripts via UnixMenu,
 * or .app bundles with Contents/MacOS, Contents/Resources, PkgInfo and an Info.plist filled from a
 * template. It then links them on the Desktop and in /Applications. The setters have to run before
 * addMacLauncher or addLaunchScript.
 */
public class MacOS {

    public static final String MacAppDir = "/Applications";
    public static final String MacOSLogFilename = "maccmds";
    public static final String LaunchScriptExtension = ".command";
    public static final String MacAppDirExtension = ".app";
    /**
     * Written into Info.plist as literal text. This class never expands it.
     */
    public static final String MacAppVariable = "$APP_PACKAGE/..";
    public static final String ContentsDirName = "Contents";
    public static final String MacOsDirName = "MacOS";
    public static final String ResourcesDirName = "Resources";
    public static final String JavaDirName = "Java";
    public static final String InfoPropertyFilename = "Info.plist";
    public static final String PackageIconFilename = "mac-installer.icns";
    public static final String InfoJavaTemplateFilename = "InfoJavaTemplate.plist";
    public static final String InfoAppTemplateFilename = "InfoAppTemplate.plist";
    public static final String PackageInfoFilename = "PkgInfo";

    /**
     * These tags are matched as substrings of single lines, not parsed as XML. addClasspath
     * decides one line at a time where the ClassPath array ends.
     */
    public static final String ClasspathTemplate = "<key>ClassPath</key>";
    public static final String KeyTemplate = "<key>";
    public static final String EndKeyTemplate = "</key>";
    public static final String ArrayTemplate = "<array>";
    public static final String EndArrayTemplate = "</array>";
    public static final String StringTemplate = "<string>";
    public static final String EndStringTemplate = "</string>";
    public static final String DictTemplate = "<dict>";
    public static final String EndDictTemplate = "</dict>";

    /**
     * Prefix for each classpath <string> line that addClasspath writes.
     */
    public static final String StringIndent = "            ";

    private final static boolean debugging = false;

    private final static String DesktopSubidrectory = "Desktop";

    private final static String BlankString = "";

    private static UnixMenu unixMenu;
    /**
     * Assigned only by a constructor. getDesktopDirectory's failure branch needs it.
     */
    private static Log log;

    private final static String DefaultJavaIconFilename = "JavaApp.icns";
    private final static String JavaApplicationStubFilename = "JavaApplicationStub";
    private final static String JavaAppStubFilename = "JavaAppStub";
    private final static String StartJavaAppExec = "JavaApp.bin";
    private final static String JavaAppScript = "JavaApp.command";

    private final static String LanguageProjectExtension = ".lproj";

    private final static String DefaultFrameworkDir = "/System/Library/Frameworks/JavaVM.framework/Versions/A/Resources/MacOS";

    // .plist templates
    private final static String JavaAppStubTemplate = "JEX_JavaAppStub";
    /**
     * Placeholders are found by substring match. None of them is a prefix of another, so the
     * checks can't match the wrong placeholder.
     */
    private final static String LaunchScriptTemplate = "JEX_LaunchScript";
    private final static String MenuIconNameTemplate = "JEX_MenuIconName";
    private final static String MenuLongNameTemplate = "JEX_MenuLongName";
    private final static String PackageVersionTemplate = "JEX_PackageVersion";
    private final static String PackageCopyrightTemplate = "JEX_PackageCopyright";
    private final static String InstalledByTemplate = "JEX_InstalledBy";
    private final static String JvmVersionTemplate = "JEX_JvmVersion";
    private final static String WorkingDirTemplate = "JEX_WorkingDir";
    private final static String MenuExecutableFileTemplate = "JEX_MenuExecutableFile";
    private final static String MenuCommandLineArgumentsTemplate = "JEX_MenuCommandLineArguments";
    private final static String InstallJvmParametersTemplate = "JEX_InstallJvmParameters";

    private final static String LibrarySubdirectory = "Library";
    private final static String PreferencesSubdirectory = "Preferences";
    private final static String LoginWindowFilename = "loginwindow.plist";

    private List createdDirs;

    private String installDir;
    private String workingDir;
    private String launchDirName;
    private String submenu;
    private String longName;
    private String shortName;
    private String executableFile;
    private String commandLineArguments;
    private String iconFilename;

    /**
     * A home of "/Users/me" gives "/Users/me/Desktop". If the home directory doesn't exist, the
     * relative path "Desktop" is returned instead.
     */
    public static String getDesktopDirectory() {
        String desktopDir = DesktopSubidrectory;
        File home = new File(System.getProperty("user.home"));
        if(home != null && home.exists()) {
            desktopDir = new File(home, DesktopSubidrectory).getPath();
        } else {
            log.write("Unable to get the user's home directory");
            log.write("and therefore unable to get the desktop dir");
        }
        return desktopDir;
    }

    private final boolean addLoginItem(String name, boolean hidden) {
        boolean ok = false;
        File home = new File(System.getProperty("user.home"));
        if(home != null && home.exists()) {
            File libraryDir = new File(home, LibrarySubdirectory);
            if(libraryDir != null && libraryDir.exists()) {
                File preferencesDir = new File(libraryDir, PreferencesSubdirectory);
                if(preferencesDir != null && preferencesDir.exists()) {
                    File loginwindowPlist = new File(preferencesDir, LoginWindowFilename);
                    if(loginwindowPlist != null && loginwindowPlist.exists()) {
                        ok = true;
                    } else {
                        log.write("Unable to add login item; no " + LoginWindowFilename);
                    }
                } else {
                    log.write("Unable to get the user's " + PreferencesSubdirectory + " directory");
                }
            } else {
                log.write("Unable to get the user's " + LibrarySubdirectory + " directory");
            }
        } else {
            log.write("Unable to get the user's home directory");
        }
        return ok;
    }

    // <editor-fold defaultstate="collapsed" desc=" RunTime - Error Accessors and Handlers ">
    public static boolean isError() {
        // Error state lives in LangUtilities and is shared, not kept per MacOS object.
        return LangUtilities.isError();
    }

    public static Exception getLastException() {
        return LangUtilities.getLastException();
    }

    public static String getLastError() {
        return LangUtilities.getLastError();
    }

    public static void clearError() {
        LangUtilities.clearError();
    }

    void rememberError(Exception ex) {
        LangUtilities.rememberError(ex);
    }

    void rememberError(String msg) {
        LangUtilities.rememberError(msg);
    }

    void rememberError(String msg, Exception ex) {
        LangUtilities.rememberError(msg, ex);
    }

    /**
     * Logs both the message and the exception text, and records them through LangUtilities so that
     * getLastError and getLastException report them.
     */
    void logException(String msg, Exception e) {
        log.write(msg);
        log.write("Exception: " + e.getMessage());
        rememberError(msg, e);
    }

    void debug(String msg) {
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Mac Setup ">
    public void setSubmenu(String menuName) {
        submenu = menuName;
    }

    /**
     * A blank working dir follows the install dir. Whichever of the two is set first fills the
     * other: setting "/opt/a" here and then setWorkingDir("/tmp") leaves installDir "/opt/a" and
     * workingDir "/tmp".
     */
    public void setInstallDir(String dir) {
        installDir = dir;
        if(workingDir == null || workingDir.length() <= 0) {
            workingDir = installDir;
        }
    }

    /**
     * This mirrors setInstallDir: a blank install dir follows the working dir.
     */
    public void setWorkingDir(String dir) {
        workingDir = dir;
        if(installDir == null || installDir.length() <= 0) {
            installDir = workingDir;
        }
    }

    /**
     * The value is also passed to the shared UnixMenu, but addLaunchScript later overwrites
     * UnixMenu's launch dir with installDir.
     */
    public void setLaunchDirName(String dir) {
        launchDirName = dir;
        unixMenu.setLaunchDirName(launchDirName);
    }

    public void setLongName(String name) {
        longName = name;
    }

    public void setShortName(String name) {
        shortName = name;
    }

    public void setExecutableFile(String filename) {
        executableFile = filename;
    }

    public void setCommandLineArguments(String args) {
        commandLineArguments = args;
    }

    public void setIconFilename(String filename) {
        iconFilename = filename;
    }

    /**
     * Fields start blank rather than null, so length, endsWith and equals work before any setter
     * runs. createdDirs stays null until a link folder is actually created.
     */
    private final void initFields() {
        createdDirs = null;
        installDir = BlankString;
        workingDir = BlankString;
        launchDirName = BlankString;
        submenu = BlankString;
        longName = BlankString;
        shortName = BlankString;
        executableFile = BlankString;
        commandLineArguments = BlankString;
        iconFilename = BlankString;
    }

    private final static String DefaultLogName = MacOSLogFilename;

    /**
     * The Java version an app needs, for telling the user: the required version, else "min+" or
     * "min - max", else "max" alone; "" when none is given.
     */
    public static String getJvmVersion(String required, String min, String max) {
        String version = "";
        if (required != null && required.length() > 0) {
            version = required;
        } else if (min != null && min.length() > 0) {
            version = (max != null && max.length() > 0) ? min + " - " + max : min + '+';
        } else if (max != null) {
            version = max;
        }
        return version;
    }

    /**
     * log and unixMenu are static, so each constructor replaces them for every MacOS object. The
     * static getDesktopDirectory writes to whichever log was set last.
     */
    public MacOS() {
        initFields();
        log = new Log(DefaultLogName);
        unixMenu = new UnixMenu(log);
    }

    public MacOS(Log newLog) {
        initFields();
        log = newLog;
        unixMenu = new UnixMenu(log);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Launch Script Methods ">
    /**
     * Add a launch script for a plain executable,
     * run directly, with no command line arguments
     * and no desktop shortcut.
     *
     * @return shortName - the name of the launch script
     */
    public String addLaunchScript() {
        // it's just a shell script or other native executable,
        boolean javaApp = false;
        // so run it directly instead of in a terminal,
        boolean inTerminal = false;
        // and it has no special command line arguments.
        String commandLineArgs = "";
        // It's not setup as a native Mac OS app bundle
        boolean macApp = false;
        // so no desktop shortcut is created
        return addLaunchScript(javaApp, inTerminal, commandLineArgs, macApp);
    }

    /**
     * Create an app launch script in the install dir
     * and optionally add a desktop shortcut to it.
     *
     * @param javaApp is this script a java app?
     * @param runInTerminal do you want to run this in the Terminal app?
     * @param commandLineArgs any command line arguments to pass to the script or executable
     * @param macApp whether to add a desktop shortcut to the script
     *
     * @return shortName - the name of this launch script, with its extension
     **/
    public String addLaunchScript(boolean javaApp, boolean runInTerminal, String commandLineArgs, boolean macApp) {
        String launchScriptDir = getLaunchScriptDir();

        // "tool" becomes "tool.command", and a name already ending in ".command" is kept. The
        // blank default gives ".command".
        String tempShortName = shortName;
        if(!tempShortName.endsWith(LaunchScriptExtension)) {
            tempShortName = shortName + LaunchScriptExtension;
        }

        log.write("unix launch script name: " + tempShortName);

        unixMenu.setSubmenu(submenu);
        unixMenu.setInstallDir(installDir);
        unixMenu.setWorkingDir(installDir);
        // UnixMenu gets installDir for both the working and launch dirs, whatever setWorkingDir or
        // setLaunchDirName set on this object.
        unixMenu.setLaunchDirName(installDir);
        unixMenu.setLongName(longName);
        unixMenu.setShortName(tempShortName);
        unixMenu.setExecutableFile(executableFile);
        unixMenu.setCommandLineArguments(commandLineArguments);
        unixMenu.setIconFilename(iconFilename);
        boolean linkScripts = false;
        boolean removeExtension = false;

        unixMenu.addLaunchScript(javaApp, runInTerminal, commandLineArgs, linkScripts, removeExtension);

        if(macApp) {
            // add shortcut to user's Desktop directory
            addDesktopLink(installDir, tempShortName, longName);
        } else {
            log.write("No desktop icon created for " + tempShortName);
        }

        return tempShortName;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Mac OS App Bundle Packaging ">
    // <editor-fold defaultstate="collapsed" desc=" Mac App Bundle Creation ">
    /**
     * Add a Mac OS app bundle or launch script.
     * A desktop shortcut will also be created.
     *
     * @param javaApp is this a Java app?
     * @param runInTerminal or in the background - with no GUI
     * @param commandLineArgs are command line arguments
     * needed to run the app.
     * @param version of the app
     * @param classpath is the java classpath
     * @param jvmOptions is/are more default JVM options
     * @param javaVersion is the version of Java required to run
     * @param copyright is the copyright statement
     * @param installedBy is who installed the app
     *
     * @return name of the Mac app bundle or launch script, null on error
     */
    public String addMacLauncher(boolean javaApp, boolean runInTerminal, String commandLineArgs, String version, String classpath, String jvmOptions, String javaVersion, String copyright, String installedBy) {
        return addMacLauncher(javaApp, runInTerminal, commandLineArgs, version, classpath, jvmOptions, javaVersion, copyright, installedBy, true);
    }

    /**
     * Add a Mac OS app bundle to the install directory.
     * Optionally create a desktop shortcut.
     *
     * @param javaApp is this a Java app?
     * @param runInTerminal or in the background - with no GUI
     * @param commandLineArgs are command line arguments
     * needed to run the app.
     * @param version of the app
     * @param classpath for a Java app
     * @param JvmOptions is/are more default JVM options
     * @param javaVersion is the version of Java required to run
     * @param copyright is the copyright statement
     * @param installedBy is who installed the app
     * @param createDesktopIcon triggers creating the desktop icon
     *
     * @return name of the Mac app bundle or launch script, null on error
     */
    public String addMacLauncher(boolean javaApp, boolean runInTerminal, String commandLineArgs, String version, String classpath, String JvmOptions, String javaVersion, String copyright, String installedBy, boolean createDesktopIcon) {
        boolean createBundle = false;

        // create the Mac OS command launch script(s)
        String launchScriptPath = getLaunchScriptDir();
        String launchScriptName;

        // strip the launch script extension from the short name
        if (shortName.endsWith(LaunchScriptExtension)) {
            // This strips ".command" from the shortName field itself, so the change lasts for
            // every later call on this object: "tool.command" becomes "tool". The index > 0 test
            // leaves a name that is only ".command" as it is.
            int index = shortName.lastIndexOf('.');
            if(index > 0) {
                shortName = shortName.substring(0, index);
            }
        }
        // create a Java Mac OS app bundle
        if(javaApp) {
            launchScriptName = createJavaAppLauncher(version, classpath, JvmOptions,  javaVersion, copyright, installedBy, createDesktopIcon);
            createBundle = true;
        } else {
            // create a shell script
            launchScriptName = addLaunchScript(javaApp, runInTerminal, commandLineArgs, false);
            // addLaunchScript appends ".command" again, so launchScriptName here is "tool.command"
            // while shortName stays "tool".
            if((launchScriptName != null) && (launchScriptName.length() > 0)) {
                // create a launcher
                String launcherName = createAppLauncher(launchScriptName, version, copyright, createDesktopIcon);
                if((launcherName == null) || (launcherName.length() <= 0)) {
                    // no app bundle, so link to the launch script instead
                    if (createDesktopIcon) {
                        addDesktopLink(launchScriptPath, launchScriptName, longName);
                    }
                } else {
                    // the script has been copied into the app bundle
                    createBundle = true;
                    // The bundle now holds its own copy of the script, so the one in the launch
                    // script dir is removed.
                    new File(launchScriptPath, launchScriptName).delete();
                }
            }
        }

        // map the command and install dir to the full path of the launch script or executable
        if(createBundle) {
            // map installDir to full path of app bundle
            File appBundleDir = new File(installDir, longName + MacAppDirExtension);
            // map installDir to full path of executable inside the app bundle
            File contentDir = new File(appBundleDir, ContentsDirName);
            File macOsDir = new File(contentDir, MacOsDirName);
            // Records under longName where the command ended up. For a Java bundle with installDir
            // "/Applications/Tool", longName "My Tool" and shortName "tool", the path is
            // "/Applications/Tool/My Tool.app/Contents/MacOS/tool", which is the launch script
            // setupJavaApp copied there.
            File executableFile = new File(macOsDir, javaApp ? shortName : launchScriptName);
            // map the filename to the full path value
            CommandMap.put(longName, executableFile.getPath());
        } else {
            // map filename to full path
            File launchScriptFile = new File(installDir, shortName);
            CommandMap.put(longName, launchScriptFile.getPath());
        }
        return launchScriptName;
    }

    /**
     * Create a java app bundle, configure .app directory tree, default java icon,
     * link to the java stub program, setup our java app stub, record java meta
     * data and properties in the app bundle's plist.
     *
     * @param version of the app
     * @param classpath for a Java app
     * @param jvmOptions is/are more default JVM options
     * @param javaVersion is the version of Java required to run
     * @param copyright is the copyright statement
     * @param installedBy is who installed the app
     * @param createDesktopIcon
     *
     * @return appBundleName of the Mac OS app bundle directory, null on error
     */
    public String createJavaAppLauncher(String version, String classpath, String jvmOptions, String javaVersion, String copyright, String installedBy, boolean createDesktopIcon) {
        // The steps run in order, and each later one needs the earlier ones to have succeeded: dir
        // tree, icon, stub and script, PkgInfo, Info.plist, then links. A missing icon does not
        // count as a failure. Any failure removes the whole .app under installDir and returns
        // null, so a half-built bundle is not kept.
        boolean ok = false;

        // try to use the app's longName
        String longLabel;
        // A blank long name falls back to the short name, both for the bundle directory and for
        // CFBundleName.
        if(longName.length() > 0) {
            longLabel = longName;
        } else {
            longLabel = shortName;
        }
        // build the app bundle name
        String appBundleName = longLabel + MacAppDirExtension;

        log.write("creating Java app launcher: " + appBundleName);

        // write the Mac OS app bundle directory tree
        File appBundleDir = buildJavaAppDirTree(appBundleName);

        // Despite its name, this variable holds the bundle's Contents directory, and every helper
        // below uses it as their base.
        if(appBundleDir != null) {
            // write the app's icon to the app bundle's Resources folder
            String iconName = copyIconToResources(appBundleDir);
            // copy the stub
            String stubApp = setupJavaApp(appBundleDir, shortName);

            if(stubApp != null) {
                ok = true;
            }

            // setup the Info.plist
            if(ok) {
                ok = copyPackageInfo(appBundleDir);
            }
            if(ok) {
                // The plist gets the script name from setupJavaApp as the executable and longLabel
                // as the bundle name.
                ok = buildJavaInfoProperty(appBundleDir, stubApp, longLabel, iconName, version, classpath, jvmOptions, javaVersion, copyright, installedBy);
            }
            // setup menu
            if(ok) {
                if (createDesktopIcon) {
                    addDesktopLink(installDir, appBundleName);
                } else {
                    log.write("No desktop icon created for " + appBundleName);
                }
            } else {
                log.write("not ok after buildInfoProperty");
            }
        }

        // clean up everything if there was an error
        if(!ok) {
            File failedAppBundle = new File(installDir, appBundleName);
            if(failedAppBundle.exists()) {
                FileSystem.removeDirectory(failedAppBundle);
            }
            appBundleName = null;
        }

        return appBundleName;
    }

    /**
     * Build the associated app bundle installing and configuring
     * the copied executable with our launcher info property list,
     * and install our default or own custom app bundle icon.
     *
     * @param fullExecutableName is the name of the executable in the install dir
     * @param version of the app
     * @param copyright is the copyright statement
     * @param createDesktopIcon
     *
     * @return appBundleName of the Mac OS app bundle, null on error
     */
    public String createAppLauncher(String fullExecutableName, String version, String copyright, boolean createDesktopIcon) {
        // Same steps as createJavaAppLauncher, but it copies an existing executable instead of the
        // Java stub and script, and it fills the plain app template. On any failure the .app is
        // removed and null is returned.
        boolean ok = false;

        // try to use the longName
        String longLabel;
        if(longName.length() > 0) {
            longLabel = longName;
        } else {
            longLabel = shortName;
        }
        // build the app bundle name
        String appBundleName = longLabel + MacAppDirExtension;

        log.write("creating app launcher: " + appBundleName);

        // write the Mac OS app bundle directory tree
        File appBundleDir = buildAppDirTree(appBundleName);

        if(appBundleDir != null) {
            // write the app's icon to the app bundle's Resources folder
            String iconName = copyIconToResources(appBundleDir);
            // The executable must already be in installDir under fullExecutableName. It is copied
            // into Contents/MacOS under the same name.
            File executableFile = new File(installDir, fullExecutableName);
            ok = copyFileToMacOS(appBundleDir, executableFile, fullExecutableName);

            if(ok) {
                ok = copyPackageInfo(appBundleDir);
            }
            if(ok) {
                ok = buildInfoProperty(appBundleDir, longLabel, iconName, version, copyright);
            }
            // setup menu
            if(ok) {
                if (createDesktopIcon) {
                    addDesktopLink(installDir, appBundleName);
                } else {
                    log.write("No desktop icon created for " + appBundleName);
                }
            } else {
                log.write("not ok after buildInfoProperty");
            }
        }

        // clean up everything if there was an error
        if(!ok) {
            File failedAppBundle = new File(installDir, appBundleName);
            if(failedAppBundle.exists()) {
                FileSystem.removeDirectory(failedAppBundle);
            }
            appBundleName = null;
        }

        return appBundleName;
    }

    /**
     * Setup the Mac OS app bundle directory structure.
     * This is used for creating both compiled apps and also java apps.
     *
     * @param appBundleName of the app
     *
     * @return the full path of the Contents directory, null on error
     */
    public File buildAppDirTree(String appBundleName) {
        // Returns the Contents directory, not the .app directory. An existing bundle with the same
        // name is removed first so that files from an earlier install don't carry over into the
        // new one.
        boolean ok = false;
        File contentsDir = null;

        // ensure that we've got a valid app bundle dir name
        if(!appBundleName.endsWith(MacAppDirExtension)) {
            // "Tool" becomes "Tool.app". A name that already ends in ".app" is used as it is.
            appBundleName += MacAppDirExtension;
        }

        File fullAppDirName = new File(installDir, appBundleName);
        if(fullAppDirName.exists()) {
            FileSystem.removeDirectory(fullAppDirName);
        }

        // create the app bundle directory
        if(makeDir(installDir, appBundleName)) {
            // create the Contents subdir
            if(makeDir(fullAppDirName, ContentsDirName)) {
                contentsDir = new File(fullAppDirName, ContentsDirName);
                // create the MacOS subdir
                if(!makeDir(contentsDir, MacOsDirName)) {
                    ok = false;
                    log.write("unable to create Mac OS directory");
                }
                // create the Resources subdir
                File resourcesDir;
                if(makeDir(contentsDir, ResourcesDirName)) {
                    resourcesDir = new File(contentsDir, ResourcesDirName);
                    // create its *.lproj subdirs, one per language
                    makeDir(resourcesDir, Locale.ENGLISH.getLanguage() + LanguageProjectExtension);
                    // The language folders' results are not checked, so a missing .lproj folder
                    // doesn't fail the bundle.
                    makeDir(resourcesDir, "es" + LanguageProjectExtension);
                    makeDir(resourcesDir, Locale.GERMAN.getLanguage() + LanguageProjectExtension);
                    makeDir(resourcesDir, Locale.FRENCH.getLanguage() + LanguageProjectExtension);
                    makeDir(resourcesDir, "pl" + LanguageProjectExtension);
                    makeDir(resourcesDir, Locale.JAPANESE.getLanguage() + LanguageProjectExtension);
                    // Locale.SIMPLIFIED_CHINESE and Locale.TRADITIONAL_CHINESE both give "zh", so
                    // the second call finds "zh.lproj" already there. makeDir still counts that as
                    // success.
                    makeDir(resourcesDir, Locale.SIMPLIFIED_CHINESE.getLanguage() + LanguageProjectExtension);
                    makeDir(resourcesDir, Locale.TRADITIONAL_CHINESE.getLanguage() + LanguageProjectExtension);
                    makeDir(resourcesDir, Locale.ITALIAN.getLanguage() + LanguageProjectExtension);
                    makeDir(resourcesDir, "pt" + LanguageProjectExtension);
                    makeDir(resourcesDir, "nl" + LanguageProjectExtension);
                    ok = true;
                } else {
                    ok = false;
                    log.write("unable to create Mac resources directory");
                }
            } else {
                ok = false;
                log.write("unable to create Mac contents directory");
            }
        } else {
            ok = false;
            log.write("unable to create Mac app directory");
        }

        if(!ok) {
            contentsDir = null;
        }

        return contentsDir;
    }

    /**
     * Adds Resources/Java on top of the plain tree. Its result isn't checked, and the return value
     * is buildAppDirTree's Contents dir, or null.
     */
    private final File buildJavaAppDirTree(String appBundleName) {
        // build the basic Mac OS app bundle directory tree
        File contentsDir = buildAppDirTree(appBundleName);
        // setup the Java sub-directories tree

        if(contentsDir != null && contentsDir.exists() && contentsDir.isDirectory()) {
            File macOsDir = new File(contentsDir, MacOsDirName);

            // create the Java subdir in the Resources dir
            File resourcesDir = new File(contentsDir, ResourcesDirName);
            makeDir(resourcesDir, JavaDirName);
        }

        return contentsDir;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Mac Icons ">
    private final String copyIconToResources(File contentsDir) {
        // Returns only the icon's file name, which goes into Info.plist as the icon entry. It
        // tries iconFilename first, then the default JavaApp.icns, and returns null if neither can
        // be copied.
        boolean ok;
        String iconName = null;
        File fullIconName = null;

        // copy the app icon to the resources directory
        if((iconFilename != null) && (iconFilename.length() > 0)) {
            fullIconName = new File(iconFilename);
            ok = copyIconFile(fullIconName, contentsDir);
        } else {
            ok = false;
            // A null or blank iconFilename is left as "" so the log line below can print it.
            iconFilename = "";
        }

        if(ok) {
            iconName = fullIconName.getName();
            log.write("installed " + iconName + " to " + contentsDir.getPath());
        } else {
            log.write("unable to copy " + iconFilename + " to " + contentsDir.getPath());

            // no custom icon installed so try the default Java icon
            // first get the distributed file out of the distribution .jar
            fullIconName = new File(TempFiles.getDefaultDirectory(), DefaultJavaIconFilename);
            // Only the extracted temp copy is deleted at exit. The copy placed in Resources stays.
            if(fullIconName != null && !fullIconName.exists()) {
                // it wasn't extracted with the other files so get it
                if(LangUtilities.getResourceAsFile(fullIconName.getPath())) {
                    // got the default icon so install it
                    fullIconName.deleteOnExit();
                    log.write("got " + fullIconName.getPath() + " as resource");
                } else {
                    // couldn't get the default Java icon either
                    log.write("Unable to extract " + fullIconName.getPath());
                    fullIconName = null;
                }
            }

            // now install the default Java icon
            if(fullIconName != null && copyIconFile(fullIconName, contentsDir)) {
                iconName = fullIconName.getName();
                log.write("installed default icon file to resources " + iconName);
            } else {
                iconName = null;
                log.write("unable to install any icon to resources");
            }
        }

        return iconName;
    }

    /**
     * Copies into Contents/Resources. The caller takes iconName from the source file's name, so
     * the copy has to keep that name.
     */
    private final boolean copyIconFile(File iconFilename, File contentsDir) {
        boolean copied = false;

        // install the icon file
        if(iconFilename != null && iconFilename.exists()) {
            File resourcesDir = new File(contentsDir, ResourcesDirName);
            try {
                // copy the icon file to /AppName.app/Contents/Resources
                FileSystem.copyFile(iconFilename, resourcesDir);
                copied = true;
            } catch(Exception e) {
                copied = false;
                logException("Unable to copy icon file (" + iconFilename.getPath() + ") to " + resourcesDir.getPath(), e);
            }
        }

        return copied;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Package Info property file ">
    private final boolean copyPackageInfo(File contentsDir) {
        // PkgInfo comes from the temp dir or the class-path resource and goes into Contents.
        // Returns false if neither source exists or the copy throws.
        boolean ok = false;

        // get the distributed PkgInfo file
        File fullInfoName = new File(TempFiles.getDefaultDirectory(), PackageInfoFilename);
        if(fullInfoName != null && !fullInfoName.exists()) {
            // the file wasn't extracted with the other files so get it
            if(LangUtilities.getResourceAsFile(fullInfoName.getPath())) {
                // got the file so install it
                fullInfoName.deleteOnExit();
            } else {
                // couldn't get the file
                log.write("Unable to extract " + fullInfoName.getPath());
                fullInfoName = null;
            }
        }

        if(fullInfoName != null) {
            try {
                // copy the file to /AppName.app/Contents/
                FileSystem.copyFile(fullInfoName, contentsDir);
                ok = true;
            } catch(Exception e) {
                ok = false;
                logException("Unable to copy " + fullInfoName.getPath() + " to " + contentsDir.getPath(), e);
            }
        } else {
            ok = false;
            log.write("Unable to extract " + PackageInfoFilename);
        }

        return ok;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Java App Bundle Files ">
    private final String setupJavaApp(File contentsDir, String javaAppName) {
        // Installs the stub as JavaApp.bin, then copies JavaApp.command into MacOS under
        // javaAppName. Returns javaAppName only when both copies succeed, otherwise null.
        String stubAppName = null;

        // copy the distributed file as the Java stub app,
        if(copyJavaStub(contentsDir)) {
            // copy our launch script and set its permissions correctly
            File appBundleScriptName = getFile(JavaAppScript);
            if(appBundleScriptName != null && copyFileToMacOS(contentsDir, appBundleScriptName, javaAppName)) {
                stubAppName = javaAppName;
            } else {
                log.write("Unable to copy " + (appBundleScriptName != null ? appBundleScriptName.getPath() : JavaAppScript));
            }
        }

        return stubAppName;
    }

    private final boolean copyJavaStub(File javaTargetDir) {
        boolean ok = false;

        // Prefers the system's JavaApplicationStub and falls back to the copy distributed as
        // JavaAppStub. Whichever is found is installed as JavaApp.bin.
        File javaStubApp = new File(DefaultFrameworkDir, JavaApplicationStubFilename);
        if(javaStubApp == null || !javaStubApp.exists()) {
            javaStubApp = getFile(JavaAppStubFilename);
            log.write("got distributed java stub");
        }

        // copy the file as the java stub to /AppName/MacOS/
        if(javaStubApp != null) {
            ok = copyFileToMacOS(javaTargetDir, javaStubApp, StartJavaAppExec);
        } else {
            log.write("Unable to extract " + JavaAppStubFilename);
        }

        return ok;
    }

    private final File getFile(String inputFilename) {

        // Looks first in the temp dir where distributed files are extracted. If the file isn't
        // there, it extracts the class-path resource of the same name into that dir. Extracted
        // copies are marked for deletion at JVM exit. Returns null when neither source is found.
        File fullFileName = new File(TempFiles.getDefaultDirectory(), inputFilename);
        if(fullFileName != null && !fullFileName.exists()) {
            // the file wasn't extracted with the other files so get it
            if(LangUtilities.getResourceAsFile(fullFileName.getPath())) {
                // got the default so install it
                fullFileName.deleteOnExit();
            } else {
                // couldn't get the default
                fullFileName = null;
            }
        }

        return fullFileName;
    }

    private final boolean copyFileToMacOS(File contentsDir, File inputFilename, String targetFilename) {
        // Copies the source into Contents/MacOS under targetFilename, creating MacOS if it is
        // missing, then makes the copy executable. Returns false when the source is null or
        // absent, or when the copy throws.
        boolean ok = false;

        if(inputFilename != null && inputFilename.exists()) {
            try {
                File macOsDir = new File(contentsDir, MacOsDirName);
                File targetFile = new File(macOsDir, targetFilename);
                if(!macOsDir.exists()) {
                    makeDir(contentsDir, MacOsDirName);
                }
                log.write("Copying " + inputFilename.getPath());
                log.write("     to " + targetFile.getPath());
                FileSystem.copyFile(inputFilename, targetFile);
                if(targetFile != null && targetFile.exists()) {
                    // set the mode so it's executable
                    String mode = "0755";
                    // 0755 gives the owner read, write and execute, and everyone else read and
                    // execute, so the stub and script can be launched.
                    UnixCommands.chmod(mode, targetFile.getPath());
                    log.write("configured: " + targetFile.getPath());
                } else {
                    log.write("File doesn't exist: " + targetFile.getPath());
                }
                ok = true;
            } catch(Exception e) {
                ok = false;
                logException("Unable to copy file", e);
            }
        }

        return ok;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" App Bundle Info.plist Meta Data ">
    private final boolean buildInfoProperty(File appBundleContentsDir, String shortName, String iconName, String version, String copyright) {
        // The template is copied into Contents, rewritten there as Info.plist, and then the copy
        // is deleted. The parameter named shortName receives the long label from
        // createAppLauncher.
        boolean ok = false;

        // get the distributed file as the input.plist
        File fullInputPlist = new File(TempFiles.getDefaultDirectory(), InfoAppTemplateFilename);
        if(fullInputPlist != null && !fullInputPlist.exists()) {
            // the file wasn't extracted with the other files so get it
            if(LangUtilities.getResourceAsFile(fullInputPlist.getPath())) {
                // got the default so install it
                fullInputPlist.deleteOnExit();
            } else {
                // couldn't get the default
                log.write("Unable to extract " + fullInputPlist.getPath());
                fullInputPlist = null;
            }
        }

        if(fullInputPlist != null) {
            try {
                // copy it to /AppName/Contents/
                FileSystem.copyFile(fullInputPlist, appBundleContentsDir);

                // modify and save it as the Info.plist
                ok = modifyInfoProperties(appBundleContentsDir, shortName, iconName, version, copyright);

                // delete the temporary input file
                File tempInputPlist = new File(appBundleContentsDir, InfoAppTemplateFilename);
                // The template copy is deleted whether or not the rewrite succeeded.
                tempInputPlist.delete();
            } catch(Exception e) {
                ok = false;
                logException("Unable to copy " + fullInputPlist.getPath() + " to " + appBundleContentsDir.getPath(), e);
            }
        } else {
            log.write("Unable to extract " + InfoAppTemplateFilename);
        }

        return ok;
    }

    /**
     * Modify the Info.plist file saved to /AppName.app/Contents.
     *
     * @param appBundleContentsDir with the Info.plist
     * @param shortName is the bundle name
     * @param iconName of the icon
     * @param version of the app
     * @param copyright is the copyright statement
     *
     * @return true when successful
     */
    private final boolean modifyInfoProperties(File appBundleContentsDir, String shortName, String iconName, String version, String copyright) {
        // Substitutes placeholders line by line. Only the first placeholder found in the if/else
        // chain is replaced, and only its first occurrence, so each template line should carry at
        // most one placeholder. Values go in verbatim with no XML escaping: a version of "2.1"
        // turns "<string>JEX_PackageVersion</string>" into "<string>2.1</string>". The template
        // copy is read from Contents, and Info.plist is written beside it.
        boolean ok = true;

        try {
            // open the input file
            File inputPlistFilename = new File(appBundleContentsDir, InfoAppTemplateFilename);
            FileReader fileReader = new FileReader(inputPlistFilename);
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            // setup the output file
            File outputPlistFilename = new File(appBundleContentsDir, InfoPropertyFilename);
            FileOutputStream fileOutputStream = null;

            try {
                fileOutputStream = new FileOutputStream(outputPlistFilename);
                PrintWriter printWriter = new PrintWriter(fileOutputStream);

                String line = bufferedReader.readLine();
                while(line != null) {
                    int templateIndex;
                    // CFBundleExecutable
                    if((templateIndex = line.indexOf(LaunchScriptTemplate)) != -1) {
                        // Takes the executableFile field, not a parameter, so setExecutableFile
                        // has to run before the bundle is built.
                        line = line.substring(0, templateIndex) + executableFile + line.substring(templateIndex + LaunchScriptTemplate.length());
                        log.write("Executable file: " + executableFile);
                        // CFBundleIconFile
                    } else if((templateIndex = line.indexOf(MenuIconNameTemplate)) != -1) {
                        line = line.substring(0, templateIndex) + iconName + line.substring(templateIndex + MenuIconNameTemplate.length());
                        log.write("icon filename: " + iconName);
                        // CFBundleName
                    } else if((templateIndex = line.indexOf(MenuLongNameTemplate)) != -1) {
                        line = line.substring(0, templateIndex) + shortName + line.substring(templateIndex + MenuLongNameTemplate.length());
                        log.write("bundle name: " + shortName);
                        // CFBundleShortVersionString
                    } else if((templateIndex = line.indexOf(PackageVersionTemplate)) != -1) {
                        line = line.substring(0, templateIndex) + version + line.substring(templateIndex + PackageVersionTemplate.length());
                        log.write("app version: " + version);
                        // CFBundleGetInfoString
                    } else if((templateIndex = line.indexOf(PackageCopyrightTemplate)) != -1) {
                        line = line.substring(0, templateIndex) + copyright + line.substring(templateIndex + PackageCopyrightTemplate.length());
                        log.write("info about app: " + copyright);
                    }
                    if(line != null) {
                        printWriter.println(line);
                        line = bufferedReader.readLine();
                    }
                }

                // close both output files
                printWriter.close();
                fileOutputStream.close();
            } catch(Exception e) {
                ok = false;
                logException("Unable to save the updated properties " + outputPlistFilename.getPath(), e);
            } finally {
                // close both input files
                bufferedReader.close();
                fileReader.close();
                if(fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
        } catch(IOException ex) {
            ok = false;
            logException("Unable to update " + InfoPropertyFilename + " in " + appBundleContentsDir.getPath(), ex);
        }

        return ok;
    }

    private final boolean buildJavaInfoProperty(File appBundleContentsDir, String shortName, String longName, String iconName, String version, String classpath, String jvmOptions, String javaVersion, String copyright, String installedBy) {
        boolean ok = false;

        // get the distributed file as the input.plist
        File fullInputPlist = new File(TempFiles.getDefaultDirectory(), InfoJavaTemplateFilename);
        if(fullInputPlist != null && !fullInputPlist.exists()) {
            // the file wasn't extracted with the other files so get it
            if(LangUtilities.getResourceAsFile(fullInputPlist.getPath())) {
                // got the default so install it
                fullInputPlist.deleteOnExit();
            } else {
                // couldn't get the default
                log.write("Unable to extract " + fullInputPlist.getPath());
                fullInputPlist = null;
            }
        }

        if(fullInputPlist != null) {
            try {
                // copy it to /AppName/Contents/
                FileSystem.copyFile(fullInputPlist, appBundleContentsDir);

                // modify and save it as the Info.plist
                ok = modifyJavaInfoProperties(appBundleContentsDir, shortName, longName, iconName, version, classpath, jvmOptions, javaVersion, copyright, installedBy);

                // delete the temporary input file
                File tempInputPlist = new File(appBundleContentsDir, InfoJavaTemplateFilename);
                tempInputPlist.delete();
            } catch(Exception e) {
                ok = false;
                logException("Unable to copy " + fullInputPlist.getPath() + " to " + appBundleContentsDir.getPath(), e);
            }
        } else {
            log.write("Unable to extract " + InfoJavaTemplateFilename);
        }

        return ok;
    }

    /**
     *
     * @param appBundleContentsDir with the Info.plist
     * @param stubApp is the name of the java stub app
     * @param longName is the bundle name
     * @param iconName of the icon
     * @param version of the app
     * @param classpath for a Java app
     * @param jvmOptions is/are more default JVM options
     * @param javaVersion is the version of Java required to run
     * @param copyright is the copyright statement
     * @param installedBy is who installed the app
     *
     * @return true when successful
     */
    private final boolean modifyJavaInfoProperties(File appBundleContentsDir, String stubApp, String longName, String iconName, String version, String classpath, String jvmOptions, String javaVersion, String copyright, String installedBy) {
        // Same one-placeholder-per-line substitution as modifyInfoProperties, over the Java
        // template's larger set of placeholders. The working dir, main class file and command line
        // arguments come from fields; everything else comes from the parameters.
        boolean ok = true;

        try {
            // when working dir is the default then use the unix variable
            String useWorkingDir = workingDir;
            // Only when the working dir equals the install dir does the plist get the
            // bundle-relative "$APP_PACKAGE/.." instead of an absolute path. The bundle sits
            // directly in installDir, so the parent of the bundle is that same directory. The
            // setters copy one dir into the other when it is blank, so setting only one of them
            // takes this branch.
            if(workingDir.equals(installDir)) {
                useWorkingDir = MacAppVariable;
            }
            log.write("mac working dir: " + useWorkingDir);

            // open the input file
            File inputPlistFilename = new File(appBundleContentsDir, InfoJavaTemplateFilename);
            FileReader fileReader = new FileReader(inputPlistFilename);
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            // setup the output file
            File outputPlistFilename = new File(appBundleContentsDir, InfoPropertyFilename);
            FileOutputStream fileOutputStream = null;

            try {
                fileOutputStream = new FileOutputStream(outputPlistFilename);
                PrintWriter printWriter = new PrintWriter(fileOutputStream);

                String line = bufferedReader.readLine();
                while(line != null) {
                    int templateIndex;
                    // CFBundleExecutable
                    if((templateIndex = line.indexOf(JavaAppStubTemplate)) != -1) {
                        // stubApp is the name setupJavaApp gave the launch script it copied into
                        // Contents/MacOS, which is the short name.
                        line = line.substring(0, templateIndex) + stubApp + line.substring(templateIndex + JavaAppStubTemplate.length());
                        log.write("Java stub app: " + stubApp);
                        // CFBundleIconFile
                    } else if((templateIndex = line.indexOf(MenuIconNameTemplate)) != -1) {
                        line = line.substring(0, templateIndex) + iconName + line.substring(templateIndex + MenuIconNameTemplate.length());
                        log.write("icon filename: " + iconName);
                        // CFBundleName
                    } else if((templateIndex = line.indexOf(MenuLongNameTemplate)) != -1) {
                        line = line.substring(0, templateIndex) + longName + line.substring(templateIndex + MenuLongNameTemplate.length());
                        log.write("bundle name: " + longName);
                        // CFBundleShortVersionString
                    } else if((templateIndex = line.indexOf(PackageVersionTemplate)) != -1) {
                        line = line.substring(0, templateIndex) + version + line.substring(templateIndex + PackageVersionTemplate.length());
                        log.write("app version: " + version);
                        // jvm version required
                    } else if((templateIndex = line.indexOf(JvmVersionTemplate)) != -1) {
                        line = line.substring(0, templateIndex) + javaVersion + line.substring(templateIndex + JvmVersionTemplate.length());
                        log.write("jvm version: " + javaVersion);
                        // working dir
                    } else if((templateIndex = line.indexOf(WorkingDirTemplate)) != -1) {
                        line = line.substring(0, templateIndex) + useWorkingDir + line.substring(templateIndex + WorkingDirTemplate.length());
                        log.write("working dir: " + workingDir);
                        // main class filename
                    } else if((templateIndex = line.indexOf(MenuExecutableFileTemplate)) != -1) {
                        line = line.substring(0, templateIndex) + executableFile + line.substring(templateIndex + MenuExecutableFileTemplate.length());
                        log.write("main class filename: " + executableFile);
                        // command line arguments
                    } else if((templateIndex = line.indexOf(MenuCommandLineArgumentsTemplate)) != -1) {
                        line = line.substring(0, templateIndex) + commandLineArguments + line.substring(templateIndex + MenuCommandLineArgumentsTemplate.length());
                        log.write("command line arguments: " + commandLineArguments);
                        // jvm parameters, such as default max heap size
                    } else if((templateIndex = line.indexOf(InstallJvmParametersTemplate)) != -1) {
                        line = line.substring(0, templateIndex) + jvmOptions + line.substring(templateIndex + InstallJvmParametersTemplate.length());
                        log.write("jvm parameters: " + jvmOptions);
                        // CFBundleGetInfoString
                    } else if((templateIndex = line.indexOf(PackageCopyrightTemplate)) != -1) {
                        line = line.substring(0, templateIndex) + copyright + line.substring(templateIndex + PackageCopyrightTemplate.length());
                        log.write("info about app: " + copyright);
                        // who installed the program
                    } else if((templateIndex = line.indexOf(InstalledByTemplate)) != -1) {
                        line = line.substring(0, templateIndex) + installedBy + line.substring(templateIndex + InstalledByTemplate.length());
                        log.write("installed by: " + installedBy);
                        // classpath section
                    } else if((templateIndex = line.indexOf(ClasspathTemplate)) != -1) {
                        // The key line is printed here, and addClasspath then consumes the
                        // template's array. The line it returns falls through to the print below.
                        // With no classpath, the key and the template's own array are copied
                        // unchanged.
                        if(classpath != null && classpath.length() > 0) {
                            printWriter.println(line);
                            line = addClasspath(classpath, bufferedReader, printWriter);
                        } else {
                            log.write("no classpath defined");
                        }
                    }

                    if(line != null) {
                        printWriter.println(line);
                        line = bufferedReader.readLine();
                    }
                }

                // close both output files
                printWriter.close();
                fileOutputStream.close();
            } catch(Exception e) {
                ok = false;
                logException("Unable to save the updated properties " + outputPlistFilename.getPath(), e);
            } finally {
                // close both input files
                bufferedReader.close();
                fileReader.close();
                if(fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
        } catch(IOException ex) {
            ok = false;
            logException("Unable to update " + InfoPropertyFilename + " in " + appBundleContentsDir.getPath(), ex);
        }

        return ok;
    }

    /**
     * Copies the template lines after the ClassPath key to the output until it meets </array>,
     * <key>, </key> or </dict>. That stopping line is returned without being printed, so the
     * caller prints it after the added <string> entries and the array closes after them. Entries
     * are added only when an <array> line was passed first and the stopping line is </array>. A
     * one-line "<array></array>" stops before the array counts as started, so nothing is added.
     */
    private final String addClasspath(String classpath, BufferedReader bufferedReader, PrintWriter printWriter) {
        String s = null;
        boolean startedArray = false;
        boolean finishedArray = false;

        // read and write till we reach the Classpath key's array
        while(!finishedArray) {
            try {
                s = bufferedReader.readLine();
                if(s == null) {
                    // no more lines, bail out
                    finishedArray = true;
                } else if((s.indexOf(EndArrayTemplate) >= 0) || (s.indexOf(KeyTemplate) >= 0) || (s.indexOf(EndKeyTemplate) >= 0) || (s.indexOf(EndDictTemplate) >= 0)) {
                    // no more lines to read till the key array is complete
                    finishedArray = true;
                } else {
                    printWriter.println(s);
                    if(s.indexOf(ArrayTemplate) >= 0) {
                        startedArray = true;
                    }
                }
            } catch(Exception ex) {
                finishedArray = true;
                s = null;
                logException("Unable to readLine of Info.plist", ex);
            }
        }

        // now add the strings for each classpath component before ending the array
        if(startedArray && s.indexOf(EndArrayTemplate) >= 0) {
            // add each string found in the classpath
            int index = classpath.indexOf(File.pathSeparator);
            // Splits on File.pathSeparator, which is ":" on Mac OS. For
            // "lib/a.jar:./b.jar:/opt/c.jar" this writes three <string> entries:
            // "$APP_PACKAGE/../lib/a.jar", "$APP_PACKAGE/../b.jar" and "/opt/c.jar".
            while(index != -1) {
                String classpathComponent = getClasspathComponent(classpath, index);
                printWriter.println(StringIndent + StringTemplate + classpathComponent + EndStringTemplate);
                // Skips exactly one character past the separator, which holds because
                // File.pathSeparator is a single character.
                classpath = classpath.substring(index + 1);
                index = classpath.indexOf(File.pathSeparator);
            }
            // add the last string
            String classpathComponent = getClasspathComponent(classpath, classpath.length());
            // The last component runs to the end of the remaining string. A trailing separator
            // leaves an empty component, which comes out as "$APP_PACKAGE/../".
            printWriter.println(StringIndent + StringTemplate + classpathComponent + EndStringTemplate);
        } else {
            if(startedArray) {
                log.write("start of classpath's array found");
            }
            log.write("unable to set the classpath: " + s);
        }

        return s;
    }

    /**
     * Rewrites relative classpath entries against the bundle's parent directory and leaves
     * absolute ones alone. "." becomes "$APP_PACKAGE/..", both "./x.jar" and "x.jar" become
     * "$APP_PACKAGE/../x.jar", "../x.jar" becomes "$APP_PACKAGE/../../x.jar", and "/opt/x.jar" is
     * kept as it is.
     */
    private final String getClasspathComponent(String classpath, int index) {
        String classpathComponent = classpath.substring(0, index);
        if(classpathComponent.startsWith(".")) {
            if(classpathComponent.length() > 1) {
                if(classpathComponent.startsWith("." + File.separator)) {
                    // substring(1, index) keeps the leading separator, so "./x.jar" gives
                    // "$APP_PACKAGE/.." + "/x.jar".
                    classpathComponent = MacAppVariable + classpath.substring(1, index);
                } else {
                    classpathComponent = MacAppVariable + File.separator + classpathComponent;
                }
            } else {
                classpathComponent = MacAppVariable;
            }
        } else if(!classpathComponent.startsWith(File.separator)) {
            // it's a directory in the installation dir
            classpathComponent = MacAppVariable + File.separator + classpathComponent;
        }
        return classpathComponent;
    }
    // </editor-fold>
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Desktop Shortcuts ">
    private final void addDesktopLink(String launchScriptName, String launchScriptAlias) {
        // The alias doubles as the link's name, so the Desktop entry for a bundle is named like
        // "My Tool.app".
        addDesktopLink(launchScriptName, launchScriptAlias, launchScriptAlias);
    }

    /**
     * Links on the Desktop and in /Applications. launchScriptName is the directory holding the
     * target, and launchScriptAlias is the file inside it.
     */
    private final void addDesktopLink(String launchScriptName, String launchScriptAlias, String longName) {
        String userDesktop = getDesktopDirectory();
        if(userDesktop != null && userDesktop.length() > 0) {

            // add a link to the user's desktop
            addDesktopLink(launchScriptName, launchScriptAlias, userDesktop, longName);
        } else {
            log.write("Unable to get the user's desktop directory ");
        }

        // A plain text prefix test: an installDir of "/Applications/Tool" skips the second link.
        if(launchScriptName.startsWith(MacAppDir)) {
            log.write("app dir is in " + MacAppDir + " so no need for special icon");
        } else {
            // add a link to the Applications folder
            addDesktopLink(launchScriptName, launchScriptAlias, MacAppDir, longName);
        }
    }

    /**
     * With a submenu, the link goes into a subfolder of the target folder. Missing folders are
     * created and recorded in createdDirs. The link is named longName and points to
     * launchScriptName/launchScriptAlias.
     */
    private final void addDesktopLink(String launchScriptName, String launchScriptAlias, String targetFolderName, String longName) {
        File targetDir;

        if(submenu != null && submenu.length() > 0) {
            // submenu
            targetDir = new File(targetFolderName, submenu);
        } else {
            // not a submenu
            targetDir = new File(targetFolderName);
        }

        if(!targetDir.exists()) {
            // create subfolders if needed
            createSubfolders(targetDir);
        }

        // If the folder still doesn't exist, no link is made and nothing is logged.
        if(targetDir.exists()) {
            // create links
            File srcFile = new File(launchScriptName, launchScriptAlias);
            File targetFile = new File(targetDir, longName);
            // create link using ln
            UnixCommands.ln(srcFile.getPath(), targetFile.getPath());
            log.write("Linked " + srcFile.getPath() + " to " + targetFile.getPath());
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Directory Utilities ">
    private final boolean makeDir(String parent, String dirName) {
        return makeDir(new File(parent), dirName);
    }

    /**
     * Every directory made or found here gets mode 0755. The method returns false if the directory
     * is still missing afterwards or if an exception occurs.
     */
    private final boolean makeDir(File parent, String dirName) {
        boolean ok = true;
        File dir = new File(parent, dirName);
        try {
            // A false result, such as for a directory that already existed, is only logged.
            // Success is judged by whether the directory exists afterwards.
            boolean md = dir.mkdirs();
            log.write("created " + dir.getPath() + " ok: " + md);
            dir = new File(parent, dirName);
            if(dir.exists() && dir.isDirectory()) {
                ok = true;
                log.write(dirName + " exists");
                // set the permissions to be sharable
                String mode = "0755";
                UnixCommands.chmod(mode, dir.getPath());
            } else {
                ok = false;
                log.write(dir.getPath() + " doesn't exist or isn't a directory");
            }
        } catch (Exception e) {
            ok = false;
            logException("unable to make dir: " + dir.getPath(), e);
        }
        return ok;
    }

    /**
     * Null until createSubfolders creates something. It holds only folders made for links, not
     * bundle directories, and it accumulates across calls.
     */
    public List getCreatedDirs() {
        return createdDirs;
    }

    /**
     * Make directory and any parent directories we don't currently have,
     * remembering the newly created ones.
     */
    private final void createSubfolders(File menuDir) {
        // Only the folders MakeDirs reports as newly created are added to createdDirs.
        MakeDirs mkdirs = new MakeDirs();
        mkdirs.mkdirs(menuDir);
        List dirs = mkdirs.getCreatedDirs();
        if((dirs != null) && !dirs.isEmpty()) {
            if(createdDirs == null) {
                createdDirs = new Vector();
            }
            int i = 0;
            while(i<dirs.size()) {
                String dirName = (String)dirs.get(i++);
                createdDirs.add(dirName);
                log.write("created dir: " + dirName);
            }
        } else {
            log.write("no newly created subdirectories");
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Launch Script Utilities ">
    private final String getLaunchScriptDir() {
        // launch script in install directory unless otherwise specified
        String launchScriptDir = installDir;
        // ignore empty user defined launch script dir names
        if ((launchDirName != null) && (launchDirName.length() > 0)) {
            // test the user defined launch script dir name
            File scriptDir = new File(launchDirName);
            // A user-defined launch dir is used only if it already exists as a directory. It is
            // never created here. Otherwise installDir is used.
            if (scriptDir.exists()) {
                if (scriptDir.isDirectory()) {
                    // use the user defined launch script dir name
                    launchScriptDir = launchDirName;
                }
            }
        }
        return launchScriptDir;
    }

    /**
     * A missing file is ignored, and the result of delete isn't checked.
     */
    public void deleteLaunchScript(String fullLaunchScriptName) {
        File fullLaunchScriptPath = new File(fullLaunchScriptName);
        if(fullLaunchScriptPath.exists()) {
            fullLaunchScriptPath.delete();
        }
    }
    // </editor-fold>
}
