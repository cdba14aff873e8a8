package com.velsavia.dynamic;

/**
 * The result of fitting a DynamicModel to one time series.
 */
public abstract class DynamicResult
{
	private final DynamicModel model;
	private final float[] results;
	private final float rmsDiff;
	private final float[] fittedCurve;

	/**
	 * @param results     one value per variable of the model (see DynamicModel.getVarNames).
	 * @param rmsDiff     the RMS difference between the data and the fitted curve.
	 * @param fittedCurve the fitted curve at each time point.
	 */
	protected DynamicResult(final DynamicModel model, final float[] results, final float rmsDiff, final float[] fittedCurve)
	{
		this.model = model;
		this.results = results;
		this.rmsDiff = rmsDiff;
		this.fittedCurve = fittedCurve;
	}

	public abstract String getResultTitle();

	public float[] getResults() { return this.results; }

	public float getRMSDiff() { return this.rmsDiff; }

	@Override
	public String toString()
	{
		final StringBuilder text = new StringBuilder(this.getResultTitle()).append(':');
		final String[] names = this.model.getVarNames();
		for (int i = 0; i < this.results.length && i < names.length; i++)
			text.append(' ').append(names[i]).append('=').append(this.results[i]);
		if (this.model.computesRMSDiff())
			text.append(" RMS=").append(this.rmsDiff);
		return text.append(" (").append(this.fittedCurve.length).append(" points)").toString();
	}
} // DynamicResult class
