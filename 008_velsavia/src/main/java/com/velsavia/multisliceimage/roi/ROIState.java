package com.velsavia.multisliceimage.roi;

import java.awt.Color;

/**
 * The states of an ROI, each drawn in its own colour.
 */
public enum ROIState
{
    NORMAL(Color.RED),
    SELECTED(Color.YELLOW),
    EDITABLE(Color.GREEN),
    EDIT_OUTLINE(Color.CYAN),
    DELETED(Color.GRAY),
    DELETED_SELECTED(Color.LIGHT_GRAY);

    /**
     * The colours a user may give an ROI, numbered from 1.
     */
    private static final Color[] USER_COLOURS = {
            Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA, Color.ORANGE, Color.PINK, Color.WHITE
    };

    private final Color colour;

    ROIState(Color colour)
    {
        this.colour = colour;
    }

    /**
     * Gets the colour in which an ROI in this state is drawn.
     *
     * @param userColour the ROI's user colour: 0 for the state's own colour, or 1 to
     *                   getNChoosableColors(). It is used only in the NORMAL state.
     * @return the colour.
     */
    public Color getDrawColor(byte userColour)
    {
        if (this == NORMAL && userColour > 0 && userColour <= USER_COLOURS.length)
            return USER_COLOURS[userColour - 1];
        return this.colour;
    }

    /**
     * Gets the number of colours a user may give an ROI.
     */
    public static int getNChoosableColors()
    {
        return USER_COLOURS.length;
    }
}
