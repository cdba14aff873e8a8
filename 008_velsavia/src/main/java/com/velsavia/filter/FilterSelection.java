package com.velsavia.filter;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.util.InvalidArgumentException;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

/**
 * The options that the spatial filters share, and the filter window: a filter's SpecifierPanel
 * with a button that filters an image into a new Analyze image.
 */
public final class FilterSelection
{
	static final String PREFS_NODE = "/com/velsavia/apps/filter";

	/** Asks for a 3-D filter kernel. */
	public static final Option THREE_D_OPTION = new Option("3", "3d", false, "Specify a 3-D filter kernel (default is 2-D).");

	/** The kernel size, in pixels. */
	public static final Option KERNEL_SIZE_OPTION = new Option("k", "kernel-size", true,
		"The filter kernel size in pixels: an odd number (default 3).");

	private FilterSelection()
	{
	}

	/**
	 * Returns the kernel size given on the command line, or 3.
	 *
	 * @throws InvalidArgumentException if the size is not a positive odd number.
	 */
	public static int getKernelSize(final CommandLine cl) throws InvalidArgumentException
	{
		final String value = cl.getOptionValue(KERNEL_SIZE_OPTION.getOpt(), "3");
		try
		{
			final int size = Integer.parseInt(value.trim());
			if (size > 0 && size % 2 == 1)
				return size;
		}
		catch (NumberFormatException e)
		{
			// reported below
		}
		throw new InvalidArgumentException("invalid kernel size (" + value + "): must be a positive odd number");
	}

	/**
	 * Filters every pixel of the input image and writes the result as an Analyze image of the
	 * same pixel type and dimensions.
	 */
	static void filterImage(final ReadableImage input, final SpatialFilter filter, final String outputName)
		throws Exception
	{
		final PixelDataType type = input.getPixelDataType();
		final Object pixels = input.getPix();
		final int nCols = input.getNCols(), nRows = input.getNRows(), nSlices = input.getTotalNSlices();
		filter.filterInPlace(pixels, type, nCols, nRows, nSlices, null, false);
		final Analyze75Image output = new Analyze75Image(outputName, ANZPixFormat.getInstance(type),
			(short) nCols, (short) nRows, (short) nSlices);
		try
		{
			output.putPix(pixels, false);
		}
		finally
		{
			output.close();
		}
	}

	/**
	 * Opens the filter window for the morphological operator.
	 *
	 * @param args the input image and the output image's name.
	 */
	public static void main(final String[] args)
	{
		if (args.length != 2)
		{
			System.err.println("usage: FilterSelection inputImage outputImage");
			System.exit(1);
		}
		SwingUtilities.invokeLater(() -> {
			final JFrame frame = new JFrame(MorphologicalOperator.getName());
			final SpatialFilter.SpecifierPanel panel = MorphologicalOperator.getSpecifierPanel(PREFS_NODE);
			final JLabel status = new JLabel(args[0] + " -> " + args[1]);
			final JButton apply = new JButton("Filter");
			apply.addActionListener(e -> {
				try
				{
					final ReadableImage input = ImageUtils.getReadableImage(args[0]);
					try
					{
						filterImage(input, panel.getFilter(input), args[1]);
					}
					finally
					{
						input.close();
					}
					status.setText("Wrote " + args[1]);
				}
				catch (Exception ex)
				{
					status.setText("Error: " + ex.getMessage());
				}
			});
			frame.add(panel, BorderLayout.CENTER);
			frame.add(apply, BorderLayout.EAST);
			frame.add(status, BorderLayout.SOUTH);
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.pack();
			frame.setVisible(true);
		});
	}
} // FilterSelection class
