package com.velsavia.multisliceimage;

/**
 * Whether MultiSliceImage prints debugging messages: on when the system property
 * "multisliceimage.debug" is "true".
 */
public final class MultiSliceImageDebug
{
    private MultiSliceImageDebug()
    {
    }

    public static boolean isOn()
    {
        return Boolean.getBoolean("multisliceimage.debug");
    }
}
