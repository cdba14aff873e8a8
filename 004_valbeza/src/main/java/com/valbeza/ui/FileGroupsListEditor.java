/*
 * Edits a list of FileGroup items, each with a name, a description and a sublist chosen from
 * another ListEditor's items. Adding an item runs a new empty group through the same SubListDialog
 * used for editing, and the group is dropped if it comes back without a name. toString and
 * fromString convert the whole list to and from one string of per-group property strings, using
 * StringConversions and PropertyList.
 */
package com.valbeza.ui;

import com.valbeza.io.FileGroup;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Use this to edit a list of groups of files.
 * Each group will have a name and a list of files.
 */
public class FileGroupsListEditor extends ListEditor {

    ListEditor availableItems;

    /**
     * Returns null when the new group was rejected, otherwise a one-element Vector.
     */
    protected synchronized List addItems() {

        Vector v = null;

        Object newItem = addItem();
        if (newItem != null) {
            v = new Vector();
            v.addElement(newItem);
        }

        return v;
    }

    protected synchronized Object addItem() {

        FileGroup item = (FileGroup) editItem(new FileGroup("", "", new Vector()));

        // A cancelled dialog leaves the new group's name as "", so cancelling also yields null and
        // nothing is added.
        if ((item == null) || (item.getName() == null) || (item.getName().length() <= 0)) {
            item = null;
        }

        return item;
    }

    protected synchronized Object editItem(Object object) {

        FileGroup item = (FileGroup) object;

        // Let the user pick the group's files from the available items.
        SubListDialog dialog = new SubListDialog(this,
                                                 item.getName(),
                                                 item.getDescription(),
                                                 availableItems.getItems(),
                                                 item.getElements());
        dialog.show();

        // If the dialog is cancelled, the same group is returned unchanged.
        if (dialog.isOk()) {
            item.setName(dialog.getName());
            item.setDescription(dialog.getDescription());
            item.setElements(dialog.getSubList());
        }

        return item;
    }

    public synchronized boolean isEditingItemsEnabled() {
        return true;
    }

    public String toString() {

        Vector v = new Vector();

        // Each group is written as its PropertyList string, and the strings are joined by
        // StringConversions.fromVector.
        for (Iterator i=getItems().iterator(); i.hasNext(); ) {
            FileGroup fileGroup = (FileGroup) i.next();
            v.addElement(fileGroup.getProperties().toString());
        }

        return StringConversions.fromVector(v);
    }

    /**
     * Reverses toString: each string in the vector becomes a PropertyList, then a FileGroup, and
     * the new list replaces all current items.
     */
    public void fromString(String s) {

        Vector v;

        v = StringConversions.toVector(s);

        Vector works = new Vector();
        for (Iterator i=v.iterator(); i.hasNext(); ) {

            String groupStr = (String) i.next();
            PropertyList props = new PropertyList();
            props.fromString(groupStr);

            FileGroup group = new FileGroup();
            group.setProperties(props);
            works.addElement(group);
        }

        setItems(works);
    }

    public FileGroupsListEditor(ListEditor availableItems) {
        // The available list is read at each edit, so the dialog always offers its current
        // contents.
        this.availableItems = availableItems;
    }
}
