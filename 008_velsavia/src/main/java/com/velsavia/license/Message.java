package com.velsavia.license;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A message passed between a {@link LicenseClient} and a license server.
 * <p>
 * On the wire a message is its type (one byte), the length of its data (an int) and the data: the
 * content as text, in which tagged values such as the client UID are held.
 */
abstract class Message
{
	/**
	 * The longest data that is accepted.
	 */
	private static final int MAX_LENGTH = 65536;

	/**
	 * Identify a long value in the message content.
	 */
	static final String LONG_START_TAG = "<LONG>";
	static final String LONG_END_TAG = "</LONG>";

	/**
	 * The type of this message.
	 */
	final MessageType type;

	/**
	 * The character set of the content.
	 */
	final Charset charset = StandardCharsets.UTF_8;

	/**
	 * The message data.
	 */
	final byte[] data;


	/**
	 * Construct a Message from received data.
	 *
	 * @param type the message type.
	 * @param data the message data.
	 */
	Message(MessageType type, byte[] data)
	{
		this.type = type;
		this.data = data;
	}


	/**
	 * Construct a Message with the given content.
	 *
	 * @param type    the message type.
	 * @param content the content.
	 */
	Message(MessageType type, String content)
	{
		this.type = type;
		this.data = content.getBytes(this.charset);
	}


	/**
	 * Construct a Message whose content is a client UID.
	 *
	 * @param type the message type.
	 * @param uid  the Client UID.
	 */
	Message(MessageType type, long uid)
	{
		this(type, LicenseGrant.UID_START_TAG + uid + LicenseGrant.UID_END_TAG);
	}


	/**
	 * Construct a Message with the given content followed by the UID and the linger time of a license.
	 *
	 * @param type    the message type.
	 * @param content the content.
	 * @param info    the license whose UID and linger time (the first long value) are added.
	 */
	Message(MessageType type, String content, LicenseInfo info)
	{
		this(type, content + LicenseGrant.UID_START_TAG + info.getUid() + LicenseGrant.UID_END_TAG +
			LONG_START_TAG + info.getLinger() + LONG_END_TAG);
	}


	/**
	 * Get the content of this message.
	 *
	 * @return the content as text.
	 */
	String getContent()
	{
		return new String(this.data, this.charset);
	}


	/**
	 * Get a long value held in the content.
	 *
	 * @param index the index of the value: 0 for the first.
	 * @return the value.
	 * @throws RuntimeException if there is no such value.
	 */
	long getLongValue(int index)
	{
		String content = getContent();
		int start = -1;
		for (int i = 0; i <= index; i++)
		{
			start = content.indexOf(LONG_START_TAG, start + 1);
			if (start < 0)
				throw new NumberFormatException("no long value " + index + " in message");
		}
		return Long.parseLong(content.substring(start + LONG_START_TAG.length(), content.indexOf(LONG_END_TAG, start)));
	}


	/**
	 * Format the content, cut to the given length.
	 *
	 * @param maxLength the most characters to give.
	 * @return the content, ending in "..." where it was cut.
	 */
	String formatContent(int maxLength)
	{
		String content = getContent();
		return content.length() <= maxLength ? content : content.substring(0, maxLength) + "...";
	}


	/**
	 * Write this message.
	 *
	 * @param out   the stream to write to.
	 * @param debug if true, the message is printed.
	 * @throws IOException if the message could not be written.
	 */
	void write(OutputStream out, boolean debug)
		throws IOException
	{
		DataOutputStream dataOut = new DataOutputStream(out);
		dataOut.writeByte(this.type.ordinal());
		dataOut.writeInt(this.data.length);
		dataOut.write(this.data);
		dataOut.flush();
		if (debug)
			System.out.println("License debug: sent " + this);
	}


	/**
	 * Read a message.
	 *
	 * @param in    the stream to read from.
	 * @param debug if true, the message is printed.
	 * @return the message, as the class of its type.
	 * @throws IOException if no message could be read.
	 */
	static Message read(InputStream in, boolean debug)
		throws IOException
	{
		DataInputStream dataIn = new DataInputStream(in);
		int code = dataIn.readUnsignedByte();
		int length = dataIn.readInt();
		if (code >= MessageType.values().length || length < 0 || length > MAX_LENGTH)
			throw new IOException("not a license message");
		byte[] data = new byte[length];
		dataIn.readFully(data);

		Message message;
		switch (MessageType.values()[code])
		{
			case REQUEST:
				message = new LicenseRequest(data);
				break;
			case ALLOW:
				message = new LicenseGrant(data);
				break;
			case REFRESH:
				message = new RefreshRequest(data);
				break;
			case ACK:
				message = new RefreshAck(data);
				break;
			case RELEASE:
				message = new ReleaseRequest(data);
				break;
			default:
				message = new DenialMessage(data);
				break;
		}
		if (debug)
			System.out.println("License debug: received " + message);
		return message;
	}


	/**
	 * Format the Message as a String: its type.
	 *
	 * @return the String.
	 */
	public String toString()
	{
		return this.type + ": ";
	}

} // class Message
