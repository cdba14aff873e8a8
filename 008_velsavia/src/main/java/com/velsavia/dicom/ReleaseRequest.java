package com.velsavia.dicom;

/**
 * Thrown when a reader gives DICOM data up: the data cannot be read as asked (for example in the
 * transfer syntax tried), and the caller may try another way.
 */
public class ReleaseRequest extends Exception
{
    public ReleaseRequest(String message)
    {
        super(message);
    }
}
