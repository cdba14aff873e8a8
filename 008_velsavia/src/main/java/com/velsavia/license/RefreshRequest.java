package com.velsavia.license;

/**
 * A RefreshRequest is sent by the client to refresh the license with the given Client UID.
 */
class RefreshRequest extends Message
{
	/**
	 * Construct a new RefreshRequest passing in the received byte data.
	 *
	 * @param data the byte data with which the Message is being constructed.
	 */
	RefreshRequest(byte[] data)
	{
		super(MessageType.REFRESH, data);
	}


	/**
	 * Construct a new RefreshRequest.
	 *
	 * @param uid the Client UID of the license.
	 */
	RefreshRequest(long uid)
	{
		super(MessageType.REFRESH, uid);
	}

} // class RefreshRequest
