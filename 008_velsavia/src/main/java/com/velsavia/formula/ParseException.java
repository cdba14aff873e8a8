package com.velsavia.formula;

/**
 * Thrown when a formula's text cannot be parsed.
 */
public class ParseException extends Exception
{
	public ParseException(final String message)
	{
		super(message);
	}
} // ParseException class
