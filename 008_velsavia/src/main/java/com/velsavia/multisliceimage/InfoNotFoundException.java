package com.velsavia.multisliceimage;

/**
 * Thrown when an image holds no information under a requested tag.
 */
public class InfoNotFoundException extends Exception
{
    public InfoNotFoundException(String message)
    {
        super(message);
    }
}
