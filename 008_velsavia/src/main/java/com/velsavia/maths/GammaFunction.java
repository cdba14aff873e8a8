package com.velsavia.maths;

import com.velsavia.numerics.SpecialFunctions;

/**
 * The gamma probability density.
 */
public class GammaFunction
{
	/**
	 * Returns the gamma density of shape a and rate b at t: b^a t^(a-1) e^(-bt) / Gamma(a), and zero
	 * for t &lt;= 0.
	 */
	public static double evaluate(final double a, final double b, final double t)
	{
		if (t <= 0.0)
			return 0.0;
		return Math.exp(a * Math.log(b) + (a - 1.0) * Math.log(t) - b * t - SpecialFunctions.logGamma(a));
	}
} // GammaFunction class
