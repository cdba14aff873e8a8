package com.velsavia.license;

/**
 * A ReleaseRequest is sent by the client to give back the license with the given Client UID.
 */
class ReleaseRequest extends Message
{
	/**
	 * Construct a new ReleaseRequest passing in the received byte data.
	 *
	 * @param data the byte data with which the Message is being constructed.
	 */
	ReleaseRequest(byte[] data)
	{
		super(MessageType.RELEASE, data);
	}


	/**
	 * Construct a new ReleaseRequest.
	 *
	 * @param uid the Client UID of the license.
	 */
	ReleaseRequest(long uid)
	{
		super(MessageType.RELEASE, uid);
	}

} // class ReleaseRequest
