/*
 * Parses text into a tree of Expression lambdas by recursive descent, with one method per
 * precedence level: parseSum calls parseProduct, which calls parseUnary, which calls parsePrimary,
 * and parentheses and function arguments start again at parseSum. text and pos form a shared
 * cursor that parse resets, so one parser must not parse two texts at the same time. Variables are
 * matched by name at parse time but read on every evaluate, so changing a Variable's value after
 * parsing changes later results. setVariables must therefore be called before parse.
 */
package com.velsavia.expression;

import com.velsavia.maths.GammaFunction;

import java.util.LinkedList;
import java.util.List;

/**
 * A recursive-descent parser for arithmetic expressions: numbers, the variables set with
 * setVariables, + - * / ^, unary minus, parentheses, and the functions exp, log, sqrt, sin, cos and
 * gamma(t, t0, alpha, beta) (the gamma density of shape alpha and rate beta at t - t0, zero up to
 * t0).
 */
public class ExpressionParser
{
	/**
	 * Empty until setVariables is called, so every name is an unknown variable.
	 */
	private List<? extends Variable> variables = new LinkedList<Variable>();
	private String text;
	private int pos;

	public void setVariables(final List<? extends Variable> variables)
	{
		this.variables = variables;
	}

	public Expression parse(final String text)
		throws ExpressionException
	{
		this.text = text;
		this.pos = 0;
		final Expression expression = this.parseSum();
		this.skipSpace();
		// Catches leftover input after a complete sum; for example, "2 3" fails at the 3.
		if (this.pos < text.length())
			throw this.error("unexpected '" + text.charAt(this.pos) + "'");
		return expression;
	}

	private Expression parseSum()
		throws ExpressionException
	{
		Expression left = this.parseProduct();
		// accept has already moved past the operator, so it is read back at pos - 1. The loop
		// makes the operators left-associative: "8-2-1" becomes (8-2)-1 = 5.
		while (this.accept('+') || this.accept('-'))
		{
			final char op = this.text.charAt(this.pos - 1);
			final Expression a = left;
			final Expression b = this.parseProduct();
			left = op == '+' ? () -> a.evaluate() + b.evaluate() : () -> a.evaluate() - b.evaluate();
		}
		return left;
	}

	private Expression parseProduct()
		throws ExpressionException
	{
		Expression left = this.parseUnary();
		while (this.accept('*') || this.accept('/'))
		{
			final char op = this.text.charAt(this.pos - 1);
			final Expression a = left;
			final Expression b = this.parseUnary();
			left = op == '*' ? () -> a.evaluate() * b.evaluate() : () -> a.evaluate() / b.evaluate();
		}
		return left;
	}

	private Expression parseUnary()
		throws ExpressionException
	{
		// Unary minus binds more loosely than ^, so "-2^2" is -(2^2) = -4.
		if (this.accept('-'))
		{
			final Expression a = this.parseUnary();
			return () -> -a.evaluate();
		}
		if (this.accept('+'))
			return this.parseUnary();
		final Expression base = this.parsePrimary();
		if (!this.accept('^'))
			return base;
		// The exponent is parsed by parseUnary, so ^ is right-associative and may take a sign:
		// 2^3^2 = 2^9 = 512, and 2^-1 = 0.5.
		final Expression exponent = this.parseUnary();
		return () -> Math.pow(base.evaluate(), exponent.evaluate());
	}

	private Expression parsePrimary()
		throws ExpressionException
	{
		this.skipSpace();
		if (this.accept('('))
		{
			final Expression inner = this.parseSum();
			this.expect(')');
			return inner;
		}
		final int start = this.pos;
		if (this.pos < this.text.length() && (Character.isDigit(this.text.charAt(this.pos)) || this.text.charAt(this.pos) == '.'))
		{
			// Digits and dots are taken greedily, so "1.2" parses but "1.2.3" or "1e" reach
			// parseDouble and are reported as malformed.
			while (this.pos < this.text.length() && (Character.isDigit(this.text.charAt(this.pos)) || this.text.charAt(this.pos) == '.'))
				this.pos++;
			if (this.pos < this.text.length() && (this.text.charAt(this.pos) == 'e' || this.text.charAt(this.pos) == 'E'))
			{
				this.pos++;
				if (this.pos < this.text.length() && (this.text.charAt(this.pos) == '+' || this.text.charAt(this.pos) == '-'))
					this.pos++;
				while (this.pos < this.text.length() && Character.isDigit(this.text.charAt(this.pos)))
					this.pos++;
			}
			try
			{
				final double value = Double.parseDouble(this.text.substring(start, this.pos));
				return () -> value;
			}
			catch (NumberFormatException e)
			{
				throw this.error("malformed number \"" + this.text.substring(start, this.pos) + "\"");
			}
		}
		// A number start has already returned above, so a name here begins with a letter or '_'.
		while (this.pos < this.text.length() && (Character.isLetterOrDigit(this.text.charAt(this.pos)) || this.text.charAt(this.pos) == '_'))
			this.pos++;
		final String name = this.text.substring(start, this.pos);
		if (name.isEmpty())
			throw this.error(this.pos < this.text.length() ? "unexpected '" + this.text.charAt(this.pos) + "'" : "unexpected end");
		// A name directly followed by '(' is always treated as a function call, even when a
		// variable has that name.
		if (this.accept('('))
			return this.parseFunction(name);
		// If two variables share a name, the first in the list wins.
		for (final Variable variable : this.variables)
			if (variable.getName().equals(name))
				return variable::getValue;
		throw this.error("unknown variable \"" + name + "\"");
	}

	private Expression parseFunction(final String name)
		throws ExpressionException
	{
		final List<Expression> args = new LinkedList<Expression>();
		do
			args.add(this.parseSum());
		while (this.accept(','));
		this.expect(')');
		final Expression[] a = args.toArray(new Expression[0]);
		// All arguments are parsed before the name is checked, so an error inside the arguments is
		// reported first. An empty list such as "exp()" fails in parseSum on the ')'.
		if (!name.matches("exp|log|sqrt|sin|cos|gamma"))
			throw this.error("unknown function \"" + name + "\"");
		final int arity = name.equals("gamma") ? 4 : 1;
		if (a.length != arity)
			throw this.error(name + "() takes " + arity + " argument(s), not " + a.length);
		switch (name)
		{
			case "exp": return () -> Math.exp(a[0].evaluate());
			case "log": return () -> Math.log(a[0].evaluate());
			case "sqrt": return () -> Math.sqrt(a[0].evaluate());
			case "sin": return () -> Math.sin(a[0].evaluate());
			case "cos": return () -> Math.cos(a[0].evaluate());
			// gamma(t, t0, alpha, beta) passes alpha, beta and t - t0, in that order.
			default: return () -> GammaFunction.evaluate(a[2].evaluate(), a[3].evaluate(), a[0].evaluate() - a[1].evaluate());
		}
	}

	private void skipSpace()
	{
		while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos)))
			this.pos++;
	}

	private boolean accept(final char c)
	{
		this.skipSpace();
		if (this.pos < this.text.length() && this.text.charAt(this.pos) == c)
		{
			this.pos++;
			return true;
		}
		return false;
	}

	private void expect(final char c)
		throws ExpressionException
	{
		if (!this.accept(c))
			throw this.error("'" + c + "' expected");
	}

	private ExpressionException error(final String message)
	{
		// The position is reported 1-based, at the cursor where parsing stopped.
		return new ExpressionException(message + " at position " + (this.pos + 1) + " of \"" + this.text + "\"");
	}
} // ExpressionParser class
