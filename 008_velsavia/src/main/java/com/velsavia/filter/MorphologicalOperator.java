package com.velsavia.filter;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

/**
 * Performs a gray-scale morphological operation on a 3D image.
 */
public final class MorphologicalOperator extends AbstractKernelFilter implements SpatialFilter
{
    /**
     * Enumeration of supported morphological operations.
     */
    public static enum Op
    {
		/**
		 * Perform a dilation operation.
		 */
		DILATE("Dilate", "a dilation"),
		/**
		 * Perform an erosion operation.
		 */
		ERODE("Erode", "an erosion"),
		/**
		 * Perform an opening operation = an erosion followed by a dilation.
		 */
		OPEN("Open", "an opening"),
		/**
		 * Perform a closing operation = a dilation followed by an erosion.
		 */
		CLOSE("Close", "a closing");

		private final String opName;
		private final String action;
		
		private Op(String opName, String action)
		{
			this.opName = opName;
			this.action = action;
		}
		String getOpName()
		{
			return this.opName;
		}
		String getAction()
		{
			return this.action;
		}
	
		public String toString()
		{
			return this.opName;
		}
		
		/**
		 * Creates Radio buttons for the operations.
		 */
		static class Panel extends JPanel
		{
			private final List buttons = new ArrayList(Op.values().length);
			
			Panel(int align, // SwingConstants.VERTICAL or HORIZONTAL.
				  Preferences prefs)
			{
				super();
				this.setLayout(new GridBagLayout());
				ButtonGroup group = new ButtonGroup();
				Op preferredOp = getPreferredOp(prefs);
				for (Op op : Op.values())
				{
					JRadioButton button = new JRadioButton(op.getOpName());
					// Clicking before adding to the group is fine because only the preferred
					// operation's button is ever clicked, so the group starts with exactly one
					// selection.
					if (preferredOp == op)
						button.doClick();
					button.setToolTipText("Select " + op.getAction() + " operation");
					button.setMargin(new Insets(0, 0, 0, 0));
					group.add(button);
					this.buttons.add(button);
					if (align == SwingConstants.VERTICAL)
						GridBagConstrainer.constrain(this, button, 0, -1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
					else
						GridBagConstrainer.constrain(this, button, -1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
				}
			}
			
			Op getSelectedOp()
			{
				for (Object o : this.buttons)
				{
					JRadioButton button = (JRadioButton) o;
					if (button.isSelected())
						for (Op op : Op.values())
							if (button.getText().equalsIgnoreCase(op.getOpName()))
								return op;
				}
				// Buttons are matched to operations by their label, which is the opName. If no
				// button is selected, ERODE is returned.
				return defaultOp;
			}
		}
		
		/**
		 * Default Operation for this class.
		 */
		private final static Op defaultOp = ERODE;
		private final static String preferenceKey = "morphologicalOperation";
		
		public static Op getPreferredOp(Preferences prefs)
		{
			String defaultOperationName = defaultOp.name();
			// The preference holds the enum constant name (e.g. "ERODE"), not the display name. A
			// missing or unrecognised value falls back to ERODE.
			String pref = prefs.get(preferenceKey, defaultOperationName).toUpperCase();
			for (Op op : Op.values())
			{
				if (op.name().equalsIgnoreCase(pref))
					return op;
			}
			return defaultOp;
		}
		
		public static void savePreferredOp(Op op, Preferences prefs)
		{
			prefs.put(preferenceKey, op.name());
		}
    }
	
	/**
	 * These masks are [1][3][3] for 2D and [3][3][3] for 3D, filled entirely, so they behave as
	 * square and cubic kernels.
	 */
	public static final MorphologicalOperator ERODE_2D_3_X_3 = new MorphologicalOperator(new boolean[][][] { {
						{ true, true, true },
						{ true, true, true },
						{ true, true, true } } },
						Op.ERODE);
	public static final MorphologicalOperator DILATE_2D_3_X_3 = new MorphologicalOperator(new boolean[][][] { {
						{ true, true, true },
						{ true, true, true },
						{ true, true, true } } },
						Op.DILATE);
	public static final MorphologicalOperator ERODE_3D_3_X_3_X_3 = new MorphologicalOperator(new boolean[][][] { {
						{ true, true, true },
						{ true, true, true },
						{ true, true, true } },
					{ 	{ true, true, true },
						{ true, true, true },
						{ true, true, true } },
					{ 	{ true, true, true },
						{ true, true, true },
						{ true, true, true } } },
						Op.ERODE);
	public static final MorphologicalOperator DILATE_3D_3_X_3_X_3 = new MorphologicalOperator(new boolean[][][] { {
						{ true, true, true },
						{ true, true, true },
						{ true, true, true } },
					{ 	{ true, true, true },
						{ true, true, true },
						{ true, true, true } },
					{ 	{ true, true, true },
						{ true, true, true },
						{ true, true, true } } },
						Op.DILATE);

	/**
	 * Private constructor. Use the newInstance() method to get a new object of this class.
	 * <br>This constructor assumes that the kernel array has already been set up correctly.
	 *
	 * @param kernel the kernel to use, a 3D array where the first array index is the slice number,
	 *               the second is the row index, and the third is the column index.
	 * @param op     the morphological operation to perform.
	 */
	private MorphologicalOperator(final boolean[][][] kernel, final Op op)
	{
		this.kernel = kernel;
		this.op = op;
	}

	/**
	 * Private copy constructor. Use the newInstance() method to get a new object of this class.
	 *
	 * @param filter       the MorphologicalOperator to copy.
	 * @param newOperation the operation to use in the new filter.
	 */
	private MorphologicalOperator(final MorphologicalOperator filter, final Op newOperation)
	{
		// This is a deep copy, so the new filter never shares its mask with the source. The sizes
		// come from kernel[0] and kernel[0][0], so every slice and row is taken to have the same
		// length.
		this.kernel = new boolean[filter.kernel.length][filter.kernel[0].length][filter.kernel[0][0].length];
		for (int slice = 0; slice < this.kernel.length; slice++)
			for (int row = 0; row < this.kernel[0].length; row++)
				for (int col = 0; col < this.kernel[0][0].length; col++)
					this.kernel[slice][row][col] = filter.kernel[slice][row][col];
		this.op = newOperation;
	}

	/**
	 * Factory method to create a new <code>MorphologicalOperator</code> object.
	 *
	 * @param commandLine the command line.
	 * @param image       the image to which the filter will be applied. It may be <code>null</code>,
	 *                    if implementations do not need to query the image.
	 * @return an instantiated MorphologicalOperator object, configured using the options in the command line.
	 * @throws InvalidArgumentException if there is an error with the arguments.
	 */
	public static MorphologicalOperator newInstance(CommandLine commandLine, ReadableImage image)
			throws InvalidArgumentException
	{
	    boolean filter3D = commandLine.hasOption(FilterSelection.THREE_D_OPTION.getOpt());
	    int kernelSize = FilterSelection.getKernelSize(commandLine);

		// OPTIONS puts the four operation flags in one OptionGroup, so at most one of them is
		// present. With none present the operation is ERODE.
		Op op = Op.defaultOp;
		if (commandLine.hasOption(erodeOption.getOpt()))
			op = Op.ERODE;
		else if (commandLine.hasOption(dilateOption.getOpt()))
			op = Op.DILATE;
		else if (commandLine.hasOption(openOption.getOpt()))
			op = Op.OPEN;
		else if (commandLine.hasOption(closeOption.getOpt()))
			op = Op.CLOSE;

		// The command line only builds circular or spherical kernels. The rectangular and cubic
		// builders are reached only through direct calls.
		if (filter3D)
			return newSpherical3DInstance(kernelSize, op);
		else
			return newCircular2DInstance(kernelSize, op);
	}

	/**
	 * Factory method to create a new 2D rectangular MorphologicalOperator with the specified operation.
	 *
	 * @param side the number of rows and columns.
	 * @param op   the operation.
	 */
	public static MorphologicalOperator newRectangular2DInstance(final int side, final Op op)
	{
		final boolean[][][] kernel = new boolean[1][side][side];
		for (int row = 0; row < side; row++)
			for (int col = 0; col < side; col++)
				kernel[0][row][col] = true;

		return new MorphologicalOperator(kernel, op);
	}

	/**
	 * Factory method to create a new 2D circular MorphologicalOperator with the specified operation,
	 * which will be side x side.
	 *
	 * @param side the number of rows and columns.
	 * @param op   the operation.
	 */
	public static MorphologicalOperator newCircular2DInstance(final int side, final Op op)
	{
		final boolean[][][] kernel = new boolean[1][side][side];
		// The centre is at index side/2 by integer division, and a cell is set when its squared
		// distance is strictly less than (side/2)². For side = 3, radSquared is 2.25: corners have
		// distance² 2, so all 9 cells are set. For side = 5, radSquared is 6.25: corners have 8
		// and are cleared, leaving 21 cells.
		final float radSquared = ((float)side / 2) * ((float)side / 2);
		for (int row = 0; row < side; row++)
		{
			float dy = ((float)(side / 2 - row));
			for (int col = 0; col < side; col++)
			{
				float dx = ((float)(side / 2 - col));
				// The comparison is strict, so a cell exactly on the radius is left out.
				if ((dx * dx) + (dy * dy) < radSquared)
					kernel[0][row][col] = true;
			}
		}

		return new MorphologicalOperator(kernel, op);
	}

	/**
	 * Factory method to create a new 3D cubic MorphologicalOperator with the specified operation.
	 *
	 * @param side the number of slices, rows and columns.
	 * @param op   the operation.
	 */
	public static MorphologicalOperator newCubic3DInstance(final int side, final Op op)
	{
		final boolean[][][] kernel = new boolean[side][side][side];
		for (int slice = 0; slice < side; slice++)
			for (int row = 0; row < side; row++)
				for (int col = 0; col < side; col++)
					kernel[slice][row][col] = true;

		return new MorphologicalOperator(kernel, op);
	}

	/**
	 * Factory method to create a new 3D spherical MorphologicalOperator with the specified operation.
	 *
	 * @param side the number of slices, rows and columns.
	 * @param op   the operation.
	 */
	public static MorphologicalOperator newSpherical3DInstance(final int side, final Op op)
	{
		final boolean[][][] kernel = new boolean[side][side][side];
		// The same rule is used in 3D. For side = 3, radSquared is 2.25: the 8 corners have
		// distance² 3 and are cleared, while edge cells have 2 and are kept, giving 19 of 27
		// cells.
		final float radSquared = ((float)side / 2) * ((float)side / 2);
		for (int slice = 0; slice < side; slice++)
		{
			float dz = ((float)(side / 2 - slice));
			for (int row = 0; row < side; row++)
			{
				float dy = ((float)(side / 2 - row));
				for (int col = 0; col < side; col++)
				{
					float dx = ((float)(side / 2 - col));
					if ((dx * dx) + (dy * dy) + (dz * dz) < radSquared)
						kernel[slice][row][col] = true;
				}
			}
		}

		return new MorphologicalOperator(kernel, op);
	}

	public int getNKernelCols()
	{
		return (this.kernel[0][0].length);
	}

	public int getNKernelRows()
	{
		return (this.kernel[0].length);
	}

	public int getNKernelSlices()
	{
		return (this.kernel.length);
	}

	/**
	 * Filters float pixels in place.
	 *
	 * @param samples    the image pixel samples, an array of float.
	 * @param ncols      the number of columns in the pixel array.
	 * @param nrows      the number of rows in the pixel array.
	 * @param nslices    the number of slices in the pixel array.
	 * @param worker     an (optional) progress monitor. May be <code>null</code>.
	 * @param isVerbose  if true, running information is printed to standard out.
	 * @throws CancelledException if the worker was cancelled by a user.
	 */
	public void filterInPlaceFloat(final float[] samples,
								   final int ncols,
								   final int nrows,
								   final int nslices,
								   final MonitorWorker worker,
								   final boolean isVerbose)
		throws CancelledException
	{
		this.filterInPlace(samples,
					  PixelDataType.FLOAT,
					  ncols,
					  nrows,
					  nslices,
					  worker,
					  isVerbose);
	}

	/**
	 * Filters an array of image pixels in-place.
	 *
	 * @param samples    the image pixel samples, an array of float, double,
	 *                   int, short, char, or byte.
	 * @param dataType   the data type of the samples.
	 * @param ncols      the number of columns in the pixel array.
	 * @param nrows      the number of rows in the pixel array.
	 * @param nslices    the number of slices in the pixel array.
	 * @param worker     an (optional) progress monitor. May be <code>null</code>.
	 * @param isVerbose  if true, running information is printed to standard out.
	 * @throws CancelledException if the worker was cancelled by a user.
	 */
	public void filterInPlace(final Object samples,
							  final PixelDataType dataType,
							  final int ncols,
							  final int nrows,
							  final int nslices,
							  final MonitorWorker worker,
							  final boolean isVerbose)
		throws CancelledException
	{
		try
		{
			switch (this.op)
			{
				case ERODE:
				case DILATE:
				{
					this.filterSamples(samples,
							dataType,
							ncols,
							nrows,
							nslices,
							worker,
							isVerbose);
					break;
				}
				case OPEN:
				{
					// Opening is an erosion followed by a dilation. Swapping the order gives a
					// closing instead. Each pass is a copy with a fixed op because op is final.
					// Both passes write back into samples, so the second pass sees the first
					// pass's output.
					MorphologicalOperator erode = new MorphologicalOperator(this, Op.ERODE);
					erode.filterInPlace(samples,
							dataType,
							ncols,
							nrows,
							nslices,
							worker,
							isVerbose);
					MorphologicalOperator dilate = new MorphologicalOperator(this, Op.DILATE);
					dilate.filterInPlace(samples,
							dataType,
							ncols,
							nrows,
							nslices,
							worker,
							isVerbose);
					break;
				}
				case CLOSE:
				{
					// Closing is the reverse order: dilate first, then erode.
					MorphologicalOperator dilate = new MorphologicalOperator(this, Op.DILATE);
					dilate.filterInPlace(samples,
							dataType,
							ncols,
							nrows,
							nslices,
							worker,
							isVerbose);
					MorphologicalOperator erode = new MorphologicalOperator(this, Op.ERODE);
					erode.filterInPlace(samples,
							dataType,
							ncols,
							nrows,
							nslices,
							worker,
							isVerbose);
					break;
				}
				default:
					throw new InternalError("unimplemented morphological operator: " + this.op);
			}
		}
		catch (InvalidImageException e)
		{
			throw new InternalError(e.getMessage()); // should never happen!
		}
	}

	/**
	 * Separate method to do the filtering - allows recursion in the case of vector images.
	 */
	private void filterSamples(final Object samples,
							  final PixelDataType dataType,
							  final int ncols,
							  final int nrows,
							  final int nslices,
							  final MonitorWorker worker,
							  final boolean isVerbose)
		throws CancelledException, InvalidImageException
	{
		/* this method does not work for vector images, so create separate images and filter them separately */
		if (dataType.getArrayElementsPerPixel() > 1)
		{
			// Despite the name, planeSize is the whole per-channel pixel count, including all
			// slices. RGB_BY_PLANE stores red, green and blue as three consecutive blocks of this
			// length.
			final int planeSize = ncols * nrows * nslices;
			final int planeSize2 = 2 * planeSize;
			switch (dataType)
			{
				case RGB_BY_PLANE:
				// Each colour channel is filtered on its own as unsigned bytes, so the minimum or
				// maximum is taken per channel, not on the combined colour.
				case RGB_INTERLACED:
				case COLOURPACKED:
				{
					byte[] red = new byte[planeSize];
					byte[] green = new byte[planeSize];
					byte[] blue = new byte[planeSize];
					byte[] rgbSamples = (byte[]) samples;
					switch (dataType)
					{
						case RGB_BY_PLANE:
							for (int i = 0; i < planeSize; i++)
							{
								red[ i ] = rgbSamples[ i ];
								green[ i ] = rgbSamples[ i + planeSize ];
								blue[ i ] = rgbSamples[ i + planeSize2 ];
							}
							break;
						case RGB_INTERLACED:
						{
							int k = 0;
							for (int i = 0; i < planeSize; i++)
							{
								red[ i ] = rgbSamples[ k ];
								green[ i ] = rgbSamples[ k + 1 ];
								blue[ i ] = rgbSamples[ k + 2 ];
								k += 3;
							}
							break;
						}
						// COLOURPACKED uses 4 bytes per pixel. Only the first three are extracted,
						// and the fourth byte of each group is neither filtered nor overwritten
						// later.
						case COLOURPACKED:
						{
							int k = 0;
							for (int i = 0; i < planeSize; i++)
							{
								red[ i ] = rgbSamples[ k ];
								green[ i ] = rgbSamples[ k + 1 ];
								blue[ i ] = rgbSamples[ k + 2 ];
								k += 4;
							}
							break;
						}
						default:
							break;
					}
					/* filter the red, green and blue byte arrays separately */
					if (worker != null)
						worker.checkCancelled("Filtering red channel ...");
					if (isVerbose)
						System.out.print("Filtering red channel");
					this.filterSamples(red,
							PixelDataType.UBYTE,
							ncols,
							nrows,
							nslices,
							worker,
							isVerbose);
					if (worker != null)
						worker.checkCancelled("Filtering green channel ...");
					if (isVerbose)
					{
						System.out.println(" done.");
						System.out.print("Filtering green channel");
					}
					this.filterSamples(green,
							PixelDataType.UBYTE,
							ncols,
							nrows,
							nslices,
							worker,
							isVerbose);
					if (worker != null)
						worker.checkCancelled("Filtering blue channel ...");
					if (isVerbose)
					{
						System.out.println(" done.");
						System.out.print("Filtering blue channel");
					}
					this.filterSamples(blue,
							PixelDataType.UBYTE,
							ncols,
							nrows,
							nslices,
							worker,
							isVerbose);
					if (isVerbose)
						System.out.println(" done.");
					/* reassemble the RGB channels */
					switch (dataType)
					{
						case RGB_BY_PLANE:
							for (int i = 0; i < planeSize; i++)
							{
								rgbSamples[ i ] = red[ i ];
								rgbSamples[ i + planeSize ] = green[ i ];
								rgbSamples[ i + planeSize2 ] = blue[ i ];
							}
							break;
						case RGB_INTERLACED:
						{
							int k = 0;
							for (int i = 0; i < planeSize; i++)
							{
								rgbSamples[ k ] = red[ i ];
								rgbSamples[ k + 1 ] = green[ i ];
								rgbSamples[ k + 2 ] = blue[ i ];
								k += 3;
							}
							break;
						}
						// The write-back uses the same stride of 4, so the fourth byte of each
						// pixel keeps its original value.
						case COLOURPACKED:
						{
							int k = 0;
							for (int i = 0; i < planeSize; i++)
							{
								rgbSamples[ k ] = red[ i ];
								rgbSamples[ k + 1 ] = green[ i ];
								rgbSamples[ k + 2 ] = blue[ i ];
								k += 4;
							}
							break;
						}
						default:
							break;
					}
					break;
				}
				case COMPLEX:
				{
					// COMPLEX samples are interleaved real/imaginary float pairs, so the array
					// holds 2 × planeSize values.
					float[] real = new float[planeSize];
					float[] imag = new float[planeSize];
					float[] complexSamples = (float[]) samples;
					/* separate into real and imaginary planes */
					for (int i = 0, l = 0; i < planeSize; i++, l += 2)
					{
						real[ i ] = complexSamples[ l ];
						imag[ i ] = complexSamples[ l + 1 ];
					}
					/* filter the real and imaginary planes separately */
					if (worker != null)
						worker.checkCancelled("Filtering real channel ...");
					if (isVerbose)
						System.out.print("Filtering real channel");
					this.filterSamples(real,
							PixelDataType.FLOAT,
							ncols,
							nrows,
							nslices,
							worker,
							isVerbose);
					if (worker != null)
						worker.checkCancelled("Filtering imaginary channel ...");
					if (isVerbose)
					{
						System.out.println(" done.");
						System.out.print("Filtering imaginary channel");
					}
					this.filterSamples(imag,
							PixelDataType.FLOAT,
							ncols,
							nrows,
							nslices,
							worker,
							isVerbose);
					if (isVerbose)
						System.out.println(" done.");
					/* reassemble the real and imaginary planes into the interleaved complex plane */
					for (int i = 0, l = 0; i < planeSize; i++, l += 2)
					{
						complexSamples[ l ] = real[ i ];
						complexSamples[ l + 1 ] = imag[ i ];
					}
					break;
				}
				case DOUBLECOMPLEX:
				{
					double[] real = new double[planeSize];
					double[] imag = new double[planeSize];
					double[] complexSamples = (double[]) samples;
					/* separate into real and imaginary planes */
					for (int i = 0, l = 0; i < planeSize; i++, l += 2)
					{
						real[ i ] = complexSamples[ l ];
						imag[ i ] = complexSamples[ l + 1 ];
					}
					/* filter the real and imaginary planes separately */
					if (worker != null)
						worker.checkCancelled("Filtering real channel ...");
					if (isVerbose)
						System.out.print("Filtering real channel");
					// This goes through filterInPlace rather than filterSamples. Because this.op
					// is ERODE or DILATE here, the dispatch lands back in filterSamples with the
					// DOUBLE type.
					this.filterInPlace(real,
							PixelDataType.DOUBLE,
							ncols,
							nrows,
							nslices,
							worker,
							isVerbose);
					if (worker != null)
						worker.checkCancelled("Filtering imaginary channel ...");
					if (isVerbose)
					{
						System.out.println(" done.");
						System.out.print("Filtering imaginary channel");
					}
					this.filterInPlace(imag,
							PixelDataType.DOUBLE,
							ncols,
							nrows,
							nslices,
							worker,
							isVerbose);
					if (isVerbose)
						System.out.println(" done.");
					/* reassemble the real and imaginary planes into the interleaved complex plane */
					for (int i = 0, l = 0; i < planeSize; i++, l += 2)
					{
						complexSamples[ l ] = real[ i ];
						complexSamples[ l + 1 ] = imag[ i ];
					}
					break;
				}
				default:
					throw new InternalError("morphological operation on " + dataType + " pixels is unimplemented");
			}
		}
		else
		{ /* single channel */
			if (worker != null)
				worker.setAction("Performing " + this.op.getAction(), 0, nslices * nrows);
			if (isVerbose)
				System.out.print("Filtering ");

			final int ncols_k = this.getNKernelCols();
			final int nrows_k = this.getNKernelRows();
			final int nslices_k = this.getNKernelSlices();
			// These are half-widths. For an odd size n the loops below run from -n/2 to n/2 and
			// cover exactly n cells, e.g. n = 5 gives offsets -2..2 and kernel indices 0..4.
			final int hkcols = ncols_k / 2;  // kernel cols
			final int hkrows = nrows_k / 2;  // kernel rows
			final int hkslices = nslices_k / 2;  // kernel slices

			// Results go into a separate buffer and are copied back into samples only after every
			// output pixel is done. Writing straight into samples would let later pixels read
			// neighbours that had already been eroded or dilated, so the result would depend on
			// scan order.
			final int planeSize = ncols * nrows;

			// set up the output buffer
			final Object pixels = dataType.getPixels((Object) null, ncols * nrows * nslices);

			int progress = 0;
			// This aims at about 40 dots per pass. Math.max keeps the modulus at least 1, so with
			// fewer than 40 rows in total (e.g. 20) a dot is printed for every row instead of
			// dividing by zero.
			int progChunk = Math.max(1, nslices * nrows / 40);
			for (int slice = 0; slice < nslices; slice++)
			{
				int sliceOffset = slice * planeSize;
				for (int row = 0; row < nrows; row++)
				{
					if (worker != null)
					{
						worker.checkCancelled(progress++);
					}
					if (isVerbose && (slice * nrows + row) % progChunk == 0)
						System.out.print(".");

					final int rowOffset = sliceOffset + row * ncols;
					for (int col = 0; col < ncols; col++)
					{
						// The circular, spherical, rectangular and cubic builders all set the
						// centre cell for any side of at least 1, and the copy constructor keeps
						// it. The pixel itself therefore always contributes, and the
						// ±Double.MAX_VALUE starting value is always replaced before it is stored.
						double pixValue;
						// filterSamples is private and is reached only from the ERODE/DILATE
						// branch of filterInPlace or from its own recursion, so this.op is always
						// ERODE or DILATE here. OPEN and CLOSE arrive as separate erode and dilate
						// copies, and the default branches cannot be reached.
						switch (this.op)
						{
							case ERODE:    // set initial result very high
								pixValue = Double.MAX_VALUE;
								break;
							case DILATE:    // set initial result very low
								pixValue = -Double.MAX_VALUE;
								break;
							default:
								throw new InternalError("unimplemented morphological operator: " + this.op);
						}

						// Neighbours outside the volume are skipped, not padded. Near an edge the
						// minimum or maximum is taken over the in-image part of the kernel only,
						// so a 3x3 erosion at a corner pixel looks at 4 pixels, not 9.
						for (int dz = -hkslices, kz = 0; dz <= hkslices; dz++, kz++)
						{
							int srcZ = slice + dz;
							int srcZOffset = srcZ * planeSize;
							if (srcZ < 0 || srcZ >= nslices)
								continue; // outside the image

							for (int dy = -hkrows, ky = 0; dy <= hkrows; dy++, ky++)
							{
								int srcY = row + dy;
								int srcYOffset = srcZOffset + srcY * ncols;

								if (srcY < 0 || srcY >= nrows)
									continue; // outside the image

								for (int dx = -hkcols, kx = 0; dx <= hkcols; dx++, kx++)
								{
									final int srcX = col + dx;
									// Cells that are false in the kernel mask are skipped, which
									// is what gives the circular and spherical kernels their
									// shape.
									if ((srcX < 0) || (srcX >= ncols) || !(this.kernel[kz][ky][kx]))
										continue; // outside the image or the kernel

									final double srcVal = dataType.getDoubleValue(samples, srcYOffset + srcX);
									switch (this.op)
									{
										case ERODE:    // set result to minimum pixel value found in kernel
											if (srcVal < pixValue)
												pixValue = srcVal;
											break;
										case DILATE:    // set result to maximum pixel value found in kernel
											if (srcVal > pixValue)
												pixValue = srcVal;
											break;
										default:
											throw new InternalError("unimplemented morphological operator: " + this.op);
									}
								}
							} // for dy
						} // for dz

						dataType.setValue(pixels, rowOffset + col, pixValue);
					}
				}
			}

			// copy the modified image back to the original samples array
			dataType.copyPixels(pixels, 0, samples);
			if (isVerbose)
				System.out.println(" done.");
		}
	} // filterSamples

	/**
	 * Returns a description of itself.
	 */
	public String toString()
	{
		// Dimensions are printed as slices x rows x cols.
		return "MorphologicalOperator " + this.op + " kernel " + this.kernel.length + "x" + this.kernel[0].length + "x" + this.kernel[0][0].length;
	}


	public static String getOptionName()
	{
		return "morph";
	}

	/**
	 * The CLI command line options.
	 */
	public static final Options OPTIONS = new Options();

	/* -- Local option objects --------------------------------------------------------------------------- */
	private final static Option erodeOption;
	private final static Option dilateOption;
	private final static Option openOption;
	private final static Option closeOption;

	static
	{
		// OptionBuilder keeps its settings in static state until create() is called, so each
		// hasArg/withDescription/withLongOpt run must stay together immediately before its
		// create().
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specify a morphological erosion filter.");
		OptionBuilder.withLongOpt("erode");
		erodeOption = OptionBuilder.create("E");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specify a morphological dilation filter.");
		OptionBuilder.withLongOpt("dilate");
		dilateOption = OptionBuilder.create("D");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specify a morphological oPening filter.");
		OptionBuilder.withLongOpt("open");
		openOption = OptionBuilder.create("P");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specify a morphological closing filter.");
		OptionBuilder.withLongOpt("close");
		closeOption = OptionBuilder.create("C");

		/* add all the options */
		OPTIONS.addOption(FilterSelection.KERNEL_SIZE_OPTION);

		// The shared 3-D option is cloned so that changing its description here does not alter the
		// FilterSelection instance used elsewhere.
		Option threeDimOption = (Option) (FilterSelection.THREE_D_OPTION.clone());
		threeDimOption.setDescription("Specify a 3-D kernel for the morphological operation (default is 2-D).");
		OPTIONS.addOption(threeDimOption);

		OPTIONS.addOption(erodeOption);
		OPTIONS.addOption(dilateOption);
		OPTIONS.addOption(openOption);
		OPTIONS.addOption(closeOption);
		/* the operations are mutually exclusive */
		OptionGroup opOptions = new OptionGroup();
		opOptions.addOption(erodeOption);
		opOptions.addOption(dilateOption);
		opOptions.addOption(openOption);
		opOptions.addOption(closeOption);
		// Commons CLI rejects a command line that has more than one option from this group.
		OPTIONS.addOptionGroup(opOptions);
	} // static initialisation

	public static org.apache.commons.cli.Options getOptions()
	{
		return OPTIONS;
	}

	/**
	 * Returns a new <code>MorphologicalOperator.MorphologicalSpecifierPanel</code> object,
	 * which implements the <code>SpatialFilter.SpecifierPanel</code> interface for this SpatialFilter class.
	 *
	 * @param nodeName a name that will be used by implementations to cache returned filter parameter values
	 *                 between calls to the <code>getFilter()</code> method.
	 * @return the <code>SpatialFilter.SpecifierPanel</code> object.
	 */
	public static SpecifierPanel getSpecifierPanel(String nodeName)
	{
		return new MorphologicalSpecifierPanel(nodeName);
	}

	/**
	 * Returns the name of this filter.
	 */
	public static String getName()
	{
		return "Morphological op.";
	}


	/**
	 * A specifier panel for this filter.
	 */
	public static class MorphologicalSpecifierPanel extends SpecifierPanel
	{
		/* key names for getting user preferences */
		private final static String morphological3DKey = "morphological3D";
        private final static String kernelSizeKey = "morphologicalKernelSize";

		/* others */
		private final static boolean default3D = false;
		private final JRadioButton radio2D = new JRadioButton("2-D filter");
		private final JRadioButton radio3D = new JRadioButton("3-D filter");
		private final MorphologicalOperator.Op.Panel opPanel;
        private final JComboBox kernelSizeCombo = new JComboBox(new Integer[] {3, 5, 7, 9, 11, 13, 15});

		/* this is the name I'll use for a preferences node name */
		private final String nodeName;

		/**
		 * Creates a <code>SpecifierPanel</code> for the morphological operator.
		 *
		 * @param nodeName a name that Java's Preferences class can use for its node.
		 */
		public MorphologicalSpecifierPanel(String nodeName)
		{
			super();
            this.kernelSizeCombo.setToolTipText("Select the filter kernel size");
			this.setLayout(new GridBagLayout());

			this.nodeName = nodeName;
			Preferences prefs = Preferences.userRoot().node(nodeName);
			this.kernelSizeCombo.setSelectedItem(prefs.getInt(kernelSizeKey, (Integer)this.kernelSizeCombo.getSelectedItem()));

			ButtonGroup dimGroup = new ButtonGroup();
			dimGroup.add(this.radio2D);
			dimGroup.add(this.radio3D);
			this.radio2D.setToolTipText("Select a 2-D operation");
			this.radio3D.setToolTipText("Select a 3-D operation");
			if (prefs.getBoolean(morphological3DKey, default3D))
				this.radio3D.doClick();
			else
				this.radio2D.doClick();

			this.opPanel = new MorphologicalOperator.Op.Panel(SwingConstants.VERTICAL, prefs);

			// layout the panel
			GridBagConstrainer.constrain(this,
					this.radio2D,
					0, 0,
					1, 1,
					GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
					1.0, 0.0,
					0, 5, 0, 2);
			GridBagConstrainer.constrain(this,
					this.radio3D,
					0, 1,
					1, 1,
					GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
					1.0, 0.0,
					0, 5, 0, 2);
			// Empty panels act as fillers that soak up spare space, keeping the controls packed at
			// the top left.
			GridBagConstrainer.constrain(this,
					new JPanel(),
					0, 2,
					1, 1,
					GridBagConstraints.VERTICAL, GridBagConstraints.WEST,
					0.0, 1.0,
					0, 5, 0, 2);
			GridBagConstrainer.constrain(this,
					this.opPanel,
					1, 0,
					1, GridBagConstraints.REMAINDER,
					GridBagConstraints.VERTICAL, GridBagConstraints.WEST,
					0.0, 1.0,
					0, 5, 0, 5);
            GridBagConstrainer.constrain(this,
                    new JLabel("Kernel size: "),
                    2, 0,
                    1, 1,
                    GridBagConstraints.NONE, GridBagConstraints.WEST,
                    0.0, 0.0,
                    0, 0, 0, 0);
            GridBagConstrainer.constrain(this,
                    this.kernelSizeCombo,
                    3, 0,
                    1, 1,
                    GridBagConstraints.NONE, GridBagConstraints.WEST,
                    0.0, 0.0,
                    0, 0, 0, 0);
			GridBagConstrainer.constrain(this,
					new JPanel(),
					2, 1,
					2, 3,
					GridBagConstraints.BOTH, GridBagConstraints.WEST,
					1.0, 1.0,
					0, 0, 0, 0);
			GridBagConstrainer.constrain(this,
					new JPanel(),
					4, 0,
					1, 3,
					GridBagConstraints.BOTH, GridBagConstraints.WEST,
					1.0, 1.0,
					0, 0, 0, 0);
		} // constructor

		/**
		 * Gets a <code>SpatialFilter</code> object from the GUI states.
		 *
		 * @throws com.velsavia.image.InvalidImageException
		 *          if the filter created cannot be applied to the specified image.
		 */
		public SpatialFilter getFilter(ReadableImage image)
				throws InvalidImageException
		{
			ReadableImage mask = null;
            // The combo holds only Integer values, all odd, so the cast and unboxing always
            // succeed and the kernel centre falls on a cell.
            int requestedKernelSize = (Integer)this.kernelSizeCombo.getSelectedItem();
			MorphologicalOperator theFilter;
			// The GUI, like the command line, gives circular kernels for 2-D and spherical ones
			// for 3-D.
			if (this.radio2D.isSelected())
				theFilter = MorphologicalOperator.newCircular2DInstance(requestedKernelSize, this.opPanel.getSelectedOp());
			else
				theFilter = MorphologicalOperator.newSpherical3DInstance(requestedKernelSize, this.opPanel.getSelectedOp());
			// Preferences are written on every call. The operation is stored by savePreferredOp
			// under the key that Op.Panel reads back when the panel is next created.
			Preferences prefs = Preferences.userRoot().node(nodeName);
			prefs.putBoolean(morphological3DKey, this.radio3D.isSelected());
            prefs.putInt(kernelSizeKey, requestedKernelSize);
			MorphologicalOperator.Op.savePreferredOp(this.opPanel.getSelectedOp(), prefs);
			return theFilter;
		} // getFilter()

	} // MorphologicalSpecifierPanel inner class

    /**
     * Compares this object with another object and return whether they have both come
     * from the same construction process with the same arguments.
     *
     * @param o the object to compare this one with.
     */
    public boolean equals(Object o)
    {
    	// Two filters are equal only when both the operation and every cell of the mask match,
    	// including the mask's shape.
    	if (o instanceof MorphologicalOperator)
		{
			MorphologicalOperator m = (MorphologicalOperator) o;
			if (this.op != m.op)
				return false;
			if (this.kernel.length != m.kernel.length)
				return false;
			for (int slice = 0; slice < this.kernel.length; slice++)
			{
				if (this.kernel[slice].length != m.kernel[slice].length)
					return false;
				for (int row = 0; row < this.kernel[slice].length; row++)
				{
					if (this.kernel[slice][row].length != m.kernel[slice][row].length)
						return false;
					for (int col = 0; col < this.kernel[slice][row].length; col++)
					{
						if (this.kernel[slice][row][col] != m.kernel[slice][row][col])
							return false;
					}
				}
			}
			return true;
		}
		else
			return false;
    } // equals()

	/* ---- Private data ---- */
    /**
     * The filter's kernel. This is a bit-mask, which for each pixel in the kernel contains
     * true if the pixel in the image is to be processed or false if it is not.
     */
    private final boolean[][][] kernel;

	/**
	 * The morphological operation of this filter.
	 */
	private final Op op;


    /**
     * Test the class.
     *
     * @param argv command line parameters; not used.
     */
    public static void main(String[] argv)
    {
	    System.out.println("Testing " + MorphologicalOperator.class.getName());
	    System.out.println("2-D erode filter is " + ERODE_2D_3_X_3);
	    System.out.println("2-D dilate filter is " + DILATE_2D_3_X_3);
	    System.out.println("3-D erode filter is " + ERODE_3D_3_X_3_X_3);
	    System.out.println("3-D dilate filter is " + DILATE_3D_3_X_3_X_3);

	    System.out.println(MorphologicalOperator.class.getName() + " PASSED.");
        System.exit(ExitStatus.NORMAL.getStatus());
    } // main()

} // MorphologicalOperator class
