package com.velsavia.maths;

/**
 * Thrown when a FunctionMinimiser cannot reach a minimum.
 */
public class MinimiserException extends Exception
{
	public MinimiserException(final String message)
	{
		super(message);
	}
} // MinimiserException class
