package com.velsavia.util;

/**
 * Thrown when an argument (a value typed by the user or passed by a caller) is not valid.
 */
public class InvalidArgumentException extends Exception
{
    public InvalidArgumentException(String message)
    {
        super(message);
    }

    public InvalidArgumentException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
