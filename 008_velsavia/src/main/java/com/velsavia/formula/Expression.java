package com.velsavia.formula;

/**
 * A parsed formula; toString gives back the text it was parsed from.
 */
public class Expression
{
	private final String text;
	private final com.velsavia.expression.Expression parsed;

	Expression(final String text, final com.velsavia.expression.Expression parsed)
	{
		this.text = text;
		this.parsed = parsed;
	}

	public double evaluate() { return this.parsed.evaluate(); }

	@Override
	public String toString() { return this.text; }
} // Expression class
