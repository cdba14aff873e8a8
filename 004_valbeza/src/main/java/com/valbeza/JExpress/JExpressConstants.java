/*
 * Holds shared names as compile-time String, int and boolean constants: directory and file names,
 * package and class names, extensions, property keys, command-line flags, uninstall command words,
 * edition numbers and path variables. Classes reach them by implementing the interface, as the
 * install panels do, so they use the names unqualified. Because every member is a constant
 * expression, other classes compile the values in directly. A changed value reaches them only when
 * they are recompiled.
 */
package com.valbeza.JExpress;

/**
 * JExpress Constants which are shared by the Installer, Uninstaller, Updater and JExpress.
 */

public interface JExpressConstants {

    // Copyright info
    public static final String CopyrightSuffix = " \u00A9 1997-2008 Sample Works";
    public static final String Copyright = "Copyright " + CopyrightSuffix;

    public static final String LoaderDirectory = "JExpressLoader";

    /**
     * Folder names for the three tools. Each matches the base name of a jar that
     * ConfigDistribution lists for removal, for example JExpressInstaller and
     * JExpressInstaller.jar.
     */
    public static final String InstallerDirectory = "JExpressInstaller";
    public static final String UpdaterDirectory = "JExpressUpdater";
    public static final String UninstallerDirectory = "JExpressUninstaller";

    public static final String UserJExpressDirectory = "JExpress";
    public static final String WebPagesDirectory = "webpages";
    public static final String UpdatesDirectory = "updates";
    /**
     * PlatformsDirectory is the folder CopyPlatformFiles resolves under the application directory.
     * WindowsDirectory has the same text as the Windows folder name used there.
     */
    public static final String PlatformsDirectory = "platforms";
    public static final String JavaDirectory = "PureJava";
    public static final String WindowsDirectory = "Windows";
    public static final String StandaloneDirectory = "Standalone";
    public static final String WebDirectory = "Web";
    public static final String TempDirectory = "temp";
    public static final String UserInstallerDirectory = "install";
    public static final String UpdateManifestDirectory = "JEX-INF";
    /**
     * CustomUninstallDir and ConfigDirectory match the folders that ConfigDistribution passes to
     * deleteDirTree as literal names.
     */
    public static final String CustomUninstallDir = "CustomUninstaller";
    public static final String UninstallerSubdir = "uninstaller";
    public static final String InstallersSubdir = "installers";
    public static final String ConfigDirectory = "config";

    // Package names
    public static final String BuildPackage = "com.valbeza.JExpress.Build";
    public static final String InstallerPackage = "com.valbeza.JExpress.Installer";
    public static final String LoaderPackage = "com.valbeza.JExpress.Loader";
    public static final String UpdaterPackage = "com.valbeza.JExpress.Updater";
    public static final String UninstallerPackage = "com.valbeza.JExpress.Uninstaller";
    /**
     * Unlike the other entries here, this is a full class name, the look-and-feel class itself,
     * not a package.
     */
    public static final String SkinLFPackage = "com.l2fprod.gui.plaf.skin.SkinLookAndFeel";

    // File extensions
    public static final String ClassFileExtension = "class";
    /**
     * Extensions are stored without a leading dot, so callers supply the dot; TarGzipFileExtension
     * on its own contains a dot inside it.
     */
    public static final String HtmlFileExtension = "html";
    public static final String WindowsIconExtension = "ico";
    public static final String MacOsXIconExtension = "icns";
    public static final String KdePngIconExtension = "png";
    public static final String KdeXpmIconExtension = "xpm";
    public static final String JarFileExtension = "jar";
    public static final String ZipFileExtension = "zip";
    public static final String GzipFileExtension = "gz";
    public static final String TarGzipFileExtension = "tar.gz";
    public static final String BatchFileExtension = "bat";

    /**
     * The two values differ only in case. ProjectFileSuffix matches the .jex project files, such
     * as Hello World.jex.
     */
    public static final String JarFileSuffix = "Jex";
    public static final String ProjectFileSuffix = "jex";

    /**
     * These bracketed markers appear word for word in CrossPlatformExecName. Replacing them with
     * Demo, cross-platform and 1.0 would give Demo-cross-platform-installer-1.0.jar.
     */
    public static final String AppNameVariable = "[$AppName]";
    public static final String VersionVariable = "[$Version]";
    public static final String PlatformVariable = "[$Platform]";
    public static final String CrossPlatformExecName = "[$AppName]-[$Platform]-installer-[$Version].jar";
    public static final String CrossPlatformName = "cross-platform";

    public static final String InstallOptionsFilename = "jex.control";
    public static final String PlatformOptionsFilename = "platform.properties";
    public static final String DefaultOptionsFilename = "jex.developer";

    public static final String DefaultProjectFilename = "default";

    public static final String DefaultJpegUpdaterImage = "jexupd.jpg";
    public static final String DefaultUpdaterIcon = "jexupd";
    public static final String DefaultUninstallerIcon = "jexuninstall";

    public static final String DefaultJpegInstallerImage = "jexinst.jpg";

    /**
     * RawLoaderFilename is CustomLoaderPrefix followed by .class, so the two must be changed
     * together.
     */
    public static final String RawLoaderFilename = "load.class";
    public static final String CustomLoaderPrefix = "load";
    public static final String StandalonePureJavaPrefix = "install";
    public static final String RegistrationFilename = "JExpressRegistration.class";
    public static final String SystemChangesFilename = "changes.txt";
    public static final String VersionFilename = "version.txt";
    public static final String CreatedFilename = "created.txt";
    public static final String UserUpdatePropertiesFilename = "update.control";
    public static final String NativeStartDirFilename = "startdir.txt";
    public static final String NativePropertiesFilename = "native.properties";
    public static final String JExpressJpegLogoFilename = "jexlogo-West.png";

    public static final String StartWinAppFilename = "JavaApp.exe";
    public static final String AutoRunInfFilename = "AUTORUN.INF";

    public static final String NativeInstallerLog = "jinstall.log";

    public static final String UpdateManifestFilename = "JEX-MANIFEST.MF";
    public static final String MacInstallerCommandFilename = "jinstall.command";
    public static final String GzipListFilename = "gzipList.txt";

    // Property names
    public static final String Classpath = "classpath";
    /**
     * Property key strings. The Default* names map to shorter keys; DefaultBrowser, for example,
     * is the key browser, and DefaultThemePack is themePack.
     */
    public static final String FilesList = "filesList";
    public static final String SingleFileGroup = "singleFileGroup";
    public static final String CustomLookAndFeel = "customLookAndFeel";
    public static final String NativeLookAndFeel = "nativeLookAndFeel";
    public static final String MetalLookAndFeel = "metalLookAndFeel";
    public static final String ThemePackFilename = "themePackFilename";
    public static final String TellUserHowToStart = "tellUserHowToStart";
    public static final String SelectedNativePlatformsWithJvm = "selectedNativePlatformsWithJvm";
    public static final String SelectedNativePlatformsNoJvm = "selectedNativePlatformsNoJvm";
    public static final String CustomInstallClassesDir = "customInstallClassesDir";
    public static final String CustomUninstallClassesDir = "customUninstallClassesDir";
    public static final String CustomUpdateClassesDir = "customUpdateClassesDir";
    public static final String PlatformsParentDir = "platformsParentDir";
    public static final String CurrentProjectFilename = "currentProjectFilename";
    public static final String RecentJexProjects = "recentJexProjects";
    public static final String UserInterface = "userInterface";
    public static final String DefaultBrowser = "browser";
    public static final String DefaultLookAndFeel = "lookAndFeel";
    public static final String DefaultThemePack = "themePack";
    public static final String DefaultUseTooltips = "useTooltips";
    public static final String DefaultTempDirectory = "tempDirectory";

    public static final String UpdateScriptName = "update";
    public static final String UpdateMenuPrefix = "Update ";

    // Java App Options
    public static final String JavaAppProgramName = "programName";
    public static final String JavaAppExecutable = "execFilename";
    public static final String JavaAppArguments = "args";
    /**
     * JavaAppStandardArguments, StandardUserClasspath and StandardJvmExtraParameters each end with
     * a space, so text appended to them stays separated.
     */
    public static final String JavaAppStandardArguments = "-Dswing.aatext=true ";
    public static final String JavaAppStartDir = "startDir";
    /**
     * Each value is a marker word followed by a long run of spaces, so its length is far greater
     * than its visible text; trimming or editing it changes that length.
     */
    public static final String JavaAppPropertiesFilename = "QzjQzjJavaAppPropertiesFilename                                                                                                                                                                                                                                                                             ";
    public static final String JavaAppPropertiesAltDir = "QzyQzyJavaAppPropertiesAltDir                                                                                                                                                                                                                                                                               ";
    public static final String StandardUserClasspath = ". ";
    public static final String StandardJvmExtraParameters = " ";
    public static final String BasedirPlaceHolder = "[...]";
    public static final String LocalBuildProperty = "localBuildDirectory";

    // JVM search options
    public static final String SearchEverywhereForJvm = "all";
    /**
     * Together with SearchEverywhereForJvm these are the three JVM search settings, ranging from
     * the widest search to none.
     */
    public static final String SearchPathForJvm = "path";
    public static final String SearchNowhereForJvm = "no";

    /**
     * This is the class file name, and JExpressInstallerClassName below is InstallerPackage plus
     * the same simple name, JExpressInstaller.
     */
    public static final String InstallerMainClass = "JExpressInstaller.class";

    // Launch classes
    public static final String JExpressInstallerClassName = "com.valbeza.JExpress.Installer.JExpressInstaller";
    /**
     * These follow the same rule: UpdaterPackage plus JExpressUpdater, UninstallerPackage plus
     * JExpressUninstaller, and JExpressCustomClass placed in InstallerPackage.
     */
    public static final String JExpressUpdaterClassName = "com.valbeza.JExpress.Updater.JExpressUpdater";
    public static final String JExpressUninstallerClassName = "com.valbeza.JExpress.Uninstaller.JExpressUninstaller";
    public static final String JExpressCustomClassName = "com.valbeza.JExpress.Installer.JExpressCustomClass";

    public static final String LoaderPrefixControl = "control";

    // Command line flags
    public static final String SilentInstallFlag = "q";
    /**
     * Single-letter flags carry no dash, while the argument forms include their own. Both
     * spellings of the build directory argument are defined, -buildir and -builddir.
     */
    public static final String PropertiesFlag = "s";
    public static final String ExtraParametersFlag = "p";
    public static final String ThemePackArgument = "-pack";
    public static final String VersionArgument = "-version";
    public static final String BasePathArgument = "-basedir";
    public static final String BuildDirArgumentOld = "-buildir";
    public static final String BuildDirArgumentNew = "-builddir";

    public static final String SkinPLAF = "SkinLF";
    public static final String ModernThemePack = "modernthemepack.zip";
    public static final String KeystoreDbFilename = "identitydb.obj";

    // Fixed-length placeholders that are patched in place
    public static final String InstallerUrlPatchableString = "QzInstallerFileListUrl                                                                     .";
    /**
     * Each placeholder is a Qz marker padded with spaces and ending in a period, so the padding
     * fixes its length; a value written over it in place has to fit inside that length.
     */
    public static final String ControlUrlPatchableString = "QzControlUrl                                                                               .";
    public static final String ZipSkipPatchableString = "QzZipSkip                                                                                  .";

    // Uninstall Instructions
    public static final String UninstallInstructions = "uninstall";
    /**
     * These command words share their wording with the CustomUninstaller calls the panels make:
     * delfile with deleteFile, deltree with deleteDirTree and deldirifempty with deleteDirIfEmpty.
     */
    public static final String DelManifestCommand = "delmanifest";
    public static final String DelTreeCommand = "deltree";
    public static final String DelDirIfEmptyCommand = "deldirifempty";
    public static final String DelFileCommand = "delfile";
    public static final String RenFileCommand = "renfile";
    public static final String CopyFileCommand = "copyfile";
    public static final String OverwriteFileCommand = "overwritefile";
    public static final String TitleCommand = "title";
    public static final String CustomClassesCommand = "customclasses";

    public static final String JExpressWizardApp = "JExpress Wizard";
    public static final String JExpressAdvancedApp = "JExpress Advanced";
    /**
     * JExpressApp is the name LaunchAppPanel launches and uses in its messages. The Wizard and
     * Advanced names sit beside edition numbers 2 and 3, but nothing here ties a name to a number.
     */
    public static final String JExpressApp = "JExpress";
    public static final int WizardEdition = 2;
    public static final int AdvancedEdition = 3;

    public static final String EditionStarts = "(**";
    public static final String EditionEnds = "**)";

    /**
     * This is a compile-time false, so any if on it is constant-folded by the compiler.
     */
    public static final boolean LoaderIsInPackage = false;

    public static final String ExitLabel = "Exit";
    public static final String ExitIconName = "exit-jexpress.png";
    public static final String SearchIconName = "search-jexpress.png";

    /**
     * Path variables in the same bracketed form as AppNameVariable, standing for the application,
     * Java home, user home, program files and Windows folders.
     */
    public static final String AppDirVariable = "[$AppDir]";
    public static final String JavaHomeVariable = "[$JavaHomeDir]";
    public static final String UserHomeVariable = "[$UserHomeDir]";
    public static final String ProgFilesDirVariable = "[$ProgFilesDir]";
    public static final String WindowsDirVariable = "[$WinDir]";

    /**
     * ConfigDistribution.setupProject uses these two to find projects/Hello World.jex; note the
     * space in the file name.
     */
    public static final String ExampleProject = "Hello World.jex";
    public static final String ProjectsSubdir = "projects";
}
