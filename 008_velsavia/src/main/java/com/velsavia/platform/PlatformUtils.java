package com.velsavia.platform;

/**
 * Static access to the platform settings made through {@link Platform}.
 */
public final class PlatformUtils
{
    private PlatformUtils()
    {
    }

    /**
     * Determines whether debugging output was asked for with Platform.setDebug().
     *
     * @return true if debugging is on.
     */
    public static boolean isDebug()
    {
        return Platform.isDebug();
    }
}
