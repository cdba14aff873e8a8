package com.velsavia.maths;

import com.velsavia.expression.Expression;
import com.velsavia.expression.Variable;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

/**
 * Fits the parameters of an Expression to data points (x, y &plusmn; dy) by minimising chi-squared
 * with the Levenberg-Marquardt method. The derivatives are taken by central differences.
 */
public class FunctionMinimiser
{
	private final float[] x;
	private final float[] y;
	private final float[] dy;
	private final float[] tolerances;
	private final Expression function;
	private final Variable[] parameters;
	private final Variable independent;
	private final float step;

	/**
	 * @param tolerances  for each parameter, the change below which it counts as converged.
	 * @param function    the function of the independent variable and the parameters.
	 * @param parameters  the Variables fitted; they hold the start values and, after minimise, the
	 *                    fitted values.
	 * @param independent the Variable that takes each x value.
	 * @param step        the starting damping of the Marquardt steps (larger is more cautious).
	 */
	public FunctionMinimiser(final float[] x, final float[] y, final float[] dy, final float[] tolerances,
							 final Expression function, final Variable[] parameters, final Variable independent,
							 final float step)
	{
		if (x.length != y.length || x.length != dy.length)
			throw new IllegalArgumentException("x, y and dy must have the same length");
		if (tolerances.length != parameters.length)
			throw new IllegalArgumentException("there must be one tolerance per parameter");
		this.x = x;
		this.y = y;
		this.dy = dy;
		this.tolerances = tolerances;
		this.function = function;
		this.parameters = parameters;
		this.independent = independent;
		this.step = step;
	}

	/**
	 * Runs the fit, leaving the parameters at the best values found.
	 *
	 * @param maxIterations the most trial steps to take.
	 * @param monitor       the MonitorWorker to report progress to and check for cancellation, or null.
	 * @throws MinimiserException if the parameters have not converged after maxIterations steps.
	 * @throws CancelledException if the user cancels.
	 */
	public void minimise(final int maxIterations, final MonitorWorker monitor)
		throws MinimiserException, CancelledException
	{
		final int m = this.parameters.length;
		double lambda = this.step;
		double chiSq = this.chiSquared();
		for (int iteration = 0; iteration < maxIterations; )
		{
			final double[][] jacobian = this.jacobian();
			final double[][] alpha = new double[m][m];
			final double[] beta = new double[m];
			for (int i = 0; i < this.x.length; i++)
			{
				this.independent.setValue(this.x[i]);
				final double residual = (this.y[i] - this.function.evaluate()) / this.dy[i];
				for (int j = 0; j < m; j++)
				{
					beta[j] += jacobian[i][j] * residual;
					for (int k = 0; k < m; k++)
						alpha[j][k] += jacobian[i][j] * jacobian[i][k];
				}
			}
			boolean improved = false;
			while (!improved && iteration < maxIterations)
			{
				iteration++;
				if (monitor != null)
					monitor.checkCancelled(100 * iteration / maxIterations);
				final double[] delta = solve(alpha, beta, lambda);
				boolean converged = delta != null;
				for (int j = 0; delta != null && j < m; j++)
					converged &= Math.abs(delta[j]) < this.tolerances[j];
				final double[] old = new double[m];
				for (int j = 0; j < m; j++)
				{
					old[j] = this.parameters[j].getValue();
					if (delta != null)
						this.parameters[j].setValue(old[j] + delta[j]);
				}
				final double newChiSq = delta == null ? Double.NaN : this.chiSquared();
				// a step that lowers chi-squared by next to nothing has reached the minimum too
				converged |= newChiSq < chiSq && chiSq - newChiSq < 1e-10 * chiSq;
				if (newChiSq < chiSq)
				{
					chiSq = newChiSq;
					lambda /= 10.0;
					improved = true;
				}
				else
				{
					for (int j = 0; j < m; j++)
						this.parameters[j].setValue(old[j]);
					lambda *= 10.0;
				}
				if (converged)
					return;
			}
		}
		throw new MinimiserException("the fit did not converge in " + maxIterations + " iterations");
	}

	/** Returns the sum of the squared, dy-weighted residuals at the current parameter values. */
	private double chiSquared()
	{
		double sum = 0.0;
		for (int i = 0; i < this.x.length; i++)
		{
			this.independent.setValue(this.x[i]);
			final double residual = (this.y[i] - this.function.evaluate()) / this.dy[i];
			sum += residual * residual;
		}
		return sum;
	}

	/** Returns d f(x_i) / d p_j / dy_i by central differences. */
	private double[][] jacobian()
	{
		final double[][] jacobian = new double[this.x.length][this.parameters.length];
		for (int j = 0; j < this.parameters.length; j++)
		{
			final double value = this.parameters[j].getValue();
			final double h = 1e-6 * Math.max(Math.abs(value), 1.0);
			for (int i = 0; i < this.x.length; i++)
			{
				this.independent.setValue(this.x[i]);
				this.parameters[j].setValue(value + h);
				final double up = this.function.evaluate();
				this.parameters[j].setValue(value - h);
				jacobian[i][j] = (up - this.function.evaluate()) / (2.0 * h * this.dy[i]);
			}
			this.parameters[j].setValue(value);
		}
		return jacobian;
	}

	/**
	 * Solves (alpha + lambda diag(alpha)) delta = beta by Gaussian elimination; null if singular.
	 */
	private static double[] solve(final double[][] alpha, final double[] beta, final double lambda)
	{
		final int m = beta.length;
		final double[][] a = new double[m][m + 1];
		for (int j = 0; j < m; j++)
		{
			System.arraycopy(alpha[j], 0, a[j], 0, m);
			a[j][j] *= 1.0 + lambda;
			a[j][m] = beta[j];
		}
		for (int col = 0; col < m; col++)
		{
			int pivot = col;
			for (int i = col + 1; i < m; i++)
				if (Math.abs(a[i][col]) > Math.abs(a[pivot][col]))
					pivot = i;
			if (a[pivot][col] == 0.0 || Double.isNaN(a[pivot][col]))
				return null;
			final double[] swap = a[col];
			a[col] = a[pivot];
			a[pivot] = swap;
			for (int i = col + 1; i < m; i++)
			{
				final double factor = a[i][col] / a[col][col];
				for (int k = col; k <= m; k++)
					a[i][k] -= factor * a[col][k];
			}
		}
		final double[] delta = new double[m];
		for (int j = m - 1; j >= 0; j--)
		{
			double sum = a[j][m];
			for (int k = j + 1; k < m; k++)
				sum -= a[j][k] * delta[k];
			delta[j] = sum / a[j][j];
		}
		return delta;
	}
} // FunctionMinimiser class
