/*
 * Turns one XML message from the server into a published "server.xml.command" event. The root
 * element must be "request", and its "name" attribute is the command. For "SEND_FILE", the binary
 * data is first written to disk through Timestamps.receiveFile. On failure a "receive-failed"
 * parameter is added, which subscribers see in the same params. Any exception, such as a request
 * without a name, ends processing with output only when DEBUG is set.
 */
package wyvern.client.core;

import java.util.Map;

import wyvern.client.util.SimplePubSub;
import wyvern.common.util.Strings;
import wyvern.util.XMLParams;
import wyvern.util.XMLSimple;

/**
 * Dispatches XML commands in client.
 */
public class XMLDispatcher
{
	public static void xmlCommand (String xml, byte[] data)
	{
		if (DEBUG)
		{
			debug("xmlCommand");

			debugShort(xml);

			if (data != null)
				debugShort("  -- included " + data.length + " bytes of binary data");

		}

		try
		{
			if (DEBUG)
			{
				debug(" -- parsing XML");
			}

			new XMLSimple();

			XMLSimple.Element root = XMLSimple.readString(xml);

			if (!root.getName().equals("request"))
			{
				if (DEBUG)
					debug(" -- got non-request element, bailing");
				return;
			}

			Map attrs = root.getAttrs();

			String command = (String) attrs.get("name");
			if (DEBUG)
			{
				debug(" -- read request: " + command);
			}

			XMLParams params = root.toParams();

			if (command.equals("SEND_FILE"))
			{
				receiveFile (params, data);
			}

			if (DEBUG)
			{
				debug(" -- publishing server.xml.command");
			}

			SimplePubSub.publish ("server.xml.command", command, // could be parsed from xml, but..
					      xml, root, attrs, data, params);
		}
		catch (Exception xc)
		{
			if (DEBUG)
				debug (Strings.captureStackTrace (xc));

		}
	}

	/**
	 * The bytes go into params under "data" because Timestamps.receiveFile reads them from there.
	 */
	private final static void receiveFile (XMLParams params, byte[] data)
	{
		if (DEBUG)
			debug ("receiveFile");

		params.put("data", data);

		if (DEBUG)
		{
			debug (" -- params:");
			debugShort (params.toString());
		}

		if (!Timestamps.receiveFile (params))
		{
			debug(" -- receive failed");
			// Stored as the string "true" in the params object that is published next.
			params.put("receive-failed", "true");
		}
	}

	//---- DEBUG ---------------------------------------------------------------

	public static void debug (String msg)
	{
		if (DEBUG)
		{
			msg = "XMLDispatcher: " + msg;
			System.out.println(msg);
			DebugManager.message(msg);
		}
	}

	public static void debugShort (String msg)
	{
		if (DEBUG)
		{
			msg = "XML: " + msg;
			System.out.println(msg);
			DebugManager.message(msg);
		}
	}

	//---- STATICS -------------------------------------------------------------

	public static boolean DEBUG = false;
}
