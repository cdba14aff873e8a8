package com.valbeza.util;

/**
 * A PropertyList bound to one file: load and save read and write that file.
 */
public class DefaultOptions extends PropertyList {

    private String defaultOptionsFilename;

    public DefaultOptions() {
        super();
    }

    public void setDefaultOptionsFilename(String filename) {
        defaultOptionsFilename = filename;
    }

    public boolean load() {
        return load(defaultOptionsFilename);
    }

    public boolean save() {
        return save(defaultOptionsFilename);
    }
}
