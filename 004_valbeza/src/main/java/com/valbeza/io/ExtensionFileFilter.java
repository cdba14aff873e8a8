package com.valbeza.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Accepts directories and the files whose extension is one of the given ones, ignoring case.
 */
public class ExtensionFileFilter extends FileFilter {

	private final FileNameExtensionFilter filter;

	public ExtensionFileFilter(String[] extensions, String description) {
		filter = new FileNameExtensionFilter(description, extensions);
	}

	public boolean accept(File f) {
		return filter.accept(f);
	}

	public String getDescription() {
		return filter.getDescription();
	}

}//ExtensionFileFilter
