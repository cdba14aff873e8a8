package com.valbeza.io;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;

/**
 * The files of a set of files and directories, each named as it will be installed: a file by its
 * own name, a file inside a listed directory by its path below that directory.
 */
public class FileSetList {

	private final Properties absoluteFileMap = new Properties();

	/**
	 * @param items the listed files and directories, as File objects or path strings
	 */
	public FileSetList(Iterator items) {
		while (items.hasNext()) {
			File item = new File(items.next().toString());
			if (item.isDirectory()) {
				addDirectory(item, "");
			} else {
				absoluteFileMap.setProperty(item.getName(), item.getAbsolutePath());
			}
		}
	}

	/**
	 * @return installed name to absolute path, for every file of the set
	 */
	public Properties getAbsoluteFileMap() {
		return absoluteFileMap;
	}

	private void addDirectory(File dir, String prefix) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = prefix + files[i].getName();
			if (files[i].isDirectory()) {
				addDirectory(files[i], name + File.separator);
			} else {
				absoluteFileMap.setProperty(name, files[i].getAbsolutePath());
			}
		}
	}
}
