package com.ice.tar;

import java.io.File;

/**
 * Stand-in for the tar library's TarEntry (no served version has the members GZipper calls):
 * a file or directory on disk to be written into a TarArchive. Only the members GZipper calls.
 */
public class TarEntry {

	private final File file;
	private boolean ustarFormat;

	public TarEntry(File file) {
		this.file = file;
	}

	/**
	 * Long names are then written the POSIX (ustar/pax) way instead of the GNU way.
	 */
	public void setUSTarFormat() {
		ustarFormat = true;
	}

	File getFile() {
		return file;
	}

	boolean isUSTarFormat() {
		return ustarFormat;
	}
}
