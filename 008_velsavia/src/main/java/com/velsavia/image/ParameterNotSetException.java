package com.velsavia.image;

/**
 * Thrown when an image parameter (such as a pixel size) has not been set.
 */
public class ParameterNotSetException extends Exception
{
    public ParameterNotSetException(String message)
    {
        super(message);
    }
}
