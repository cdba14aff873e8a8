package com.valbeza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Properties with typed getters and setters, file load and save, and a one-string form.
 * toString gives the names and values in turn as a StringConversions list, and fromString reads
 * it back, so a PropertyList can be the value of another PropertyList or an item of a list.
 */
public class PropertyList extends Properties {

    public PropertyList() {
        super();
    }

    public PropertyList(Properties properties) {
        this();
        addProperties(properties);
    }

    /**
     * Copies every string property of the given list into this one, replacing same-named values.
     */
    public void addProperties(Properties properties) {
        if (properties != null) {
            for (Iterator<String> i = properties.stringPropertyNames().iterator(); i.hasNext(); ) {
                String name = i.next();
                setProperty(name, properties.getProperty(name));
            }
        }
    }

    public Properties getProperties() {
        return this;
    }

    public void removeProperty(String name) {
        remove(name);
    }

    public boolean getBooleanProperty(String name) {
        return getBooleanProperty(name, false);
    }

    /**
     * "true" in any case is true and any other value false; a missing or empty value gives the
     * default.
     */
    public boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = getProperty(name);
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        return Boolean.valueOf(value.trim()).booleanValue();
    }

    public void setBooleanProperty(String name, boolean value) {
        setProperty(name, String.valueOf(value));
    }

    public int getIntProperty(String name) {
        return getIntProperty(name, 0);
    }

    /**
     * A missing value, or one that is not a whole number, gives the default.
     */
    public int getIntProperty(String name, int defaultValue) {
        String value = getProperty(name);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // use the default
            }
        }
        return defaultValue;
    }

    public void setIntProperty(String name, int value) {
        setProperty(name, String.valueOf(value));
    }

    public void setProperty(String name, int value) {
        setIntProperty(name, value);
    }

    /**
     * Returns the nested list stored under the name, or an empty list if there is none.
     */
    public PropertyList getPropertyListProperty(String name) {
        PropertyList list = new PropertyList();
        list.fromString(getProperty(name, ""));
        return list;
    }

    public void setPropertyListProperty(String name, PropertyList list) {
        setProperty(name, list == null ? "" : list.toString());
    }

    /**
     * The property names, defaults included, sorted.
     */
    public Vector<String> propertyNamesList() {
        Vector<String> names = new Vector<String>();
        for (Enumeration e = propertyNames(); e.hasMoreElements(); ) {
            names.addElement((String) e.nextElement());
        }
        Sort.list(names);
        return names;
    }

    public synchronized String toString() {
        Vector<String> namesAndValues = new Vector<String>();
        for (Iterator<String> i = propertyNamesList().iterator(); i.hasNext(); ) {
            String name = i.next();
            namesAndValues.addElement(name);
            namesAndValues.addElement(getProperty(name));
        }
        return StringConversions.fromVector(namesAndValues);
    }

    /**
     * Replaces every property with those of a string made by toString.
     */
    public synchronized void fromString(String s) {
        clear();
        List<String> namesAndValues = StringConversions.toList(s);
        for (int i = 0; i + 1 < namesAndValues.size(); i += 2) {
            setProperty(namesAndValues.get(i), namesAndValues.get(i + 1));
        }
    }

    public boolean load(String filename) {
        return filename != null && load(new File(filename));
    }

    /**
     * Adds the properties in the file; returns false if it can't be read.
     */
    public boolean load(File file) {
        boolean ok = false;
        if (file != null && file.isFile()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    load(in);
                    ok = true;
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                ok = false;
            }
        }
        return ok;
    }

    public boolean save(String filename) {
        return filename != null && save(new File(filename));
    }

    /**
     * Writes all the properties to the file, making its folder when there is none; returns false
     * if it can't be written.
     */
    public boolean save(File file) {
        boolean ok = false;
        if (file != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    store(out, null);
                    ok = true;
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                ok = false;
            }
        }
        return ok;
    }
}
