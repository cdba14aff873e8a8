package com.velsavia.plot;

/**
 * Samples of a function, spaced evenly from xMin to xMax.
 */
public class PlotData
{
	final double xMin;
	final double xMax;
	final float[] y;

	public PlotData(final double xMin, final double xMax, final float[] y)
	{
		this.xMin = xMin;
		this.xMax = xMax;
		this.y = y;
	}
} // PlotData class
