package com.velsavia.multisliceimage.roi;

/**
 * What masking does to the pixels of an image: nothing, or set the pixels inside or outside the
 * ROIs to the mask value, either hard (whole pixels) or soft (weighted by the fraction of each
 * pixel that is covered).
 */
public enum MaskAction
{
    NONE,
    MASK_INSIDE,
    MASK_OUTSIDE,
    MASK_INSIDE_SOFT,
    MASK_OUTSIDE_SOFT
}
