/*
 * Shows one radio button per MostLikePlane value in a single row, grouped so only one is selected
 * at a time, and reports the chosen plane.
 */
package com.velsavia.apps.organise;

import com.velsavia.image.MostLikePlane;

import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Radio buttons to choose an image orientation: the plane the slices lie in.
 */
public class OrientationPanel extends JPanel
{
	/**
	 * Indexed by each plane's ordinal.
	 */
	private final JRadioButton[] buttons = new JRadioButton[MostLikePlane.values().length];

	public OrientationPanel()
	{
		super(new GridLayout(1, 0));
		final ButtonGroup group = new ButtonGroup();
		for (final MostLikePlane plane : MostLikePlane.values())
		{
			final String name = plane.name();
			// Labels keep only the first letter of the constant name upper case, so AXIAL becomes
			// Axial.
			this.buttons[plane.ordinal()] = new JRadioButton(name.charAt(0) + name.substring(1).toLowerCase());
			group.add(this.buttons[plane.ordinal()]);
			this.add(this.buttons[plane.ordinal()]);
		}
		// The first plane starts selected, so the group begins with a selection.
		this.buttons[0].setSelected(true);
	}

	/** Returns the selected orientation. */
	public MostLikePlane getOrientation()
	{
		for (final MostLikePlane plane : MostLikePlane.values())
			if (this.buttons[plane.ordinal()].isSelected())
				return plane;
		// Reached only if no button is selected.
		return MostLikePlane.AXIAL;
	}

	@Override
	public void setEnabled(final boolean enabled)
	{
		// A JPanel does not pass enabling on to its children, so each button is set here.
		super.setEnabled(enabled);
		for (final JRadioButton button : this.buttons)
			button.setEnabled(enabled);
	}
} // OrientationPanel class
