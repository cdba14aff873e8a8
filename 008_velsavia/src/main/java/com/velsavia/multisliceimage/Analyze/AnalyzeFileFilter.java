package com.velsavia.multisliceimage.Analyze;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * A filter to filter out Analyze image files.
 */
public class AnalyzeFileFilter extends FileFilter
{
    /**
     * Private constructor - use {@link AnalyzeFileFilter#INSTANCE} to get an instance of this filter.
     */
    private AnalyzeFileFilter()
    {
    }

    /**
     * Description of the files accepted by this filter.
     */
    final private static String description = "Analyze Images";

    /**
     * Instance of the {@link AnalyzeFileFilter}.
     */
    public final static AnalyzeFileFilter INSTANCE = new AnalyzeFileFilter();

    /**
     * Return the description of files this filter accepts.
     */
    @Override
    public String getDescription()
    {
        return description;
    }

    /**
     * Method to select files that we want to see.
     * Determines whether a specified File is to be listed, based on the file name
     * or directory status.
     * The filename of the file is converted to lower case and the end of the file name
     * is examined to determine if the file is listed.
     * @param f the file to test.
     * @return true if the file is a directory or its name ends with ".hdr" or ".hdr.gz",
     * false otherwise.
     */
    @Override
    public boolean accept(File f)
    {
        if (f != null)
        {
            String filename = f.getName();
            if (filename != null)
            {
                // Locale.US keeps the lower-casing independent of the default locale, so the
                // extension test behaves the same everywhere.
                String lcFilename = filename.toLowerCase(Locale.US);
                // Directories are accepted so the user can navigate. Only header files are listed,
                // not .img files, so each image pair appears once.
                boolean shouldAccept = f.isDirectory() ||
                                        lcFilename.endsWith(".hdr") || lcFilename.endsWith(".hdr.gz");
                return shouldAccept;
            }
        }
        // A null file, or a file with no name, is never listed.
        return false;
    }

}
