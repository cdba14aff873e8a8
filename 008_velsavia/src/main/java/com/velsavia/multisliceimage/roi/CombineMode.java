package com.velsavia.multisliceimage.roi;

/**
 * How the areas of several ROIs are combined into one region.
 */
public enum CombineMode
{
    XOR,
    UNION,
    INTERSECTION
}
