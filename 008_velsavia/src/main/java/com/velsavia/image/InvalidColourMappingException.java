package com.velsavia.image;

/**
 * Thrown when a colour mapping cannot be made or read.
 */
public class InvalidColourMappingException extends Exception
{
    public InvalidColourMappingException(String message)
    {
        super(message);
    }
}
