/*
 * Fits a sum of two shifted gamma functions to a time course read from the file named by the first
 * argument, then prints the fitted parameter values. readAifFile turns the file into time and
 * value rows, and main splits these into separate arrays. The FunctionMinimiser adjusts the eight
 * Variable objects in place, so their values after minimise are the fit. Every checked failure is
 * rethrown as an InternalError carrying its message.
 */
package com.velsavia.dynamic;

import com.velsavia.maths.FunctionMinimiser;
import com.velsavia.maths.MinimiserException;
import com.velsavia.expression.Expression;
import com.velsavia.expression.ExpressionException;
import com.velsavia.expression.ExpressionParser;
import com.velsavia.expression.Variable;
import com.velsavia.util.CancelledException;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Tests minimiser for the haemodynamic response function.
 */
class HRFFunction
{
	public static void main(String[] args)
	{
		try
		{
			float[][] aifData = readAifFile(args[0]);

			float[] tData = new float[aifData.length];
			float[] yData = new float[aifData.length];
			float[] dy = new float[aifData.length];
			for (int i = 0; i < tData.length; i++)
			{
				tData[i] = aifData[i][0];
				yData[i] = aifData[i][1];
				// Every point gets the same dy of 1.
				dy[i] = 1.0f;
			}

			// Eight tolerances, the same count as the fitted parameters below.
			float[] tolerances = {1e-8f, 1e-8f, 1e-8f, 1e-8f, 1e-8f, 1e-8f, 1e-8f, 1e-8f};
			Variable t = new Variable("t", 1.0);
			// Starting guesses for the fit. This array, without t, is what the minimiser receives
			// as the values to adjust.
			Variable[] parameters = new Variable[8];
			int p = 0;
			parameters[p++] = new Variable("A", -2.0);
			parameters[p++] = new Variable("alpha1", 4.0);
			parameters[p++] = new Variable("beta1", 1.0);
			parameters[p++] = new Variable("t01", 3.0);
			parameters[p++] = new Variable("B", 1.0);
			parameters[p++] = new Variable("alpha2", 5.0);
			parameters[p++] = new Variable("beta2", 1.0);
			parameters[p++] = new Variable("t02", 9.0);

			List<Variable> params = new LinkedList<Variable>();
			for (Variable param : parameters)
				params.add(param);
			// t goes into the parser's list because the expression names it. It is handed to the
			// minimiser as its own argument alongside the time data.
			params.add(t);

			ExpressionParser evaluator = new ExpressionParser();
			evaluator.setVariables(params);
			Expression function;
			try
			{
				function = evaluator.parse("A*gamma(t, t01, alpha1, beta1)+B*gamma(t, t02, alpha2, beta2)");
			}
			catch (ExpressionException e)
			{
				// The expression text is fixed, so a parse failure is treated as an internal error
				// rather than bad input.
				throw new InternalError(e.getMessage());
			}

			FunctionMinimiser minimiser = new FunctionMinimiser(tData, yData, dy, tolerances, function, parameters, t, 0.1f);
			minimiser.minimise(10000, null);

			for (Variable param : parameters)
				System.out.println(param.getName() + "=" + param.getValue());

			double tInc = 0.1;
			for (float time = 0.0f; time < 60.0f; time += tInc)
				t.setValue(time);
		}
		catch (java.io.IOException ioe)
		{
			throw new InternalError(ioe.getMessage());
		}
		catch (IllegalArgumentException iae)
		{
			throw new InternalError(iae.getMessage());
		}
		catch (MinimiserException e)
		{
			throw new InternalError(e.getMessage());
		}
		catch (CancelledException e)
		{
			throw new InternalError(e.getMessage());
		}
	}

	/**
	 * Reads whitespace-separated time and value pairs, one per line, and returns them as rows of
	 * {time - 180, value}, so the line "200 3.5" becomes {20, 3.5}. Lines starting with /, # or &
	 * are skipped, and only the first two tokens are read, so extra columns are ignored. An empty
	 * file, a blank line, or a line with a missing or unreadable token raises an IOException
	 * naming the line number, which counts from 1 and includes skipped lines.
	 */
	private static float[][] readAifFile(String fileName)
		throws IOException
	{
		File aifFile = new File(fileName);
		if (!aifFile.exists())
			throw new IOException("file " + fileName + " does not exist");
		BufferedReader aifReader = new BufferedReader(new InputStreamReader(new FileInputStream(aifFile)));
		List<Point2D> plungerData = new ArrayList<Point2D>();
		try
		{
			int lineNumber = 0;
			String nextLine = aifReader.readLine();
			lineNumber++;
			if (nextLine == null)
				throw new IOException("could not read first time point from AIF file");
			while (nextLine != null)
			{
				nextLine = nextLine.trim(); // remove any whitespace at the beginning and end.
				if (!nextLine.startsWith("/") && !nextLine.startsWith("#") && !nextLine.startsWith("&"))
				{
					// comment lines and set separators are skipped
					int whiteSpaceLoc = 0;
					// The token ends at the first whitespace character, or at the end of the line
					// if there is none.
					while (whiteSpaceLoc < nextLine.length() && !Character.isWhitespace(nextLine.charAt(whiteSpaceLoc)))
						whiteSpaceLoc++; // look for white space

					float time;
					try
					{
						time = Float.parseFloat(nextLine.substring(0, whiteSpaceLoc));
						time -= 180.0f;   // shift the time origin
					}
					catch (NumberFormatException nfe)
					{
						throw new IOException("could not read time point, line "
							+ lineNumber
							+ ", \"" + nextLine + "\"");
					}

					nextLine = nextLine.substring(whiteSpaceLoc, nextLine.length());
					nextLine = nextLine.trim();
					whiteSpaceLoc = 0;
					while (whiteSpaceLoc < nextLine.length()
						&& !Character.isWhitespace(nextLine.charAt(whiteSpaceLoc)))
						whiteSpaceLoc++;
					float plunger;
					try
					{
						plunger = Float.valueOf(nextLine.substring(0, whiteSpaceLoc)).floatValue(); // concentration
					}
					catch (NumberFormatException nfe)
					{
						throw new IOException("could not read contrast agent conc. from \""
							+ nextLine.substring(0, whiteSpaceLoc)
							+ "\", line "
							+ lineNumber
							+ ": "
							+ nfe.getMessage()
						);
					}

					plungerData.add(new Point2D.Float(time, plunger));
				}
				nextLine = aifReader.readLine();
				lineNumber++;
			}
		}
		finally
		{
			// Closes the reader whether parsing finished or threw.
			aifReader.close();
		}

		// create an array for the plunger data
		float[][] timeCoursePoints = new float[plungerData.size()][2];
		for (int i = 0; i < plungerData.size(); i++)
		{
			Point2D dataPoint = plungerData.get(i);
			timeCoursePoints[i][0] = (float)dataPoint.getX();
			timeCoursePoints[i][1] = (float)dataPoint.getY();
		}
		return timeCoursePoints;
	}

} // class HRFFunction
