/*
 * Queries and changes Windows state by launching a helper command program with a verb and the temp
 * directory, then reading the one-line answer the helper leaves in a named file there. The private
 * runCommand does this launch-read-delete cycle for the system path and for environment variables.
 * getFreeDiskSpace and getAncientShortPath repeat the cycle inline with their own result files,
 * while changePermissions runs attrib.exe directly. getEnvironment builds NAME=value strings by
 * listing variable names from the registry, fetching each value through getEnvVariable, and then
 * adding a fixed set of standard names. Failures are logged or remembered through WindowsUtils
 * rather than thrown, so callers get null, -1 or a fallback value.
 */
package com.valbeza.runtime;

import com.valbeza.util.StringConversions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Iterator;
import java.util.List;

/**
 * Windows commands
 */
public class WindowsCommands
    implements WindowsConstants {

    /**
     * Machine-wide environment key; getEnvironment passes it together with the Environment subkey
     * to WindowsRegistry.enumerateData to list variable names.
     */
    private static final String PrimaryEnvKey = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Session Manager";
    private static final String SecondaryEnvKey = "Environment";
    private static final String TempFilename = "zos.zos";

    private static final String PathCommand = "path";
    private static final String EnvVariableCommand = "envvar";
    private static final String SetCommand = "set";

    /**
     * Get the system path.
     */
    public static String getSystemPath() {
        // Runs the helper with the path verb and the temp directory and reads PathOutputFilename,
        // so the result is the trimmed first line, or null on any failure.
        return runCommand(new String[] { WindowsCmdFile.getCommandProgramFilename(), Exec.quoteArg(WindowsCommands.PathCommand), Exec.quoteArg(WindowsUtils.getTempDir()) },
                          PathOutputFilename);
    }

    /**
     * Get the value of an environment variable.
     */
    public static String getEnvVariable(String variableName) {
        String value = null;
        // A null name returns null without starting a process.
        if (variableName != null) {
            // Each call starts one external process and reads EnvOutputFilename. getEnvironment
            // calls this once per registry variable, so a long list means many processes.
            value = runCommand(new String[] { WindowsCmdFile.getCommandProgramFilename(), EnvVariableCommand, Exec.quoteArg(variableName), Exec.quoteArg(WindowsUtils.getTempDir()) },
                               EnvOutputFilename);
        }
        return value;
    }

    /**
     * The processor architecture Windows reports (such as "x86" or "AMD64"), or null off Windows.
     */
    public static String getProcessorArchitecture() {
        String architecture = null;
        if (OS.isWindows()) {
            architecture = getEnvVariable("PROCESSOR_ARCHITECTURE");
        }
        return architecture;
    }

    /**
     * True when this is a 32-bit process on 64-bit Windows; false off Windows.
     */
    public static boolean isWow64Process() {
        boolean wow64 = false;
        if (OS.isWindows()) {
            String nativeArchitecture = getEnvVariable("PROCESSOR_ARCHITEW6432");
            // A missing or all-blank value counts as not WOW64; any non-blank value, such as
            // "AMD64", counts as WOW64.
            wow64 = nativeArchitecture != null && nativeArchitecture.trim().length() > 0;
        }
        return wow64;
    }

    /**
     * Get the environment defined in the operating system.
     */
    public static String[] getEnvironment() {
        // Starts empty so a registry failure still returns an array rather than null; entries
        // added before an exception are kept because items is declared outside the try.
        String[] items = new String[0];
        try {
            List variables = WindowsRegistry.enumerateData(PrimaryEnvKey, SecondaryEnvKey);
            if (variables != null && !variables.isEmpty()) {
                // Each name is a registry value name; addEnvItem fetches its current value through
                // the helper and appends NAME=value.
                for (Iterator i=variables.iterator(); i.hasNext(); ) {
                    String variableName = (String) i.next();
                    items = addEnvItem(variableName, items);
                }
            }
            else {
                WindowsUtils.log("no environment variables defined in registry");
            }

            // Runs after the loop so registry names come first. It adds PATH, USERPROFILE and the
            // other standard names only when the registry list lacks them, and adds nothing when
            // that list is null.
            items = addStandardVariables(variables, items);

            if (items.length > 0) {
                WindowsUtils.log("got environment");
            }
            else {
                WindowsUtils.log("Unable to get environment");
            }
        }
        catch(Exception x) {
            WindowsUtils.log("Unable to get the environment");
            WindowsUtils.log(x);
        }

        return items;
    }


    /**
     * Builds an attrib.exe command in the order program, sign flags such as +h, path, then slash
     * options, and runs it. Returns false only when an exception reaches the catch, which includes
     * a null permissions list.
     */
    public static boolean changePermissions(String path, List permissions) {
        boolean success = true;

        try {
            WindowsUtils.log("changing permissions for: " + path);
            WindowsUtils.log("         new permissions: " + permissions);

            int index = 0;
            int optionIndex = 0;

            // room for the program, every permission and the path
            String[] command = new String[permissions.size() + 2];
            // Slash options are buffered here so they can be placed after the path.
            String[] options = new String[permissions.size()];

            command[index++] = "attrib.exe";
            for (Iterator i=permissions.iterator(); i.hasNext(); ) {
                String permissionString = (String)i.next();
                // Entries starting with / are options; anything else is treated as an attribute
                // flag and goes before the path.
                if (permissionString.startsWith("/")) {
                    // "/d" is only passed on Windows 2000 and XP
                    if (permissionString.equals("/d")) {
                        if (OS.isWindows2000() || OS.isWindowsXP()) {
                            options[optionIndex++] = permissionString;
                        }
                    }
                    else {
                        options[optionIndex++] = permissionString;
                    }
                }
                else { // +h, -h
                    command[index++] = permissionString;
                }
            }
            command[index++] = path;

            // Appends the buffered options after the path, in their original order.
            if (optionIndex > 0) {
                int j = 0;
                while(j < optionIndex) {
                    command[index++] = options[j++];
                }
            }

            // drop unused slots left by skipped options
            if (index < command.length) {
                // For permissions [+h, /s, /d] on a system that is neither 2000 nor XP, the array
                // has 5 slots but only attrib.exe, +h, the path and /s fill them. That leaves
                // index at 4, so the array is cut to 4 elements.
                String[] usedCommand = new String[index];
                System.arraycopy(command, 0, usedCommand, 0, index);
                command = usedCommand;
            }

            WindowsUtils.log("permissions command: " + StringConversions.fromStrings(command));
            WindowsUtils.runCommand(command);
        }
        catch(Exception x) {
            success = false;
            WindowsUtils.rememberError("Unable to change permissioons", x);
        }

        return success;
    }

    public static Long getFreeDiskSpace(String drive) {
        // -1 is the answer off Windows and whenever the command or the read fails.
        Long freeSpace = new Long(-1L);

        if (OS.isWindows()) {

            // The helper writes the figure to FreeDiskSpaceResultsFilename in the temp dir, which
            // is read just below.
            String[] command = { WindowsCmdFile.getCommandProgramFilename(), "freespace", Exec.quoteArg(drive), Exec.quoteArg(WindowsUtils.getTempDir()) };
            try {
                WindowsUtils.runCommand(command);

                String filename = WindowsUtils.tempFilename(FreeDiskSpaceResultsFilename);
                try {
                    File file = new File(filename);
                    FileReader reader = new FileReader(file);
                    BufferedReader bufferReader = new BufferedReader(reader);

                    String line = bufferReader.readLine();

                    reader.close();
                    bufferReader.close();

                    // The file is deleted before parsing, so a non-numeric line still removes it;
                    // the NumberFormatException is caught below and -1 remains.
                    file.delete();

                    if (line != null) {
                        // The trimmed first line must hold a whole number that fits a long; for
                        // example, " 1048576 " becomes 1048576.
                        freeSpace = new Long(Long.parseLong(line.trim()));;
                    }
                }
                catch(Exception x) {
                    WindowsUtils.rememberError("Unable to read "+filename, x);
                }
            }
            catch(Exception x) {
                WindowsUtils.rememberError("Unable to execute command "+StringConversions.fromStrings(command), x);
            }
        }

        return freeSpace;
    }


    /**
     * Asks the helper for the short 8.3 form of an existing path. It returns the original path
     * when the file is missing, the platform is not Windows, the helper cannot run, or the answer
     * does not name an existing file. path must be non-null, since new File(null) throws
     * NullPointerException.
     */
    public static String getAncientShortPath(String path) {
        String shortPath = path;
        boolean validFile = false;

        if ((new File(path)).exists() && OS.isWindows()) {

            String commandProgramFilename = WindowsCmdFile.getCommandProgramFilename();
            // With no helper program name, validFile stays false and the original path is kept.
            if (commandProgramFilename != null && commandProgramFilename.length() > 0) {
                String[] command = { commandProgramFilename, WindowsPathShortenerCommand, Exec.quoteArg(path), Exec.quoteArg(WindowsUtils.getTempDir()) };
                try {
                    WindowsUtils.runCommand(command);
                    validFile = true;
                }
                catch(Exception x) {
                    WindowsUtils.rememberError("Unable to execute command "+StringConversions.fromStrings(command), x);
                    validFile = false;
                }
            }

            // Reads only when the helper ran without an exception; the answer is the trimmed first
            // line of ShortnameFilename.
            if (validFile) {
                try {
                    String shortnameTempFile = WindowsUtils.tempFilename(ShortnameFilename);
                    File file = new File(shortnameTempFile);
                    FileReader tempReader = new FileReader(file);
                    BufferedReader bufReader = new BufferedReader(tempReader);
                    String shortname = bufReader.readLine();
                    if (shortname != null) {
                        shortname = shortname.trim();
                        shortPath = shortname;
                    }
                    bufReader.close();
                    tempReader.close();

                    file.delete();
                }
                catch(Exception x) {
                    WindowsUtils.rememberError("Unable to read "+WindowsCmdFile.getCommandProgramFilename(), x);
                }
            }

            // Checks the helper's answer against the file system, so a short name that does not
            // exist falls back to the input path.
            if (shortPath != null && !(new File(shortPath)).exists()) {
                shortPath = path; // never return a bogus pathname
            }
        }
        else {
            shortPath = path;
        }

        return shortPath;
    }


    /**
     * Add a single environment item to the array of items.
     */
    private static final String[] addEnvItem(String variableName, String[] items) {
        // Null or empty names leave items unchanged.
        if (variableName != null && variableName.length() > 0) {
            String variableValue = getEnvVariable(variableName);
            // A name with no readable value still produces an entry; for example, FOO with a null
            // value becomes "FOO=".
            if (variableValue == null) {
                WindowsUtils.log("no value defined for " + variableName);
                variableValue = "";
            }
            // OS.addArg's return value is assigned back, and that array is what the caller
            // receives.
            items = OS.addArg(items, variableName + '=' + variableValue);
            WindowsUtils.log("env item: " + variableName + '=' + variableValue);
        }
        else {
            WindowsUtils.log("no variable defined");
        }

        return items;
    }


    /**
     * Nothing is added when registryVariables is null; on Vista, PUBLIC and PROGRAMDATA are also
     * checked.
     */
    private static final String [] addStandardVariables(List registryVariables, String [] items) {
        if (registryVariables != null) {
            items = addStandardVariable("PATH", registryVariables, items);
            items = addStandardVariable("ALLUSERSPROFILE", registryVariables, items);
            items = addStandardVariable("USERPROFILE", registryVariables, items);
            items = addStandardVariable("USERNAME", registryVariables, items);
            items = addStandardVariable("SYSTEMROOT", registryVariables, items);
            items = addStandardVariable("WINDIR", registryVariables, items);
            items = addStandardVariable("APPDATA", registryVariables, items);
            items = addStandardVariable("HOMEDRIVE", registryVariables, items);
            items = addStandardVariable("HOMEPATH", registryVariables, items);
            if (OS.isWindowsVista()) {
                items = addStandardVariable("PUBLIC", registryVariables, items);
                items = addStandardVariable("PROGRAMDATA", registryVariables, items);
            }
        }
        return items;
    }

    private static final String [] addStandardVariable(String variableName, List registryVariables, String [] items) {
        // contains compares with String.equals, so a registry name must match the spelling and
        // case exactly to skip the lookup.
        if (!registryVariables.contains(variableName)) {
            items = addEnvItem(variableName, items);
        }
        return items;
    }

    /**
     * Run a native Windows command and fetches the result.
     */
    private static final String runCommand(String[] command, String resultsFilename) {
        // Stays null when the command throws, when the results file can't be read, or when the
        // file is empty.
        String result = null;
        try {
            WindowsUtils.log("run command: " + StringConversions.fromStrings(command));
            WindowsUtils.runCommand(command);
            // The results file is read right after the command returns, so the helper must have
            // written its answer to this temp-dir file by then.
            String filename = WindowsUtils.tempFilename(resultsFilename);
            try {
                File file = new File(filename);
                FileReader reader = new FileReader(file);
                BufferedReader bufferReader = new BufferedReader(reader);

                String value = bufferReader.readLine();
                if (value != null) {
                    result = value.trim();
                }
                else {
                    WindowsUtils.log("file was empty");
                }

                reader.close();
                bufferReader.close();

                // Removing the file after reading keeps a later call that uses the same results
                // file from picking up this answer.
                file.delete();
            }
            catch(Exception x) {
                WindowsUtils.rememberError("Unable to read "+filename, x);
            }
        }
        catch(Exception x) {
            WindowsUtils.rememberError("Unable to execute command "+StringConversions.fromStrings(command), x);
        }
        WindowsUtils.log("result: " + result);
        return result;
    }

    /**
     * Reads a text file of NAME=value lines into an array, echoing each line, then deletes the
     * file; it logs a message when nothing was read.
     */
    public static void main(String [] argv) {
        String[] environment = new String[0];
        try {
            String filename = "/Users/Shared/temp/zos.zos";
            File file = new File(filename);
            if (file.exists()) {
                FileReader reader = new FileReader(file);
                BufferedReader bufferReader = new BufferedReader(reader);

                String envVar = bufferReader.readLine();
                while(envVar != null) {
                    System.out.println(envVar);
                    environment = OS.addArg(environment, envVar);
                    envVar = bufferReader.readLine();
                }

                reader.close();
                bufferReader.close();

                file.delete();

                System.out.println(environment.toString());
            }

            if (environment.length <= 0) {
                WindowsUtils.log("Unable to get environment");
            }
        }
        catch(Exception x) {
            WindowsUtils.log("Unable to get the environment");
            WindowsUtils.log(x);
        }
    }
}
