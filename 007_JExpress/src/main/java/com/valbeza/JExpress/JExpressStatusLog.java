/*
 * Wraps a CgiEmail status sender behind a flag, and getThread returns the thread that sender
 * reports. Construction always goes through initialize, which leaves logging disabled and sets up
 * a new sender.
 */
package com.valbeza.JExpress;

import com.valbeza.net.CgiEmail;

//------------------------------------------------------------------------------------

//------------------------------------------------------------------------------------

public class JExpressStatusLog {

    //--------------------------------------------------------------------------------

    static int sequenceNumber = 0;

    boolean Enabled;
    CgiEmail statusEmail;

    //--------------------------------------------------------------------------------

    public Thread getThread() { return statusEmail.getThread(); }

    //--------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------

    public JExpressStatusLog(String recipientAddresses) {
        // The recipientAddresses argument is not used here; all setup happens in initialize.
        initialize();
    }

    private final void initialize() {

        // Status logging starts disabled, and nothing in this class sets Enabled to true, so the
        // status e-mail never starts a thread.
        Enabled = false;
        // Always assigned, so statusEmail is non-null after construction and getThread can call
        // it.
        statusEmail = new CgiEmail();

    }

    //--------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------

}
