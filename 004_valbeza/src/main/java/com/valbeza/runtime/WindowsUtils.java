package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;

import java.io.File;

/**
 * Shared code for Windows related commands.
 */
public class WindowsUtils implements WindowsConstants {

    private static Log winLog = null;

    // file to write logging to
    private static String logFilename = "wincmds";

    // full path to the Windows temp dir
    private static String tempDirName = null;
    private static boolean loggingCmds = false;

    /**
     * Logs which program is running, then runs the full command through Exec. Any exception from
     * Exec reaches the caller. With an empty array the logged name is "".
     */
    public static void runCommand(String[] command) throws Exception {

        String cmd = "";
        if ( command.length > 0 ) {
            cmd = command[0];
            File programFile = new File(cmd);
            // For WinCmds.exe the log shows the subcommand in command[1] rather than the exe path.
            if ( "WinCmds.exe".equalsIgnoreCase(programFile.getName()) ) {
                programFile.getParent();
                if ( command.length > 1 ) {
                    cmd = command[1];
                }
            }
        }

        StringBuffer msg = new StringBuffer();
        msg.append("starting to run command: ").append(cmd);
        log(msg.toString());

        Exec.runCommand(command);

        log("finished running command");
    }

    /**
     * Test to see if an error has been logged.
     */
    public static boolean isError() {
        return LangUtilities.isError();
    }

    /**
     * Show the exception that was last thrown.
     */
    public static Exception getLastException() {
        return LangUtilities.getLastException();
    }

    /**
     * Show the error message that was last logged.
     */
    public static String getLastError() {
        return LangUtilities.getLastError();
    }

    /**
     * Clear any errors that have been logged.
     */
    public static void clearError() {
        LangUtilities.clearError();
    }

    /**
     * Remember the exception that has occurred.
     */
    public static void rememberError(Exception e) {
        LangUtilities.rememberError(e);
        log(e);
    }

    /**
     * Remember the error message.
     */
    public static void rememberError(String errorMessage) {
        LangUtilities.rememberError(errorMessage);
        log(errorMessage);
    }

    /**
     * Remember an error message and exception, and log both.
     */
    public static void rememberError(String errorMessage, Exception e) {
        // The error is recorded in LangUtilities first. The message is then logged before the
        // exception.
        LangUtilities.rememberError(errorMessage, e);
        log(errorMessage);
        log(e);
    }

    /**
     * Return a full path in the OS's temp directory using the specified
     * filename.
     */
    public static String tempFilename(String file) {

        String tempFilename = "";
        File tempFile = TempFiles.getFile(file);
        try {
            // The canonical path is preferred, with the absolute path as a fallback if resolving
            // fails.
            tempFilename = tempFile.getCanonicalPath();
        } catch (Exception e) {
            tempFilename = tempFile.getAbsolutePath();
        }

        return tempFilename;
    }

    /**
     * Sets the directory where the helper programs are looked for and their results are written
     * (the default temp directory).
     */
    public static void setDefaultDirectory(File directory) {
        TempFiles.setDefaultDirectory(directory);
    }

    /**
     * Get a path to the temp directory.
     */
    public static String getTempDir() {
        String tempDirPath = "";
        File tempDir = TempFiles.getDefaultDirectory();
        try {
            tempDirPath = tempDir.getCanonicalPath();
        } catch (Exception e) {
            tempDirPath = tempDir.getAbsolutePath();
        }
        return tempDirPath;
    }

    /*
     * Logging.
     */

    public static void log(String info) {
        // The log is created lazily on first use. Every logging method calls startLog first so
        // that winLog is never null.
        startLog();
        winLog.write(info);
    }

    public static void log(Exception e) {
        startLog();
        winLog.write(e);
    }

    public static boolean getLogging() {
        startLog();
        return winLog.getLogging();
    }

    public static void startLog() {
        if ( winLog == null ) {
            winLog = new Log(logFilename);
        }
    }

    /*
     * The temp dir name in the DOS or 8.3 format.
     */
    public static String getTempDirName() {

        // The short path is computed once and cached for the life of the JVM.
        if ( tempDirName == null ) {
            // store the short (legacy) path of the temp dir
            tempDirName = WindowsCommands.getAncientShortPath(getTempDir());
        }

        return tempDirName;
    }

}
