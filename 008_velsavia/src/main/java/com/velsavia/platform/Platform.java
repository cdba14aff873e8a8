package com.velsavia.platform;

import com.velsavia.license.License;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Platform-wide settings and facts about the computer the program runs on.
 */
public final class Platform
{
    /**
     * The line separator of this platform.
     */
    public static final String NEWLINE = System.lineSeparator();

    /**
     * The same as NEWLINE.
     */
    public static final String NEW_LINE = NEWLINE;

    private static boolean debug = false;
    private static String programName = null;
    private static License license = null;

    private Platform()
    {
    }

    /**
     * Sets up the platform for a program.
     *
     * @param name the program name.
     * @param programLicense the program's licence, or null for a program that needs none.
     */
    public static void setup(String name, License programLicense)
    {
        programName = name;
        license = programLicense;
    }

    /**
     * Sets whether debugging output is wanted.
     *
     * @param on true for debugging output.
     */
    public static void setDebug(boolean on)
    {
        debug = on;
    }

    static boolean isDebug()
    {
        return debug;
    }

    /**
     * Determines whether the program runs without a display.
     *
     * @return true if there is no display, keyboard or mouse.
     */
    public static boolean isHeadless()
    {
        return GraphicsEnvironment.isHeadless();
    }

    /**
     * Gets the Host IDs of this computer: the MAC addresses of its ethernet adapters, as twelve
     * hexadecimal digits each, in interface order.
     *
     * @return the Host IDs (never empty).
     * @throws IOException if the adapters cannot be listed or none has a MAC address.
     */
    public static List<String> getHostIds() throws IOException
    {
        final List<String> ids = new ArrayList<String>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
        {
            final byte[] mac = ni.getHardwareAddress();
            if (ni.isLoopback() || mac == null || mac.length != 6)
                continue;
            final StringBuilder sb = new StringBuilder();
            for (byte b : mac)
                sb.append(String.format("%02x", b & 0xff));
            if (!ids.contains(sb.toString()))
                ids.add(sb.toString());
        }
        if (ids.isEmpty())
            throw new IOException("no ethernet adapter with a MAC address was found");
        return ids;
    }

    /**
     * Gets help text that tells the user how to find which MAC address belongs to which adapter.
     *
     * @return the help text.
     */
    public static String getAdapterHelp()
    {
        if (System.getProperty("os.name", "").startsWith("Windows"))
            return "Open a command window and type \"ipconfig /all\": each adapter's MAC address" + NEWLINE +
                    "is listed as its \"Physical Address\".";
        return "Open a terminal and type \"ip link\" (or \"ifconfig -a\"): each adapter's MAC" + NEWLINE +
                "address is listed after \"link/ether\" (or \"ether\").";
    }
}
