package com.ice.tar;

import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.ui.TextDisplayable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

/**
 * Stand-in for the tar library's TarArchive, built on commons-compress's tar streams (no served
 * version has the members GZipper calls). Only the members GZipper calls. An archive either
 * writes (made on an OutputStream) or reads (made on an InputStream); reading goes forward only,
 * so counting, listing and extracting each read on from where the last one stopped.
 */
public class TarArchive {

	private TarArchiveOutputStream out;
	private TarArchiveInputStream in;
	private String rootPath;
	private TextDisplayable display;
	private boolean debug;
	private boolean verbose;
	private boolean asciiTranslation;
	private boolean keepOldFiles;

	public TarArchive(OutputStream outputStream) {
		out = new TarArchiveOutputStream(outputStream);
	}

	public TarArchive(InputStream inputStream, int blockSize) {
		in = new TarArchiveInputStream(inputStream, blockSize);
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void setTarProgressDisplay(TextDisplayable display) {
		this.display = display;
	}

	public void setTextDisplay(TextDisplayable display) {
		this.display = display;
	}

	public TextDisplayable getTextDisplay() {
		return display;
	}

	/**
	 * When on, text entries (named with a text extension) are extracted with this platform's line separator.
	 */
	public void setAsciiTranslation(boolean asciiTranslation) {
		this.asciiTranslation = asciiTranslation;
	}

	/**
	 * When on, extraction leaves files that already exist as they are.
	 */
	public void setKeepOldFiles(boolean keepOldFiles) {
		this.keepOldFiles = keepOldFiles;
	}

	/**
	 * Entry names are taken relative to this directory.
	 */
	public void setRootPath(String rootPath) {
		this.rootPath = new File(rootPath).getAbsolutePath();
	}

	/**
	 * Writes the entry's file, or its directory and, when recurse is on, everything below it.
	 */
	public void writeEntry(TarEntry entry, boolean recurse) throws IOException {
		File file = entry.getFile();
		out.setLongFileMode(entry.isUSTarFormat() ? TarArchiveOutputStream.LONGFILE_POSIX : TarArchiveOutputStream.LONGFILE_GNU);
		TarArchiveEntry tarEntry = new TarArchiveEntry(file, entryName(file));
		out.putArchiveEntry(tarEntry);
		if (file.isFile()) {
			InputStream fileIn = new FileInputStream(file);
			try {
				IOUtils.copy(fileIn, out);
			} finally {
				fileIn.close();
			}
		}
		out.closeArchiveEntry();
		message(tarEntry.getName());
		File[] files = file.listFiles();
		for (int i = 0; recurse && files != null && i < files.length; i++) {
			TarEntry child = new TarEntry(files[i]);
			if (entry.isUSTarFormat()) {
				child.setUSTarFormat();
			}
			writeEntry(child, true);
		}
	}

	public void closeArchive() throws IOException {
		if (out != null) {
			out.close();
		} else {
			in.close();
		}
	}

	/**
	 * Extracts the remaining entries under dir.
	 */
	public void extractContents(File dir) throws IOException {
		TarArchiveEntry entry;
		while ((entry = in.getNextEntry()) != null) {
			extract(entry, new File(dir, entry.getName()));
		}
	}

	/**
	 * Reads on to the entry of that name and writes it to output.
	 *
	 * @return false if no later entry has the name
	 */
	public boolean extractEntry(File output, String entryName) throws IOException {
		TarArchiveEntry entry;
		while ((entry = in.getNextEntry()) != null) {
			if (entry.getName().equals(entryName)) {
				extract(entry, output);
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the number of remaining entries
	 */
	public int getCount() throws IOException {
		return getFilenames().size();
	}

	/**
	 * @return the names of the remaining entries
	 */
	public List getFilenames() throws IOException {
		List names = new Vector();
		TarArchiveEntry entry;
		while ((entry = in.getNextEntry()) != null) {
			names.add(entry.getName());
		}
		return names;
	}

	private String entryName(File file) {
		String path = file.getAbsolutePath();
		if (rootPath != null && path.startsWith(rootPath + File.separator)) {
			path = path.substring(rootPath.length() + 1);
		}
		path = path.replace(File.separatorChar, '/');
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return file.isDirectory() ? path + "/" : path;
	}

	private void extract(TarArchiveEntry entry, File file) throws IOException {
		message(entry.getName());
		if (entry.isDirectory()) {
			file.mkdirs();
		} else if (!(keepOldFiles && file.exists())) {
			File parent = file.getAbsoluteFile().getParentFile();
			parent.mkdirs();
			OutputStream fileOut = new FileOutputStream(file);
			try {
				copy(entry, fileOut);
			} finally {
				fileOut.close();
			}
			file.setLastModified(entry.getModTime().getTime());
		}
	}

	/**
	 * Copies the current entry. With ascii translation on, an entry whose name ends in one of the
	 * text extensions (LineEndingInputFilter.setTextExtensions) gets this platform's line
	 * separator in place of each LF or CR LF.
	 */
	private void copy(TarArchiveEntry entry, OutputStream fileOut) throws IOException {
		LineEndingInputFilter text = new LineEndingInputFilter(entry.getName(), in, false);
		if (!asciiTranslation || !text.getIsText()) {
			IOUtils.copy(in, fileOut);
			return;
		}
		OutputStream buffered = new BufferedOutputStream(fileOut);
		int b;
		while ((b = text.read()) != -1) {
			buffered.write(b);
		}
		buffered.flush();
	}

	private void message(String name) {
		if (debug || verbose) {
			System.out.println(name);
		}
		if (display != null) {
			display.displayText(name);
		}
	}
}
