package com.valbeza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * A PrintWriter on a new file name in dir, replacing any earlier file of that name.
 */
public class FilePrintWriter extends PrintWriter {

	private final OutputStream outputStream;

	public FilePrintWriter(File dir, String name) throws FileNotFoundException {
		this(new FileOutputStream(new File(dir, name)));
	}

	private FilePrintWriter(FileOutputStream out) {
		super(out, true);
		outputStream = out;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}
}
