package com.velsavia.expression;

/**
 * A parsed expression, evaluated with the current values of its Variables.
 */
public interface Expression
{
	double evaluate();
} // Expression interface
