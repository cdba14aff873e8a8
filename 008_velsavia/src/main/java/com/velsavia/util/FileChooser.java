package com.velsavia.util;

import javax.swing.JFileChooser;

/**
 * The file choosers of the applications.
 */
public class FileChooser extends JFileChooser
{
	/**
	 * A chooser to select a file to load.
	 */
	public static class LoadChooser extends FileChooser
	{
		public LoadChooser()
		{
			this.setDialogType(JFileChooser.OPEN_DIALOG);
		}
	} // LoadChooser class
} // FileChooser class
