/*
 * Prints statistics for one image named on the command line, choosing which ones from command-line
 * flags. parseArguments runs first and fills the instance fields with flags, thresholds and
 * histogram settings. The constructor then opens the image, optionally rewrites its pixel array in
 * place (absolute values, then NaN/Inf to zero), and passes over the pixels that lie strictly
 * between the thresholds to get min, max, sums and centre of gravity. A second pass for the
 * standard deviation runs only when it is requested. Histograms and percentiles are built from the
 * same modified array, and every path ends in System.exit.
 */
package com.velsavia.apps.util;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;

import java.io.IOException;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * Image statistics utility.
 */
public class JimStats
{
	/**
	 * Used as the prefix of every error message, as the name given to Platform.setup and as the
	 * program name in usage output.
	 */
	private static final String PROGRAM_NAME = "JimStats";
	
	/**
	 * Application entry point.
	 *
	 * @param arguments   the command-line parameters.
	 */
	public static void main(final String[] arguments)
	{
		// All work happens in the constructor, which always ends the JVM with System.exit, so
		// nothing runs after this call.
		new JimStats(arguments);
	} // main

	/**
	 * Maximum number of bins in a histogram.
	 */
	private static final int MAX_HISTO_BINS = 10000;

	/**
	 * Each option below is a flag (hasArg false) or takes one value (hasArg true). parseArguments
	 * looks each one up by its short name through getOpt(), so changing a short name here changes
	 * what parseArguments matches.
	 */
	private static final Option ABS_OPTION = OptionBuilder.hasArg(false)
		.withDescription("Convert all pixel intensities to absolute value before computing the statistics.")
		.withLongOpt("abs")
		.create("a");
		
	private static final Option NAN_OPTION = OptionBuilder.hasArg(false)
		.withDescription("Convert all NaN or Inf pixel intensities to zeros before computing the statistics.")
		.withLongOpt("nan")
		.create("n");

	/**
	 * The lower and upper thresholds are strict bounds: a pixel equal to either one is excluded
	 * from every statistic computed in the main pass.
	 */
	private static final Option LOWER_THRESHOLD_OPTION = OptionBuilder.hasArg(true)
		.withDescription("Set the lower intensity threshold to <thresh>. All pixel intensities at or below the threshold are disregarded.")
		.withArgName("thresh")
		.withLongOpt("lthresh")
		.create("l");
		
	private static final Option UPPER_THRESHOLD_OPTION = OptionBuilder.hasArg(true)
		.withDescription("Set the upper intensity threshold to <thresh>. All pixel intensities at or above the threshold are disregarded.")
		.withArgName("thresh")
		.withLongOpt("uthresh")
		.create("u");
	
	private static final Option COG_MM_OPTION = OptionBuilder.hasArg(false)
		.withDescription("Output the centre of gravity of the pixel intensity in mm coordinates.")
		.withLongOpt("cog-mm")
		.create("c");

	private static final Option COG_VOX_OPTION = OptionBuilder.hasArg(false)
		.withDescription("Output the centre of gravity of the pixel intensity in voxel coordinates.")
		.withLongOpt("cog-vox")
		.create("C");

	private static final Option ROBUST_OPTION = OptionBuilder.hasArg(false)
		.withDescription("Output the robust minimum and maximum pixel intensities.")
		.withLongOpt("robust")
		.create("r");

	private static final Option MIN_MAX_OPTION = OptionBuilder.hasArg(false)
		.withDescription("Output the minimum and maximum pixel intensities.")
		.withLongOpt("min-max")
		.create("R");

	private static final Option MEAN_OPTION = OptionBuilder.hasArg(false)
		.withDescription("Output the mean pixel intensity.")
		.withLongOpt("mean")
		.create("m");

	private static final Option NON_ZERO_MEAN_OPTION = OptionBuilder.hasArg(false)
		.withDescription("Output the mean pixel intensity for all voxels that have non-zero intensity.")
		.withLongOpt("non-zero-mean")
		.create("M");

	private static final Option SD_OPTION= OptionBuilder.hasArg(false)
		.withDescription("Output the standard deviation of pixel intensity.")
		.withLongOpt("sd")
		.create("s");

	private static final Option NON_ZERO_SD_OPTION = OptionBuilder.hasArg(false)
		.withDescription("Output the standard deviation of pixel intensity for all voxels that have non-zero intensity.")
		.withLongOpt("non-zero-sd")
		.create("S");

	private static final Option VOLUME_OPTION = OptionBuilder.hasArg(false)
		.withDescription("Output the total number and total volume of all voxels.")
		.withLongOpt("vol")
		.create("v");

	private static final Option NON_ZERO_VOLUME_OPTION = OptionBuilder.hasArg(false)
		.withDescription("Output the total number and total volume of all voxels that have non-zero intensity.")
		.withLongOpt("non-zero-vol")
		.create("V");

	/**
	 * The bin count is parsed as an int and must be between 1 and MAX_HISTO_BINS; otherwise
	 * parseArguments exits.
	 */
	private static final Option HISTO_OPTION = OptionBuilder.hasArg(true)
		.withDescription("Output a histogram of intensities with the specified number of bins <nbins>.")
		.withArgName("nbins")
		.withLongOpt("histo")
		.create("h");
		
	private static final Option HISTO_MIN_OPTION = OptionBuilder.hasArg(true)
		.withDescription("Set the minumum intensity histogram bin value to <min>.")
		.withArgName("min")
		.withLongOpt("histo-min")
		.create("N");
	
	private static final Option HISTO_MAX_OPTION = OptionBuilder.hasArg(true)
		.withDescription("Set the maximum intensity histogram bin value to <max>.")
		.withArgName("max")
		.withLongOpt("histo-max")
		.create("X");

	/**
	 * The value is a percentage; it is divided by 100 before the histogram is queried, so 25
	 * becomes the fraction 0.25.
	 */
	private static final Option PERCENTILE_OPTION = OptionBuilder.hasArg(true)
		.withDescription("Output the <n>th percentile in the intensity histogram. <n> must be between in the range [0..100]")
		.withArgName("n")
		.withLongOpt("percentile")
		.create("p");

	private static final Option NON_ZERO_PERCENTILE_OPTION = OptionBuilder.hasArg(true)
		.withDescription("Output the <n>th percentile in the intensity histogram for all voxels that have non-zero intensity. <n> must be between in the range [0..100]")
		.withArgName("n")
		.withLongOpt("non-zero-percentile")
		.create("P");

	private static final Options options; // Command-line options
	/**
	 * Collects every option into the one Options set used both for parsing and for the usage text;
	 * an option left out here is rejected by the parser as unrecognized.
	 */
	static
	{
		options = new Options();
		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(LOWER_THRESHOLD_OPTION);
		options.addOption(UPPER_THRESHOLD_OPTION);
		options.addOption(ABS_OPTION);
		options.addOption(NAN_OPTION);
		options.addOption(ROBUST_OPTION);
		options.addOption(MIN_MAX_OPTION);
		options.addOption(MEAN_OPTION);
		options.addOption(NON_ZERO_MEAN_OPTION);
		options.addOption(SD_OPTION);
		options.addOption(NON_ZERO_SD_OPTION);
		options.addOption(VOLUME_OPTION);
		options.addOption(NON_ZERO_VOLUME_OPTION);
		options.addOption(COG_MM_OPTION);
		options.addOption(COG_VOX_OPTION);
		options.addOption(HISTO_OPTION);
		options.addOption(HISTO_MIN_OPTION);
		options.addOption(HISTO_MAX_OPTION);
		options.addOption(PERCENTILE_OPTION);
		options.addOption(NON_ZERO_PERCENTILE_OPTION);
	}

	/**
	 * Set from the single positional argument; parseArguments exits unless there is exactly one.
	 */
	private String imageName = null;
	private boolean absValues = false;
	private boolean convertNaNs = false;
	/**
	 * The infinite defaults mean no threshold is applied, so every finite pixel passes. NaN never
	 * passes, because both comparisons against it are false.
	 */
	private double lowerThreshold = Double.NEGATIVE_INFINITY;
	private double upperThreshold = Double.POSITIVE_INFINITY;
	private boolean printMinMax = false;
	private boolean printRobust = false;
	private boolean printMean = false;
	private boolean printNonZeroMean = false;
	private boolean printSd = false;
	private boolean printNonZeroSd = false;
	private boolean printVolume = false;
	private boolean printNonZeroVolume = false;
	private boolean printCogMm = false;
	private boolean printCogVox = false;
	/**
	 * -1 means no binned histogram; the constructor builds one only when this is greater than
	 * zero.
	 */
	private int histogramBins = -1;
	/**
	 * Null means the histogram range falls back to the thresholded pixel minimum or maximum.
	 */
	private Double histogramMin = null;
	private Double histogramMax = null;
	/**
	 * Null means the percentile was not requested; a parsed value is already checked to lie in [0,
	 * 100].
	 */
	private Float percentile = null;
	private Float nonZeroPercentile = null;

	/**
	 * JimStats constructor.
	 *
	 * @param arguments   the command-line arguments (image name).
	 */
	private JimStats(final String[] arguments)
	{
		// Set up the platform:
		Platform.setDebug(true);
		// The platform is set up before anything else, with no license object.
		Platform.setup(PROGRAM_NAME, (License) null);

		// check for duplicate short or long options:
		CommonOptions.checkForDuplicateOptions(options);

		// Must run before the image is opened, because it sets imageName and all of the output
		// flags read below.
		this.parseArguments(arguments);

		// open the image
		ReadableImage image = null;
		try
		{
			// If the image cannot be opened the program exits here, so the code after this block
			// can assume the image is not null.
			image = ImageUtils.getReadableImage(this.imageName);
		}
		catch (InvalidImageException e)
		{
			System.err.println(PROGRAM_NAME + ": ERROR: couldn't open image: " + e.getMessage() + ".");
			System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
		}

		// get image dimensions
		try
		{
			// nPixels bounds every loop over the raw pixel array below.
			final int nDim = image.getNDim();
			final int[] dims = image.getDims();
			final int nPixels = ImageUtils.getNPixels(nDim, dims);
			// The last two dimensions are the in-plane sizes used by the centre-of-gravity index
			// arithmetic; an image with fewer than two dimensions would make this indexing fail.
			final int nCols = dims[nDim-1];
			final int nSlices = dims[nDim-2];
			// A pixel size the image does not define stays at 1.0, so volumes and millimetre
			// positions then come out in voxel units.
			float pixelXSize = 1.0f;
			try
			{
				pixelXSize = image.getPixelXSize();
			}
			catch (ParameterNotSetException e)
			{
				// ignore - keep default of 1.0f
			}
			float pixelYSize = 1.0f;
			try
			{
				pixelYSize = image.getPixelYSize();
			}
			catch (ParameterNotSetException e)
			{
				// ignore - keep default of 1.0f
			}
			float pixelZSize = 1.0f;
			try
			{
				pixelZSize = image.getPixelZSize();
			}
			catch (ParameterNotSetException e)
			{
				// ignore - keep default of 1.0f
			}
			final PixelDataType dataType = image.getPixelDataType();
			// Only types with one array element per pixel are handled, because every loop reads a
			// pixel as a single double value by index.
			if (dataType.getArrayElementsPerPixel() > 1)
			{
				System.err.println(PROGRAM_NAME + ": " + PROGRAM_NAME + " does not work with " + dataType + " images.");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}
			final Object imageData = image.getPix(); // get the pixel data from the image

			// apply abs option, if necessary
			int pixelIndex;
			// The pixel array is changed in place before any statistic is computed, so every later
			// figure, including the histograms, sees the absolute values. For example -3.5 becomes
			// 3.5, and -Infinity becomes +Infinity. NaN is not less than 0.0, so it is left alone.
			if (this.absValues)
			{
				for (pixelIndex = 0; pixelIndex < nPixels; pixelIndex++)
				{
					final double pixelValue = dataType.getDoubleValue(imageData, pixelIndex);
					if (pixelValue < 0.0)
						dataType.setValue(imageData, pixelIndex, -pixelValue);
				}
			}

			// apply the nan option, if necessary
			if (this.convertNaNs && ((dataType == PixelDataType.FLOAT) || (dataType == PixelDataType.DOUBLE)))
			{
				// Only FLOAT and DOUBLE data can hold NaN or infinite values, so other types skip
				// this pass. Running after the abs pass means infinities that pass produced are
				// also zeroed.
				for (pixelIndex = 0; pixelIndex < nPixels; pixelIndex++)
				{
					final double pixelValue = dataType.getDoubleValue(imageData, pixelIndex);
					if (Double.isNaN(pixelValue) || Double.isInfinite(pixelValue))
						dataType.setValue(imageData, pixelIndex, 0.0);
				}
			}

			// work out mean, sd and centre of gravity
			double pixelMin = Double.POSITIVE_INFINITY;
			// Min and max start at opposite infinities, so the first pixel that passes the
			// thresholds replaces both. If no pixel passes, they stay at +Infinity and -Infinity.
			double pixelMax = Double.NEGATIVE_INFINITY;
			double cumulativeMin = Double.POSITIVE_INFINITY;
			double cumulativeMax = Double.NEGATIVE_INFINITY;
			double pixelSum = 0.0;
			double nonZeroPixelSum = 0.0;
			double pixelSqSum = 0.0;
			double nonZeroPixelSqSum = 0.0;
			double cogX = 0.0;
			double cogY = 0.0;
			double cogZ = 0.0;
			double mean;
			double nonZeroMean;
			double sd;
			double nonZeroSd;
			int nPixelsWithThreshold = 0;
			int nNonZeroPixelsWithThreshold = 0;
			// A single pass gathers min, max, sums, counts and the intensity-weighted index sums
			// for the centre of gravity. The non-zero sums and counts are a subset of the full
			// ones.
			for (pixelIndex = 0; pixelIndex < nPixels; pixelIndex++)
			{
				final double pixelValue = dataType.getDoubleValue(imageData, pixelIndex);
				// Both comparisons are strict, so a pixel exactly equal to a threshold is skipped.
				if (pixelValue > this.lowerThreshold && pixelValue < this.upperThreshold) // pixel passes threshold
				{
					if (pixelValue < pixelMin)
					{
						pixelMin = pixelValue;
					}
					if (pixelValue > pixelMax)
					{
						pixelMax = pixelValue;
					}
					pixelSum += pixelValue;
					nPixelsWithThreshold++;
					// Zero pixels still count towards the full mean and volume; only the non-zero
					// figures leave them out.
					if (pixelValue != 0.0)
					{
						nonZeroPixelSum += pixelValue;
						nNonZeroPixelsWithThreshold++;
					}
					if (this.printCogMm || this.printCogVox)
					{
						// The flat index is split using a plane of dims[nDim-2] * dims[nDim-1]
						// pixels. For example, with these two sizes 3 and 4 and pixelIndex 17, the
						// plane holds 12 pixels, so slice = 1, row = (17 - 12) / 4 = 1 and col =
						// 17 - 12 - 4 = 1.
						final int slice = (pixelIndex / (nSlices * nCols));
						final int row = (pixelIndex - (nSlices * nCols * slice)) / nCols;
						final int col = pixelIndex - (nSlices * nCols * slice) - row * nCols;
						cogX += pixelValue * col;
						cogY += pixelValue * row;
						cogZ += pixelValue * slice;
					}
				}
			}
			// Dividing by the intensity sum turns the weighted index sums into the centre of
			// gravity. If the passing intensities sum to zero, these become NaN or infinite.
			cogX = cogX/pixelSum;
			cogY = cogY/pixelSum;
			cogZ = cogZ/pixelSum;
			// These are double divisions, so an empty set of passing pixels gives NaN (0.0 / 0)
			// rather than an exception; the same holds for the non-zero mean.
			mean = pixelSum/nPixelsWithThreshold;
			nonZeroMean = nonZeroPixelSum/nNonZeroPixelsWithThreshold;
			// This is a second pass because it needs the finished means. It uses the same
			// threshold test, so it covers exactly the pixels counted above, and it divides by n,
			// not n - 1. For example, values 2 and 4 have mean 3 and sd = sqrt((1 + 1) / 2) = 1.
			if (this.printSd || this.printNonZeroSd)
			{
				for (pixelIndex = 0; pixelIndex < nPixels; pixelIndex++)
				{
					final double pixelValue = dataType.getDoubleValue(imageData, pixelIndex);
					if (pixelValue > this.lowerThreshold && pixelValue < this.upperThreshold) // pixel passes threshold
					{
						pixelSqSum += (pixelValue - mean) * (pixelValue - mean);
						if (pixelValue != 0.0)
							nonZeroPixelSqSum += (pixelValue - nonZeroMean) * (pixelValue - nonZeroMean);
					}
				}
				sd = Math.sqrt(pixelSqSum / nPixelsWithThreshold);
				nonZeroSd = Math.sqrt(nonZeroPixelSqSum / nNonZeroPixelsWithThreshold);
			}
			else
			{
				sd = 0.0;
				nonZeroSd = 0.0;
			}
			Histogram cumulativeHistogram = null;
			// The robust histogram spans the thresholded min and max, but it is built from all
			// nPixels entries, including pixels outside the thresholds.
			if (this.printRobust)
				cumulativeHistogram = new Histogram(
					imageData, 
					0, 
					nPixels, 
					dataType, 
					pixelMin, 
					pixelMax, 
					(ComplexMode) null); // ComplexMode: don't need for a real image
			// output statistics
			if (this.printMinMax)
				System.out.println("Intensity min=" + pixelMin + " max=" + pixelMax);
			// Robust limits are the cumulative intensities at fractions 0.02 and 0.98 of that
			// histogram, with zero intensities kept.
			if (this.printRobust)
				System.out.println("Robust intensity min=" + cumulativeHistogram.getCumulativeIntensity(0.02f, false) + " max=" + cumulativeHistogram.getCumulativeIntensity(0.98f, false));
			// Volume is count times voxel size: for example, 1000 voxels of 0.5 x 0.5 x 2.0 give
			// 500.0.
			if (this.printVolume)
				System.out.println("Number of voxels=" + nPixelsWithThreshold + " volume=" + (nPixelsWithThreshold * pixelXSize * pixelYSize * pixelZSize));
			if (this.printNonZeroVolume)
				System.out.println("Number of non-zero voxels=" + nNonZeroPixelsWithThreshold + " volume=" + (nNonZeroPixelsWithThreshold * pixelXSize * pixelYSize * pixelZSize));
			if (this.printMean)
				System.out.println("Mean intensity=" + mean);
			if (this.printNonZeroMean)
				System.out.println("Mean intensity of non-zero voxels=" + nonZeroMean);
			if (this.printSd)
				System.out.println("SD intensity=" + sd);
			if (this.printNonZeroSd)
				System.out.println("SD intensity of non-zero voxels=" + nonZeroSd);
			// Each coordinate is shifted by 0.5, so all intensity in voxel (0, 0, 0) prints as
			// (0.5, 0.5, 0.5).
			if (this.printCogVox)
				System.out.println("GoC voxel=" + new Point3d(cogX + 0.5, cogY + 0.5, cogZ + 0.5));
			if (this.printCogMm)
			{
				// The millimetre position starts at the image origin and adds each orientation
				// vector scaled by the matching centre-of-gravity index times the pixel size. The
				// vectors are scaled in place before being added.
				final Point3f origin = image.getImagePositionPatient();
				final Vector3f[] basis = image.getImageOrientationPatient();
				basis[0].scale((float)cogX * pixelXSize);
				basis[1].scale((float)cogY * pixelYSize);
				basis[2].scale((float)cogZ * pixelZSize);
				origin.add(basis[0]);
				origin.add(basis[1]);
				origin.add(basis[2]);
				System.out.println("GoC position (mm)=" + origin);
			}

			// build the binned histogram, if necessary
			Histogram histogram = null;
			// Unless histo-min or histo-max was given, the range defaults to the thresholded pixel
			// min and max.
			if (this.histogramBins > 0)
			{
				double min = pixelMin;
				double max = pixelMax;
				if (this.histogramMin != null)
					min = this.histogramMin;
				if (this.histogramMax != null)
					max = this.histogramMax;
				histogram = new Histogram(imageData, 0, nPixels, dataType, min, max, this.histogramBins, (ComplexMode) null);
			}

			// output percentile, if necessary
			if (this.percentile != null || this.nonZeroPercentile != null)
			{
				// The percentile histogram gets only the pixel data and type, with no range or bin
				// count, unlike the two histograms above.
				final Histogram percentileHistogram = new Histogram(imageData, dataType);
				// A false flag keeps zero intensities in the cumulative count, and the non-zero
				// variant passes true to skip them. Either way the percentage is divided by 100
				// first, so 50 becomes 0.5.
				if (this.percentile != null)
					System.out.println("Histogram " + percentile + " percentile=" + percentileHistogram.getCumulativeIntensity(percentile / 100.0f, false/* don't ignore zero intensities */));
				if (this.nonZeroPercentile != null)
					System.out.println("Histogram non-zero " + nonZeroPercentile + " percentile=" + percentileHistogram.getCumulativeIntensity(nonZeroPercentile / 100.0f, true/* ignore zero intensities */));
			}

			if (histogram != null) // output histogram if it exists
			{
				final double min = histogram.getHistoMin();
				final double binWidth = histogram.getBinWidth();
				System.out.println("Histogram:");
				// Each line prints the lower edge of a bin and its count: with min 0.0 and bin
				// width 2.5, bin 3 prints 7.5. A lone "&" closes the list.
				for (int bin=0; bin < histogram.getNBins(); bin++)
					System.out.println(Double.toString(min + ((double)bin*binWidth)) + " " + histogram.getCount(bin));
				System.out.println("&");
			}
		}
		catch (InvalidImageException e)
		{
			System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
			System.exit(ExitStatus.IMAGE_CREATE_ERROR.getStatus());
		}
		finally
		{
			try
			{
				// Closing runs even after an InvalidImageException; close failures are swallowed
				// because the program is about to exit anyway.
				image.close();
			}
			catch(final InvalidImageException | IOException e)
			{
			} // can't do anything more
		}

		// The program exits with normal status only when every step above succeeded; each error
		// path has already exited with its own status.
		System.exit(ExitStatus.NORMAL.getStatus());
	} // JimStats constructor

	/**
	 * Parse the command line arguments.
	 * Errors are reported on standard error; most cause the program to exit.
	 *
	 * @param arguments   the command-line arguments.
	 */
	private void parseArguments(final String[] arguments)
	{
		// Any parse failure ends in the catch blocks below, which print usage and exit.
		final CommandLineParser parser = new GnuParser();
		try
		{
			// Help and version are handled before any other option, so they exit even when other
			// options are invalid.
			final CommandLine line = parser.parse(options, arguments);

			// check on common options
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				CommonOptions.printUsage(PROGRAM_NAME, options, "image");
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}
			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}

			// Each numeric value is parsed with the Java parsers. A malformed value prints an
			// error and exits with INVALID_ARGUMENT, so later code can trust these fields.
			if (line.hasOption(LOWER_THRESHOLD_OPTION.getOpt()))
			{
				final String optionValue = line.getOptionValue(LOWER_THRESHOLD_OPTION.getOpt());
				try
				{
					this.lowerThreshold = Double.parseDouble(optionValue);
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME + ": invalid minimum threshold " + optionValue + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// Plain flags only switch booleans on; giving a flag twice has the same effect as
			// giving it once.
			if (line.hasOption(ABS_OPTION.getOpt()))
				this.absValues = true;
			if (line.hasOption(NAN_OPTION.getOpt()))
				this.convertNaNs = true;

			if (line.hasOption(UPPER_THRESHOLD_OPTION.getOpt()))
			{
				final String optionValue = line.getOptionValue(UPPER_THRESHOLD_OPTION.getOpt());
				try
				{
					this.upperThreshold = Double.parseDouble(optionValue);
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME + ": invalid maximum threshold " + optionValue + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			// This check runs after both thresholds are parsed, so it compares the final pair.
			// With only one threshold set, the other is still infinite and the check passes.
			if (this.lowerThreshold >= this.upperThreshold)
			{
				System.err.println(PROGRAM_NAME + ": invalid minimum/maximum threshold values: minimum (" + this.lowerThreshold + ") must be less than maximum (" + this.upperThreshold + ").");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}

			if (line.hasOption(COG_MM_OPTION.getOpt()))
				this.printCogMm = true;
			if (line.hasOption(COG_VOX_OPTION.getOpt()))
				this.printCogVox = true;
			if (line.hasOption(MIN_MAX_OPTION.getOpt()))
				this.printMinMax = true;
			if (line.hasOption(ROBUST_OPTION.getOpt()))
				this.printRobust = true;
			if (line.hasOption(MEAN_OPTION.getOpt()))
				this.printMean = true;
			if (line.hasOption(NON_ZERO_MEAN_OPTION.getOpt()))
				this.printNonZeroMean = true;
			if (line.hasOption(SD_OPTION.getOpt()))
				this.printSd = true;
			if (line.hasOption(NON_ZERO_SD_OPTION.getOpt()))
				this.printNonZeroSd = true;
			if (line.hasOption(VOLUME_OPTION.getOpt()))
				this.printVolume = true;
			if (line.hasOption(NON_ZERO_VOLUME_OPTION.getOpt()))
				this.printNonZeroVolume = true;

			// histogramBins keeps its default of -1 unless this option is present; a value outside
			// 1..MAX_HISTO_BINS exits.
			if (line.hasOption(HISTO_OPTION.getOpt()))
			{
				final String optionValue = line.getOptionValue(HISTO_OPTION.getOpt());
				try
				{
					this.histogramBins = Integer.parseInt(optionValue);
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME + ": invalid number of histogram bins: " + optionValue + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.histogramBins < 1)
				{
					System.err.println(PROGRAM_NAME + ": invalid number of histogram bins: " + optionValue + " (must be greater than zero).");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.histogramBins > JimStats.MAX_HISTO_BINS)
				{
					System.err.println(PROGRAM_NAME + ": invalid number of histogram bins: " + optionValue + " (must be no more than " + JimStats.MAX_HISTO_BINS + ").");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (line.hasOption(HISTO_MIN_OPTION.getOpt()))
			{
				final String optionValue = line.getOptionValue(HISTO_MIN_OPTION.getOpt());
				try
				{
					this.histogramMin = Double.valueOf(optionValue);
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME + ": invalid minimum histogram bin value: " + optionValue + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			// Unlike the checks above, the histogram range checks here and below only print a
			// message and do not exit, so the run carries on with the given values.
			if (this.histogramMin != null)
			{
				if (this.histogramMin > this.upperThreshold)
					System.err.println(PROGRAM_NAME + ": invalid minimum histogram bin value (" + this.histogramMin + "): must be less than threshold maximum ("+this.upperThreshold+").");
			}

			if (line.hasOption(HISTO_MAX_OPTION.getOpt()))
			{
				final String optionValue = line.getOptionValue(HISTO_MAX_OPTION.getOpt());
				try
				{
					this.histogramMax = Double.valueOf(optionValue);
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME+": invalid maximum histogram bin value " + optionValue  + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (this.histogramMax != null)
			{
				if (this.histogramMax < this.lowerThreshold)
					System.err.println(PROGRAM_NAME+": invalid maximum histogram bin value (" + this.histogramMax + "): must be greater than threshold minimum ("+this.lowerThreshold+").");
			}
			// This check only applies when both histogram bounds were given.
			if (this.histogramMin != null && this.histogramMax != null)
				if (this.histogramMin >= this.histogramMax)
					System.err.println(PROGRAM_NAME+": invalid minimum/maximum histogram bin values: minimum (" + this.histogramMin + ") must be less than maximum ("+this.histogramMax+").");

			// Float.valueOf accepts forms such as "50" or "12.5". The range check after it accepts
			// both 0 and 100.
			if (line.hasOption(PERCENTILE_OPTION.getOpt()))
			{
				String optionValue = line.getOptionValue(PERCENTILE_OPTION.getOpt());
				try
				{
					this.percentile = Float.valueOf(optionValue);
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME+": invalid histogram percentile value (" + optionValue + ").");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.percentile < 0.0f || this.percentile > 100.0f)
				{
					System.err.println(PROGRAM_NAME+": invalid histogram percentile value (" + this.percentile + "): must be between 0 and 100 inclusive.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (line.hasOption(NON_ZERO_PERCENTILE_OPTION.getOpt()))
			{
				String optionValue = line.getOptionValue(NON_ZERO_PERCENTILE_OPTION.getOpt());
				try
				{
					this.nonZeroPercentile = Float.valueOf(optionValue);
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME+": invalid histogram percentile (non-zero) value " + optionValue + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.nonZeroPercentile < 0.0f || this.nonZeroPercentile > 100.0f)
				{
					System.err.println(PROGRAM_NAME+": invalid histogram percentile valuefor non-zero pixels (" + this.nonZeroPercentile + "): must be between 0 and 100 inclusive.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// Options are already consumed by the parser, so getArgs holds only positional
			// arguments.
			final String[] args = line.getArgs();
			if (args == null || args.length < 1)
			{
				System.err.println(PROGRAM_NAME + ": please specify the image name.");
				CommonOptions.printUsage(PROGRAM_NAME, options, "image");
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

			if (args.length > 1)
			{
				System.err.println(PROGRAM_NAME + ": ERROR: too many arguments.");
				CommonOptions.printUsage(PROGRAM_NAME, options, "image");
				System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
			}

			// Reached only when exactly one positional argument remains; that argument is the
			// image name.
			this.imageName = args[0];

		}
		catch (final UnrecognizedOptionException e)
		{
			// UnrecognizedOptionException is caught before ParseException because it is the more
			// specific type; both print the parser message and the usage text.
			System.err.println(e.getMessage());
			CommonOptions.printUsage(PROGRAM_NAME, options, "image");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (final ParseException e)
		{
			System.err.println(e.getMessage());
			CommonOptions.printUsage(PROGRAM_NAME, options, "image");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}

	} // method to parse command-line arguments

} // class JimStats
