package com.velsavia.util;

import java.text.ParseException;

/**
 * Parses a list of numbers separated by commas and/or white space, such as "1.0, 0, -1".
 */
public class FloatListParser
{
	private final String text;

	public FloatListParser(final String text)
	{
		this.text = text;
	}

	/**
	 * Returns the numbers in the list.
	 *
	 * @throws ParseException if an entry is not a number, or lies outside [min, max].
	 */
	public float[] getList(final float min, final float max)
		throws ParseException
	{
		final String trimmed = this.text.trim();
		if (trimmed.isEmpty())
			return new float[0];
		final String[] entries = trimmed.split("\\s*[,\\s]\\s*");
		final float[] values = new float[entries.length];
		int offset = 0;
		for (int i = 0; i < entries.length; i++)
		{
			offset = this.text.indexOf(entries[i], offset);
			try
			{
				values[i] = Float.parseFloat(entries[i]);
			}
			catch (NumberFormatException e)
			{
				throw new ParseException("\"" + entries[i] + "\" is not a number", offset);
			}
			if (!(values[i] >= min && values[i] <= max))
				throw new ParseException(entries[i] + " is outside the range " + min + " to " + max, offset);
			offset += entries[i].length();
		}
		return values;
	}
} // FloatListParser class
