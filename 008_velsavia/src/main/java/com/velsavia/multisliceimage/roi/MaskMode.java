package com.velsavia.multisliceimage.roi;

import com.velsavia.util.InvalidArgumentException;

/**
 * Decides which pixels count as inside an ROI when masking: a pixel is inside when the fraction of
 * it that the ROI covers is at least the mode's threshold.
 */
public enum MaskMode
{
    ANY(Double.MIN_VALUE, "partly or wholly within"),
    HALF(0.5, "at least half within"),
    ALL(1.0, "wholly within");

    private final double threshold;
    private final String toolTip;

    MaskMode(double threshold, String toolTip)
    {
        this.threshold = threshold;
        this.toolTip = toolTip;
    }

    /**
     * Gets the smallest covered fraction of a pixel for which the pixel is inside.
     */
    public double threshold()
    {
        return this.threshold;
    }

    /**
     * Gets a description of the pixels that are inside, for a tool tip.
     */
    public String getToolTipString()
    {
        return this.toolTip;
    }

    /**
     * Gets the MaskMode named by a string (the constant's name in any case).
     *
     * @param s the name.
     * @return the MaskMode.
     * @throws InvalidArgumentException if no MaskMode has that name.
     */
    public static MaskMode getInstance(String s) throws InvalidArgumentException
    {
        for (MaskMode mode : values())
            if (mode.name().equalsIgnoreCase(s == null ? "" : s.trim()))
                return mode;
        throw new InvalidArgumentException("unknown mask mode: " + s);
    }
}
