package com.velsavia.image;

/**
 * A complex number in double precision.
 */
public class DoubleComplex
{
	public double real;
	public double imag;

	public DoubleComplex(final double real, final double imag)
	{
		this.real = real;
		this.imag = imag;
	}

	/** Returns the modulus (magnitude). */
	public double getMod()
	{
		return Math.hypot(this.real, this.imag);
	}
} // DoubleComplex class
