/*
 * Builds the nested structure a project file holds: a menu PropertyList inside a menus list inside
 * a FileGroup's properties. The group is serialized to a string and joined by StringConversions
 * with a second, empty group. The outer list is saved to a file and loaded into a new
 * PropertyList. Each layer is then unpacked in reverse, comparing the name, description, elements,
 * nested values and the empty group.
 */
package com.valbeza.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valbeza.io.FileGroup;

/**
 * A menu list nested in a file group's PropertyList, the groups joined in a StringConversions list
 * (as FileGroupsListEditor stores them), saved in a settings file and read back.
 */
class PropertyListTest {
    @TempDir Path tmp;

    @Test
    void nestedListsRoundTripThroughAFile() {
        PropertyList menu = new PropertyList();
        // The comma and backslashes check that the value survives being nested inside
        // string-encoded lists two levels deep.
        menu.setProperty("longName", "Start, then \\stop\\");
        menu.setBooleanProperty("menuAutoStartup", true);
        PropertyList menus = new PropertyList();
        menus.setPropertyListProperty("App", menu);

        // The elements include one with a comma and a trailing empty string, and the round trip
        // must keep both, in order.
        Vector<String> elements = new Vector<>(List.of("lib/a.jar", "docs,with comma", ""));
        FileGroup group = new FileGroup("Core", "the core, files", elements);
        group.getProperties().setPropertyListProperty("menus", menus);
        Vector<String> groups = new Vector<>();
        groups.add(group.getProperties().toString());
        // An empty description and no elements check that a group with nothing in it also
        // survives.
        groups.add(new FileGroup("Empty", "", new Vector<>()).getProperties().toString());

        PropertyList settings = new PropertyList();
        settings.setProperty("fileGroupsTypes", StringConversions.fromVector(groups));
        File file = tmp.resolve("project.properties").toFile();
        assertTrue(settings.save(file));

        PropertyList loaded = new PropertyList();
        assertTrue(loaded.load(file.getPath()));
        // The joined string is split back into one string per group, in the order they were added.
        List<String> groupStrings = StringConversions.toList(loaded.getProperty("fileGroupsTypes", ""));
        assertEquals(2, groupStrings.size());
        PropertyList first = new PropertyList();
        first.fromString(groupStrings.get(0));
        FileGroup back = new FileGroup(first);
        assertEquals("Core", back.getName());
        assertEquals("the core, files", back.getDescription());
        assertEquals(elements, back.getElements());
        PropertyList backMenu = back.getProperties().getPropertyListProperty("menus").getPropertyListProperty("App");
        assertEquals("Start, then \\stop\\", backMenu.getProperty("longName"));
        assertTrue(backMenu.getBooleanProperty("menuAutoStartup", false));
        PropertyList second = new PropertyList();
        second.fromString(groupStrings.get(1));
        assertEquals("Empty", new FileGroup(second).getName());
        assertTrue(new FileGroup(second).getElements().isEmpty());
    }
}
