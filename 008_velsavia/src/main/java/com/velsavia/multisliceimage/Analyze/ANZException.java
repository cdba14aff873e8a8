package com.velsavia.multisliceimage.Analyze;

import com.velsavia.image.InvalidImageException;

/**
 * Thrown when an Analyze 7.5 image or header is not valid.
 */
public class ANZException extends InvalidImageException
{
    public ANZException(String message)
    {
        super(message);
    }
}
