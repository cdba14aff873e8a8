package com.velsavia.numerics;

/**
 * Linear interpolation of samples spaced evenly from xStart to xEnd.
 */
public class Interpolator
{
	private final double xStart;
	private final double step;
	private final double[] data;
	private final boolean extrapolate;

	/**
	 * @param extrapolate if true, values outside [xStart, xEnd] continue the end segments' lines;
	 *                    if false, they take the nearest end sample.
	 */
	public Interpolator(final float xStart, final float xEnd, final double[] data, final boolean extrapolate)
	{
		this.xStart = xStart;
		this.step = data.length > 1 ? (xEnd - xStart) / (double) (data.length - 1) : 1.0;
		this.data = data;
		this.extrapolate = extrapolate;
	}

	public double valueAt(final double x)
	{
		if (this.data.length == 1)
			return this.data[0];
		final double position = (x - this.xStart) / this.step;
		if (!this.extrapolate && position <= 0.0)
			return this.data[0];
		if (!this.extrapolate && position >= this.data.length - 1)
			return this.data[this.data.length - 1];
		final int i = Math.max(0, Math.min(this.data.length - 2, (int) Math.floor(position)));
		return this.data[i] + (position - i) * (this.data[i + 1] - this.data[i]);
	}
} // Interpolator class
