package com.valbeza.io;

/**
 * Provides the shared error log.
 */
public class ErrorLog {

    public static final String LogName = "errors";

    /**
     * One Log is created when the class loads and is shared by every getLog() caller.
     */
    private static final Log errorLog = new Log(LogName);

    public static Log getLog() {
        return errorLog;
    }

}//ErrorLog
