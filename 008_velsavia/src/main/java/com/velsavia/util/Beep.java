package com.velsavia.util;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * Sounds to tell the user that an input was refused.
 */
public final class Beep
{
    private Beep()
    {
    }

    /**
     * Sounds the system beep (nothing happens without a display).
     */
    public static void boop()
    {
        if (!GraphicsEnvironment.isHeadless())
            Toolkit.getDefaultToolkit().beep();
    }
}
