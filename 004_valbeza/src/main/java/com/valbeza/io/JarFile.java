package com.valbeza.io;

import com.valbeza.ui.TextDisplayable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts single entries from a jar or zip file. Every extracted file is remembered, so the
 * ones in a temporary directory can be handed to TempFiles for cleanup.
 */
public class JarFile {

	private static final List unarchivedFiles = new Vector();

	/**
	 * Shows each entry as it is extracted, when set.
	 */
	private static TextDisplayable textDisplay = null;

	private ZipFile zipFile;

	public JarFile(String path) throws IOException {
		zipFile = new ZipFile(path);
	}

	public JarFile(File dir, String name) throws IOException {
		this(new File(dir, name).getPath());
	}

	/**
	 * Writes the entry into dir under the entry's own file name.
	 *
	 * @throws FileNotFoundException if the jar has no such entry
	 */
	public void unarchiveFileToDirectory(String entryName, File dir) throws IOException {
		ZipEntry entry = zipFile.getEntry(entryName);
		if (entry == null) {
			throw new FileNotFoundException(entryName + " not in " + zipFile.getName());
		}
		if (textDisplay != null) {
			textDisplay.displayText("Extracting " + entryName);
		}
		dir.mkdirs();
		File file = new File(dir, new File(entryName).getName());
		InputStream in = new ZipEntryInputStream(zipFile, entry);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			FileSystem.copyStreams(in, out);
		} finally {
			if (out != null) {
				out.close();
			}
			in.close();
		}
		unarchivedFiles.add(file);
	}

	public static void setTextDisplay(TextDisplayable display) {
		textDisplay = display;
	}

	public void close() throws IOException {
		zipFile.close();
	}

	/**
	 * Registers with TempFiles every file extracted so far into dir or below it.
	 */
	public static void addUnarchiveToTempFiles(String dir) {
		String dirPath = new File(dir).getAbsolutePath() + File.separator;
		Iterator files = unarchivedFiles.iterator();
		while (files.hasNext()) {
			File file = (File)files.next();
			if (file.getAbsolutePath().startsWith(dirPath)) {
				TempFiles.add(file);
			}
		}
	}
}
