package com.velsavia.util;

import java.io.File;
import java.util.prefs.Preferences;

/**
 * Helpers shared by the programs.
 */
public final class Util
{
    /**
     * The Preferences node and key that hold the folder in which the programs start.
     */
    static final String PREFERENCES_NODE_NAME = "/com/velsavia/util";
    static final String STARTUP_DIRECTORY_KEY = "startupDirectory";

    private Util()
    {
    }

    /**
     * Gets the folder in which a program with windows starts (and its file choosers open): the one
     * saved in the Preferences, else the user's home folder.
     *
     * @return the folder (which may no longer exist).
     */
    public static File getPreferredStartupDirectory()
    {
        return new File(Preferences.userRoot().node(PREFERENCES_NODE_NAME)
                .get(STARTUP_DIRECTORY_KEY, System.getProperty("user.home")));
    }
}
