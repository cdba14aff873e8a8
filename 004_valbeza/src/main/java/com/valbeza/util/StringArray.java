/*
 * Wraps a Vector of strings with reads that never throw and bulk replacement from a list or an
 * array. Items may be null, and duplicates are kept.
 */
package com.valbeza.util;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A growable list of strings.
 */
public class StringArray {

    private final Vector<String> items = new Vector<String>();

    public StringArray() {
    }

    public boolean addItem(String item) {
        return items.add(item);
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Returns null for an index outside the list.
     */
    public String getItem(int index) {
        // With 2 items, index 2 or -1 returns null instead of throwing, so a null result can also
        // mean a stored null item.
        return (index >= 0 && index < items.size()) ? items.elementAt(index) : null;
    }

    public String[] getStrings() {
        return items.toArray(new String[items.size()]);
    }

    /**
     * Replaces the items with the list's items, as strings.
     */
    public void setList(List list) {
        // Clearing first makes this a replacement, not an append, and a null list leaves the array
        // empty.
        items.clear();
        if (list != null) {
            for (Iterator i = list.iterator(); i.hasNext(); ) {
                Object item = i.next();
                // A null item stays null instead of becoming the text "null".
                items.add(item == null ? null : item.toString());
            }
        }
    }

    public void setStrings(String[] strings) {
        items.clear();
        if (strings != null) {
            for (int i = 0; i < strings.length; i++) {
                items.add(strings[i]);
            }
        }
    }
}
