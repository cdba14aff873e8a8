/*
 * Sends one ConvertAPI event on its own thread, started by the constructor, so the caller is not
 * blocked by network delays. Callers poll finishedNotice() and then read noticeSentOk(). Both
 * flags are volatile so the polling thread sees the worker's writes. In run, ok is written before
 * finished, so once finished is true, ok already holds the final result.
 */
package com.valbeza.JExpress;

import com.valbeza.Convert.ConvertAPI;

public class JExpressConvertAPI implements Runnable {

    public final static String InstalledEvent = "install";
    public final static String UninstalledEvent = "uninstall";
    public final static String UpdatedEvent = "update";
    public final static String StartedAppEvent = "start";
    public final static String StoppedAppEvent = "stop";
    
    private volatile boolean ok;
    private volatile boolean finished;
    private String programName;
    private String website;
    private String event;

    private Thread thread;

    public boolean noticeSentOk() {
        return ok;
    }

    public boolean finishedNotice() {
        return finished;
    }

    public void run() {
        try {
            ok = new ConvertAPI().sendEvent(programName, website, event);
        } catch (Exception e) {
            ok = false;
        }
        // Set last and in every case, including failure, so a poller waiting on it always ends.
        finished = true;
    }

    private final void initFields() {
        ok = false;
        finished = false;
    }

    public JExpressConvertAPI(String program, String site, String sentEvent) {
        initFields();

        programName = program;
        website = site;
        event = sentEvent;

        try {
            thread = new Thread(this);
            thread.start();
        } catch (Exception e) {
            // If the thread cannot be started, the notice is marked finished and failed at once,
            // so pollers do not wait forever.
            ok = false;
            finished = true;
        }
    }
}
