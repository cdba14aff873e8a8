package com.velsavia.util;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A file chooser for XML files, set up for opening or saving.
 */
public class XMLFileChooser extends JFileChooser
{
	/**
	 * @param save      true for a save dialog, false for an open dialog.
	 * @param directory the directory to start in, or null for the user's default directory.
	 */
	public XMLFileChooser(final boolean save, final String directory)
	{
		super(directory);
		this.setFileFilter(new FileNameExtensionFilter("XML files", "xml"));
		this.setSave(save);
	}

	public void setSave(final boolean save)
	{
		this.setDialogType(save ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG);
	}
} // XMLFileChooser class
