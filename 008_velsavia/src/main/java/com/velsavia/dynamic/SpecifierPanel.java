package com.velsavia.dynamic;

import com.velsavia.image.ReadableImage;
import com.velsavia.util.InvalidArgumentException;

import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * A panel where the user specifies a model, shown in an AbstractDynamicFrame.
 */
public abstract class SpecifierPanel extends JPanel
{
	/** The frame this panel reports to. */
	protected final AbstractDynamicFrame parentFrame;

	/** Listener for changes to the model's settings: tells the frame that the model has changed. */
	protected final ActionListener modelChangedListener;

	protected SpecifierPanel(final AbstractDynamicFrame parentFrame)
	{
		this.parentFrame = parentFrame;
		this.modelChangedListener = e -> parentFrame.showStatus("model changed (" + e.getActionCommand() + ")");
	}

	/**
	 * Returns the model specified, for a series of nTimePoints images of nSlices slices, dt apart.
	 *
	 * @param image the first image of the series.
	 * @throws InvalidArgumentException if the settings are invalid.
	 */
	public abstract SelectableDynamicModel getModel(int nTimePoints, int nSlices, float dt, ReadableImage image)
		throws InvalidArgumentException;
} // SpecifierPanel class
