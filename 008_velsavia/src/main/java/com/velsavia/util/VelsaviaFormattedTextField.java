package com.velsavia.util;

import java.awt.Dimension;

import javax.swing.JFormattedTextField;

/**
 * A formatted text field whose value keeps the class of the value it was made with.
 */
public class VelsaviaFormattedTextField extends JFormattedTextField
{
	public VelsaviaFormattedTextField(final Object value)
	{
		super(value);
	}

	/**
	 * Sets the preferred width in pixels, keeping the preferred height.
	 */
	public void setPreferredWidth(final int width)
	{
		this.setPreferredSize(new Dimension(width, this.getPreferredSize().height));
	}
} // VelsaviaFormattedTextField class
