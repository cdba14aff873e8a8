package com.velsavia.fft;

import com.velsavia.image.DoubleComplex;

/**
 * The discrete Fourier transform of real data by the radix-2 fast Fourier transform. The data are
 * padded with zeros to the next power of two, so the result can be longer than the input.
 */
public class FFT
{
	private final DoubleComplex[] result;

	public FFT(final double[] data)
	{
		int n = 1;
		while (n < data.length)
			n <<= 1;
		this.result = new DoubleComplex[n];
		for (int i = 0; i < n; i++)
			this.result[i] = new DoubleComplex(i < data.length ? data[i] : 0.0, 0.0);
	}

	/** Transforms the data in place (forward transform, no scaling). */
	public void transform()
	{
		final int n = this.result.length;
		for (int i = 1, j = 0; i < n; i++) // bit-reversal permutation
		{
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1)
				j ^= bit;
			j ^= bit;
			if (i < j)
			{
				final DoubleComplex t = this.result[i];
				this.result[i] = this.result[j];
				this.result[j] = t;
			}
		}
		for (int len = 2; len <= n; len <<= 1)
		{
			final double angle = -2.0 * Math.PI / len;
			for (int start = 0; start < n; start += len)
				for (int k = 0; k < len / 2; k++)
				{
					final double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
					final DoubleComplex a = this.result[start + k], b = this.result[start + k + len / 2];
					final double br = b.real * wr - b.imag * wi, bi = b.real * wi + b.imag * wr;
					b.real = a.real - br;
					b.imag = a.imag - bi;
					a.real += br;
					a.imag += bi;
				}
		}
	}

	/** Returns the transform, one value per frequency bin. */
	public DoubleComplex[] getResult()
	{
		return this.result;
	}
} // FFT class
