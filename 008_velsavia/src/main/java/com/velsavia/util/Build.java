package com.velsavia.util;

/**
 * The version of this build of the tools.
 */
public final class Build
{
    private static final String MAJOR_VERSION = "1.0";
    private static final String VERSION = MAJOR_VERSION + ".0";

    private Build()
    {
    }

    /**
     * Gets the full version, such as "1.0.0".
     */
    public static String getVersion()
    {
        return VERSION;
    }

    /**
     * Gets the major version, such as "1.0", by which licences are issued.
     */
    public static String getMajorVersion()
    {
        return MAJOR_VERSION;
    }

    /**
     * Prints the version on the standard output.
     */
    public static void printVersion()
    {
        System.out.println("Version " + VERSION);
    }
}
