package com.velsavia.apps.diffusion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a text table of numbers: one row a line, the numbers separated by spaces, tabs or commas.
 * Blank lines and lines starting with '#' are skipped.
 */
final class TableReader
{
	private TableReader()
	{
	}

	/**
	 * Reads the table.
	 *
	 * @param nColumns the number of numbers each row must have.
	 * @throws IOException if the file cannot be read or a row has the wrong count or a bad number.
	 */
	static float[][] readTable(final File file, final int nColumns) throws IOException
	{
		final List<float[]> rows = new ArrayList<float[]>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file)))
		{
			String line;
			int lineNumber = 0;
			while ((line = reader.readLine()) != null)
			{
				lineNumber++;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				final String[] fields = line.split("[\\s,]+");
				if (fields.length != nColumns)
					throw new IOException(file.getName() + " line " + lineNumber + ": " + fields.length +
						" numbers where " + nColumns + " are needed");
				final float[] row = new float[nColumns];
				for (int i = 0; i < nColumns; i++)
				{
					try
					{
						row[i] = Float.parseFloat(fields[i]);
					}
					catch (NumberFormatException e)
					{
						throw new IOException(file.getName() + " line " + lineNumber + ": bad number " + fields[i]);
					}
				}
				rows.add(row);
			}
		}
		return rows.toArray(new float[rows.size()][]);
	}
} // TableReader class
