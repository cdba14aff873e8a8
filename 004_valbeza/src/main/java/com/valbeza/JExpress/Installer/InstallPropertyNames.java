/*
 * Collects the string keys under which installer settings are stored in a PropertyList and passed
 * between wizard panels. Panels implement the interface so they can name each key without a
 * prefix, as both install-type panels do. The stored key is each constant's string value, which
 * sometimes differs from the constant's name.
 */
package com.valbeza.JExpress.Installer;

/**
 * Java makes every interface field public, static and final whether or not the modifiers are
 * written.
 */
public interface InstallPropertyNames {

   /**
    * Each value is the exact key that is read and written. Changing a value changes the key for
    * every user of the constant at once, while code that spells the string out directly keeps the
    * old key.
    */
   public static final String ApplicationDirectory = "applicationDirectory";
   public static final String ApplicationDirectoryTarget = "applicationDirectoryTarget";
   public static final String AutoupdateEveryStartup = "autoupdateEveryStartup";
   public static final String AutoupdateNever = "autoupdateNever";
   public static final String AutoupdateOnDemand = "autoupdateOnDemand";
   public static final String CheckGuiRunningCommand = "checkGuiRunningCommand";
   public static final String ConfigureWinRegistry = "configureWinRegistry";
   public static final String ControlUrl = "controlUrl";
   public static final String CustomAfterDirectoryWizardPanelClass = "customAfterDirectoryWizardPanelClass";
   public static final String CustomAfterFilesInstalledWizardPanelClass = "customAfterFilesInstalledWizardPanelClass";
   public static final String CustomAfterInstallWizardPanelClass = "customAfterInstallWizardPanelClass";
   public static final String CustomAfterLicenseWizardPanelClass = "customAfterLicenseWizardPanelClass";
   public static final String CustomAfterMenusWizardPanelClass = "customAfterMenusWizardPanelClass";
   public static final String CustomAfterMultipleInstallsWizardPanelClass = "customAfterMultipleInstallsWizardPanelClass";
   public static final String CustomAfterReadMeWizardPanelClass = "customAfterReadMeWizardPanelClass";
   public static final String CustomAfterWelcomeWizardPanelClass = "customAfterWelcomeWizardPanelClass";
   public static final String CustomBeforeInstallWizardPanelClass = "customBeforeInstallWizardPanelClass";
   public static final String DefaultApplicationDirectory = "defaultApplicationDirectory";
   /**
    * The constant's name and its key differ: code says InstallerDefaultLanguage, but the stored
    * key is defaultLanguage.
    */
   public static final String InstallerDefaultLanguage = "defaultLanguage";
   public static final String DownloadUrl = "downloadUrl";
   public static final String ExtraParameters = "extraParameters";
   public static final String FileGroupsFolders = "fileGroupsFolders";
   /**
    * Both install-type panels read this key and parse it with FileGroupsListEditor.fromString.
    * Each resulting FileGroup becomes one button whose text is the group's name.
    */
   public static final String FileGroupsTypes = "fileGroupsTypes";
   public static final String InstallImageFilename = "installImageFilename";
   public static final String InstallImagePosition = "installImagePosition";
   public static final String InstallButtonsPosition = "installButtonsPosition";
   public static final String InstallerExecutable = "installerExecutable";
   public static final String InstallerExtraFiles = "installerExtraFiles";
   public static final String InstallJvmParameters = "installJvmParameters";
   public static final String InstallLicenseFilename = "installLicenseFilename";
   public static final String InstallPasswordDigest = "installPasswordDigest";
   public static final String InstallReadmeFilename = "installReadmeFilename";
   public static final String InstallSuccessful = "installSuccessful";
   /**
    * Holds the name of the group about to be installed. The type panels write a button's text
    * here, and InstallNextComponent and InstallNextTypePanel overwrite it with the first name
    * taken from NextInstallTypes.
    */
   public static final String InstallType = "installType";
   /**
    * Lists every ticked group, including the one in InstallType; in the shown panels only
    * InstallMultipleTypesPanel writes it.
    */
   public static final String SelectedInstallTypes = "selectedInstallTypes";
   /**
    * Works as a queue. The multiple-types panel stores the ticked groups after the first, and each
    * visit of InstallNextComponent or InstallNextTypePanel moves the head into InstallType and
    * stores the rest. An empty string means nothing is left.
    */
   public static final String NextInstallTypes = "nextInstallTypes";
   public static final String SingleInstallType = "singleInstallType";
   public static final String MultipleInstallTypes = "multipleInstallTypes";
   /**
    * Read as a boolean with default false. A silent multiple-types install with no group buttons
    * sets it and MultipleFileGroups to false, after which isOk accepts an empty InstallType.
    */
   public static final String MultipleComponents = "multipleComponents";
   public static final String InstallUserClasspath = "installUserClasspath";
   public static final String IsServlet = "isServlet";
   public static final String JvmClasspathSwitch = "jvmClasspathSwitch";
   public static final String JvmCommandName = "jvmCommandName";
   public static final String JvmExtraParameters = "jvmExtraParameters";
   public static final String JvmHomeDir = "jvmHomeDir";
   public static final String JvmMaxVersion = "jvmMaxVersion";
   public static final String JvmMinVersion = "jvmMinVersion";
   public static final String JvmName = "jvmName";
   public static final String JvmRequiredVersion = "jvmRequiredVersion";
   public static final String JvmSelfExtractor = "jvmSelfExtractor";
   public static final String JvmVersion = "jvmVersion";
   public static final String LoaderClasspath = "loaderClasspath";
   public static final String LoaderJavaCommand = "loaderJavaCommand";
   public static final String MainClassname = "mainClassname";
   public static final String Submenu = "submenu";

   /**
    * In this block several keys drop the Menu prefix, e.g. MenuIconName is stored as iconFilename
    * and MenuExecutableFile as executableFile.
    */
   public static final String CreatedMenuDirs = "createdMenuDirs";
   public static final String MenuCommandLineArguments = "commandLineArguments";
   public static final String MenuExecutableFile = "executableFile";
   public static final String MenuIconName = "iconFilename";
   public static final String MenuAssociatedInstallType = "associatedInstallType";
   public static final String MenuLongName = "longName";
   public static final String MenuShortName = "shortName";
   public static final String MenuUseJavaCommandPrefix = "useJavaCommandPrefix";
   public static final String MenuUseJavaConsole = "useJavaConsole";
   public static final String MenuUseSwing = "useSwing";
   public static final String MenusAttributeName = "menus";
   /**
    * This key starts with a capital letter, unlike the others, so code that writes the string
    * directly must match that spelling exactly.
    */
   public static final String MenuArguments = "MenuArguments";

   /**
    * Both type panels read this as a boolean defaulting to false; when false, their isOk passes
    * even with an empty InstallType.
    */
   public static final String MultipleFileGroups = "multipleFileGroups";
   public static final String NativeJvmHomeDir = "nativeJvmHomeDir";
   public static final String NativeJvmInstalled = "nativeJvmInstalled";
   public static final String NativeJvmInstalledInTemp = "nativeJvmInstalledInTemp";
   public static final String PredefinedJvmInstallDir = "predefinedJvmInstallDir";
   public static final String OldApplicationDirectory = "oldApplicationDirectory";
   public static final String Author = "author";
   public static final String PackageCopyright = "packageCopyright";
   public static final String PackageCreated = "packageCreated";
   public static final String PackageName = "packageName";
   public static final String PackageVersion = "packageVersion";
   public static final String RelativeFileMap = "relativeFileMap";
   public static final String BasePath = "basePath";
   public static final String SafePackageName = "safePackageName";
   public static final String SearchForJvm = "searchForJvm";
   public static final String SilentConfigFilename = "silentConfigFilename";
   /**
    * When true, each type panel's enter sets a default InstallType and calls showNextPanel without
    * waiting for input.
    */
   public static final String SilentInstall = "silentInstall";
   public static final String StartDirectory = "startDirectory";
   public static final String StartGuiCommand = "startGuiCommand";
   public static final String SystemSecurityPolicyFilename = "systemSecurityPolicyFilename";
   public static final String TextFileExtensions = "textFileExtensions";
   public static final String PackJarFile = "packJarFile";
   public static final String TotalBytesNeeded = "totalBytesNeeded";
   public static final String UninstallerPathname = "uninstallerPathname";
   public static final String UninstallerArgs = "uninstallerArgs";
   public static final String UnzipExecutable = "unzipExecutable";
   public static final String UserSecurityPolicyFilename = "userSecurityPolicyFilename";
   public static final String WebSite = "webSite";

   public static final String DesktopShortcuts = "desktopShortcuts";
   public static final String AdminMenus = "adminMenus";
   public static final String StartupScripts = "startupScripts";

}
