package com.velsavia.dynamic;

import com.velsavia.formula.Expression;
import com.velsavia.formula.ParseException;
import com.velsavia.formula.Parser;
import com.velsavia.formula.Variable;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A component of a Correlate.
 */
abstract class Phase
{
	/**
	 * The time at which the phase starts (in scans or seconds).
	 */
	protected final float onset;

	/**
	 * Creates a phase with zero onset.
	 */
	protected Phase()
	{
		// A zero onset matches time units only; Phase(int) rejects it.
		this.onset = 0f;
	}

	/**
	 * Constructor with onset in scans.
	 *
	 * @param onset The scan number for onset of the phase, >= 1.
	 * @throws InvalidArgumentException if onset is negative or zero.
	 */
	protected Phase(final int onset)
					throws InvalidArgumentException
	{
		// Scan numbers start at 1, as the onset tooltip states, so zero is rejected as well as
		// negatives.
		if (onset < 0)
			throw new InvalidArgumentException("invalid negative correlate onset scan number (" + onset + ")");
		if (onset == 0)
			throw new InvalidArgumentException("invalid correlate onset scan number (zero)");
		this.onset = onset;
	}

	/**
	 * Constructor for the subclasses with onset in seconds.
	 *
	 * @param onset The time (in seconds), >= 0f, for when the event starts.
	 * @throws InvalidArgumentException if onset is negative.
	 */
	protected Phase(final float onset)
					throws InvalidArgumentException
	{
		// Times start at t=0, so a zero onset is valid in seconds.
		if (onset < 0f)
			throw new InvalidArgumentException("invalid negative correlate onset time");
		this.onset = onset;
	} // Phase

	/**
	 * Gets an Element with all the information describing this Phase.
	 *
	 * @param doc a Document to create the Element with.
	 * @return a Element object with the relevant information about this phase.
	 */
	abstract Element getElement(final Document doc);

	/**
	 * Returns the model for this phase.
	 * <p>
	 * All implementations are expected to call the getDesign() method in this class to ensure that the
	 * number of time points and time units are valid.
	 *
	 * @param numTimePoints     The total number of time points in the study (>= 1).
	 * @param timeBetweenImages The time between images, only required if the tUnits is TIME.
	 * @param tUnits            The units for the onset and duration.
	 * @param responseFn        The correlate's haemodynamic response function.
	 *                          If this is specified (i.e. non-null) the model returned from this method will be convolved with
	 *                          this HRF upon return. This is done to produce more realistic models.
	 * @return a model of the correlate over the course of the experiment.
	 * @throws InvalidArgumentException if onset and duration are incompatible.
	 */
	abstract float[] getDesign(Integer numTimePoints,
							   Float timeBetweenImages,
							   GLMCorrelates.TUnits tUnits,
							   float[] responseFn)
					throws InvalidArgumentException;

	/**
	 * Checks that the time points and time units are valid.
	 *
	 * @param numTimePoints     The total number of time points in the study (>= 1).
	 * @param timeBetweenImages The time between images, only required if the tUnits is TIME.
	 * @param tUnits            The units for the onset and duration.
	 * @return a new float array of the correct size set to zero.
	 * @throws InvalidArgumentException if the time points and units are invalid.
	 */
	protected float[] getDesign(final Integer numTimePoints,
								final Float timeBetweenImages,
								final GLMCorrelates.TUnits tUnits)
					throws InvalidArgumentException
	{
		// The count is a boxed Integer, so an unset value arrives as null and is caught before any
		// unboxing.
		if (numTimePoints == null)
			throw new InvalidArgumentException("number of time points is not set");
		if (tUnits == GLMCorrelates.TUnits.SCAN)
		{
			if (numTimePoints < 1)
				throw new InvalidArgumentException("invalid number of time points (" + numTimePoints + ")");
			// An onset equal to numTimePoints is allowed, since scans are numbered 1 to
			// numTimePoints.
			if (this.onset > numTimePoints)
				throw new InvalidArgumentException("invalid scan number for correlate onset (" + this.onset + ")");
		}
		else // tUnits == TUnits.TIME
		{
			// Any tUnits other than SCAN, including null, takes this branch. In seconds the onset
			// is not compared with the study length.
			if (timeBetweenImages == null)
				throw new InvalidArgumentException("time between images has not been set");
			if (timeBetweenImages <= 0f)
				throw new InvalidArgumentException("invalid time between images (" + timeBetweenImages + ")");
		}

		// The array starts all zero; subclasses write only the non-zero samples and rely on this.
		return new float[numTimePoints];

	} // getDesign() method

	/**
	 * The panel for displaying a Phase within a Correlate panel.
	 * <p>
	 * Each subclass of Panel defines its own getPhase() method. This returns the subclass of Phase appropriate to the
	 * setPhase() method for its panel, as appropriate. For example, a RepeatingBlockPanel will return a
	 * RepeatingBlockPhase.
	 */
	static abstract class Panel extends JPanel
	{
		/**
		 * Label for the onset units.
		 */
		private JLabel unitLabel = new JLabel("");
		private final JLabel onsetLabel = new JLabel("Onset at ");
		private final JTextField onsetField = new JTextField(4);
		protected final JPanel phaseSpecPanel = new JPanel();
		private final JButton deleteButton = new JButton("Delete Phase");
		/**
		 * The correlate that this phase panel is part of.
		 * Will be null if this panel is being used to enter a new phase.
		 */
		protected final Correlate.Panel correlatePanel;
		/**
		 * The units of the times.
		 */
		protected final GLMCorrelates.TUnits tUnits;
		/**
		 * The phase number of this phase panel, used to label error messages for the user.
		 */
		protected final int phaseNumber;

		/**
		 * Constructor used to display a panel to enter a new phase.
		 *
		 * @param tUnits the units of the times.
		 */
		protected Panel(final GLMCorrelates.TUnits tUnits)
		{
			// In a new-phase panel only phaseSpecPanel is laid out. There is no onset field, unit
			// label or delete button, correlatePanel is null and phaseNumber is 0.
			phaseSpecPanel.setLayout(new GridBagLayout());
			this.tUnits = tUnits;
			this.correlatePanel = null;
			this.phaseNumber = 0;

			// layout this panel
			this.setLayout(new GridBagLayout()); // for Phase panels
			GridBagConstrainer.constrain(this,
					phaseSpecPanel,
					GridBagConstraints.RELATIVE,
					0,
					1,
					1,
					GridBagConstraints.HORIZONTAL,
					GridBagConstraints.CENTER,
					1.0, 0.0,
					0, 0, 0, 2);

		} // Phase.Panel(tUnits) constructor

		/**
		 * Constructor.
		 *
		 * @param correlatePanel The correlate that this phase panel is part of.
		 * @param tUnits         the units of the times.
		 * @param phaseNumber    the number of the phase, used to label error messages.
		 */
		protected Panel(final Correlate.Panel correlatePanel,
						final GLMCorrelates.TUnits tUnits,
						final int phaseNumber)
		{
			phaseSpecPanel.setLayout(new GridBagLayout());
			this.correlatePanel = correlatePanel;
			this.tUnits = tUnits;
			this.phaseNumber = phaseNumber;

			// set up layout
			this.setLayout(new GridBagLayout());
			this.deleteButton.setMargin(new Insets(0, 0, 0, 0));
			this.deleteButton.setToolTipText("Delete this phase from the correlate");
			this.deleteButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Wired only in this constructor, where correlatePanel is supplied. The
					// new-phase constructor neither lays out this button nor sets correlatePanel.
					Panel.this.correlatePanel.deletePhase(Panel.this);
				} // actionPerformed();
			});

			// layout appropriately
			GridBagConstrainer.constrain(this,
					this.onsetLabel,
					0,
					0,
					1,
					1,
					GridBagConstraints.NONE,
					GridBagConstraints.CENTER,
					0.0, 0.0,
					0, 0, 0, 2);
			// Components placed with RELATIVE follow the one added before them in the row. Call
			// order is therefore on-screen order: onset label, unit label, field, phase spec,
			// delete button.
			GridBagConstrainer.constrain(this,
					this.unitLabel,
					GridBagConstraints.RELATIVE,
					0,
					1,
					1,
					GridBagConstraints.NONE,
					GridBagConstraints.CENTER,
					0.0, 0.0,
					0, 0, 0, 5);
			GridBagConstrainer.constrain(this,
					this.onsetField,
					GridBagConstraints.RELATIVE,
					0,
					1,
					1,
					GridBagConstraints.HORIZONTAL,
					GridBagConstraints.CENTER,
					0.25, 0.0,
					0, 0, 0, 2);
			GridBagConstrainer.constrain(this,
					this.phaseSpecPanel,
					GridBagConstraints.RELATIVE,
					0,
					1,
					1,
					GridBagConstraints.HORIZONTAL,
					GridBagConstraints.CENTER,
					1.0, 0.0,
					0, 0, 0, 2);
			GridBagConstrainer.constrain(this,
					this.deleteButton,
					GridBagConstraints.RELATIVE,
					0,
					1,
					1,
					GridBagConstraints.NONE,
					GridBagConstraints.CENTER,
					0.0, 0.0,
					0, 20, 0, 0);

			switch (tUnits)
			{
				case SCAN:
					this.unitLabel.setText("scan");
					this.onsetField.setToolTipText("<html>Enter the onset scan number for this phase" +
							"<br><b>N.B.</b> first scan is scan number 1");
					break;
				case TIME:
					this.unitLabel.setText("time");
					this.onsetField.setToolTipText("<html>Enter the onset time (in seconds) for this phase" +
							"<br><b>N.B.</b> first scan starts at t=0");
					break;
				default:
					throw new InternalError("unknown tUnits: " + tUnits);
			}
		} // Phase.Panel() constructor

		/**
		 * Checks that the onset is valid.
		 * This method is directly called by the getPhase() method of Panel subclasses.
		 *
		 * @return the entered onset (will be an integer scan number if the tUnits are SCAN -- this should be rounded
		 *          to the nearest integer by the caller if necessary)
		 * @throws InvalidArgumentException if the onset is invalid or duration are incompatible.
		 */
		float getOnset()
						throws InvalidArgumentException
		{
			String onsetStr = this.onsetField.getText();
			switch (this.tUnits)
			{
				case SCAN:
					// The blank test trims, but parseInt gets the untrimmed text, so padded input
					// is reported as not an integer. Messages number phases from 1. Range is
					// checked later by the Phase constructors, not here.
					if (onsetStr == null || onsetStr.trim().isEmpty())
						throw new InvalidArgumentException("please enter the onset scan number for phase " +
								(this.phaseNumber + 1));
					try
					{
						// A float holds whole scan numbers exactly up to 16,777,216.
						return (float) Integer.parseInt(onsetStr);
					}
					catch (NumberFormatException e)
					{
						throw new InvalidArgumentException("please enter an integer onset scan number for phase " +
								(this.phaseNumber + 1));
					}
				case TIME:
					if (onsetStr == null || onsetStr.trim().isEmpty())
						throw new InvalidArgumentException("please enter the onset time for phase " +
								(this.phaseNumber + 1));
					try
					{
						// Float parsing ignores surrounding whitespace, unlike the integer branch
						// above.
						return (new Float(onsetStr)).floatValue();
					}
					catch (NumberFormatException e)
					{
						throw new InvalidArgumentException("please enter an onset time for phase " +
								(this.phaseNumber + 1));
					}
				default:
					throw new InternalError("unknown TUnits: " + this.tUnits);
			}
		} // getOnset() method

		/**
		 * Should be called by subclass setPhase() methods to set the onset for this Phase.
		 *
		 * @param phase the Phase to set the defaults from.
		 */
		void setOnset(final Phase phase)
		{
			switch (this.tUnits)
			{
				case SCAN:
					// The cast is exact for onsets that came from a whole scan number.
					this.onsetField.setText(Integer.toString((int) phase.onset));
					break;
				case TIME:
					// Uses the same four-decimal formatter as getElement, so panel and saved
					// element show the same text.
					this.onsetField.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(phase.onset));
					break;
				default:
					throw new InternalError("unknown TUnits: " + this.tUnits);
			}
		} // setOnset() method

		/**
		 * Creates a Phase panel for the correlate design.
		 * <p>
		 * This differs from newInstance() with a Phase argument, because this call will
		 * create a new phase panel with the default settings (e.g. rest phase first).
		 *
		 * @param correlatePanel The correlate panel that this phase will be part of.
		 * @param tUnits         the Units of time used by the panel.
		 * @param phaseNumber    the phase number.
		 * @param design         the experimental design.
		 * @param prefNodeName   the full name of a unique Preferences node used to store user preferences.
		 * @return a new Phase panel.
		 */
		static Panel newInstance(final Correlate.Panel correlatePanel,
								 final GLMCorrelates.TUnits tUnits,
								 final int phaseNumber,
								 final Correlate.Design design,
								 final String prefNodeName)
		{
			final Panel phasePanel;
			switch (design)
			{
				case BLOCK_REPEATING:
					// Repeating blocks ignore correlatePanel and phaseNumber. Their panel has no
					// onset entry or delete button, because the onset comes from the rest-first
					// choice.
					phasePanel = new RepeatingBlockPhase.RepeatingBlockPanel(tUnits, prefNodeName);
					break;
				case BLOCK_IRREGULAR:
					phasePanel = new BlockPhase.BlockPhasePanel(correlatePanel, tUnits, phaseNumber);
					break;
				case FUNCTION:
					phasePanel = new FunctionPhase.FunctionPhasePanel(correlatePanel, tUnits, phaseNumber);
					break;
				default:
					throw new InternalError("unimplemented correlate design " + design);
			}

			return phasePanel;
		} // newInstance() method with Correlate design and prefsStr args

		/**
		 * Creates a Phase panel object with the specified phase default values.
		 *
		 * @param correlatePanel The correlate panel that this phase will be part of.
		 * @param tUnits         the Units of time used by the panel.
		 * @param phaseNumber    the phase number.
		 * @param phase          the phase to take the default values from.
		 * @param prefNodeName   the full name of a unique Preferences node used to store user preferences.
		 * @return a new Phase panel.
		 */
		static Panel newInstance(final Correlate.Panel correlatePanel,
								 final GLMCorrelates.TUnits tUnits,
								 final int phaseNumber,
								 final Phase phase,
								 final String prefNodeName)
				throws InvalidArgumentException
		{
			final Panel phasePanel;
			// A null phase matches none of these tests and fails with NullPointerException at
			// getClass() in the final branch.
			if (phase instanceof RepeatingBlockPhase)
			{
				phasePanel = new RepeatingBlockPhase.RepeatingBlockPanel(tUnits, prefNodeName);
			}

			else if (phase instanceof BlockPhase)
			{
				phasePanel = new BlockPhase.BlockPhasePanel(correlatePanel, tUnits, phaseNumber);
			}
			else if (phase instanceof FunctionPhase)
			{
				phasePanel = new FunctionPhase.FunctionPhasePanel(correlatePanel, tUnits, phaseNumber);
			}
			else
				throw new InternalError("unimplemented Phase type " + phase.getClass().getName());

			// setPhase casts to its own Phase type, which the instanceof tests above guarantee.
			phasePanel.setPhase(phase); // will set the defaults in the panel GUI
			return phasePanel;
		} // newInstance() method with Phase argument

		/**
		 * Gets the corresponding Phase from the panel GUI.
		 * @return the abstracted Phase represented by this panel.
		 * @throws InvalidArgumentException if the panel's settings were not valid.
		 */
		abstract Phase getPhase()
						throws InvalidArgumentException;

		/**
		 * Sets the correlate phase panel to the default values described by another Phase.
		 * <p>
		 * <b>N.B.</b> must call super.setOnset(Phase).
		 *
		 * @param phase the Phase to take the default settings from.
		 * @throws InvalidArgumentException if the phase is not valid for this kind of phase panel.
		 */
		abstract void setPhase(final Phase phase)
						throws InvalidArgumentException;

	} // Phase.Panel class

	/**
	 * Encapsulates alternating rest and stimulus periods.
	 * The sequence is then repeated.
	 */
	static class RepeatingBlockPhase extends Phase
	{
		private final boolean restFirst;
		private final float restDuration, stimulusDuration;

		/**
		 * Constructor for use when tUnits are set to SCANS.
		 *
		 * @param restDuration     The integer number of scans, > 0, to rest between stimulus periods.
		 * @param stimulusDuration The integer duration of the stimulus period (in scans), > 0.
		 * @param restFirst     whether the first period is rest (else the first period is stimulus).
		 * @throws InvalidArgumentException if the rest or stimulus duration is invalid, i.e. less than one.
		 */
		RepeatingBlockPhase(final int restDuration,
							final int stimulusDuration,
							final boolean restFirst)
						throws InvalidArgumentException
		{
			// The superclass call must come first, so the onset is computed before restDuration is
			// validated. With rest first, the stimulus starts at scan restDuration + 1, e.g. rest
			// 3 gives onset 4. A restDuration of -1 with rest first is reported by Phase(int) as a
			// zero-onset error.
			super(restFirst ? restDuration + 1 : 1); // superclass constructor
			this.restFirst = restFirst;
			if (restDuration < 1)
				throw new InvalidArgumentException("invalid rest-period duration (" + restDuration + ")");
			this.restDuration = (float) restDuration;
			if (stimulusDuration < 1)
				throw new InvalidArgumentException("invalid stimulus duration (" + stimulusDuration + ")");
			this.stimulusDuration = (float) stimulusDuration;
		} // RepeatingBlockPhase() constructor

		/**
		 * Constructor for use when tUnits are set to TIME.
		 *
		 * @param restFirst        whether the first period is rest (else the first period is stimulus).
		 * @param restDuration     The duration, >= 1, in seconds, of the rest period.
		 * @param stimulusDuration The duration, >= 1, in seconds, of the stimulus period.
		 * @throws InvalidArgumentException if the rest or stimulus duration is less than one.
		 */
		RepeatingBlockPhase(final boolean restFirst,
							final float restDuration,
							final float stimulusDuration)
						throws InvalidArgumentException
		{
			// When rest comes first the onset is the rest length in seconds, else 0. getDesign
			// measures it within each rest+stimulus cycle, not from the start of the study.
			super(restFirst ? restDuration : 0f); // onset is only non-zero if rest is first

			this.restFirst = restFirst;
			// Durations below one are rejected in seconds as well as in scans.
			if (restDuration < 1f)
				throw new InvalidArgumentException("invalid rest-period duration (" + restDuration + ")");
			this.restDuration = restDuration;
			if (stimulusDuration < 1f)
				throw new InvalidArgumentException("invalid stimulus duration (" + stimulusDuration + ")");
			this.stimulusDuration = stimulusDuration;
		} // RepeatingBlockPhase() constructor

		/**
		 * Gets an Element with all the information describing this Phase.
		 *
		 * @param doc a Document to create the Element with.
		 * @return a Element object with the relevant information about this phase.
		 */
		@Override
		Element getElement(final Document doc)
		{
			// Unlike the other phases, there is no Onset attribute and no Phase wrapper; the onset
			// follows from RestFirst and RestDuration.
			final Element repeatingBlockPhaseElement = doc.createElement("RepeatingBlock");
			repeatingBlockPhaseElement.setAttribute("RestFirst", Boolean.toString(this.restFirst));
			repeatingBlockPhaseElement.setAttribute("RestDuration", LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.restDuration));
			repeatingBlockPhaseElement.setAttribute("StimulusDuration", LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.stimulusDuration));

			return repeatingBlockPhaseElement;
		} // getElement() method

		/**
		 * Returns the rest-stimulus design for this phase.
		 *
		 * @param numTimePoints     The total number of time points in the study (>= 1).
		 * @param timeBetweenImages The time between images, only required if the tUnits is TIME. If specified, must be > 0.
		 * @param tUnits            Whether to use times in scans or seconds.
		 * @param responseFn        The correlate's haemodynamic response function.
		 *                          If this is specified (i.e. non-null) the model returned from this method will be convolved with
		 *                          this HRF upon return. This is done to produce more realistic models.
		 * @return a model of the correlate over the course of the experiment.
		 * @throws InvalidArgumentException if the onset and/or duration are invalid or incompatible with the number of time points.
		 */
		@Override
		float[] getDesign(final Integer numTimePoints,
						  final Float timeBetweenImages,
						  final GLMCorrelates.TUnits tUnits,
						  final float[] responseFn)
						throws InvalidArgumentException
		{
			float[] design = super.getDesign(numTimePoints, timeBetweenImages, tUnits);

			if (tUnits == GLMCorrelates.TUnits.SCAN)
			{
				if (numTimePoints == null)
					throw new InvalidArgumentException("the number of time points has not been set");
				// At least one full rest+stimulus cycle must fit in the study.
				if (numTimePoints < this.restDuration + this.stimulusDuration)
					throw new InvalidArgumentException("invalid number of time points (" + numTimePoints + ") for this block design");

				// fill test vector
				for (int i = 0; i < design.length; i++)
				{
					// This is the position within the current cycle. Example: rest 3, stimulus 2,
					// rest first (onset 4) gives a period of 5, and offsets 3 and 4 are stimulus:
					// 0,0,0,1,1,0,0,0,1,1.
					int offset = i % (int) (this.restDuration + this.stimulusDuration);
					// onset - 1 turns the 1-based onset scan into a 0-based offset in the cycle.
					if (offset >= this.onset - 1f && offset < this.onset - 1f + this.stimulusDuration)
						design[i] = 1f;
				}
			}
			else // timeUnit is TIME
			{
				if (timeBetweenImages == null)
					throw new InvalidArgumentException("time between images has not been set");
				if (timeBetweenImages <= 0f)
					throw new InvalidArgumentException("invalid time between images (" + timeBetweenImages + ")");

				float time = 0f;
				for (int i = 0; i < design.length; i++)
				{
					// Only samples at or after the onset within the cycle are written; earlier
					// ones keep the zero from the base getDesign array.
					if (time >= this.onset)
					{
						// Each edge is a linear ramp one timeBetweenImages wide. Example: stimulus
						// first, stimulus 10 s, rest 8 s, timeBetweenImages 3 s. Times 0, 3 and 6
						// give 1, and 9 gives (10-9)/3 ≈ 0.33. Time 12 gives 0, and 15 falls in
						// the rising ramp and gives (15-15)/3 = 0; time then wraps to 0.
						if (time < this.onset + this.stimulusDuration - timeBetweenImages) // stimulus
							design[i] = 1f;
						else if (time < this.onset + this.stimulusDuration) // falling from stimulus
							design[i] = (this.onset + this.stimulusDuration - time) / timeBetweenImages;
						else if (time < this.onset + this.stimulusDuration + this.restDuration - timeBetweenImages) // rest
							design[i] = 0f;
						else if (time < this.onset + this.stimulusDuration + this.restDuration) // rising to stimulus
							design[i] = (time - (this.onset + this.stimulusDuration + this.restDuration - timeBetweenImages)) / timeBetweenImages;
					}
					// Time is kept relative to the cycle start. When it reaches rest+stimulus, one
					// period is subtracted, so the pattern repeats every rest+stimulus seconds.
					time = time + timeBetweenImages;

					// increment time, but modulo the total rest-stimulus time
					if (time >= this.restDuration + this.stimulusDuration)
						time = time - (this.restDuration + this.stimulusDuration);
				}
			}

			// convolve with the responseFn
			if (responseFn != null)
			{
				// This is a causal convolution cut to the study length. Each sample spreads
				// forward over responseFn, and anything past the last time point is dropped.
				// Example: design 0,1,0 with responseFn 0.5,0.25 gives 0,0.5,0.25.
				float[] convolvedTest = new float[numTimePoints];
				for (int i = 0; i < design.length; i++)
					for (int offset = 0; offset < responseFn.length; offset++)
						if (i + offset < design.length)
							convolvedTest[i + offset] += design[i] * responseFn[offset];
				design = convolvedTest;
			}

			return design;

		} // getDesign() method

		/**
		 * The panel for displaying a RepeatingBlockPhase within a Correlate panel.
		 */
		static class RepeatingBlockPanel extends Panel
		{
			private static final String restFirstKey = "restFirst";
			private static final boolean defaultRestFirst = true;
			private final JRadioButton restFirstRadio = new JRadioButton("First period is rest");
			private final JRadioButton stimulusFirstRadio = new JRadioButton("First period is stimulus");
			private JLabel restUnitLabel = new JLabel("");
			private JLabel stimulusUnitLabel = new JLabel("");
			private final JLabel restDurationLabel = new JLabel("Rest duration");
			private final JLabel stimulusDurationLabel = new JLabel("stimulus duration");
			private final JTextField restDurationField = new JTextField(4);
			private final JTextField stimulusDurationField = new JTextField(4);
			/**
			 * String used to store and retrieve user preferences.
			 */
			private final String prefNodeName;

			/**
			 * Constructor used to display a panel to enter a new repeating block phase.
			 * <b>N.B.</b> must call super(tUnits);
			 *
			 * @param tUnits       the units of the times.
			 * @param prefNodeName the user preferences node name, under root.
			 */
			RepeatingBlockPanel(final GLMCorrelates.TUnits tUnits,
								final String prefNodeName)
			{
				// call superclass constructor
				super(tUnits);

				this.restFirstRadio.setToolTipText("Select if a rest period comes first");
				this.stimulusFirstRadio.setToolTipText("Select if a period of stimulus comes first");

				this.prefNodeName = prefNodeName;
				// The node is looked up under the user root, so each prefNodeName keeps its own
				// rest-first setting.
				final Preferences prefs = Preferences.userRoot().node(this.prefNodeName);
				// This local shadows the static default; the qualified name reads the static one,
				// used when nothing is stored yet.
				boolean defaultRestFirst = prefs.getBoolean(restFirstKey, RepeatingBlockPhase.RepeatingBlockPanel.defaultRestFirst);

				// set up layout
				ButtonGroup restFirstButtonGroup = new ButtonGroup();
				restFirstButtonGroup.add(this.restFirstRadio);
				restFirstButtonGroup.add(this.stimulusFirstRadio);
				if (defaultRestFirst)
					this.restFirstRadio.setSelected(true);
				else
					this.stimulusFirstRadio.setSelected(true);
				JPanel restFirstPanel = new JPanel();
				restFirstPanel.setLayout(new GridBagLayout());
				GridBagConstrainer.constrain(restFirstPanel,
						this.restFirstRadio,
						0,
						0,
						1,
						1,
						GridBagConstraints.NONE,
						GridBagConstraints.WEST,
						0.0, 0.0,
						0, 0, 0, 5);
				GridBagConstrainer.constrain(restFirstPanel,
						this.stimulusFirstRadio,
						1,
						0,
						1,
						1,
						GridBagConstraints.NONE,
						GridBagConstraints.WEST,
						0.0, 0.0,
						0, 0, 0, 0);
				GridBagConstrainer.constrain(restFirstPanel,
						new JPanel(), // spacer
						2,
						0,
						1,
						1,
						GridBagConstraints.HORIZONTAL,
						GridBagConstraints.WEST,
						1.0, 0.0,
						0, 0, 0, 0);
				JPanel durationsPanel = new JPanel();
				durationsPanel.setLayout(new GridBagLayout());
				GridBagConstrainer.constrain(durationsPanel,
						this.restDurationLabel,
						GridBagConstraints.RELATIVE,
						0,
						1,
						1,
						GridBagConstraints.NONE,
						GridBagConstraints.CENTER,
						0.0, 0.0,
						0, 20, 0, 2);
				GridBagConstrainer.constrain(durationsPanel,
						this.restDurationField,
						GridBagConstraints.RELATIVE,
						0,
						1,
						1,
						GridBagConstraints.HORIZONTAL,
						GridBagConstraints.CENTER,
						1.0, 0.0,
						0, 0, 0, 2);
				GridBagConstrainer.constrain(durationsPanel,
						this.restUnitLabel,
						GridBagConstraints.RELATIVE,
						0,
						1,
						1,
						GridBagConstraints.NONE,
						GridBagConstraints.CENTER,
						0.0, 0.0,
						0, 0, 0, 0);
				GridBagConstrainer.constrain(durationsPanel,
						this.stimulusDurationLabel,
						GridBagConstraints.RELATIVE,
						0,
						1,
						1,
						GridBagConstraints.NONE,
						GridBagConstraints.CENTER,
						0.0, 0.0,
						0, 20, 0, 2);
				GridBagConstrainer.constrain(durationsPanel,
						this.stimulusDurationField,
						GridBagConstraints.RELATIVE,
						0,
						1,
						1,
						GridBagConstraints.HORIZONTAL,
						GridBagConstraints.CENTER,
						1.0, 0.0,
						0, 0, 0, 2);
				GridBagConstrainer.constrain(durationsPanel,
						this.stimulusUnitLabel,
						GridBagConstraints.RELATIVE,
						0,
						1,
						1,
						GridBagConstraints.NONE,
						GridBagConstraints.CENTER,
						0.0, 0.0,
						0, 0, 0, 0);
				GridBagConstrainer.constrain(this.phaseSpecPanel,
						restFirstPanel,
						0,
						0,
						1,
						1,
						GridBagConstraints.HORIZONTAL,
						GridBagConstraints.CENTER,
						1.0, 0.0,
						0, 0, 0, 0);
				GridBagConstrainer.constrain(this.phaseSpecPanel,
						durationsPanel,
						0,
						GridBagConstraints.RELATIVE,
						1,
						1,
						GridBagConstraints.BOTH,
						GridBagConstraints.CENTER,
						1.0, 1.0,
						0, 0, 0, 0);

				switch (tUnits)
				{
					case SCAN:
						this.restUnitLabel.setText("scans");
						this.restDurationField.setToolTipText("<html>Enter the duration (number of scans) of the rest period");
						this.stimulusUnitLabel.setText("scans");
						this.stimulusDurationField.setToolTipText("<html>Enter the duration (number of scans) of " +
								"the stimulus period");
						break;
					case TIME:
						this.restUnitLabel.setText("seconds");
						this.restDurationField.setToolTipText("<html>Enter the duration (in seconds) for the rest period");
						this.stimulusUnitLabel.setText("seconds");
						this.stimulusDurationField.setToolTipText("<html>Enter the duration (in seconds) for " +
								"the stimulus period");
						break;
					default:
						throw new InternalError("unknown tUnits: " + tUnits);
				}
			}

			/**
			 * Produces the RepeatingBlockPhase corresponding to this panel.
			 *
			 */
			@Override
			RepeatingBlockPhase getPhase()
							throws InvalidArgumentException
			{
				final boolean restFirst = this.restFirstRadio.isSelected();
				final String restStr = this.restDurationField.getText();
				final String stimulusStr = this.stimulusDurationField.getText();
				final Preferences prefs = Preferences.userRoot().node(this.prefNodeName);

				switch (this.tUnits)
				{
					case SCAN:
						if (restStr == null || restStr.trim().isEmpty())
							throw new InvalidArgumentException("please enter the rest period duration");
						final int restScans;
						try
						{
							restScans = Integer.parseInt(restStr);
						}
						catch (NumberFormatException e)
						{
							throw new InvalidArgumentException("please enter an integer duration for the rest period");
						}

						if (stimulusStr == null || stimulusStr.trim().isEmpty())
							throw new InvalidArgumentException("please enter the stimulus period duration");
						final int stimulusScans;
						try
						{
							stimulusScans = Integer.parseInt(stimulusStr);
						}
						catch (NumberFormatException e)
						{
							throw new InvalidArgumentException("please enter an integer duration for the stimulus period");
						}

						// The rest-first choice is saved before the constructor validates the
						// durations. It is stored even if the phase is then rejected, e.g. for a
						// duration of 0.
						prefs.putBoolean(restFirstKey, restFirst);
						return new RepeatingBlockPhase(restScans, stimulusScans, restFirst);

					case TIME:
						if (restStr == null || restStr.trim().isEmpty())
							throw new InvalidArgumentException("please enter the rest period duration (in seconds)");
						float restSecs;
						try
						{
							restSecs = (new Float(restStr)).floatValue();
						}
						catch (NumberFormatException e)
						{
							throw new InvalidArgumentException("please enter the rest period duration (in seconds)");
						}

						if (stimulusStr == null || stimulusStr.trim().isEmpty())
							throw new InvalidArgumentException("please enter the stimulus period duration (in seconds)");
						float stimulusSecs;
						try
						{
							stimulusSecs = (new Float(stimulusStr)).floatValue();
						}
						catch (NumberFormatException e)
						{
							throw new InvalidArgumentException("please enter the stimulus period duration (in seconds)");
						}

						// As in the scan case, the preference is written before the durations are
						// validated.
						prefs.putBoolean(restFirstKey, restFirst);
						return new RepeatingBlockPhase(restFirst, restSecs, stimulusSecs);
					default:
						throw new InternalError("unknown TUnits: " + this.tUnits);
				}
			} // getPhase()

			/**
			 * Set the panel GUI components to the default settings of the supplied RepeatingBlockPhase.
			 *
			 * @param phase the RepeatingBlockPhase to use the default settings from.
			 */
			@Override
			void setPhase(final Phase phase)
			{
				// deal with default settings in the superclass first
				super.setOnset(phase);

				// now deal with the subclass specifics
				RepeatingBlockPhase repeatingBlockPhase = (RepeatingBlockPhase) phase;
				// The cast above throws ClassCastException for any other Phase type.
				if (repeatingBlockPhase.restFirst)
					this.restFirstRadio.setSelected(true);
				else
					this.stimulusFirstRadio.setSelected(true);
				switch (this.tUnits)
				{
					case SCAN:
						this.restDurationField.setText(Integer.toString((int) repeatingBlockPhase.restDuration));
						this.stimulusDurationField.setText(Integer.toString((int) repeatingBlockPhase.stimulusDuration));
						break;
					case TIME:
						this.restDurationField.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(repeatingBlockPhase.restDuration));
						this.stimulusDurationField.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(repeatingBlockPhase.stimulusDuration));
						break;
					default:
						throw new InternalError("unknown TUnits: " + this.tUnits);
				}
			} // setPhase() instance method

		} // RepeatingBlockPhase.RepeatingBlockPanel class

	} // RepeatingBlockPhase class


	/**
	 * Encapsulates information about a block phase.
	 * Block phase has constant value AFTER onset, and until duration is up.
	 */
	static class BlockPhase extends Phase
	{
		/**
		 * The duration of the phase (in scans or seconds).
		 */
		private final float duration;

		/**
		 * Constructor for use when tUnits are set to SCANS.
		 * A phase of duration 1 is one that starts at the specified scan, and lasts just that one scan.
		 *
		 * @param onset    The scan, >= 1, at which the block phase starts.
		 * @param duration The duration, >=1, in scans, of the phase.
		 * @throws InvalidArgumentException if the onset or duration are inappropriate.
		 */
		BlockPhase(final int onset,
				   final int duration)
						throws InvalidArgumentException
		{
			super(onset); // superclass constructor

			if (duration < 1)
				throw new InvalidArgumentException("invalid correlate duration (" + duration + ")");
			this.duration = (float) duration;
		} // BlockPhase() constructor

		/**
		 * General constructor.
		 *
		 * @param onset    The time (>= 0), in seconds, to the onset of the phase.
		 * @param duration The duration, > 0, in seconds, of the phase.
		 * @throws InvalidArgumentException if the onset or duration are inappropriate.
		 */
		BlockPhase(final float onset,
				   final float duration)
						throws InvalidArgumentException
		{
			super(onset); // superclass constructor

			// In seconds any positive duration is allowed, unlike the one-scan minimum in the scan
			// constructor.
			if (duration <= 0f)
				throw new InvalidArgumentException("invalid correlate duration (" + duration + ")");
			this.duration = duration;
		} // BlockPhase() constructor

		/**
		 * Gets an Element with all the information describing this Phase.
		 *
		 * @param doc a Document to create the Element with.
		 * @return a Element object with the relevant information about this phase.
		 */
		@Override
		Element getElement(final Document doc)
		{
			// Callers get the Phase wrapper, with the BlockPhase element as its only child.
			final Element phase = doc.createElement("Phase");
			final Element blockPhase = doc.createElement("BlockPhase");
			phase.appendChild(blockPhase);
			blockPhase.setAttribute("Onset", LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.onset));
			blockPhase.setAttribute("Duration", LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.duration));

			return phase;
		} // getElement() method

		/**
		 * Returns the block design for this phase.
		 *
		 * @param numTimePoints     The total number of time points in the study (>= 1).
		 * @param timeBetweenImages The time between images, only required if the tUnits is TIME. If specified, must be > 0.
		 * @param tUnits            Whether to use times in scans or seconds.
		 * @param responseFn        The correlate's haemodynamic response function.
		 *                          If this is specified (i.e. non-null) the model returned from this method will be convolved with
		 *                          this HRF upon return. This is done to produce more realistic models.
		 * @return a model of the correlate over the course of the experiment.
		 * @throws InvalidArgumentException if the onset and/or duration are invalid or incompatible with the number of time points.
		 */
		@Override
		float[] getDesign(final Integer numTimePoints,
						  final Float timeBetweenImages,
						  final GLMCorrelates.TUnits tUnits,
						  final float[] responseFn)
						throws InvalidArgumentException
		{
			float[] design = super.getDesign(numTimePoints, timeBetweenImages, tUnits);

			if (tUnits == GLMCorrelates.TUnits.SCAN)
			{
				if (numTimePoints < 1)
					throw new InvalidArgumentException("invalid number of time points (" + numTimePoints + ")");
				if (this.onset > numTimePoints)
					throw new InvalidArgumentException("invalid scan number for correlate onset (" + this.onset + ")");
				// The last scan covered is onset + duration - 1, e.g. onset 3 and duration 4 end
				// at scan 6, which must not exceed numTimePoints.
				if (this.onset + this.duration - 1f > numTimePoints)
					throw new InvalidArgumentException("invalid scan number for correlate termination (" +
							(this.onset + this.duration - 1f) + ")");

				// fill test vector
				for (int i = 0; i < design.length; i++)
				{
					// Scan onsets are 1-based and indices 0-based. Onset 3, duration 2 marks
					// indices 2 and 3 (scans 3 and 4). Math.round brings the float bounds to whole
					// indices.
					if (i >= Math.round(this.onset - 1f) && i < Math.round(this.onset + this.duration - 1f)) // onset to terminate
						design[i] = 1f;
				}
			}
			else // timeUnit is TIME
			{
				if (timeBetweenImages == null)
					throw new InvalidArgumentException("time between images has not been set");
				if (timeBetweenImages <= 0f)
					throw new InvalidArgumentException("invalid time between images (" + timeBetweenImages + ")");

				float time = 0f;
				for (int i = 0; i < design.length; i++)
				{
					// Samples before the onset keep the zero from the base getDesign array.
					// Falling edge example: onset 5 s, duration 10 s, timeBetweenImages 2 s. Times
					// 6 to 12 give 1, 14 gives (15-14)/2 = 0.5, and 16 onward gives 0.
					if (time >= this.onset)
					{
						if (time < this.onset - timeBetweenImages) // before block
							design[i] = 0f;
						else if (time < this.onset) // rising to block
							design[i] = (time - this.onset - timeBetweenImages) / timeBetweenImages;
						else if (time < this.onset + this.duration - timeBetweenImages) // block
							design[i] = 1f;
						else if (time < this.onset + this.duration) // falling from block
							design[i] = (this.onset + this.duration - time) / timeBetweenImages;
						else  // after block
							design[i] = 0f;

					}
					// Unlike the repeating block, time is never wrapped, so there is one block per
					// study.
					time = time + timeBetweenImages;
				}
			}

			// convolve with the responseFn
			if (responseFn != null)
			{
				// Same truncated forward convolution as the repeating block: output length is
				// numTimePoints, tail dropped.
				float[] convolvedTest = new float[numTimePoints];
				for (int i = 0; i < design.length; i++)
					for (int offset = 0; offset < responseFn.length; offset++)
						if (i + offset < design.length)
							convolvedTest[i + offset] += design[i] * responseFn[offset];
				design = convolvedTest;
			}

			return design;

		} // getDesign() method


		/**
		 * The panel for displaying a BlockPhase within a Correlate panel.
		 */
		static class BlockPhasePanel extends Panel
		{
			private JLabel unitLabel = new JLabel("");
			private final JLabel durationLabel = new JLabel("duration");
			private final JTextField durationField = new JTextField(4);

			/**
			 * Constructor used to display a panel to enter a new block phase.
			 *
			 * @param correlatePanel the correlate panel that this phase panel is part of.
			 * @param tUnits         the units of the times.
			 * @param phaseNumber    the phase number, used to label error messages.
			 */
			BlockPhasePanel(final Correlate.Panel correlatePanel,
							final GLMCorrelates.TUnits tUnits,
							final int phaseNumber)
			{
				super(correlatePanel, tUnits, phaseNumber);

				// set up layout in the superclass
				GridBagConstrainer.constrain(this.phaseSpecPanel,
						this.durationLabel,
						GridBagConstraints.RELATIVE,
						0,
						1,
						1,
						GridBagConstraints.NONE,
						GridBagConstraints.CENTER,
						0.0, 0.0,
						0, 20, 0, 2);
				GridBagConstrainer.constrain(this.phaseSpecPanel,
						this.durationField,
						GridBagConstraints.RELATIVE,
						0,
						1,
						1,
						GridBagConstraints.HORIZONTAL,
						GridBagConstraints.CENTER,
						1.0, 0.0,
						0, 0, 0, 2);
				GridBagConstrainer.constrain(this.phaseSpecPanel,
						this.unitLabel,
						GridBagConstraints.RELATIVE,
						0,
						1,
						1,
						GridBagConstraints.NONE,
						GridBagConstraints.CENTER,
						0.0, 0.0,
						0, 0, 0, 0);

				switch (tUnits)
				{
					case SCAN:
						this.unitLabel.setText("scans");
						this.durationField.setToolTipText("<html>Enter the duration (number of scans) of this phase");
						break;
					case TIME:
						this.unitLabel.setText("seconds");
						this.durationField.setToolTipText("<html>Enter the duration (in seconds) for this phase");
						break;
					default:
						throw new InternalError("unknown tUnits: " + tUnits);
				}
			} // BlockPhasePanel constructor


			/**
			 * Checks that the onset and duration are compatible.
			 *
			 * @return A Phase corresponding to the panel settings.
			 * @throws InvalidArgumentException if the panel settings are invalid.
			 */
			@Override
			BlockPhase getPhase()
							throws InvalidArgumentException
			{
				// The onset is read first, so an onset error is reported before any duration
				// error.
				float onset = super.getOnset();
				String durationStr = this.durationField.getText();
				switch (tUnits)
				{
					case SCAN:
						if (durationStr == null || durationStr.trim().isEmpty())
							throw new InvalidArgumentException("please enter the integer phase duration for phase "
									+ (this.phaseNumber + 1));
						try
						{
							// onset holds a whole scan number here. Rounding it selects
							// BlockPhase(int, int), which checks scan onset and duration.
							return new BlockPhase(Math.round(onset), Integer.parseInt(durationStr));
						}
						catch (NumberFormatException e)
						{
							throw new InvalidArgumentException("please enter an integer duration for phase " +
									(this.phaseNumber + 1));
						}

					case TIME:
						if (durationStr == null || durationStr.trim().isEmpty())
							throw new InvalidArgumentException("please enter the phase duration (in seconds) for phase "
									+ (this.phaseNumber + 1));
						try
						{
							return new BlockPhase(onset, (new Float(durationStr)).floatValue());
						}
						catch (NumberFormatException e)
						{
							throw new InvalidArgumentException("please enter a duration (in seconds) for phase " +
									(this.phaseNumber + 1));
						}

					default:
						throw new InternalError("unknown TUnits: " + this.tUnits);
				}
			} // getPhase() method

			/**
			 * Set the panel GUI components to the default settings of the supplied BlockPhase.
			 *
			 * @param phase the BlockPhase to use the default settings from.
			 */
			@Override
			void setPhase(final Phase phase)
			{
				// deal with default settings in the superclass first
				super.setOnset(phase);

				// now deal with the subclass specifics
				BlockPhase blockPhase = (BlockPhase) phase;
				switch (tUnits)
				{
					case SCAN:
						this.durationField.setText(Integer.toString((int) blockPhase.duration));
						break;
					case TIME:
						this.durationField.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(blockPhase.duration));
						break;
					default:
						throw new InternalError("unknown TUnits: " + this.tUnits);
				}
			} // setPhase() instance method

		} // BlockPhase.BlockPhasePanel class

	} // BlockPhase class


	/**
	 * Encapsulates information about a phase that uses a formula.
	 */
	static class FunctionPhase extends Phase
	{
		/**
		 * The parsed formula for the phase.
		 */
		final private Expression formula;

		/**
		 * The (automatic) time variable, for use in the formula.
		 */
		final private Variable timeVariable;

		/**
		 * Constructor.
		 *
		 * @param onset   The onset (>= 0) of the phase, in scans or seconds.
		 * @param formula the formula, as a string.
		 * @throws InvalidArgumentException if the formula is inappropriate.
		 */
		FunctionPhase(final float onset,
					  final String formula)
						throws InvalidArgumentException
		{
			super(onset); // superclass constructor

			// get the parser
			final Parser parser = new Parser();

			// set up a dummy variable which will be used for time values of the formula
			final List dummyVars = new LinkedList();
			// Formulas refer to time by the name "t"; the starting value is replaced in getDesign
			// before any evaluation.
			final Variable tVariable = new Variable("t", 0.0);
			dummyVars.add(tVariable);
			parser.setVariables(dummyVars);

			// parse the formula
			try
			{
				this.formula = parser.parse(formula);
			}
			catch (ParseException p)
			{
				// The parser's message is passed on so the user sees why the formula was rejected.
				throw new InvalidArgumentException("invalid formula \"" + formula + "\": " + p.getMessage());
			}
			// The same Variable handed to the parser is kept, because getDesign drives the parsed
			// formula by changing its value.
			this.timeVariable = tVariable;
		} // FunctionPhase() constructor

		/**
		 * Gets an Element with all the information describing this Phase.
		 *
		 * @param doc a Document to create the Element with.
		 * @return a Element object with the relevant information about this phase.
		 */
		@Override
		Element getElement(final Document doc)
		{
			// Same wrapping as BlockPhase: a Phase element holding a FunctionPhase child.
			final Element phase = doc.createElement("Phase");
			final Element functionPhase = doc.createElement("FunctionPhase");
			phase.appendChild(functionPhase);
			functionPhase.setAttribute("Onset", LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.onset));
			functionPhase.setAttribute("Formula", this.formula.toString());

			return phase;
		} // getElement() method

		/**
		 * Returns the appropriate time course for this phase.
		 *
		 * @param numTimePoints     The total number of time points in the study (>= 1).
		 * @param timeBetweenImages The time between images, only required if the tUnits is TIME. If specified, must be > 0.
		 * @param tUnits            Whether to use times in scans or seconds.
		 * @param responseFn        The correlate's haemodynamic response function.
		 *                          If this is specified (i.e. non-null) the model returned from this method will be convolved with
		 *                          this HRF upon return. This is done to produce more realistic models.
		 * @return a model of the correlate over the course of the experiment.
		 * @throws InvalidArgumentException if the onset and/or duration are invalid or incompatible with the number of time points.
		 */
		@Override
		float[] getDesign(final Integer numTimePoints,
						  final Float timeBetweenImages,
						  final GLMCorrelates.TUnits tUnits,
						  final float[] responseFn)
						throws InvalidArgumentException
		{
			float[] design = super.getDesign(numTimePoints, timeBetweenImages, tUnits);

			if (tUnits == GLMCorrelates.TUnits.SCAN)
			{
				for (int i = 0; i < design.length; i++)
				{
					// Index i is scan i+1, and t reaches zero at index onset - 1. Example: onset 3
					// gives t=0 at index 2 and t=1 at index 3; earlier indices are 0.
					float time = i - this.onset + 1f;
					if (time >= 0f)
					{
						// timeVariable is state shared by every call on this instance. It is set
						// before each evaluate, so concurrent getDesign calls on one FunctionPhase
						// would interfere.
						this.timeVariable.setValue(time);
						design[i] = (float) this.formula.evaluate();
					}
					else
						design[i] = 0f;
				}
			}
			else // timeUnit is TIME
			{
				// fill test vector
				for (int i = 0; i < design.length; i++)
				{
					// Example: timeBetweenImages 2 s and onset 3 s give negative times at indices
					// 0 and 1, which stay 0. Index 2 evaluates the formula at t=1.
					float time = i * timeBetweenImages - this.onset;
					if (time >= 0f)
					{
						this.timeVariable.setValue(time);
						design[i] = (float) this.formula.evaluate();
					}
					else
						design[i] = 0f;
				}
			}

			// convolve with the responseFn
			if (responseFn != null)
			{
				// Same truncated forward convolution as the other phases.
				float[] convolvedTest = new float[numTimePoints];
				for (int i = 0; i < design.length; i++)
					for (int offset = 0; offset < responseFn.length; offset++)
						if (i + offset < design.length)
							convolvedTest[i + offset] += design[i] * responseFn[offset];
				design = convolvedTest;
			}

			return design;
		} // getDesign() method

		/**
		 * The panel for displaying a FunctionPhase within a Correlate panel.
		 */
		static class FunctionPhasePanel extends Panel
		{
			private final JLabel formulaLabel = new JLabel("formula");
			private final JTextField formulaField = new JTextField(10);

			/**
			 * Constructor used to display a panel to enter a new function phase.
			 *
			 * @param correlatePanel the correlate panel that this phase panel is part of.
			 * @param tUnits         the units of the times.
			 * @param phaseNumber    the phase number, used to label error messages.
			 */
			FunctionPhasePanel(final Correlate.Panel correlatePanel,
							   final GLMCorrelates.TUnits tUnits,
							   final int phaseNumber)
			{
				super(correlatePanel, tUnits, phaseNumber);

				// set up layout in the superclass
				GridBagConstrainer.constrain(this.phaseSpecPanel,
						this.formulaLabel,
						GridBagConstraints.RELATIVE,
						0,
						1,
						1,
						GridBagConstraints.NONE,
						GridBagConstraints.CENTER,
						0.0, 0.0,
						0, 20, 0, 4);
				GridBagConstrainer.constrain(this.phaseSpecPanel,
						this.formulaField,
						GridBagConstraints.RELATIVE,
						0,
						1,
						1,
						GridBagConstraints.HORIZONTAL,
						GridBagConstraints.CENTER,
						1.0, 0.0,
						0, 0, 0, 2);
				GridBagConstrainer.constrain(this.phaseSpecPanel,
						new JPanel(), // spacer
						GridBagConstraints.RELATIVE,
						0,
						1,
						1,
						GridBagConstraints.NONE,
						GridBagConstraints.CENTER,
						0.0, 0.0,
						0, 0, 0, 0);

				switch (tUnits)
				{
					// Formula entry is the same for both units; only getDesign treats the onset
					// differently.
					case SCAN: // fall through
					case TIME:
						this.formulaField.setToolTipText("<html>Enter the formula of this phase");
						break;
					default:
						throw new InternalError("unknown tUnits: " + tUnits);
				}
			} // FunctionPhasePanel constructor

			/**
			 * Produces the FunctionPhase corresponding to this panel.
			 *
			 * @return the FunctionPhase.
			 * @throws InvalidArgumentException if the panel's contents were not set.
			 */
			@Override
			FunctionPhase getPhase()
							throws InvalidArgumentException
			{
				String formulaStr = this.formulaField.getText();
				// The onset is read before the formula is checked, so an onset error takes
				// precedence over a blank formula.
				float onset = super.getOnset();
				// Only blank input is rejected here; syntax errors come from the FunctionPhase
				// constructor.
				if (formulaStr != null && !formulaStr.trim().isEmpty())
					return new FunctionPhase(onset, formulaStr);
				else
					throw new InvalidArgumentException("please enter the generating formula for phase " +
							(this.phaseNumber + 1));

			} // getPhase()

			/**
			 * Set the panel GUI components to the default settings of the supplied FunctionPhase.
			 *
			 * @param phase the FunctionPhase to use the default settings from.
			 */
			@Override
			void setPhase(final Phase phase)
			{
				// deal with default settings in the superclass first
				super.setOnset(phase);

				// now deal with the subclass specifics
				FunctionPhase functionPhase = (FunctionPhase) phase;
				this.formulaField.setText(functionPhase.formula.toString());
			} // setPhase() instance method

		} // FunctionPhase.FunctionPhasePanel class

	} // FunctionPhase class

} // Phase class
