package com.velsavia.expression;

/**
 * A named value that an Expression reads each time it is evaluated.
 */
public class Variable
{
	private final String name;
	private double value;

	public Variable(final String name, final double value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName() { return this.name; }

	public double getValue() { return this.value; }

	public void setValue(final double value) { this.value = value; }
} // Variable class
