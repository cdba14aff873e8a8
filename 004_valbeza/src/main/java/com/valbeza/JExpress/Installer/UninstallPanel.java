/*
 * Builds the uninstaller for an installed application as one wizard step. Entering the panel
 * starts a background task that reads the install properties and unpacks the custom uninstaller
 * files. On Windows it then creates an Uninstall.exe, or falls back to a batch file, records
 * delete actions through a CustomUninstaller and writes registry entries. Elsewhere it records
 * delete actions for launchers, menus and bundles, then writes a launch script or a Mac bundle.
 * The fields set at the start of workInBackground (appDir, jExpressDir, uninstallerDir,
 * commandFile, uninstallFile, programID) are read by every later step, so those helpers depend on
 * that order.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarFile;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.io.Zipper;
import com.valbeza.lang.LangUtilities;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.MacOS;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixMenu;
import com.valbeza.runtime.WindowsCommands;
import com.valbeza.runtime.WindowsConstants;
import com.valbeza.runtime.WindowsDirs;
import com.valbeza.runtime.WindowsRegistry;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Enumeration;
import java.util.List;

/**
 * Wizard panel whose only work happens in UninstallSwinger; uninstallDone is the one piece of
 * state the wizard sees through isOk and enter.
 */
public class UninstallPanel extends StatusPanel implements JExpressConstants, WindowsConstants, InstallerConstants, InstallPropertyNames {

    /**
     * Registry path that receives one subkey per program, named by programID; the subkey is added
     * in registerWindowsUninstall and deleted at uninstall time through deleteSubkeyEntry.
     */
    private final static String KeyPrefix = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
    private final static String Quote = "\"";
    /**
     * Base name of the spec file in uninstallerDir, and of the Unix launch script and the Mac
     * "Uninstall.app" bundle.
     */
    private final static String UninstallSpecFilename = "uninstall";
    private final Installer installer;
    private final Log log;
    /**
     * Set true at the end of workInBackground even when a step threw, because those exceptions are
     * caught and logged; reset and initState clear it.
     */
    private boolean uninstallDone;
    private String programName;
    /**
     * Trimmed packageName, or trimmed installType when the installer has multiple components; used
     * as the registry subkey, the DisplayName value and the name passed to save.
     */
    private String programID;
    private String appDir;
    /**
     * Falls back to jExpressDir when the JRE reports no home; it is one of the candidate
     * destinations for the uninstaller jar.
     */
    private String javaHomeDir;
    private File jExpressDir;
    private File uninstallerDir;
    private File commandFile;
    private File winPgmsExe;
    /**
     * Starts as the bare relative name JExpressUninstaller.jar; copyUninstallerJar replaces it
     * with the copied location, so the commands built later point at wherever the jar was last
     * copied.
     */
    private File uninstallFile;

    @Override
    public void enter() {
        // A second entry after setup has finished skips straight forward instead of rebuilding the
        // uninstaller.
        if (uninstallDone) {
            // automatically go forward
            showNextPanel();
        } else {
            // Runs the setup; the task's swingAfter moves the wizard on by itself.
            new UninstallSwinger().execute();
        }
    }

    @Override
    public boolean isOk() {
        logMessage("isOk: " + uninstallDone);
        // The wizard may only accept this panel once workInBackground has completed, whether or
        // not each step succeeded.
        return uninstallDone;
    }

    @Override
    public void reset() {
        uninstallDone = false;
    }

    @Override
    public boolean isCancelButtonEnabled() {
        // The panel advances itself through showNextPanel in swingAfter, so the Cancel, Previous
        // and Next buttons all stay disabled.
        return false;
    }

    @Override
    public boolean isPreviousButtonEnabled() {
        return false;
    }

    @Override
    public boolean isNextButtonEnabled() {
        return false;
    }

    @Override
    public String getName() {
        return "UninstallPanel";
    }

    /**
     * Three-phase task: swingBefore sets the labels, workInBackground does all file and registry
     * work, and swingAfter stops the progress bar and advances.
     */
    private class UninstallSwinger extends Swinger {

        @Override
        public void swingBefore() {
            installer.logToInstaller("Installing uninstaller");
            String title = getLocalizedString("Configuring");
            String activity = getLocalizedString("SettingUpUninstaller");
            String message = title + ' ' + activity;
            setLabels(title, activity, message);
        }

        @Override
        public void workInBackground() {

            // Replaces the constructor's programID with installType when there are multiple
            // components, so the registry entry and saved spec use the component name.
            programName = getPropertyList().getProperty("packageName");
            programID = programName.trim();
            if (installer.multipleComponents()) {
                programID = getPropertyList().getProperty("installType").trim();
            }

            // Every path below is built from this directory; the empty default avoids a null
            // parent.
            appDir = getPropertyList().getProperty("applicationDirectory", "");
            jExpressDir = new File(appDir, "JExpress");
            uninstallerDir = new File(jExpressDir, "uninstaller");
            // Creates both JExpress and JExpress/uninstaller; the result is ignored, so a failure
            // only shows up later as failed copies or writes.
            uninstallerDir.mkdirs();
            commandFile = new File(uninstallerDir, UninstallSpecFilename);
            winPgmsExe = new File(jExpressDir, "WinCmds.exe");
            javaHomeDir = JRE.getJavaHome();
            if (javaHomeDir.length() <= 0) {
                javaHomeDir = jExpressDir.getPath();
            }

            // Relative name only; getUninstallerJar later turns it into a real location once the
            // jar has been copied.
            String filename = "JExpressUninstaller.jar";
            uninstallFile = new File(filename);
            logMessage("uninstall filename: " + filename);

            // Any exception from unpacking or from the platform step is logged under the
            // NoUninstaller message, and uninstallDone is still set, so the install can finish
            // without an uninstaller.
            try {
                copyCustomUninstallFiles();

                if (OS.isWindows()) {
                    createWindowsUninstall();
                } else {
                    createUnixUninstall();
                }

            } catch (Exception exception) {
                installer.logException(this, getLocalizedString("NoUninstaller"), exception);
            }

            uninstallDone = true;
            logMessage("uninstall done: " + uninstallDone);
        }

        @Override
        public void swingAfter() {
            pauseProgressBar();
            showNextPanel();
        }
    }

    /** extracts the custom uninstaller files and unpacks them into the uninstaller dir */
    private final void copyCustomUninstallFiles() {

        // Tracks whether CustomUninstaller.zip has reached jExpressDir; each later step runs only
        // while it stays true.
        boolean okSoFar = true;
        File uninstallFilesFile = new File(jExpressDir, "CustomUninstaller.zip");
        try {
            // First reads the zip out of install.jar; any exception there switches to
            // installer.getResourceAsFile as a second source.
            JarFile jarFile = new JarFile(getInstallerJarFilename());
            try {
                jarFile.unarchiveFileToDirectory("CustomUninstaller.zip", jExpressDir);
            } finally {
                jarFile.close();
            }
            // Registered as a temporary file only when it came from the jar; the explicit delete
            // below handles a successful unpack on either path.
            TempFiles.add(uninstallFilesFile);
            logMessage("CustomUninstaller.zip extracted from " + getInstallerJarFilename() + " to " + jExpressDir);
        } catch (Exception e1) {
            logMessage("Attempting to extract  CustomUninstaller.zip as a file to " + jExpressDir.getPath());
            okSoFar = installer.getResourceAsFile("CustomUninstaller.zip", jExpressDir.getPath());
            if (okSoFar) {
                logMessage("CustomUninstaller.zip extracted.");
            } else {
                logMessage("Unable to extract CustomUninstaller.zip");
            }
        }

        if (okSoFar) {
            // Unpacks into JExpress/uninstaller, which the launch commands place on the classpath
            // after the uninstaller jar.
            okSoFar = unpackFiles(uninstallFilesFile, uninstallerDir);
        }

        if (okSoFar) {
            // The zip is removed only after a successful unpack, so a failed unzip leaves it in
            // jExpressDir.
            uninstallFilesFile.delete();
        }
    }

    private final boolean unpackFiles(File uninstallFilesFile, File toDir) {
        // Returns false, after logging the exception, when Zipper throws; otherwise returns true.
        boolean okSoFar = true;
        try {
            logMessage("starting to unpack custom uninstaller");
            Zipper.unzipFilesToDirectory(uninstallFilesFile.getPath(), toDir);
            logMessage("finished unpacking custom uninstaller");
        } catch (Exception exception) {
            String message = "Unable to unzip " + uninstallFilesFile.getParent() + " to " + toDir.getPath();
            installer.logException(this, message, exception);
            okSoFar = false;
        }

        return okSoFar;
    }

    private final String getInstallerJarFilename() {
        return "install.jar";
    }

    /**
     * Needs WinCmds.exe; without it nothing is registered and no delete actions are saved, and
     * only a log line records the failure.
     */
    void createWindowsUninstall() {
        logMessage("creating Windows uninstaller");

        // WinCmds is the third party program
        File exeFile = TempFiles.getFile("WinCmds.exe");
        // getWindowsExe extracts and copies the exe; the exists() test runs only when that failed,
        // letting a copy left in the temp files from earlier still count.
        if (getWindowsExe("WinCmds.exe") || exeFile.exists()) {

            try {
                FileSystem.copyFile(exeFile.getPath(), jExpressDir.getPath());
            } catch (Exception exception) {
                logMessage("unable to copy WinCmds.exe to " + jExpressDir.getPath());
            }

            // A missing jar is only logged; the launcher and registry steps still run with
            // uninstallFile at its relative default.
            if (!getUninstallerJar(uninstallFile.getName())) {
                logMessage("unable to extract uninstaller jar file " + uninstallFile.getName());
            }

            // Returns the Uninstall.exe path, or null when it couldn't be built.
            String uninstallFilename = createWinUninstallExe(commandFile);
            String launcherFilename = uninstallFilename;
            // if unable to create exe, use the previous batch file method
            if (uninstallFilename == null) {
                // In the batch fallback uninstallFilename becomes a command line such as CMD.exe
                // /c C:\App\Uninstall.bat, while launcherFilename stays the batch file path that
                // uninstall must delete.
                uninstallFilename = createUninstallBatchFile(commandFile);
                launcherFilename = new File(appDir, "Uninstall.bat").getPath();
            }

            CustomUninstaller customUninstaller = new CustomUninstaller();
            if (customUninstaller != null) {
                String customUninstallerClass = getPropertyList().getProperty("customUninstallerClass", "");
                customUninstaller.setCustomClasses(customUninstallerClass);

                // remove this program's uninstall registry entry when uninstalling
                String key = KeyPrefix;
                // Records removal of this program's own uninstall subkey, keyed by programID.
                customUninstaller.deleteSubkeyEntry(key, programID);

                // Order: menu items, launchers and manifest are recorded first; the registry entry
                // is written now; then created menu dirs, the launcher, the app dir if empty, and
                // finally save, which comes after every delete action has been recorded.
                createWindowsMenusDeleteInfo(customUninstaller);
                writeWindowsCommandFile(customUninstaller);

                registerWindowsUninstall(uninstallFilename);

                deleteCreatedMenuDirs(customUninstaller);

                customUninstaller.deleteFile(launcherFilename);
                customUninstaller.deleteDirIfEmpty(appDir);
                customUninstaller.save(appDir, programID);
            } else {
                logMessage("Unable to configure JExpressUninstaller.");
            }
        } else {
            logMessage("unable to get WinCmds.exe");
        }
    }

    void createUnixUninstall() {
        logMessage("creating unix uninstaller");

        // The command file is saved before the jar is copied; only the launch script needs the
        // copied jar, and it is skipped when the copy fails.
        writeUnixCommandFile(commandFile);

        String filename = uninstallFile.getName();
        if (getUninstallerJar(filename)) {
            writeUnixUninstallScript(commandFile);
        } else {
            logMessage("unable to get: " + filename);
        }
        logMessage("finished creating unix uninstaller");
    }

    String getApplicationDirectory() {
        return installer.getProperty("applicationDirectory");
    }

    String getWindowsProgramKey() {
        // Registry path for this program, e.g. KeyPrefix + "\MyApp" on Windows, where
        // File.separator is a backslash; registerWindowsUninstall writes DisplayName and
        // UninstallString under it.
        return KeyPrefix + File.separator + programID;
    }

    /**
     * Copies the file to the jexpress directory and returns whether the copy
     * succeeded
     */
    boolean getWindowsExe(String filename) {
        // True only when FileSystem.copyFile returns without throwing; extraction failure or a
        // copy exception leaves it false and is logged.
        boolean ok = false;

        File file = TempFiles.getFile(filename);
        // Accepts the file either freshly extracted or already present in the temp files.
        if (installer.extractFile(filename) || file.exists()) {
            try {
                FileSystem.copyFile(file.getPath(), jExpressDir);
                ok = true;
                logMessage("copied " + filename + " to " + jExpressDir);
            } catch (Exception exception) {
                installer.logException(this, "Unable to copy " + file.getPath() + " to " + jExpressDir.getPath(), exception);
            }
        } else {
            installer.logError("Unable to extract file " + filename);
        }

        return ok;
    }

    void createWindowsMenusDeleteInfo(CustomUninstaller customUninstaller) {
        logMessage("creating windows menus delete info");

        // Name of the submenu holding the menu items and desktop icons; an empty string when no
        // submenu was configured.
        String justMenus = getPropertyList().getProperty("submenu", "");

        // Each value in the menus list is a serialized PropertyList describing one menu item.
        PropertyList menusPList = getPropertyList().getPropertyListProperty("menus");
        Enumeration enumer = menusPList.propertyNames();
        while (enumer.hasMoreElements()) {
            String key = (String) enumer.nextElement();
            String menuPListString = menusPList.getProperty(key);
            if (menuPListString != null) {
                PropertyList menuProps = new PropertyList();
                menuProps.fromString(menuPListString);

                // Menus without a longName are matched by their shortName instead.
                String longName = menuProps.getProperty("longName");
                if (longName == null || longName.length() <= 0) {
                    longName = menuProps.getProperty("shortName");
                }

                // Uses the same MenuUtilities.menuOk filter as the rest of the class, so only
                // entries it accepts get delete actions.
                if (MenuUtilities.menuOk(menuProps, getPropertyList())) {
                    customUninstaller.deleteWindowsMenuItem(justMenus, longName, "currentUser");
                    customUninstaller.deleteWindowsDesktopIcon(justMenus, longName, "currentUser");
                }
            }
        }

        // With on-demand updating there is also an "Update <name>" item and icon; for multiple
        // components the name comes from installType, e.g. "Update Server".
        if (installer.getPropertyList().getBooleanProperty("autoupdateOnDemand")) {
            // delete the entry for updating
            String name = "Update " + programName;
            if (CustomInstaller.multipleComponents()) {
                name = "Update " + getPropertyList().getProperty("installType", programName);
            }

            customUninstaller.deleteWindowsMenuItem(justMenus, name, "currentUser");
            customUninstaller.deleteWindowsDesktopIcon(justMenus, name, "currentUser");
        }

        logMessage("finished creating windows menus delete info");
    }

    /** remove the spaces from the long name because that's how the launcher creates them */
    String getLauncherName(String longName) {
        // Removes every space by splicing around the first one until none remain, e.g. "My Cool
        // App" becomes "MyCoolApp"; an empty string comes back unchanged, and the argument must be
        // non-null because indexOf is called on it.
        String shiftedName = longName;

        int index = shiftedName.indexOf(" ");
        while (index > -1) {
            shiftedName = shiftedName.substring(0, index) + shiftedName.substring(index + 1);
            index = shiftedName.indexOf(" ");
        }

        return shiftedName;
    }

    void writeWindowsCommandFile(CustomUninstaller customUninstaller) {
        logMessage("writing windows command file");

        File registryFile = new File(uninstallerDir, "specreg");
        // Passes WinCmds.exe to customUninstaller.runThirdPartyApp twice, with the registry and
        // programsMenu modes and output files specreg and specmenu in uninstallerDir.
        String[] args = {"registry", registryFile.getPath()};
        customUninstaller.runThirdPartyApp(winPgmsExe.getPath(), args);

        File menuFile = new File(uninstallerDir, "specmenu");
        args = new String[]{"programsMenu", menuFile.getPath()};
        customUninstaller.runThirdPartyApp(winPgmsExe.getPath(), args);

        String name = "";
        if (CustomInstaller.multipleFileGroups() || CustomInstaller.multipleComponents() || CustomInstaller.multipleDirInstall()) {
            name = getPropertyList().getProperty("installType", "").trim();
        }

        PropertyList menusPList = getPropertyList().getPropertyListProperty("menus");
        Enumeration enumer = menusPList.propertyNames();
        while (enumer.hasMoreElements()) {
            String key = (String) enumer.nextElement();
            String menuPListString = menusPList.getProperty(key);
            if (menuPListString != null) {
                PropertyList menuProps = new PropertyList();
                menuProps.fromString(menuPListString);

                String longName = menuProps.getProperty("longName");
                String associatedName = menuProps.getProperty("associatedInstallType", "").trim();
                if (longName == null || longName.length() <= 0) {
                    longName = menuProps.getProperty("shortName");
                }

                if (MenuUtilities.menuOk(menuProps, getPropertyList())) {
                    // delete launcher and its properties file
                    String filename = getLauncherName(longName);
                    customUninstaller.deleteFile(appDir + File.separator + filename + ".exe");
                    customUninstaller.deleteFile(jExpressDir + File.separator + filename + ".properties");
                }
            }
        }

        // Matches the update launcher built for on-demand updating; programName "Foo" gives
        // UpdateFoo.exe and UpdateFoo.properties.
        if (installer.getPropertyList().getBooleanProperty("autoupdateOnDemand")) {
            // delete the launcher for updating
            String name2 = "Update " + programName;
            if (CustomInstaller.multipleComponents()) {
                name2 = "Update " + getPropertyList().getProperty("installType", programName);
            }
            name2 = getLauncherName(name2);
            customUninstaller.deleteFile(appDir + File.separator + name2 + ".exe");
            customUninstaller.deleteFile(jExpressDir + File.separator + name2 + ".properties");
        }

        // delete the control file
        if (!installer.getPropertyList().getBooleanProperty("autoupdateNever")) {
            customUninstaller.deleteFile(new File(jExpressDir, "update.control").getPath());
        }

        customUninstaller.deleteManifest(appDir);
        customUninstaller.deleteDirIfEmpty(appDir);

        logMessage("finished writing windows command file");
    }

    void registerWindowsUninstall(String uninstallPath) {
        File uninstallFile = new File(uninstallPath);
        // A batch fallback path is a command line, not a file, so it fails exists(); it is
        // recognised by being non-empty (createUninstallBatchFile returns "" on failure) while
        // Uninstall.bat exists in appDir.
        boolean isBatchCommand = !uninstallFile.exists() && uninstallPath.length() > 0 && new File(appDir, "Uninstall.bat").exists();
        // Registration needs an existing launcher file or batch file; otherwise it is only logged.
        if (uninstallFile.exists() || isBatchCommand) {
            // The batch command line is stored as is; an exe path is converted with
            // getWindowsShortName, which may keep spaces unquoted.
            String uninstallString = isBatchCommand ? uninstallPath : getWindowsShortName(uninstallFile);
            if (okToRegister(uninstallString)) {
                logMessage("registering windows uninstaller");
                // add key to registry
                String programKey = getWindowsProgramKey();
                String key = KeyPrefix;
                String subkey = programID;
                String value = "";
                // Creates the program subkey with an empty value, then sets DisplayName and
                // UninstallString, the values Windows reads to list a program and run its
                // uninstaller.
                WindowsRegistry.addSubkey(key, subkey, value);
                logMessage("added key to registry: " + key);
                logMessage("                       " + subkey);

                // write display name to registry
                value = programID;
                WindowsRegistry.replaceData(programKey, "DisplayName", value);
                logMessage("added key to registry: " + programKey + "\\DisplayName");
                logMessage("                       " + value);

                // write uninstall command to registry
                WindowsRegistry.replaceData(programKey, "UninstallString", uninstallString);
                logMessage("added key to registry: " + programKey + "\\UninstallString");
                logMessage("                       " + uninstallString);

                logMessage("finished registering windows uninstaller");
            } else {
                logMessage("unable to add uninstaller to registery; non-US ASCII characters in uninstall command");
                logMessage("       uninstall command: " + uninstallString);
            }
        } else {
            logMessage("uninstaller doesn't exist: " + uninstallPath);
        }
    }

    /** don't add to the registry if the filename has other than US-ASCII */
    private final boolean okToRegister(String uninstallString) {
        // Encodes with the platform default charset, then decodes strictly as US-ASCII; a new
        // decoder reports malformed input, so any byte of 0x80 or above throws and returns false,
        // e.g. a path containing é.
        boolean ok = true;

        byte[] byteData = uninstallString.getBytes();
        ByteBuffer bytes = ByteBuffer.wrap(byteData);

        CharsetDecoder decoder = Charset.forName("US-ASCII").newDecoder();
        try {
            CharBuffer chars = decoder.decode(bytes);
            chars.toString();
        } catch (CharacterCodingException characterCodingException) {
            ok = false;
        }

        return ok;
    }

    /**
     * Creates Uninstall.exe from JavaApp.exe. If there is a problem, null is
     * returned, otherwise, the generated executable filename is returned.
     */
    private final String createWinUninstallExe(File commandFile) {
        logMessage("creating windows uninstaller exe");
        String generatedExecutable = null;

        File javaAppExe = null;
        try {
            javaAppExe = TempFiles.getFile("JavaApp.exe");
            // Null when the temp file is missing and LangUtilities.getResourceAsFile can't produce
            // it either; the exists() test below also covers a resource call that threw.
            if (javaAppExe == null || !javaAppExe.exists() && !LangUtilities.getResourceAsFile(javaAppExe.getPath())) {
                javaAppExe = null;
            }
        } catch (Exception exception) {
            logMessage("using old style uninstaller because JavaApp.exe doesn't exist ");
        }

        if (javaAppExe != null && javaAppExe.exists()) {
            try {
                boolean patchedOK = true;

                File generatedExe = new File(appDir, "Uninstall.exe");
                String exePath = generatedExe.getPath();
                // Removes an older Uninstall.exe before copying JavaApp.exe over it under the new
                // name.
                if (generatedExe.exists()) {
                    generatedExe.delete();
                }
                FileSystem.copyFile(javaAppExe, generatedExe);

                String propsFilename = createPropertiesFile(commandFile);
                if (propsFilename != null) {
                    logMessage("    creating the launcher " + propsFilename);
                    // Constructing JavaAppPatcher with the exe path, the relative properties name
                    // and appDir is the patching step; nothing it returns is checked, so patchedOK
                    // depends only on the properties file having been written.
                    new JavaAppPatcher(
                            // the name of the launcher to be created
                            exePath,
                            // this is the name of the properties file
                            propsFilename,
                            // this is the destdir for automatic updating
                            appDir);
                } else {
                    logMessage("    unable to create launcher");
                    patchedOK = false;
                }

                if (patchedOK) {
                    generatedExecutable = generatedExe.getPath();
                    logMessage("uninstaller filename: " + generatedExecutable);
                }

            } catch (Exception exception) {
                // use the batch file as a backup
            }
        }

        logMessage("finished creating windows uninstaller exe");
        return generatedExecutable;
    }

    /** creates a property file which is passed to JavaApp.exe */
    String createPropertiesFile(File commandFile) {
        logMessage("creating windows properties file");

        String shortName = "";
        String execFilename, startDir, jvmCmdName, args;

        // Resolves the JVM from jvmCommandName and prefers its short path when getAncientShortPath
        // returns one.
        jvmCmdName = installer.getProperty("jvmCommandName", "");
        execFilename = JRE.getNativeExecutable(jvmCmdName);
        String nativeExecutable = execFilename;
        shortName = WindowsCommands.getAncientShortPath(execFilename);
        if (shortName == null || shortName.length() <= 0) {
            shortName = execFilename;
        }
        execFilename = shortName;
        logMessage("jvm command name: " + jvmCmdName);
        logMessage("jvm executable: " + nativeExecutable);
        logMessage("jvm exe: " + execFilename);

        // A path with a space is wrapped in quotes unless it already starts with one, e.g.
        // C:\Program Files\Java\bin\java.exe becomes "C:\Program Files\Java\bin\java.exe".
        if (execFilename.indexOf(' ') != -1) {
            if (!execFilename.startsWith(Quote)) {
                execFilename = Quote + execFilename + Quote;
            }
        }

        String jvmParametersPrefix = JRE.getClasspathSwitch();
        String uninstallerPath = getWinFilenameCommand(uninstallFile);
        String specPath = getWinFilenameCommand(commandFile);

        startDir = getWinFilenameCommand(appDir);

        args = jvmParametersPrefix + " " + uninstallerPath + File.pathSeparator + "JExpress" + File.separator + "uninstaller com.valbeza.JExpress.Uninstaller.JExpressUninstaller" + getUninstallerSwitches();
        logMessage("uninstaller args: " + args);

        // Program name, JVM, arguments, start directory and the three JVM version bounds are the
        // keys written for the patched launcher; missing version bounds are stored as empty
        // strings.
        PropertyList props = new PropertyList();
        props.setProperty("programName", "Uninstall");
        props.setProperty("execFilename", execFilename);
        props.setProperty("args", args);
        props.setProperty("startDir", startDir);
        props.setProperty("jvmRequiredVersion", installer.getProperty("jvmRequiredVersion", ""));
        props.setProperty("jvmMinVersion", installer.getProperty("jvmMinVersion", ""));
        props.setProperty("jvmMaxVersion", installer.getProperty("jvmMaxVersion", ""));

        // Makes sure JExpress exists before the properties file is written into it.
        new File(appDir, "JExpress").mkdirs();
        // The returned name is relative to appDir; any write failure returns null instead, which
        // stops the exe path.
        String propertiesFilename = "JExpress" + File.separator + "Uninstall.properties";
        File propertiesFile = new File(appDir, propertiesFilename);

        try {
            FileOutputStream oStream = new FileOutputStream(propertiesFile);
            props.save(oStream, "Menu for Uninstaller");
            oStream.close();
        } catch (Exception exception) {
            logMessage("unable to create propropertiesFilename: " + propertiesFilename);
            propertiesFilename = null;
        }

        logMessage("finished creating windows properties file");
        return propertiesFilename;
    }

    private final String createUninstallBatchFile(File commandFile) {
        logMessage("creating uninstall batch file");

        String commandLine = "";
        File batFile = new File(appDir, "Uninstall.bat");
        try {
            FileOutputStream oStream = new FileOutputStream(batFile);
            PrintWriter pStream = new PrintWriter(oStream);

            // don't print batch file commands
            pStream.println("echo off");

            // echo what we're doing so we don't give the impression it is hanging
            pStream.println("echo Uninstalling " + programName);

            String commands = getWinUninstallCommand(commandFile);
            String prefix = getWinFilenameCommand(new File(appDir));
            pStream.println("cd " + prefix);
            pStream.println(commands);

            pStream.close();
            oStream.close();

            // Windows 95 and 98 use command.com; others use CMD.exe. Result e.g. CMD.exe /c
            // C:\App\Uninstall.bat, or "" when writing failed.
            String command = "CMD.exe";
            if (OS.isWindows95() || OS.isWindows98()) {
                command = "command.com";
            }
            prefix = getWinFilenameCommand(batFile);
            commandLine = command + " /c " + prefix;

        } catch (Exception exception) {
            installer.logException(this, "Unable to write to " + batFile.getPath(), exception);
        }

        logMessage("finished creating uninstall batch file");
        return commandLine;
    }

    private final String getWindowsShortName(File f) {
        String filename;
        try {
            // Uses the canonical path, falling back to the absolute path when resolving it throws;
            // the getAncientShortPath result replaces it only when non-empty.
            filename = f.getCanonicalPath();
        } catch (Exception exception) {
            filename = f.getAbsolutePath();
        }
        String shortName = WindowsCommands.getAncientShortPath(filename);
        if (shortName != null && shortName.length() > 0) {
            filename = shortName;
        }

        return filename;
    }

    private final String getWinFilenameCommand(String filename) {
        return getWinFilenameCommand(new File(filename));
    }

    private final String getWinFilenameCommand(File f) {
        String filename = getWindowsShortName(f);

        // Quotes a path containing a space unless it is already quoted, so it survives as one
        // argument on a command line.
        if (filename.indexOf(" ") != -1) {
            if (!filename.startsWith(Quote)) {
                filename = Quote + filename + Quote;
            }
        }

        return filename;
    }

    /** creates the actual command string to write */
    private final String getWinUninstallCommand(File commandFile) {

        String shortName = "";
        String execFilename, jvmCmdName, command;

        jvmCmdName = installer.getProperty("jvmCommandName", "");
        // Same JVM resolution as createPropertiesFile, but here the executable begins the command
        // line that goes into Uninstall.bat.
        execFilename = JRE.getNativeExecutable(jvmCmdName);
        String nativeExecutable = execFilename;

        shortName = WindowsCommands.getAncientShortPath(execFilename);
        if (shortName == null || shortName.length() <= 0) {
            shortName = execFilename;
        }
        execFilename = shortName;
        logMessage("jvm command name: " + jvmCmdName);
        logMessage("jvm executable: " + nativeExecutable);
        logMessage("jvm exe: " + execFilename);

        String classpathSwitch = JRE.getClasspathSwitch();
        String uninstallerPath = getWinFilenameCommand(uninstallFile);
        String specPath = getWinFilenameCommand(commandFile);

        String uninstallerString = uninstallerPath + File.pathSeparator + "JExpress" + File.separator + "uninstaller";
        command = execFilename + " " + classpathSwitch + " " + uninstallerString + " com.valbeza.JExpress.Uninstaller.JExpressUninstaller" + getUninstallerSwitches();
        logMessage("uninstaller command: " + command);

        return command;
    }

    void writeUnixCommandFile(File commandFile) {
        logMessage("creating unix command file");

        File macDir = null;
        String justMenus = installer.getProperty("submenu", "");

        File kdeFile = new File(justMenus + "kde");
        File gnomeFile = new File(justMenus + "gnome");

        // The KDE submenu directory comes from UnixMenu.getSubmenuDir; the GNOME one is the
        // submenu name under the GNOME menu dir.
        String kdeDir = UnixMenu.getKdeMenuDir();
        String submenuDir = UnixMenu.getSubmenuDir(kdeDir, justMenus);
        File kdeDirF = new File(submenuDir);

        submenuDir = UnixMenu.getGnomeMenuDir();
        File gnomeDirF = new File(submenuDir, justMenus);

        // Only set on a Mac; the Mac branches of deleteUnixScript and deleteUnixUpdateCommand rely
        // on it.
        if (OS.isMac()) {
            macDir = new File(MacOS.getDesktopDirectory(), justMenus);
        }

        CustomUninstaller customUninstaller = new CustomUninstaller();
        if (customUninstaller != null) {
            String customUninstallerClass = getPropertyList().getProperty("customUninstallerClass", "");
            customUninstaller.setCustomClasses(customUninstallerClass);

            // Records menu items, then update items, then created menu dirs, then the script and
            // bundle files, and saves last.
            deleteUnixMenu(customUninstaller, macDir, kdeDirF, gnomeDirF);

            deleteUnixUpdateCommand(customUninstaller, macDir, kdeDirF, gnomeDirF, programName);

            deleteCreatedMenuDirs(customUninstaller);

            // delete the uninstall script and, on the Mac, its launchers
            File specFile = new File(appDir, UninstallSpecFilename);
            customUninstaller.deleteFile(specFile.getPath());
            if (OS.isMac()) {
                File f = new File(appDir, UninstallSpecFilename + ".command");
                if (f.exists()) {
                    customUninstaller.deleteFile(f.getPath());
                }

                // "uninstall" becomes "Uninstall.app", the same capitalisation addMacUninstaller
                // uses for the long name; the bundle is removed as a whole tree.
                String lowercaseShortname = UninstallSpecFilename.toLowerCase();
                String uppercaseShortname = UninstallSpecFilename.toUpperCase();
                String macShortname = uppercaseShortname.substring(0, 1) + lowercaseShortname.substring(1) + ".app";
                f = new File(appDir, macShortname);
                customUninstaller.deleteDirTree(f.getPath());

                f = new File(appDir, ".DS_Store");
                customUninstaller.deleteFile(f.getPath());
            }

            customUninstaller.deleteManifest(appDir);
            customUninstaller.deleteDirIfEmpty(appDir);
            // Saved before createUnixUninstall copies the jar, so this spec doesn't depend on
            // where the jar lands.
            customUninstaller.save(appDir, programID);
        } else {
            logMessage("Unable to configure JExpressUninstaller.");
        }

        logMessage("finished creating unix command file");
    }

    /** creates the set of delete menu scripts for unix */
    void deleteUnixMenu(CustomUninstaller customUninstaller, File macDir, File kdeDirF, File gnomeDirF) {
        logMessage("creating unix delete menus file");

        // Walks the same menus list as the Windows code and applies the same menuOk filter before
        // recording deletes.
        PropertyList menusPList = getPropertyList().getPropertyListProperty("menus");
        Enumeration enumer = menusPList.propertyNames();
        while (enumer.hasMoreElements()) {
            String key = (String) enumer.nextElement();
            String menuPListString = menusPList.getProperty(key);
            if (menuPListString != null) {
                PropertyList menuProps = new PropertyList();
                menuProps.fromString(menuPListString);

                if (MenuUtilities.menuOk(menuProps, getPropertyList())) {
                    deleteUnixScript(customUninstaller, macDir, kdeDirF, gnomeDirF, menuProps);
                }
            }
        }

        logMessage("finished creating unix delete menus file");
    }

    /** creates a script to delete a menu */
    void deleteUnixScript(CustomUninstaller customUninstaller, File macDir, File kdeDirF, File gnomeDirF, PropertyList menuProps) {
        logMessage("creating unix delete script file");

        // longName defaults to shortName; entries without a shortName are skipped entirely, since
        // every file here is named from it.
        String shortName = menuProps.getProperty("shortName");
        String longName = menuProps.getProperty("longName", "");
        if (longName.length() <= 0) {
            longName = shortName;
        }

        if (shortName != null && shortName.length() > 0) {

            // The launch script in appDir carries the bare shortName; on a Mac a .command variant
            // sits beside it.
            File f = new File(appDir, shortName);
            customUninstaller.deleteFile(f.getPath());
            if (OS.isMac()) {

                f = new File(appDir, shortName + ".command");
                customUninstaller.deleteFile(f.getPath());

                // mac bundles only exist for non-console java apps
                if ((menuProps.getBooleanProperty("useJavaCommandPrefix") && !menuProps.getBooleanProperty("useJavaConsole"))
                        || (!menuProps.getBooleanProperty("useJavaCommandPrefix") && macDir != null)) {
                    // Each bundle is looked for in three places: the desktop submenu,
                    // /Applications/<submenu name>, and appDir, where it is removed as a directory
                    // tree.
                    String macFilename = longName + ".app";
                    f = new File(macDir, macFilename);
                    if (f.exists()) {
                        customUninstaller.deleteFile(f.getPath());
                    }
                    String appsDir = "/Applications";
                    File f2 = new File(appsDir, macDir.getName());
                    f2 = new File(f2, macFilename);
                    if (f2.exists()) {
                        customUninstaller.deleteFile(f2.getPath());
                    }
                    f2 = new File(appDir, macFilename);
                    if (f2.exists()) {
                        customUninstaller.deleteDirTree(f2.getPath());
                    }
                }
            }

            // Each .desktop file is named by UnixMenu.getKdeMenuName from the long and short
            // names, for both KDE and GNOME, and is deleted only if it exists now.
            if (kdeDirF.exists()) {
                String shortName2 = UnixMenu.getKdeMenuName(longName, shortName);
                f = new File(kdeDirF, shortName2 + ".desktop");
                if (f.exists()) {
                    customUninstaller.deleteFile(f.getPath());
                }
            }
            if (gnomeDirF.exists()) {
                String shortName2 = UnixMenu.getKdeMenuName(longName, shortName);
                f = new File(gnomeDirF, shortName2 + ".desktop");
                if (f.exists()) {
                    customUninstaller.deleteFile(f.getPath());
                }
            }
        }

        logMessage("finished creating unix delete script file");
    }

    /** creates a script to delete the update menu item */
    void deleteUnixUpdateCommand(CustomUninstaller customUninstaller, File macDir, File kdeDirF, File gnomeDirF, String programName) {
        logMessage("creating unix delete update command");

        // Runs unless updating was set to never; the Windows code instead keys the update launcher
        // on autoupdateOnDemand.
        if (!installer.getPropertyList().getBooleanProperty("autoupdateNever")) {

            String macFilename = "";
            if (OS.isMac()) {
                // e.g. programName Foo gives "Update Foo.app", or "Update <installType>.app" with
                // multiple components.
                macFilename = "Update " + programName + ".app";
                if (CustomInstaller.multipleComponents()) {
                    macFilename = "Update " + getPropertyList().getProperty("installType", programName) + ".app";
                }

                File f = new File(appDir, "update.command");
                if (f.exists()) {
                    customUninstaller.deleteFile(f.getPath());
                }

                if (macDir != null) {
                    f = new File(macDir, macFilename);
                    if (f.exists()) {
                        customUninstaller.deleteFile(f.getPath());
                    }
                    String appsDir = "/Applications";
                    File f2 = new File(appsDir, macDir.getName());
                    f2 = new File(f2, macFilename);
                    if (f2.exists()) {
                        customUninstaller.deleteFile(f2.getPath());
                    }
                    f2 = new File(appDir, macFilename);
                    if (f2.exists()) {
                        customUninstaller.deleteDirTree(f2.getPath());
                    }
                }
            }

            // The update script and update.control are recorded without checking that they exist.
            File f = new File(appDir, "update");
            customUninstaller.deleteFile(f.getPath());

            // delete the control file
            f = new File(jExpressDir, "update.control");
            customUninstaller.deleteFile(f.getPath());

            String shortName = "Update " + programName;
            if (CustomInstaller.multipleComponents()) {
                shortName = "Update " + getPropertyList().getProperty("installType", programName);
            }

            if (kdeDirF.exists()) {
                // The KDE and GNOME entries use "Update" as the short name passed to
                // getKdeMenuName.
                String shortName2 = UnixMenu.getKdeMenuName(shortName, "Update");
                f = new File(kdeDirF, shortName2 + ".desktop");
                customUninstaller.deleteFile(f.getPath());
            }
            if (gnomeDirF.exists()) {
                String shortName2 = UnixMenu.getKdeMenuName(shortName, "Update");
                f = new File(gnomeDirF, shortName2 + ".desktop");
                customUninstaller.deleteFile(f.getPath());
            }
        }

        logMessage("finished creating unix delete update command");
    }

    /** creates the script to perform the uninstall */
    void writeUnixUninstallScript(File commandFile) {
        logMessage("writing unix uninstall script");

        String filename;
        try {
            // Canonical path, or the absolute path if resolving it throws; it overwrites the
            // uninstallerPathname set by copyUninstallerJar.
            filename = uninstallFile.getCanonicalPath();
        } catch (Exception exception) {
            filename = uninstallFile.getAbsolutePath();
        }

        File uninstallerFile = new File(filename);
        getPropertyList().setProperty("uninstallerPathname", filename);

        // Passed through unchanged to the Mac or Unix launcher builders.
        boolean consoleProgram = true;
        boolean useConsole = false;
        String uninstallerPath = uninstallerFile.getPath();
        // On Unix File.pathSeparator is ':', e.g.
        // /opt/app/JExpressUninstaller.jar:JExpress/uninstaller.
        String uninstallerString = uninstallerPath + File.pathSeparator + "JExpress" + File.separator + "uninstaller";
        String commandPrefix = JRE.getCommandPrefix("", uninstallerString, "", useConsole);
        String commandFilePath = commandFile.getPath();

        logMessage("commandPrefix: " + commandPrefix);
        logMessage("commandFilePath: " + commandFilePath);
        logMessage("classpath: " + uninstallerString);
        logMessage("commandArgs: " + getUninstallerSwitches());

        if (OS.isMac()) {
            String tool = "com.valbeza.JExpress.Uninstaller.JExpressUninstaller";
            // The switches go in the parameter named commandFilePath, which addMacUninstaller
            // hands to setCommandLineArguments.
            addMacUninstaller(appDir, UninstallSpecFilename, consoleProgram, useConsole, commandPrefix, tool, getUninstallerSwitches(), uninstallerString);
        } else {
            String iconFilename = MenuUtilities.getKdeIconFilename("jexuninstall");
            String startupMessage = getLocalizedString("StartingUninstaller");
            UnixMenu unixMenu = new UnixMenu(log);

            unixMenu.setInstallDir(appDir);
            unixMenu.setWorkingDir(appDir);
            unixMenu.setLaunchDirName(appDir);
            unixMenu.setLongName(UninstallSpecFilename);
            unixMenu.setShortName(UninstallSpecFilename);
            unixMenu.setExecutableFile("com.valbeza.JExpress.Uninstaller.JExpressUninstaller");
            // The trailing " &" makes the shell run the uninstaller in the background so the
            // script returns at once.
            unixMenu.setCommandLineArguments(getUninstallerSwitches() + " &");
            unixMenu.setIconFilename(iconFilename);
            unixMenu.addLaunchScript(consoleProgram, useConsole, commandPrefix, false, false, startupMessage);
        }

        logMessage("finished writing unix uninstall script");
    }

    void addMacUninstaller(String destdir, String shortName, boolean consoleProgram, boolean useConsole, String commandPrefix, String tool, String commandFilePath, String classpath) {
        logMessage("adding mac uninstaller");

        // capitalize the first letter for the long name
        String lowercaseShortname = shortName.toLowerCase();
        String uppercaseShortname = shortName.toUpperCase();
        // "uninstall" becomes "Uninstall"; shortName must be non-empty or substring(0, 1) throws.
        String longName = uppercaseShortname.substring(0, 1) + lowercaseShortname.substring(1);
        // always use the mac icon for the application bundle
        String iconFilename = MenuUtilities.getIconFilename("jexuninstall", "icns");
        String comment = installer.getProperty("packageName", "") + ' ' + installer.getProperty("packageCopyright", "") + ' ' + installer.getProperty("author", "");

        String version = installer.getProperty("packageVersion", "");
        String authorCreator = installer.installerCreatedBy();

        MacOS macOS = new MacOS(log);
        macOS.setSubmenu("");
        macOS.setInstallDir(destdir);
        macOS.setWorkingDir(destdir);
        macOS.setLaunchDirName(destdir);
        macOS.setLongName(longName);
        macOS.setShortName(shortName);
        macOS.setExecutableFile(tool);
        macOS.setCommandLineArguments(commandFilePath);
        macOS.setIconFilename(iconFilename);
        macOS.addMacLauncher(consoleProgram, useConsole, commandPrefix, version, classpath, "", "1.4+", comment, authorCreator, false);
        logMessage("finished adding mac uninstaller");
    }

    /** creates the info needed for the uninstaller to delete the directories created for the install */
    private final void deleteCreatedMenuDirs(CustomUninstaller customUninstaller) {
        logMessage("deleting created menu dirs");

        // createdMenuDirs holds the directories made for menus during install; a null property and
        // an empty list are both just logged.
        String dirs = getPropertyList().getProperty("createdMenuDirs");
        if (dirs == null) {
            logMessage("No directories created for menus");
        } else {
            List<String> dirsList = StringConversions.toList(dirs);
            if (dirsList == null || dirsList.isEmpty()) {
                logMessage("No new directories created for menus");
            } else {
                for (String dir : dirsList) {
                    // deleteDirIfEmpty leaves any directory that still has other content when the
                    // uninstaller runs.
                    customUninstaller.deleteDirIfEmpty(dir);
                    logMessage("Setup to delete new dir: " + dir);
                }
            }
        }

        logMessage("finished deleting created menu dirs");
    }

    /** returns whether the extraction succeeded */
    boolean getUninstallerJar(String filename) {

        logMessage("getting uninstall jar");
        boolean ok = false;
        // Tries destinations in order (the Windows app data JExpress dir, javaHomeDir, user.home,
        // then appDir) and stops at the first successful copy; if extraction fails, no copy is
        // tried.
        if (installer.extractFile(filename)) {

            if (OS.isWindows()) {
                ok = copyUninstallJarToWindows(filename);
            }

            if (!ok) {
                ok = copyUninstallerJar(filename, javaHomeDir);
            }

            if (!ok) {
                // it should be possible to write to the user dir
                String userDir = System.getProperty("user.home", "");
                // user.home is skipped when the property is missing or empty.
                if (userDir.length() > 0) {
                    ok = copyUninstallerJar(filename, userDir);
                }
            }

            if (!ok) {
                ok = copyUninstallerJar(filename, appDir);
            }

            if (!ok) {
                installer.logError("Unable to copy " + filename);
            }
        } else {
            installer.logError("Unable to extract file " + filename);
        }
        logMessage("finished getting uninstall jar: " + ok);
        return ok;
    }

    boolean copyUninstallJarToWindows(String filename) {
        boolean ok = false;

        // The app data directory must already exist; only its JExpress subdirectory is created
        // here.
        String windowsDir = WindowsDirs.getAppDataDirectory();
        if (windowsDir != null && windowsDir.length() > 0) {
            File f = new File(windowsDir);
            if (f.exists() && f.isDirectory()) {
                f = new File(windowsDir, "JExpress");
                f.mkdirs();
                if (f.exists()) {
                    ok = copyUninstallerJar(filename, f.getPath());
                } else {
                    logMessage("unable to create " + f.getPath());
                }
            } else {
                logMessage("app data dir doesn't exist or isn't a directory");
                logMessage("       " + windowsDir);
            }
        } else {
            logMessage("unable to get app data dir from registry");
        }

        return ok;
    }

    /** copies the extracted uninstaller jar to the dir and records its pathname */
    boolean copyUninstallerJar(String filename, String dir) {
        logMessage("copying uninstall jar");
        boolean ok = false;

        try {
            // Copies the extracted temp jar into dir; on success uninstallFile and
            // uninstallerPathname both point at dir/filename, and on failure both keep their
            // earlier values.
            File jarFile = TempFiles.getFile(filename);
            FileSystem.copyFile(jarFile.getPath(), dir);
            ok = true;
            uninstallFile = new File(dir, filename);
            getPropertyList().setProperty("uninstallerPathname", uninstallFile.getPath());
            logMessage("extracted uninstaller: " + uninstallFile.getPath());
        } catch (Exception exception) {
            logMessage("unable to copy " + filename + " to " + dir);
        }

        logMessage("finished copying uninstall jar: " + ok);
        return ok;
    }

    private final String getUninstallerSwitches() {
        String switches = "";

        String uninstallerArgs = getPropertyList().getProperty("uninstallerArgs", "");
        // Returns "" or the trimmed args with one leading space so callers can append it directly:
        // "  -q " becomes " -q", and whitespace-only args give " ".
        if (uninstallerArgs != null && uninstallerArgs.length() > 0) {
            switches = ' ' + uninstallerArgs.trim();
        }

        return switches;
    }

    private final void logMessage(String message) {
        // Writes to the separate "uninstall" log, not to the installer's own log.
        log.write(message);
    }

    private final void initState() {
        uninstallDone = false;
    }

    /** Creates new UninstallPanel */
    public UninstallPanel(PropertyList properties) {
        // programName and programID set here are recomputed in workInBackground; the log is
        // created last, after initState.
        super(properties);
        initState();
        installer = Installer.getInstaller();

        programName = getPropertyList().getProperty("packageName");
        programID = programName.trim();
        log = new Log("uninstall");
    }
}
