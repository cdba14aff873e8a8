package com.velsavia.maths;

import com.velsavia.numerics.MatrixUtils;

/**
 * Matrix products and trace on float[row][column] arrays.
 */
public class MatrixOps
{
	/** Returns a·b. */
	public static float[][] multiply(final float[][] a, final float[][] b)
	{
		return MatrixUtils.multiply(a, b);
	}

	/** Returns the sum of the diagonal of a square matrix. */
	public static double trace(final float[][] a)
	{
		double sum = 0.0;
		for (int i = 0; i < a.length; i++)
			sum += a[i][i];
		return sum;
	}
} // MatrixOps class
