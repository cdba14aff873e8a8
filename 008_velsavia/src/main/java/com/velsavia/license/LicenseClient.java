package com.velsavia.license;

import com.velsavia.platform.ExitStatus;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * A client Thread that requests, and refreshes, a licence from a {@link com.velsavia.license.LicenseServer}.
 * <p>
 * The client obtains the licence first. It then starts up a Thread which refreshes itself periodically, at 40%
 * of the license period. Thus, if the license period is 15 minutes, the background Thread will refresh the license
 * every 6 minutes.
 */
public class LicenseClient extends Thread
{
	private static final int connectTimeout = 10000; // millisecs
	private static final float refreshFraction = 0.4f; // how often we should refresh the license, as a fraction of the total license time
	private static final int maxWarnings = 5;
	private static final int warningRetryDelay = 30000; // millisecs
	static final SSLSocketFactory socketFactory = LicenseServer.sslContext.getSocketFactory();


	/**
	 * The license server address.
	 */
	private final InetAddress serverAddress;

	/**
	 * The license server port.
	 */
	private final int serverPort;

	/**
	 * The program name that is used to obtain the licence.
	 */
	private final String programName;

	/**
	 * The program version that is used to obtain the licence.
	 */
	private final String programVersion;

	/**
	 * The User ID of this licence.
	 */
	private long uid;

	/**
	 * The licence duration.
	 */
	private final long licenseDuration;

	/**
	 * Flag the debug value.
	 */
	private final boolean debug = LicenseManager.isDebugEnabled();


	/**
	 * Attempt to obtain a License from a {@link com.velsavia.license.LicenseServer}.
	 * If this is successful, register a shutdown hook that releases the licence.
	 *
	 * @param serverAddress  the InetAddress of the license server.
	 * @param serverPort     the port number of the license server.
	 * @param programName    the program name to ask a license for.
	 * @param programVersion the program version to ask a license for.
	 * @throws LicenseException if a license could not be obtained for any reason. The exception message gives the details.
	 */
	LicenseClient(InetAddress serverAddress, int serverPort, String programName, String programVersion)
		throws LicenseException
	{
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
		this.programName = programName;
		this.programVersion = programVersion;

		SSLSocket socket = null;
		try
		{
			// now connect to the server
			socket = (SSLSocket)socketFactory.createSocket();
			String cipherSuites[] = socket.getSupportedCipherSuites();
			socket.setEnabledCipherSuites(cipherSuites);
			socket.connect(new InetSocketAddress(serverAddress, serverPort), connectTimeout);

			OutputStream outputStream = socket.getOutputStream();
			InputStream inputStream = socket.getInputStream();

			new LicenseRequest(programName, programVersion).write(outputStream, debug);
			outputStream.flush();
			Message licenseReply = Message.read(inputStream, debug);
			socket.close();
			if (!(licenseReply instanceof LicenseGrant))
			{
				throw new LicenseException(licenseReply.getContent());
			}
			else
			{
				this.uid = ((LicenseGrant)licenseReply).getUid();
				this.licenseDuration = ((LicenseGrant)licenseReply).getLinger();
				// on exit, try to release the lock
				Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
			}
		}

		catch (UnknownHostException e)
		{
			throw new LicenseException("license request rejected: unknown host \"" + e.getMessage() + "\"");
		}
		catch (Exception e)
		{
			throw new LicenseException("license request rejected: " + e.getMessage());
		}
		finally
		{
			if (socket != null)
			{
				try { socket.close(); }
				catch (Exception ex) {}
			}
		}
	} // LicenseClient (constructor)



	/**
	 * Refresh the license.
	 */
	public void run()
	{
		int refreshInterval = (int)((float)this.licenseDuration * refreshFraction);
		int warnings = 0; // number of communications warnings
		final boolean platformDebug = com.velsavia.platform.PlatformUtils.isDebug();
		try
		{
			// regularly refresh the licence
			while (true)
			{
				Thread.sleep(refreshInterval);
				refreshInterval = 100;

				// check that the server is reachable before refreshing
				boolean serverOK = false;
				while (!serverOK) // check for the server being alive
				{
					String probeException = "";
					try
					{
						serverOK = ServerProbe.isAlive(this.serverAddress, this.serverPort, connectTimeout);
					}
					catch (IOException e)
					{
						probeException = e.getMessage();
					}

					if (!serverOK)
					{
                        String[] options = {"Retry", "Exit"};
                        if (JOptionPane.showOptionDialog(null, "License server is unreachable on port " + this.serverPort + " (" +
						    probeException + "). Retry?",
                                "Network Error",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.ERROR_MESSAGE,
                                null,
                                options,
                                options[0]) != JOptionPane.YES_OPTION)
                        {
                            System.exit(ExitStatus.NO_LICENSE.getStatus()); // close all
                        }
                    }
				}

				SSLSocket socket = null;
				try
				{
					socket = (SSLSocket)socketFactory.createSocket(this.serverAddress, this.serverPort);
					String cipherSuites[] = socket.getSupportedCipherSuites();
					socket.setEnabledCipherSuites(cipherSuites);
					OutputStream outputStream = socket.getOutputStream();
					InputStream inputStream = socket.getInputStream();
					// send a refresh request:
					new RefreshRequest(this.uid).write(outputStream, this.debug);
					outputStream.flush();
					Message refreshReply = Message.read(inputStream, this.debug);
					if (refreshReply instanceof RefreshAck)
					{
						if (((RefreshAck)refreshReply).getUid() != this.uid)
							throw new LicenseException("license refresh failed: UID mismatch");
						refreshInterval = (int)((float)this.licenseDuration * refreshFraction);
						warnings = 0;
					}
					else if (refreshReply instanceof DenialMessage)
					{
						// try to regain the lock
						socket = (SSLSocket)socketFactory.createSocket(this.serverAddress, this.serverPort);
						cipherSuites = socket.getSupportedCipherSuites();
						socket.setEnabledCipherSuites(cipherSuites);
						outputStream = socket.getOutputStream();
						inputStream = socket.getInputStream();
						new LicenseRequest(this.programName, this.programVersion).write(outputStream, this.debug);
						outputStream.flush();
						Message licenseReply2 = Message.read(inputStream, this.debug);

						if (licenseReply2 instanceof LicenseGrant)
						{
							this.uid = ((LicenseGrant)licenseReply2).getUid();
							refreshInterval = (int)((float)this.licenseDuration * refreshFraction);
							warnings = 0;
						}
						else // failed to get the license
						{
							if (warnings > maxWarnings)
								throw new LicenseException(licenseReply2.getContent());

							JOptionPane.showMessageDialog(null, "Connection to license server lost (" + Integer.toString(maxWarnings - warnings) + " warnings left).\n" +
								"Please save your work and restart as soon as possible.", "Network Error", JOptionPane.WARNING_MESSAGE);
							warnings++;
							refreshInterval = warningRetryDelay;
						}
					}
				}
				catch (IOException ex1)
				{
					// Couldn't connect to the server.
					if (this.debug)
						System.out.println("License debug: could not connect to license server " + this.serverAddress);
                    String[] options = {"Retry", "Exit"};
                    if (JOptionPane.showOptionDialog(null, "ERROR: " + ex1.getMessage() + ". Retry?",
                            "Licensing Error",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.ERROR_MESSAGE,
                            null,
                            options,
                            options[0]) != JOptionPane.YES_OPTION)
                        System.exit(ExitStatus.NO_LICENSE.getStatus()); // close all
                }
				catch (LicenseException ex)
				{
					if (this.debug)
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
				finally
				{
					if (socket != null)
					{
						try
						{
							socket.close();
						}
						catch (IOException ex3)
						{
						}
					}
				}
			}
		}
		catch (InterruptedException ex)
		{
			System.err.println("ERROR: connection to license server " + this.serverAddress + " lost. Exiting.");
			System.exit(ExitStatus.NO_LICENSE.getStatus()); // close all
		}
		catch (HeadlessException hex) // failed licence
		{
			System.err.println("ERROR: connection to license server " + this.serverAddress + " lost. Exiting.");
			System.exit(ExitStatus.NO_LICENSE.getStatus()); // close all
		}
		finally
		{
			this.release();
		}
	} // run()



	/**
	 * Get the licence UID.
	 *
	 * @return the licence UID.
	 */
	long getUid()
	{
		return this.uid;
	} // getUid()



	/**
	 * Send a request to the license server to release the license.
	 */
	private void release()
	{
		// release the lock by sending a request to the server
		try
		{
			SSLSocket socket = (SSLSocket)socketFactory.createSocket(this.serverAddress, this.serverPort);
			String cipherSuites[] = socket.getSupportedCipherSuites();
			socket.setEnabledCipherSuites(cipherSuites);
			OutputStream outputStream = socket.getOutputStream();
			new ReleaseRequest(this.uid).write(outputStream, this.debug);
			outputStream.flush();
			socket.close();
		}
		catch (IOException ex1)
		{
			// do nothing - we've lost contact with the server
		}
	} // release()



	/**
	 * Class to tidy up on exit.
	 */
	private static class ShutdownHook extends Thread
	{
		/**
		 * Store a reference to the parent object.
		 */
		private final LicenseClient owner;

		ShutdownHook(LicenseClient owner)
		{
			this.owner = owner;
		}

		public void run()
		{
			// release the UID on exit
			this.owner.release();
		} // run()

	} // private static class ShutdownHook




	public static void main(String[] args)
	{
		LicenseClient client = null;

		try
		{
			// test the LicenseClient
			InetAddress serverAddress = InetAddress.getByName("localhost");
			client = new LicenseClient(serverAddress, 7969, "Jim", "7.0");
			client.start();
			try
			{
				Thread.sleep(20000);
			}
			catch (InterruptedException ex2)
			{
				System.out.println("interrupted");
			}
		}
		catch (LicenseException ex)
		{
			System.err.println("License denied: " + ex.getMessage() + ".");
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		}
		catch (UnknownHostException ex)
		{
			System.err.println("License denied: " + ex.getMessage() + ".");
			System.exit(ExitStatus.UNKNOWN_HOST.getStatus());
		}
		System.exit(ExitStatus.NORMAL.getStatus());

	} // main()

} // class LicenseClient
