package com.velsavia.multisliceimage.Analyze;

/**
 * Whether the Analyze classes print debugging messages: on when the system property
 * "analyze.debug" is "true".
 */
public final class ANZDebug
{
    private ANZDebug()
    {
    }

    public static boolean isOn()
    {
        return Boolean.getBoolean("analyze.debug");
    }
}
