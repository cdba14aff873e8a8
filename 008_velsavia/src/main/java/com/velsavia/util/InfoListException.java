package com.velsavia.util;

/**
 * Thrown when an entry cannot be put in an InfoList.
 */
public class InfoListException extends Exception
{
    public InfoListException(String message)
    {
        super(message);
    }
}
