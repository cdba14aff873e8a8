/*
 * Turns typed text into contrast vectors and back. The number of weights is checked only after
 * setCorrelates has been called; until then any count is accepted. getContrastVectors parses every
 * non-blank line and saves the text to the preferences only when all lines are valid.
 * setContrastVectors writes the vectors back in the same line format.
 */
package com.velsavia.dynamic;

import com.velsavia.util.FloatListParser;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Panel to enter the contrast vectors, one a line as "name: weight, weight, ...", with one weight
 * per correlate in the order the correlates are listed. The text is kept in the preferences.
 */
class GLMContrastVectorsPanel extends JPanel
{
	private static final String CONTRASTS_KEY = "contrastVectors";

	private final JTextArea contrastsArea = new JTextArea(6, 30);
	private final JLabel correlatesLabel = new JLabel();
	private final String prefsNode;
	/**
	 * Stays -1 until setCorrelates runs, and while it does, the number of weights per line is not
	 * checked.
	 */
	private int nCorrelates = -1;

	GLMContrastVectorsPanel(final String prefsNode)
	{
		this.prefsNode = prefsNode;
		this.contrastsArea.setText(Preferences.userRoot().node(prefsNode).get(CONTRASTS_KEY, ""));
		this.contrastsArea.setToolTipText("<html>One contrast a line, as <i>name</i>: <i>weight</i>, <i>weight</i>, ...<br>"
			+ "with one weight per correlate");
		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this, this.correlatesLabel, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST, 1.0, 0.0, 2, 2, 2, 2);
		GridBagConstrainer.constrain(this, new JScrollPane(this.contrastsArea), 0, 1, 1, 1, GridBagConstraints.BOTH,
			GridBagConstraints.WEST, 1.0, 1.0, 0, 0, 0, 0);
	}

	/**
	 * Shows the correlates that the weights apply to.
	 */
	void setCorrelates(final GLMCorrelates correlates)
	{
		final StringBuilder names = new StringBuilder();
		for (final Correlate correlate : correlates.correlates)
			names.append(names.length() == 0 ? "" : ", ").append(correlate == null ? "(unset)" : correlate.getName());
		this.nCorrelates = correlates.correlates.length;
		this.correlatesLabel.setText("Weights for: " + names);
	}

	/**
	 * @throws InvalidArgumentException if a line is malformed or has the wrong number of weights.
	 */
	GLMContrastVector[] getContrastVectors()
		throws InvalidArgumentException
	{
		final List<GLMContrastVector> vectors = new LinkedList<GLMContrastVector>();
		final String[] lines = this.contrastsArea.getText().split("\n");
		for (int i = 0; i < lines.length; i++)
		{
			// Blank lines are skipped but still counted, so error messages give the line's
			// position in the whole text.
			if (lines[i].trim().isEmpty())
				continue;
			// The name is everything before the first colon, and the weights follow it. "A-B: 1,
			// -1" gives the name "A-B" and the weights 1 and -1.
			final int colon = lines[i].indexOf(':');
			if (colon < 0)
				throw new InvalidArgumentException("contrast vector line " + (i + 1) + " must read name: weight, weight, ...");
			final float[] weights;
			try
			{
				weights = new FloatListParser(lines[i].substring(colon + 1)).getList(-Float.MAX_VALUE, Float.MAX_VALUE);
			}
			catch (ParseException e)
			{
				throw new InvalidArgumentException("contrast vector line " + (i + 1) + ": " + e.getMessage());
			}
			if (this.nCorrelates >= 0 && weights.length != this.nCorrelates)
				throw new InvalidArgumentException("contrast vector line " + (i + 1) + " has " + weights.length
					+ " weights, but there are " + this.nCorrelates + " correlates");
			// GLMContrastVector trims the name and rejects an empty one, such as a line that
			// starts with a colon.
			vectors.add(new GLMContrastVector(lines[i].substring(0, colon), weights));
		}
		// This is reached only when every line has parsed, so invalid text is never stored. Empty
		// text yields no vectors and is stored.
		Preferences.userRoot().node(this.prefsNode).put(CONTRASTS_KEY, this.contrastsArea.getText());
		return vectors.toArray(new GLMContrastVector[0]);
	}

	void setContrastVectors(final GLMContrastVector[] vectors)
	{
		final StringBuilder text = new StringBuilder();
		for (final GLMContrastVector vector : vectors)
			text.append(vector.getName()).append(": ").append(vector.getWeightsText()).append('\n');
		this.contrastsArea.setText(text.toString());
	}
} // GLMContrastVectorsPanel class
