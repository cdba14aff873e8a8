package com.valbeza.JExpress.Installer;

import com.valbeza.runtime.OS;
import com.valbeza.ui.DirectorySelectionDialog;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * Checks, creates and offers the installation directory for DirectoryPanel and NoAskDirPanel. The
 * accepted directory is saved as applicationDirectory, and also as applicationDirectory plus the
 * component name when each file group gets its own directory.
 */
public class VerifyDirectory implements InstallPropertyNames, InstallerConstants {

    // When set, an existing directory with files in it is taken without asking.
    private static boolean silentOverwrite = false;

    public static void setSilentOverwrte(boolean overwrite) {
        silentOverwrite = overwrite;
    }

    /**
     * The directory must be named, must not be a file, must exist or be created, and must be
     * writable. A directory that already holds files is taken only when the user agrees to
     * overwrite, unless the install is silent.
     */
    public static boolean isOk(String dirname, String component, PropertyList properties) {
        boolean silent = silentOverwrite || properties.getBooleanProperty("silentInstall", false);
        String dirname2 = dirname == null ? "" : dirname.trim();
        File dir = new File(dirname2).getAbsoluteFile();
        String error = null;
        if (dirname2.length() <= 0) {
            error = getLocalizedString("NoAppDir");
        }
        else if (dir.exists() && !dir.isDirectory()) {
            error = getLocalizedString("NotADirectory", dir.getPath());
        }
        else if (dir.isDirectory() && dir.list() != null && dir.list().length > 0) {
            if (!silent) {
                List notes = new Vector();
                notes.add(dir.getPath());
                if (!InstallerPopups.ask(getLocalizedString("Question"), getLocalizedString("OverwriteDirectory"), notes, getLocalizedString("Yes"))) {
                    log("not overwriting " + dir.getPath());
                    return false;
                }
            }
            properties.setProperty("oldApplicationDirectory", dir.getPath());
        }
        else if (!dir.isDirectory() && !dir.mkdirs()) {
            error = getLocalizedString("UnableToCreateDirectory", dir.getPath());
        }
        if (error == null && !dir.canWrite()) {
            error = getLocalizedString("UseWritableDrive");
        }
        if (error != null) {
            log(error);
            if (!properties.getBooleanProperty("silentInstall", false)) {
                InstallerPopups.noteError(error);
            }
            return false;
        }
        // With a directory per file group, the group's own key is set too; the later panels that
        // want one directory (JVM, files, menus) take the last one accepted.
        properties.setProperty("applicationDirectory", dir.getPath());
        if (CustomInstaller.multipleDirInstall() && component != null) {
            properties.setProperty("applicationDirectory" + component, dir.getPath());
        }
        log("applicationDirectory" + component + ": " + dir.getPath());
        return true;
    }

    /**
     * defaultApplicationDirectory, or else the package name, under the usual parent for programs:
     * Program Files on Windows, Applications on Mac OS X, the home folder elsewhere. A component
     * gets a folder of its own below that. An absolute default is taken as it is.
     */
    public static String getDefaultInstallationDirectory(String component, PropertyList properties) {
        String name = properties.getProperty("defaultApplicationDirectory", "");
        if (name.trim().length() <= 0) {
            name = properties.getProperty("safePackageName", properties.getProperty("packageName", ""));
        }
        File dir = new File(name.trim());
        if (!dir.isAbsolute()) {
            String parent = System.getProperty("user.home", ".");
            if (OS.isWindows()) {
                parent = System.getenv("ProgramFiles") != null ? System.getenv("ProgramFiles") : "C:\\Program Files";
            }
            else if (OS.isMacOsX()) {
                parent = "/Applications";
            }
            dir = new File(parent, dir.getPath());
        }
        if (component != null && component.length() > 0) {
            dir = new File(dir, component);
        }
        log("default directory: " + dir.getPath());
        return dir.getPath();
    }

    /**
     * Opens a directory chooser at the default directory, or at its nearest existing parent.
     * Returns null when the user cancels.
     */
    public static File browse(DirectoryPanel panel, File defaultDirectory, PropertyList properties) {
        File start = defaultDirectory;
        while (start != null && !start.isDirectory()) {
            start = start.getParentFile();
        }
        if (start != null) {
            DirectorySelectionDialog.setDefaultDirectory(start);
        }
        DirectorySelectionDialog dialog = new DirectorySelectionDialog(panel.getTopLevelAncestor());
        dialog.setPrompt(getLocalizedString("InstallDir"));
        dialog.setApproveButtonText(getLocalizedString("Ok"));
        File file = dialog.getSelection();
        log("browsed to: " + file);
        return file;
    }

    private static String getLocalizedString(String key) {
        return Installer.getInstaller().getLocalizedString(key);
    }

    private static String getLocalizedString(String key, String param) {
        return Installer.getInstaller().getLocalizedString(key, param);
    }

    private static void log(String message) {
        DirectoryPanel.logDirMessage(message);
    }
}
