package com.velsavia.platform;

import com.velsavia.license.License;

import java.io.IOException;
import java.util.List;

/**
 * Settings that decide how programs write their messages and files: line endings, the GCP
 * (checksummed files) mode, and whether the program runs at the command line.
 */
public final class MessageType
{
    /**
     * The line separator written in messages and text files.
     */
    public static final String NEWLINE = Platform.NEWLINE;

    /**
     * The same as NEWLINE.
     */
    public static final String LINE_SEPARATOR = NEWLINE;

    /**
     * The system property that turns GCP mode on when "true".
     */
    public static final String GCP_PROPERTY = "Platform.GCP";

    private static String applicationName = null;
    private static License applicationLicense = null;

    private MessageType()
    {
    }

    /**
     * Determines whether GCP mode is on. It is read from the system property each time, so it can
     * be switched while the program runs.
     *
     * @return true if the system property Platform.GCP is "true".
     */
    public static boolean isGCP()
    {
        return Boolean.parseBoolean(System.getProperty(GCP_PROPERTY));
    }

    /**
     * Gets the Host IDs of this computer.
     *
     * @return the Host IDs.
     * @throws IOException if they cannot be found.
     * @see Platform#getHostIds()
     */
    public static List getHostIDs() throws IOException
    {
        return Platform.getHostIds();
    }

    /**
     * Registers the running application and its licence.
     *
     * @param name the application name.
     * @param license the application's licence.
     */
    public static void registerApplication(String name, License license)
    {
        applicationName = name;
        applicationLicense = license;
    }

    /**
     * Determines whether the application runs at the command line rather than in windows.
     *
     * @return true when there is no display.
     */
    public static boolean isCommandLineMode()
    {
        return Platform.isHeadless();
    }
}
