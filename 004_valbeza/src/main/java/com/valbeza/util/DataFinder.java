package com.valbeza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

/**
 * Finds named data files in the directories registered with addDirectory, searched in the order
 * they were added.
 */
public class DataFinder {

    private static final Vector<String> directories = new Vector<String>();

    public static void addDirectory(String directory) {
        if (directory != null && !directories.contains(directory)) {
            directories.addElement(directory);
        }
    }

    /**
     * Returns a stream on the first file found under that name, or null if none of the
     * directories holds it.
     */
    public static InputStream getStream(String name) {
        InputStream in = null;
        for (Iterator<String> i = directories.iterator(); in == null && i.hasNext(); ) {
            File file = new File(i.next(), name);
            if (file.isFile()) {
                try {
                    in = new FileInputStream(file);
                } catch (IOException e) {
                    in = null;
                }
            }
        }
        return in;
    }
}
