package com.velsavia.license;

/**
 * A RefreshAck is sent by the server to acknowledge a {@link RefreshRequest}.
 */
class RefreshAck extends Message
{
	/**
	 * Construct a new RefreshAck passing in the received byte data.
	 *
	 * @param data the byte data with which the Message is being constructed.
	 */
	RefreshAck(byte[] data)
	{
		super(MessageType.ACK, data);
	}


	/**
	 * Get the Client UID of the refreshed license.
	 *
	 * @return the UID.
	 * @throws LicenseException if the UID could not be found.
	 */
	long getUid()
		throws LicenseException
	{
		return LicenseGrant.parseUid(this);
	}

} // class RefreshAck
