package com.valbeza.lang;

import com.valbeza.runtime.OS;

/**
 * Lets other threads run during long work.
 */
public class TimeSharer {

    public static void yield() {
        OS.yield();
    }
}
