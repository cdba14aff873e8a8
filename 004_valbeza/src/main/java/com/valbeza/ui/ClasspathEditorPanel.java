package com.valbeza.ui;

import java.io.File;
import java.util.Vector;

/**
 * Edits a classpath as a list of entries, one per path element.
 */
public class ClasspathEditorPanel extends ListEditor {

    /** The classpath reset() goes back to. */
    private static String defaultClasspath = "";

    public static void setDefaultClasspath(String classpath) {
        defaultClasspath = (classpath == null) ? "" : classpath;
    }

    public ClasspathEditorPanel() {
        reset();
    }

    /**
     * The entries joined with the platform's path separator.
     */
    public String getClasspath() {
        return String.join(File.pathSeparator, getItems());
    }

    /**
     * Splits the classpath on the platform's path separator; empty entries are dropped.
     */
    public void setClasspath(String classpath) {
        Vector entries = new Vector();
        String[] parts = (classpath == null) ? new String[0] : classpath.split(File.pathSeparator);
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].trim().length() > 0) {
                entries.add(parts[i].trim());
            }
        }
        setItems(entries);
    }

    public void reset() {
        setClasspath(defaultClasspath);
    }
}
