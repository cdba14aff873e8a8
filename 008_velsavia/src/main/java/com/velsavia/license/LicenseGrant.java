package com.velsavia.license;

import java.io.IOException;
import java.net.Socket;

/**
 * A LicenseGrant is sent by the server in response to a LicenceRequest.
 * <p>
 * It grants the user a license with the given Client UID.
 *
 */
class LicenseGrant extends Message
{
	/**
	 * Identifies the start of the UID in the message content.
	 */
	final static String UID_START_TAG = "<UID>";

	/**
	 * Identifies the end of the UID in the message content.
	 */
	final static String UID_END_TAG = "</UID>";

	/**
	 * Construct a new LicenseGrant passing in the received byte data.
	 *
	 * @param data the byte data with which the Message is being constructed.
	 */
	LicenseGrant(byte[] data)
	{
		super(MessageType.ALLOW, data);
	} // constructor


	/**
	 * Construct a new LicenseGrant.
	 *
	 * @param server      the LicenseServer that is determining the reply.
	 * @param licenseInfo information about the license that is being sent.
	 * @throws IOException if there was a problem building the content.
	 */
	LicenseGrant(LicenseServer server, LicenseInfo licenseInfo)
		throws IOException
	{
		super(MessageType.ALLOW, server.getGrantContent(), licenseInfo);
	}


	/**
	 * Get the Client UID from this license grant.
	 *
	 * @return the UID.
	 */
	long getUid()
		throws LicenseException
	{
		return parseUid(this);
	}


	/**
	 * Get the linger time from this license grant.
	 * @return linger time in milliseconds.
	 */
	long getLinger()
	{
		return this.getLongValue(0);
	}


	/**
	 * Parse the Client UID from a given license grant.
	 *
	 * @param message the Message to try to parse a UID from.
	 * @return the UID.
	 * @throws LicenseException if the UID could not be found
	 */
	static long parseUid(Message message)
		throws LicenseException
	{
		String strData = message.getContent();
		int start = strData.indexOf(UID_START_TAG);
		if (start >= 0)
		{
			int end = strData.indexOf(UID_END_TAG);
			if ((end > start))
			{
				try
				{
					return Long.valueOf(strData.substring(start + UID_START_TAG.length(), end));
				}
				catch (NumberFormatException ex)
				{
					// drop through to throw a LicenceException
				}
			}
		}

		throw new LicenseException("bad UID in license request");
	} // parseUid()



	/**
	 * Handle the given socket.
	 * The default is to do nothing.
	 * @param socket the socket.
	 */
	void onSocket(final Socket socket)
	{
	} // onSocket()



	/**
	 * Format the LicenseGrant as a String.
	 *
	 * @return the String.
	 */
	public String toString()
	{
		return super.toString() + "linger=" + getLinger() + " " + this.formatContent(64);
	} // toString()

} // class LicenseGrant
