package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.SwingRunner;
import com.valbeza.ui.UserNotices;

/**
 * Launches the JExpress builder.
 */

public 
class JExpress 
implements Runnable, JExpressConstants {

	//
	// Static Data Members
	//////////////////////////////////////////////////////////////////

    private static String[] commandArgs;

	private static final boolean debugging = false;

	//
	// Main Method
	//////////////////////////////////////////////////////////////////

    /**
     * Main method that launches this program.
     */
    public static
    void main(
     final String[] args	// Command line arguments.
    ) {
		// This is set before any Swing component is created.
		System.getProperties().setProperty( "swing.aatext", "true" ); // enabling anti-aliased text

		// Use proxy settings from system.
		System.setProperty("java.net.useSystemProxies", "true");

		// Save the command arguments for the launch dialog.
		commandArgs = args;

		// We use a log file for debugging, but we need to set the location of the log file first.
    	Log.setLogDir(DataFiles.getDataDir().getPath()); 
	
		// The log directory must be set before the log is initialized.
		JExpressWizard.initLog();
		
		debug("starting JExpress main()");

		// Create the window on the Event Dispatch Thread.
		try {
			// Only RuntimeExceptions are caught here. run() handles its own failures and exits the
			// JVM.
			SwingRunner.invokeAndWait( new JExpress());
		} catch (RuntimeException e) {
			UserNotices un = new UserNotices();
			// Error notices are shown without icons.
			UserNotices.setShowIcons(false);
			un.awtNoteError("Unable to start JExpress (" + e.getMessage() + ")");
			System.exit(-1);
		}
	
		debug("exiting JExpress main()");
	}

	//
	// Creation and Set-Up
	///////////////////////////////////////////////////////////////////

	/**
	 * Create and show the launch dialog.
	 */
	public
	void run() {
		boolean launched;

		try{
			debug("about to instantiate LaunchDialog");

			final LaunchDialog main = new LaunchDialog(commandArgs);
			if (main == null) {
				debug("Unexpected error while launching JExpress");
				new UserNotices().awtNoteError("Unexpected error while launching JExpress. See the errors.log for more details.");
				logStartupError("Unexpected error while launching JExpress");
				launched = false;
			} else if (main.createDialog()) {
				debug("about to show LaunchDialog");

				// Block until the user either launches the dialog or presses the exit button.
				if (main.showLaunchDialog()) {
					// The dialog is shown only when it asks to be. Otherwise launchOk() decides on
					// its own.
					main.setVisible(true);
				}
				
				// The dialog's result decides whether startup continues.
				launched = main.launchOk();
			} else {
				debug("Unable to create dialog while launching JExpress");
				new UserNotices().awtNoteError("Unable to create dialog while launching JExpress. See the errors.log for more details.");
				logStartupError("Unable to create dialog while launching JExpress");
				launched = false;
			}
		} catch (Exception e){
			debug(e);

			// Create an AWT dialog so we can display the message to the user.
			new UserNotices().awtNoteError("Unexpected launch error. See the errors.log for more details.");
			// Every failure is both shown to the user and logged to the errors log.
			logStartupError("Unexpected launch error: ", e);
			launched = false;
		}
	
		// If there was an error, we will not continue execution.
		if (launched) {
			// Continuing execution
			debug("launched successfully");
		} else {
			/*
			 * LAUNCHING THREAD: This next call tells the
			 * entire JVM to stop.
			 */
			debug("exiting with error");
			// Any failed path ends the JVM with a nonzero status.
			System.exit(-1);
		}
	}
	 
 //
 // Miscelleneous Worker Methods
 ///////////////////////////////////////////////////////////////////

 /**
  * Log errors that arise during program launch.
  * @param err The text of the error message.
  */
 private static
 void logStartupError(
  final String err 	// The error to log.
 ) {
  Interaction.logError(err);
  // The error is also echoed to stderr, so it is visible even without the log file.
  System.err.println("Error: " + err);
 }

 /**
  * Log errors that arise during program launch.
  * @param err The text of the error message.
  * @param e The exception to log.
  */
 private static
 void logStartupError(
  final String err, 	// The error to log.
  final Throwable e 	// The exception that caused the error.
 ) {
  // The exception's string form is appended to the message after a colon.
  logStartupError(err + ": " + e);
 }

 /**
  * Write data to the debug log.
  * @param e  The exception.
  */
 private static
 void debug(
  final Exception e
 ) {
  Interaction.logException("Start up error", e);
 }
 	
 /**
  * Write data to the debug log.
  * @param data  A log statement.
  */
 private static
 void debug(
  final String data
 ) {
  Interaction.log(data);
 }
}
