/*
 * Builds the fitting window and runs the fit. The user picks the images in ImageInputPanel and
 * fills in the time step, the steady states and the output prefix, and a subclass adds its
 * SpecifierPanel through setSpecifierPanel. The Fit button calls startFit, which disables the
 * button and hands fit to a MonitorWorker. fit reads every image into per-voxel time series, asks
 * the specifier panel for the model, fits each voxel and writes one Analyze image per output map.
 * The worker's done step re-enables the button and shows the summary or the error, and its
 * progress events drive the progress bar. setSpecifierPanel must run before a fit, since fit reads
 * specifierPanel.
 */
package com.velsavia.dynamic;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.util.CancelledException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A frame for fitting a dynamic model to a series of images, one image per time point: the
 * images, the time between them and the steady states to skip, the model's SpecifierPanel, and a
 * Fit button that fits the model to every voxel's time series and writes one Analyze image per
 * model variable, named &lt;output prefix&gt;_&lt;variable&gt;.
 */
public abstract class AbstractDynamicFrame extends JFrame
{
	/** The images of the time series, in time order. */
	final ImageInputPanel imageInputPanel = new ImageInputPanel();

	/** The time between images, in seconds. */
	final JTextField timeBetweenImagesField = new JTextField("1.0", 6);

	final JSpinner nSteadyStatesSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 1000, 1));
	final JTextField outputPrefixField = new JTextField(20);
	final JButton fitButton = new JButton("Fit");
	private final JLabel statusLabel = new JLabel(" ");
	private final JProgressBar progressBar = new JProgressBar(0, 100);
	private SpecifierPanel specifierPanel;

	protected AbstractDynamicFrame(final String title)
	{
		super(title);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		final JPanel inputs = new JPanel(new GridBagLayout());
		final String[] labels = {"Time between images (s):", "Steady states to skip:", "Output prefix:"};
		final java.awt.Component[] fields = {this.timeBetweenImagesField, this.nSteadyStatesSpinner, this.outputPrefixField};
		// Row 0 holds the image list across both columns and takes all spare space. Rows 1 to 3
		// pair labels[i] with fields[i], so the two arrays must stay the same length and in the
		// same order.
		GridBagConstrainer.constrain(inputs, this.imageInputPanel, 0, 0, 2, 1, GridBagConstraints.BOTH,
			GridBagConstraints.WEST, 1.0, 1.0, 2, 2, 2, 2);
		for (int i = 0; i < labels.length; i++)
		{
			GridBagConstrainer.constrain(inputs, new JLabel(labels[i]), 0, i + 1, 1, 1, GridBagConstraints.NONE,
				GridBagConstraints.WEST, 0.0, 0.0, 2, 2, 2, 5);
			GridBagConstrainer.constrain(inputs, fields[i], 1, i + 1, 1, 1, GridBagConstraints.NONE,
				GridBagConstraints.WEST, 1.0, 0.0, 2, 0, 2, 2);
		}
		this.fitButton.addActionListener(e -> this.startFit());
		final JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(this.fitButton, BorderLayout.WEST);
		bottom.add(this.statusLabel, BorderLayout.CENTER);
		bottom.add(this.progressBar, BorderLayout.EAST);
		// The centre of the content pane is left empty here; setSpecifierPanel fills it later.
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(inputs, BorderLayout.NORTH);
		this.getContentPane().add(bottom, BorderLayout.SOUTH);
	}

	/**
	 * Puts the model's specifier panel in the frame.
	 */
	protected void setSpecifierPanel(final SpecifierPanel panel)
	{
		this.specifierPanel = panel;
		this.getContentPane().add(panel, BorderLayout.CENTER);
		// pack resizes the frame so the newly added panel fits.
		this.pack();
	}

	void showError(final String message)
	{
		this.showStatus("Error: " + message);
		// The status line always gets the message, but the dialog appears only once the frame is
		// on screen, so errors raised before it is shown do not pop up.
		if (this.isVisible())
			JOptionPane.showMessageDialog(this, "Error: " + message + ".", "Error", JOptionPane.ERROR_MESSAGE);
	}

	void showStatus(final String message)
	{
		this.statusLabel.setText(message);
	}

	/**
	 * The spinner model only holds whole numbers from 0 to 1000, so the cast to Integer holds.
	 */
	int getNSteadyStates()
	{
		return (Integer) this.nSteadyStatesSpinner.getValue();
	}

	/**
	 * @return the number of images (time points) in the series.
	 * @throws InvalidArgumentException if no images have been chosen.
	 */
	int getNContrasts()
		throws InvalidArgumentException
	{
		// Each chosen file is one time point, so this count is the series length that fit reads.
		final int n = this.imageInputPanel.getFiles().size();
		if (n == 0)
			throw new InvalidArgumentException("no images have been chosen");
		return n;
	}

	/**
	 * @throws InvalidArgumentException if the field does not hold a positive number.
	 */
	float getTimeBetweenImages()
		throws InvalidArgumentException
	{
		final String text = this.timeBetweenImagesField.getText().trim();
		try
		{
			final float dt = Float.parseFloat(text);
			// Zero, negative and NaN values fail this test and fall through to the exception
			// below, as does text that is not a number.
			if (dt > 0.0f)
				return dt;
		}
		catch (NumberFormatException e)
		{
		}
		throw new InvalidArgumentException("invalid time between images: \"" + text + "\": must be a positive number");
	}

	/**
	 * Runs the fit in a worker thread, reporting progress in the frame.
	 */
	private void startFit()
	{
		final MonitorWorker<String> worker = new MonitorWorker<String>()
		{
			@Override
			protected String doInBackground()
				throws Exception
			{
				return AbstractDynamicFrame.this.fit(this);
			}

			@Override
			protected void process(final List<String> messages)
			{
				// Several published messages can arrive in one batch, and only the newest is
				// shown.
				AbstractDynamicFrame.this.showStatus(messages.get(messages.size() - 1));
			}

			@Override
			protected void done()
			{
				// The button is re-enabled whatever the outcome, so it stays disabled only while
				// this fit runs.
				AbstractDynamicFrame.this.fitButton.setEnabled(true);
				try
				{
					AbstractDynamicFrame.this.showStatus(this.get());
				}
				catch (java.util.concurrent.CancellationException e)
				{
					AbstractDynamicFrame.this.showStatus("fit cancelled");
				}
				catch (Exception e)
				{
					// Exceptions thrown by fit reach here wrapped by get, so their cause carries
					// the message shown. An exception without a cause is shown as it is.
					final Throwable cause = e.getCause() == null ? e : e.getCause();
					AbstractDynamicFrame.this.showError(cause.getMessage());
				}
			}
		};
		// Copies the worker's progress property onto the bar, whose range is 0 to 100.
		worker.addPropertyChangeListener(e -> {
			if ("progress".equals(e.getPropertyName()))
				this.progressBar.setValue((Integer) e.getNewValue());
		});
		this.fitButton.setEnabled(false);
		worker.execute();
	}

	/**
	 * Fits the model to the time series of every voxel of the chosen images and writes the result
	 * images.
	 *
	 * @param monitor the worker to report progress to, or null.
	 * @return a summary of what was written.
	 */
	String fit(final MonitorWorker monitor)
		throws InvalidArgumentException, InvalidImageException, IOException, CancelledException
	{
		final List<File> files = this.imageInputPanel.getFiles();
		final int nTimePoints = this.getNContrasts();
		final float dt = this.getTimeBetweenImages();
		final String prefix = this.outputPrefixField.getText().trim();
		if (prefix.isEmpty())
			throw new InvalidArgumentException("please enter the output prefix");

		// read the images: timeSeries[voxel][time], voxel (x, y, z) at x*depth*height + y*depth + z
		int width = 0, height = 0, depth = 0;
		// The array is allocated when the first image fixes the size, and each later image fills
		// column t. For width 4, height 3 and depth 2, voxel (1, 2, 1) lands in row 1*2*3 + 2*2 +
		// 1 = 11.
		float[][] timeSeries = null;
		// The first image stays open after the read loop because the model and the pixel sizes are
		// taken from it. It is closed on any failure below, or after the model is built.
		ReadableImage first = null;
		try
		{
			for (int t = 0; t < nTimePoints; t++)
			{
				final ReadableImage image = ImageUtils.getReadableImage(files.get(t).getPath());
				try
				{
					final int nDim = image.getNDim();
					final int[] dims = image.getDims();
					if (t == 0)
					{
						first = image;
						// The last dimension varies fastest, so it is the width; a two-dimensional
						// image gets depth 1.
						width = dims[nDim - 1];
						height = dims[nDim - 2];
						depth = nDim > 2 ? dims[nDim - 3] : 1;
						timeSeries = new float[width * height * depth][nTimePoints];
					}
					else if (width * height * depth != ImageUtils.getNPixels(nDim, dims))
						throw new InvalidArgumentException("image " + files.get(t) + " differs in size from the first image");
					// The pixels come in image order, (z*height + y)*width + x, and are copied
					// into the voxel-major layout. For the voxel above, that is pixel (1*3 + 2)*4
					// + 1 = 21.
					final float[] pixels = (float[]) image.getPixelDataType().getPixelsAsFloat(image.getPix());
					for (int z = 0; z < depth; z++)
						for (int y = 0; y < height; y++)
							for (int x = 0; x < width; x++)
								timeSeries[x * depth * height + y * depth + z][t] = pixels[(z * height + y) * width + x];
				}
				finally
				{
					// Every image but the first is closed as soon as its pixels have been copied.
					if (image != first)
						image.close();
				}
				if (monitor != null)
					monitor.checkCancelled("read image " + (t + 1) + " of " + nTimePoints);
			}
		}
		catch (final Exception e)
		{
			// The inner finally leaves the first image open, so closing it here covers a failure
			// at any time point. The exception is then rethrown unchanged.
			if (first != null)
				first.close();
			throw e;
		}

		final SelectableDynamicModel model;
		AutoCorrelationEstimate estimate = null;
		try
		{
			// The model gets the series length, the slice count, the time step and the first
			// image, which is still open.
			model = this.specifierPanel.getModel(nTimePoints, depth, dt, first);
			if (model.getCorrectAutoCorrelation())
			{
				if (monitor != null)
					monitor.setAction("estimating the noise auto-correlation", 0, 100);
				// The estimate takes the whole time-series array at once, with the dimensions in
				// depth, height, width order. It also takes the voxel sizes, each of which falls
				// back to 1 when the image cannot give it.
				estimate = new AutoCorrelationEstimate(timeSeries, depth, height, width, pixelSize(first, 'X'),
					pixelSize(first, 'Y'), pixelSize(first, 'Z'), monitor, false);
			}
		}
		finally
		{
			// This runs after the model is built, whether or not building it failed. first is
			// non-null here because getNContrasts rejected an empty list, so the loop read at
			// least one image.
			first.close();
		}
		// The correction counts one test per voxel, width*height*depth in all.
		if (model.getDoBonferroni())
			model.setBonferroniN(timeSeries.length);

		final String[] varNames = model.getVarNames();
		// When the model computes the RMS difference, it takes the extra last map.
		final int nMaps = varNames.length + (model.computesRMSDiff() ? 1 : 0);
		final float[][] maps = new float[nMaps][width * height * depth];
		if (monitor != null)
			monitor.setAction("fitting " + model.getModelName(), 0, depth);
		for (int z = 0; z < depth; z++)
		{
			if (monitor != null)
				monitor.checkCancelled(z);
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
				{
					// Each voxel is fitted to its own row of timeSeries. Its results are stored at
					// the same image-order index its pixels were read from, so the maps line up
					// with the input images.
					final DynamicResult result = model.fit(timeSeries[x * depth * height + y * depth + z], x, y, z,
						estimate, monitor);
					final int pixel = (z * height + y) * width + x;
					for (int v = 0; v < varNames.length; v++)
						maps[v][pixel] = result.getResults()[v];
					if (model.computesRMSDiff())
						maps[nMaps - 1][pixel] = result.getRMSDiff();
				}
		}

		final List<String> written = new LinkedList<String>();
		for (int v = 0; v < nMaps; v++)
		{
			// Each output name is the prefix plus the variable name, or RMS for the extra map;
			// prefix "out" and a variable K give "out_K".
			final String name = prefix + "_" + (v < varNames.length ? varNames[v] : "RMS");
			final Analyze75Image out = new Analyze75Image(name, ANZPixFormat.FLOAT, (short) width, (short) height, (short) depth);
			out.putPix(maps[v], false);
			out.close();
			// Only the last path component goes into the summary.
			written.add(new File(name).getName());
		}
		return model.getModelName() + " fitted to " + timeSeries.length + " voxels; wrote " + written;
	}

	/** Returns the image's pixel size along an axis, or 1 if it is not set. */
	private static float pixelSize(final ReadableImage image, final char axis)
	{
		try
		{
			// Any axis other than X or Y reads the Z size, and any exception from the image gives
			// 1.
			return axis == 'X' ? image.getPixelXSize() : axis == 'Y' ? image.getPixelYSize() : image.getPixelZSize();
		}
		catch (Exception e)
		{
			return 1.0f;
		}
	}

	/**
	 * The list of images in the series, in time order, with buttons to add and clear them.
	 */
	static class ImageInputPanel extends JPanel
	{
		private final DefaultListModel<File> files = new DefaultListModel<File>();
		private final List<ChangeListener> changeListeners = new LinkedList<ChangeListener>();

		ImageInputPanel()
		{
			final JButton addButton = new JButton("Add images...");
			final JButton clearButton = new JButton("Clear");
			// Files chosen in one go are sorted by path and appended after those already listed.
			// Each batch keeps name order, and later batches follow earlier ones.
			addButton.addActionListener(e -> {
				final JFileChooser chooser = new JFileChooser();
				chooser.setMultiSelectionEnabled(true);
				if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				{
					final File[] chosen = chooser.getSelectedFiles();
					Arrays.sort(chosen);
					final List<File> all = this.getFiles();
					all.addAll(Arrays.asList(chosen));
					this.setFiles(all);
				}
			});
			// Clearing goes through setFiles, so change listeners hear of it just as they hear of
			// additions.
			clearButton.addActionListener(e -> this.setFiles(new LinkedList<File>()));
			final JList<File> list = new JList<File>(this.files);
			list.setVisibleRowCount(5);
			this.setLayout(new BorderLayout());
			this.add(new JLabel("Images, in time order:"), BorderLayout.NORTH);
			this.add(new JScrollPane(list), BorderLayout.CENTER);
			final JPanel buttons = new JPanel();
			buttons.add(addButton);
			buttons.add(clearButton);
			this.add(buttons, BorderLayout.SOUTH);
		}

		void addChangeListener(final ChangeListener listener)
		{
			this.changeListeners.add(listener);
		}

		List<File> getFiles()
		{
			// Returns a new list, so callers such as the add action can change it without touching
			// the model until they call setFiles.
			return new LinkedList<File>(Collections.list(this.files.elements()));
		}

		void setFiles(final List<File> newFiles)
		{
			// The model is replaced as a whole, then each listener is told once, whatever changed.
			this.files.clear();
			for (final File file : newFiles)
				this.files.addElement(file);
			for (final ChangeListener listener : this.changeListeners)
				listener.stateChanged(new ChangeEvent(this));
		}
	} // ImageInputPanel class
} // AbstractDynamicFrame class
