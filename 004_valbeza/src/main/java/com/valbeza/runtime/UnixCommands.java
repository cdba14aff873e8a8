package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Basic commands for Unix or a Unix-like software package.
 */
public class UnixCommands {

    public final static String UnixOsLogFilename = "unixcmds";

    private final static String EnvCommand    = "env";
    private final static String Quote         = "\"";
    private final static String BlankString   = "";
    private final static String Space         = " ";
    private final static String CloseParan    = ")";

    private static Log log  = null;
    private static String logFilename = UnixOsLogFilename;

    /**
     * Get the path from the system.
     */
    public static String getSystemPath() {
        String args = null;
        // Tries "$PATH", then lowercase "$path", then the "set" listing. A null or empty result
        // moves on to the next.
        String systemPath = getSystemPath("echo $PATH", BlankString);
        if ((systemPath == null) || (systemPath.length() <= 0)) {
            systemPath = getSystemPath("echo $path", BlankString);
        }
        if ((systemPath == null) || (systemPath.length() <= 0)) {
            // Each output line is lowercased before matching, so "PATH=..." also starts with
            // "path".
            systemPath = getSystemPath("set", "path");
        }
        return systemPath;
    }
    /**
     * Set the permissions on a file, from a string of octal digits.
     */
    public static boolean chmod(String permissions, String filename) {
        String path = null;
        boolean worked = true;
        try {
            String args = null;
            log("chmod " + permissions + ' ' + filename);
            // Strip surrounding quotes from an already quoted filename.
            if (filename.startsWith(Quote) &&
                filename.endsWith(Quote)
               ) {
                filename = filename.substring(1, filename.length()-1);
                log("stripped quotes from filename: " + filename);
            }
            // For a directory the whole path is passed and no working directory is used. For a
            // file with a parent, chmod runs on the bare name inside the parent, e.g.
            // "/opt/app/run.sh" becomes "chmod 755 run.sh" run in "/opt/app".
            File parent = new File(filename);
            String name;
            if (parent.isDirectory()) {
                name = filename;
            } else {
                path = parent.getParent();
                if (path != null) {
                    name = parent.getName();
                } else {
                    name = filename;
                }
            }
            name = Exec.quoteArg(name);
            if (path != null) {
                path = Exec.quoteArg(path);
            }
            // Run in the parent directory when there is one
            if (path != null) {
                args = new StringBuffer("chmod ").append(permissions).append(' ').append(name).toString();
                Exec.runCommand(args, path);
                log("command: " + args + " in directory " + path);
            } else {
                args = new StringBuffer("chmod ").append(permissions).append(' ').append(name).toString();
                Exec.runCommand(args);
                log("command: " + args);
            }
        } catch (Exception e) {
            // Only a thrown exception gives false; the result of runCommand is not examined.
            worked = false;
            log("Unable to change the permissions on " + filename);
            log(e);
        }
        return worked;
    }

    public static void ln(String oldFile, String newFile) {
        symbolicallyLinkFile(oldFile, newFile);
    }

    public static void symbolicallyLinkFile(String oldFile, String newFile) {
        String command;
        String oldfile = oldFile;
        String newfile = newFile;
        try {
            File link = new File(newfile);
            // An existing file at the link name is deleted first, since "ln -s" will not replace
            // it. Failures are only logged.
            if (link.exists()) {
                link.delete();
            }
            oldfile = Exec.quoteArg(oldfile);
            newfile = Exec.quoteArg(newfile);
            command = new StringBuffer("ln -s ").append(oldfile).append(' ').append(newfile).toString();
            Exec.runCommand(command);
        } catch (Exception e) {
            log("Unable to symbolically link " + oldfile + " to " + newfile);
            log(e);
        }
    }
    /**
     * Set a log file from the parent class.
     *
     */
    public static void setLog(Log newlog) {
        // Replaces the log. Without it, the first message creates one named "unixcmds".
        log = newlog;
    }

    /**
     * Get the path statement from the system.  Run a command
     * and search its output for a line starting with the given string.
     * @param cmd The command to run, which should return the system's path.
     * @param pathstring The string to search for the system's path.
     */
    private static final String getSystemPath(String cmd, String pathstring) {
        String path = null;
        File file = null;
        FileReader in = null;
        BufferedReader bin = null;
        try {
            // Run the path command, constructing the output for our parsing.  First we store the path
            // in a temporary file, then we read it back in line by line, searching for the
            // path string.
            String tmpFilename = tempFilename("zos.zos");
            log("searching for path using command: " + cmd);
            Exec.runCommand(cmd + " > " + Exec.quoteArg(tmpFilename), getTempDir());
            file = new File(tmpFilename);
            in = new FileReader(file);
            bin = new BufferedReader(in);
            String line = bin.readLine();
            // Stops at the first matching line. With an empty pathstring, the first line of output
            // is taken as is.
            while ((line != null) && (path == null)) {
                // Here we have the unix path string.
                String systemPath = line.trim();
                log("systemPath: " + systemPath);
                // Now look for the String we are looking for, but if none then take the input line
                if ((pathstring != null) && (pathstring.length() > 0)) {
                    if (systemPath.toLowerCase().startsWith(pathstring)) {
                        log("found " + pathstring);
                        // If we have a /
                        int indexOfPath = systemPath.indexOf(File.separator);
                        if (indexOfPath != -1) {
                            path = systemPath.substring(indexOfPath);
                        } else {
                            path = systemPath.substring(pathstring.length());
                        }
                        // Drop a trailing ")"
                        if (path.endsWith(CloseParan)) {
                            int indexOfParan = path.lastIndexOf(CloseParan);
                            if (indexOfParan != -1) {
                                path = path.substring(0, indexOfParan);
                            }
                        }
                    }
                } else {
                    path = systemPath;
                }
                line = bin.readLine();
            }
        } catch (FileNotFoundException fnfe) {
            // Raised when the command left no output file; null is then returned.
            log("Unable to get the system's path from command: " + cmd);
        } catch (Exception e) {
            log("Unable to get the system's path");
            log(e);
        }
        // Clean up
        try {
            // Runs on every outcome, so the temp file is removed even after a failed read.
            if (in != null) {
                in.close();
            }
            if (bin != null) {
                bin.close();
            }
            if (file != null) {
                file.delete();
            }
        } catch (Exception e) {
            // ignore
        }
        return path;
    }
    /**
     * Get environment variables and values as name-value pairs.
     */
    public static String[] getEnvironment() {
        // Starts empty, so a failure or a missing output file yields an empty array, never null.
        // Each output line becomes one entry, so a value spanning lines is split across entries.
        String[] env = new String[0];
        try {
            // Run env, storing its output in a temporary file, then read it back
            // in line by line.
            String tmpFilename = tempFilename("zos.zos");
            Exec.runCommand("env" + " > " + Exec.quoteArg(tmpFilename), getTempDir());
            File file = new File(tmpFilename);
            if (file.exists()) {
                FileReader in = new FileReader(file);
                BufferedReader bin = new BufferedReader(in);
                String line = bin.readLine();
                while (line != null) {
                    env = OS.addArg(env, line);
                    line = bin.readLine();
                }
                in.close();
                bin.close();
                file.delete();
            }
        } catch (Exception e) {
            log("Unable to get the environment");
            log(e);
        }
        return env;
    }
    /**
     * Make the directory tree for the given directory, and then change
     * its permissions, using a string of octal digits.
     */
    public static boolean mkdirs(String dir, String permissions) {
        boolean madeit = true;
        try {
            File dirFile = new File(dir);
            // The results of mkdirs and chmod are ignored; false only comes from a thrown
            // exception.
            dirFile.mkdirs();
            chmod(permissions, dir);
        } catch (Exception e) {
            madeit = false;
            log(e);
        }
        return madeit;
    }
    /**
     * Get the temporary directory.
     */
    private final static String getTempDir() {
        File tempDir = TempFiles.getDefaultDirectory();
        String path = null;
        try {
            // Falls back to the absolute path when canonical resolution fails.
            path = tempDir.getCanonicalPath();
        } catch (Exception e) {
            path = tempDir.getAbsolutePath();
        }
        return path;
    }
    /**
     * Get the path of the named file in the temporary directory.
     */
    private final static String tempFilename(String prefix) {
        String suffix = BlankString;
        // A new, uniquely named file is created in the temp directory, its name starting with the
        // argument.
        File file;
        try {
            file = File.createTempFile(prefix, suffix, TempFiles.getDefaultDirectory());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        String path = null;
        try {
            path = file.getCanonicalPath();
        } catch (Exception e) {
            path = file.getAbsolutePath();
        }
        return path;
    }
    /**
     * Log message to the unix os log.
     */
    private final static void log(String line) {
        startLog();
        log.write(line);
    }
    /**
     * Log exception to the unix os log.
     */
    private final static void log(Exception e) {
        startLog();
        log.write(e);
    }
    /**
     * Ensure the log has been started.
     */
    private final static void startLog() {
        if (log == null) {
            log = new Log(logFilename);
        }
    }
}
