package com.velsavia.multisliceimage.roi;

/**
 * Thrown when a region of interest is not valid or cannot be made.
 */
public class ROIException extends Exception
{
    public ROIException(String message)
    {
        super(message);
    }
}
