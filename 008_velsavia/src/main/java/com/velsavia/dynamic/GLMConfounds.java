/*
 * Holds the confound choice, builds its design-matrix columns, and moves it to and from XML and
 * the panel. The Element constructor and getConfoundsElement read and write the same Confounds
 * element. The cycle count is stored as an attribute, and an empty child element named by
 * GLMSpec.LINEAR_DRIFT_ELEMENT_NAME marks the drift. Panel keeps the choice in user preferences
 * under prefsNode and tells its listeners whenever either control changes.
 */
package com.velsavia.dynamic;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The confounds of a GLM: the regressors of no interest. They are always a constant (the mean
 * signal), optionally a linear drift, and nCycles slow oscillations: a cosine and a sine making k
 * whole cycles over the fitted time points, for k = 1 to nCycles.
 */
class GLMConfounds
{
	private static final String LINEAR_DRIFT_KEY = "linearDrift";
	private static final String N_CYCLES_KEY = "nCycles";

	private final boolean linearDrift;
	private final int nCycles;

	GLMConfounds(final boolean linearDrift, final int nCycles)
	{
		this.linearDrift = linearDrift;
		this.nCycles = nCycles;
	}

	/**
	 * Reads the confounds from a Confounds element.
	 *
	 * @throws IOException if the number of cycles is missing or invalid.
	 */
	GLMConfounds(final Element element)
		throws IOException
	{
		// Any such element anywhere below this one turns the drift on, since getElementsByTagName
		// searches all descendants.
		this.linearDrift = element.getElementsByTagName(GLMSpec.LINEAR_DRIFT_ELEMENT_NAME).getLength() > 0;
		// A missing attribute reads as an empty string, which fails to parse and so ends as an
		// IOException, like any other non-number.
		final String nCyclesText = element.getAttribute(GLMSpec.N_CYCLES_ATTRIBUTE_NAME);
		try
		{
			this.nCycles = Integer.parseInt(nCyclesText.trim());
		}
		catch (NumberFormatException e)
		{
			throw new IOException("malformed number of confound cycles: " + nCyclesText);
		}
		// Zero is allowed and leaves just the constant, plus the drift column if chosen.
		if (this.nCycles < 0)
			throw new IOException("invalid number of confound cycles: " + this.nCycles);
	}

	/**
	 * Returns the confounds' design matrix, one row per time point after the steady states.
	 */
	float[][] getDesignMatrix(final int nTimePoints, final int nSteadyStates)
	{
		// The steady states are left out, so the first row belongs to time point nSteadyStates. A
		// zero or negative n gives a matrix with no rows.
		final int n = nTimePoints - nSteadyStates;
		// With the drift and 2 cycles this is 1 + 1 + 4 = 6 columns: the constant, the drift, then
		// a cosine and a sine for each k.
		final int nColumns = 1 + (this.linearDrift ? 1 : 0) + 2 * this.nCycles;
		final float[][] matrix = new float[Math.max(n, 0)][nColumns];
		for (int i = 0; i < n; i++)
		{
			int column = 0;
			matrix[i][column++] = 1.0f;
			if (this.linearDrift)
				matrix[i][column++] = (float) ((i - 0.5 * (n - 1)) / n);
			for (int k = 1; k <= this.nCycles; k++)
			{
				// The angle 2πki/n completes k cycles over the n rows; for n = 4 and k = 1 the
				// cosine runs 1, about 0, -1, about 0.
				matrix[i][column++] = (float) Math.cos(2.0 * Math.PI * k * i / n);
				matrix[i][column++] = (float) Math.sin(2.0 * Math.PI * k * i / n);
			}
		}
		return matrix;
	}

	Element getConfoundsElement(final Document doc)
	{
		final Element element = doc.createElement(GLMSpec.CONFOUNDS_ELEMENT_NAME);
		// The attribute is written even when it is zero, because the reading constructor requires
		// it.
		element.setAttribute(GLMSpec.N_CYCLES_ATTRIBUTE_NAME, Integer.toString(this.nCycles));
		if (this.linearDrift)
			element.appendChild(doc.createElement(GLMSpec.LINEAR_DRIFT_ELEMENT_NAME));
		return element;
	}

	/**
	 * Panel to choose the confounds; the choice is kept in the preferences.
	 */
	static class Panel extends JPanel
	{
		private final JCheckBox linearDriftBox = new JCheckBox("Linear drift");
		/**
		 * The panel allows at most 20 cycles, while the XML reader only rejects negative counts.
		 */
		private final JSpinner nCyclesSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 20, 1));
		private final List<ActionListener> actionListeners = new LinkedList<ActionListener>();
		private final String prefsNode;

		Panel(final AbstractDynamicFrame parentFrame, final String prefsNode)
		{
			this.prefsNode = prefsNode;
			final Preferences prefs = Preferences.userRoot().node(prefsNode);
			// When nothing is stored yet, the drift is on and there are no cycles.
			this.linearDriftBox.setSelected(prefs.getBoolean(LINEAR_DRIFT_KEY, true));
			this.linearDriftBox.setToolTipText("Select to model a linear drift of the signal");
			this.nCyclesSpinner.setValue(prefs.getInt(N_CYCLES_KEY, 0));
			this.nCyclesSpinner.setToolTipText("The number of slow oscillation cycles over the series to model");
			this.linearDriftBox.addActionListener(e -> this.changed(parentFrame));
			this.nCyclesSpinner.addChangeListener(e -> this.changed(parentFrame));

			this.setLayout(new GridBagLayout());
			GridBagConstrainer.constrain(this, this.linearDriftBox, 0, 0, 2, 1, GridBagConstraints.NONE,
				GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(this, new JLabel("Oscillation cycles:"), 0, 1, 1, 1, GridBagConstraints.NONE,
				GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 5);
			GridBagConstrainer.constrain(this, this.nCyclesSpinner, 1, 1, 1, 1, GridBagConstraints.NONE,
				GridBagConstraints.WEST, 1.0, 1.0, 0, 0, 0, 0);
		}

		/**
		 * Runs on every change of either control. It saves both settings, shows them in the
		 * frame's status line and passes an event to each registered listener.
		 */
		private void changed(final AbstractDynamicFrame parentFrame)
		{
			final Preferences prefs = Preferences.userRoot().node(this.prefsNode);
			prefs.putBoolean(LINEAR_DRIFT_KEY, this.linearDriftBox.isSelected());
			prefs.putInt(N_CYCLES_KEY, (Integer) this.nCyclesSpinner.getValue());
			parentFrame.showStatus("confounds: constant" + (this.linearDriftBox.isSelected() ? ", linear drift" : "")
				+ ", " + this.nCyclesSpinner.getValue() + " cycle(s)");
			for (final ActionListener listener : this.actionListeners)
				listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ConfoundsChanged"));
		}

		void addActionListener(final ActionListener listener)
		{
			this.actionListeners.add(listener);
		}

		GLMConfounds getConfounds()
			throws InvalidArgumentException
		{
			return new GLMConfounds(this.linearDriftBox.isSelected(), (Integer) this.nCyclesSpinner.getValue());
		}

		void setConfounds(final GLMConfounds confounds)
		{
			this.linearDriftBox.setSelected(confounds.linearDrift);
			// A new spinner value fires the spinner's change listener, which runs changed, saving
			// both settings and notifying listeners. The checkbox's setSelected fires no action
			// event.
			this.nCyclesSpinner.setValue(confounds.nCycles);
		}
	} // GLMConfounds.Panel class
} // GLMConfounds class
