package com.velsavia.image;

/**
 * Thrown when an image cannot be read, written or used as asked.
 */
public class InvalidImageException extends Exception
{
    public InvalidImageException(String message)
    {
        super(message);
    }
}
