package com.valbeza.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Work with the Windows registry.
 *
 */
public class WindowsRegistry extends WindowsCmdFile implements WindowsConstants {

    /* Static methods --------------------------------------------- */

    /**
     * Get the data for the value name specified under the subkey specified.
     *
     * @param subkey The complete subkey such as hkey_local_machine\Software\Valve.
     * @param value The value such as InstallPath.
     */
    public static String getData(String subkey, String value) {
        // Null when the command file cannot be written or the reply is not ok. An empty string
        // when the reply's type is not String, DWord or Binary.
        String output = null;

        if (runCommand("query", subkey, value)) {
            output = getQueryResults();
        }

        return output;
    }

    /**
     * The DWord data for the value name under the subkey, or -1 when it is absent or not a
     * number. Decimal and "0x" hexadecimal data are both read.
     */
    public static int getIntData(String subkey, String value) {
        int data = -1;
        try {
            data = Integer.decode(getData(subkey, value).trim());
        } catch (Exception ex) {
            WindowsUtils.log(ex);
        }
        return data;
    }

    /**
     * Add the value name and data specified under the subkey specified.
     *
     * @param subkey The complete subkey such as hkey_local_machine\Software\Valve.
     * @param value The value such as InstallPath.
     * @param data The string data.
     */
    public static boolean addSubkey(String subkey, String value, String data) {
        // The data goes into a tab-separated line, so subkey, value and data must not contain
        // tabs.
        return runSimpleCommand("add", subkey, value, "String", data);
    }

    /**
     * Add the value name and data specified under the subkey specified.
     *
     * @param subkey The complete subkey such as hkey_local_machine\Software\Valve.
     * @param value The value such as InstallPath.
     * @param data The integer data.
     */
    public static boolean addSubkey(String subkey, String value, Integer data) {
        // The Integer is written through toString, as decimal digits.
        return runSimpleCommand("add", subkey, value, "DWord", data);
    }

    /**
     * Replace the data for the value name specified.
     *
     * @param subkey The complete subkey such as hkey_local_machine\Software\Valve.
     * @param value The value such as InstallPath.
     * @param data The string data.
     */
    public static boolean replaceData(String subkey, String value, String data) {
        return runSimpleCommand("replace", subkey, value, "String", data);
    }

    /**
     * Replace the data for the value name specified.
     *
     * @param subkey The complete subkey such as hkey_local_machine\Software\Valve.
     * @param value The value such as InstallPath.
     * @param data The integer data.
     */
    public static boolean replaceData(String subkey, String value, Integer data) {
        return runSimpleCommand("replace", subkey, value, "DWord", data);
    }

    /**
     * Replace the binary data for the value name specified.
     *
     * @param subkey The complete subkey such as hkey_local_machine\Software\Valve.
     * @param value The value such as InstallPath.
     * @param data The binary data as a string.
     * @return True if successful.
     */
    public static boolean replaceBinaryData(String subkey, String value, String data) {
        return runSimpleCommand("replace", subkey, value, "Binary", data);
    }

    /**
     * Append the data to the value specified under the subkey specified.
     *
     * @param subkey The complete subkey such as hkey_local_machine\Software\Valve.
     * @param value The value such as InstallPath.
     * @param data The string data.
     */
    public static boolean appendData(String subkey, String value, String data) {
        return runSimpleCommand("append", subkey, value, "String", data);
    }

    /**
     * Prepend the data to the value specified under the subkey specified.
     *
     * @param subkey The complete subkey such as hkey_local_machine\Software\Valve.
     * @param value The value such as InstallPath.
     * @param data The string data.
     */
    public static boolean prependData(String subkey, String value, String data) {
        return runSimpleCommand("prepend", subkey, value, "String", data);
    }

    /**
     * Delete the registry sub-key specified.
     *
     * @param subkey The complete subkey such as hkey_local_machine\Software\Valve.
     * @param value The value such as InstallPath.
     */
    public static boolean deleteSubkey(String subkey, String value) {
        // The empty data is not null, so the line still carries the type field followed by an
        // empty last field.
        return runSimpleCommand("delete", subkey, value, "String", "");
    }

    /**
     * Does the subkey exist?
     *
     * @param subkey The complete subkey such as hkey_local_machine\Software\Valve.
     */
    public static boolean exists(String subkey) {
        // Reads the result only through resultsOk. That call deletes the reply file, so a second
        // read would find nothing.
        boolean exists = false;

        if (runCommand("exists", subkey, "")) {
            exists = resultsOk("exists");
        }

        return exists;
    }

    /**
     * List the subkeys in the specified subkey.
     *
     * @param subkey The complete subkey such as hkey_local_machine\Software\Valve.
     * @param value The value such as InstallPath.
     *
     * @return a length 0 list if no subkeys, or null if it failed.
     */
    public static List enumerate(String subkey, String value) {
        // Null on failure, and an empty list when the reply is ok but has no entries.
        List listOfValues = null;

        if (runCommand("enumkey", subkey, value)) {
            listOfValues = getEnumerateResults();
        }

        return listOfValues;
    }

    /**
     * List the values in the specified subkey.
     *
     * @param subkey The complete subkey such as hkey_local_machine\Software\Valve.
     * @param value The value such as InstallPath.
     *
     * @return a length 0 list if no values, or null if it failed.
     */
    public static List enumerateData(String subkey, String value) {
        List listOfValues = null;

        if (runCommand("enumvalue", subkey, value)) {
            listOfValues = getEnumerateResults();
        }

        return listOfValues;
    }

    /**
     * Use regedit to import the entries from a file.
     *
     * Export file should look like the following:
     * [hkey_local_machine\Software\Valve\Half-Life\settings]
     * "Language"="english"
     *
     * @param registryFile The fully qualified file to import.
     * @return true if successful.
     */
    public static boolean importEntries(String registryFile) {
        boolean success = false;

        // Returns false when not on Windows or when the file is missing. true means regedit was
        // started, not that the import succeeded. /s keeps regedit from prompting.
        if (OS.isWindows() && (new File(registryFile)).exists()) {
            String windowsDir = WindowsDirs.getWindowsDirectory();
            File regeditFile = new File(windowsDir, "Regedit.exe");
            if (!regeditFile.exists()) {
                regeditFile = new File(windowsDir, "Regedit32.exe");
            }
            if (regeditFile.exists()) {
                try {
                    String[] cmds = { regeditFile.getPath(), "/s", registryFile };
                    WindowsUtils.runCommand(cmds);
                    success = true;
                } catch (Exception ex) {
                    WindowsUtils.rememberError("Unable to import registry entries", ex);
                }
            }
        }

        return success;
    }


    /**
     * Use regedit to export the entries under the given registry key.
     *
     * Any existing export file is removed first.
     *
     * Export file should look like the following:
     * [hkey_local_machine\Software\Valve\Half-Life\settings]
     * "Language"="english"
     *
     * @param exportFilename The fully qualified file to export to.
     * @param registryItem The registry key such as "HKEY_LOCAL_MACHINE\Software\Blizzard Entertainment\Diablo II".
     * @return true if successful.
     */
    public static boolean exportEntries(String exportFilename, String registryItem) {
        boolean success = false;

        if (OS.isWindows()) {
            File exportFile = new File(exportFilename);
            // Removed first so a leftover file from an earlier export is not taken for this one.
            // This happens even when regedit is not found.
            if (exportFile.exists()) {
                exportFile.delete();
            }

            String windowsDir = WindowsDirs.getWindowsDirectory();
            File regeditFile = new File(windowsDir, "Regedit.exe");
            if (!regeditFile.exists()) {
                regeditFile = new File(windowsDir, "Regedit32.exe");
            }
            if (regeditFile.exists()) {
                // Add quotes around the registry key if there are
                // spaces and no quotes already.
                if (registryItem.indexOf(" ") != -1 && !registryItem.startsWith("\"") && !registryItem.endsWith("\"")) {
                    registryItem = "\"" + registryItem + '"';
                }
                try {
                    WindowsUtils.log("exporting: " + registryItem + " to " + exportFilename);
                    String[] cmds = { regeditFile.getPath(), "/e", exportFilename, registryItem };
                    WindowsUtils.runCommand(cmds);
                    success = true;
                } catch (Exception ex) {
                    WindowsUtils.rememberError("Unable to export registry entries", ex);
                }
            }
        }

        return success;
    }

    /**
     * Converts a string to the hex values of its bytes, followed by a "0000" terminator.
     *
     * @return The hexadecimal string, or the input if it is null or empty.
     */
    public static String toUnicode(String string) {
        String s = string;
        if (s != null && s.length() > 0) {
            WindowsUtils.log("input: \"" + s + '"');
            try {
                // getBytes uses the platform default charset, so the output depends on that
                // charset, not on UTF-16.
                byte[] bits = s.getBytes();
                StringBuffer buf = new StringBuffer();
                for (int j = 0; j < bits.length; j++) {
                    // Masking with 0xff keeps bytes above 0x7f from becoming negative ints, which
                    // would print as eight hex digits. Example: "AB" becomes "41420000".
                    String hex = Integer.toHexString(bits[j] & 0xff);
                    // Pads single digits, so 0x0a becomes "0a".
                    while (hex.length() < 2) {
                        hex = "0" + hex;
                    }
                    buf.append(hex);
                }
                buf.append("0000");
                s = buf.toString(); // null terminated
            } catch (Exception ex) {
                WindowsUtils.log(ex);
            }
        }
        return s;
    }

    /**
     * The output for a Query.
     */
    private static final String getQueryResults() {
        String data = null;

        String querystatsFilename = WindowsUtils.tempFilename("regstats.txt");
        File queryFile = new File(querystatsFilename);
        BufferedReader buffReader = null;

        try {
            FileReader reader = new FileReader(queryFile);
            buffReader = new BufferedReader(reader);

            // An empty reply file makes readLine return null, which makes the tokenizer throw, and
            // the result stays null.
            String line = buffReader.readLine();
            int index = 0;
            String type = "";
            String val = "";
            String value = "";

            // The data type is the next-to-last token and the data is the last.
            StringTokenizer tokenizer = new StringTokenizer(line, "\t");
            // StringTokenizer skips empty fields, so "query\tok\tString\t" yields only three
            // tokens. type then becomes "ok", and an empty string value comes back as "". Data
            // containing a tab keeps only its last part.
            while (tokenizer.hasMoreTokens()) {
                type = val;
                val = tokenizer.nextToken();
                if (index == 1) {
                    value = val;
                }
                index = index + 1;
            }

            if (value.equalsIgnoreCase("ok")) {
                if (type.equalsIgnoreCase("String") || type.equalsIgnoreCase("DWord") || type.equalsIgnoreCase("Binary")) {
                    data = val;
                } else {
                    data = "";
                }
            }

            buffReader.close();
            reader.close();
        } catch (Exception ex) {
            WindowsUtils.rememberError("Unable to query registry entries", ex);
        } finally {
            closeReader(buffReader);
        }

        // Try to delete the file, good or bad.
        queryFile.delete();

        return data;
    }

    /**
     * Closes a results reader that was opened; a failure to close is only logged.
     */
    private static final void closeReader(BufferedReader buffReader) {
        if (buffReader != null) {
            try {
                buffReader.close();
            } catch (Exception closeEx) {
                WindowsUtils.log(closeEx);
            }
        }
    }

    /**
     * Get the results from an enumeration series.
     */
    private static final List getEnumerateResults() {
        List list = null;
        String enumerateFilename = WindowsUtils.tempFilename("regstats.txt");
        File enumerateFile = new File(enumerateFilename);
        BufferedReader buffReader = null;
        try {
            FileReader reader = new FileReader(enumerateFile);
            buffReader = new BufferedReader(reader);

            String line = buffReader.readLine();
            // Created as a Vector, which the cast below relies on.
            List enumValues = new Vector();
            int index = 0;
            String status = "";
            StringTokenizer tokenizer = new StringTokenizer(line, "\t");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                // Token 0 is skipped, token 1 is the status, and every later token is one entry.
                // Empty entries disappear, and an entry containing a tab becomes two.
                if (index != 0) {
                    if (index == 1) {               // status
                        status = token;
                    } else {                        // the rest is a list of registry data
                        enumValues.add(token);
                    }
                }
                index = index + 1;
            }
            if (status.equalsIgnoreCase("ok")) {
                list = (Vector)enumValues;
            }

            buffReader.close();
            reader.close();
        } catch (Exception ex) {
            WindowsUtils.log("Unable to query registry entries");
            WindowsUtils.log(ex);
        } finally {
            closeReader(buffReader);
        }

        // Try to delete the file, good or bad.
        enumerateFile.delete();

        return list;
    }


    /**
     * This will run the registry command, and confirm that it worked.
     */
    private static final boolean runSimpleCommand(String cmd, String subkey, String value, String dataType, Object data) {

        // A command that was written and started is still checked against the reply status.
        boolean success = runCommand(cmd, subkey, value, dataType, data);
        if (success) {
            success = resultsOk(cmd);
        }

        return success;
    }


    private static final boolean runCommand(String cmd, String subkey, String value) {
        return runCommand(cmd, subkey, value, null, null);
    }

    /**
     * Writes a command to the registry command file and runs the command program with it.
     *
     * @param cmd The command.
     * @param subkey The subkey.
     * @param value The name of the value.
     * @param dataType The data type.
     * @param data The data.
     *
     * @return true if successful.
     */
    private static final boolean runCommand(String cmd, String subkey, String value, String dataType, Object data) {

        // true means only that the command file was written and the program call returned without
        // an exception.
        boolean success = true;

        WindowsUtils.log(cmd + ": " + subkey + '\\' + value);

        // Delete any resulting stats file.
        String statsFile = WindowsUtils.tempFilename("regstats.txt");
        // The old reply is deleted first so a result from a previous command is not read as this
        // one's.
        File tmpFile = new File(statsFile);
        tmpFile.delete();

        // Create the command file.
        String cmdFile = WindowsUtils.tempFilename("specreg");
        tmpFile = new File(cmdFile);

        try {
            FileOutputStream output = new FileOutputStream(tmpFile);
            PrintWriter writer = new PrintWriter(output);

            String cmdString = cmd + '\t' + subkey + '\t' + value;
            // Three fields for query, exists and enum commands, and five when both a type and data
            // are given.
            if (dataType != null && data != null) {        // Add the data type and data to the command if there is any data.
                cmdString = cmdString + '\t' + dataType + '\t' + data;
            }

            writer.println(cmdString);

            writer.close();
            output.close();

            // Run the registry command file.
            String[] cmds = { getCommandProgramFilename(), "registry", cmdFile };
            WindowsUtils.runCommand(cmds);

            // Try to remove the command file.
            tmpFile.delete();
        } catch (Exception ex) {
            success = false;
            WindowsUtils.log("Unable to " + cmd);
            WindowsUtils.log(ex);
        }

        return success;
    }


    /**
     * Was the regstat result ok.
     */
    private static final boolean resultsOk(String cmd) {
        // Tests the second tab-separated token of the first reply line. With a single token, that
        // token itself is tested, and an empty file ends in the catch and gives false. The file is
        // deleted afterwards, so this works once per command.
        boolean ok = false;

        String statsFile = WindowsUtils.tempFilename("regstats.txt");
        File tmpFile = new File(statsFile);
        BufferedReader buffReader = null;

        try {
            FileReader reader = new FileReader(tmpFile);
            buffReader = new BufferedReader(reader);

            String line = buffReader.readLine();
            String value = "";
            StringTokenizer tokenizer = new StringTokenizer(line, "\t");
            int index = 0;
            while (tokenizer.hasMoreTokens() && index < 2) {
                value = tokenizer.nextToken();
                index = index + 1;
            }

            if (value.equalsIgnoreCase("ok")) {
                ok = true;
            }

            buffReader.close();
            reader.close();
        } catch (Exception ex) {
            WindowsUtils.log(ex);
        } finally {
            closeReader(buffReader);
        }

        // Try to delete the file, good or bad.
        tmpFile.delete();

        return ok;
    }
}
