package com.valbeza.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * File utilities, and the fetching of named files from the classpath or from the host url
 * (the installer's control url) set by setHostUrl.
 */
public class FileSystem {

	private static final int BufferSize = 16384;

	/**
	 * Shared by all callers; an empty or null url means files come from the classpath only.
	 */
	private static String hostUrl = null;

	public static void setHostUrl(String url) {
		hostUrl = url;
	}

	/**
	 * The resource comes from the classpath, or else from the host url. The target is the
	 * resource's name under an existing directory, any other path names the file itself, and
	 * null writes the name relative to the current directory.
	 */
	public static boolean getResourceAsFile(String name, String target) {
		File file = new File(name);
		if (target != null) {
			File targetFile = new File(target);
			file = targetFile.isDirectory() ? new File(targetFile, file.getName()) : targetFile;
		}
		InputStream in = getResourceAsStream(name);
		if (in == null) {
			in = getHostStream(name);
		}
		return in != null && getFile(file.getPath(), in);
	}

	/**
	 * Gets the named file from the host url, or from the classpath when no host url is set, and
	 * saves it under the same name.
	 */
	public static boolean getFile(String filename) {
		InputStream in = getFileStream(filename);
		return in != null && getFile(filename, in);
	}

	/**
	 * Saves the stream as the named file and closes the stream. A failure may leave a partial
	 * file, which the caller removes.
	 */
	public static boolean getFile(String filename, InputStream in) {
		boolean ok = false;
		try {
			File file = new File(filename);
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			copyAndClose(in, openOutput(in, file, false));
			ok = true;
		} catch (IOException e) {
			ErrorLog.getLog().write(e, "unable to get " + filename);
		}
		return ok;
	}

	/**
	 * @return a stream of the named file from the host url, or from the classpath when no host
	 * url is set; null if it can't be had
	 */
	public static InputStream getFileStream(String filename) {
		InputStream in;
		if (hostUrl != null && hostUrl.length() > 0) {
			in = getHostStream(filename);
		} else {
			in = getResourceAsStream(filename);
		}
		return in;
	}

	public static URL getResource(String name) {
		return FileSystem.class.getClassLoader().getResource(resourceName(name));
	}

	public static InputStream getResourceAsStream(String name) {
		return FileSystem.class.getClassLoader().getResourceAsStream(resourceName(name));
	}

	public static boolean copyFile(File from, File to) {
		boolean ok = false;
		try {
			if (to.isDirectory()) {
				to = new File(to, from.getName());
			}
			InputStream in = new FileInputStream(from);
			copyAndClose(in, openOutput(in, to, false));
			to.setLastModified(from.lastModified());
			ok = true;
		} catch (IOException e) {
			ErrorLog.getLog().write(e, "unable to copy " + from + " to " + to);
		}
		return ok;
	}

	public static boolean copyFile(String from, String to) {
		return copyFile(new File(from), new File(to));
	}

	public static boolean copyFile(String from, File to) {
		return copyFile(new File(from), to);
	}

	public static boolean copyFile(File from, String to) {
		return copyFile(from, new File(to));
	}

	/**
	 * Copies the directory's contents, subdirectories included, into the target directory.
	 */
	public static boolean copyDirectory(File from, File to) {
		boolean ok = to.isDirectory() || to.mkdirs();
		String[] names = from.list();
		for (int i = 0; ok && names != null && i < names.length; i++) {
			File file = new File(from, names[i]);
			if (file.isDirectory()) {
				ok = copyDirectory(file, new File(to, names[i]));
			} else {
				ok = copyFile(file, new File(to, names[i]));
			}
		}
		return ok && names != null;
	}

	public static boolean copyDirectory(String from, File to) {
		return copyDirectory(new File(from), to);
	}

	/**
	 * Deletes the directory with everything in it.
	 */
	public static boolean removeDirectory(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				removeDirectory(files[i]);
			} else {
				files[i].delete();
			}
		}
		return dir.delete();
	}

	public static boolean removeDirectory(String dir) {
		return removeDirectory(new File(dir));
	}

	/**
	 * Creates the file with no contents, or empties it if it exists.
	 */
	public static boolean createEmptyFile(File file) {
		boolean ok = false;
		try {
			new FileOutputStream(file).close();
			ok = true;
		} catch (IOException e) {
			ErrorLog.getLog().write(e, "unable to create " + file);
		}
		return ok;
	}

	/**
	 * Appends the contents of one file to the end of another.
	 */
	public static boolean appendFile(File from, File to) {
		boolean ok = false;
		try {
			InputStream in = new FileInputStream(from);
			copyAndClose(in, openOutput(in, to, true));
			ok = true;
		} catch (IOException e) {
			ErrorLog.getLog().write(e, "unable to append " + from + " to " + to);
		}
		return ok;
	}

	/**
	 * Copies everything from in to out. Neither stream is closed.
	 */
	public static void copyStreams(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BufferSize];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		out.flush();
	}

	/**
	 * Opens the file for writing; if it can't be opened, closes in before the failure is thrown.
	 */
	private static OutputStream openOutput(InputStream in, File file, boolean append) throws IOException {
		try {
			return new FileOutputStream(file, append);
		} catch (IOException e) {
			try {
				in.close();
			} catch (IOException ignored) {
			}
			throw e;
		}
	}

	private static void copyAndClose(InputStream in, OutputStream out) throws IOException {
		try {
			copyStreams(in, out);
		} finally {
			out.close();
			in.close();
		}
	}

	private static InputStream getHostStream(String filename) {
		InputStream in = null;
		if (hostUrl == null || hostUrl.length() == 0) {
			return null;
		}
		try {
			String base = hostUrl;
			// A base that names a file, such as ".../jex.control", stands for its directory.
			if (!base.endsWith("/") && base.substring(base.lastIndexOf('/') + 1).indexOf('.') < 0) {
				base = base + "/";
			}
			// A plain directory path, such as "/opt/setup", is read as a file url.
			URL baseUrl = base.indexOf(':') > 1 ? new URL(base) : new File(base).toURI().toURL();
			in = new URL(baseUrl, filename).openStream();
		} catch (Exception e) {
			ErrorLog.getLog().write(e, "unable to get " + filename + " from " + hostUrl);
		}
		return in;
	}

	private static String resourceName(String name) {
		return name.startsWith("/") ? name.substring(1) : name;
	}
}
