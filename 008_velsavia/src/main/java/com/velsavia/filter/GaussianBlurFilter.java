package com.velsavia.filter;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.multisliceimage.MultiSliceImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

/**
 * A Gaussian blur of a 2- or 3-dimensional image, applied separably along each axis. Near the
 * edges, the weights of the kernel taps inside the image are renormalised to sum to one.
 */
public class GaussianBlurFilter
{
	/** FWHM = SIGMA_TO_FWHM * sigma. */
	private static final double SIGMA_TO_FWHM = 2.0 * Math.sqrt(2.0 * Math.log(2.0));

	/** The kernel weights for each axis, fastest (columns) first; centre at index (length - 1) / 2. */
	private final double[][] kernels;

	private GaussianBlurFilter(final double[][] kernels)
	{
		this.kernels = kernels;
	}

	/**
	 * Returns a filter for the image's pixel sizes.
	 *
	 * @param fwhmMm the full width at half maximum along x, y and z, in mm.
	 * @throws InvalidArgumentException if a width is negative or the image's pixel sizes are not set.
	 */
	public static GaussianBlurFilter newInstance(final MultiSliceImage image, final float[] fwhmMm)
		throws InvalidArgumentException
	{
		final double[][] kernels = new double[fwhmMm.length][];
		for (int axis = 0; axis < fwhmMm.length; axis++)
		{
			if (!(fwhmMm[axis] >= 0.0f))
				throw new InvalidArgumentException("invalid Gaussian FWHM (" + fwhmMm[axis] + "): must not be negative");
			final float pixelSize;
			try
			{
				pixelSize = axis == 0 ? image.getPixelXSize() : axis == 1 ? image.getPixelYSize() : image.getPixelZSize();
			}
			catch (ParameterNotSetException e)
			{
				throw new InvalidArgumentException("cannot make a Gaussian filter: " + e.getMessage(), e);
			}
			final double sigma = fwhmMm[axis] / SIGMA_TO_FWHM / pixelSize;
			final int half = sigma > 0.0 ? (int) Math.ceil(3.0 * sigma) : 0;
			kernels[axis] = new double[2 * half + 1];
			for (int i = -half; i <= half; i++)
				kernels[axis][i + half] = half == 0 ? 1.0 : Math.exp(-0.5 * i * i / (sigma * sigma));
		}
		return new GaussianBlurFilter(kernels);
	}

	/**
	 * Blurs the image's pixels, which are blurred as float and stored back in the image's type.
	 *
	 * @param monitor the worker to check for cancellation, or null.
	 * @throws InvalidImageException if the pixels cannot be read or written.
	 * @throws CancelledException    if the user cancels.
	 */
	public void filterInPlace(final MultiSliceImage image, final MonitorWorker monitor, final boolean verbose)
		throws InvalidImageException, CancelledException
	{
		final Object stored = image.getPix();
		final float[] pixels = (float[]) image.getPixelDataType().getPixelsAsFloat(stored);
		final int[] dims = image.getDims();
		int stride = 1;
		for (int axis = 0; axis < this.kernels.length && axis < dims.length; axis++)
		{
			if (monitor != null)
				monitor.checkCancelled("Gaussian blur along axis " + (axis + 1));
			if (verbose)
				System.out.println("Gaussian blur along axis " + (axis + 1));
			final int length = dims[dims.length - 1 - axis];
			blurAxis(pixels, length, stride, this.kernels[axis]);
			stride *= length;
		}
		for (int i = 0; i < pixels.length; i++)
			image.getPixelDataType().setValue(stored, i, pixels[i]);
		image.putPix(stored, false);
	}

	/** Convolves every line of the given length and stride with the kernel. */
	private static void blurAxis(final float[] pixels, final int length, final int stride, final double[] kernel)
	{
		final int half = (kernel.length - 1) / 2;
		if (half == 0)
			return;
		final float[] line = new float[length];
		for (int start = 0; start < pixels.length; start++)
		{
			if ((start / stride) % length != 0)
				continue; // not the first pixel of a line along this axis
			for (int i = 0; i < length; i++)
				line[i] = pixels[start + i * stride];
			for (int i = 0; i < length; i++)
			{
				double sum = 0.0;
				double weights = 0.0;
				for (int k = Math.max(-half, -i); k <= half && i + k < length; k++)
				{
					sum += kernel[k + half] * line[i + k];
					weights += kernel[k + half];
				}
				pixels[start + i * stride] = (float) (sum / weights);
			}
		}
	}
} // GaussianBlurFilter class
