/*
 * Shows a Use HRF check box, a small plot of the current haemodynamic response kernel and a button
 * that opens a modal editor for its seven parameters. The check box state is stored in user
 * preferences under the node named in the constructor. The parameters live in the params field:
 * the editor replaces them through setHRFParams, and plot and getHRF turn them into a sampled
 * kernel. Listeners on the panel hear about check box clicks and parameter changes. getHRFParams
 * hands out the parameters only while the box is ticked.
 */
package com.velsavia.dynamic;

import com.velsavia.plot.PlotData;
import com.velsavia.plot.PlotPanel;
import com.velsavia.maths.GammaFunction;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.VelsaviaFormattedTextField;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel for display and editing of the haemodynamic response parameters.
 */
class HRFPanel extends JPanel
{
	// CONSTANTS

	/**
	 * Preferences key for showing Haemodynamic Response option.
	 */
	private static final String USE_HRF_KEY = "useHRF";
	/**
	 * Check box state used when no preference has been stored yet.
	 */
	private static final boolean USE_HRF_DEFAULT = false;

	/**
	 * Width of the HRF plot.
	 */
	private static final int WIDTH = 128;

	/**
	 * Height of the HRF plot.
	 */
	private static final int HEIGHT = 48;

	// PRIVATE DATA

	/**
	 * The frame this panel is part of.
	 */
	private final AbstractDynamicFrame frame;

	/**
	 * The use HRF checkbox.
	 */
	private final JCheckBox useHrfBox = new JCheckBox("Use HRF");

	/**
	 * The HRF Plot.
	 */
	private final PlotPanel hrfPlot = new PlotPanel(WIDTH, HEIGHT);

	/**
	 * The Edit button.
	 */
	private final JButton editButton = new JButton("Edit HRF Params");

	/**
	 * The name of the preferences node.
	 */
	private final String prefsNodeName;

	/**
	 * The parameters for this panel.
	 */
	private HRFParams params = HRFParams.DEFAULT;

	/**
	 * List of action listeners.
	 */
	private final List<ActionListener> actionListeners = new LinkedList<ActionListener>();

	/**
	 * List of change listeners.
	 */
	private final List<ChangeListener> changeListeners = new LinkedList<ChangeListener>();

	/**
	 * Constructor.
	 *
	 * @param frame    The enclosing frame, so we can position dialogues.
	 * @param prefsNodeName the name of the node to store the preferences in.
	 */
	HRFPanel(AbstractDynamicFrame frame, String prefsNodeName)
	{
		// frame parents the editor dialog and is what the dialog is centred on.
		this.frame = frame;
		this.prefsNodeName = prefsNodeName;

		Preferences prefs = Preferences.userRoot().node(this.prefsNodeName);

		this.useHrfBox.setSelected(prefs.getBoolean(USE_HRF_KEY, USE_HRF_DEFAULT));
		this.useHrfBox.setToolTipText("Select if you want to specify a haemodynamic response function");
		this.useHrfBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A click enables the edit button only while the box is ticked and saves the new
				// state. It then passes the click on to the action listeners and, as a ChangeEvent
				// sourced at the check box, to the change listeners.
				boolean useHRF = HRFPanel.this.useHrfBox.isSelected();
				HRFPanel.this.editButton.setEnabled(useHRF);
				Preferences prefs = Preferences.userRoot().node(HRFPanel.this.prefsNodeName);
				prefs.putBoolean(USE_HRF_KEY, useHRF);
				for (ActionListener al : HRFPanel.this.actionListeners)
					al.actionPerformed(e);
				ChangeEvent changeEvent = new ChangeEvent(HRFPanel.this.useHrfBox);
				for (ChangeListener cl : HRFPanel.this.changeListeners)
					cl.stateChanged(changeEvent);
			}
		});

		// Matches the button to the restored preference, because the listener above runs only on
		// later clicks.
		this.editButton.setEnabled(this.useHrfBox.isSelected());
		this.editButton.setToolTipText("Click to edit the parameters for the haemodynamic response function specification");
		this.editButton.setMargin(new Insets(0, 0, 0, 0));
		this.editButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The dialog is application modal, so setVisible blocks until Done hides it, and
				// dispose then frees it. A fresh dialog, loaded from the current params, is built
				// on every click.
				HRFEditDialog editDialog = new HRFEditDialog(HRFPanel.this.frame, HRFPanel.this);
				editDialog.setVisible(true);
				editDialog.dispose();
			}
		});

		this.setLayout(new GridBagLayout());
		// RELATIVE x places the three components left to right in the order they are added. Only
		// the plot has nonzero weights, so it takes all the spare space.
		GridBagConstrainer.constrain(this,
			this.useHrfBox,
			GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0, 0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
			this.hrfPlot,
			GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.WEST,
			1.0, 1.0, 0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
			this.editButton,
			GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0, 0, 0, 0, 5);

		// Draws the default parameters, so the plot is filled before any edit.
		this.plot();
	} // constructor

	/**
	 * Adds an action listener to this panel.
	 * <p>
	 * The action will be fired whenever the use HRF state changes, or when the HRF parameters change.
	 *
	 * @param listener the listener to add.
	 */
	public void addActionListener(ActionListener listener)
	{
		this.actionListeners.add(listener);
	}

	/**
	 * Adds a change listener to this panel.
	 * <p>
	 * The change listener will be activated when the use HRF state changes.
	 *
	 * @param listener the listener to add.
	 */
	public void addChangeListener(ChangeListener listener)
	{
		this.changeListeners.add(listener);
	}

	/**
	 * Sets the HRF parameters for this panel.
	 *
	 * @param params the HRF parameters to use.
	 */
	void setHRFParams(HRFParams params)
	{
		// null unticks the box but keeps the last params and plot, so ticking it again brings them
		// back.
		if (params == null)
		{
			// setSelected fires no action event, so both branches leave the edit button state, the
			// stored preference and the change listeners as they were.
			this.useHrfBox.setSelected(false);
		}
		else
		{
			this.useHrfBox.setSelected(true);
			this.params = params;
			this.plot();
		}
		// Both branches end by telling the action listeners, with the command HRFParamsChanged.
		for (ActionListener al : this.actionListeners)
			al.actionPerformed(new ActionEvent(HRFPanel.this, ActionEvent.ACTION_FIRST, "HRFParamsChanged"));
	}

	/**
	 * Returns the HRF parameters.
	 *
	 * @return the HRF parameters, or null if the HRF is not used.
	 * @throws com.velsavia.util.InvalidArgumentException
	 *          for invalid settings.
	 */
	HRFParams getHRFParams()
		throws InvalidArgumentException
	{
		// While the box is unticked callers get null, even though params still holds the last
		// values.
		if (this.useHrfBox.isSelected())
		{
			return this.params;
		}
		else
			return (HRFParams)null;
	}

	/**
	 * Sets the default HRF parameters for this panel.
	 */
	void setDefaults()
	{
		// Restores the defaults without changing the check box.
		this.params = HRFParams.DEFAULT;
		this.plot();
		for (ActionListener al : this.actionListeners)
			al.actionPerformed(new ActionEvent(HRFPanel.this, ActionEvent.ACTION_FIRST, "HRFParamsChanged"));
	}

	/**
	 * Plots the HRF function in the plot using the current settings.
	 */
	void plot()
	{
		if (this.params != null)
		{
			try
			{
				// Samples the kernel at one hundredth of its length, giving about 100 points. A
				// length of zero or less makes tInc non-positive, so getHRF throws and the catch
				// below turns that into an InternalError.
				float tInc = (float)this.params.kernelLength / 100;
				float[] hrf = getHRF(this.params, tInc);
				PlotData plotData = new PlotData(0.0, this.params.kernelLength, hrf);
				this.hrfPlot.setData(plotData, PixelDataType.FLOAT, (ComplexMode)null);
			}
			catch (InvalidArgumentException iae)
			{
				throw new InternalError("invalid HRF kernel length: " + this.params.kernelLength);
			}
		}
		else
			this.hrfPlot.clear();
		this.hrfPlot.repaint();
	}

	/**
	 * Gets the haemodynamic response function for a set of HRF parameters, sampled at the given time interval.
	 *
	 * @param params the HRF parameters to use.
	 * @param tInc   the time sampling interval in seconds.
	 * @return an array representing the HRF sampled at the given interval.
	 * @throws InvalidArgumentException if the time interval is non-positive.
	 */
	public static float[] getHRF(HRFParams params, float tInc)
		throws InvalidArgumentException
	{
		// null params give null, without checking tInc.
		if (params != null)
		{
			if (tInc <= 0.0f)
				throw new InvalidArgumentException("invalid time between images (" + tInc + "): must be positive in order to compute the "
					+ "haemodynamic reponse function");

			// calculate length of HRF to return
			int maxT = (int)Math.round(params.kernelLength / tInc);
			// The sample count is kernelLength / tInc rounded to the nearest integer. For example,
			// a length of 32 at tInc 2 gives 16 samples at times 0, 2, ..., 30.
			float[] data = new float[maxT];
			for (int i = 0; i < data.length; i++)
			{
				// Each sample's time is measured from the onset, and samples before the onset stay
				// zero.
				double t = i * tInc - params.onset;
				if (t < 0.0)
					data[i] = 0.0f;
				else
				{
					// sample gammas at interval tInc
					data[i] = (float)GammaFunction.evaluate(params.responseDelay * params.responseDispersion,
						params.responseDispersion, t);
					// Subtracts the undershoot gamma, divided by the response:undershoot ratio,
					// from the response gamma above. Each gamma is called with its delay times its
					// dispersion, its dispersion and the shifted time.
					data[i] -= (float)GammaFunction.evaluate(params.undershootDelay * params.undershootDispersion,
						params.undershootDispersion, t) / params.responseUndershootRatio;
				}
			}
			// normalize:
			double max = 0.0;
			// max accumulates the sum of all samples, negative undershoot values included, so
			// dividing by it makes the samples add up to 1. For example, 0, 2, 1, 1 sums to 4 and
			// becomes 0, 0.5, 0.25, 0.25.
			for (float v : data)
				max += v;
			// A zero sum leaves the samples unscaled rather than dividing by zero. This happens
			// when every sample lies before the onset or when the length rounds to no samples.
			if (max != 0.0)
				for (int i = 0; i < data.length; i++)
					data[i] /= (float)max;
			return data;
		}
		else
			return (float[])null;
	}

	/**
	 * Haemodynamic parameters editor dialog.
	 */
	class HRFEditDialog extends JDialog
	{
		/**
		 * One field per HRFParams value, each loaded from the panel's params when the dialog is
		 * built.
		 */
		private final VelsaviaFormattedTextField responseDelayField;
		private final VelsaviaFormattedTextField responseDispersionField;
		private final VelsaviaFormattedTextField undershootDelayField;
		private final VelsaviaFormattedTextField undershootDispersionField;
		private final VelsaviaFormattedTextField ratioField;
		private final VelsaviaFormattedTextField onsetField;
		private final VelsaviaFormattedTextField kernelLengthField;

		/**
		 * panel receives both the edited values and the default reset.
		 */
		private final HRFPanel panel;

		/**
		 * The Set to defaults button.
		 */
		private final JButton defaultsButton = new JButton("Set Defaults");

		/**
		 * The Done button.
		 */
		private final JButton doneButton = new JButton("Done");

		/**
		 * Constructor.
		 */
		HRFEditDialog(AbstractDynamicFrame frame, HRFPanel panel)
		{
			// Application modality blocks input to the rest of the application, and the caller's
			// setVisible, until Done hides the dialog.
			super(frame, "Haemodynamic Response Editor", Dialog.ModalityType.APPLICATION_MODAL);

			this.panel = panel;

			this.setLayout(new GridBagLayout());

			this.responseDelayField = new VelsaviaFormattedTextField(panel.params.responseDelay);
			this.responseDelayField.setToolTipText("Enter the response delay in seconds");
			this.responseDispersionField = new VelsaviaFormattedTextField(panel.params.responseDispersion);
			this.responseDispersionField.setToolTipText("Enter the response dispersion");
			this.undershootDelayField = new VelsaviaFormattedTextField(panel.params.undershootDelay);
			this.undershootDelayField.setToolTipText("Enter the undershoot delay in seconds");
			this.undershootDispersionField = new VelsaviaFormattedTextField(panel.params.undershootDispersion);
			this.undershootDispersionField.setToolTipText("Enter the undershoot dispersion");
			this.ratioField = new VelsaviaFormattedTextField(panel.params.responseUndershootRatio);
			this.ratioField.setToolTipText("Enter the ratio of the size of the response to the size of the undershoot");
			this.onsetField =new VelsaviaFormattedTextField(panel.params.onset);
			this.onsetField.setToolTipText("Enter the onset delay in seconds");
			this.kernelLengthField = new  VelsaviaFormattedTextField(panel.params.kernelLength);
			this.kernelLengthField.setToolTipText("Enter the length of the HRF convolution kernel in seconds");

			// controls panel
			JPanel controlsPanel = new JPanel();
			controlsPanel.setLayout(new GridBagLayout());
			// Labels fill column 0 at rows 0 to 6, beside their fields in column 1 of the same
			// rows.
			GridBagConstrainer.constrain(controlsPanel,
				new JLabel("Response delay (seconds)"),
				0, 0, 1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 0);
			GridBagConstrainer.constrain(controlsPanel,
				new JLabel("Response dispersion"),
				0, 1, 1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 0);
			GridBagConstrainer.constrain(controlsPanel,
				new JLabel("Undershoot delay (seconds)"),
				0, 2, 1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 0);
			GridBagConstrainer.constrain(controlsPanel,
				new JLabel("Undershoot dispersion"),
				0, 3, 1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 0);
			GridBagConstrainer.constrain(controlsPanel,
				new JLabel("Ratio response:undershoot"),
				0, 4, 1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 0);
			GridBagConstrainer.constrain(controlsPanel,
				new JLabel("Onset (seconds)"),
				0, 5, 1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 0);
			GridBagConstrainer.constrain(controlsPanel,
				new JLabel("Kernel length (seconds)"),
				0, 6, 1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 0);

			// A common preferred width lines up the seven fields.
			final int COMPONENT_WIDTH = 80;

			this.responseDelayField.setPreferredWidth(COMPONENT_WIDTH);
			this.responseDispersionField.setPreferredWidth(COMPONENT_WIDTH);
			this.undershootDelayField.setPreferredWidth(COMPONENT_WIDTH);
			this.undershootDispersionField.setPreferredWidth(COMPONENT_WIDTH);
			this.ratioField.setPreferredWidth(COMPONENT_WIDTH);
			this.onsetField.setPreferredWidth(COMPONENT_WIDTH);
			this.kernelLengthField.setPreferredWidth(COMPONENT_WIDTH);

			// A single listener serves all seven fields. Whichever field fires, it rereads every
			// field and builds a whole new HRFParams.
			HRFEditDialog.ParameterActionListener parameterActionListener =
				new HRFEditDialog.ParameterActionListener(panel, this);
			this.responseDelayField.addActionListener(parameterActionListener);
			this.responseDispersionField.addActionListener(parameterActionListener);
			this.undershootDelayField.addActionListener(parameterActionListener);
			this.undershootDispersionField.addActionListener(parameterActionListener);
			this.ratioField.addActionListener(parameterActionListener);
			this.onsetField.addActionListener(parameterActionListener);
			this.kernelLengthField.addActionListener(parameterActionListener);

			// Fields take the spare width of the controls panel through weightx 1 and horizontal
			// fill.
			GridBagConstrainer.constrain(controlsPanel,
				this.responseDelayField,
				1, 0, 1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);
			GridBagConstrainer.constrain(controlsPanel,
				this.responseDispersionField,
				1, 1, 1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);
			GridBagConstrainer.constrain(controlsPanel,
				this.undershootDelayField,
				1, 2, 1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);
			GridBagConstrainer.constrain(controlsPanel,
				this.undershootDispersionField,
				1, 3, 1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);
			GridBagConstrainer.constrain(controlsPanel,
				this.ratioField,
				1, 4, 1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);
			GridBagConstrainer.constrain(controlsPanel,
				this.onsetField,
				1, 5, 1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);
			GridBagConstrainer.constrain(controlsPanel,
				this.kernelLengthField,
				1, 6, 1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);

			this.defaultsButton.setMargin(new Insets(0, 0, 0, 0));
			this.defaultsButton.setToolTipText("Revert to the default HRF parameter settings");
			this.defaultsButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Resets the fields on screen first, then calls setDefaults so the panel's
					// params and plot change too.
					HRFEditDialog.this.responseDelayField.setValue(HRFParams.DEFAULT.responseDelay);
					HRFEditDialog.this.responseDispersionField.setValue(HRFParams.DEFAULT.responseDispersion);
					HRFEditDialog.this.undershootDelayField.setValue(HRFParams.DEFAULT.undershootDelay);
					HRFEditDialog.this.undershootDispersionField.setValue(HRFParams.DEFAULT.undershootDispersion);
					HRFEditDialog.this.ratioField.setValue(HRFParams.DEFAULT.responseUndershootRatio);
					HRFEditDialog.this.onsetField.setValue(HRFParams.DEFAULT.onset);
					HRFEditDialog.this.kernelLengthField.setValue(HRFParams.DEFAULT.kernelLength);
					HRFEditDialog.this.panel.setDefaults();
				}
			});
			this.doneButton.setMargin(new Insets(0, 0, 0, 0));
			this.doneButton.setToolTipText("Finish with the HRF parameter settings");
			this.doneButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Hiding the modal dialog returns control to the edit button handler, which
					// then disposes it.
					HRFEditDialog.this.setVisible(false);
				}
			});

			JPanel bottomControlsPanel = new JPanel();
			bottomControlsPanel.setLayout(new GridBagLayout());
			// The weighted filler absorbs the spare width, so the two buttons sit at the right
			// edge.
			GridBagConstrainer.constrain(bottomControlsPanel,
				new JPanel(),            // filler
				GridBagConstraints.RELATIVE, 0, 1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.EAST,
				1.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(bottomControlsPanel,
				this.defaultsButton,
				GridBagConstraints.RELATIVE, 0, 1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.EAST,
				0.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(bottomControlsPanel,
				this.doneButton,
				GridBagConstraints.RELATIVE, 0, 1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.EAST,
				0.0, 0.0, 0, 0, 0, 0);

			Container contentPane = this.getContentPane();
			contentPane.setLayout(new GridBagLayout());
			// The controls take all spare space, while the button row below stretches only
			// horizontally.
			GridBagConstrainer.constrain(contentPane, controlsPanel,
				0, 0, 1, 1,
				GridBagConstraints.BOTH,
				GridBagConstraints.CENTER,
				1.0, 1.0,
				0, 0, 0, 0);
			GridBagConstrainer.constrain(contentPane, bottomControlsPanel,
				0, 1, 1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER,
				1.0, 0.0,
				0, 0, 0, 0);

			// Sizes the dialog to its contents before centring it over the frame.
			this.pack();
			FrameUtils.centreComponent(this, frame);
		}

		/**
		 * Applies the edited parameter values to the HRF panel.
		 */
		class ParameterActionListener implements ActionListener
		{
			/**
			 * panel receives the new params, and dialog parents any error message.
			 */
			private final HRFPanel panel;
			private final HRFEditDialog dialog;

			ParameterActionListener(HRFPanel panel, HRFEditDialog dialog)
			{
				this.panel = panel;
				this.dialog = dialog;
			}

			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// Every field value is read as a Double, whichever field fired.
					double responseDelay = ( (Double)HRFEditDialog.this.responseDelayField.getValue()).doubleValue();
					double responseDispersion = ( (Double)HRFEditDialog.this.responseDispersionField.getValue()).doubleValue();
					double undershootDelay = ( (Double)HRFEditDialog.this.undershootDelayField.getValue()).doubleValue();
					double undershootDispersion = ( (Double)HRFEditDialog.this.undershootDispersionField.getValue()).doubleValue();
					double responseUndershootRatio = ( (Double)HRFEditDialog.this.ratioField.getValue()).doubleValue();
					double onset = ( (Double)HRFEditDialog.this.onsetField.getValue()).doubleValue();
					double kernelLength = ( (Double)HRFEditDialog.this.kernelLengthField.getValue()).doubleValue();

					// If building the parameters throws InvalidArgumentException, setHRFParams is
					// not reached and the panel keeps its old params. Otherwise setHRFParams ticks
					// the box, replots and notifies the action listeners.
					panel.setHRFParams(new HRFParams(responseDelay, responseDispersion, undershootDelay,
						undershootDispersion, responseUndershootRatio, onset, kernelLength));
					// The same listeners then also receive the field's own event, so one edit
					// notifies them twice.
					for (ActionListener al : HRFPanel.this.actionListeners)
						al.actionPerformed(e);
				}
				catch (InvalidArgumentException iae)
				{
					// The error box is parented to the dialog, which stays open so the values can
					// be corrected.
					JOptionPane.showMessageDialog(this.dialog,
						"Error: " + iae.getMessage() + ".",
						"Error in HRF parameters",
						JOptionPane.ERROR_MESSAGE);
				}
			}
		} // ParameterActionListener class

	} // HRFEditDialog class

} // HRFPanel class
