package com.velsavia.formula;

/**
 * A named value that a formula reads each time it is evaluated.
 */
public class Variable extends com.velsavia.expression.Variable
{
	public Variable(final String name, final double value)
	{
		super(name, value);
	}
} // Variable class
