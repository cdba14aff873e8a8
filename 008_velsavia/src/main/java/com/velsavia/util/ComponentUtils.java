package com.velsavia.util;

import java.awt.Insets;

/**
 * Values shared by the user-interface components.
 */
public final class ComponentUtils
{
    /**
     * Zero insets, for buttons with no margin.
     */
    public static final Insets NULL_INSETS = new Insets(0, 0, 0, 0);

    private ComponentUtils()
    {
    }
}
