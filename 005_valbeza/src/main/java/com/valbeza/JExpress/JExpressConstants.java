/*
 * Declares only constants, so a class either implements this interface or names its fields to
 * share the same directory and file names, bracketed placeholder tokens, command-line flags,
 * instruction keywords, colors and two integers. Many values are built from earlier ones by
 * concatenation, for example full class names from the package constants, so changing a base value
 * such as ClassFileExtension or InstallerPackage changes every value built on it. Every String,
 * int and boolean here is a compile-time constant that Java copies into each class that reads it,
 * so those classes must be recompiled after a change; the three Color fields are not compile-time
 * constants and are instead created once, when the interface is initialized.
 */
package com.valbeza.JExpress;

/**
 * As interface members, all fields are implicitly public, static and final, so the explicit
 * modifiers change nothing. There are no methods and no mutable fields, so the values never change
 * after initialization.
 */
public interface JExpressConstants {

    public static final String    CopyrightSuffix = " © 1997-2012 Vendor.example";
    public static final String    Copyright = "Copyright  © 1997-2012 Vendor.example";
    public static final String    DefaultParentAppDir = "/usr/local/bin";

    // directory names
    public static final String       InstallerDirectory = "JExpressInstaller";
    /**
     * Each directory constant holds a single name with no path separator, so code that uses it has
     * to join it to a parent directory itself.
     */
    public static final String       UpdaterDirectory = "JExpressUpdater";
    public static final String       UninstallerDirectory = "JExpressUninstaller";
    public static final String       BuilderDirectory = "JExpressBuilder";    
    public static final String       UserJExpressDirectory = "JExpress";  
    public static final String       WebPagesDirectory = "webpages"; 
    public static final String       UpdatesDirectory = "updates";
    public static final String       PlatformsDirectory = "platforms";
    public static final String       PureJavaDirectory = "PureJava";
    public static final String       WindowsDirectory = "Windows";
    public static final String       StandaloneDirectory = "Standalone";
    public static final String       WebDirectory = "Web";
    public static final String       TempDirectory = "temp";
    public static final String       UserInstallerDirectory = "install";
    public static final String       UpdateManifestDirectory = "JEX-INF";
    public static final String       CustomUninstallDir = "CustomUninstaller";
    public static final String       UninstallerSubdir = "uninstaller";
    public static final String       InstallersSubdir = "installers";
    public static final String       ConfigDirectory = "config";
    public static final String       CopyCheqDirectory = "copycheq";
    public static final String       ThemesDirectory = "themes";
    public static final String       SynthSubdir = "synth";
    public static final String       NimRODSubdir = "nimrod";
    public static final String       NimbusSubdir = "nimbus";
    public static final String       ServicesDirectory = "services";
    public static final String       WinAppDirectory = "winapp";
    public static final String       JavaMenusDirectory = "javamenus";

    /**
     * These four package names feed the fully qualified class names further down, so renaming a
     * package here also changes those class names.
     */
    public static final String       BuilderPackage = "com.valbeza.JExpress.Builder";
    public static final String       InstallerPackage = "com.valbeza.JExpress.Installer";
    public static final String       UpdaterPackage = "com.valbeza.JExpress.Updater";
    public static final String       UninstallerPackage = "com.valbeza.JExpress.Uninstaller";
    
    public static final String       ClassFileExtension = "class";
    public static final String       HtmlFileExtension = "html";
    public static final String       WindowsIconExtension = "ico";
    public static final String       MacOsXIconExtension = "icns";
    public static final String       KdePngIconExtension = "png";
    public static final String       KdeXpmIconExtension = "xpm";
    public static final String       JarFileExtension = "jar";
    public static final String       ZipFileExtension = "zip";
    public static final String       GzipFileExtension = "gz";
    public static final String       TarGzipFileExtension = "tar.gz";
    public static final String       BatchFileExtension = "bat";
    public static final String       JarFileSuffix = "Jex";
    
    public static final String       ProjectFileSuffix = "jex";
    /**
     * Resolves to ".jex", the suffix with a leading dot, for code that needs the dotted form
     * rather than ProjectFileSuffix alone.
     */
    public static final String       ProjectFileExtension = "." + ProjectFileSuffix;
    
    /**
     * Tokens in this "[$Name]" form are matched as literal text, so the brackets and dollar sign
     * are part of each value and must be kept exactly.
     */
    public static final String       AppNameVariable = "[$AppName]";
    public static final String       AuthorVariable = "[$Author]";
    public static final String       WebsiteVariable = "[$Website]";
    public static final String       VersionVariable = "[$Version]";
    public static final String       ArchitectureVariable = "[$Arch]";
    public static final String       InstallerExecVariable = "[$InstallerExec]";
    public static final String       DownloadUrlVariable = "[$DownloadUrl]";
    public static final String       WebStartJarVariable = "[$WebStartJar]";
    public static final String       CrossPlatformJarVariable = "[$CrossPlatformJar]";
    public static final String       PlatformVariable = "[$Platform]";
    public static final String       CrossPlatformName = "cross-platform";
    /**
     * Resolves to "[$AppName]-[$Platform]-installer-[$Version].jar". The tokens stay in the name
     * until something replaces them, so with AppName "Demo", Platform "linux" and Version "1.0" it
     * would become "Demo-linux-installer-1.0.jar".
     */
    public static final String       CrossPlatformExecName = AppNameVariable + "-" + PlatformVariable + "-installer-" + VersionVariable + ".jar";
    public static final String       WebStartPlatformName = "Java Web Start";
    public static final String       WebStartWrapperJar = "jexpresswebstart.jar";
    public static final String       JexOptionsFilename = "options.jex";
    public static final String       InstallOptionsFilename = "jex.control";
    public static final String       PlatformOptionsFilename = "platform.properties";
    public static final String       CustomPlatformOptionsFilename = "custom.platform.properties";
    public static final String       DefaultOptionsFilename = "jex.developer";
    public static final String       JexDataFilename = "jex.data";
    public static final String       DefaultProjectFilename = "default";

    public static final String       DefaultJpegUpdaterImage = "jexupd.jpg";
    public static final String       DefaultUpdaterIcon = "jexupd";
    public static final String       DefaultUninstallerIcon = "jexuninstall"; 
    public static final String       DefaultJpegInstallerImage = "jexinst.jpg";
    /**
     * Resolves to "load.class" through ClassFileExtension; CustomLoaderPrefix at the next line
     * holds the same "load" stem on its own.
     */
    public static final String       RawLoaderFilename = "load." + ClassFileExtension;
    public static final String       CustomLoaderPrefix = "load";
    public static final String       StandalonePureJavaPrefix = "install";
    /**
     * Resolves to "JExpressRegistration.class"; the next line builds "JExpressCopyCheq.class" the
     * same way.
     */
    public static final String       RegistrationFilename = "JExpressRegistration" + "." + ClassFileExtension;
    public static final String       JExpressCopyCheqClassname = "JExpressCopyCheq." + ClassFileExtension;
    public static final String       SystemChangesFilename = "changes.txt";
    public static final String       VersionFilename = "version.txt"; 
    public static final String       CreatedFilename = "created.txt";
    public static final String       UpdateControlPropertiesFilename = "update.control";
    /**
     * Holds the same "jex.control" value as InstallOptionsFilename, so the two names refer to one
     * file name, and changing only one of them would split them.
     */
    public static final String       JexControlPropertiesFilename = "jex.control";
    public static final String       UninstallOptionsFilename = "uninstall.control";
    public static final String       UninstallPathFilename = "uninstall.path";
    /**
     * The concatenation is folded at compile time into "startdir.txt"; the same applies to
     * "jinstall.log", "JEX-MANIFEST.MF", "jinstall.command" and "interfaces.txt" below.
     */
    public static final String       NativeStartDirFilename = "startdir" + ".txt";
    public static final String       NativePropertiesFilename = "native.properties";
    public static final String       JExpressJpegLogoFilename = "jexlogo-West.png";
    public static final String       AutoRunInfFilename = "AUTORUN.INF";
    public static final String       NativeInstallerLog = "jinstall" + ".log";
    public static final String       UpdateManifestFilename = "JEX-MANIFEST" + ".MF";
    public static final String       MacInstallerCommandFilename = "jinstall" + ".command";
    public static final String       GzipListFilename = "gzipList.txt";
    public static final String       BuilderWaitFilename = "jexwait.sem";
    public static final String       AutoStartupUninstallerFile = "autostartupuinstall";
    public static final String       UserInterfacesFile = "interfaces" + ".txt";
    public static final String       CopyCheqApiJar = "copycheqapi.jar";
    public static final String       LicenseOptionsFilename = "copycheq.control";
    public static final String       WindowsInstallServiceTemplate = "install-service.bat";
    public static final String       WindowsServiceApp = "winservice";
    public static final String       WindowsServiceIa64Directory = "ia64";
    public static final String       WindowsServiceAmd64Directory = "amd64";
    /**
     * From here the values are camel-case words rather than file names, and each value is
     * distinct, so no two of these constants compare equal.
     */
    public static final String       Classpath = "classpath";
    public static final String       FilesList = "filesList";
    public static final String       SingleFileGroup = "singleFileGroup";
    public static final String       TellUserHowToStart = "tellUserHowToStart";
    public static final String       SelectedNativePlatformsWithJvm = "selectedNativePlatformsWithJvm";
    public static final String       SelectedNativePlatformsNoJvm = "selectedNativePlatformsNoJvm";
    public static final String       SelectedSpecialPlatforms = "selectedSpecialPlatforms";
    public static final String       CustomInstallClassesDir = "customInstallClassesDir";
    public static final String       CustomUninstallClassesDir = "customUninstallClassesDir";
    public static final String       CustomUpdateClassesDir = "customUpdateClassesDir";
    public static final String       PlatformsParentDir = "platformsParentDir";
    public static final String       CurrentProjectFilename = "currentProjectFilename";
    public static final String       CurrentProjectDirectory = "currentProjectDirectory";
    public static final String       RecentJexProjects = "recentJexProjects";
    public static final String       UserInterface = "userInterface";
    public static final String       LastTab = "lastTab";
    public static final String       JexDataDir = "jexDataDir";
    
    public static final String       DefaultBrowser = "browser";
    public static final String       DefaultLookAndFeel = "lookAndFeel";
    public static final String       DefaultUseTooltips = "useTooltips";
    public static final String       DefaultShowIcons = "showIcons";
    public static final String       DefaultShowLaunchDialog = "showLaunchDialog";
    public static final String       DefaultTempDirectory = "tempDirectory";
    public static final String       UpdateScriptName = "update";
    public static final String       UpdateMenuPrefix = "Update ";
    /**
     * BuildX32Installer and BuildX64Installer differ only in their digits, so a typo in either one
     * silently produces a different value.
     */
    public static final String		   BuildX32Installer			   = "buildX32Installer";
    public static final String		   BuildX64Installer			   = "buildX64Installer";
    
    public static final String       BackgroundImageLayout = "Background";

    public static final String       DefaultSynthTheme = "defaultSynthTheme";
    public static final String       TestDesktopIcons = "testDesktopIcons";
    
    public static final String       JavaAppProgramName = "programName";
    public static final String       JavaAppExecutable = "execFilename";
    public static final String       JavaAppArguments = "args";
    /**
     * The trailing space is part of the value, so a string appended straight after it stays
     * separated from "-Dswing.aatext=true".
     */
    public static final String       JavaAppStandardArguments = "-Dswing.aatext=true ";
    public static final String       JavaAppStartDir = "startDir";
    public static final String       TestDesktopIconPrefix = "Test ";
    
    // space-padded placeholder templates
    public static final String       JavaAppPropertiesFilename = "QzjQzjJavaAppPropertiesFilename                                                                                                                                                                                                                                                                             ";
    /**
     * The long runs of trailing spaces belong to each literal, so the length of every padded value
     * is fixed by how it is written here. Trimming the text or editing it to a different length
     * changes both equality and length.
     */
    public static final String       JavaAppPropertiesAltDir = "QzyQzyJavaAppPropertiesAltDir                                                                                                                                                                                                                                                                               ";
    public static final String       LicenseAccountTemplate = "valbeza                                                                                                                ";
    public static final String       LicenseProductTemplate = "JExpress                                                                                                                                                                                                                   ";
    public static final String       LicenseNameTemplate = "Trial                                                                                                                                                                                                                         ";
    public static final String       LicenseRightTemplate = "Install                                                                                                             ";
    public static final String       LicenseEmailTemplate = "QzxQzxLicenseEmail                                                                                                  ";
    public static final String       LicenseIDTemplate = "QzxQzxLicenseID                                                                                                                                                                                                       ";
    public static final String       LicenseAppRightTemplate = "Use                                                                                                                    ";
    /**
     * Boolean.parseBoolean on these padded values without trimming returns false even for the
     * "true" ones, because the trailing spaces fail its case-insensitive match, so anyone reading
     * them as booleans has to trim them first.
     */
    public static final String       LicenseCheckInstallTemplate = "false             ";
    public static final String       LicenseCheckUpdateTemplate = "true             ";
    public static final String       LicenseCheckAppTemplate = "true          ";
    public static final String       LicenseServerFailTemplate = "false               ";
    /**
     * These are plain display and comparison strings with no padding, unlike the templates above.
     */
    public static final String       TrialAccount = "CopyCheq Guest";
    public static final String       TrialProduct = "CopyCheq Guest Product";
    public static final String       TrialLicense = "Trial";
    public static final String       TooManyUsers = "Too many other users using license.";
    public static final String       TooManyComputers = "Too many other computers using license.";
    public static final String       TrialExpired = "Your trial license has expired.";

    /**
     * StandardUserClasspath is a dot followed by a space, and StandardJvmExtraParameters is a
     * single space, so neither is empty; a check for emptiness on either one fails.
     */
    public static final String       StandardUserClasspath = ". ";
    public static final String       StandardJvmExtraParameters = " ";
    
    /**
     * Uses the "[...]" form rather than the "[$Name]" form, so it can never be matched by a search
     * for a "[$" token.
     */
    public static final String       BasedirPlaceHolder = "[...]";
    public static final String       LocalBuildProperty = "localBuildDirectory";
    
    /**
     * The three JVM search modes have distinct values "all", "path" and "no", so a single
     * comparison with each one picks out one mode.
     */
    public static final String       SearchEverywhereForJvm = "all";
    public static final String       SearchPathForJvm = "path";
    public static final String       SearchNowhereForJvm = "no";
    
    /**
     * Holds only the class file name "JExpressInstaller.class", while the next line gives the
     * fully qualified "com.valbeza.JExpress.Installer.JExpressInstaller". The two are built
     * separately, so renaming the class means updating both.
     */
    public static final String       InstallerMainClass = "JExpress" + "Installer" + "." + ClassFileExtension;
	public static final String       JExpressInstallerClassName = InstallerPackage + ".JExpress" + "Installer";          // main class in the installer
	public static final String       JExpressUpdaterClassName = UpdaterPackage + ".JExpress" + "Updater";                   // main class in the updater
	public static final String       JExpressUninstallerClassName = UninstallerPackage + ".JExpress" + "Uninstaller";          // main class in the uninstaller
	/**
	 * Resolves to "com.valbeza.JExpress.Installer.JExpressCustomClass" and sits in the installer
	 * package, like the installer main class.
	 */
	public static final String       JExpressCustomClassName = InstallerPackage + ".JExpress" + "CustomClass";
	public static final String       LoaderPrefixControl = "control";
    
    /**
     * The flags are single letters with no dash; SilentArgument adds the dash, so "q" becomes "-q"
     * and the two stay in step when SilentFlag changes.
     */
    public static final String       PropertiesFlag = "s";
    public static final String       ExtraParametersFlag = "p";
    public static final String       DownloadUrlFlag = "d";
    public static final String       TestFlag = "t";
    public static final String       SilentFlag = "q"; 
    public static final String       SilentArgument = "-" + SilentFlag; 
    public static final String       LookAndFeelArgument = "-lf";
    public static final String       VersionArgument = "-version";
    public static final String       BasePathArgument = "-basedir"; 
    /**
     * The old and new spellings of the build and upload directory arguments are separate constants
     * with different values, so each spelling has to be compared on its own.
     */
    public static final String       BuildDirArgumentOld = "-buildir";
    public static final String       BuildDirArgumentNew = "-builddir"; 
    public static final String       UploadDirArgumentOld = "-uploadir";
    public static final String       UploadDirArgumentNew = "-uploaddir"; 
    public static final String       UpdateUrlArgument = "-updateurl"; 

    /**
     * The background is a light gray built from RGB components 238, 238, 238. Color objects are
     * immutable, so all readers can share this single instance.
     */
    public static final java.awt.Color  DefaultBackgroundColor = new java.awt.Color(238, 238, 238);
    public static final java.awt.Color  DefaultTextColor = java.awt.Color.black;
    public static final java.awt.Color  DefaultProgressBarColor = java.awt.Color.blue;

    /**
     * Resolves to "Background" through BackgroundImageLayout, while DefaultButtonPosition resolves
     * to BorderLayout.SOUTH, the string "South". Both are therefore plain layout strings, not enum
     * values.
     */
    public static final String       DefaultImagePosition = JExpressConstants.BackgroundImageLayout;
    public static final String       DefaultButtonPosition = java.awt.BorderLayout.SOUTH;

    public static final String       KeystoreDbFilename = "identitydb.obj";
           
    /**
     * Each of these values is a short marker, a run of spaces and a closing period, so its full
     * length, padding included, is fixed by the literal. Editing the text to a different length
     * changes that length.
     */
    public static final String       InstallerUrlPatchableString = "QzInstallerFileListUrl                                                                     .";
    public static final String       ControlUrlPatchableString = "QzControlUrl                                                                               .";
    public static final String       ZipSkipPatchableString = "QzZipSkip                                                                                  .";

    /**
     * Each instruction keyword has a distinct lower-case value except trackUninstall, which is
     * mixed case; any case-sensitive comparison has to match that spelling exactly.
     */
    public static final String		UninstallInstructions         = "uninstall";
    public static final String		DelManifestCommand            = "delmanifest";
    public static final String		DelPropertyStorageCommand     = "delpropstorage";
    public static final String		DelTreeCommand                = "deltree";
    public static final String		DelDirIfEmptyCommand          = "deldirifempty";
    public static final String		DelFileCommand                = "delfile";
    public static final String		RenFileCommand                = "renfile";
    public static final String		CopyFileCommand               = "copyfile";
    public static final String		OverwriteFileCommand          = "overwritefile";
    public static final String		UninstallWinServiceCommand    = "delwinservice";
    public static final String		UninstallLinuxServiceCommand  = "dellinuxservice";
    public static final String		TrackUninstallCommand  = "trackUninstall";
    public static final String 		TitleCommand = "title";
    public static final String		CustomClassesCommand          = "customclasses";

    /**
     * JExpressWizardApp and JExpressAdvancedApp are written as whole literals instead of being
     * built from JExpressApp and WizardApp or AdvancedApp. Changing one of the short names
     * therefore does not change the full names.
     */
    public static final String		JExpressWizardApp 	       = "JExpress Wizard";                 // actual app name
    public static final String		JExpressAdvancedApp 	       = "JExpress Advanced";                 // actual app name
    public static final String		JExpressApp           = "JExpress";                 // actual app name
    public static final String		WizardApp      = "Wizard";                 // actual app name
    public static final String		AdvancedApp      = "Advanced";                 // actual app name

    /**
     * The two edition numbers are distinct, so either one can be compared for equality to tell the
     * editions apart.
     */
    public static final int      WizardEdition            = 2;
    public static final int      AdvancedEdition          = 3;
    
    /**
     * The edition markers "(**" and "**)" differ from the version markers "(* " and " *)" in their
     * third character, so a prefix test for one marker never matches text that starts with the
     * other.
     */
    public static final String		EditionStarts = "(**";
    public static final String		EditionEnds   = "**)";
    
    public static final String		VersionStarts = "(* ";
    public static final String		VersionEnds   = " *)";
    
    /**
     * Because this is a constant false, the compiler may leave out code inside an if that tests
     * it, so flipping it needs a full rebuild to take effect.
     */
    public static final boolean	LoaderIsInPackage	   = false;
    
    public static final String       ExitLabel = "Exit";
    public static final String       ExitIconName = "exit-valbeza.png";
    public static final String       SearchIconName = "search-jexpress.png";
    
    /**
     * These directory tokens use the same "[$Name]" form as the placeholders near the top, so they
     * are also matched as literal text, brackets included.
     */
    public static final String		AppDirVariable              = "[$AppDir]";
    public static final String		JavaHomeVariable            = "[$JavaHomeDir]";
    public static final String		UserHomeVariable            = "[$UserHomeDir]";
    public static final String		ProgFilesDirVariable        = "[$ProgFilesDir]";
    public static final String		WindowsDirVariable          = "[$WinDir]";
    public static final String		WorkingDirVariable          = "[$WorkingDir]";
    
    /**
     * The example project names contain spaces, so any path built from them includes a space.
     */
    public static final String          ExampleProject = "Hello World";
    public static final String          ExampleServiceProject = "Hello Service";
    public static final String          ProjectsSubdir = "projects";
}
