package com.valbeza.io;

import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.runtime.WindowsCommands;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Creates each missing directory along a path one level at a time. It records only the directories
 * this instance actually made, and getCreatedDirs returns them.
 */
public class MakeDirs
{
    private Log log;

    private java.util.List createdDirs;

    public MakeDirs()
    {
        init();
    }

    /**
     *  Make any missing subdirectories in the dirs string.
     */
    public void mkdirs(String dirs)
    {
        mkdirs(new File(dirs));
    }

    /**
     *  Make any missing subdirectories in the file.
     */
    public void mkdirs(File dirs)
    {
        logMessage("making any missing subdirectories: " + dirs);

        String dirStr = dirs.getPath();
        // Tokenizing on the separator drops empty tokens. A leading separator is therefore lost
        // here and put back by getDirPrefix, and "a//b" yields just "a" and "b".
        StringTokenizer dirTokens = new StringTokenizer(dirStr, File.separator);

        if (dirTokens.hasMoreTokens()) {

            // Make sure the first directory exists.
            String token = dirTokens.nextToken();
            // For "/opt/app/lib" this is "/opt"; "app" and "lib" are then resolved against it in
            // turn.
            File subdir = new File(getDirPrefix(dirStr) + token);
            logMessage("initial subdir: " + subdir.getPath());
            boolean createdOk = createSubdir(subdir);

            // If the first directory was ok, make all the subdirectories.
            while (dirTokens.hasMoreTokens() && createdOk) {
                token = dirTokens.nextToken();
                subdir = new File(subdir, token);
                createdOk = createSubdir(subdir);
            }
        }

        // Only logs whether the full path exists; callers of this void method must check for
        // themselves.
        logMessage("   ok: " + dirs.exists());
    }

    /**
     *  Make any missing subdirectories in the /dirs/ string,
     *  and make them with the same permissions given in the
     *  perms string.
     */
    public void mkdirs(File dirs, String perms)
    {
        mkdirs(dirs.getAbsolutePath(), perms);
    }

    /**
     *  Make any missing subdirectories in the /dirs/ string,
     *  and make them with the same permissions given in the
     *  perms string, and return true if ok, false if not ok.
     */
    public boolean mkdirs(String dirs, String perms) // octal perms like 0644
    {
        boolean ok;

        // The level-by-level pass runs first on every platform, so createdDirs lists the new
        // levels before permissions are applied.
        mkdirs(dirs);


        if (OS.isUnix())
        {
            ok = UnixCommands.mkdirs(dirs, perms);
        }
        else
        {
            File dirFile;

            dirFile = new File(dirs);
            ok = dirFile.mkdirs() || dirFile.isDirectory();
            if (OS.isWindows())
            {
                java.util.List optionList;
                boolean isDirectory;
                boolean permsOk;
                String octalPerm;
                boolean readAllowed = false;

                isDirectory = dirFile.isDirectory();
                permsOk = true;
                octalPerm = perms;
                // "0644" becomes "644"; a string of three digits or fewer is used as is.
                if (octalPerm.length() > 3)
                {
                    octalPerm = octalPerm.substring(1); // just get the group/world octal number, not the directory status.
                }
                for (int i = 0; i < octalPerm.length() && permsOk; i++)
                {
                    try
                    {
                        int octalValue = Integer.valueOf(octalPerm.substring(i, i + 1)).intValue();

                        // Any digit of 6 or 7 removes read access: "0644" gives "-r", "0555" gives
                        // "+r". A non-digit stops parsing and no attributes are changed.
                        if (octalValue > 5)
                        {
                            readAllowed = true; // found a perm bigger than read/write ok.
                        }
                    }
                    catch (Exception exception)
                    {
                        permsOk = false;
                    }
                }

                optionList = new Vector();
                if (permsOk)
                {
                    if (readAllowed)
                    {
                        // too open
                        optionList.add("-r");
                    }
                    else
                    {
                        // too closed
                        optionList.add("+r");
                    }

                    if (isDirectory)
                    {
                        optionList.add("/s");
                        optionList.add("/d");
                    }
                }

                // With no options, ok stays true if the directory was made or already exists.
                if (optionList.size() > 0)
                {
                    ok = WindowsCommands.changePermissions(dirs, optionList);
                }
            }
        }

        return ok;
    }

    /**
     *  Return a List of the directories that were created by this MakeDirs instance.
     */
    public java.util.List getCreatedDirs()
    {
        return createdDirs;
    }

    /**
     *  Create a single subdirectory and return true if ok, false if there was
     *  a problem.
     */
    private final boolean createSubdir(File subdir)
    {
        boolean ok;

        ok = true;
        // An existing directory counts as success but is not recorded as created.
        if (subdir.exists()) {
            logMessage("exists: " + subdir.getPath());
        }
        else {
            subdir.mkdir();
            // Existence is checked instead of mkdir's result, so a directory that appeared by
            // other means still counts and is recorded.
            if (subdir.exists()) {
                ok = true;
                createdDirs.add(subdir.getPath());
                logMessage("created: " + subdir.getPath());
            }
            else {
                ok = false;
                logMessage("unable to make " + subdir.getPath());
            }
        }

        return ok;
    }

    /**
     *  Return the string which must precede the first subdirectory:
     *  the file separator if the path starts with one, otherwise an
     *  empty string.
     */
    private final String getDirPrefix(String dirStr) // string of subdirectories
    {
        String dirPrefix;

        dirPrefix = "";
        if (dirStr.startsWith(File.separator)) {
            dirPrefix = File.separator;
        }

        return dirPrefix;
    }

    /**
     *  Write a message to the log.
     */
    private final void logMessage(String message)
    {
        log.write(message);
    }

    /**
     *  Set up instance variables.
     */
    private final void init()
    {
        log = new Log("makedirs");
        createdDirs = new Vector();
    }
}
