/*
 * Looks up Windows special folders, such as the Windows, application data, menu, startup,
 * documents and desktop directories, by running the inherited helper program with a folder verb
 * and the temp directory. Every public getter funnels into getDirName, and the user variants
 * append a CurrentUser or AllUsers scope. The answer is the trimmed first line of the shared
 * windir.txt result file, which is deleted after reading. Off Windows, or when the command or the
 * read fails, the result is null.
 */
package com.valbeza.runtime;

import com.valbeza.util.StringConversions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Windows directories
 */
public class WindowsDirs
    extends WindowsCmdFile
    implements WindowsConstants {

    public static String getWindowsDirectory() {
        return getDirName(WindowsDirCommand);
    }

    public static String getProgramManagerDirectory() {
        return getDirName(WindowsProgramManagerDirCommand);
    }

    public static String getAppDataDirectory() {
        return getDirName(WindowsAppDataCommand);
    }

    public static String getMenuDir() {
        return getDirName(WindowsMenusDirCommand);
    }

    /**
     * The programs menu dir of the user, CurrentUser or AllUsers.
     */
    public static String getMenuDir(String user) {
        return getDirName(WindowsMenusDirCommand, user);
    }

    public static String getStartupMenuDir() {
        return getDirName(WindowsStartupMenusDirCommand);
    }

    public static String getStartupMenuDir(String user) {
        return getDirName(WindowsStartupMenusDirCommand, user);
    }

    public static String getDocumentsDirectory() {
        return getDirName(WindowsDocumentsDirCommand);
    }

    public static String getDocumentsDirectory(String user) {
        return getDirName(WindowsDocumentsDirCommand, user);
    }

    public static String getDesktopDir() {
        return getDirName(WindowsDesktopDirCommand);
    }

    /**
     * Passing null keeps the user argument off the command line.
     */
    private static final String getDirName(String dirCommand) {
        return getDirName(dirCommand, null);
    }

    /**
     * A null user asks for the command's default, the current user.
     */
    private static final String getDirName(String dirCommand, String user) {
        String dirName = null;
        if (OS.isWindows()) {

            // Argument order is program, verb, temp dir, then the optional user.
            String[] command = new String[] { getCommandProgramFilename(), dirCommand, WindowsUtils.getTempDir() };
            if (user != null) {
                command = OS.addArg(command, user);
            }
            try {
                WindowsUtils.runCommand(command);

                String dirResultsFile = WindowsUtils.tempFilename(DirectoryResultsFilename);
                try {
                    File file = new File(dirResultsFile);
                    FileReader tempReader = new FileReader(file);
                    BufferedReader bufReader = new BufferedReader(tempReader);

                    String line = bufReader.readLine();
                    if (line != null) {
                        dirName = line.trim();
                    }

                    bufReader.close();
                    tempReader.close();

                    // Deleted after reading because every directory verb writes to this same file.
                    file.delete();
                }
                catch(Exception x) {
                    WindowsUtils.rememberError("Unable to read "+dirResultsFile, x);
                }
            }
            catch(Exception x) {
                WindowsUtils.rememberError("Unable to execute command "+StringConversions.fromStrings(command), x);
            }
        }

        // Null off Windows, on any failure, or when the results file is empty.
        return dirName;
    }
}
