package com.valbeza.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * This class filters for only directories. Designed for use in
 * a FileChooser when only allowing the selection of a
 * directory.
 */
public class DirectoriesFileFilter extends FileFilter {

    public boolean accept(File file) {

        // Only accept directories.
        return file != null && file.isDirectory();
    }

    public String getDescription() {
        return "Directories";
    }//getDescription

}//DirectoriesFileFilter
