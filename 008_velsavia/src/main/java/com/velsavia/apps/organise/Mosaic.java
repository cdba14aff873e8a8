package com.velsavia.apps.organise;

import com.velsavia.image.DoubleComplex;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Class to hold a mosaic specification: the mosaic layout and the slices to extract.
 * <p>
 */
class Mosaic
{
	/**
	 * The command-line option to set the number of mosaic columns.
	 */
	static final Option colsOption;
	/**
	 * OptionBuilder keeps its settings in static state until create() uses them, so each block
	 * must make all its calls and end with create() before the next option is built.
	 */
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the number of columns of slices in the mosaic.");
		OptionBuilder.withLongOpt("cols");
		OptionBuilder.withArgName("integer");
		OptionBuilder.withType(0);
		colsOption = OptionBuilder.create("c");
	}

	/**
	 * The command-line option to set the number of mosaic rows.
	 */
	static final Option rowsOption;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the number of rows of slices in the mosaic.");
		OptionBuilder.withLongOpt("rows");
		OptionBuilder.withArgName("integer");
		OptionBuilder.withType(0);
		rowsOption = OptionBuilder.create("r");
	}

	/**
	 * The command-line option to set the list of slices to extract from the mosaic.
	 */
	static final Option slicesOption;
	static
	{
		// This option has no withType call: its argument is the raw comma/hyphen list text.
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies a list <int-list> of slices to extract from mosaic (comma-separated, and with ranges " +
					                      "denoted by a hyphen). Examples: 3,7,9-12,15 or 6-11,1-5,10. Default is to extract all slices.");
		OptionBuilder.withLongOpt("slices");
		OptionBuilder.withArgName("int-list");
		slicesOption = OptionBuilder.create("s");
	}

	/**
	 * Number of columns in the mosaic.
	 */
	private final int nCols;

	/**
	 * Number of rows in the mosaic.
	 */
	private final int nRows;

	/**
	 * The list of slices to be included.
	 */
	private final List selectedSlices = new LinkedList();

	/**
	 * Creates a mosaic layout.
	 * @param cols the number of columns of slices in the mosaic.
	 * @param rows the number of rows of slices in the mosaic.
	 * @param selectedSlices list of slices to extract (or null to extract all slices).
	 * @return the mosaic layout.
	 * @throws InvalidArgumentException if there is an error in any of the parameters.
	 */
	static Mosaic create(int cols, int rows, int[] selectedSlices)
		throws InvalidArgumentException
	{
		// With no list, every cell is selected in row-major order, e.g. 3 x 2 gives 0..5. Indices
		// here are 0-based, while messages and the grid show them plus 1.
		List selectedIndices = new LinkedList();
		if (selectedSlices == null)
		{
			for (int i = 0; i < cols * rows; i++)
				selectedIndices.add(i);
		}
		else
		{
			// Duplicates and order are kept as given, so "6-11,1-5,10" includes cell 10 twice. If
			// cols or rows is below 1, this range check fails before the constructor's dimension
			// checks can report it.
			for (int i : selectedSlices)
			{
				if (i < 0 || i >= cols * rows)
					throw new InvalidArgumentException("specified slice is outside range for this mosaic");
				selectedIndices.add(i);
			}
		}

		return new Mosaic(cols, rows, selectedIndices);
	}

	/**
	 * Constructor.
	 * @param cols the number of columns of slices in the mosaic.
	 * @param rows the number of rows of slices in the mosaic.
	 * @param selectedSlices list of slices to extract.
	 * @throws InvalidArgumentException if there is an error an argument.
	 */
	Mosaic(int cols, int rows, List selectedSlices)
		throws InvalidArgumentException
	{
		// check mosaic dimensions
		if (cols < 1)
			throw new InvalidArgumentException("number of mosaic columns must be at least 1");
		// Both dimensions must be at least 1, because the index checks below and the auto-layout
		// divisions rely on a positive cols * rows.
		if (rows < 1)
			throw new InvalidArgumentException("number of mosaic rows must be at least 1");
		this.nCols = cols;
		this.nRows = rows;

		// parse slice indices and run some checks
		Iterator it = selectedSlices.iterator();
		while (it.hasNext())
		{
			// Every element must be an Integer; anything else fails with ClassCastException.
			int index = ((Integer) it.next()).intValue();
			// The message reports the 1-based slice number that the user sees.
			if (index >= cols * rows || index < 0)
				throw new InvalidArgumentException("invalid mosaic slice to include: " + (index + 1));
			this.selectedSlices.add(index);
		}
	}

	/**
	 * Constructor using automatic detection of the mosaic layout.
	 * This method examines the pixel data of the first slice of the image to look for
	 * periodic structure, and uses this to determine the mosaic lay-out.
	 *
	 * @param image the image from which the mosaic lay-out will be determined.
	 * @param slices list of slices to extract (if null, the slices up to the first empty one will be extracted)
	 * @throws InvalidArgumentException if an automatic determination of the mosaic cannot be made
	 * @throws InvalidImageException if data in this image cannot be handled by this program.
	 */
	Mosaic(ReadableImage image, int[] slices)
		throws InvalidArgumentException, InvalidImageException
	{
		// Only slice 0 is examined, so every slice of the image is taken to share its layout.
		int nFullCols = image.getNCols();
		int nFullRows = image.getNRows();
		float[] data = (float[]) image.getPixelDataType().getPixelsAsFloat(image.getSlice(0));

		// sum over columns and sum over rows
		double[] colSums = new double[nFullCols];
		double[] rowSums = new double[nFullRows];
		// Pixels are row-major, so data[row * nFullCols + col]. colSums profiles the image across
		// its width and rowSums down its height; a grid of tiles shows up as a periodic pattern in
		// each profile.
		for (int row = 0; row < nFullRows; row++)
		{
			for (int col = 0; col < nFullCols; col++)
			{
				colSums[col] += (double) data[row * nFullCols + col];
				rowSums[row] += (double) data[row * nFullCols + col];
			}
		}
		// FFT the sums data and find the best period
		com.velsavia.fft.FFT fft1 = new com.velsavia.fft.FFT(colSums);
		fft1.transform();
		DoubleComplex[] freqColData = fft1.getResult();
		// skip the fall-off from zero frequency, then find the strongest frequency below Nyquist
		double maxValue = 0;
		int maxIndex = 0;
		// Starting from bin 1, this climbs past the bins whose magnitude falls away from the
		// zero-frequency peak. It stops at the first local minimum, so the broad DC fall-off
		// cannot win the search below.
		int index = 1;
		while (freqColData[index].getMod() < freqColData[index - 1].getMod())
			index++;
		// Only bins below half the transform length are searched, because higher bins mirror the
		// lower ones for real input.
		while (index < freqColData.length / 2)
		{
			if (freqColData[index].getMod() > maxValue)
			{
				maxValue = freqColData[index].getMod();
				maxIndex = index;
			}
			index++;
		}
		// This converts the peak bin to cycles across the image width. The result length may
		// differ from the input length, so the bin is scaled by input/result length. For example,
		// 384 columns with a 512-point result and a peak at bin 8 gives 8 * 384 / 512 = 6 mosaic
		// columns.
		this.nCols = Math.round((float) maxIndex * colSums.length / freqColData.length);

		// FFT the sums data and find the best period
		com.velsavia.fft.FFT fft2 = new com.velsavia.fft.FFT(rowSums);
		fft2.transform();
		DoubleComplex[] freqRowData = fft2.getResult();
		// skip the fall-off from zero frequency, then find the strongest frequency below Nyquist
		maxValue = 0;
		maxIndex = 0;
		index = 1;
		while (freqRowData[index].getMod() < freqRowData[index - 1].getMod())
			index++;
		while (index < freqRowData.length / 2)
		{
			if (freqRowData[index].getMod() > maxValue)
			{
				maxValue = freqRowData[index].getMod();
				maxIndex = index;
			}
			index++;
		}
		// Same scaling as for columns, applied to the row profile.
		this.nRows = Math.round((float) maxIndex * rowSums.length / freqRowData.length);

		// check whether number of columns and rows divide exactly into image
		if (this.nCols == 0 || this.nRows == 0 || nFullCols % this.nCols != 0 || nFullRows % this.nRows != 0)
			throw new InvalidArgumentException("couldn't automatically determine the mosaic layout - please set manually");

		// we think we have good values for nCols and nRows, so now populate the
		// list of selected slices
		int miniColSize = nFullCols / this.nCols; // size of image in columns dim
		int miniRowSize = nFullRows / this.nRows; // size of image in rows dim
		int miniSize = miniColSize * miniRowSize; // a small image in mosaic

		// Only the layout is found automatically. Slice selection either comes from the caller or
		// stops at the first blank tile.
		if (slices == null)
		{
			// include slices in order until the first slice whose pixels are all zero
			index = 0;
			search:
			for (int row = 0; row < this.nRows; row++)
			{
				for (int col = 0; col < this.nCols; col++)
				{
					boolean emptySlice = true;
					// The start pixel of a tile is tile-row * (nCols * miniSize) + tile-col *
					// miniColSize. nCols * miniColSize equals nFullCols, so one mosaic row of
					// tiles spans miniRowSize full image rows. For example, tile row 1, column 2
					// of 6 x 6 tiles of 64 pixels starts at 24576 + 128.
					int offset = row * this.nCols * miniSize + col * miniColSize;
					for (int y = 0; y < miniRowSize; y++)
					{
						for (int x = 0; x < miniColSize; x++)
						{
							// y * nCols * miniColSize is y full image rows, so this walks the
							// tile's pixels inside the full image.
							if (data[offset + y * this.nCols * miniColSize + x] != 0.0f)
							{
								emptySlice = false;
								break;
							}
						}
					}
					// A tile is empty only if every pixel is exactly 0. Tiles after the first
					// empty one are never included, even if they hold data, and an empty first
					// tile leaves the selection empty.
					if (emptySlice)    // stop searching the mosaic
						break search;
					this.selectedSlices.add(index);
					index++;
				} // end loop over cols
			}
		} // end if null selectedSlices
		else
		{
			// Same range rule as create(): indices are 0-based cells of the detected grid, and
			// duplicates are kept.
			for (int i : slices)
			{
				if (i < 0 || i >= this.nCols * this.nRows)
					throw new InvalidArgumentException("specified slice is outside range for this mosaic");
				this.selectedSlices.add(i);
			}
		}
	} // Mosaic constructor

	/**
	 * Gets the number of columns from this mosaic.
	 * @return the number of columns in this mosaic.
	 */
	int getCols()
	{
		return this.nCols;
	}

	/**
	 * Gets the number of rows from this mosaic.
	 * @return the number of rows in this mosaic.
	 */
	int getRows()
	{
		return this.nRows;
	}

	/**
	 * Gets the number of selected slices in this mosaic.
	 * @return the number of selected slices in this mosaic.
	 */
	short getSelectedCount()
	{
		// The count is returned as a short, so more than Short.MAX_VALUE (32767) selected slices
		// cannot be reported.
		if (this.selectedSlices.size() > Short.MAX_VALUE)
			throw new InternalError("too many selected slices");
		return (short) this.selectedSlices.size();
	}

	/**
	 * Gets the list of slices to be included.
	 */
	List getSelectedSlices()
		throws InvalidArgumentException
	{
		// A new list is returned, so callers can change it without altering this mosaic's
		// selection.
		List list = new LinkedList();
		list.addAll(this.selectedSlices);

		return list;
	}

	/**
	 * Returns a String representation of the mosaic.
	 *
	 * @return a String representation of the Mosaic.
	 */
	@Override
	public String toString()
	{
		StringBuilder message = new StringBuilder("Mosaic is " + this.nCols + "x" + this.nRows + "; included cells: ");
		Iterator it = this.selectedSlices.iterator();
		while (it.hasNext())
			message.append(Integer.toString(((Integer) it.next()).intValue() + 1) + " ");

		return message.toString();
	} // toString() method

	/**
	 * Method for unit testing.
	 * @param args the arguments from the command line.
	 */
	public static void runUnitTest(String[] args)
	{
		System.out.println("Testing " + Mosaic.class.toString());

		// The arguments are the image to read, then the expected column and row counts.
		if (args.length != 3)
		{
			System.err.println(Mosaic.class.toString() + ": invalid number of program arguments (must be 3).");
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		try
		{
			ReadableImage image = ImageUtils.getReadableImage(args[0]);
			int nCols = Integer.parseInt(args[1]);
			int nRows = Integer.parseInt(args[2]);

			Mosaic mosaic = new Mosaic(image, null);
			// A wrong layout is only reported on stderr and still ends with a normal exit; only
			// exceptions give the failure status.
			if (nCols != mosaic.getCols())
				System.err.println("badly found number of mosaic cols " + mosaic.getCols() + "; true value=" + nCols);
			if (nRows != mosaic.getRows())
				System.err.println("badly found number of mosaic rows " + mosaic.getRows() + "; true value=" + nRows);
			System.out.println(mosaic.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		System.exit(ExitStatus.NORMAL.getStatus());
	}

	static class DeMosaicPanel extends JPanel
	{
		// define constants
		private final static int MAX_SPINNER_VALUE = 10;
		private final static boolean DEFAULT_AUTO = true;
		private final static int DEFAULT_COLS = 6;
		private final static int DEFAULT_ROWS = 6;

		// define keys for storing values in the Java Preferences
		private final static String AUTO_PREF_KEY = "mosaicAuto";
		private final static String NCOLS_PREF_KEY = "mosaicNCols";
		private final static String NROWS_PREF_KEY = "mosaicNRows";

		private final StatusFrame statusFrame;
		private final JCheckBox autoCheckBox = new JCheckBox("Auto configuration");
		private final JLabel colsLabel = new JLabel("Number of columns in mosaic:");
		private final JLabel rowsLabel = new JLabel("Number of rows in mosaic:");
		private final JSpinner colsSpinner;
		private final JSpinner rowsSpinner;
		private final SliceGridPanel sliceGrid;

		/**
		 * Constructs a DeMosaicPanel.
		 *
		 * @param statusFrame the StatusFrame that owns this DeMosaicPanel.
		 */
		DeMosaicPanel(StatusFrame statusFrame)
		{
			this.statusFrame = statusFrame;

			// Must be the same node path that getLayout() writes to, or saved settings would not
			// be restored.
			Preferences prefsNode = Preferences.userRoot().node("/com/velsavia/apps/organise/DeMosaic");

			// panel to hold mosaic controls
			this.setBorder(new TitledBorder("Mosaic layout"));

			this.autoCheckBox.setSelected(prefsNode.getBoolean(AUTO_PREF_KEY, DEFAULT_AUTO));
			this.autoCheckBox.setToolTipText("Select to try to determine the mosaic setup automatically");
			this.autoCheckBox.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					updateEnabled();

					// show status message
					if (autoCheckBox.isSelected())
						DeMosaicPanel.this.statusFrame.showStatus("mosaic setup will be determined automatically");
					else
						DeMosaicPanel.this.statusFrame.showStatus("please define mosaic setup manually");
				}
			});

			int nColsValue = prefsNode.getInt(NCOLS_PREF_KEY, DEFAULT_COLS);
			int nRowsValue = prefsNode.getInt(NROWS_PREF_KEY, DEFAULT_ROWS);
			this.colsSpinner = new JSpinner(new SpinnerNumberModel(nColsValue, 1, MAX_SPINNER_VALUE, 1));
			this.rowsSpinner = new JSpinner(new SpinnerNumberModel(nRowsValue, 1, MAX_SPINNER_VALUE, 1));
			this.colsSpinner.setToolTipText("Set the number of columns in a mosaic of slices");
			this.rowsSpinner.setToolTipText("Set the number of rows in a mosaic of slices");

			// add the SpinnerChangeListener to the colsSpinner and rowsSpinner
			SpinnerChangeListener spinnerListener = new SpinnerChangeListener();
			this.colsSpinner.addChangeListener(spinnerListener);
			this.rowsSpinner.addChangeListener(spinnerListener);

			JPanel spinnersPanel = new JPanel();
			spinnersPanel.setLayout(new GridBagLayout());
			GridBagConstrainer.constrain(spinnersPanel, this.colsLabel,
			                             0, 0,
			                             1, 1,
			                             GridBagConstraints.NONE, GridBagConstraints.WEST,
			                             0.0, 0.0,
			                             0, 0, 0, 2);
			GridBagConstrainer.constrain(spinnersPanel, this.colsSpinner,
			                             1, 0,
			                             1, 1,
			                             GridBagConstraints.NONE, GridBagConstraints.WEST,
			                             0.0, 0.0,
			                             1, 0, 1, 0);
			GridBagConstrainer.constrain(spinnersPanel, new JPanel(),
			                             2, 0,
			                             1, 1,
			                             GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			                             1.0, 0.0,
			                             0, 0, 0, 0);
			GridBagConstrainer.constrain(spinnersPanel, this.rowsLabel,
			                             0, 1,
			                             1, 1,
			                             GridBagConstraints.NONE, GridBagConstraints.WEST,
			                             0.0, 0.0,
			                             0, 0, 0, 2);
			GridBagConstrainer.constrain(spinnersPanel, this.rowsSpinner,
			                             1, 1,
			                             1, 1,
			                             GridBagConstraints.NONE, GridBagConstraints.WEST,
			                             0.0, 0.0,
			                             1, 0, 1, 0);
			GridBagConstrainer.constrain(spinnersPanel, new JPanel(),
			                             2, 1,
			                             1, 1,
			                             GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			                             1.0, 0.0,
			                             0, 0, 0, 0);

			// The grid must exist before updateEnabled() runs, because that method enables or
			// disables it.
			this.sliceGrid = new SliceGridPanel(this, nColsValue, nRowsValue);

			this.setLayout(new GridBagLayout());
			GridBagConstrainer.constrain(this, this.autoCheckBox,
			                             0, 0,
			                             1, 1,
			                             GridBagConstraints.NONE, GridBagConstraints.WEST,
			                             0.0, 0.0,
			                             0, 0, 0, 0);
			GridBagConstrainer.constrain(this, spinnersPanel,
			                             0, 1,
			                             1, 1,
			                             GridBagConstraints.NONE, GridBagConstraints.WEST,
			                             0.0, 0.0,
			                             0, 0, 0, 0);
			GridBagConstrainer.constrain(this, this.sliceGrid,
			                             0, 2,
			                             1, 1,
			                             GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			                             1.0, 0.0,
			                             0, 0, 0, 0);

			// set up the mosaic slice selection grid
			this.sliceGrid.buildGrid(nColsValue, nRowsValue);

			// This runs last so that the controls' enabled state matches the restored auto
			// setting.
			this.updateEnabled();
		} // DeMosaicPanel() constructor

		/**
		 * Updates the enabled status of all relevant components in this panel.
		 */
		void updateEnabled()
		{
			this.colsLabel.setEnabled(!this.autoCheckBox.isSelected());
			this.rowsLabel.setEnabled(!this.autoCheckBox.isSelected());
			this.colsSpinner.setEnabled(!this.autoCheckBox.isSelected());
			this.rowsSpinner.setEnabled(!this.autoCheckBox.isSelected());
			this.sliceGrid.setEnabled(!this.autoCheckBox.isSelected());
		}

		/**
		 * ChangeListener class to listen to rows/cols spinner changes.
		 * <p>
		 * Updates the mosaic slice select grid when the number of columns or rows is changed.
		 */
		private class SpinnerChangeListener implements ChangeListener
		{
			/**
			 * Constructor.
			 */
			SpinnerChangeListener()
			{
			}

			/**
			 * The function that gets called when a rows or cols spinner is changed.
			 * @param e the source event.
			 */
			public void stateChanged(ChangeEvent e)
			{
				// The spinners are disabled in auto mode, so this only fires in manual mode. That
				// matches the new toggles, which start enabled.
				int nCols = ((Integer) colsSpinner.getValue()).intValue();
				int nRows = ((Integer) rowsSpinner.getValue()).intValue();

				// now update the mosaic slice select grid
				sliceGrid.buildGrid(nCols, nRows);
				statusFrame.showStatus("mosaic is " + nCols + " x " + nRows);
				// The grid changes size, so the frame is packed again to fit it.
				statusFrame.pack();
				statusFrame.repaint();
			} // stateChanged() method
		} // class SpinnerChangeListener

		/**
		 * Gets the mosaic layout from the DeMosaicPanel.
		 * @param image the image which was loaded.
		 * @return the Mosaic layout, as set by the user for all image files.
		 * @throws InvalidArgumentException if the mosaic selection is invalid for the given image.
		 * @throws InvalidImageException if the image does not contain pixel data that can be read.
		 */
		Mosaic getLayout(ReadableImage image)
			throws InvalidArgumentException, InvalidImageException
		{
			boolean autoChecked = this.autoCheckBox.isSelected();

			// create a Mosaic object
			Mosaic retVal;
			// In auto mode the grid and its selections are ignored, and slices are taken up to the
			// first blank tile.
			if (autoChecked)
				retVal = new Mosaic(image, null);
			else
				retVal = this.sliceGrid.getMosaic();

			// save the mosaic settings
			Preferences prefsNode = Preferences.userRoot().node("/com/velsavia/apps/organise/DeMosaic");
			prefsNode.putBoolean(AUTO_PREF_KEY, autoChecked);
			// In auto mode the detected size is not stored, so the last manual size stays as the
			// spinner default.
			if (!autoChecked)
			{
				prefsNode.putInt(NCOLS_PREF_KEY, retVal.getCols());
				prefsNode.putInt(NROWS_PREF_KEY, retVal.getRows());
			}

			return retVal;
		} // getLayout() method

	} // DeMosaicPanel class

	/**
	 * Class to make up the grid of mosaic slice indices for selection / de-selection.
	 */
	private static class SliceGridPanel extends JPanel
	{
		/**
		 * The DeMosaicPanel which owns this SliceGridPanel.
		 */
		private final DeMosaicPanel owner;

		/**
		 * Each element of this array is a SliceToggle.
		 */
		private SliceToggle cell[][];

		/**
		 * Class to represent a mini-image number in a mosaic.
		 * <p>
		 * A SliceToggle is a JToggleButton containing an Icon
		 * representing a slice number in a mosaic.  The slice number has value:
		 * <tt>(row_num x num_cols) + col_num + 1</tt>
		 * where row_num is the row in the mosaic grid numbered from 0 at the top,
		 * and col_num is the column in the mosaic grid numbered from 0 at the left.
		 */
		private static class SliceToggle extends JToggleButton
		{
			/**
			 * The slice number that this SliceToggle represents.
			 */
			private final int sliceIndex;

			/**
			 * The size of the cell, in pixels.
			 */
			public static final Dimension CELL_SIZE = new Dimension(32, 32);

			/**
			 * The panel whose status frame shows messages about this toggle.
			 */
			private final DeMosaicPanel owner;

			/**
			 * Constructs a SliceToggle.
			 *
			 * @param owner the GUI component that owns this class.
			 * @param index the slice index that this represents (starting from 0).
			 */
			SliceToggle(DeMosaicPanel owner, int index)
			{
				// make the button have no margins
				this.setMargin(new Insets(0, 0, 0, 0));

				// make the icon for this button
				this.setIcon(new SliceNumberIcon(this));

				// store variables
				this.owner = owner;
				// The icon reads sliceIndex only when painting, so creating it before this field
				// is set does no harm.
				this.sliceIndex = index;

				// add the actionListener to this button
				this.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
				{
					if (((JToggleButton) e.getSource()).isSelected())
					{
						SliceToggle.this.owner.statusFrame.showStatus("slice " + Integer.toString(SliceToggle.this.sliceIndex + 1) + " selected");
						SliceToggle.this.setToolTipText("Click to de-select so that this slice will not appear in the output image(s)");
					}
					else
					{
						SliceToggle.this.owner.statusFrame.showStatus("slice " + Integer.toString(SliceToggle.this.sliceIndex + 1) + " de-selected");
						SliceToggle.this.setToolTipText("Click to re-select so that this slice will appear in the output image(s)");
					}
				}
				});
			} // SliceToggle constructor

			/**
			 * Gets the preferred size for this JToggleButton.
			 * @return the size of cell, in pixels.
			 */
			public Dimension getPreferredSize()
			{
				return CELL_SIZE;
			}

			/**
			 * Gets the maximum size for this JToggleButton.
			 * @return the size of the cell, in pixels.
			 */
			public Dimension getMaximumSize()
			{
				return CELL_SIZE;
			}

			/**
			 * Icon for a SliceToggle.
			 * <p>
			 * This is just a slice number, with a background colour representing the button state.
			 */
			class SliceNumberIcon implements Icon
			{
				/**
				 * The cell that this Icon belongs to.
				 */
				SliceToggle cell;

				/**
				 * The size of the image, in pixels.
				 */
				private static final int ICON_SIZE = 32;

				/**
				 * The text font size, in points.
				 */
				private static final int FONT_SIZE = 14;

				/**
				 * Constructor.
				 * @param cell the cell that this Icon belongs to.
				 */
				SliceNumberIcon(SliceToggle cell)
				{
					this.cell = cell;
				}

				/**
				 * Gets the preferred height of this Icon.
				 * @return the Icon height.
				 */
				public int getIconHeight()
				{
					return ICON_SIZE;
				}

				/**
				 * Gets the preferred width of this Icon.
				 * @return the Icon width.
				 */
				public int getIconWidth()
				{
					return ICON_SIZE;
				}

				/**
				 * Paints the icon.
				 * @param c the Component the icon has been painted into.
				 * @param g graphics context reference.
				 * @param x the X coordinate.
				 * @param y the Y coordinate.
				 */
				public void paintIcon(Component c, Graphics g, int x, int y)
				{
					// The label is the enclosing toggle's 0-based index plus 1.
					String sliceNumberString = Integer.toString(sliceIndex + 1);
					Font font = new Font(g.getFont().getName(), g.getFont().getStyle(), FONT_SIZE);
					g.setFont(font);
					FontMetrics fontMetrics = cell.getFontMetrics(font);
					int stringWidth = fontMetrics.stringWidth(sliceNumberString);

					// set the background color:
					Color textColor = Color.BLACK;
					if (cell.isEnabled())
					{
						if (cell.isSelected())
						{
							g.setColor(Color.WHITE);
						}
						else
						{
							g.setColor(Color.BLACK);
							textColor = Color.GRAY;
						}
					}
					else // cell is not enabled
					{
						if (cell.isSelected())
						{
							g.setColor(Color.GRAY.brighter());
						}
						else // cell is not selected
						{
							g.setColor(Color.GRAY);
						}
					}
					g.fillRect(x, y, ICON_SIZE, ICON_SIZE);

					// plot the slice number
					g.setColor(textColor);
					// The text is centred horizontally in the 32-pixel square, and its baseline
					// sits about half the font height below the centre. For a 17-pixel font height
					// the baseline is at (32 + 17) / 2 - 4 = 20.
					g.drawString(sliceNumberString,
					             x + (ICON_SIZE - stringWidth) / 2,
					             y + (ICON_SIZE + fontMetrics.getHeight()) / 2 - 4);
				}  // paintIcon() method

			} // SliceNumberIcon class

		} // SliceToggle class

		/**
		 * Constructor.
		 * @param owner the GUI component that owns this class.
		 * @param nCols the number of columns in the mosaic grid.
		 * @param nRows the number of rows in the mosaic grid.
		 */
		SliceGridPanel(DeMosaicPanel owner, int nCols, int nRows)
		{
			this.owner = owner;
			this.buildGrid(nCols, nRows);
		} // SliceGridPanel()

		/**
		 * Sets up the grid of slice index numbers.
		 * @param nCols the number of columns in the mosaic grid.
		 * @param nRows the number of rows in the mosaic grid.
		 */
		private void buildGrid(int nCols, int nRows)
		{
			// set up the grid of nCols x nRows elements
			this.removeAll();

			this.setLayout(new GridBagLayout());

			// add a left spacer
			GridBagConstrainer.constrain(this, new JPanel(),
			                             0, 0, 1,
			                             nRows,
			                             GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
			                             0, 0, 0, 0);

			// add each toggle
			this.cell = new SliceToggle[nRows][nCols];
			for (int row = 0; row < nRows; row++)
			{
				for (int col = 0; col < nCols; col++)
				{
					// The index is row-major, row * nCols + col, matching Mosaic's cell numbering.
					this.cell[row][col] = new SliceToggle(this.owner, row * nCols + col);
					this.cell[row][col].setSelected(true);
					this.cell[row][col].setToolTipText("Click to de-select so that this slice will not appear in the output image(s)");
					GridBagConstrainer.constrain(this, this.cell[row][col],
					                             col + 1, row, 1, 1,
					                             GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0,
					                             0, 0, 0, 0);
				}
			}
			// add a right spacer
			GridBagConstrainer.constrain(this, new JPanel(),
			                             nCols + 1, 0, 1, nRows,
			                             GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
			                             0, 0, 0, 0);

			// add a bottom border
			GridBagConstrainer.constrain(this, new JPanel(),
			                             0, nRows, nCols + 2, 1,
			                             GridBagConstraints.BOTH, GridBagConstraints.WEST, 0.0, 1.0,
			                             0, 0, 0, 0);
		} // buildGrid() method

		/**
		 * Sets whether this component is enabled.
		 * @param enabled whether this component is enabled.
		 */
		public void setEnabled(boolean enabled)
		{
			// cell[0] is safe because the spinner minimum keeps at least one row.
			for (int row = 0; row < this.cell.length; row++)
				for (int col = 0; col < this.cell[0].length; col++)
					this.cell[row][col].setEnabled(enabled);
		} // setEnabled() method

		/**
		 * Gets the selected slices from this mosaic grid.
		 * @return the selected slice numbers, numbered from 0, in a List of Integers.
		 * @throws InvalidArgumentException if no mosaic slices are currently selected.
		 */
		List getSelectedIndices()
			throws InvalidArgumentException
		{
			List retVal = new LinkedList();
			for (int row = 0; row < this.cell.length; row++)
			{
				for (int col = 0; col < this.cell[0].length; col++)
				{
					if (this.cell[row][col].isSelected())
					{
						// Row-major 0-based index, matching the numbering in buildGrid.
						retVal.add(row * this.cell[0].length + col);
					}
				}
			}
			// An empty selection is rejected here, so a manual Mosaic always has at least one
			// cell.
			if (retVal.size() > 0)
				return retVal;
			else
				throw new InvalidArgumentException("no mosaic slices are selected");
		}

		/**
		 * Gets the selected mosaic lay-out.
		 *
		 * @return the mosaic layout from this slice selection grid.
		 * @throws InvalidArgumentException if no mosaic slices are currently selected.
		 */
		Mosaic getMosaic()
			throws InvalidArgumentException
		{
			// The array is indexed [row][col], so its inner length is the column count.
			return new Mosaic(this.cell[0].length, this.cell.length, this.getSelectedIndices());
		}

	} // SliceGridPanel class

} // Mosaic class
