package com.velsavia.license;

/**
 * Thrown when a licence cannot be obtained or is not valid.
 */
public class LicenseException extends Exception
{
    public LicenseException(String message)
    {
        super(message);
    }

    public LicenseException(Throwable cause)
    {
        super(cause);
    }
}
