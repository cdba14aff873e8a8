package com.velsavia.numerics;

/**
 * Matrix operations on float[row][column] arrays.
 */
public class MatrixUtils
{
	/** Returns [a b]: the columns of a followed by those of b (both with the same rows). */
	public static float[][] concatenateColumns(final float[][] a, final float[][] b)
	{
		final float[][] result = new float[a.length][];
		for (int i = 0; i < a.length; i++)
		{
			result[i] = new float[a[i].length + b[i].length];
			System.arraycopy(a[i], 0, result[i], 0, a[i].length);
			System.arraycopy(b[i], 0, result[i], a[i].length, b[i].length);
		}
		return result;
	}

	/** Returns a·b. */
	public static float[][] multiply(final float[][] a, final float[][] b)
	{
		final float[][] result = new float[a.length][b[0].length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < b[0].length; j++)
			{
				double sum = 0.0;
				for (int k = 0; k < a[i].length; k++)
					sum += a[i][k] * (double) b[k][j];
				result[i][j] = (float) sum;
			}
		return result;
	}

	/** Returns a<sup>T</sup>. */
	public static float[][] transpose(final float[][] a)
	{
		final float[][] result = new float[a[0].length][a.length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < a[i].length; j++)
				result[j][i] = a[i][j];
		return result;
	}

	/** Returns a·a<sup>T</sup>. */
	public static float[][] multiplyByTranspose(final float[][] a)
	{
		final float[][] result = new float[a.length][a.length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < a.length; j++)
			{
				double sum = 0.0;
				for (int k = 0; k < a[i].length; k++)
					sum += a[i][k] * (double) a[j][k];
				result[i][j] = (float) sum;
			}
		return result;
	}

	/**
	 * Returns the pseudo-inverse (a<sup>T</sup>a)<sup>-1</sup>a<sup>T</sup> of an N x P matrix a
	 * of full column rank.
	 *
	 * @throws NumericalException if a<sup>T</sup>a is singular.
	 */
	public static float[][] pseudoInverse(final float[][] a)
		throws NumericalException
	{
		final int n = a.length;
		final int p = a[0].length;
		// Gauss-Jordan elimination with partial pivoting on [a^T a | a^T]
		final double[][] m = new double[p][p + n];
		for (int i = 0; i < p; i++)
		{
			for (int j = 0; j < p; j++)
				for (int k = 0; k < n; k++)
					m[i][j] += a[k][i] * (double) a[k][j];
			for (int k = 0; k < n; k++)
				m[i][p + k] = a[k][i];
		}
		double scale = 0.0;
		for (int i = 0; i < p; i++)
			scale = Math.max(scale, Math.abs(m[i][i]));
		for (int col = 0; col < p; col++)
		{
			int pivot = col;
			for (int i = col + 1; i < p; i++)
				if (Math.abs(m[i][col]) > Math.abs(m[pivot][col]))
					pivot = i;
			if (Math.abs(m[pivot][col]) <= 1e-10 * scale)
				throw new NumericalException("ill-conditioned design matrix: column " + (col + 1) + " depends on the others");
			final double[] swap = m[col];
			m[col] = m[pivot];
			m[pivot] = swap;
			final double divisor = m[col][col];
			for (int j = 0; j < p + n; j++)
				m[col][j] /= divisor;
			for (int i = 0; i < p; i++)
				if (i != col && m[i][col] != 0.0)
				{
					final double factor = m[i][col];
					for (int j = 0; j < p + n; j++)
						m[i][j] -= factor * m[col][j];
				}
		}
		final float[][] result = new float[p][n];
		for (int i = 0; i < p; i++)
			for (int k = 0; k < n; k++)
				result[i][k] = (float) m[i][p + k];
		return result;
	}
} // MatrixUtils class
