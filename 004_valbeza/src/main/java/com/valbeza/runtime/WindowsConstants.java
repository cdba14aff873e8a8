/*
 * Shared string constants for the Windows helper classes, which implement this interface to use
 * the names unqualified. They cover command verbs placed after the helper program name, names of
 * the one-line result files the helper writes into the temp directory, and user scope arguments.
 * They also cover registry operation names and registry value types. Changing a verb or result
 * filename changes what the helper is asked for or where its answer is looked for, so the helper
 * and its callers must agree on each string.
 */
package com.valbeza.runtime;

public interface WindowsConstants {

    public static final String WindowsCommandsFilename = "WinCmds.exe";

    /** Spec filenames */
    public static final String MenuSpecFilename = "specmenu";
    public static final String DesktopSpecFilename = "specdesktop";
    public static final String RegistrySpecFilename = "specreg";

    /**
     * Scope values that WindowsDirs appends as the last argument of a directory command; leaving
     * the argument off gives the current user.
     */
    public static final String CurrentUser = "currentUser";
    public static final String AllUsers = "allUsers";

    public static final String WindowsRegistryEditorCommand = "registry";
    public static final String WindowsProgramsMenuCommand = "programsMenu";
    public static final String WindowsDelProgramsMenu = "deleteProgramsMenu";
    public static final String WindowsCmdLogFilename = "wincmds";
    public static final String WindowsStartupMenuCommand = "startupMenu";
    public static final String WindowsProgramManagerDirCommand = "progmandir";
    public static final String WindowsDesktopCommand = "desktop";

    public static final String WindowsAddProgramsMenu = "addProgramsMenu";
    public static final String WindowsAddStartupMenu = "addStartupMenu";
    public static final String WindowsDelStartupMenu = "deleteStartupMenu";
    public static final String WindowsAddDesktop = "addDesktop";
    public static final String WindowsDelDesktop = "deleteDesktop";

    // get short (ancient MS-DOS 8.3 style) path: "shortname"
    public static final String WindowsPathShortenerCommand = "shortname";
    /**
     * WindowsDirs passes the directory verbs as the argument right after the program name, with
     * the temp dir next. WindowsFreeDiskSpaceCommand has the same text as the literal that
     * WindowsCommands uses.
     */
    public static final String WindowsNtCommand = "nt";
    public static final String WindowsDirCommand = "windir";
    public static final String WindowsAppDataCommand = "appdatadir";
    public static final String WindowsMenusDirCommand = "menusdir";
    public static final String WindowsStartupMenusDirCommand = "startmenusdir";
    public static final String WindowsDesktopDirCommand = "desktopdir";
    public static final String WindowsDocumentsDirCommand = "documentsdir";
    public static final String WindowsFreeDiskSpaceCommand = "freespace";

    /** Command to get the system path**/
    public static final String WindowsPathCommand = "path";

    /** Command to get an environment variable **/
    public static final String WindowsEnvVariableCommand = "envvar";

    /** Name of file containing the shortname results. */
    public static final String ShortnameFilename = "winsname.txt";  // in temp dir
    public static final String RegistryResultsFilename = "regstats.txt";
    public static final String NtResultsFilename = "winnt.txt";
    /**
     * Each result file is resolved with WindowsUtils.tempFilename, read for its first line and
     * then deleted by the reader. This name is shared by every directory verb, so one answer must
     * be read before the next directory command runs.
     */
    public static final String DirectoryResultsFilename = "windir.txt"; // in temp dir
    public static final String FreeDiskSpaceResultsFilename = "winspace.txt"; // in temp dir
    /**
     * Answer files read by getSystemPath and getEnvVariable.
     */
    public static final String PathOutputFilename = "winpath.txt"; // in temp dir
    public static final String EnvOutputFilename = "winenv.txt"; // in temp dir

    public static final String AddRegistryEntry = "add";
    public static final String ReplaceRegistryEntry = "replace";
    public static final String AppendRegistryEntry = "append";
    public static final String PrependRegistryEntry = "prepend";
    public static final String DeleteRegistryEntry = "delete";
    public static final String ExistsRegistryEntry = "exists";
    public static final String QueryRegistryEntry = "query";
    public static final String EnumKeyRegistryEntry = "enumkey";
    public static final String EnumValueRegistryEntry = "enumvalue";

    public static final String InvokerFilename = "invoker.exe";

    /**
     * Names of registry value kinds: a string, a 32-bit double word and raw binary.
     */
    public static final String StringType = "String";
    public static final String DWordType = "DWord";
    public static final String BinaryType = "Binary";
}
