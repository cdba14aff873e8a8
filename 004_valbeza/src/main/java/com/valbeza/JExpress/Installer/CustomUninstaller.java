package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsConstants;
import com.valbeza.util.StringArray;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * This class lets a custom installer specify commands which
 * should be run by the uninstaller.
 * <p>
 * The commands are collected, then written to the command files in
 * [installDir]/JExpress/uninstaller/: general commands go to "uninstall",
 * Windows registry commands to "specreg" and menu commands to "specmenu".
 * Registry and menu commands are only written on Windows.
 * <p>
 * Directory paths in the general commands are stored as aliases:
 * the string [$JavaHomeDir] is stored in place of the active Java home,
 * [$AppDir] in place of the installation directory and [$UserHomeDir]
 * in place of the user's home directory.
 * <p>
 * Each general or registry command is written as a single line with its
 * fields separated by tabs, for example:
 * <p>
 * title<tab>[title]
 * <p>
 * customclasses<tab>[custom classes]
 * <p>
 * pathToCommand<tab>argument1<tab>argument2...<tab>argumentN
 * <p>
 * Menu commands are written one field per line: the command
 * ("deleteProgramsMenu" or "deleteDesktop"), followed by the
 * three fields given when the command was added.
 */
public class CustomUninstaller implements JExpressConstants, WindowsConstants, InstallPropertyNames {

    /**
     * Shared by all instances and set by initLog in each constructor call.
     */
    private static Log log;
    private final StringArray generalCommands;
    private final StringArray windowsCommands;
    private final StringArray menuCommands;
    private final String homeDir;
    private final String javaDir;
    /**
     * Null means no custom classes were set. saveCustomClasses does nothing while it is null.
     */
    private String customClasses;

    /**
     * Every step runs even after an earlier one fails, and the result is false if any step failed.
     * saveCustomClasses runs first, so the customclasses line is already in place before commands
     * are appended. The pending commands are always discarded afterwards, even on failure, so a
     * retry must add them again.
     */
    public boolean append(String instDir) {
        boolean success = true;
        log.write("appending commands");
        if (!saveCustomClasses(instDir)) {
            success = false;
        }
        if (!appendGeneralCommands(instDir, "uninstall")) {
            success = false;
        }
        if (!appendWindowsCommands(instDir)) {
            success = false;
        }
        if (!appendMenuCommands(instDir)) {
            success = false;
        }
        resetUninstallerCommands();
        return success;
    }

    /**
     * Runs the same steps as append, but new commands go before existing ones. The title and
     * customclasses header of "uninstall" stays at the top.
     */
    public boolean prepend(String instDir) {
        boolean success = true;
        log.write("prepending commands");
        if (!saveCustomClasses(instDir)) {
            success = false;
        }
        if (!prependGeneralCommands(instDir)) {
            success = false;
        }
        if (!prependWindowsCommands(instDir)) {
            success = false;
        }
        if (!prependMenuCommands(instDir)) {
            success = false;
        }
        resetUninstallerCommands();
        return success;
    }

    /**
     * Saves the collected uninstaller commands, replacing any existing
     * command files.
     */
    public boolean save(String instDir, String appName) {
        // Each file is truncated and rewritten from the pending commands, so earlier contents of
        // "uninstall", "specreg" and "specmenu" are lost. A file whose list is empty is left
        // untouched.
        boolean success = true;
        log.write("creating uninstall command files");
        if (!createGeneralUninstallerCommandFile(instDir, appName)) {
            success = false;
        }
        if (!createWindowsUninstallerCommandFile(instDir)) {
            success = false;
        }
        if (!createMenuUninstallerCommandFile(instDir)) {
            success = false;
        }
        resetUninstallerCommands();
        return success;
    }

    /**
     * Set the custom classes line.
     *
     * @return false if name is null.
     */
    public boolean setCustomClasses(String name) {
        boolean success = true;
        // A null name is rejected and any earlier value is kept.
        if (name == null) {
            success = false;
        } else {
            customClasses = name;
            log.write("set custom classes: " + customClasses);
        }
        return success;
    }

    /**
     * Remove a file from the install manifest.
     * <p>
     * @param name String path name.
     */
    public boolean deleteManifest(String name) {
        // Names are stored as given. Directory aliases are applied only when the commands are
        // written to a file.
        boolean success = generalCommands.addItem("delmanifest" + '\t' + name);
        log.write("added deleteManifest: " + success + ": " + name);
        return success;
    }

    /**
     * Delete all files within a sub-tree.
     * <p>
     * @param name String path name.
     */
    public boolean deleteDirTree(String name) {
        boolean success = generalCommands.addItem("deltree" + '\t' + name);
        log.write("added deleteDirTree: " + success + ": " + name);
        return success;
    }

    /**
     * Delete a directory if it is empty.
     * <p>
     * @param name String path name.
     */
    public boolean deleteDirIfEmpty(String name) {
        boolean success = generalCommands.addItem("deldirifempty" + '\t' + name);
        log.write("added deleteDirIfEmpty: " + success + ": " + name);
        return success;
    }

    /**
     * Delete a file.
     * @param name Name of file.
     */
    public boolean deleteFile(String name) {
        boolean success = generalCommands.addItem("delfile" + '\t' + name);
        log.write("added deleteFile: " + success + ": " + name);
        return success;
    }

    /**
     * Rename a file.
     * @param name String pathname for the file to rename.
     * @param newName String new file name.
     */
    public boolean renameFile(String name, String newName) {
        boolean success = generalCommands.addItem("renfile" + '\t' + name + '\t' + newName);
        log.write("added renameFile: " + success + ": " + newName);
        return success;
    }

    /**
     * Copy a file.
     * <p>
     * @param source Source file path.
     * @param target Target file path.
     */
    public boolean copyFileCommand(String source, String target) {
        boolean success = generalCommands.addItem("copyfile" + '\t' + source + '\t' + target);
        log.write("added copyFile: " + success + ": " + target);
        return success;
    }

    /**
     * Overwrite one file with another.
     * <p>
     * @param source Source file path.
     * @param target Target file path.
     */
    public boolean overwriteFileCommand(String source, String target) {
        boolean success = generalCommands.addItem("overwritefile" + '\t' + source + '\t' + target);
        log.write("added overwriteFile: " + success + ": " + target);
        return success;
    }

    /**
     * Add an entry to the Windows registry.
     *
     * @return false if the command could not be added to the list for
     * processing by the uninstaller.
     */
    public boolean addSubkeyEntry(String key, String subkey, String value) {
        // Registry lines always have five tab-separated fields: action, key, subkey, the type
        // "String" and value.
        boolean success = windowsCommands.addItem("add" + '\t' + key + '\t' + subkey + '\t' + "String" + '\t' + value);
        log.write("added subKeyEntry: " + success + ": " + key + '\\' + subkey + '\\' + value);
        return success;
    }

    /**
     * Replace an entry in the Windows registry.
     */
    public boolean replaceDataEntry(String key, String subkey, String value) {
        boolean success = windowsCommands.addItem("replace" + '\t' + key + '\t' + subkey + '\t' + "String" + '\t' + value);
        log.write("added replaceDataEntry: " + success + ": " + key + '\\' + subkey + '\\' + value);
        return success;
    }

    /**
     * Delete an entry in the Windows registry.
     */
    public boolean deleteSubkeyEntry(String key, String subkey) {
        // The trailing tab leaves the value field empty, so the line keeps the same five fields as
        // add and replace.
        boolean success = windowsCommands.addItem("delete" + '\t' + key + '\t' + subkey + '\t' + "String" + '\t');
        log.write("added deleteSubkeyEntry: " + success + ": " + key + '\\' + subkey);
        return success;
    }

    /**
     * Delete an item in the programs menu.
     */
    public boolean deleteWindowsMenuItem(String name, String group, String user) {
        // Stored tab-separated here. printMenuCommand later splits the fields onto separate lines.
        boolean success = menuCommands.addItem("deleteProgramsMenu" +
                '\t' + name +
                '\t' + group +
                '\t' + user);
        log.write("added deleteWindowsMenuItem: " + success + ": " + name + '/' + group + '/' + user);
        return success;
    }

    /**
     * Delete an item on the desktop.
     */
    public boolean deleteWindowsDesktopIcon(String name, String group, String user) {
        boolean success = menuCommands.addItem("deleteDesktop" +
                '\t' + name +
                '\t' + group +
                '\t' + user);
        log.write("added deleteWindowsDesktopIcon: " + success + ": " + name + '/' + group + '/' + user);
        return success;
    }

    /**
     * Run a third party application with the given arguments.
     *
     * @param command Path to the application.
     * @param args Command line arguments, or null.
     */
    public boolean runThirdPartyApp(String command, String[] args) {
        // Unlike the other general commands, this line has no keyword. The first field is the path
        // to the application. With null or empty args, the line ends in a single tab.
        String arguments = formatArguments(args);
        boolean success = generalCommands.addItem(command + '\t' + arguments);
        log.write("added run third party app: " + success + ": " + command + '/' + arguments);
        return success;
    }

    /**
     * Has the uninstaller send the application's uninstall event for the website, with the
     * ConvertAPI command of the uninstaller's jar in the install directory.
     */
    public boolean trackUninstall(String appName, String website) {
        String java = javaDir + File.separator + "bin" + File.separator + "java";
        String jar = "[$AppDir]" + File.separator + "JExpressUninstaller.jar";
        return runThirdPartyApp(java, new String[] {"-cp", jar, "com.valbeza.Convert.ConvertAPI",
            appName, website, "uninstall"});
    }

    /**
     * Appends the general commands to the file of the given name beside the uninstall file,
     * for a step that keeps its own uninstall list.
     */
    public boolean tempSave(String instDir, String filename) {
        boolean success = appendGeneralCommands(instDir, filename);
        resetUninstallerCommands();
        return success;
    }

    /**
     * Create the general uninstaller commands file, which is called "uninstall".
     *
     * @param destinationDirectory The directory for the installation.
     *  The file is added to the sub-directory JExpress/uninstaller.
     * @see #save
     */
    private final boolean createGeneralUninstallerCommandFile(String destinationDirectory, String applicationName) {
        boolean success = true;
        if (generalCommands.getCount() > 0) {
            File destDir = new File(destinationDirectory, "JExpress");
            File uninstallFile = new File(destDir, "uninstaller");
            uninstallFile.mkdirs();
            File command = new File(uninstallFile, "uninstall");
            log.write("adding general uninstaller commands to " + command.getPath());
            try {
                FileOutputStream fos = new FileOutputStream(command.getPath());
                PrintWriter pw = new PrintWriter(fos);
                // The header comes first: the title line, then the customclasses line. When no
                // custom classes were set, the customclasses line is written with an empty value.
                pw.println("title" + '\t' + applicationName);
                String classes;
                if (customClasses != null) {
                    classes = customClasses;
                } else {
                    classes = "";
                }
                pw.println("customclasses" + '\t' + classes);
                int numGeneralCommands = generalCommands.getCount();
                log.write("number of general uninstaller commands " + String.valueOf(numGeneralCommands));
                int i = 0;
                while (i < numGeneralCommands) {
                    // Only general commands get directory aliases. Registry and menu commands are
                    // written exactly as added.
                    String line = replaceDirs(generalCommands.getItem(i), destinationDirectory);
                    pw.println(line);
                    log.write("    " + line);
                    i++;
                }
                pw.close();
                fos.close();
            } catch (Exception e) {
                success = false;
                CustomInstaller.logException("Unable to save general uninstaller commands.", e);
            }
        } else {
            log.write("No general uninstaller commands to save.");
        }
        return success;
    }

    /**
     * Set the custom classes command in the uninstaller command file.
     *
     * @param destinationDirectory Current installation directory.
     */
    private final boolean saveCustomClasses(String destinationDirectory) {
        boolean success = true;
        if (customClasses != null) {
            File destDir = new File(destinationDirectory, "JExpress");
            File uninstallFile = new File(destDir, "uninstaller");
            uninstallFile.mkdirs();
            File command = new File(uninstallFile, "uninstall");
            File unCommand = new File(uninstallFile, "uninstall.new");
            log.write("save custom classes to " + command.getPath());
            if (command.exists()) {
                try {

                    FileOutputStream fos = new FileOutputStream(unCommand.getPath(), false);
                    PrintWriter pw = new PrintWriter(fos);
                    FileInputStream fis = new FileInputStream(command);
                    DataInputStream dis = new DataInputStream(fis);

                    boolean done = false;
                    String line = dis.readLine();
                    if (line == null) {
                        done = true;
                    }
                    while (!done) {
                        // Writes the new customclasses line directly after each title line. Any
                        // customclasses line already in the file is dropped in the branch below,
                        // so the file ends up with the new value instead of a second one.
                        if (line.startsWith("title")) {
                            pw.println(line);
                            line = "customclasses" + '\t' + customClasses;
                            pw.println(line);
                            log.write("save  " + line);
                        } else if (line.startsWith("customclasses")) {
                            log.write("skip the old customclasses line");
                        } else {
                            pw.println(line);
                        }
                        line = dis.readLine();
                        if (line == null) {
                            done = true;
                        }
                    }
                    pw.close();
                    fos.close();
                    dis.close();
                    // The streams are closed first because on Windows an open file can't be
                    // deleted or renamed. The original file is then replaced by the .new copy.
                    if (unCommand.exists()) {
                        command.delete();
                        unCommand.renameTo(command);
                    }
                } catch (Exception e) {
                    success = false;
                    CustomInstaller.logException("Unable to save custom classes.", e);
                }
            } else {
                log.write(command.getName() + " does not exist.");
                // Without an existing file, a new one is created with the title "Application".
                // createGeneralUninstallerCommandFile writes nothing when no general commands are
                // pending, so in that case no file appears and the result is still true.
                success = createGeneralUninstallerCommandFile(destinationDirectory, "Application");
                if (success) {
                    generalCommands.setStrings(null);
                }
            }
        } else {
            log.write("No custom classes to add.");
        }
        return success;
    }

    /**
     * Append to the general uninstaller commands file, which is called "uninstall".
     *
     * @param destinationDirectory The directory for the installation.
     *  The file is added to the sub-directory JExpress/uninstaller.
     * @see #save
     */
    private final boolean appendGeneralCommands(String destinationDirectory, String filename) {
        boolean success = true;
        if (generalCommands.getCount() > 0) {
            File destDir = new File(destinationDirectory, "JExpress");
            File uninstallFile = new File(destDir, "uninstaller");
            uninstallFile.mkdirs();
            File command = new File(uninstallFile, filename);
            log.write("appending general uninstaller commands to " + command.getPath());
            try {
                // Opened in append mode. The header lines already in the file are not rewritten
                // here.
                FileOutputStream fos = new FileOutputStream(command.getPath(), true);
                PrintWriter pw = new PrintWriter(fos);
                int numGeneralCommands = generalCommands.getCount();
                log.write("number of general uninstaller commands " + String.valueOf(numGeneralCommands));
                int i = 0;
                while (i < numGeneralCommands) {
                    String line = replaceDirs(generalCommands.getItem(i), destinationDirectory);
                    pw.println(line);
                    log.write("    " + line);
                    i++;
                }
                pw.close();
                fos.close();
            } catch (Exception e) {
                success = false;
                CustomInstaller.logException("Unable to append general uninstaller commands.", e);
            }
        } else {
            log.write("No general uninstaller commands to append.");
        }
        return success;
    }

    /**
     * Prepend to the general uninstaller commands file, which is called "uninstall".
     * The title and custom classes lines stay at the top of the file.
     *
     * @param destinationDirectory The directory for the installation.
     *  The file is added to the sub-directory JExpress/uninstaller.
     * @see #save
     */
    private final boolean prependGeneralCommands(String destinationDirectory) {
        boolean success = true;
        if (generalCommands.getCount() > 0) {
            File destDir = new File(destinationDirectory, "JExpress");
            File uninstallFile = new File(destDir, "uninstaller");
            uninstallFile.mkdirs();
            File command = new File(uninstallFile, "uninstall");
            File unCommand = new File(uninstallFile, "uninstall.new");
            log.write("prepending general uninstaller commands to " + command.getPath());
            if (command.exists()) {
                try {
                    FileOutputStream fos = new FileOutputStream(unCommand.getPath(), false);
                    PrintWriter pw = new PrintWriter(fos);
                    FileInputStream fis = new FileInputStream(command);
                    DataInputStream dis = new DataInputStream(fis);

                    boolean done = false;
                    String line = dis.readLine();
                    if (line == null) {
                        done = true;
                    }
                    // Copies the leading title and customclasses lines unchanged, so they stay at
                    // the top of the file above the new commands. When the loop ends, line holds
                    // the first line that is not a header, or null if the file ended.
                    if (!done && (line.startsWith("title") ||
                            line.startsWith("customclasses"))) {
                        while (!done &&
                                (line.startsWith("title") ||
                                line.startsWith("customclasses"))) {
                            pw.println(line);
                            log.write("saving " + line);
                            line = dis.readLine();
                            if (line == null) {
                                done = true;
                            }
                        }
                    }

                    int numGeneralCommands = generalCommands.getCount();
                    log.write("number of general uninstaller commands " + String.valueOf(numGeneralCommands));
                    int i = 0;
                    while (i < numGeneralCommands) {
                        String commandLine = replaceDirs(generalCommands.getItem(i), destinationDirectory);
                        pw.println(commandLine);
                        log.write("    " + commandLine);
                        i++;
                    }

                    // The remaining old lines follow the new commands. This starts with the
                    // non-header line already read above. For an empty file, line is null and
                    // nothing more is written.
                    while (line != null) {
                        pw.println(line);
                        line = dis.readLine();
                    }
                    pw.close();
                    fos.close();
                    dis.close();

                    // The original file is replaced only when the rewritten copy is at least as
                    // long. Adding commands should always make it longer, so a shorter copy leaves
                    // the original in place.
                    if (unCommand.exists() && unCommand.length() >= command.length()) {
                        command.delete();
                        unCommand.renameTo(command);
                    }
                } catch (Exception e) {
                    success = false;
                    CustomInstaller.logException("Unable to prepend general uninstaller commands.", e);
                }
            } else {
                log.write(command.getName() + " does not exist.");
                // If there is no file to prepend to, the file is created with the title
                // "Application" instead.
                success = createGeneralUninstallerCommandFile(destinationDirectory, "Application");
            }
        } else {
            log.write("No general uninstaller commands to prepend.");
        }
        return success;
    }

    /**
     * Create the Windows uninstaller commands file, which is called "specreg".
     *
     * @param destinationDirectory The directory for the installation.
     *  The file is added to the sub-directory JExpress/uninstaller.
     * @see #save
     */
    private final boolean createWindowsUninstallerCommandFile(String destinationDirectory) {
        boolean success = true;
        // Registry commands are written only on Windows. On other systems they are only logged,
        // and the method still returns true.
        if (OS.isWindows() && windowsCommands.getCount() > 0) {
            File destDir = new File(destinationDirectory, "JExpress");
            File uninstallFile = new File(destDir, "uninstaller");
            uninstallFile.mkdirs();
            File command = new File(uninstallFile, "specreg");
            log.write("creating Windows uninstaller command file: " + command.getPath());
            try {
                FileOutputStream fos = new FileOutputStream(command.getPath());
                PrintWriter pw = new PrintWriter(fos);
                int numWindowsCommands = windowsCommands.getCount();
                log.write("number of Windows uninstaller commands " + String.valueOf(numWindowsCommands));
                int i = 0;
                while (i < numWindowsCommands) {
                    String line = windowsCommands.getItem(i);
                    pw.println(line);
                    log.write("    " + windowsCommands.getItem(i));
                    i++;
                }
                pw.close();
                fos.close();
            } catch (Exception e) {
                success = false;
                CustomInstaller.logException("Unable to save Windows commands to uninstaller.", e);
            }
        } else if (windowsCommands.getCount() > 0) {
            log.write("No Windows uninstaller commands to save");
        }
        return success;
    }

    /**
     * Append to the Windows uninstaller commands file, which is called "specreg".
     *
     * @param destinationDirectory The directory for the installation.
     *  The file is added to the sub-directory JExpress/uninstaller.
     * @see #save
     */
    private final boolean appendWindowsCommands(String destinationDirectory) {
        boolean success = true;
        if (OS.isWindows() && windowsCommands.getCount() > 0) {
            File destDir = new File(destinationDirectory, "JExpress");
            File uninstallFile = new File(destDir, "uninstaller");
            uninstallFile.mkdirs();
            File command = new File(uninstallFile, "specreg");
            log.write("appending Windows uninstaller commands to " + command.getPath());
            try {
                FileOutputStream fos = new FileOutputStream(command.getPath(), true);
                PrintWriter pw = new PrintWriter(fos);
                int numWindowsCommands = windowsCommands.getCount();
                log.write("number of Windows uninstaller commands " + String.valueOf(numWindowsCommands));
                int i = 0;
                while (i < numWindowsCommands) {
                    String line = windowsCommands.getItem(i);
                    pw.println(line);
                    log.write("    " + windowsCommands.getItem(i));
                    i++;
                }
                pw.close();
                fos.close();
            } catch (Exception e) {
                success = false;
                CustomInstaller.logException("Unable to append Windows commands to uninstaller.", e);
            }
        } else if (windowsCommands.getCount() > 0) {
            log.write("No Windows uninstaller commands to save");
        }
        return success;
    }

    /**
     * Prepend to the Windows uninstaller commands file, which is called "specreg".
     *
     * @param destinationDirectory The directory for the installation.
     *  The file is added to the sub-directory JExpress/uninstaller.
     * @see #save
     */
    private final boolean prependWindowsCommands(String destinationDirectory) {
        boolean success = true;
        if (OS.isWindows() && windowsCommands.getCount() > 0) {
            File destDir = new File(destinationDirectory, "JExpress");
            File uninstallFile = new File(destDir, "uninstaller");
            uninstallFile.mkdirs();
            File command = new File(uninstallFile, "specreg");
            File unCommand = new File(uninstallFile, "specreg.new");
            log.write("prepending Windows uninstaller commands to " + command.getPath());
            if (command.exists()) {
                try {
                    FileOutputStream fos = new FileOutputStream(unCommand.getPath(), false);
                    PrintWriter pw = new PrintWriter(fos);
                    FileInputStream fis = new FileInputStream(command);
                    DataInputStream dis = new DataInputStream(fis);

                    // Unlike the general file, "specreg" has no header lines, so the new commands
                    // go at the very top.
                    int numWindowsCommands = windowsCommands.getCount();
                    log.write("number of Windows uninstaller commands " + String.valueOf(numWindowsCommands));
                    int i = 0;
                    while (i < numWindowsCommands) {
                        String line = windowsCommands.getItem(i);
                        pw.println(line);
                        log.write("    " + windowsCommands.getItem(i));
                        i++;
                    }

                    String line = dis.readLine();
                    while (line != null) {
                        pw.println(line);
                        line = dis.readLine();
                    }
                    pw.close();
                    fos.close();
                    dis.close();
                    // As in the other prepend methods, the original "specreg" is kept unless the
                    // new copy is at least as long.
                    if (unCommand.exists() && unCommand.length() >= command.length()) {
                        command.delete();
                        unCommand.renameTo(command);
                    }
                } catch (Exception e) {
                    success = false;
                    CustomInstaller.logException("Unable to add Windows uninstaller commands to the beginning of the uninstaller.", e);
                }
            } else {
                log.write(command.getName() + " does not exist.");
                success = createWindowsUninstallerCommandFile(destinationDirectory);
            }
        } else if (windowsCommands.getCount() > 0) {
            log.write("No Windows uninstaller commands to save");
        }
        return success;
    }

    /**
     * Create the menu uninstaller commands file, which is called "specmenu".
     *
     * @param destinationDirectory The directory for the installation.
     *  The file is added to the sub-directory JExpress/uninstaller.
     * @see #save
     */
    private final boolean createMenuUninstallerCommandFile(String destinationDirectory) {
        boolean success = true;
        // Menu commands are also written only on Windows. Elsewhere the pending commands are
        // dropped, and the result is true.
        if (OS.isWindows() && menuCommands.getCount() > 0) {
            File destDir = new File(destinationDirectory, "JExpress");
            File uninstallFile = new File(destDir, "uninstaller");
            uninstallFile.mkdirs();
            File command = new File(uninstallFile, "specmenu");
            log.write("appending menu uninstaller commands to " + command.getPath());
            try {
                FileOutputStream fos = new FileOutputStream(command.getPath());
                PrintWriter pw = new PrintWriter(fos);
                int numMenuCommands = menuCommands.getCount();
                log.write("number of menu uninstaller commands " + String.valueOf(numMenuCommands));
                int i = 0;
                while (i < numMenuCommands) {
                    printMenuCommand(pw, menuCommands.getItem(i));
                    log.write("    " + menuCommands.getItem(i));
                    i++;
                }
                pw.close();
                fos.close();
            } catch (Exception e) {
                success = false;
                CustomInstaller.logException("Unable to save menu uninstaller commands.", e);
            }
        } else if (menuCommands.getCount() > 0) {
            log.write("No menu uninstaller commands to save");
        }
        return success;
    }

    /**
     * Append to the menu uninstaller commands file, which is called "specmenu".
     *
     * @param destinationDirectory The directory for the installation.
     *  The file is added to the sub-directory JExpress/uninstaller.
     * @see #save
     */
    private final boolean appendMenuCommands(String destinationDirectory) {
        boolean success = true;
        if (OS.isWindows() && menuCommands.getCount() > 0) {
            File destDir = new File(destinationDirectory, "JExpress");
            File uninstallFile = new File(destDir, "uninstaller");
            uninstallFile.mkdirs();
            File command = new File(uninstallFile, "specmenu");
            log.write("appending menu uninstaller commands to " + command.getPath());
            try {
                FileOutputStream fos = new FileOutputStream(command.getPath(), true);
                PrintWriter pw = new PrintWriter(fos);
                int numMenuCommands = menuCommands.getCount();
                log.write("number of menu uninstaller commands " + String.valueOf(numMenuCommands));
                int i = 0;
                while (i < numMenuCommands) {
                    printMenuCommand(pw, menuCommands.getItem(i));
                    log.write("    " + menuCommands.getItem(i));
                    i++;
                }
                pw.close();
                fos.close();
            } catch (Exception e) {
                success = false;
                CustomInstaller.logException("Unable to append menu uninstaller commands.", e);
            }
        } else if (menuCommands.getCount() > 0) {
            log.write("No menu uninstaller commands to append");
        }
        return success;
    }

    /**
     * Prepend to the menu uninstaller commands file, which is called "specmenu".
     *
     * @param destinationDirectory The directory for the installation.
     *  The file is added to the sub-directory JExpress/uninstaller.
     * @see #save
     */
    private final boolean prependMenuCommands(String destinationDirectory) {
        boolean success = true;
        if (OS.isWindows() && menuCommands.getCount() > 0) {
            File destDir = new File(destinationDirectory, "JExpress");
            File uninstallFile = new File(destDir, "uninstaller");
            uninstallFile.mkdirs();
            File command = new File(uninstallFile, "specmenu");
            File unCommand = new File(uninstallFile, "specmenu.new");
            log.write("appending menu uninstaller commands to " + command.getPath());
            if (command.exists()) {
                try {
                    FileOutputStream fos = new FileOutputStream(unCommand.getPath(), false);
                    PrintWriter pw = new PrintWriter(fos);
                    FileInputStream fis = new FileInputStream(command);
                    DataInputStream dis = new DataInputStream(fis);

                    // "specmenu" has no header lines either. The new menu commands are written
                    // before all existing lines.
                    int numMenuCommands = menuCommands.getCount();
                    log.write("number of menu uninstaller commands " + String.valueOf(numMenuCommands));
                    int i = 0;
                    while (i < numMenuCommands) {
                        printMenuCommand(pw, menuCommands.getItem(i));
                        log.write("    " + menuCommands.getItem(i));
                        i++;
                    }

                    String line = dis.readLine();
                    while (line != null) {
                        pw.println(line);
                        line = dis.readLine();
                    }

                    pw.close();
                    fos.close();
                    dis.close();
                    // As in the other prepend methods, the original "specmenu" is kept unless the
                    // new copy is at least as long.
                    if (unCommand.exists() && unCommand.length() >= command.length()) {
                        command.delete();
                        unCommand.renameTo(command);
                    }
                } catch (Exception e) {
                    success = false;
                    CustomInstaller.logException("Unable to prepend menu uninstaller commands.", e);
                }
            } else {
                log.write(command.getName() + " does not exist.");
                success = createMenuUninstallerCommandFile(destinationDirectory);
            }
        } else if (menuCommands.getCount() > 0) {
            log.write("No menu uninstaller commands to prepend");
        }
        return success;
    }

    /**
     * Runs at the end of append, prepend and save, whether or not they succeeded.
     */
    private final void resetUninstallerCommands() {
        generalCommands.setStrings(null);
        windowsCommands.setStrings(null);
        menuCommands.setStrings(null);
    }

    /**
     * Splits a tab separated menu command and writes its four fields
     * on separate lines. Nothing is written if the third field is empty.
     */
    private final boolean printMenuCommand(PrintWriter pw, String line) {
        // The fields are written in the order they were added: command, then the three values
        // passed to deleteWindowsMenuItem or deleteWindowsDesktopIcon. For example,
        // "deleteDesktop\tApp\tTools\tcurrentUser" becomes four lines. With only two fields, such
        // as "deleteDesktop\tApp", the third is empty, so nothing is written and false is
        // returned.
        boolean success = true;
        String part = "";
        String command = "deleteProgramsMenu";
        String group = "";
        String folder = "";
        // Default for the fourth field when the line has only three fields.
        String name = "currentUser";
        int index = line.indexOf("\t");
        if (index != -1) {
            command = line.substring(0, index);
            if (line.length() > index) {
                part = line.substring(index + 1);
                index = part.indexOf("\t");
                if (index != -1) {
                    group = part.substring(0, index);
                    if (part.length() > index) {
                        part = part.substring(index + 1);
                        index = part.indexOf("\t");
                        if (index != -1) {
                            folder = part.substring(0, index);
                            if (part.length() > index) {
                                name = part.substring(index + 1);
                            }
                        } else {
                            // With exactly three fields, the third is the rest of the line, and
                            // the fourth keeps its default.
                            folder = part;
                        }
                    }
                }
            }
        }
        // A missing or empty third field means the command is skipped entirely. A partial entry
        // would shift the four-line grouping of every entry after it.
        if (folder.length() > 0) {
            pw.println(command);
            pw.println(group);
            pw.println(folder);
            pw.println(name);
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Joins the arguments with tabs. For example, {"-q", "x"} gives "-q\tx". A null array gives
     * "".
     */
    private final String formatArguments(String[] args) {
        String arguments = "";
        if (args != null) {
            StringArray list = new StringArray();
            list.setStrings(args);
            int numArgs = list.getCount();
            int i = 0;
            while (i < numArgs) {
                if (arguments.length() > 0) {
                    arguments += '\t';
                }
                arguments += list.getItem(i);
                i++;
            }
        }
        return arguments;
    }

    /**
     * The order matters when the directories nest. With an install directory of /home/u/app and a
     * home of /home/u, the path /home/u/app/x becomes [$AppDir]/x because the install directory is
     * replaced before the home directory. In the other order it would become [$UserHomeDir]/app/x,
     * and the install directory would no longer match. The Java home is replaced first of all, so
     * a Java home inside the install or home directory keeps its own alias.
     */
    private final String replaceDirs(String command, String destinationDirectory) {
        command = replaceDir(command, javaDir, "[$JavaHomeDir]");
        command = replaceDir(command, destinationDirectory, "[$AppDir]");
        command = replaceDir(command, homeDir, "[$UserHomeDir]");
        return command;
    }

    /**
     * Replaces every occurrence of dir with alias and rescans from the start after each
     * replacement. For example, with a dir of /opt/a and an alias of [$AppDir],
     * "deltree\t/opt/a/lib" becomes "deltree\t[$AppDir]/lib".
     */
    private final String replaceDir(String line, String dir, String alias) {
        int len = dir.length();
        String newLine = line;
        // an empty directory would match everywhere and never stop
        if (len == 0) {
            return newLine;
        }
        int startIndex = newLine.indexOf(dir);
        while (startIndex != -1) {
            line = newLine.substring(0, startIndex) + alias + newLine.substring(startIndex + len);
            newLine = line;
            startIndex = newLine.indexOf(dir);
        }
        return newLine;
    }

    /**
     * The log is static, but it is created in the constructor. It is null until the first instance
     * exists, and each new instance replaces it.
     */
    private static final void initLog() {
        log = new Log("uninstall");
    }

    private final void clearCustomClasses() {
        customClasses = null;
    }

    public CustomUninstaller() {
        clearCustomClasses();
        generalCommands = new StringArray();
        windowsCommands = new StringArray();
        menuCommands = new StringArray();
        // Defaults to "" when the property is missing. replaceDir ignores an empty directory.
        homeDir = System.getProperty("user.home", "");
        javaDir = JRE.getActiveJavaHome();
        initLog();
    }

}
