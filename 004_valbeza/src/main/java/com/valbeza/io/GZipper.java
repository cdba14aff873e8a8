package com.valbeza.io;

import com.valbeza.lang.TimeSharer;
import com.valbeza.ui.TextDisplayable;
import com.ice.tar.TarArchive;
import com.ice.tar.TarEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Create, unarchive and list gzipped files
 */
public class GZipper {

	private static final String LogName = "gzipper";
	private Hashtable gzipFileCache;
	private List badTarFileCache;
	private TarArchive archive;
	private String inputGzipFilename;
	private Log gzipLog;
	private List files;
	private TextDisplayable textDisplay;
	private boolean debugging;

	/**
	 * @param inputDirectory a directory whose files will be compressed
	 * @param output output file for the compressed file
	 */
	public void archiveDirectory(File inputDirectory, File output) throws Exception {
		this.archiveDirectory(inputDirectory.getPath(), output.getPath());
	}

	/**
	 * @param inputDirectoryPath a directory whose files will be compressed
	 * @param outputPath output file's path for the compressed file
	 */
	public void archiveDirectory(String inputDirectoryPath, String outputPath) throws Exception {
		OutputStream out = new FileOutputStream(outputPath);
		try {
			this.archiveDirectory(inputDirectoryPath, out);
		} finally {
			out.close();
		}
	}

	/**
	 * @param inputDirectoryPath a directory whose files will be compressed
	 * @param out output stream for the compressed file
	 */
	public void archiveDirectory(String inputDirectoryPath, OutputStream out) throws Exception {
		logMsg("archiveDirectory: " + inputDirectoryPath);
		File inputDirectory = new File(inputDirectoryPath);
		String inputFilenames[] = inputDirectory.list();
		if (inputFilenames == null) {
			throw new IOException("cannot list directory: " + inputDirectoryPath);
		}
		List inputPaths = new Vector();
		for (int i = 0; i < inputFilenames.length; i++) {
			TimeSharer.yield();
			String filename = inputFilenames[i];
			String inputPath = new File(inputDirectory, filename).getPath();
			inputPaths.add(inputPath);
		}
		if (inputPaths.size() > 0) {
			archiveFiles(inputDirectoryPath, inputPaths, out);
		}
	}

	/**
	 * @param inputPath a path to a file to compress
	 * @param outputPath output file's path for the compressed file
	 */
	public void archiveFile(String inputPath, String outputPath) throws Exception {
		archiveFile(new File(inputPath), new File(outputPath));
	}

	/**
	 * @param inputPath a path to a file to compress
	 * @param output output file for the compressed file
	 */
	public void archiveFile(String inputPath, File output) throws Exception {
		archiveFile(new File(inputPath), output);
	}

	/**
	 * @param input a file to compress
	 * @param outputPath output file's path for the compressed file
	 */
	public void archiveFile(File input, String outputPath) throws Exception {
		archiveFile(input, new File(outputPath));
	}

	/**
	 * @param input a file to compress
	 * @param output output file for the compressed file
	 */
	public void archiveFile(File input, File output) throws Exception {
		try (InputStream inputStream = new FileInputStream(input);
		     FileOutputStream fileOut = new FileOutputStream(output);
		     OutputStream outputStream = new GZIPOutputStream(fileOut)) {
			FileSystem.copyStreams(inputStream, outputStream);
		}
	}

	/**
	 * @param dir a directory containing files to compress
	 * @param files the files in dir to compress
	 * @param output output file for the compressed file
	 */
	public void archiveFiles(File dir, List files, File output) throws Exception {
		archiveFiles(dir.getPath(), files, output.getPath());
	}

	/**
	 * @param inputDirPath a directory containing files to compress
	 * @param files the files in dir to compress
	 * @param outputPath output file's path for the compressed file
	 */
	public void archiveFiles(String inputDirPath, List files, String outputPath) throws Exception {
		OutputStream out = new FileOutputStream(outputPath);
		try {
			archiveFiles(inputDirPath, files, out);
		} finally {
			out.close();
		}
	}

	/**
	 * @param inputDirPath a directory containing files to compress
	 * @param files the files in dir to compress
	 * @param out output stream for the compressed file
	 */
	public void archiveFiles(String inputDirPath, List files, OutputStream out) throws Exception {
		logMsg("archiveFiles");
		GZIPOutputStream gzipOut = new GZIPOutputStream(out);
		archive = new TarArchive(gzipOut);
		if (archive != null) {
			archive.setDebug(debugging);
			archive.setVerbose(debugging);
			archive.setTarProgressDisplay(null);
			archive.setAsciiTranslation(true);
			archive.setRootPath(inputDirPath);
			for (int i = 0; i < files.size(); i++) {
				TimeSharer.yield();
				String inputPath = (String)files.get(i);
				File inputFile = new File(inputPath);
				TarEntry tarEntry = new TarEntry(inputFile);
				tarEntry.setUSTarFormat();
				archive.writeEntry(tarEntry, true);
				logMsg("   " + inputPath);
			}
			archive.closeArchive();
			archive = null;
			logMsg("   files ziiped: " + files.size());
		}
	}

	/**
	 * @param originalFilename the gzip filename to open
	 */
	public boolean openGzipFile(String originalFilename) throws Exception {
		boolean opened = true;
		inputGzipFilename = originalFilename;
		String filename = inputGzipFilename;
		logMsg("opening: " + filename);
		if (archive != null) {
			closeGzipFile();
		}
		FileInputStream in = new FileInputStream(filename);
		GZIPInputStream gzipIn;
		try {
			gzipIn = new GZIPInputStream(in);
		} catch (Exception e) {
			in.close();
			throw e;
		}
		archive = new TarArchive(gzipIn, 10240);
		if (archive != null) {
			archive.setDebug(debugging);
			archive.setVerbose(debugging);
			archive.setTarProgressDisplay(null);
			archive.setAsciiTranslation(true);
			archive.setKeepOldFiles(false);
			if (textDisplay != null) {
				archive.setTextDisplay(textDisplay);
			}
		} else {
			opened = false;
		}
		return opened;
	}

	public void closeGzipFile() throws Exception {
		boolean close = true;
		logMsg("closing archive");
		try {
			archive.closeArchive();
		} finally {
			archive = null;
		}
	}

	public void unarchiveAllFiles(String archivePath, File outputDirectory) throws Exception {
		boolean closeWhenDone = false;
		if (archive == null) {
			openGzipFile(archivePath);
			closeWhenDone = true;
		}
		try {
			if (archive != null) {
				unarchiveAllFiles(outputDirectory);
			}
		} finally {
			if (closeWhenDone) {
				closeGzipFile();
			}
		}
	}

	public void unarchiveAllFiles(String archivePath, String outputDirectoryPath) throws Exception {
		File outputDirectory = new File(outputDirectoryPath);
		unarchiveAllFiles(archivePath, outputDirectory);
	}

	public void unarchiveAllFiles(File outputDirectory) throws Exception {
		logMsg("unarchiveAllFiles to: " +  outputDirectory.getPath());
		if (archive != null) {
			archive.extractContents(outputDirectory);
		} else {
			logMsg("archive null");
		}
	}

	public void unarchiveFile(String entryName, String outputPath) throws Exception {
		File output = new File(outputPath);
		unarchiveFile(entryName, output);
	}

	public void unarchiveFile(String entryName, File output) throws Exception {
		logMsg("unarchiveFile " + entryName);
		if (archive != null) {
			boolean found = archive.extractEntry(output, entryName);
			// not found from the current position; reopen and search from the start
			if (found == false) {
				closeGzipFile();
				openGzipFile(inputGzipFilename);
				logMsg("restarting search for " + entryName);
				found = archive.extractEntry(output, entryName);
				if (found == false) {
					throw new IOException("entry not found: " + entryName);
				}
			}
		}
	}

	/**
	 *@param gzipFilename path to a gzip file
	 */
	public int getCount(String gzipFilename) {
		int count = 0;
		try {
			if (archive == null) {
				openGzipFile(gzipFilename);
				count = getCount();
				closeGzipFile();
			} else {
				count = getCount();
			}
		} catch (Exception e) {
			log(e);
		}
		return count;
	}

	public int getCount() {
		int count = 0;
		try {
			if (archive != null) {
				count = archive.getCount();
			}
		} catch (Exception e) {
			log(e);
		}
		logMsg("file count: " + String.valueOf(count));
		return count;
	}

	/**
	 * Get the filenames of the tar file's entries.
	 * Should only be called after a call to openGzipFile.
	 *
	 * @return a List of filenames from the file or null
	 */
	public List getFilenames() {
		List filenames = null;
		try {
			if (archive != null) {
				filenames = archive.getFilenames();
			}
		} catch (Exception e) {
			log(e);
		}
		if (filenames != null) {
			logMsg("# of files in archive: " + String.valueOf(filenames.size()));
		} else {
			logMsg("no filenames in gzip file");
		}
		return filenames;
	}

	public void setTextDisplay(TextDisplayable textDisplay) {
		this.textDisplay = textDisplay;
		logMsg("set textDisplay in gzipper");
		if (archive != null) {
			archive.setTextDisplay(this.textDisplay);
			logMsg("set textDisplay in archive");
		}
	}

	public TextDisplayable getTextDisplay() {
		TextDisplayable display = textDisplay;
		if (archive != null) {
			display = archive.getTextDisplay();
		}
		return display;
	}

	private final void logMsg(String s) {
		startLog();
		gzipLog.write(s);
		if (debugging) {
			System.out.println(s);
		}
	}

	private final void log(String s) {
		logMsg(s);
		if (textDisplay != null) {
			textDisplay.displayText(s);
		}
	}

	private final void log(Exception e) {
		startLog();
		gzipLog.write(e);
	}

	private final void startLog() {
		if (gzipLog == null) {
			File logFile = logFile();
			gzipLog = new Log(logFile.getParent(), logFile.getName());
		}
	}

	private final boolean logFileExists() {
		File logFile = logFile();
		File logFileWithExtension = new File(logFile.getParent(), logFile.getName() + ".log");
		boolean exists = logFileWithExtension.exists();
		logMsg(logFileWithExtension.getPath() + " exists " + exists);
		return exists;
	}

	private final File logFile() {
		File logFile;
		File defaultDirectory = TempFiles.getDefaultDirectory();
		if (defaultDirectory != null) {
			logFile = new File(defaultDirectory.toString(), LogName);
		} else {
			logFile = new File(System.getProperty("user.dir", "."), LogName);
		}
		return logFile;
	}

	private final void initFields() {
		gzipFileCache = new Hashtable();
		badTarFileCache = new Vector();
		files = new Vector();
		textDisplay = null;
		debugging = false;
	}

	public GZipper() {
		initFields();
		archive = null;
		debugging = logFileExists();
		logMsg("debugging " + debugging);
	}

}
