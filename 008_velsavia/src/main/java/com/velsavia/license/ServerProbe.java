package com.velsavia.license;

import com.velsavia.util.Beep;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLSocket;
import javax.swing.JOptionPane;

/**
 * A Thread that checks whether a license server answers at an address and port, and tells the user
 * of a {@link LicenseServerDialog} the result. The dialog is disabled while the check runs.
 */
class ServerProbe extends Thread
{
	private static final int timeout = 10000; // millisecs

	private final LicenseServerDialog dialog;
	private final InetAddress address;
	private final int port;


	/**
	 * Create a probe.
	 *
	 * @param dialog  the dialog to report to.
	 * @param address the server address.
	 * @param port    the server port.
	 */
	ServerProbe(LicenseServerDialog dialog, InetAddress address, int port)
	{
		this.dialog = dialog;
		this.address = address;
		this.port = port;
	}


	/**
	 * Check the server and show the result.
	 */
	public void run()
	{
		this.dialog.setEnabled(false);
		String where = this.address.getHostAddress() + " port " + this.port;
		String error = null;
		try
		{
			if (!isAlive(this.address, this.port, timeout))
				error = "no license server answered at " + where;
		}
		catch (IOException e)
		{
			error = "no license server at " + where + " (" + e.getMessage() + ")";
		}
		this.dialog.setEnabled(true);

		if (error == null)
			JOptionPane.showMessageDialog(this.dialog, "A license server is running at " + where + ".",
				"Verify Succeeded", JOptionPane.INFORMATION_MESSAGE);
		else
		{
			Beep.boop();
			JOptionPane.showMessageDialog(this.dialog, "Error: " + error + ".", "Verify Failed!", JOptionPane.ERROR_MESSAGE);
		}
	} // run()


	/**
	 * Check whether a license server answers: connect, and complete the SSL handshake.
	 *
	 * @param address the server address.
	 * @param port    the server port.
	 * @param timeout the connection timeout, in milliseconds.
	 * @return true if the server completed the handshake.
	 * @throws IOException if the server could not be reached.
	 */
	static boolean isAlive(InetAddress address, int port, int timeout)
		throws IOException
	{
		try (SSLSocket socket = (SSLSocket)LicenseClient.socketFactory.createSocket())
		{
			socket.setEnabledCipherSuites(socket.getSupportedCipherSuites());
			socket.connect(new InetSocketAddress(address, port), timeout);
			socket.setSoTimeout(timeout);
			socket.startHandshake();
			return socket.getSession().isValid();
		}
	} // isAlive()

} // class ServerProbe
