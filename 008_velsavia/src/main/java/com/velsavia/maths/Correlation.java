package com.velsavia.maths;

/**
 * Correlation of time series.
 */
public class Correlation
{
	/**
	 * Returns the autocorrelation of the mean-removed data at lags 0 to nLags. If normalise, each
	 * lag is divided by lag 0, so lag 0 is one; a series with no variance then counts as
	 * uncorrelated (one at lag 0, zero after).
	 */
	public static float[] autoCorrelation(final float[] data, final int nLags, final boolean normalise)
	{
		double mean = 0.0;
		for (final float value : data)
			mean += value;
		mean /= data.length;
		final double[] sums = new double[nLags + 1];
		for (int lag = 0; lag <= nLags; lag++)
			for (int t = 0; t + lag < data.length; t++)
				sums[lag] += (data[t] - mean) * (data[t + lag] - mean);
		final float[] result = new float[nLags + 1];
		for (int lag = 0; lag <= nLags; lag++)
		{
			if (!normalise)
				result[lag] = (float) (sums[lag] / data.length);
			else if (sums[0] > 0.0)
				result[lag] = (float) (sums[lag] / sums[0]);
			else
				result[lag] = lag == 0 ? 1.0f : 0.0f;
		}
		return result;
	}
} // Correlation class
