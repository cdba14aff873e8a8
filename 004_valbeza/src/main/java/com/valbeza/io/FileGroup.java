/*
 * Holds a named group of install or update package elements inside a PropertyList under the keys
 * name, description and elements. The elements list is stored as one string through
 * StringConversions and converted back to a Vector on each read. A static text displayer is shared
 * by all groups and forwards text only once setTextDisplay has been called.
 */
package com.valbeza.io;

import com.valbeza.ui.TextDisplayable;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.util.Vector;

/**
 * A FileGroup is a named set of install or update package
 * elements.
 */
public class FileGroup {


    // Properties we read.
    private static final String Name = "name";
    private static final String Description = "description";
    private static final String Elements = "elements";

    /**
     * Static, so one displayer serves every FileGroup; it stays null until setTextDisplay is
     * called.
     */
    private static TextDisplayable displayer;

    private PropertyList properties;

    public void setName(String value) {
        properties.setProperty(Name, value);
    }

    public String getName() {
        return properties.getProperty(Name, "");
    }

    public void setDescription(String value) {
        properties.setProperty(Description, value);
    }

    public String getDescription() {
        return properties.getProperty(Description, "");
    }

    public void setElements(Vector elements) {
        // The Vector is converted to a single string so it can be kept as an ordinary property.
        properties.setProperty(Elements, StringConversions.fromVector(elements));
    }

    public Vector getElements() {
        // A missing elements property reads as an empty string before conversion.
        return StringConversions.toVector(properties.getProperty(Elements, ""));
    }

    public void setProperties(PropertyList list) {
        // The given list becomes the backing store itself, so later setters write into it.
        properties = list;
    }

    public PropertyList getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return getName();
    }

    public static void setTextDisplay(TextDisplayable aDisplayer) {
        displayer = aDisplayer;
    }

    public static void displayText(String string) {
        // Text is dropped silently while no displayer is set.
        if (displayer != null) {
            displayer.displayText(string);
        }
    }

    public FileGroup() {
        this(new PropertyList());
    }

    public FileGroup(PropertyList listOfProperties) {
        properties = listOfProperties;
    }

    /**
     * Starts with a fresh list so the three setters have somewhere to write.
     */
    public FileGroup(String name, String description, Vector elements) {
        properties = new PropertyList();
        setName(name);
        setDescription(description);
        setElements(elements);
    }


}//FileGroup
