package com.velsavia.dynamic;

import com.velsavia.image.ColourMapping;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

/**
 * A model that is fitted to the time series of each voxel of a dynamic image series, giving one
 * value per model variable.
 */
public interface DynamicModel
{
	String getModelName();

	String getModelDescription();

	/** The names of the variables in each fit's results, in order. */
	String[] getVarNames();

	String[] getVarUnits();

	/** The colour mapping to show each variable's image with; null entries take the default. */
	ColourMapping[] getVarColourMappings();

	/** True if the results carry the RMS difference between the data and the fitted curve. */
	boolean computesRMSDiff();

	/** True if the fit needs an AutoCorrelationEstimate of the noise. */
	boolean getCorrectAutoCorrelation();

	/** The time between the time points. */
	float getDt();

	/**
	 * Fits the model to the time series of voxel (x, y) of the slice sliceIndex.
	 *
	 * @param estimate the noise auto-correlation estimate, or null.
	 * @param monitor  the worker to check for cancellation, or null.
	 * @throws CancelledException if the user cancels.
	 */
	DynamicResult fit(float[] timeSeries, int x, int y, int sliceIndex, AutoCorrelationEstimate estimate,
					  MonitorWorker monitor)
		throws CancelledException;

	boolean getDoBonferroni();

	/** Sets the number of tests that the Bonferroni correction divides the significance level by. */
	void setBonferroniN(float n)
		throws InvalidArgumentException;
} // DynamicModel interface
