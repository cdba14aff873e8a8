package com.velsavia.formula;

import com.velsavia.expression.ExpressionException;
import com.velsavia.expression.ExpressionParser;

import java.util.List;

/**
 * Parses formulas of the Variables set with setVariables, with the syntax and functions of
 * ExpressionParser.
 */
public class Parser
{
	private final ExpressionParser parser = new ExpressionParser();

	public void setVariables(final List<? extends Variable> variables)
	{
		this.parser.setVariables(variables);
	}

	public Expression parse(final String text)
		throws ParseException
	{
		try
		{
			return new Expression(text, this.parser.parse(text));
		}
		catch (ExpressionException e)
		{
			throw new ParseException(e.getMessage());
		}
	}
} // Parser class
