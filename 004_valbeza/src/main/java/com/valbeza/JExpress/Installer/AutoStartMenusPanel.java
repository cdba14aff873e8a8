/*
 * Installer step that makes chosen menu entries start automatically when the user logs in. enter()
 * either skips straight to the next panel when the work is already done, or starts a MenusSwinger
 * whose workInBackground calls configureAutoStart and whose swingAfter sets updated and moves on.
 * configureAutoStart walks the "menus" property list and, for each entry that passes
 * MenuUtilities.menuOk and has menuAutoStartup set, picks an OS-specific branch. On Windows it
 * copies the menu shortcut into the Startup folder, on KDE it links the .desktop file into the
 * autostart directory, and on Mac it prepares a .command script and registers it with the login
 * window through the defaults command. Each resulting autostart path is queued for deletion by
 * CustomUninstaller, and all messages go to one lazily created static log.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.runtime.UnixMenu;
import com.valbeza.runtime.WindowsDirs;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

public class AutoStartMenusPanel extends StatusPanel implements InstallPropertyNames, JExpressConstants {

    private static final String LogFilename = "autostartup.log";
    private static final String MacAutoStartDirname = "Library/Preferences";
    private static final String MacAutoStartFilename = "loginwindow.plist";

    /**
     * Static, so every panel instance writes to the same log file; created on first use by
     * startLog.
     */
    private static Log autostartLog = null;
    /**
     * Set once the background work has run, so entering the panel again does not repeat it.
     */
    private boolean updated;
    private String progressLabel;

    public void enter() {

        // Guards against a second run when the user comes back to this panel, which would
        // otherwise duplicate login-window entries on Mac.
        if (updated) {
            log("startup menus already configured");
            showNextPanel();

        } else {
            log("starting to add startup menus");
            MenusSwinger swinger = new MenusSwinger();
            swinger.execute();
        }
    }

    public String getName() {
        return "AutoStartMenusPanel";
    }

    private class MenusSwinger extends Swinger {

        boolean ok;

        public void swingBefore() {
            CustomInstaller.logToInstaller("Adding startup menus");
            log("adding startup menus");

            updateProgressBarLabel(progressLabel);
        }

        public void workInBackground() {
            try {
                // An exception from any entry ends the loop in configureAutoStart, so entries
                // after the failing one are not configured.
                configureAutoStart();
            } catch (Exception e) {
                ok = false;
                log("Unexpected error adding startup menus.");
                CustomInstaller.logException("Unable to set up startup menus.", e);
            }
        }

        public void swingAfter() {
            // Set whether or not the background work failed, so a failed attempt is not retried on
            // re-entry.
            updated = true;

            CustomInstaller.logToInstaller("Finished adding startup menus");
            log("finished adding startup menus");
            showNextPanel();
        }

        private final void initFields() {
            ok = false;
        }

        private MenusSwinger() {
            super();
            initFields();
        }
    }

    private final void configureAutoStart() throws Exception {
        log("configuring auto startup");

        int entryNum = 0;
        // Submenu name defaults to empty, so the Windows and KDE paths then point straight into
        // the top menu directory.
        String submenu = getPropertyList().getProperty("submenu", "");
        PropertyList menuProperties = getPropertyList().getPropertyListProperty("menus");

        PropertyList allEntries = menuProperties;
        Enumeration entryEnum = allEntries.propertyNames();
        while (entryEnum.hasMoreElements()) {
            String key = (String) entryEnum.nextElement();
            String menuEntry = allEntries.getProperty(key);

            PropertyList entry = new PropertyList();
            // Each value under "menus" is itself a serialized property list, parsed here into the
            // per-entry settings read below.
            entry.fromString(menuEntry);
            if (MenuUtilities.menuOk(entry, getPropertyList())) {
                if (entry.getBooleanProperty("menuAutoStartup", false)) {
                    setupAutoStartup(submenu, entry);
                }
            }
        }
    }

    private final void setupAutoStartup(String submenu, PropertyList entry) {
        // Install directory, defaulting to the current directory; the Mac branch builds paths
        // inside it and every branch passes it to the uninstaller setup.
        String destDir = getPropertyList().getProperty("applicationDirectory", ".");

        // Tests run in this order, so if more than one OS check holds, the earlier branch wins and
        // only one branch runs per entry.
        if (isWindows()) {
            autoStartWindows(submenu, entry, destDir);

        } else if (isMacOsX()) {
            autoStartMac(entry, destDir);

        } else if (isUnix()) {
            autoStartUnix(submenu, entry, destDir);

        } else {
            log("unable to configure auto start on this OS");
        }
    }

    private final void autoStartUnix(String submenu, PropertyList entry, String destDir) {
        log("configuring unix");
        UnixMenu unix = new UnixMenu();
        String unixMenuDir = UnixMenu.getKdeMenuDir();
        String unixAutoStartDir = unix.getKdeAutostartDir();

        // Both KDE directories must be known and non-empty; otherwise nothing is linked and only a
        // log line is written.
        if (unixMenuDir != null && unixMenuDir.length() > 0 && unixAutoStartDir != null && unixAutoStartDir.length() > 0) {
            String menuItem = entry.getProperty("longName");
            setupKdeAutoStart(unixMenuDir, unixAutoStartDir, submenu, menuItem, destDir);
        } else {
            log("unable to configure the auto startup");
        }
    }

    private final void setupKdeAutoStart(String unixMenuDir, String unixAutoStartDir, String submenu, String menuItem, String destDir) {
        // link the KDE menu entry into the KDE autostart dir
        File destFile = new File(unixMenuDir, submenu);
        // For menu dir "/m", submenu "Tools" and item "Foo", the link target is
        // "/m/Tools/Foo.desktop" and the link is "<autostart>/Autostart Foo.desktop".
        destFile = new File(destFile, new StringBuffer().append(menuItem).append(".desktop").toString());
        String linkFilename = destFile.getPath();

        File linkFile = new File(unixAutoStartDir, new StringBuffer("Autostart ").append(menuItem).append(".desktop").toString());
        String filename = linkFile.getPath();
        // Removes any link left by an earlier install before linking again; a missing file is not
        // an error.
        linkFile.delete();

        log("setting up kde autostart");
        UnixCommands.ln(linkFilename, filename);
        // Owner read/write/execute, group and others read only.
        String chmod = "0744";
        UnixCommands.chmod(chmod, filename);
        log(new StringBuffer("linked ").append(linkFilename).append(" to ").append(filename).toString());

        configUninstaller(filename, destDir);
    }

    private final void autoStartWindows(String submenu, PropertyList entry, String destDir) {
        // copy the menu shortcut into the startup menu
        String menuItem = entry.getProperty("longName");
        if (stringHasContent(menuItem)) {
            log(new StringBuffer("configuring ").append(menuItem).toString());

            boolean allUsers = entry.getBooleanProperty("menuAllUsers");
            // Menu and Startup folders are looked up for either all users or the current user,
            // according to the entry's menuAllUsers flag.
            String menuDirPath = getWindowsMenuDir(allUsers);
            String autoStartDirPath = getWindowsStartupDir(allUsers);

            if (stringHasContent(menuDirPath) && stringHasContent(autoStartDirPath)) {
                // The WindowsDirs paths are used as prefixes with no separator added, so they must
                // already end in one; e.g. "...\Programs\" + "Tools" + "\Foo.LNK".
                String srcFilename = new StringBuffer(menuDirPath).append(submenu).append(File.separator).append(menuItem).append(".LNK").toString();
                String dstFilename = new StringBuffer(autoStartDirPath).append("Autostart ").append(menuItem).append(".lnk").toString();

                // The boolean result is not checked; the destination is registered with the
                // uninstaller even if the copy failed.
                copyFile(srcFilename, dstFilename, destDir);

                configUninstaller(dstFilename, destDir);
            }
        }
    }

    /**
     * Returns null when WindowsDirs cannot resolve the folder, which makes autoStartWindows skip
     * the entry.
     */
    private final String getWindowsMenuDir(boolean allUsers) {
        String dir = WindowsDirs.getMenuDir(getWindowsUser(allUsers));
        if (dir != null) {
            log(new StringBuffer("menus dir ").append(dir).toString());
        } else {
            log("unable to get program menus dir ");
        }

        return dir;
    }

    private final String getWindowsStartupDir(boolean allUsers) {
        String dir = WindowsDirs.getStartupMenuDir(getWindowsUser(allUsers));
        if (dir != null) {
            log(new StringBuffer("startup dir ").append(dir).toString());
        } else {
            log("unable to get startup menus dir ");
        }

        return dir;
    }

    /**
     * Maps the all-users flag to the key string that WindowsDirs expects.
     */
    private final String getWindowsUser(boolean allUsers) {
        String user = "currentUser";
        if (allUsers) {
            user = "allUsers";
        }
        return user;
    }

    private final void autoStartMac(PropertyList entry, String destDir) {
        String longName = entry.getProperty("longName", "");
        String shortName = entry.getProperty("shortName", "");
        boolean hasCommandPrefix = entry.getBooleanProperty("useJavaCommandPrefix");
        boolean useConsole = entry.getBooleanProperty("useJavaConsole");
        boolean autoUpdate = entry.getBooleanProperty("menuAutoUpdate");

        log(new StringBuffer("configuring ").append(shortName).toString());

        // if not already configured to start a java application, and things should be autoupdating, do it
        if (getPropertyList().getBooleanProperty("autoupdateEveryStartup") && autoUpdate) {
            if (!hasCommandPrefix) {
                hasCommandPrefix = true;
                useConsole = false;
            }
        }

        // For destDir "/Apps", longName "My App" and shortName "myapp", the launcher is "/Apps/My
        // App.app/Contents/MacOS/myapp"; it contains a space, so it is wrapped in double quotes
        // for the shell script.
        if (longName.length() > 0 && hasCommandPrefix && !useConsole) {
            File menuDirFile = new File(destDir, new StringBuffer(longName).append(".app").toString());
            menuDirFile = new File(menuDirFile, "Contents");
            menuDirFile = new File(menuDirFile, "MacOS");
            menuDirFile = new File(menuDirFile, shortName);
            String autostartApplication = menuDirFile.getPath();
            if (autostartApplication.indexOf(" ") >= 0) {
                autostartApplication = new StringBuffer().append('"').append(autostartApplication).append('"').toString();
            }

            FileOutputStream fileOut;
            PrintWriter writer;
            File autoStartFile = new File(destDir, "JExpress");
            // The script goes under destDir/JExpress, unlike the second branch, which works
            // directly in destDir.
            autoStartFile = new File(autoStartFile, new StringBuffer("autostart.").append(shortName).append(".command").toString());
            String autoStartFilename = autoStartFile.getPath();
            try {
                fileOut = new FileOutputStream(autoStartFile);
                writer = new PrintWriter(fileOut);
                writer.println(autostartApplication);
                writer.close();
                fileOut.close();
                writer = null;
                fileOut = null;

                String chmod = "0755";
                UnixCommands.chmod(chmod, autoStartFilename);
                log(new StringBuffer("created ").append(autoStartFilename).toString());
            } catch (Exception e) {
                log(e);
            }

            setupMacAutoStart(autoStartFilename);
            configUninstaller(autoStartFilename, destDir);

        } else if (shortName.length() > 0) {

            String menuFilename = new StringBuffer().append(shortName).append(".command").toString();
            String autoStartFilename = new StringBuffer("autostart.").append(shortName).append(".command").toString();

            String autoStartMenuFilename = new StringBuffer().append(destDir).append(File.separator).append(menuFilename).toString();
            String autoStartStartupFilename = new StringBuffer().append(destDir).append(File.separator).append(autoStartFilename).toString();
            setupMacAutoStart(autoStartStartupFilename);
            // Must come after the registration call, because reconfigMacAutoStart creates the
            // autostart file at the path that was just registered.
            reconfigMacAutoStart(autoStartMenuFilename, autoStartStartupFilename);

            configUninstaller(autoStartStartupFilename, destDir);
        }
    }

    private final void setupMacAutoStart(String autoStartFilename) {
        // adds the file to the login window's auto launched applications
        String holder = "$autoStartCommand";
        // Login-window dictionary entry in single quotes, so the shell passes it to defaults as
        // one argument; the placeholder is replaced by the script path.
        String defaultCommand = new StringBuffer("'<dict>")
                .append("<key>Hide</key><false/>")
                .append("<key>Path</key><string>").append(holder).append("</string>")
                .append("</dict>'")
                .toString();

        try {
            int index = defaultCommand.indexOf(holder);
            if (index != -1) {
                // The plist is copied before defaults changes it, so the previous login items can
                // be restored by hand.
                backupPlistFile();

                defaultCommand = new StringBuffer(defaultCommand.substring(0, index))
                        .append(autoStartFilename)
                        .append(defaultCommand.substring(index + holder.length()))
                        .toString();

                String defaultsCommand = new StringBuffer("defaults write loginwindow AutoLaunchedApplicationDictionary -array-add ")
                        .append(defaultCommand)
                        .toString();

                String home = System.getProperty("user.home", ".");
                // Runs in the user's home directory because the defaults domain being changed is
                // per user.
                Exec.runCommand(defaultsCommand, home);

                log(new StringBuffer("issued command: ").append(defaultsCommand).toString());
            }
        } catch (Throwable e) {
            log(e);
        }
    }

    /**
     * Moves the menu script to the autostart name, then links the old menu name back to it, so
     * both names run the same script. An old autostart file is deleted first so the rename can
     * take its place.
     */
    private final void reconfigMacAutoStart(String menuItem, String autoStartItem) {
        File dstFile = new File(menuItem);
        File srcFile = new File(autoStartItem);
        srcFile.delete();

        if (dstFile.exists()) {
            dstFile.renameTo(srcFile);
            UnixCommands.ln(autoStartItem, menuItem);

            String chmod = "0755";
            UnixCommands.chmod(chmod, menuItem);
            log(new StringBuffer("linked ").append(autoStartItem).append(" to ").append(menuItem).toString());

        } else {
            // Without the menu script there is nothing to move, so the autostart path registered
            // earlier is left without a file.
            log(new StringBuffer().append(menuItem).append(" not found").toString());
        }
    }

    /**
     * If the plist is missing, getPlistFilename returns null, new File(null) throws
     * NullPointerException, and the catch just logs it, so setup continues without a backup.
     */
    private final void backupPlistFile() {
        // save a copy of the state
        try {
            File srcFile = new File(getPlistFilename());
            File dstFile = new File(new StringBuffer().append(getPlistFilename()).append(".backup").toString());
            dstFile.delete();
            FileSystem.copyFile(srcFile, dstFile);
            log(new StringBuffer("backuped plist to: ").append(dstFile.getPath()).toString());

        } catch (Throwable e) {
            log(e);
        }
    }

    /**
     * Returns ~/Library/Preferences/loginwindow.plist only if it exists, otherwise null.
     */
    private final String getPlistFilename() {
        String filename = null;

        String home = System.getProperty("user.home", ".");
        File dir = new File(home, MacAutoStartDirname);
        File file = new File(dir, MacAutoStartFilename);
        if (file.exists()) {
            filename = file.getPath();
        } else {
            log(new StringBuffer("unable to find: ").append(file.getPath()).toString());
        }
        return filename;
    }

    private static final boolean stringHasContent(String str) {
        boolean has = false;

        if (str != null && str.length() > 0) {
            has = true;
        }

        return has;
    }

    /**
     * Deletes the destination first so an old shortcut from an earlier install is replaced.
     * Returns true only when FileSystem.copyFile did not throw.
     */
    private final boolean copyFile(String srcFilename, String dstFilename, String dir) {

        boolean ok = false;

        File dstFile = new File(dstFilename);
        dstFile.delete();

        try {
            FileSystem.copyFile(srcFilename, dstFilename);
            log(new StringBuffer("copied ").append(srcFilename).append(" to ").append(dstFilename).toString());
            ok = true;
        } catch (Exception e) {
            log(e);
        }

        return ok;
    }

    /**
     * Each call uses a new CustomUninstaller with just this one file queued, then saves it under
     * the given directory with the "autostartupuinstall" name.
     */
    private final void configUninstaller(String filename, String dir) {
        CustomUninstaller customUninstaller = new CustomUninstaller();
        customUninstaller.deleteFile(filename);
        customUninstaller.tempSave(dir, "autostartupuinstall");

        log(new StringBuffer("setup to delete file during uninstall: ").append(filename).toString());
    }

    private final void log(String message) {
        startLog();
        autostartLog.write(message);
    }

    private final void log(Throwable e) {
        startLog();
        autostartLog.write(e);
    }

    /**
     * Lazy creation, so no log file is opened unless this panel actually logs something.
     */
    private final void startLog() {
        if (autostartLog == null) {
            autostartLog = new Log(LogFilename);
        }
    }

    private final void stopLogging() {
        if (autostartLog != null) {
            autostartLog.stopLogging();
        }
    }

    private final void initFields() {
        updated = false;
    }

    public AutoStartMenusPanel(PropertyList properties) {
        super(properties);
        initFields();

        // Built from two localized words joined by a space, and shown at once on the progress bar
        // inherited from StatusPanel; swingBefore sets it again when the work starts.
        progressLabel = new StringBuffer().append(getLocalizedString("Configuring")).append(' ').append(getLocalizedString("SettingUpAutoStartup")).toString();
        progressBarLabel.setText(progressLabel);
    }
}
