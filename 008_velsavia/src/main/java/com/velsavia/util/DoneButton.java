package com.velsavia.util;

import java.awt.Window;

import javax.swing.JButton;

/**
 * A button that hides its window when clicked.
 */
public class DoneButton extends JButton
{
	public DoneButton(final Window window, final String text, final String toolTip)
	{
		super(text);
		this.setToolTipText(toolTip);
		this.addActionListener(e -> window.setVisible(false));
	}
} // DoneButton class
