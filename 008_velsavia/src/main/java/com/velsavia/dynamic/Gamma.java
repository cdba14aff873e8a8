/*
 * Writes a family of scaled gamma curves to temp.txt, one data set per alpha value, for plotting.
 * The parsed expression reads the shared Variable objects, so each setValue on t, alpha or beta
 * changes what the next evaluate call returns without parsing again. Parse and file errors print
 * their message and end the program with status -1.
 */
package com.velsavia.dynamic;

import com.velsavia.expression.Expression;
import com.velsavia.expression.ExpressionException;
import com.velsavia.expression.ExpressionParser;
import com.velsavia.expression.Variable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Prints out 2 parameter Gamma functions.
 */
public class Gamma
{
	private static final float TIME_STEP = 0.01f;
	private static final float END_TIME = 40.0f;

	public static void main(String[] args)
	{
		List parameters = new LinkedList();
		Variable timeParameter = new Variable("t", 1.0);
		parameters.add(timeParameter);
		Variable alphaParameter = new Variable("alpha", 2.0);
		parameters.add(alphaParameter);
		Variable betaParameter = new Variable("beta", 0.79);
		parameters.add(betaParameter);
		Variable amplitudeParameter = new Variable("amplitude", 2.33);
		parameters.add(amplitudeParameter);

		String expressionToParse = "(amplitude*gamma(t, 0, alpha, beta))";
		ExpressionParser evaluator = new ExpressionParser();
		evaluator.setVariables(parameters);
		try
		{
			Expression parsedFunction = evaluator.parse(expressionToParse);
			PrintStream outStream = new PrintStream(new FileOutputStream("temp.txt"));
			// Beta follows alpha as (alpha - 1) / 4 before any evaluation, so alpha 2 gives beta
			// 0.25.
			betaParameter.setValue( (alphaParameter.getValue() - 1.0) / 4.0);
			// The local alpha is only the step added to the alpha variable after each curve. The
			// loop tests the variable, so alpha runs 2, 3, ..., 9 and eight curves are written,
			// the last with beta 2.
			for (float alpha = 1.0f; alphaParameter.getValue() < 10.0; )
			{
				System.out.println("alpha=" + alphaParameter.getValue() + " beta=" + betaParameter.getValue());
				for (float time = 0.0f; time < END_TIME; time += TIME_STEP)
				{
					timeParameter.setValue(time);
					outStream.println(timeParameter.getValue() + " " + parsedFunction.evaluate());
				}
				alphaParameter.setValue(alphaParameter.getValue() + alpha);
				betaParameter.setValue( (alphaParameter.getValue() - 1.0) / 4.0);
				// An & line closes each curve's data set in the output file.
				outStream.println("&");
			}
			outStream.close();
		}
		catch (ExpressionException e)
		{
			System.err.println(e.getMessage());
			System.exit(-1);
		}
		catch (IOException ioe)
		{
			System.err.println(ioe.getMessage());
			System.exit(-1);
		}
	} // main
} // Gamma class
