package com.velsavia.license;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A LicenseRequest is sent by the client to request a license from the server.
 *
 */
class LicenseRequest extends Message
{
	final static String PROG_START_TAG = "<PROGNAME>";
	final static String PROG_END_TAG = "</PROGNAME>";
	final static String VERSION_START_TAG = "<VERSION>";
	final static String VERSION_END_TAG = "</VERSION>";


	/**
	 * Construct a new LicenseRequest passing in the received byte data.
	 *
	 * @param data the byte data with which the Message is being constructed.
	 */
	LicenseRequest(byte[] data)
	{
		super(MessageType.REQUEST, data);
	} // constructor


	/**
	 * Construct a new LicenseRequest.
	 *
	 * @param programName    the requesting program name.
	 * @param programVersion the requesting program version.
	 */
	LicenseRequest(String programName, String programVersion)
	{

		super(MessageType.REQUEST, PROG_START_TAG + programName + PROG_END_TAG +
			VERSION_START_TAG + programVersion + VERSION_END_TAG);
	}


	/**
	 * Parse the program name from the contents of the given LicenseRequest.
	 *
	 * @param message the Message to try to parse the program name from.
	 * @return the program name
	 * @throws LicenseException if there was a problem extracting the program name.
	 */
	static String parseProgramName(Message message)
		throws LicenseException
	{
		String strData = message.getContent();
		int start = strData.indexOf(PROG_START_TAG);
		if (start >= 0)
		{
			int end = strData.indexOf(PROG_END_TAG);
			if (end > start)
				return strData.substring(start + PROG_START_TAG.length(), end);
		}

		throw new LicenseException("bad program name in license request");
	} // parseProgramName()


	/**
	 * Parse the version from the contents of the given LicenseRequest.
	 *
	 * @param message the Message to try to parse the version from.
	 * @return the version
	 * @throws LicenseException if there was a problem extracting the version.
	 */
	static String parseVersion(Message message)
		throws LicenseException
	{
		String strData = message.getContent();
		int start = strData.indexOf(VERSION_START_TAG);
		if (start >= 0)
		{
			int end = strData.indexOf(VERSION_END_TAG);
			if (end > start)
				return strData.substring(start + VERSION_START_TAG.length(), end);
		}

		throw new LicenseException("bad version in license request");
	} // parseVersion()


	/**
	 * Handle the request by determining whether there is a license free, and constructing and sending a
	 * LicenceGrant or DenialMessage as appropriate.
	 *
	 * @param server the LicenseServer handling the LicenseRequest
	 * @param socket the Socket that the LicenseRequest has arrived on.
	 * @param debug  the debug flag passed on when writing the reply.
	 * @throws java.io.IOException if anything goes wrong with the I/O to the client.
	 */
	void handleRequest(LicenseServer server, Socket socket, boolean debug)
		throws IOException
	{
		try
		{
			String program = parseProgramName(this);
			String version = parseVersion(this);
			long linger = server.getLinger();
			InetAddress address = socket.getInetAddress();
			LicenseInfo licenseInfo = LicenseInfo.create(address, address.getHostName(),
				LicenseServer.getLicenseData(), linger, program, version);

			// check how many licenses are allowed for this version
			int numLicensesAllowedThisVersion = licenseInfo.getNumLicenses();
			int numLicensesInUseThisVersion = server.countLicensesInUse(version);

			// check how many licenses are available for the given version
			if (numLicensesInUseThisVersion >= numLicensesAllowedThisVersion)
				// if too many, clear expired clients to make room
				server.removeExpiredClients();

			// now do the check
			if (server.countLicensesInUse(version) >= numLicensesAllowedThisVersion)
			{
				// no licence free, so reject licence
				new DenialMessage(server.getDenialReason()).write(socket.getOutputStream(), debug);
			}
			else // make licence
			{
				LicenseGrant licenseGrant = new LicenseGrant(server, licenseInfo);
				licenseGrant.write(socket.getOutputStream(), debug);
				server.addClient(licenseInfo);
			}

		} catch (LicenseException e)
		{
			new DenialMessage(e.getMessage()).write(socket.getOutputStream(), debug);
		}

	}  // handleRequest()


	/**
	 * Format the LicenseRequest as a String.
	 *
	 * @return the String.
	 */
	public String toString()
	{
		return super.toString() + new String(this.data, this.charset);
	} // toString()

} // class LicenseRequest
