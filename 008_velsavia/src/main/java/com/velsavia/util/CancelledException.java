package com.velsavia.util;

/**
 * Thrown when the user cancels an operation.
 */
public class CancelledException extends Exception
{
    public CancelledException(String message)
    {
        super(message);
    }

    public CancelledException()
    {
        super("cancelled");
    }
}
