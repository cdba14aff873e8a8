package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.io.MakeDirs;
import com.valbeza.lang.LangUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

/**
 *  A class that creates Unix KDE desktop menus
 */
public class UnixMenu
{
    /**
     * Base name handed to Log for this class's log.
     */
    public static final String UnixMenuLogFilename = "unixmenus";
    private static final String Quote = "\"";
    private static final String BlankString = "";
    private static final String Space = " ";
    private static final String CloseParan = ")";

    private final static boolean debugging = false;

    private final static String      LocalKdeSubmenuDir  = ".kde";
    private final static String      UsrLocalKdeDir      = "/usr/local/kde";
    private final static String      OptKdeDir           = "/opt";
    private final static String      UsrShareKdeDir      = "/usr";
    private final static String      XfceConfigDir       = ".config/xfce4";
    private final static String      DesktopDir          = "Desktop";
    public  final static String      MenuExtension       = ".desktop";

    /**
     * Static and shared by every instance and the static helpers. The UnixMenu(Log) constructor
     * replaces it for all of them, not just the new object.
     */
    private static Log log = new Log(UnixMenuLogFilename);

    /**
     * Stays null until some call actually creates a directory. It then collects across calls until
     * initFields() resets it.
     */
    private List createdDirs = null;

    private String installDir = BlankString;
    private String workingDir = BlankString;

    private String launchDirName = BlankString;
    private String submenu = BlankString;
    private String longName = BlankString;
    private String shortName = BlankString;
    private String executableFile = BlankString;
    private String commandLineArguments = BlankString;
    private String iconFilename = BlankString;

    //--------------------- Error handling methods ------------------------------
    public static boolean isError() { return LangUtilities.isError(); }
    public static Exception getLastException() { return LangUtilities.getLastException(); }
    public static String getLastError() { return LangUtilities.getLastError(); }
    public static void clearError() { LangUtilities.clearError(); }
    void rememberError(Exception e) { LangUtilities.rememberError(e); }
    void rememberError(String s) { LangUtilities.rememberError(s); }
    void rememberError(String s, Exception e) { LangUtilities.rememberError(s, e); }

    //------------------------------------------------------------------------
    //------------------------- Settors ----------------------------------
    public void setSubmenu(String s)
    {
        submenu = s;
    }


    /**
     * Whichever of install dir and working dir is set first also fills the other if that one is
     * still empty. Whether the two end up equal decides how the script changes directory (see
     * writeLaunchScript).
     */
    public void setInstallDir(String dirname)
    {
        installDir = dirname;
        if (workingDir == null || workingDir.length() <= 0) {
            workingDir = installDir;
        }
    }


    public void setWorkingDir(String dirname)
    {
        workingDir = dirname;
        if (installDir == null || installDir.length() <= 0) {
            installDir = workingDir;
        }
    }


    public void setLaunchDirName(String s)
    {
        launchDirName = s;
    }


    public void setLongName(String s)
    {
        longName = s;
    }


    public void setShortName(String s)
    {
        shortName = s;
    }


    public void setExecutableFile(String s)
    {
        executableFile = s;
    }


    public void setCommandLineArguments(String s)
    {
        commandLineArguments = s;
    }


    public void setIconFilename(String s)
    {
        iconFilename = s;
    }


    //------------------------ KDE launch menu ops ------------------------
    /**
     * Returns true if the KDE App/Launch menu system appears to
     * be installed.
     */
    public static boolean kdeMenusInstalled()
    {
        boolean installed = false;
        String kdeMenuDirName = getKdeMenuDir();

        if (kdeMenuDirName != null && kdeMenuDirName.length() > 0) {
            File dir = new File(kdeMenuDirName);
            boolean exists = false;

            if (dir.exists() && dir.isDirectory()) {
                exists = true;
            }

            installed = exists;
        }

        return installed;
    }


    /**
     * Returns true if the gnome App/Launch menu system appears to
     * be installed.
     */
    public static boolean gnomeMenusInstalled()
    {
        boolean installed = false;
        String gnomeMenuDirName = getGnomeMenuDir();

        if (gnomeMenuDirName != null && gnomeMenuDirName.length() > 0) {
            File dir = new File(gnomeMenuDirName);
            boolean exists = false;

            if (dir.exists() && dir.isDirectory()) {
                exists = true;
            }

            installed = exists;
        }

        return installed;
    }


    /**
     * Returns true if the user has an Xfce desktop configuration.
     */
    public static boolean xfceMenusInstalled()
    {
        File dir = new File(System.getProperty("user.home", "."), XfceConfigDir);
        return dir.exists() && dir.isDirectory();
    }


    /**
     * Delete the launcher named kdeMenuName (plus .desktop) from the user's Desktop folder, or
     * from its subfolder subdirName when that exists.
     */
    public void deleteDesktopShortcut(String subdirName, String kdeMenuName)
    {
        File dir = new File(System.getProperty("user.home", "."), DesktopDir);
        if (subdirName != null && subdirName.length() > 0 && new File(dir, subdirName).isDirectory()) {
            dir = new File(dir, subdirName);
        }
        File shortcut = new File(dir, kdeMenuName + MenuExtension);
        if (shortcut.exists()) {
            shortcut.delete();
            log.write("deleted " + shortcut.getPath());
        }
    }


    /**
     * Returns the path to the KDE menu dir or
     * en empty string if KDE doesn't appear to be installed.
     */
    public static String getKdeMenuDir()
    {
        String kdeMenuDirName = "";
        // Falls back to "." when user.home is unset, so the lookup becomes ./.kde/share/applnk.
        File homeDir = new File(System.getProperty("user.home", "."), LocalKdeSubmenuDir);
        File dir;

        dir = new File(homeDir, "share/applnk");

        // The user doesn't have a menu file, so check the public locations
        if (!dir.exists() || !dir.isDirectory()) {
            // Search order: ~/.kde/share/applnk, /opt/share/applnk, /usr/local/kde/share/applnk,
            // then /usr/share/applnk. The first one that exists as a directory wins.
            dir = new File(OptKdeDir, "share/applnk");
        }

        if (!dir.exists() || !dir.isDirectory()) {
            dir = new File(UsrLocalKdeDir, "share/applnk");
        }

        if (!dir.exists() || !dir.isDirectory()) {
            dir = new File(UsrShareKdeDir, "share/applnk");
        }

        if (!dir.exists() || !dir.isDirectory()) {
            // there doesn't seem to be a KDE menu directory
            log.write("no private or public kde menu directory");
        }
        else {
            kdeMenuDirName = dir.getPath();
            log.write("kde menu dir: " + kdeMenuDirName);
        }

        // The empty result is what kdeMenusInstalled() checks for.
        return kdeMenuDirName;
    }


    /**
     * Given a KDE menu dir and a sub menu, get the name of the KDE
     * menu directory that the menu is in.
     */
    public static String getSubmenuDir(String parentDirName, String subdirName)
    {
        File dir = null;
        File subdir = null;

        String desktopType = subdirName;

        // Make sure we have a folder where the shortcut is going to go.
        if (desktopType == null || desktopType.length() <= 0) {
            // A null or empty submenu means the top-level Utilities folder.
            desktopType = "Utilities";
        }

        // Check one of the standard menu categories
        if (desktopType.startsWith("Development") ||
            desktopType.startsWith("Internet") ||
            desktopType.startsWith("Utilities") ||
            desktopType.startsWith("Graphics") ||
            desktopType.startsWith("Edutainment") ||
            desktopType.startsWith("Games") ||
            desktopType.startsWith("Office") ||
            desktopType.startsWith("Settings") ||
            desktopType.startsWith("System")) {

            subdir = new File(parentDirName, desktopType);
        }
        else {
            // Any other category goes in a subfolder
            // of the Utilities category.
            dir = new File(parentDirName, "Utilities");
            // Only reached with a non-empty name, so it equals desktopType. For example "MyApp"
            // gives parent/Utilities/MyApp.
            subdir = new File(dir, subdirName);
        }

        String subdirname = subdir.getPath();

        log.write("kde subdir: " + subdirname);

        return subdirname;
    }


    /**
     * Returns the path to the gnome menu dir or
     * en empty string if gnome doesn't appear to be installed
     */
    public static String getGnomeMenuDir()
    {
        // No default here. A null parent is ignored by File, so the path would fall back to a
        // relative ".gnome-desktop".
        File dir = new File(System.getProperty("user.home"), ".gnome-desktop");
        String dirName = dir.getPath();

        if (!dir.exists() || !dir.isDirectory()) {
            log.write("no gnome menu directory (" + dirName + ")" );
            dirName = "";
        }

        return dirName;
    }


    /**
     * Checks whether the given menu name is the empty string
     * and, if so, assigns it the default name.
     * @param menuName The name of the KDE menu item, which is displayed in the KDE menu.
     * @param shortName A generic or shortened name of the KDE menu, which is used as a backup name
     *                  if the first parameter is the empty string but is otherwise unused.
     */
    public static String getMenuName(String menuName, String shortName)
    {
        // When menuName is null or empty, shortName is used even if it is also null or empty.
        String gnomeMenuName = menuName;

        if (gnomeMenuName == null || gnomeMenuName.length() <= 0) {
            gnomeMenuName = shortName;
        }

        log.write("menu name: " + gnomeMenuName);

        return gnomeMenuName;
    }


    // ---------------- Script and KDE menu creation methods ----------------
    public void addLaunchScript()
    {
        // Defaults: a native executable, no terminal, no JRE prefix, and menus for whichever
        // desktops are detected.
        boolean useConsole = false;
        boolean javaApp = false;

        addLaunchScript(javaApp, useConsole, "");
    }


    public void addLaunchScript(boolean javaApp, boolean useConsole, String jrePath)
    {
        boolean createKdeMenu = kdeMenusInstalled();
        boolean createGnomeMenu = gnomeMenusInstalled();

        addLaunchScript(javaApp, useConsole, jrePath, createKdeMenu, createGnomeMenu, "");
    }


    public void addLaunchScript(boolean javaApp, boolean useConsole, String jrePath, boolean createKdeMenu, boolean createGnomeMenu)
    {
        addLaunchScript(javaApp, useConsole, jrePath, createKdeMenu, createGnomeMenu, "");
    }


    /**
     * Builds the command line, writes the script, and only when that succeeds records it and
     * creates the menus.
     */
    public void addLaunchScript(boolean javaApp, boolean useConsole, String jrePath, boolean createKdeMenu, boolean createGnomeMenu, String echoText)
    {
        String resultFilename = executableFile;

        String scriptDirname = getLaunchScriptDir(installDir);

        // If the script is to run a Java app then we do NOT need to make the file executable;
        // instead, we need to adjust the path and execute with java
        if (!javaApp) {
            // Java apps skip this, so their executable is neither chmod'ed nor given a "./"
            // prefix.
            resultFilename = makeFileExecutable(installDir, resultFilename);
        }

        // If the file name has spaces then make sure its in quotes
        if (resultFilename.indexOf(' ') != -1 && !resultFilename.startsWith("\"")) {
            resultFilename = "\"" + resultFilename + '"';
        }

        // If it's a Java app then we need to prefix the executable name with the JRE's java path
        if (javaApp) {
            final boolean updateQuoteNeeded = false;
            // The JRE/classpath prefix goes in front of the possibly quoted name.
            resultFilename = JRE.adjustJreClasspath(jrePath, installDir, updateQuoteNeeded) + resultFilename;
        }

        String resultCommand = resultFilename;

        // If there are any qualifiers then add them in along with a "$@"
        // to pass on the script's command line args
        if (commandLineArguments != null && commandLineArguments.length() > 0) {
            // If the command should run in the background, strip off the ampersand,
            // put in the arg insertion, and put back the ampersand
            String runInBackground = BlankString;
            // A trailing " &" is moved after "$@" so arguments passed to the script still reach
            // the program. For example "-x &" with program p gives: p -x "$@" &. Text after the
            // ampersand, as in "-x &y", leaves the arguments unchanged and nothing runs in the
            // background.
            if (commandLineArguments.lastIndexOf(" &") != -1) {
                int ampersandIndex = commandLineArguments.lastIndexOf(" &");
                runInBackground = commandLineArguments.substring(ampersandIndex);

                if (runInBackground.equals(" &")) {
                    // This writes back to the field, so later calls on this object see the
                    // arguments without the " &".
                    commandLineArguments = commandLineArguments.substring(0, ampersandIndex);
                }
                else {
                    runInBackground = BlankString;
                }
            }

            resultCommand = resultFilename + ' ' + commandLineArguments + " \"$@\"" + runInBackground;
        }
        else {
            resultCommand = resultFilename + " \"$@\"";
        }

        log.write("adding launch script");
        log.write("    menu name " + shortName);
        log.write("   install dir " + installDir);
        log.write("   working dir " + workingDir);
        log.write("   launch dir " + scriptDirname);
        log.write("     use Java " + javaApp);
        log.write("  use console " + useConsole);
        log.write("   cmd prefix " + jrePath);
        log.write("   executable " + resultFilename);
        log.write("     cmd args " + commandLineArguments);
        log.write("      command " + resultCommand);
        log.write("    icon file " + iconFilename);
        log.write(" add KDE menu " + createKdeMenu);
        log.write("    add gnome " + createGnomeMenu);
        log.write("         echo " + echoText);

        // The script is named after shortName inside the install dir, or inside launchDirName when
        // that exists as a directory.
        File scriptFilename = new File(scriptDirname, shortName);
        int fileNumber = 0;

        // Only an existing directory forces another name; an existing regular file of that name is
        // overwritten. The alternatives run shortName0 through shortName99. After 100 tries the
        // last one is used whatever it is.
        while (scriptFilename.exists() && scriptFilename.isDirectory() && fileNumber < 100) {
            scriptFilename = new File(scriptDirname, shortName + String.valueOf(fileNumber));
            fileNumber = fileNumber + 1;
        }

        log.write("script name: " + scriptFilename.getPath());

        boolean success;

        success = writeLaunchScript(scriptFilename, resultCommand, echoText);

        if (success) {
            // Recorded under longName, not under the script's file name.
            CommandMap.put(longName, scriptFilename.getPath());

            if (createKdeMenu) {
                createKdeMenu(scriptFilename.getPath(), useConsole);
            }

            if (createGnomeMenu) {
                createGnomeMenu(scriptFilename.getPath(), useConsole);
            }
        }
    }


    /**
     * Delete the Unix launch script and related KDE and Gnome menus.
     */
    public void deleteLaunchScript(String scriptFilename)
    {
        deleteLaunchScript(scriptFilename, null, null);
    }

    /**
     * Delete the Unix launch script and related KDE and Gnome menus.
     * @param scriptFilename The filename of the launch script
     * @param gnomeMenuName The menu subfolder the menus are in, can be null
     * @param kdeMenuName The name of the KDE menu item, which is displayed in the KDE menu, may contain spaces
     */
    public void deleteLaunchScript(String scriptFilename, String gnomeMenuName, String kdeMenuName)
    {
        File scriptDelete = new File(scriptFilename);

        if (scriptDelete.exists()) {
            scriptDelete.delete();
        }

        // Without a menu name, the script's file name is used, with spaces removed.
        kdeMenuName = getKdeMenuName(kdeMenuName, scriptDelete.getName());

        if (kdeMenuName != null && kdeMenuName.length() > 0) {
            deleteKdeMenu(gnomeMenuName, kdeMenuName);
            // gnomeMenuName is the submenu folder here, and it is used for both the KDE and the
            // Gnome entry.
            deleteGnomeMenu(gnomeMenuName, kdeMenuName);
        }
    }


    /**
     * Adds a menu item to the KDE menu system.
     * @param scriptFilename The name of the launch script
     * @param useConsole If true, then use a console
     * @returns true if the menu was successfully created; otherwise, false
     */
    public boolean createKdeMenu(String scriptFilename, boolean useConsole)
    {
        boolean success = false;
        String kdeMenuName;

        if (kdeMenusInstalled()) {
            kdeMenuName = getKdeMenuName(longName, shortName);

            if (kdeMenuName != null && kdeMenuName.length() > 0) {
                // Removing the old entry first avoids leaving a stale .desktop file. The path is
                // computed the same way as in createDesktopMenu.
                deleteKdeMenu(submenu, kdeMenuName);     // blow away old one
            }

            String menuDirName = getKdeMenuDir();
            File menuDir = new File(menuDirName);

            success = createDesktopMenu(menuDir.getPath(), submenu, scriptFilename, useConsole);

            // tell KDE to update its internal list of items
            if (success) {
                try {
                    // Any failure here makes the result false, even though the .desktop file has
                    // already been written.
                    Exec.execCommand("kbuildsycoca --noincremental");
                }
                catch (Exception e) {
                    success = false;
                    log.write(e);
                }
            }
        }

        return success;
    }


    /**
     * Delete a menu item from KDE
     * @param subdirName the KDE Menus subfolder, can be null
     * @param kdeMenuName the name of the menu item to delete
     */
    public void deleteKdeMenu(String subdirName, String kdeMenuName)
    {
        if (kdeMenusInstalled()) {
            String menuDirName = getKdeMenuDir();
            File menuDir = new File(getSubmenuDir(menuDirName, subdirName));

            File menuFile = new File(menuDir, kdeMenuName + MenuExtension);

            if (menuFile.exists()) {
                menuFile.delete();
                log.write("deleted " + menuFile.getPath());
            }
        }
        else {
            log.write("no kde menu directory");
        }
    }


    /**
     * At least one of the two names must be non-null, because the result is trimmed. The result is
     * used as the .desktop file name, so create and delete must pass the same names to find the
     * same file.
     */
    public static String getKdeMenuName(String kdeMenuName, String menuName)
    {
        kdeMenuName = getMenuName(kdeMenuName, menuName);
        kdeMenuName = kdeMenuName.trim();

        // KDE menu names can't have spaces so take them out
        int indexOfSpace = kdeMenuName.indexOf(Space);

        // Removes every space but no other whitespace. For example "My App Pro" becomes
        // "MyAppPro".
        while (indexOfSpace != -1) {
            kdeMenuName = kdeMenuName.substring(0, indexOfSpace) + kdeMenuName.substring(indexOfSpace + 1);
            indexOfSpace = kdeMenuName.indexOf(Space);
        }

        log.write("kde menu name: " + kdeMenuName);

        return kdeMenuName;
    }


    /**
     * Returns the path of the KDE menu or
     * an empty string if this isn't a KDE system
     */
    public String getKdeMenuName(String subdirName, String kdeMenuName, String menuName)
    {
        String kdeMenuPath = "";

        if (kdeMenusInstalled()) {
            String menuDirName = getKdeMenuDir();
            File menuDir = new File(getSubmenuDir(menuDirName, subdirName));

            // Even just asking for the path creates any missing submenu folders and records them
            // in createdDirs.
            createSubfolders(menuDir);

            if (menuDir.exists()) {
                kdeMenuName = getKdeMenuName(kdeMenuName, menuName);
                File menuFile = new File(menuDir, kdeMenuName + MenuExtension);
                kdeMenuPath = menuFile.getPath();

                log.write("kde menu's name: " + kdeMenuPath);
            }
            else {
                log.write("No kde app directory: " + menuDir.getPath());
            }
        }
        else {
            log.write("no kde menu directory");
        }

        return kdeMenuPath;
    }


    public String getKdeAutostartDir()
    {
        String autostartDirName = "";

        File homeDir = new File(System.getProperty("user.home", "."), LocalKdeSubmenuDir);
        File dir = new File(homeDir, "Autostart");

        // The user doesn't have an autostart dir, so check the public locations
        if (!dir.exists() || !dir.isDirectory()) {
            // The search order differs from getKdeMenuDir: home, /usr/local/kde, /opt, then /usr.
            dir = new File(UsrLocalKdeDir, "Autostart");
        }

        if (!dir.exists() || !dir.isDirectory()) {
            dir = new File(OptKdeDir, "Autostart");
        }

        if (!dir.exists() || !dir.isDirectory()) {
            dir = new File(UsrShareKdeDir, "Autostart");
        }

        if (!dir.exists() || !dir.isDirectory()) {
            // there doesn't seem to be a KDE Autostart directory
            log.write("no private or public autostart directory");
        }
        else {
            autostartDirName = dir.getPath();
            log.write("autostart dir: " + autostartDirName);
        }

        return autostartDirName;
    }


    /**
     * Adds a menu item to the Gnome menu system.
     * @param scriptFilename The name of the launch script
     * @param useConsole If true, then use a console
     * @returns true if the menu was successfully created; otherwise, false
     */
    public boolean createGnomeMenu(String scriptFilename, boolean useConsole)
    {
        boolean success = false;

        String subdirName;
        String kdeMenuName;

        if (gnomeMenusInstalled()) {
            kdeMenuName = getKdeMenuName(longName, shortName);

            if (kdeMenuName != null && kdeMenuName.length() > 0) {
                // Gnome entries use the same space-free file name as KDE ones. No cache rebuild
                // follows for Gnome.
                deleteGnomeMenu(submenu, kdeMenuName);     // blow away old one
            }

            String menuDirName = getGnomeMenuDir();
            subdirName = submenu;

            success = createDesktopMenu(menuDirName, subdirName, scriptFilename, useConsole);
        }

        return success;
    }


    public void deleteGnomeMenu(String subdirName, String kdeMenuName)
    {
        if (gnomeMenusInstalled()) {
            String menuDirName = getGnomeMenuDir();
            File menuDir = new File(getSubmenuDir(menuDirName, subdirName));
            File menuFile = new File(menuDir, kdeMenuName + MenuExtension);

            if (menuFile.exists()) {
                menuFile.delete();
                log.write("deleted " + menuFile.getPath());
            }
        }
    }


    /**
     * Returns null if no directory has been created since construction.
     */
    public List getCreatedDirs()
    {
        return createdDirs;
    }


    private final boolean createDesktopMenu(String desktopMenuDir, String subdirName, String scriptFilename, boolean useConsole)
    {
        boolean success = false;

        File dir = createDesktopAppDir(desktopMenuDir, subdirName);

        if (dir != null) {
            String menuName = getMenuName(longName, shortName);
            // The displayed Name keeps its spaces but the file name drops them. For example "My
            // App" gives MyApp.desktop with Name=My App.
            String menuFilename = getKdeMenuName(longName, shortName) + MenuExtension;
            File menuFile = new File(dir, menuFilename);

            log.write("creating desktop menu in " + menuFile.getPath());

            success = createMenuFile(menuFile, menuName, scriptFilename, useConsole);
        }

        return success;
    }


    private final File createDesktopAppDir(String desktopMenuDir, String subdirName)
    {
        File dir = null;

        if (desktopMenuDir != null && desktopMenuDir.length() > 0) {
            dir = new File(desktopMenuDir);

            // The top menu directory must already exist; only the submenu folders below it are
            // created.
            if (dir.exists() && dir.isDirectory()) {
                File subdir = new File(getSubmenuDir(desktopMenuDir, subdirName));
                createSubfolders(subdir);

                if (subdir.exists()) {
                    dir = subdir;
                }
                else {
                    String errorMessage = "Unable to create subdirectory" + subdir.getPath();
                    log.write(errorMessage);
                    dir = null;
                }
            }
            else {
                dir = null;
            }
        }

        return dir;
    }


    private final boolean createMenuFile(File menuFile, String menuName, String scriptFilename, boolean useConsole)
    {
        boolean success = false;

        try {
            FileOutputStream menuFileStream = new FileOutputStream(menuFile);
            PrintWriter menuWriter = new PrintWriter(menuFileStream);

            String execCommand = scriptFilename;
            // Paths with spaces are quoted unless they already begin or end with a quote. For
            // example /opt/my app/run becomes "/opt/my app/run".
            if (execCommand.indexOf(Space) != -1 && !execCommand.startsWith(Quote) && !execCommand.endsWith(Quote)) {
                execCommand = Quote + execCommand + '"';
            }

            menuWriter.println("# Menu Config File");
            menuWriter.println("[Desktop Entry]");
            menuWriter.println("Name=" + menuName);
            menuWriter.println("Exec=" + execCommand);
            menuWriter.println("Icon=" + iconFilename);
            menuWriter.println("Type=Application");

            // Run in a terminal if we're supposed to use the console
            if (useConsole) {
                // Terminal=1 makes the desktop open the script in a terminal window.
                menuWriter.println("Terminal=1");
                menuWriter.println("TerminalOptions=");
            }
            else {
                menuWriter.println("Terminal=0");
            }

            menuWriter.println("Name[]=" + menuName);

            menuWriter.close();
            menuFileStream.close();

            success = true;
        }
        catch (Exception e) {
            log.write("Unable to create desktop menu");
            rememberError("Unable to create desktop menu", e);
        }

        return success;
    }


    private final boolean writeLaunchScript(File scriptFile, String resultCommand, String echoText)
    {
        boolean success = true;

        try {
            FileOutputStream scriptStream = new FileOutputStream(scriptFile);
            PrintWriter scriptWriter = new PrintWriter(scriptStream);

            String shellCmd = getShellCommand();
            // With none of the known shells present, the script is written without a #! line.
            if (shellCmd != null) {
                scriptWriter.println(shellCmd);
                log.write("added shell command " + shellCmd);
            }

            if (echoText != null && echoText.length() > 0) {
                scriptWriter.println("echo " + echoText);
            }

            // Raise the soft limit on file descriptors everywhere except Linux
            if (OS.isMacOsX() || !OS.isLinux()) {
                scriptWriter.println("ulimit -S -n 2000");
            }

            // code to cd the directory
            if (installDir.equals(workingDir)) {
                scriptWriter.println("dir=\"${0%/*}\"");
                scriptWriter.println("cd \"$dir\"");
            }
            else {
                // With a distinct working dir, that fixed path is written into the script instead.
                scriptWriter.println("dir=\"" + workingDir + "\"");
                scriptWriter.println("cd \"$dir\"");
            }

            scriptWriter.println(resultCommand);

            scriptWriter.close();
            scriptStream.close();

            log.write("script created");

            // 0754 gives the owner rwx, the group r-x and others r-- only.
            UnixCommands.chmod("0754", scriptFile.getPath());
            log.write("script made executable");
        }
        catch (Exception e) {
            success = false;
            log.write("Unable to create script");
            rememberError("Unable to create script", e);
        }

        return success;
    }


    private final String getShellCommand()
    {
        String result = null;

        if (OS.isSolaris()) {
            // Solaris prefers /bin/ksh. Otherwise the first existing one of /bin/sh, /bin/bash,
            // /usr/bin/bash and /usr/bin/sh is used.
            File solarisKsh = new File("/bin", "ksh");
            if (solarisKsh.exists()) {
                result = "#!" + solarisKsh.getPath();
            }
        }

        if (result == null) {
            File binSh = new File("/bin", "sh");
            if (binSh.exists()) {
                result = "#!" + binSh.getPath();
            }
        }

        if (result == null) {
            File binBash = new File("/bin", "bash");
            if (binBash.exists()) {
                result = "#!" + binBash.getPath();
            }
        }

        if (result == null) {
            File usrBinBash = new File("/usr/bin", "bash");
            if (usrBinBash.exists()) {
                result = "#!" + usrBinBash.getPath();
            }
        }

        if (result == null) {
            File usrBinSh = new File("/usr/bin", "sh");
            if (usrBinSh.exists()) {
                result = "#!" + usrBinSh.getPath();
            }
        }

        return result;
    }


    private final String getLaunchScriptDir(String dirname)
    {
        String scriptDirectory = dirname;

        // override directory if requested
        if (launchDirName != null && launchDirName.length() > 0) {
            File dir = new File(launchDirName);
            // The override is used only if it already exists as a directory; otherwise the given
            // dir is returned.
            if (dir.exists() && dir.isDirectory()) {
                scriptDirectory = launchDirName;
            }
        }

        return scriptDirectory;
    }


    private final String makeFileExecutable(String pathname, String filename)
    {
        String scriptFilename = filename;

        File menuFile = new File(pathname, scriptFilename);

        if (menuFile.exists()) {
            // A bare name such as "app" becomes "./app", because the shell would otherwise look it
            // up on PATH. Names starting with "./", "../" or "/" are kept, as is any name whose
            // file is not found.
            if (!scriptFilename.startsWith(BlankString + '.' + File.separator) &&
                !scriptFilename.startsWith(BlankString + ".." + File.separator) &&
                !scriptFilename.startsWith(File.separator)) {

                scriptFilename = BlankString + '.' + File.separator + scriptFilename;
            }

            UnixCommands.chmod("0754", menuFile.getPath());
        }

        return scriptFilename;
    }


    /**
     * Creates the directories in this abstract pathname including any
     * necessary but nonexistent parent directories.
     */
    private final void createSubfolders(File menuDir)
    {
        MakeDirs makeDirs = new MakeDirs();
        makeDirs.mkdirs(menuDir);

        List dirs = makeDirs.getCreatedDirs();

        if (dirs == null || dirs.isEmpty()) {
            log.write("no newly created subdirectories");
        }
        else {
            if (createdDirs == null) {
                createdDirs = new Vector();
            }

            for (int i = 0; i < dirs.size(); i++) {
                // MakeDirs must report directory names as Strings, or this cast fails.
                String dirname = (String)dirs.get(i);
                createdDirs.add(dirname);
                log.write("created dir: " + dirname);
            }
        }
    }


    private final void runCommand(String[] commands) throws Exception
    {
        Exec.runCommand(commands);
    }


    //------------------------- Debugging and error logging -------------------------
    private final void debug(String s)
    {
    }


    /**
     * Returns every field to its empty default; created directories are forgotten.
     */
    private final void initFields()
    {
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


    public UnixMenu()
    {
        initFields();
    }


    /**
     * @param theLog The log to write to
     */
    public UnixMenu(Log theLog)
    {
        this();
        log = theLog;
    }

}
