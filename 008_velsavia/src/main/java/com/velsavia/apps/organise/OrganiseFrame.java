/*
 * Lets a user rewrite an input image as a new Analyze 7.5 image in one of two ways. De-mosaicing
 * turns chosen cells of each slice's tile grid into slices of their own. Reorientation re-stores
 * the voxels so the slices lie in another plane. Each button press goes through run, which opens
 * the input afresh, reads the settings from the two panels and calls the static deMosaic or
 * reorient. These build the whole output pixel array in memory and hand it to write, which creates
 * and fills the file. Results and errors are reported on the inherited status line.
 */
package com.velsavia.apps.organise;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector3f;

/**
 * The image organising window: the de-mosaic and reorientation panels, with buttons that write
 * the input image de-mosaiced or reoriented to the output image (Analyze 7.5).
 */
public class OrganiseFrame extends StatusFrame
{
	static final String PREFS_NODE = "/com/velsavia/apps/organise";

	/** The axes of patient space (0 x, 1 y, 2 z) along the columns, rows and slices of each plane. */
	private static final int[][] AXES = {{0, 1, 2}, {0, 2, 1}, {1, 2, 0}}; // axial, coronal, sagittal

	final Mosaic.DeMosaicPanel deMosaicPanel = new Mosaic.DeMosaicPanel(this);
	final ReorientationPanel reorientationPanel = new ReorientationPanel(this, PREFS_NODE);
	final JButton deMosaicButton = new JButton("De-mosaic");
	final JButton reorientButton = new JButton("Reorient");

	OrganiseFrame(final String input, final String output)
	{
		super("Organise " + input);
		final JPanel panels = new JPanel(new BorderLayout());
		panels.add(this.deMosaicPanel, BorderLayout.NORTH);
		panels.add(this.reorientationPanel, BorderLayout.CENTER);
		final JPanel buttons = new JPanel(new GridLayout(0, 1));
		buttons.add(this.deMosaicButton);
		buttons.add(this.reorientButton);
		this.getContentPane().add(panels, BorderLayout.CENTER);
		this.getContentPane().add(buttons, BorderLayout.EAST);
		// Both buttons use the same input and output names, so each press reopens the input and
		// writes to the same output name.
		this.deMosaicButton.addActionListener(e -> this.run(input, output, true));
		this.reorientButton.addActionListener(e -> this.run(input, output, false));
		this.pack();
	}

	private void run(final String input, final String output, final boolean deMosaic)
	{
		try
		{
			final ReadableImage image = ImageUtils.getReadableImage(input);
			// The image is closed in the finally block even when reorientation returns early
			// because no target is selected.
			try
			{
			if (deMosaic)
			{
				final Mosaic layout = this.deMosaicPanel.getLayout(image);
				deMosaic(image, layout, output);
				this.showStatus(layout + "; wrote " + output);
			}
			else
			{
				final MostLikePlane target = this.reorientationPanel.getNewOrientation();
				if (target == null)
				{
					this.showStatus("reorientation is not selected");
					return;
				}
				final MostLikePlane current = this.reorientationPanel.getCurrentOrientation();
				// A null from the panel counts as not reversed, and a null current orientation
				// falls back to the plane the image reports.
				final Boolean reversed = this.reorientationPanel.getSlicesReversed();
				reorient(image, current == null ? image.getMostLikePlane() : current,
					reversed != null && reversed, target, output);
				this.showStatus("reoriented to " + target + "; wrote " + output);
			}
			}
			finally
			{
				image.close();
			}
		}
		catch (Exception e)
		{
			// Any failure, from opening through writing, ends as a status message rather than an
			// exception on the event thread.
			this.showStatus("Error: " + e.getMessage());
		}
	}

	/**
	 * Writes the selected cells of each slice's mosaic as the slices of a new image.
	 */
	static void deMosaic(final ReadableImage image, final Mosaic layout, final String output) throws Exception
	{
		final PixelDataType type = image.getPixelDataType();
		final int nCols = image.getNCols(), nRows = image.getNRows(), nSlices = image.getTotalNSlices();
		// Integer division means columns or rows left over when the image size is not a multiple
		// of the grid are never copied; 256 columns in a 4-column grid give cells 64 wide.
		final int cellCols = nCols / layout.getCols(), cellRows = nRows / layout.getRows();
		final List cells = layout.getSelectedSlices();
		final int cellSize = cellCols * cellRows;
		// Room for one output slice per selected cell of every input slice, all held in memory
		// before anything is written.
		final Object out = type.getPixels(null, nSlices * cells.size() * cellSize);
		int outSlice = 0;
		for (int slice = 0; slice < nSlices; slice++)
		{
			final Object in = image.getSlice(slice);
			for (final Object cell : cells)
			{
				// Cells are numbered row by row across the grid; with 4 grid columns and 64-wide
				// cells, cell 6 is grid column 2, row 1, so c0 = 128 and r0 = cellRows.
				final int c0 = ((Integer) cell) % layout.getCols() * cellCols;
				final int r0 = ((Integer) cell) / layout.getCols() * cellRows;
				for (int y = 0; y < cellRows; y++)
					for (int x = 0; x < cellCols; x++)
						type.setValue(out, outSlice * cellSize + y * cellCols + x,
							type.getDoubleValue(in, (r0 + y) * nCols + c0 + x));
				outSlice++;
			}
		}
		// No voxel sizes or orientation are passed, so the new image keeps its defaults.
		write(type, out, new int[] {cellCols, cellRows, outSlice}, null, null, output);
	}

	/**
	 * Writes the image with its slices in another plane, the voxels keeping their place in
	 * patient space.
	 *
	 * @param reversed whether the input's slices are stored in reverse order.
	 */
	static void reorient(final ReadableImage image, final MostLikePlane current, final boolean reversed,
						 final MostLikePlane target, final String output) throws Exception
	{
		final PixelDataType type = image.getPixelDataType();
		final int[] inDims = {image.getNCols(), image.getNRows(), image.getTotalNSlices()};
		final int[] inAxes = AXES[current.ordinal()], outAxes = AXES[target.ordinal()];
		final int[] extent = new int[3];
		// extent is indexed by patient axis: for a coronal input {0,2,1} of 256 columns, 128 rows
		// and 64 slices, x = 256, z = 128 and y = 64.
		for (int k = 0; k < 3; k++)
			extent[inAxes[k]] = inDims[k];
		// the voxel sizes go with their axes
		float[] outSizes = null;
		// If any one of the three sizes is unset, none is written.
		try
		{
			final float[] inSizes = {image.getPixelXSize(), image.getPixelYSize(), image.getPixelZSize()}, size = new float[3];
			for (int k = 0; k < 3; k++)
				size[inAxes[k]] = inSizes[k];
			outSizes = new float[] {size[outAxes[0]], size[outAxes[1]], size[outAxes[2]]};
		}
		catch (ParameterNotSetException e)
		{
			// an input without voxel sizes leaves the new image's 1,1,1
		}
		// Reoriented to axial {0,1,2}, that example gives 256 columns, 64 rows and 128 slices.
		final int[] outDims = {extent[outAxes[0]], extent[outAxes[1]], extent[outAxes[2]]};
		final Object in = image.getPix();
		final Object out = type.getPixels(null, outDims[0] * outDims[1] * outDims[2]);
		final int[] p = new int[3];
		int index = 0;
		// The loops step p, a position in patient axes, in the output's storage order, slices
		// outermost and columns innermost, so index simply counts up; the input offset comes from
		// the same p through inAxes.
		for (p[outAxes[2]] = 0; p[outAxes[2]] < outDims[2]; p[outAxes[2]]++)
			for (p[outAxes[1]] = 0; p[outAxes[1]] < outDims[1]; p[outAxes[1]]++)
				for (p[outAxes[0]] = 0; p[outAxes[0]] < outDims[0]; p[outAxes[0]]++)
				{
					// When reversed, input slice k is read from storage position inDims[2] - 1 -
					// k.
					final int slice = reversed ? inDims[2] - 1 - p[inAxes[2]] : p[inAxes[2]];
					type.setValue(out, index++, type.getDoubleValue(in,
						(slice * inDims[1] + p[inAxes[1]]) * inDims[0] + p[inAxes[0]]));
				}
		final Vector3f[] orientation = new Vector3f[2];
		// The row and column direction cosines are unit vectors along the patient axes of the
		// output's columns and rows; for axial they are (1,0,0) and (0,1,0).
		for (int k = 0; k < 2; k++)
		{
			orientation[k] = new Vector3f();
			orientation[k].setX(outAxes[k] == 0 ? 1f : 0f);
			orientation[k].setY(outAxes[k] == 1 ? 1f : 0f);
			orientation[k].setZ(outAxes[k] == 2 ? 1f : 0f);
		}
		write(type, out, outDims, outSizes, orientation, output);
	}

	/**
	 * Creates the output with the three given dimensions, then sets the optional voxel sizes and
	 * orientation before the pixels; the image is closed even when a step fails.
	 */
	private static void write(final PixelDataType type, final Object pixels, final int[] dims, final float[] sizes,
							  final Vector3f[] orientation, final String output) throws Exception
	{
		final Analyze75Image image = new Analyze75Image(output, ANZPixFormat.getInstance(type),
			(short) dims[0], (short) dims[1], (short) dims[2]);
		try
		{
		if (sizes != null)
		{
			image.setPixelXSize(sizes[0]);
			image.setPixelYSize(sizes[1]);
			image.setPixelZSize(sizes[2]);
		}
		if (orientation != null)
			image.setImageOrientationPositionPatient(orientation, null, true);
		image.putPix(pixels, false);
		}
		finally
		{
			image.close();
		}
	}

	/**
	 * Opens the window.
	 *
	 * @param args the input image and the output image's name.
	 */
	public static void main(final String[] args)
	{
		// Exactly two arguments are needed; anything else prints the usage and exits with status
		// 1.
		if (args.length != 2)
		{
			System.err.println("usage: OrganiseFrame inputImage outputImage");
			System.exit(1);
		}
		// The window is built on the Swing event thread.
		SwingUtilities.invokeLater(() -> new OrganiseFrame(args[0], args[1]).setVisible(true));
	}
} // OrganiseFrame class
