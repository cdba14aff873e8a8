package com.valbeza.util;

import java.util.Collections;
import java.util.List;

/**
 * Sorts lists of strings in place.
 */
public class Sort {

    public static void list(List list) {
        if (list != null) {
            Collections.sort(list);
        }
    }
}
