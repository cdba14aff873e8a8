package com.velsavia.dynamic;

import com.velsavia.numerics.EvaluationException;
import com.velsavia.numerics.Interpolator;
import com.velsavia.numerics.MatrixUtils;
import com.velsavia.numerics.NumericalException;
import com.velsavia.numerics.SpecialFunctions;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.SliceOrder;
import com.velsavia.util.CancelledException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.XMLFileChooser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.xml.sax.SAXParseException;

/**
 * A general linear model of correlates and confounds.
 * <p>
 * The model consists of an N x P matrix of P model components at N different time points.
 * Note the distinction between correlates and components:
 * <ul>
 * <li>the components are the columns of the model matrix</li>
 * <li>the correlates are used to compute the component being modelled</li>
 * </ul>
 * The corresponding correlates are stored in the correlates field.
 * </p>
 */
public class GLM extends SelectableDynamicModel implements DynamicModel
{
	/**
	 * Preferences space name for the significance level.
	 */
	public static final String SIGNIFICANCE_PREFERENCE_NAME = "significance";

	/**
	 * Preferences space name for the doBonferroni checkbox.
	 */
	public static final String DO_BONFERRONI_PREFERENCE_NAME = "doBonferroni";

	/**
	 * Default value for significance level.
	 */
	private final static Float defaultSignificance = null;

	/**
	 * Default value for doBonferroni.
	 */
	private final static boolean defaultDoBonferroni = false;

	// command-line option
	/**
	 * Command-line option to specify a GLM configuration file.
	 */
	public static final Option GLMSPEC_OPTION;

	/**
	 * Command-line option to specify the significance level for p-values.
	 */
	public static final Option SIGNIFICANCE_OPTION;

	/**
	 * Command-line option to switch on the Bonferroni correction for the p-value.
	 */
	public static final Option BONFERRONI_OPTION;

	/**
	 * List of all the command-line options specific to this DynamicModel.
	 */
	private final static Option[] modelOptions;
	
	/**
	 * OptionBuilder keeps its settings in static state until create() uses and clears them. Each
	 * group of calls must therefore stay directly before its own create().
	 */
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Use the glm specification file <spec>.");
		OptionBuilder.withLongOpt("glm-spec");
		OptionBuilder.withArgName("spec");
		GLMSPEC_OPTION = OptionBuilder.create("S");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the significance level for the p-value to <significance>.");
		OptionBuilder.withLongOpt("significance");
		OptionBuilder.withArgName("significance");
		SIGNIFICANCE_OPTION = OptionBuilder.create("G");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Turns on Bonferroni correction of the p-value significance level.");
		OptionBuilder.withLongOpt("bonferroni");
		BONFERRONI_OPTION = OptionBuilder.create("B");

		// The slice-order option is listed here too, so it is parsed together with the GLM
		// options.
		modelOptions = new Option[] {
			GLMSPEC_OPTION,
			SIGNIFICANCE_OPTION,
			BONFERRONI_OPTION,
			SliceOrderPanel.OPTION
		};
	}
	
	/**
	 * Packaged class for the results from the GLM fit.
	 */
	private static class GLMResult extends DynamicResult
	{
		/**
		 * The final result constructor called at the end of the fitting procedure.
		 * @param model the GLM model being fitted.
		 * @param results array of the betas, T-values and p-values for all the glm parameters.
		 * @param fittedCurve array of fitted (predicted) time-series values.
		 * @param rmsDiff RMS difference of the fit
		 */
		GLMResult(final GLM model, final float[] results, final float[] fittedCurve, final float rmsDiff)
		{
			// The superclass takes rmsDiff before the fitted curve, unlike this constructor's
			// parameter order.
			super(model, results, rmsDiff, fittedCurve);
		}

		@Override
		public String getResultTitle() { return "General Linear Model"; }
	} // class GLMResult
	

	/**
	 * The correlates for this GLM.
	 */
	private final GLMCorrelates correlates;

	/**
	 * The slice order for this GLM (if appropriate).
	 */
	private final SliceOrder sliceOrder;

	/**
	 * The number of slices in the GLM (if appropriate).
	 */
	private final int nSlices;

	/**
	 * The number of steady states in the GLM.
	 */
	private final int nSteadyStates;

	/**
	 * The time interval between time-points.
	 */
	private final float dt;

	/**
	 * The design matrix M.
	 */
	private float[][] designMatrix;

	/**
	 * The pseudo-inverse of the design matrix, <b>(M^T M)</b><sup>-1</sup> M^T.
	 */
	private float[][] pseudoInverse;

	/**
	 * Cached value of  <b>(M^T M)</b><sup>-1</sup>.
	 */
	private float[][] xtxInverse;

	/**
	 * The residual-forming matrix, I - <b>M</b> (M<sup>T</sup>M)<sup>-1</sup>M<sup>T</sup>.
	 */
	private float[][] residualProjector;

	/**
	 * The contrast vectors of interest.
	 */
	private final List contrastVectors = new LinkedList();

	/**
	 * The number of degrees of freedom:
	 * the number of time-points minus the number of regressors, minus one.
	 */
	private int degreesOfFreedom;

	/**
	 * The effective level of significance (post-Bonferroni correction) above which p-values will be set to one.
	 * If null, then significance masking is not performed.
	 */
	private Float significanceLevel;

	/**
	 * If true, perform a Bonferroni correction to the significance level.
	 */
	private final boolean doBonferroni;

	/**
	 * Creates an empty model.
	 */
	public GLM()
	{
		// With null correlates, getVarNames() returns an empty array. This model has no design
		// matrix, so fit() needs one of the other constructors.
		this.correlates = null;
		this.sliceOrder = null;
		this.nSlices = 0;
		this.dt = 0.0f;
		this.nSteadyStates = 0;
		this.designMatrix = null;
		this.pseudoInverse = null;
		this.xtxInverse = null;
		this.residualProjector = null;
		this.significanceLevel = defaultSignificance;
		this.doBonferroni = defaultDoBonferroni;
		this.degreesOfFreedom = 0;
	}

	/**
	 * Constructor for GUI use.
	 *
	 * @param nTimePoints     the number of time points.
	 * @param nSteadyStates   the number of steady state time points.
	 * @param dt              time interval between time-points.
	 * @param correlates      the GLMCorrelates for this model.
	 * @param confounds       the GLMConfounds for this model.
	 * @param contrastVectors the contrast vectors to test.
	 * @param sliceOrder      the slice order to use to time-shift each slice.
	 * @param nSlices         the number of slices in the data.
	 * @param significanceLevel the effective level of significance (post-Bonferroni correction)
	 *                        above which p-values will be set to one.
	 *                        If null, then significance masking is not performed.
	 * @param doBonferroni    if true, perform a Bonferroni correction to the significance level.
	 * @throws NumericalException       if the design matrix is invalid.
	 * @throws InvalidArgumentException for other invalid arguments.
	 */
	public GLM(final int nTimePoints,
			   final float dt,
			   final int nSteadyStates,
			   final GLMCorrelates correlates,
			   final GLMConfounds confounds,
			   final GLMContrastVector[] contrastVectors,
			   final SliceOrder sliceOrder,
			   final int nSlices,
			   final Float significanceLevel,
			   final boolean doBonferroni)
			throws NumericalException, InvalidArgumentException
	{
		this.dt = dt;
		this.nSteadyStates = nSteadyStates;
		this.correlates = correlates;
		this.sliceOrder = sliceOrder;
		this.nSlices = nSlices;
		this.significanceLevel = significanceLevel;
		this.doBonferroni = doBonferroni;

		// initDesign reads this.dt, so dt must be assigned before this call.
		this.initDesign(correlates, confounds, contrastVectors, nTimePoints, nSteadyStates);
	}

	/**
	 * Initialises the model design matrix and associated structures.
	 *
	 * @param correlates      the GLMCorrelates for this GLM.
	 * @param confounds       the GLMConfounds for this GLM.
	 * @param contrastVectors the contrast vectors to test.
	 * @param nTimePoints     the number of time points.
	 * @param nSteadyStates   the number of steady state time points.
	 * @throws InvalidArgumentException if there is not enough time points for these correlates/confounds.
	 * @throws NumericalException       if there is an ill-conditioned design matrix
	 */
	private void initDesign(final GLMCorrelates correlates,
							final GLMConfounds confounds,
							final GLMContrastVector[] contrastVectors,
							final int nTimePoints,
							final int nSteadyStates)
			throws InvalidArgumentException, NumericalException
	{
		// we need to concatenate the correlates design and confound design
		// matrices (if any)
		final float[][] correlateDesign = correlates.getDesignMatrix(nTimePoints, dt, nSteadyStates);
		// confounds must not be null here; only the correlates' design may be absent.
		final float[][] confoundsDesign = confounds.getDesignMatrix(nTimePoints, nSteadyStates);

		// Correlate columns come first, so the leading betas belong to the correlates. fit()
		// copies the first correlates.correlates.length betas and weights contrasts over those
		// same indices, which relies on this order. When the correlates give no design, the
		// confounds design is used alone.
		if (correlateDesign != null)
			this.designMatrix = MatrixUtils.concatenateColumns(correlateDesign, confoundsDesign);
		else
			this.designMatrix = confoundsDesign;

		// initialise the design matrix and associated structures
		if (this.designMatrix.length > nTimePoints)
		{
			throw new NumericalException("ill-conditioned: not enough time points for this number of correlates/confounds");
		}

		this.pseudoInverse = MatrixUtils.pseudoInverse(this.designMatrix);
		// With P = (M^T M)^-1 M^T, the product P·P^T reduces to (M^T M)^-1 M^T M (M^T M)^-1 = (M^T
		// M)^-1, so this inverse comes from the pseudo-inverse without a second inversion.
		this.xtxInverse = MatrixUtils.multiplyByTranspose(this.pseudoInverse);
		this.residualProjector = MatrixUtils.multiply(this.designMatrix, this.pseudoInverse);
		// Turns M·P, the hat matrix, into I - M·P in place. Every entry is negated and 1 is added
		// on the diagonal, so a diagonal hat entry of 0.2 becomes 0.8 and an off-diagonal 0.1
		// becomes -0.1.
		for (int i = 0; i < this.residualProjector.length; i++)
			for (int j = 0; j < this.residualProjector[0].length; j++)
			{
				this.residualProjector[i][j] *= -1.0f;
				if (i == j)
					this.residualProjector[i][j] += 1.0f;
			}

		// set up all the contrast vectors
		int iVec = 0;
		// The automatic unit contrasts, one per correlate that produces T statistics, are added
		// before any supplied ones, so they take the first T/p slots. Each vector has one weight
		// per correlate, matching the weight loop in fit().
		for (final Correlate thisCorr : correlates.correlates)
		{
			if (thisCorr != null && thisCorr.getProduceTStatistics())
			{
				final float[] vector = new float[correlates.correlates.length];
				vector[iVec] = 1.0f;
				this.contrastVectors.add(new GLMContrastVector(thisCorr.getName(), vector));
			}
			iVec++;
		}

		// Supplied contrasts are appended after the automatic ones; a null array adds none. This
		// list is only ever added to, so initDesign must run once per model.
		if (contrastVectors != null)
			for (final GLMContrastVector contrastVec : contrastVectors)
				this.contrastVectors.add(contrastVec);

		// Rows minus columns minus one: 100 rows and 4 columns give 95. The value feeds the
		// p-value, so it must be positive.
		this.degreesOfFreedom = this.designMatrix.length - this.designMatrix[0].length - 1;

		if (this.degreesOfFreedom <= 0)
			throw new InvalidArgumentException("not enough time points for these correlates/confounds");
	} // initDesign()

	/**
	 * Returns a copy of the design matrix.
	 *
	 * @return design matrix (cloned).
	 */
	float[][] getDesignMatrix()
	{
		// Deep copy, so callers can change the result without affecting later fits.
		final float[][] clonedMatrix = new float[this.designMatrix.length][this.designMatrix[0].length];
		for (int i = 0; i < this.designMatrix.length; i++)
			for (int j = 0; j < this.designMatrix[0].length; j++)
				clonedMatrix[i][j] = this.designMatrix[i][j];
		return clonedMatrix;
	} // getDesignMatrix()

	@Override
	public String getModelName() { return "General Linear Model"; }

	@Override
	public String getModelDescription() { return "general linear model"; }

	@Override
	public String[] getVarNames()
	{
		if (this.correlates != null)
		{
			// This layout is shared with fit(): one slot per correlate, then a T slot and a p slot
			// per contrast. Three correlates and two contrasts give 3 + 2 × 2 = 7 names. A null
			// correlate keeps its slot with a null name so later indices stay aligned.
			final String[] varNames = new String[this.correlates.correlates.length + 2 * this.contrastVectors.size()];
			int iVar = 0;
			for (final Correlate correlate : this.correlates.correlates)
			{
				if (correlate != null)
					varNames[iVar] = correlate.getName();
				iVar++;
			}
			for (final Object contrastVector : this.contrastVectors)
			{
				final GLMContrastVector contrast = (GLMContrastVector) contrastVector;
				varNames[iVar] = contrast.getName() + "-T";
				iVar++;
				varNames[iVar] = contrast.getName() + "-p";
				iVar++;
			}
			return varNames;
		}
		return new String[0];
	}

	@Override
	public String[] getVarUnits()
	{
		final String[] varUnits = new String[this.getVarNames().length];
		for (int iVar = 0; iVar < varUnits.length; iVar++)
			varUnits[iVar] = "";
		return varUnits;
	} // getVarUnits()

	@Override
	public ColourMapping[] getVarColourMappings()
	{
		final int nVars = this.getVarNames().length;
		final ColourMapping[] varColourMappings = new ColourMapping[nVars];
		// Beta maps keep the default colour mapping, and every T and p map after them uses RBOW2.
		// This needs non-null correlates.
		for (int iVar = 0; iVar < this.correlates.correlates.length; iVar++)
			varColourMappings[iVar] = null;  // default
		for (int iVar = this.correlates.correlates.length; iVar < nVars; iVar++)
			varColourMappings[iVar] = ColourMapping.RBOW2;
		return varColourMappings;
	} // getVarColourMappings()

	@Override
	public boolean computesRMSDiff() { return true; }

	/**
	 * T and p values are produced only when there is at least one contrast, so auto-correlation
	 * correction is requested only then.
	 */
	@Override
	public boolean getCorrectAutoCorrelation() { return this.contrastVectors.size() > 0; }

	@Override
	public float getDt() { return this.dt; }

	/**
	 * Fits the model to the given time series, from the given slice and pixel.
	 * <p>
	 * If autoCorrelationEstimate is non-null, then the betas, T values and p-values will be
	 * estimated for the correlates and contrast vectors.
	 * </p>
	 *
	 * @param timeSeries              A float array containing the time series to fit.
	 * @param x                       x pixel coordinate of time series to fit.
	 * @param y                       y pixel coordinate of time series to fit.
	 * @param sliceIndex              index of the slice, from zero.
	 * @param autoCorrelationEstimate the noise auto-correlation estimate, or null if there is no correction for auto-correlation.
	 * @param monitorWorker           the MonitorWorker to indicate progress, and to check for Cancellation.
	 * @return the result of the fit.
	 * @throws CancelledException if the user cancels the fit.
	 */
	@Override
	public GLMResult fit(float[] timeSeries,
						 final int x,
						 final int y,
						 final int sliceIndex,
						 final AutoCorrelationEstimate autoCorrelationEstimate,
						 final MonitorWorker monitorWorker)
		throws CancelledException
	{
		// Leading steady-state volumes are excluded from the fit. Design-matrix row i corresponds
		// to volume i + nSteadyStates.
		final int nFitPoints = timeSeries.length - this.nSteadyStates;
		final int nParameters = this.pseudoInverse.length;
		
		float timeShift = 0.0f;
		if (sliceOrder != null)
			timeShift = sliceOrder.getTimeShift(1.0f, sliceIndex, nSlices);
		if (monitorWorker != null && monitorWorker.isCancelled()) // user cancelled
			throw new CancelledException();

		// do the linear interpolation to do slice timing correction shift in time
		if (timeShift != 0.0f)
		{
			final double[] data = new double[timeSeries.length];
			for (int iVol = 0; iVol < timeSeries.length; iVol++)
				data[iVol] = timeSeries[iVol];
			// The interpolator spans timeShift to N-1+timeShift, one unit per sample, and is read
			// back at whole volume positions 0..N-1. With timeShift 0.5, volume 1 is read halfway
			// between samples 0 and 1. The shift is in volume units because getTimeShift is given
			// an interval of 1.0.
			final Interpolator sTData = new Interpolator(timeShift,
				1.0f * (timeSeries.length - 1) + timeShift,
				data,
				false);
			// A fresh array is made so the caller's time series is not overwritten by the shifted
			// values.
			timeSeries = new float[timeSeries.length];
			for (int iVol = 0; iVol < timeSeries.length; iVol++)
				timeSeries[iVol] = (float)sTData.valueAt(iVol);
		}

		if (monitorWorker != null && monitorWorker.isCancelled()) // user cancelled
			throw new CancelledException();

		assert nFitPoints == this.pseudoInverse[0].length : "time-series length (" + nFitPoints +
			") does not match the number of rows in the design matrix (" +
			this.pseudoInverse[0].length + ")";

		// compute the betas
		final float[] betas = new float[nParameters];
		// betas = P · y over the kept volumes only, hence the nSteadyStates offset into the time
		// series.
		for (int iPar = 0; iPar < nParameters; iPar++)
			for (int jVol = 0; jVol < nFitPoints; jVol++)
				betas[iPar] += this.pseudoInverse[iPar][jVol] * timeSeries[jVol + this.nSteadyStates];

		if (monitorWorker != null && monitorWorker.isCancelled()) // user cancelled
			throw new CancelledException();

		// compute the results
		int iResult = 0;
		final float[] results = new float[this.correlates.correlates.length +
			2 * this.contrastVectors.size()];

		// evaluate the fitted curve
		final float[] fittedCurve = new float[timeSeries.length];
		for (int iVol = 0; iVol < nFitPoints; iVol++)
			for (int iPar = 0; iPar < nParameters; iPar++)
				fittedCurve[iVol + this.nSteadyStates] +=
					this.designMatrix[iVol][iPar] * betas[iPar];

		if (monitorWorker != null && monitorWorker.isCancelled()) // user cancelled
			throw new CancelledException();
		
		// for non-steady states, repeat the first fitted data point
		for (int jVol = 0; jVol < this.nSteadyStates; jVol++)
			fittedCurve[jVol] = fittedCurve[nSteadyStates];
		
		// calculate rms difference
		double sumSqDiffKeptData = 0.0;
		// The RMS covers kept volumes only: diffs of 3 and 4 over two kept volumes give sqrt(25 /
		// 2) ≈ 3.54. getVarContrasts receives the raw sum of squares, not the mean.
		for (int jVol = this.nSteadyStates; jVol < timeSeries.length; jVol++)
		{
			final float diff = timeSeries[jVol] - fittedCurve[jVol];
			sumSqDiffKeptData += diff * diff;
		}
		final double rmsDiff = (float) Math.sqrt(sumSqDiffKeptData / (timeSeries.length - this.nSteadyStates));

		// put all the final results into an array of floats to build the GLMResult
		// iResult ends at correlates.correlates.length, so the T and p pairs that follow start
		// right after the betas, as in getVarNames().
		for (iResult = 0; iResult < this.correlates.correlates.length; iResult++)
			results[iResult] = betas[iResult];

		if (autoCorrelationEstimate != null)
		{
			// now do the contrast vectors
			final float[] varContrastVectors =
				autoCorrelationEstimate.getVarContrasts(this.contrastVectors,
					x, y, sliceIndex,
					this.pseudoInverse, MatrixUtils.transpose(this.pseudoInverse), this.residualProjector, sumSqDiffKeptData);

			if (monitorWorker != null && monitorWorker.isCancelled()) // user cancelled
				throw new CancelledException();

			// compute the contrast T values and their associated p-values
			for (int iContrast = 0; iContrast < this.contrastVectors.size(); iContrast++)
			{
				final float[] contrast = ((GLMContrastVector) this.contrastVectors.get(iContrast)).getWeights();
				float betaOpt = 0.0f;
				float tContrast = 0.0f;
				// A zero variance leaves both betaOpt and T at zero, so the contrast is reported
				// with T = 0 and the p-value is evaluated at x = 1.
				if (varContrastVectors[iContrast] != 0.0f)
				{
					for (int jCompt = 0; jCompt < this.correlates.correlates.length; jCompt++)
						betaOpt += betas[jCompt] * contrast[jCompt];
					tContrast = betaOpt / (float) Math.sqrt(varContrastVectors[iContrast]);
				}
				// calculate the p-value
				float pContrast = 1.0f;
				try
				{
					// This has the form of the two-sided Student's t p-value, I_x(ν/2, 1/2) with x
					// = ν/(ν + T²). T*T is a float, so the division is done in floating point. A
					// zero T gives x = 1.
					pContrast = (float) SpecialFunctions.incompleteBeta((float) this.degreesOfFreedom * 0.5f,
						0.5f,
						this.degreesOfFreedom / (this.degreesOfFreedom + (tContrast * tContrast)));

				}
				catch (NumericalException tioex)
				{
					throw new InternalError("betaOpt=" + betas[iContrast] +
						" varBeta=" + varContrastVectors[iContrast] +
						" DoF=" + this.degreesOfFreedom +
						" T=" + tContrast +
						": " + tioex.getMessage());
				}
				catch (EvaluationException sioex)
				{
					throw new InternalError("betaOpt=" + betas[iContrast] +
						" varBeta=" + varContrastVectors[iContrast] +
						" DoF=" + this.degreesOfFreedom +
						" T=" + tContrast +
						": " + sioex.getMessage());
				}
				// only positive contrasts are tested
				if (tContrast < 0.0f)
				{
					pContrast = 1.0f;
					tContrast = 0.0f;
				}
				// Masking keeps a p equal to the level and discards only a p above it. When
				// Bonferroni is on, setBonferroniN must already have divided the level; for
				// example, 0.05 over 1000 tests gives 5e-5.
				if (this.significanceLevel != null)
				{
					if (pContrast > this.significanceLevel)
					{
						pContrast = 1.0f;
						tContrast = 0.0f;
					}
				}
				// For each contrast, T comes before p, matching the "-T" then "-p" name order in
				// getVarNames().
				results[iResult++] = tContrast;
				results[iResult++] = pContrast;
			}
		}

		// return the results
		return new GLMResult(this,
			results,
			fittedCurve,
			(float)rmsDiff);
	} // fit()

	@Override
	public boolean getDoBonferroni() { return this.doBonferroni; }

	@Override
	public void setBonferroniN(final float n) throws InvalidArgumentException
	{
		// Without Bonferroni the level is left unchanged. Each call divides the level currently
		// held, so two calls divide by n twice.
		if (this.doBonferroni)
		{
			if (this.significanceLevel == null)
				throw new InvalidArgumentException("please enter the significance level when performing Bonferroni correction");
			this.significanceLevel /= n;
		}
	} // setBonferroniN()

	@Override
	public String toString() { return this.getClass().getSimpleName(); }

	/**
	 * Returns the option name for this model.
	 *
	 * @return the option name for this model.
	 */
	public static String getOptionName() { return "glm"; }

	/**
	 * Returns a list of all the command-line options specific to this DynamicModel.
	 *
	 * @return a list of all the command-line options specific to this DynamicModel.
	 */
	public static Option[] getModelOptions() { return modelOptions; }

	/**
	 * Constructor for command-line tool.
	 *
	 * @param cl             the command-line.
	 * @param nTimePoints    the number of time points.
	 * @param dt             time interval between time-points.
	 * @param nSteadyStates  the number of steady state time points.
	 * @param nSlices        the number of slices in the data.
	 * @throws InvalidArgumentException for invalid arguments.
	 */
	public GLM(final CommandLine cl,
			   final int nTimePoints,
			   final float dt,
			   final int nSteadyStates,
			   final int nSlices)
			throws InvalidArgumentException
	{
		// dt is assigned first because initDesign reads it.
		this.dt = dt;
		this.nSteadyStates = nSteadyStates;
		this.nSlices = nSlices;

		// check GLM Specifier file
		if (cl.hasOption(GLMSPEC_OPTION.getOpt()))
		{
			final String specifierName = cl.getOptionValue(GLMSPEC_OPTION.getOpt());
			final GLMSpec specifier;
			try
			{
				final FileInputStream fis = new FileInputStream(new File(specifierName));
				try
				{
					specifier = new GLMSpec(fis);
				}
				finally
				{
					fis.close();
				}
			}
			catch (FileNotFoundException e)
			{
				throw new InvalidArgumentException("could not open GLMSpec file: file not found");
			}
			catch (IOException ioException)
			{
				throw new InvalidArgumentException("could not read GLMSpec file: " + ioException.getMessage(), ioException);
			}
			catch (SAXParseException parseException)
			{
				throw new InvalidArgumentException("could not read GLMSpec file: " + parseException.getMessage(), parseException);
			}

			SliceOrder tempSliceOrder = null;
			if (cl.hasOption(SliceOrderPanel.OPTION.getOpt()))
				tempSliceOrder = SliceOrder.getInstance(cl.getOptionValue(SliceOrderPanel.OPTION.getOpt()));
			this.sliceOrder = tempSliceOrder;

			Float tempSignificanceLevel = null;
			if (cl.hasOption(SIGNIFICANCE_OPTION.getOpt()))
			{
				try
				{
					tempSignificanceLevel = Float.valueOf(cl.getOptionValue(SIGNIFICANCE_OPTION.getOpt()));
				}
				catch (NumberFormatException exception)
				{
					throw new InvalidArgumentException("invalid significance value: " +
						exception.getMessage(),
						exception);
				}
				// Both bounds are exclusive: 0 and 1 are rejected, while 0.05 is accepted.
				if (tempSignificanceLevel <= 0.0f || tempSignificanceLevel >= 1.0f)
				{
					throw new InvalidArgumentException("invalid significance value (" +
						tempSignificanceLevel + "): must be between zero and one");
				}
			}
			this.significanceLevel = tempSignificanceLevel;
			this.doBonferroni = cl.hasOption(BONFERRONI_OPTION.getOpt());

			// The field holds the spec's correlates, and initDesign builds the design from the
			// same spec.
			this.correlates = specifier.getGLMCorrelates();

			try
			{
				this.initDesign(specifier.getGLMCorrelates(),
					specifier.getGLMConfounds(),
					specifier.getGLMContrastVectors(),
					nTimePoints,
					nSteadyStates);
			}
			catch (NumericalException gltioex)
			{
				// This constructor declares only InvalidArgumentException, so design failures are
				// rewrapped with the cause kept.
				throw new InvalidArgumentException(gltioex.getMessage(), gltioex);
			}
		}
		else
		{
			// Throwing here lets the final fields that are assigned only in the other branch count
			// as definitely assigned.
			throw new InvalidArgumentException("missing required option for GLM:" +
				GLMSPEC_OPTION.getOpt());
		}
	} // constructor for command-line usage

	/**
	 * Specifier panel for the GUI tool.
	 */
	static class Panel extends SpecifierPanel
	{
		/**
		 * The panel that does the specification of the correlates.
		 */
		final GLMCorrelates.Panel correlatesPanel;

		/**
		 * The confounds panel.
		 */
		private final GLMConfounds.Panel confoundsPanel;

		/**
		 * The panel that defines the contrast vectors of interest.
		 */
		final GLMContrastVectorsPanel contrastsPanel;

		/**
		 * The slice order panel.
		 */
		private final SliceOrderPanel sliceOrderPanel;

		/**
		 * The significance level text field.
		 */
		private final JTextField significanceField = new JTextField(6);

		/**
		 * The Bonferroni correction check box.
		 */
		private final JCheckBox bonferroniCheckBox = new JCheckBox("Bonferroni correction");

		/**
		 * The button that loads a GLM component specifier.
		 */
		private final JButton loadButton = new JButton("Load GLM Spec");

		/**
		 * The button that saves the current GLM component specifier.
		 */
		private final JButton saveButton = new JButton("Save GLM Spec");

		/**
		 * preferences node name.
		 */
		private final String prefsNode;

		/**
		 * GLM specification file chooser.
		 */
		private XMLFileChooser fileChooser = null;

		/**
		 * Creates the panel.
		 *
		 * @param parentFrame the parent AbstractDynamicFrame.
		 * @param prefsNode   the preferences node name for persistent storage.
		 */
		Panel(final AbstractDynamicFrame parentFrame,
			  final String prefsNode)
		{
			super(parentFrame);
			this.prefsNode = prefsNode;
			final JTabbedPane tabbedPane = new JTabbedPane();

			this.correlatesPanel = new GLMCorrelates.Panel(parentFrame, this, prefsNode);
			this.correlatesPanel.addActionListener(this.modelChangedListener);
			this.confoundsPanel = new GLMConfounds.Panel(parentFrame, prefsNode);
			this.confoundsPanel.addActionListener(this.modelChangedListener);
			this.contrastsPanel = new GLMContrastVectorsPanel(prefsNode);
			this.sliceOrderPanel = new SliceOrderPanel(prefsNode);
			this.sliceOrderPanel.addActionListener(this.modelChangedListener);

			// lay out the panel:

			tabbedPane.add(this.correlatesPanel, "Correlates/Conditions");
			tabbedPane.add(this.confoundsPanel, "Confounds");
			tabbedPane.add(this.contrastsPanel, "Contrast Vectors");

			// fill in the initial data for the significance level and Bonferroni correction
			final Preferences prefs = Preferences.userRoot().node(prefsNode);
			// Missing or unparsable preferences leave the field empty. getSignificance stores the
			// text "null" for no level; both that and the empty default make Float.valueOf throw,
			// and the exception is ignored here.
			Float signifLevel = null;
			try
			{
				signifLevel = Float.valueOf(prefs.get(GLM.SIGNIFICANCE_PREFERENCE_NAME,
					GLM.defaultSignificance == null ? "" : GLM.defaultSignificance.toString()));
			}
			catch (NumberFormatException ignored)
			{
			}
			this.significanceField.setText(signifLevel == null ? "" : signifLevel.toString());
			this.significanceField.setToolTipText("<html>Set a significance level for the p-value.<br>" +
				"All pixels in the p-value maps where p is greater than the significance<br>" +
				"(after Bonferroni correction) will be set to one.<br>" +
				"All pixels in the T-value maps where p is greater than the significance<br>" +
				"(after Bonferroni correction) will be set to zero.<br>" +
				"<b>Note:</b> the Bonferroni correction uses an effective significance level that<br>" +
				"is equal to the significance level you set, divided by the number of pixels fitted.");
			this.bonferroniCheckBox.setSelected(prefs.getBoolean(GLM.DO_BONFERRONI_PREFERENCE_NAME, GLM.defaultDoBonferroni));
			this.bonferroniCheckBox.setToolTipText("<html>Select to perform a Bonferroni correction so that the effective significance<br>" +
				"level is the significance divided by the effective number of independent tests.<br>" +
				"The effective number of tests is the number of pixels within any applied masks,<br>" +
				"corrected for any spatial smoothing, which creates spatial correlations.");

			final JPanel sigOptionsPanel = new JPanel();
			sigOptionsPanel.setLayout(new GridBagLayout());
			GridBagConstrainer.constrain(sigOptionsPanel,
				new JLabel("Significance level:"),
				0, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 2);
			GridBagConstrainer.constrain(sigOptionsPanel,
				this.significanceField,
				1, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 0);
			GridBagConstrainer.constrain(sigOptionsPanel,
				this.bonferroniCheckBox,
				2, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 0);
			GridBagConstrainer.constrain(sigOptionsPanel,
				new JPanel(),
				3, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);

			this.loadButton.setToolTipText("Load a set of correlates from a disk XML file");
			this.saveButton.setToolTipText("Save this set of correlates to disk XML file");
			this.loadButton.setMargin(new Insets(0, 0, 0, 0));
			this.saveButton.setMargin(new Insets(0, 0, 0, 0));

			this.loadButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent event)
				{
					loadSpec();
				}
			});

			this.saveButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent event)
				{
					saveSpec();
				}
			});

			final JPanel loadSavePanel = new JPanel();
			loadSavePanel.setLayout(new GridBagLayout());
			// gridx -1 is GridBagConstraints.RELATIVE, so each component goes after the previous
			// one in row 0. The spacer weights 1.0, 0.5 and 1.0 share extra width 2:1:2, keeping
			// the buttons off the edges and apart.
			GridBagConstrainer.constrain(loadSavePanel, new JPanel(), -1, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(loadSavePanel, this.loadButton, -1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(loadSavePanel, new JPanel(), -1, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 0.5, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(loadSavePanel, this.saveButton, -1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(loadSavePanel, new JPanel(), -1, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);

			this.setLayout(new GridBagLayout());
			GridBagConstrainer.constrain(this,
				tabbedPane,
				0, 0,
				1, 1,
				GridBagConstraints.BOTH,
				GridBagConstraints.WEST,
				1.0, 1.0,
				0, 0, 0, 0);
			GridBagConstrainer.constrain(this,
				this.sliceOrderPanel,
				0, 1,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				0.0, 1.0,
				0, 0, 0, 0);
			GridBagConstrainer.constrain(this,
				sigOptionsPanel,
				0, 2,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				0.0, 1.0,
				0, 0, 0, 0);
			// RELATIVE puts the load/save row below the previous rows, with a 4-pixel top inset.
			GridBagConstrainer.constrain(this,
				loadSavePanel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.SOUTH,
				1.0, 0.0,
				4, 0, 0, 0);
		} // constructor

		/**
		 * Returns the current significance level from the entry field.
		 *
		 * @return the significance level, or null if the input field is null or if no significance masking
		 *         is required.
		 * @throws InvalidArgumentException for an invalid significance
		 *                                  (e.g. not strictly between zero and one).
		 */
		private Float getSignificance()
				throws InvalidArgumentException
		{
			Float retValue = null;
			final String sigField = this.significanceField.getText();
			if (sigField != null)
			{
				final String sigFieldStr = sigField.trim();
				if (!sigFieldStr.isEmpty())
				{
					try
					{
						retValue = Float.valueOf(sigFieldStr);
						// The NumberFormatException handler below does not catch this
						// InvalidArgumentException. Both throws happen before the preference is
						// written, so only a valid level or null is persisted.
						if (retValue <= 0.0f || retValue >= 1.0f)
						{
							throw new InvalidArgumentException("invalid significance level (" +
								sigFieldStr + "): must be between zero and one");
						}
					}
					catch (NumberFormatException exception)
					{
						throw new InvalidArgumentException("invalid significance value: " +
							sigFieldStr + "(" + exception.getMessage() + ")");
					}
				}
			}

			// make this the default
			final Preferences prefs = Preferences.userRoot().node(this.prefsNode);
			// An empty or blank field means no masking and is stored as "null", which the Panel
			// constructor reads back as an empty field.
			if (retValue == null)
				prefs.put(GLM.SIGNIFICANCE_PREFERENCE_NAME, "null");
			else
				prefs.put(GLM.SIGNIFICANCE_PREFERENCE_NAME, Float.toString(retValue));

			return retValue;
		} // getSignificance()

		/**
		 * Returns a boolean indicating whether Bonferroni correction will be performed,
		 * and persists the value in the preferences space.
		 *
		 * @return true if Bonferroni correction will be performed.
		 */
		private boolean persistDoBonferroni()
				throws InvalidArgumentException
		{
			// make this the default
			final Preferences prefs = Preferences.userRoot().node(this.prefsNode);
			prefs.putBoolean(GLM.DO_BONFERRONI_PREFERENCE_NAME, this.bonferroniCheckBox.isSelected());
			return this.bonferroniCheckBox.isSelected();
		} // persistDoBonferroni()

		@Override
		public GLM getModel(final int nTimePoints,
							final int nSlices,
							final float dt,
							final ReadableImage image)
				throws InvalidArgumentException
		{
			try
			{
				final GLMCorrelates correlates = this.correlatesPanel.getCorrelates();
				final GLMConfounds confounds = this.confoundsPanel.getConfounds();
				final GLMContrastVector[] contrastVectors = this.contrastsPanel.getContrastVectors();
				final SliceOrder sliceOrder = this.sliceOrderPanel.getSliceOrder();
				final int nSteadyStates = this.parentFrame.getNSteadyStates();

				// Arguments are evaluated before the constructor runs, so the significance and
				// Bonferroni preferences are saved even if building the model then fails. An
				// invalid significance throws before the Bonferroni setting is saved.
				return new GLM(nTimePoints,
					dt,
					nSteadyStates,
					correlates,
					confounds,
					contrastVectors,
					sliceOrder,
					nSlices,
					this.getSignificance(),
					this.persistDoBonferroni());
			}
			catch (NumericalException gltioex)
			{
				throw new InvalidArgumentException(gltioex.getMessage(), gltioex);
			}
		}

		/**
		 * Save the current set of correlates specifications to a disk XML file.
		 */
		private void saveSpec()
		{
			try
			{
				final GLMSpec spec = new GLMSpec(this.correlatesPanel.getCorrelates(),
					this.confoundsPanel.getConfounds(),
					this.contrastsPanel.getContrastVectors());


				// sort out the file chooser
				if (this.fileChooser != null)
				{
					// The chooser is shared with loadSpec. It is recreated when its remembered
					// directory has been removed; otherwise only its save mode is switched.
					if (!this.fileChooser.getCurrentDirectory().exists())
					{
						// the last directory no longer exists
						this.fileChooser = null;
					}
				}
				if (this.fileChooser == null)
				{
					this.fileChooser = new XMLFileChooser(true, (String) null);
				}
				else
					this.fileChooser.setSave(true);

				if (this.fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
				{
					final File specFile = this.fileChooser.getSelectedFile();
					// A directory is rejected before any stream is opened.
					if (specFile.isDirectory())
					{
						this.parentFrame.showError("bad XML file: directory selected");
					}
					else
					{
						try
						{
							final FileOutputStream fos = new FileOutputStream(specFile);
							try
							{
								spec.write(fos);
								this.parentFrame.showStatus("correlates specification saved");
							}
							finally
							{
								if (fos != null)
									fos.close();
							}
						}
						catch (IOException ioe)
						{
							this.parentFrame.showError(ioe.getMessage());
						}
					}
				}
			}
			catch (InvalidArgumentException iaex)
			{
				this.parentFrame.showError(iaex.getMessage());
				this.parentFrame.showStatus("correlates specification NOT saved");
			}
			catch (IllegalStateException isex)
			{
				this.parentFrame.showError(isex.getMessage());
				this.parentFrame.showStatus("correlates specification NOT saved");
			}
		} // saveSpec()

		/**
		 * Load the current set of correlate specifications from a disk XML file.
		 */
		private void loadSpec()
		{
			// sort out the file chooser
			if (this.fileChooser != null)
			{
				if (!this.fileChooser.getCurrentDirectory().exists())
				{
					// the last directory no longer exists
					this.fileChooser = null;
				}
			}
			if (this.fileChooser == null)
			{
				this.fileChooser = new XMLFileChooser(false, (String) null);
			}
			else
				this.fileChooser.setSave(false);

			if (this.fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			{
				final File specFile = this.fileChooser.getSelectedFile();
				if (specFile.isDirectory())
				{
					this.parentFrame.showError("bad XML file: directory selected");
				}
				else
				{
					try
					{
						// Each section is applied only when the file contains it; a missing
						// section leaves that panel as it is.
						final FileInputStream fis = new FileInputStream(specFile);
						final GLMSpec spec;
						try
						{
							spec = new GLMSpec(fis);
						}
						finally
						{
							fis.close();
						}
						final GLMCorrelates correlates = spec.getGLMCorrelates();
						if (correlates != null)
						{
							this.correlatesPanel.setCorrelates(correlates);
							// This runs before setContrastVectors below, so the contrasts panel
							// already lists the loaded correlates.
							this.contrastsPanel.setCorrelates(correlates); // update list of correlates in contrasts panel
						}
						final GLMConfounds confounds = spec.getGLMConfounds();
						if (confounds != null)
							this.confoundsPanel.setConfounds(confounds);
						final GLMContrastVector[] contrastVectors = spec.getGLMContrastVectors();
						if (contrastVectors != null)
							this.contrastsPanel.setContrastVectors(contrastVectors);

						this.parentFrame.showStatus("GLM specification read");
					}
					catch (IOException ioex)
					{
						this.parentFrame.showError(ioex.getMessage());
					}
					catch (SAXParseException parseException)
					{
						this.parentFrame.showError("could not read GLM specification: " +
							parseException.getMessage());
					}
				}
			}
		} // loadSpec()
	} // inner class Panel
}
