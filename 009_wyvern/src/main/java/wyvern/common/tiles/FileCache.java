package wyvern.common.tiles;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * FileCache loads files as byte arrays and reports their timestamps.
 */
public class FileCache {
	static Hashtable cache_ = new Hashtable();
	static Hashtable timestamps_ = new Hashtable();

	public static byte[] loadFile(String path) throws IOException {

		// normalize separators and resolve to an absolute path
		path = path.replace('\\', '/');
		// Backslashes become forward slashes first, so a Windows-style relative path resolves the
		// same way.
		String filepath = TileRegistry.getAbsolutePath(path);
		return readFileBytes(filepath);
	}

	public static byte[] readFileBytes(String filepath) throws IOException {
		// read the whole file into a byte array
		File f = new File(filepath);
		long len = f.length();
		// The array is sized before the file is opened. A missing file gives length 0 and then
		// FileNotFoundException; a file that shrinks makes readFully throw EOFException.
		byte[] data = new byte[(int) len];
		DataInputStream in = new DataInputStream(new FileInputStream(filepath));
		in.readFully(data);
		in.close();

		return data;
	}

	public static long getTimestamp(String path) {
		String filepath = TileRegistry.getAbsolutePath(path);
		File file = new File(filepath);

		// -1 marks a missing file.
		if (!file.exists())
			return -1;

		return file.lastModified();
	}
}
