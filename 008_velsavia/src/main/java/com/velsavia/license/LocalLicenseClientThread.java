package com.velsavia.license;

import com.velsavia.platform.ExitStatus;

import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * A client Thread that refreshes a license locally.
 * <p>
 * The Thread refreshes the licence every 30 seconds, retrying after a short delay if a refresh fails.
 */
public class LocalLicenseClientThread extends Thread
{
	private static final int retryDelay = 30000; // millisecs

	/**
	 * The program name that is used to obtain the licence.
	 */
	private final String programName;

	/**
	 * The program version that is used to obtain the licence.
	 */
	private final String programVersion;

	/**
	 * Flag passed on when obtaining the licence.
	 */
	private final boolean refreshFlag;

	/**
	 * Flag the debug value.
	 */
	private final boolean debug = LicenseManager.isDebugEnabled();

	/**
	 * Only one instance is permitted to run.
	 */
	private static LocalLicenseClientThread instance = null;


	/**
	 * Creates the refresh Thread.
	 *
	 * @param programName    the program name to ask a license for.
	 * @param programVersion the program version to ask a license for.
	 * @param refresh        flag passed on when obtaining the licence.
	 * @throws InstantiationException if an instance of this object is already running.
	 */
	LocalLicenseClientThread(String programName, String programVersion, boolean refresh)
		throws InstantiationException
	{
		if (instance == null)
		{
			this.programName = programName;
			this.programVersion = programVersion;
			this.refreshFlag = refresh;
			instance = this;
		}
		else
			throw new InstantiationException("LocalLicenseClientThread already running");
	} // LocalLicenseClientThread (constructor)


	/**
	 * Refresh the license.
	 */
	public void run()
	{
		int sleepInterval = retryDelay;
		final boolean platformDebug = com.velsavia.platform.PlatformUtils.isDebug();

		while (true)
		{
			try
			{
				Thread.sleep(sleepInterval);
			}
			catch (InterruptedException ex)
			{
				if (debug)
					System.out.println("License debug: ERROR: " + ex.getMessage() + ".");
				if (platformDebug)
					System.err.println("License: ERROR: " + ex.getMessage() + ".");

				try
				{
                    String[] options = {"Retry", "Exit"};
                    if (JOptionPane.showOptionDialog(null, "ERROR: " + ex.getMessage() + ". Retry?",
                            "Licensing Error",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.ERROR_MESSAGE,
                            null,
                            options,
                            options[0]) != JOptionPane.YES_OPTION)
                        System.exit(ExitStatus.NO_LICENSE.getStatus()); // close all
                }
				catch (HeadlessException hex) // failed licence
				{
					System.exit(ExitStatus.NO_LICENSE.getStatus()); // close all
				}
			}

			sleepInterval = 100;
			if (LicenseManager.obtain(this.programName, this.programVersion, this.refreshFlag) == null)
			{
				if (this.debug)
					System.out.println("License debug: ERROR: could not refresh license.");
				if (platformDebug)
					System.err.println("License: ERROR: could not refresh license.");

				try
				{
                    String[] options = {"Retry", "Exit"};
                    if (JOptionPane.showOptionDialog(null, "ERROR: could not refresh license. Retry?",
                            "Licensing Error",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.ERROR_MESSAGE,
                            null,
                            options,
                            options[0]) != JOptionPane.YES_OPTION)
                        System.exit(ExitStatus.NO_LICENSE.getStatus()); // close all
                }
				catch (HeadlessException ex) // failed licence
				{
					System.exit(ExitStatus.NO_LICENSE.getStatus()); // close all
				}
			}
			else // success
				sleepInterval = retryDelay;
		} // while (true)
	} // run()


	public static void main(String[] args)
	{
		System.out.println("Testing LocalLicenseCient.");
		LocalLicenseClientThread client = null;
		try
		{
			client = new LocalLicenseClientThread("Jim", "7.0", false);
			client.start();
			System.out.println("LocalLicenseClient: acquired license.");
			try
			{
				Thread.sleep(31000); // wait for a refresh
			}
			catch (InterruptedException ex)
			{
				System.out.println("interrupted");
			}
			System.out.println("LocalLicenseClient: license relinquished. PASSED.");
		}
		catch (InstantiationException ex)
		{
			System.out.println("License denied: " + ex.getMessage());
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		}
		System.exit(0);
	} // main()

} // class LocalLicenseClientThread
