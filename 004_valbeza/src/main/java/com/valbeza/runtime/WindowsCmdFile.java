/*
 * Finds the Windows command helper executable and caches it in a static field, on Windows only.
 * The first lookup checks the default temp directory and, if the file is not there, extracts it
 * from resources into a temp file that is deleted on exit. getCommandProgramFilename then turns
 * the cached file into a canonical path, or an absolute one if that fails. It returns an empty
 * string off Windows or when no file could be obtained.
 */
package com.valbeza.runtime;

import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;

import java.io.File;

/**
 *  Locates the Windows command helper program.
 */
public class WindowsCmdFile implements WindowsConstants
{
    /**
     * Stays null off Windows or after a failed extraction, so each later call tries the lookup
     * again.
     */
    private static File commandProgram = null;


    protected static String getCommandProgramFilename()
    {
        String result = "";

        if (OS.isWindows()) {
            if (commandProgram == null) {
                // Called for its side effect of filling commandProgram; the returned value is not
                // used.
                getCommandProgram();
            }
    
            if (commandProgram != null) {
                try {
                    result= commandProgram.getCanonicalPath();
                }
                catch (Exception ioe) {
                    // getCanonicalPath can throw an IOException, while getAbsolutePath needs no
                    // filesystem access.
                    result = commandProgram.getAbsolutePath();
                }
            }
        }

        WindowsUtils.log("commandProgramFilename is " + result);

        return result;
    }


    /**
     * Return the local File to the Windows command program.
     */
    protected static File getCommandProgram()
    {
        if (OS.isWindows() && commandProgram == null) {
            commandProgram = getCommandFile();
        }
    
        return commandProgram;
    }


    /**
     * WinCmds.exe lets you perform certain Windows commands from Java.
     * It is extracted to a temporary file if it isn't already present.
     */
    private final static File getCommandFile()
    {
        File result = null;
        File commandFile = new File(TempFiles.getDefaultDirectory(), "WinCmds.exe");

        if (commandFile != null && !commandFile.exists()) {
            WindowsUtils.log(commandFile.getPath() + " doesn't exist");
            // The temp file is registered and marked delete-on-exit before the resource is written
            // into it.
            commandFile = TempFiles.getFile("WinCmds.exe");
            TempFiles.add(commandFile);
            commandFile.deleteOnExit();
            LangUtilities.getResourceAsFile(commandFile.getPath());
            WindowsUtils.log("temporarily extracted " + commandFile.getPath());
        }

        // Existence is checked again because extraction may not have produced the file, and in
        // that case null is returned.
        if (commandFile != null && commandFile.exists()) {
            result = commandFile;
            WindowsUtils.log("getCommandFile() is " + result.getPath());
        }
        else {
            WindowsUtils.log("unable to getCommandFile()");
        }

        return result;
    }
}
