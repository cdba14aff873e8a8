package com.velsavia.numerics;

/**
 * Thrown when a function's evaluation does not converge.
 */
public class EvaluationException extends Exception
{
	public EvaluationException(final String message)
	{
		super(message);
	}
} // EvaluationException class
