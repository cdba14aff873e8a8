/*
 * Unpacks a zip archive into a directory, streaming each entry from one ZipInputStream into its
 * own file. Each entry's canonical path must lie within the canonical target directory, or the
 * extraction stops with an IOException.
 */
package com.valbeza.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips zip files.
 */
public class Zipper {

	/**
	 * Extracts every entry of the zip file into dir, keeping the entries' folders.
	 */
	public static void unzipFilesToDirectory(String zipPath, File dir) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
		try {
			ZipEntry entry;
			String canonicalDir = dir.getCanonicalPath();
			// The trailing separator makes the prefix test exact: with target /out, an entry
			// resolving to /outside/x starts with "/out" but not with "/out/", so it is refused.
			String dirPrefix = canonicalDir.endsWith(File.separator) ? canonicalDir : canonicalDir + File.separator;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				String canonicalFile = file.getCanonicalPath();
				if (!canonicalFile.equals(canonicalDir) && !canonicalFile.startsWith(dirPrefix)) {
					throw new IOException("Zip entry is outside the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						FileSystem.copyStreams(in, out);
					} finally {
						out.close();
					}
				}
			}
		} finally {
			in.close();
		}
	}
}
