package com.velsavia.expression;

/**
 * Thrown when an expression's text cannot be parsed.
 */
public class ExpressionException extends Exception
{
	public ExpressionException(final String message)
	{
		super(message);
	}
} // ExpressionException class
