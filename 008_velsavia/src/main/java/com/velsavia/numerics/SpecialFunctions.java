package com.velsavia.numerics;

/**
 * Special functions: the log gamma function and the regularised incomplete beta function.
 */
public class SpecialFunctions
{
	private static final double[] LANCZOS = {
		0.99999999999980993, 676.5203681218851, -1259.1392167224028, 771.32342877765313,
		-176.61502916214059, 12.507343278686905, -0.13857109526572012, 9.9843695780195716e-6,
		1.5056327351493116e-7 };

	private static final int MAX_ITERATIONS = 300;

	/**
	 * Returns ln(Gamma(x)) for x &gt; 0 (Lanczos approximation, g = 7).
	 */
	public static double logGamma(final double x)
	{
		if (x < 0.5)
			return Math.log(Math.PI / Math.abs(Math.sin(Math.PI * x))) - logGamma(1.0 - x);
		double sum = LANCZOS[0];
		for (int i = 1; i < LANCZOS.length; i++)
			sum += LANCZOS[i] / (x - 1.0 + i);
		final double t = x - 1.0 + 7.5;
		return 0.5 * Math.log(2.0 * Math.PI) + (x - 0.5) * Math.log(t) - t + Math.log(sum);
	}

	/**
	 * Returns the regularised incomplete beta function I_x(a, b).
	 *
	 * @throws NumericalException  if a or b is not positive or x is outside [0, 1].
	 * @throws EvaluationException if the continued fraction does not converge.
	 */
	public static double incompleteBeta(final float a, final float b, final float x)
		throws NumericalException, EvaluationException
	{
		if (a <= 0.0f || b <= 0.0f)
			throw new NumericalException("incomplete beta: a (" + a + ") and b (" + b + ") must be positive");
		if (!(x >= 0.0f && x <= 1.0f))
			throw new NumericalException("incomplete beta: x (" + x + ") must be between 0 and 1");
		if (x == 0.0f || x == 1.0f)
			return x;
		final double front = Math.exp(logGamma(a + b) - logGamma(a) - logGamma(b) + a * Math.log(x) + b * Math.log(1.0 - x));
		// the continued fraction converges quickly for x < (a + 1) / (a + b + 2); use symmetry otherwise
		if (x < (a + 1.0) / (a + b + 2.0))
			return front * continuedFraction(a, b, x) / a;
		return 1.0 - front * continuedFraction(b, a, 1.0 - x) / b;
	}

	/** Lentz's evaluation of the continued fraction for I_x(a, b). */
	private static double continuedFraction(final double a, final double b, final double x)
		throws EvaluationException
	{
		final double tiny = 1e-300;
		double c = 1.0;
		double d = 1.0 - (a + b) * x / (a + 1.0);
		d = 1.0 / (Math.abs(d) < tiny ? tiny : d);
		double h = d;
		for (int m = 1; m <= MAX_ITERATIONS; m++)
		{
			for (int step = 0; step < 2; step++)
			{
				final double coeff = step == 0
					? m * (b - m) * x / ((a + 2 * m - 1) * (a + 2 * m))
					: -(a + m) * (a + b + m) * x / ((a + 2 * m) * (a + 2 * m + 1));
				d = 1.0 + coeff * d;
				d = 1.0 / (Math.abs(d) < tiny ? tiny : d);
				c = 1.0 + coeff / c;
				if (Math.abs(c) < tiny)
					c = tiny;
				h *= d * c;
				if (step == 1 && Math.abs(d * c - 1.0) < 1e-15)
					return h;
			}
		}
		throw new EvaluationException("incomplete beta (a=" + a + ", b=" + b + ", x=" + x + ") did not converge");
	}
} // SpecialFunctions class
