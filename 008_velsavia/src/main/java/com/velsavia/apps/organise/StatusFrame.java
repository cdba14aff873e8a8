package com.velsavia.apps.organise;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * A frame with a status line along its bottom, on which its panels report what they do.
 */
public class StatusFrame extends JFrame
{
	private final JLabel statusLabel = new JLabel(" ");

	public StatusFrame(final String title)
	{
		super(title);
		this.getContentPane().add(this.statusLabel, BorderLayout.SOUTH);
	}

	/** Shows a message on the status line. */
	public void showStatus(final String status)
	{
		this.statusLabel.setText(status);
	}
} // StatusFrame class
