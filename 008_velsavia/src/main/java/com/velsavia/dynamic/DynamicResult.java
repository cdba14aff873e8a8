package com.velsavia.dynamic;

/**
 * The result of fitting a DynamicModel to one time series.
 */
public abstract class DynamicResult
{
	private final float[] results;
	private final float rmsDiff;

	/**
	 * The model and the fitted curve are not kept: nothing reads them back.
	 *
	 * @param results one value per variable of the model (see DynamicModel.getVarNames).
	 * @param rmsDiff the RMS difference between the data and the fitted curve.
	 */
	protected DynamicResult(final DynamicModel model, final float[] results, final float rmsDiff, final float[] fittedCurve)
	{
		this.results = results;
		this.rmsDiff = rmsDiff;
	}

	public abstract String getResultTitle();

	public float[] getResults() { return this.results; }

	public float getRMSDiff() { return this.rmsDiff; }
} // DynamicResult class
