package com.velsavia.license;

/**
 * A DenialMessage is sent by the server to refuse a request. Its content is the reason.
 */
class DenialMessage extends Message
{
	/**
	 * Construct a new DenialMessage passing in the received byte data.
	 *
	 * @param data the byte data with which the Message is being constructed.
	 */
	DenialMessage(byte[] data)
	{
		super(MessageType.DENY, data);
	}


	/**
	 * Construct a new DenialMessage.
	 *
	 * @param reason why the request is refused.
	 */
	DenialMessage(String reason)
	{
		super(MessageType.DENY, reason);
	}


	/**
	 * Format the DenialMessage as a String.
	 *
	 * @return the String.
	 */
	public String toString()
	{
		return super.toString() + getContent();
	}

} // class DenialMessage
