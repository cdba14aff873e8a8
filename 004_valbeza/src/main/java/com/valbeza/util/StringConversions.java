package com.valbeza.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Turns a list of strings into one string and back. Each item is followed by a comma; a comma or
 * backslash inside an item is escaped with a backslash, so a list string can itself be an item of
 * another list (a PropertyList string, for example) and still come back unchanged.
 */
public class StringConversions {

    private static final char Separator = ',';
    private static final char Escape = '\\';

    public static String fromList(List list) {
        StringBuffer buffer = new StringBuffer();
        if (list != null) {
            for (Iterator i = list.iterator(); i.hasNext(); ) {
                Object item = i.next();
                String s = (item == null) ? "" : item.toString();
                for (int c = 0; c < s.length(); c++) {
                    char ch = s.charAt(c);
                    if (ch == Separator || ch == Escape) {
                        buffer.append(Escape);
                    }
                    buffer.append(ch);
                }
                buffer.append(Separator);
            }
        }
        return buffer.toString();
    }

    public static String fromVector(Vector vector) {
        return fromList(vector);
    }

    public static String fromStrings(String[] strings) {
        return fromList(strings == null ? null : Arrays.asList(strings));
    }

    /**
     * A last item without its closing comma is kept too, so a plain "a,b" reads as two items.
     */
    public static Vector toVector(String s) {
        Vector<String> items = new Vector<String>();
        if (s != null) {
            StringBuffer item = new StringBuffer();
            for (int c = 0; c < s.length(); c++) {
                char ch = s.charAt(c);
                if (ch == Escape && c + 1 < s.length()) {
                    item.append(s.charAt(++c));
                } else if (ch == Separator) {
                    items.addElement(item.toString());
                    item.setLength(0);
                } else {
                    item.append(ch);
                }
            }
            if (item.length() > 0) {
                items.addElement(item.toString());
            }
        }
        return items;
    }

    public static List<String> toList(String s) {
        return toVector(s);
    }
}
