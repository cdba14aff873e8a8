package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.io.MakeDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

/**
 * Add or delete entries in the Start menu, Startup menu, or desktop.
 *
 */
public class WindowsMenus extends WindowsCmdFile implements WindowsConstants {

    private static final String EmptyString = "";
    private static final String Space = " ";
    private static final String Quote = "\"";
    /**
     * Shared by every instance and by the static helpers. Each constructor overwrites it, so the
     * most recently constructed instance decides where all messages go.
     */
    private static Log menuLog;
    /**
     * Stays null until a subfolder is actually created. After that it collects every directory
     * made by any add call on this instance, each listed once.
     */
    private List createdDirs;

    /**
     * Get the executable equivalent of a typical java commandLine.  Does not expect javaCommandPrefix to
     * be null.  The javaCommandPrefix may be "jre" or "java," which will be used as a prefix for and/or
     * converted to "jrew" or "javaw."
     *
     * @param dir The directory from which the command should be run.
     * @param useJavaCommandPrefix Do we want to use the javaCommandPrefix?
     * @param javaCommandPrefix The path to the preferred or bundled JRE.
     * @param commandFile The class name or jar.
     * @return The program part of the command.
     */
    public static String getExecutable(String dir, boolean useJavaCommandPrefix, String javaCommandPrefix, String commandFile) {
        // Delegates with the console flag off, so a leading "jre " or "java " in the prefix
        // becomes "jrew " or "javaw ".
        return getExecutable(dir, useJavaCommandPrefix, false, javaCommandPrefix, commandFile);
    }

    /**
     * Get the executable equivalent of a typical java commandLine.  Does not expect javaCommandPrefix to
     * be null.  The javaCommandPrefix may be "jre" or "java," which will be adjusted to "jrew" or "javaw"
     * as needed.
     *
     * @param dir The directory from which the command should be run.
     * @param useJavaCommandPrefix Do we want to use the javaCommandPrefix?
     * @param useJavaConsole Do we want to use a console or not?
     * @param javaCommandPrefix The path to the preferred or bundled JRE.
     * @param commandFile The class name or jar.
     * @return The program part of the command.
     */
    public static String getExecutable(String dir, boolean useJavaCommandPrefix, boolean useJavaConsole, String javaCommandPrefix, String commandFile) {
        // Returns only the program part of the final command, or null when there is no command
        // program. The prefix is pasted directly before commandFile, so it must end with its own
        // separator, such as "java -jar ". Example with the prefix off, if JRE.adjustJreClasspath
        // leaves the string as is: "\"C:\Program Files\App\app.exe\" -x" gives C:\Program
        // Files\App\app.exe, and "app.exe -x" gives app.exe.
        log("starting to get executable");
        log("dir: " + dir);
        log("useJavaCommandPrefix: " + useJavaCommandPrefix);
        log("useJavaConsole: " + useJavaConsole);
        log("javaCommandPrefix: " + javaCommandPrefix);
        log("executableFile: " + commandFile);
        String exec = null;
        if (getCommandProgram() != null) {
            if (useJavaCommandPrefix) {

                // Use the "javaw" or "jrew" version instead.
                if (!useJavaConsole) {
                    // The match is case-sensitive and needs the trailing space, so a prefix such
                    // as "java.exe " or a quoted path is left unchanged. This rewrite must stay
                    // identical to the one in getArguments, or the program and argument halves
                    // would be split from different strings.
                    if (javaCommandPrefix.startsWith("jre ")) {
                        javaCommandPrefix = "jrew " + javaCommandPrefix.substring("jre ".length());
                    } else if (javaCommandPrefix.startsWith("java ")) {
                        javaCommandPrefix = "javaw " + javaCommandPrefix.substring("java ".length());
                    }
                }
                commandFile = javaCommandPrefix + commandFile;
                log("updated executableFile: " + commandFile);
            }

            // Runs whether or not the prefix was added, and before splitting, so the split sees
            // the adjusted command.
            commandFile = JRE.adjustJreClasspath(commandFile, dir, false);
            log("executableFile after adjusting jre: " + commandFile);

            // strip the arguments, and return only the program
            if (commandFile.startsWith(Quote)) {
                log("executable file starts with a quote");

                // quoted string, find the closing quote
                int quoteIndex = commandFile.indexOf(Quote, 1);
                if (quoteIndex >= 0) {
                    exec = commandFile.substring(1, quoteIndex).trim();

                    log("executableFile after quotes removed: " + commandFile);
                } else {
                    log("executable file does not end with a quote");

                    // no ending, use the first space to separate
                    int index = commandFile.indexOf(Space);
                    if (index > 0) {
                        exec = commandFile.substring(0, index).trim();

                        log("executableFile after space removed: " + commandFile);

                    } else {
                        exec = commandFile.trim();
                    }
                }
            } else {
                // Because the test is index > 0, a command that starts with a space is not split;
                // the whole trimmed string is returned.
                int index = commandFile.indexOf(Space);
                if (index > 0) {
                    exec = commandFile.substring(0, index).trim();

                    log("executableFile after space removed: " + commandFile);

                } else {
                    exec = commandFile.trim();
                }
            }
        }
        log("final executableFile: " + commandFile);
        return exec;
    }

    /**
     * Get the executable arguments equivalent of a typical java command.  Does not expect javaCommandPrefix
     * to be null.  The javaCommandPrefix may be "jre" or "java," which will be adjusted to "jrew" or "javaw"
     * as needed.
     *
     * @param dir The directory from which the command should be run.
     * @param useJavaCommandPrefix Do we want to use the javaCommandPrefix?
     * @param javaCommandPrefix The path to the preferred or bundled JRE.
     * @param commandFile The class name or jar.
     * @param commandLineArguments The command line arguments.
     * @return The arguments from the command.
     */
    public static String getArguments(String dir, boolean useJavaCommandPrefix, String javaCommandPrefix,
                                      String commandFile, String commandLineArguments) {
        // Delegates with the console flag off.
        return getArguments(dir, useJavaCommandPrefix, false, javaCommandPrefix, commandFile, commandLineArguments);
    }

    /**
     * Get the executable arguments equivalent of a typical java command.  Does not expect javaCommandPrefix
     * to be null.  The javaCommandPrefix may be "jre" or "java," which will be adjusted to "jrew" or "javaw"
     * as needed.
     *
     * @param dir The directory from which the command should be run.
     * @param useJavaCommandPrefix Do we want to use the javaCommandPrefix?
     * @param useJavaConsole Do we want to use a console or not?
     * @param javaCommandPrefix The path to the preferred or bundled JRE.
     * @param commandFile The class name or jar.
     * @param commandLineArguments The command line arguments.
     * @return The arguments from the command, or <em>null</em> if there is no command program.
     */
    public static String getArguments(String dir, boolean useJavaCommandPrefix, boolean useJavaConsole, String javaCommandPrefix,
                                      String commandFile, String commandLineArguments) {
        // Returns the text after the program in the final command, joined with
        // commandLineArguments, or null when there is no command program. commandLineArguments
        // should not be null, since concatenation would add the word "null". Example:
        // "\"C:\Program Files\App\app.exe\" -x" with "-y" gives "-x -y", and "app.exe" with ""
        // gives "".
        log("starting to get arguments");
        log("dir: " + dir);
        log("useJavaCommandPrefix: " + useJavaCommandPrefix);
        log("useJavaConsole: " + useJavaConsole);
        log("javaCommandPrefix: " + javaCommandPrefix);
        log("executableFile: " + commandFile);
        log("commandLineArguments: " + commandLineArguments);

        if (getCommandProgram() == null) {
            log("unable to get command program");
            return null;
        }

        // Same prefix rewrite as getExecutable. Both must treat the prefix alike so their split
        // points match.
        if (useJavaCommandPrefix) {

            // Use the "javaw" or "jrew" version instead.
            if (!useJavaConsole) {
                if (javaCommandPrefix.startsWith("jre ")) {
                    javaCommandPrefix = "jrew " + javaCommandPrefix.substring("jre ".length());
                } else if (javaCommandPrefix.startsWith("java ")) {
                    javaCommandPrefix = "javaw " + javaCommandPrefix.substring("java ".length());
                }
                log("new javaCommandPrefix: " + javaCommandPrefix);
            }
            commandFile = javaCommandPrefix + commandFile;
            log("new executableFile: " + commandFile);
        }

        String newCmdFile = JRE.adjustJreClasspath(commandFile, dir, false);
        log("executableFile after JRE adjusted: " + newCmdFile);
        commandFile = newCmdFile;

        // split the program from its extra arguments
        String args = "";
        if (commandFile.startsWith(Quote)) {

            // quoted string, find the closing quote
            int quoteIndex = commandFile.indexOf(Quote, 1);
            // Without a closing quote nothing is split off, so args stays empty and only
            // commandLineArguments is returned.
            if (quoteIndex >= 0) {
                // Keeps the space after the closing quote; the trim below removes it.
                args = commandFile.substring(quoteIndex + 1);
                commandFile = commandFile.substring(1, quoteIndex);
            }
        } else {
            int index = commandFile.indexOf(Space);
            if (index > 0) {
                // Starts at the space itself, which the trim below removes. A leading space (index
                // 0) disables the split.
                args = commandFile.substring(index);
                commandFile = commandFile.substring(0, index);
            }
        }

        log("extraArgs: " + args);
        log("executableFile after extra args removed: " + commandFile);

        // When either part is empty the separator ends up at an edge and trim removes it, so two
        // empty parts give "".
        String commandArguments = args + ' ' + commandLineArguments;
        commandArguments = commandArguments.trim();
        log("arguments: " + commandArguments);

        return commandArguments;
    }

    /**
     * Adds a programs menu item for the current user.
     *
     * @param subfolder The subfolder name or <em>null</em>.
     * @param name The name of the menu item.
     * @param workingDirectory the working directory path.
     * @param executableFile The executable file for the shortcut.
     * @param commandLineArguments The command line arguments.
     * @param description The description of the menu item.
     * @param iconFile The icon file.
     *
     * @return true if successful.
     */
    public boolean addMenuItem(String subfolder, String name, String workingDirectory, String executableFile, String commandLineArguments, String description, String iconFile) {
        // No Java prefix. The executable is taken as given and later joined to the working
        // directory.
        return addMenuItem(subfolder, name, workingDirectory, false, false, EmptyString, executableFile, commandLineArguments, description, iconFile);
    }
        
    /**
     * Adds a programs menu item for the current user.
     *
     * @param subfolder The subfolder name or <em>null</em>.
     * @param name The name of the menu item.
     * @param workingDirectory the working directory path.
     * @param useJavaCommandPrefix Should we add the javaCommandPrefix?
     * @param javaCommandPrefix The path to the preferred or bundled JRE to use as a command prefix.
     * @param executableFile The executable file for the shortcut.
     * @param commandLineArguments The command line arguments.
     * @param description The description of the menu item.
     * @param iconFile The icon file.
     *
     * @return true if successful.
     */
    public boolean addMenuItem(String subfolder, String name, String workingDirectory, boolean useJavaCommandPrefix, String javaCommandPrefix, String executableFile, String commandLineArguments, String description, String iconFile) {
        return addMenuItem(subfolder, name, workingDirectory, useJavaCommandPrefix, false, javaCommandPrefix, executableFile, commandLineArguments, description, iconFile, "currentUser");
    }
        
    /**
     * Adds a programs menu item for the current user.
     *
     * @param subfolder The subfolder name or <em>null</em>.
     * @param name The name of the menu item.
     * @param workingDirectory the working directory path.
     * @param useJavaCommandPrefix Should we add the javaCommandPrefix?
     * @param useJavaConsole Do we want to use a console or not?
     * @param javaCommandPrefix The path to the preferred or bundled JRE to use as a command prefix.
     * @param executableFile The executable file for the shortcut.
     * @param commandLineArguments The command line arguments.
     * @param description The description of the menu item.
     * @param iconFile The icon file.
     *
     * @return true if successful.
     */
    public boolean addMenuItem(String subfolder, String name, String workingDirectory, boolean useJavaCommandPrefix, boolean useJavaConsole, String javaCommandPrefix, String executableFile, String commandLineArguments, String description, String iconFile) {
        return addMenuItem(subfolder, name, workingDirectory, useJavaCommandPrefix, useJavaConsole, javaCommandPrefix, executableFile, commandLineArguments, description, iconFile, "currentUser");
    }

    /**
     * Adds a programs menu item for the specified user.
     *
     * @param subfolder The subfolder name or <em>null</em>.
     * @param name The name of the menu item.
     * @param workingDirectory the working directory path.
     * @param useJavaCommandPrefix Should we add the javaCommandPrefix?
     * @param useJavaConsole Do we want to use a console or not?
     * @param javaCommandPrefix The path to the preferred or bundled JRE to use as a command prefix.
     * @param executableFile The executable file for the shortcut.
     * @param commandLineArguments The command line arguments.
     * @param description The description of the menu item.
     * @param iconFile The icon file.
     * @param user The user can be "allUsers" or "currentUser".
     *
     * @return true if successful.
     */
    public boolean addMenuItem(String subfolder, String name, String workingDirectory, boolean useJavaCommandPrefix, boolean useJavaConsole, String javaCommandPrefix, String executableFile, String commandLineArguments, String description, String iconFile, String user) {
        return addShortcutItem("programsMenu", "addProgramsMenu", "specmenu", subfolder, name, workingDirectory, useJavaCommandPrefix, useJavaConsole, javaCommandPrefix, executableFile, commandLineArguments, description, iconFile, user);
    }

    /**
     * Removes a menu item for the current user.
     *
     * @param subfolder The subfolder name or <em>null</em>.
     * @param name The name of the menu item.
     *
     * @return true if the command was run.
     */
    public boolean deleteMenuItem(String subfolder, String name) {
        return deleteMenuItem(subfolder, name, "currentUser");
    }

    /**
     * Removes a menu item for the specified user.
     *
     * @param subfolder The subfolder name or <em>null</em>.
     * @param name The name of the menu item.
     * @param user The user can be "allUsers" or "currentUser".
     *
     * @return true if the command was run.
     */
    public boolean deleteMenuItem(String subfolder, String name, String user) {
        // Must use the same mode and subfolder as the add call, because the command program is
        // given only the subfolder, name and user.
        return deleteShortcutItem("programsMenu", "deleteProgramsMenu", "specmenu", subfolder, name, user);
    }

    /**
     * Adds an item to the startup menu for the current user.
     *
     * @param name The name of the menu item.
     * @param workingDirectory the working directory path.
     * @param executableFile The executable file for the shortcut.
     * @param commandLineArguments The command line arguments.
     * @param description The description of the menu item.
     * @param iconFile The icon file.
     *
     * @return true if successful.
     */
    public boolean addStartupMenuItem(String name, String workingDirectory, String executableFile, String commandLineArguments, String description, String iconFile) {
        return addStartupMenuItem(name, workingDirectory, false, EmptyString, executableFile, commandLineArguments, description, iconFile);
    }
        
    /**
     * Adds an item to the startup menu for the current user.
     *
     * @param name The name of the menu item.
     * @param workingDirectory the working directory path.
     * @param useJavaCommandPrefix Should we add the javaCommandPrefix?
     * @param javaCommandPrefix The path to the preferred or bundled JRE to use as a command prefix.
     * @param executableFile The executable file for the shortcut.
     * @param commandLineArguments The command line arguments.
     * @param description The description of the menu item.
     * @param iconFile The icon file.
     *
     * @return true if successful.
     */
    public boolean addStartupMenuItem(String name, String workingDirectory, boolean useJavaCommandPrefix, String javaCommandPrefix, String executableFile, String commandLineArguments, String description, String iconFile) {
        return addStartupMenuItem(name, workingDirectory, useJavaCommandPrefix, false, javaCommandPrefix, executableFile, commandLineArguments, description, iconFile);
    }
        
    /**
     * Adds an item to the startup menu for the current user.
     *
     * @param name The name of the menu item.
     * @param workingDirectory the working directory path.
     * @param useJavaCommandPrefix Should we add the javaCommandPrefix?
     * @param useJavaConsole Do we want to use a console or not?
     * @param javaCommandPrefix The path to the preferred or bundled JRE to use as a command prefix.
     * @param executableFile The executable file for the shortcut.
     * @param commandLineArguments The command line arguments.
     * @param description The description of the menu item.
     * @param iconFile The icon file.
     *
     * @return true if successful.
     */
    public boolean addStartupMenuItem(String name, String workingDirectory, boolean useJavaCommandPrefix, boolean useJavaConsole, String javaCommandPrefix, String executableFile, String commandLineArguments, String description, String iconFile) {
        return addStartupMenuItem(name, workingDirectory, useJavaCommandPrefix, useJavaConsole, javaCommandPrefix, executableFile, commandLineArguments, description, iconFile, "currentUser");
    }

    /**
     * Adds an item to the startup menu for the specified user.
     *
     * @param name The name of the menu item.
     * @param workingDirectory the working directory path.
     * @param useJavaCommandPrefix Should we add the javaCommandPrefix?
     * @param useJavaConsole Do we want to use a console or not?
     * @param javaCommandPrefix The path to the preferred or bundled JRE to use as a command prefix.
     * @param executableFile The executable file for the shortcut.
     * @param commandLineArguments The command line arguments.
     * @param description The description of the menu item.
     * @param iconFile The icon file.
     * @param user The user can be "allUsers" or "currentUser".
     *
     * @return true if successful.
     */
    public boolean addStartupMenuItem(String name, String workingDirectory, boolean useJavaCommandPrefix, boolean useJavaConsole, String javaCommandPrefix, String executableFile, String commandLineArguments, String description, String iconFile, String user) {
        // Startup items never go into a subfolder. The empty subfolder also skips folder creation.
        return addShortcutItem("startupMenu", "addStartupMenu", "specmenu", EmptyString, name, workingDirectory, useJavaCommandPrefix, useJavaConsole, javaCommandPrefix, executableFile, commandLineArguments, description, iconFile, user);
    }

    /**
     * Removes a startup menu item for the current user.
     *
     * @param name The name of the program or <em>null</em>.
     *
     * @return true if the command was run.
     */
    public boolean deleteStartupMenuItem(String name) {
        return deleteStartupMenuItem(name, "currentUser");
    }

    /**
     * Removes a startup menu item for the specified user.
     *
     * @param name The name of the program or <em>null</em>.
     * @param user The user can be "allUsers" or "currentUser".
     *
     * @return true if the command was run.
     */
    public boolean deleteStartupMenuItem(String name, String user) {
        return deleteShortcutItem("startupMenu", "deleteStartupMenu", "specmenu", EmptyString, name, user);
    }

    /**
     * Adds a shortcut to the desktop for the current user.
     *
     * @param name The name of the shortcut.
     * @param subfolder The subfolder name or <em>null</em>.
     * @param workingDirectory the working directory path.
     * @param executableFile The executable file for the shortcut.
     * @param commandLineArguments The command line arguments.
     * @param description The description of the shortcut.
     * @param iconFile The icon file.
     *
     * @return true if successful.
     */
    public boolean addDesktopShortcut(String name, String subfolder, String workingDirectory, String executableFile, String commandLineArguments, String description, String iconFile) {
        // This overload takes name before subfolder, unlike the programs menu overloads.
        return addDesktopShortcut(name, subfolder, workingDirectory, false, EmptyString, executableFile, commandLineArguments, description, iconFile);
    }
        
    /**
     * Adds a shortcut to the desktop for the current user.
     *
     * @param name The name of the shortcut.
     * @param subfolder The subfolder name or <em>null</em>.
     * @param workingDirectory the working directory path.
     * @param useJavaCommandPrefix Should we add the javaCommandPrefix?
     * @param javaCommandPrefix The path to the preferred or bundled JRE to use as a command prefix.
     * @param executableFile The executable file for the shortcut.
     * @param commandLineArguments The command line arguments.
     * @param description The description of the shortcut.
     * @param iconFile The icon file.
     *
     * @return true if successful.
     */
    public boolean addDesktopShortcut(String name, String subfolder, String workingDirectory, boolean useJavaCommandPrefix, String javaCommandPrefix, String executableFile, String commandLineArguments, String description, String iconFile) {
        return addShortcutItem("desktop", "addDesktop", "specdesktop", subfolder, name, workingDirectory, useJavaCommandPrefix, false, javaCommandPrefix, executableFile, commandLineArguments, description, iconFile, "currentUser");
    }
        
    /**
     * Adds a shortcut to the desktop for the current user.
     *
     * @param name The name of the shortcut.
     * @param subfolder The subfolder name or <em>null</em>.
     * @param workingDirectory the working directory path.
     * @param useJavaCommandPrefix Should we add the javaCommandPrefix?
     * @param useJavaConsole Do we want to use a console or not?
     * @param javaCommandPrefix The path to the preferred or bundled JRE to use as a command prefix.
     * @param executableFile The executable file for the shortcut.
     * @param commandLineArguments The command line arguments.
     * @param description The description of the shortcut.
     * @param iconFile The icon file.
     *
     * @return true if successful.
     */
    public boolean addDesktopShortcut(String name, String subfolder, String workingDirectory, boolean useJavaCommandPrefix, boolean useJavaConsole, String javaCommandPrefix, String executableFile, String commandLineArguments, String description, String iconFile) {
        return addShortcutItem("desktop", "addDesktop", "specdesktop", subfolder, name, workingDirectory, useJavaCommandPrefix, useJavaConsole, javaCommandPrefix, executableFile, commandLineArguments, description, iconFile, "currentUser");
    }

    /**
     * Adds a shortcut to the desktop for the specified user.
     *
     * @param name The name of the shortcut.
     * @param subfolder The subfolder name or <em>null</em>.
     * @param workingDirectory the working directory path.
     * @param useJavaCommandPrefix Should we add the javaCommandPrefix?
     * @param useJavaConsole Do we want to use a console or not?
     * @param javaCommandPrefix The path to the preferred or bundled JRE to use as a command prefix.
     * @param executableFile The executable file for the shortcut.
     * @param commandLineArguments The command line arguments.
     * @param description The description of the shortcut.
     * @param iconFile The icon file.
     * @param user The user can be "allUsers" or "currentUser".
     *
     * @return true if successful.
     */
    public boolean addDesktopShortcut(String name, String subfolder, String workingDirectory, boolean useJavaCommandPrefix, boolean useJavaConsole, String javaCommandPrefix, String executableFile, String commandLineArguments, String description, String iconFile, String user) {
        return addShortcutItem("desktop", "addDesktop", "specdesktop", subfolder, name, workingDirectory, useJavaCommandPrefix, useJavaConsole, javaCommandPrefix, executableFile, commandLineArguments, description, iconFile, user);
    }

    /**
     * Removes a desktop shortcut for the current user.
     *
     * @param subfolder The subfolder name or <em>null</em>.
     * @param name The name of the shortcut.
     *
     * @return true if the command was run.
     */
    public boolean deleteDesktopShortcut(String subfolder, String name) {
        // The parameters arrive as (subfolder, name), but the three-argument overload takes (name,
        // subfolder). The order used here matches that overload.
        return deleteDesktopShortcut(name, subfolder, "currentUser");
    }

    /**
     * Removes a desktop shortcut for the specified user.
     *
     * @param name The name of the shortcut.
     * @param subfolder The subfolder name or <em>null</em>.
     * @param user The user can be "allUsers" or "currentUser".
     *
     * @return true if the command was run.
     */
    public boolean deleteDesktopShortcut(String name, String subfolder, String user) {
        return deleteShortcutItem("desktop", "deleteDesktop", "specdesktop", subfolder, name, user);
    }

    /**
     * List of created dirs.
     *
     * @see MakeDirs
     */
    public List getCreatedDirs() {
        // Null until a subfolder has been created. The list itself is returned, so callers see
        // directories added by later calls.
        return createdDirs;
    }

    /**
     * Writes the shortcut specification to a temp file and runs the command program with it.
     *
     * @param commandName The command program's mode, such as "programsMenu" or "desktop".
     * @param addMenuCommand The command entry such as "addProgramsMenu".
     * @param cmdFilePrefix The name used for the temp command file.
     * @param subfolder The subfolder such as Games.
     * @param name The name of the shortcut.
     * @param workingDirectory the working directory
     * @param useJavaCommandPrefix Should we add the javaCommandPrefix?
     * @param useJavaConsole Do we want to use a console or not?
     * @param javaCommandPrefix The path to the preferred or bundled JRE to use as a command prefix.
     * @param executableFile The execFile of the program.
     * @param commandLineArguments The arguments for the exec file.
     * @param description The description of the menu item.
     * @param iconFile The icon file.
     * @param user The user can be "allUsers" or "currentUser".
     *
     * @return true if the command was run.
     */
    private final boolean addShortcutItem(String commandName, String addMenuCommand, String cmdFilePrefix,
                                          String subfolder, String name, String workingDirectory, boolean useJavaCommandPrefix,
                                          boolean useJavaConsole, String javaCommandPrefix, String executableFile,
                                          String commandLineArguments, String description, String iconFile, String user) {
        // Returns false without writing anything when there is no command program or the resolved
        // executable does not exist. true means only that the command program call returned
        // without an exception. Nothing is read back to confirm that the shortcut exists.
        boolean success = false;

        if (getCommandProgram() != null) {

            // these are unmodified input strings
            String origExecFile = executableFile;

            log("execFile before getExecutable " + executableFile);
            executableFile = getExecutable(workingDirectory, useJavaCommandPrefix, useJavaConsole, javaCommandPrefix, executableFile);
            log("execFile after getExecutable " + executableFile);

            log("cmdLineArgs before getArguments " + commandLineArguments);
            // Uses the overload without a console flag, so the arguments are worked out as for a
            // windowless launch.
            commandLineArguments = getArguments(workingDirectory, useJavaCommandPrefix, javaCommandPrefix, origExecFile, commandLineArguments);
            log("cmdLineArgs after getArguments " + commandLineArguments);

            String dir;

            // java commands are not prefixed with the working directory
            boolean jreLauncher = executableFile.equals("jre") || executableFile.equals("jrew");
            if (!useJavaCommandPrefix && !jreLauncher) {

                dir = workingDirectory;
                log("dir before adding to execFile " + dir);
                if (dir != null && dir.length() > 0) {
                    // On Windows, dir "C:\App" and "run.exe" give "C:\App\run.exe".
                    executableFile = new File(dir, executableFile).getPath();
                } else {
                    // Without a directory the name stays relative.
                    executableFile = new File(executableFile).getPath();
                }
                log("execFile after adding dir " + executableFile);
            }

            // Checked before any folder or temp file is created, so a missing executable leaves
            // nothing behind.
            File execFileCheck = new File(executableFile);
            if (!jreLauncher && !execFileCheck.exists()) {
                success = false;
                WindowsUtils.rememberError("No executable file for menu");
                return success;  // QUIT --------------------------------------
            }

            try {
                // be sure there's a string
                String subfldr = subfolder;
                // A null subfolder becomes an empty line in the file and skips folder creation.
                if (subfldr == null) {
                    subfldr = EmptyString;
                }

                // Tracks the newly created subfolders.
                createSubfolders(addMenuCommand, subfldr.replace('/', File.separatorChar));

                String filename = WindowsUtils.tempFilename(cmdFilePrefix);
                File tmpFile = new File(filename);
                FileOutputStream output = new FileOutputStream(tmpFile);
                PrintWriter writer = new PrintWriter(output);

                // The command program reads these nine lines by position, so their order must not
                // change. println writes a null value as the text "null".
                writer.println(addMenuCommand);
                writer.println(subfldr);
                writer.println(name);
                writer.println(executableFile);
                writer.println(commandLineArguments);
                writer.println(workingDirectory);
                writer.println(description);
                writer.println(iconFile);
                writer.println(user);

                // Closed before the command runs so the content is on disk when the program reads
                // it.
                writer.close();
                output.close();

                String program = getCommandProgramFilename();
                if (program != null && program.length() > 0) {
                    // The temp path is quoted so a path containing spaces stays one argument.
                    String[] cmds = { program, commandName, '"' + filename + '"' };
                    WindowsUtils.runCommand(cmds);
                    success = true;
                } else {
                    success = false;
                    WindowsUtils.rememberError("Unable to create menu because WinCmds.exe not found.");
                }

                // If not logging, then delete the file.
                // If logging, then keep the file.
                if (!WindowsUtils.getLogging()) {
                    tmpFile.delete();
                }
            } catch (Exception e) {
                WindowsUtils.rememberError("Unable to create menu", e);
            }
        }

        return success;
    }

    /**
     * Writes the specification for deleting a shortcut to a temp file and runs the command program with it.
     *
     * @param commandName The command program's mode, such as "programsMenu" or "desktop".
     * @param deleteCmd The delete command.
     * @param cmdFilePrefix The name used for the temp command file.
     * @param subfolder The subfolder.
     * @param name The name of the menu item.
     * @param user The user can be "allUsers" or "currentUser".
     *
     * @return true if the command was run.
     */
    private final boolean deleteShortcutItem(String commandName, String deleteCmd, String cmdFilePrefix,
                                             String subfolder, String name, String user) {
        // Same file protocol as addShortcutItem, but with four lines: command, subfolder, name and
        // user.
        boolean success = false;

        if (getCommandProgram() != null) {
            try {
                String filename = WindowsUtils.tempFilename(cmdFilePrefix);
                File tmpFile = new File(filename);
                FileOutputStream output = new FileOutputStream(tmpFile);
                PrintWriter writer = new PrintWriter(output);

                String subfld = subfolder;
                if (subfld == null) {
                    subfld = EmptyString;
                }
                // On Windows "Games/Tools" is written as "Games\Tools".
                subfld = subfld.replace('/', File.separatorChar);

                writer.println(deleteCmd);
                writer.println(subfld);
                writer.println(name);
                writer.println(user);

                writer.close();
                output.close();

                String program = getCommandProgramFilename();
                if (program != null && program.length() > 0) {
                    String[] cmds = { program, commandName, '"' + filename + '"' };
                    WindowsUtils.runCommand(cmds);
                    success = true;
                } else {
                    success = false;
                    WindowsUtils.rememberError("Unable to delete menu because WinCmds.exe not found.");
                }

                // If not logging, then delete the file.
                // If logging, then keep the file.
                if (!WindowsUtils.getLogging()) {
                    tmpFile.delete();
                }
            } catch (Exception e) {
                WindowsUtils.rememberError("Unable to delete menu", e);
            }
        }

        return success;
    }


    /**
     * Creates the subfolders under the menu, desktop or startup directory
     * and records the newly created ones.
     *
     * @param addCommand The add command, used to pick the base directory.
     * @param subfolder The subfolder path. This includes all the hierarchy.
     */
    private final void createSubfolders(String addCommand, String subfolder) {

        // Picks the base folder from the add command. An unknown command, or an empty base folder,
        // leaves the subfolder relative to this process's current directory. An empty subfolder
        // creates nothing.
        String dir = EmptyString;
        if (subfolder != null && subfolder.length() > 0) {
            log("creating subfolders for " + subfolder);
            if (addCommand.equals("addProgramsMenu")) {
                dir = WindowsDirs.getMenuDir();
            } else if (addCommand.equals("addDesktop")) {
                dir = WindowsDirs.getDesktopDir();
            } else if (addCommand.equals("addStartupMenu")) {
                dir = WindowsDirs.getStartupMenuDir();
            }

            File subdir;
            if (dir != null && dir.length() > 0) {
                subdir = new File(dir, subfolder);
                log(" in " + subdir.getPath());
            } else {
                subdir = new File(subfolder);
                log("addCommand unknown " + addCommand);
            }
            createSubfolders(subdir);
        } else {
            log("no subfolders for this menu item.");
        }
    }


    /**
     * Makes the subfolders.
     *
     * Gets the list of created dir entries.
     *
     * @see #getCreatedDirs()
     * @see MakeDirs
     */
    private final void createSubfolders(File subdir) {

        // A new MakeDirs for each call. The directories it reports are merged into createdDirs.
        MakeDirs makeDirs = new MakeDirs();
        makeDirs.mkdirs(subdir);
        List newDirList = makeDirs.getCreatedDirs();

        // Nothing new was created if the dir already existed.
        if (newDirList != null && !newDirList.isEmpty()) {

            log("created subfolders for " + subdir.getPath());

            // What did we add?
            if (createdDirs == null) {
                createdDirs = new Vector();
            }

            for (int i = 0; i < newDirList.size(); i++) {

                // Entries are cast to String, so MakeDirs must report path strings. The contains
                // check keeps each directory once when several items share a folder.
                String newDir = (String) newDirList.get(i);
                if (!createdDirs.contains(newDir)) {
                    createdDirs.add(newDir);
                    log("created dir: " + newDir);
                }
            }
        } else {
            log("no newly created subdirectories");
        }
    }


    private static final void log(String msg) {

        // Falls back to the general Windows log until a Log is passed to a constructor.
        if (menuLog == null) {
            WindowsUtils.log(msg);
        } else {
            menuLog.write(msg);
        }
    }


    private final void initialize() {
        // Only resets the created-directory list. The log is set by each constructor.
        createdDirs = null;
    }

    /**
     * A public constructor so we can be used with Class.forName.newInstance()
     */
    public WindowsMenus() {
        initialize();
        // Clears the shared log, so messages from every instance go to the general Windows log
        // again.
        menuLog = null;
    }

    public WindowsMenus(Log log) {
        initialize();
        // Replaces the shared log for all instances, not just this one.
        menuLog = log;
    }
}
