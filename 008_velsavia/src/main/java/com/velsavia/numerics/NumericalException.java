package com.velsavia.numerics;

/**
 * Thrown when a numerical method is given arguments it cannot work with, such as a singular matrix.
 */
public class NumericalException extends Exception
{
	public NumericalException(final String message)
	{
		super(message);
	}
} // NumericalException class
