package com.valbeza.io;

/**
 * Provides the shared warning log.
 */
public class WarningLog {

    public static final String LogName = "warnings";

    private static final Log warningLog = new Log(LogName);

    public static Log getLog() {
        return warningLog;
    }

}//WarningLog
