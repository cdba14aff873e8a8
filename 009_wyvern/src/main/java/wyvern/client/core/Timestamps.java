/*
 * Decides which image files the client must fetch from the server by keeping a table that maps
 * each image resource path to the server timestamp of the local copy. initialize() must run first:
 * it builds the request tables and loads that table from the timestamps resource, which holds one
 * "number name" pair per line. needNewVersion() reads the table and probes for the resource.
 * receivedImage() and uncacheImage() change the table, write or delete the image file, and rewrite
 * the whole timestamps file through flushTimestamps(). Tile and image requests go out through the
 * sender given to setSender(), each key at most once until clear() builds fresh tables.
 */
package wyvern.client.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import wyvern.common.config.Wyvern;
import wyvern.common.util.ClientImageCache;
import wyvern.common.util.IntHashtable;
import wyvern.common.util.Util;
import wyvern.util.XMLParams;

/**
 * Keeps track of what files we need to download.
 */
public class Timestamps
{
	/**
	 * readTimestamps assigns timestamps_ before it reads anything. The synchronized blocks
	 * elsewhere need that, because synchronizing on a null field throws NullPointerException.
	 */
	public static void initialize ()
	{
		createCaches();
		readTimestamps();
	}

	/**
	 * Until a sender is set, the request methods log and return without recording anything, so the
	 * same request can still be sent after this call.
	 */
	public static void setSender (CommandSender sender)
	{
		sender_ = sender;
	}


	//---- EXTERNAL TOOLS ------------------------------------------------------

	/**
	 * Checks to see if we need a new version of the given file.
	 * Returns true if we need a new version, false if we should
	 * use the one we've got.
	 */
	public static boolean needNewVersion (String relpath, long timestamp)
	{
		boolean LOG = DEBUG;

		if (LOG)
			debug("needNewVersion: " + relpath + ", " + timestamp);

		// time to check
		String resource = getImageResourcePath (relpath);
		// The local copy is stale when no timestamp is recorded or ours is older. For example,
		// ours 100 against the server's 120 returns true without probing.
		if (!correctTimestamp(resource, timestamp))
			return true;

		// if we make it here, timestamps are equal to server, so
		// check to see if we've got it or not;  if we don't, we
		// need the version from the server

		if (LOG)
		{
			debug (" -- timestamp matched the one from the server");
			debug (" -- see if we have the resource: " + resource);
		}

		boolean found = false;
		// A matching timestamp is not enough, since the file may be gone while its entry survives.
		// The resource is opened only to test that it exists, then closed.
		InputStream probe = Wyvern.getResourceAsStream(resource);
		if (probe != null)
		{
			found = true;
			try { probe.close(); } catch (IOException x) { }
		}

		if (LOG)
		{
			if (found)
				debug (" -- found file/resource; don't need new version");
			else
				debug(" -- missing file/resource; need new version");
		}

		// if we found it, don't need new version;
		return !found;
	}

	/**
	 * Returns true only when a stamp is recorded and it is at least the server's: 120 vs 120 or
	 * 130 vs 120 count as current.
	 */
	private final static boolean correctTimestamp (String path, long timestamp)
	{
		if (DEBUG)
			debug(" -- checking timestamp: " + path);

		Long value = (Long) timestamps_.get(path);
		if (value == null)
		{
			if (DEBUG)
				debug(" -- missing timestamp, need new version");
			return false;
		}

		long lval = value.longValue();


		if (DEBUG)
		{
			debug(" -- ours: " + lval +
					      ", server: " + timestamp);
		}

		if (lval < timestamp)
		{
			if (DEBUG)
				debug(" -- timestamps differ, getting new version");
			return false;
		}
		return true;
	}

	/**
	 * Builds a new timestamps_ table from TIMESTAMPS_RESOURCE. Lines without a space are skipped,
	 * and lines whose number fails to parse are printed and skipped. Any other failure leaves an
	 * empty table, so every needNewVersion call then returns true.
	 */
	private final static void readTimestamps ()
	{
		if (DEBUG)
			debug("readTimestamps():");

		// A missing timestamps file gets its parent directory created here, so that
		// flushTimestamps can later open it with FileWriter, which does not create directories.
		File f = new File(TIMESTAMPS_FULLPATH);
		boolean exists = f.exists();
		if (exists)
		{
			if (DEBUG)
				debug(" -- going to be using file from disk");
		}
		else
		{
			// file does not exist; new user or deleted from
			// clientdir;  create basedir

			if (DEBUG)
				debug(" -- going to be using jarfile version");

			File dir = f.getParentFile();
			if (!dir.exists())
				dir.mkdirs();
		}

		try
		{
			// read from our timestamps file (in JAR)
			// or the one from the clientdir

		    	timestamps_ = new Hashtable();

			InputStream is = Wyvern.getResourceAsStream(TIMESTAMPS_RESOURCE);

			if (is == null)
			{
				if (DEBUG)
				debug("WARNING:  no timestamps!");
				return;
			}

			int count = 0;

			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			try
			{
			while (true)
			{

				String line = in.readLine();
				if (line == null)
					break;

				// Only the first space splits the line, so "120 a b" gives stamp 120 and name "a
				// b".
				int index = line.indexOf(' ');
				if (index == -1)
					continue;

				try
				{
					String num = line.substring(0, index);
					String name = line.substring(index + 1);

					Long stamp = Long.valueOf(num);


					// index resource name rather than art filename;
					// less work at request-time, and more consistent
					String respath = getImageResourcePath (name);

					// The line "120 monsters/troll" is stored under
					// "/wyvern/art/game/monsters/troll.gif". Lines written by flushTimestamps
					// already hold such paths and come back unchanged.
					timestamps_.put(respath, stamp);
					count++;
				}
				catch (Exception x)
				{
					x.printStackTrace();
				}
			}

			}
			finally
			{
				in.close();
			}

			if (DEBUG)
			{
				debug("read " + count + " timestamps");
			}
		}
		catch (Exception xc)
		{
			xc.printStackTrace();
			timestamps_ = new Hashtable();
		}
	}

	/**
	 * Sends "#tile N" once per tile number and drops repeats until clear() replaces the table. The
	 * send happens inside the lock, so two threads cannot both send the same tile.
	 */
	public static void requestTileMapping (int tile)
	{
		if (sender_ == null)
		{
			debug("requestTileMapping: no sender");
			return;
		}

		synchronized (requests_)
		{
			Object ot = requests_.get(tile);
			if (ot != null)
				return;
			requests_.put(tile, dummy_);

			if (DEBUG)
				debug("requesting tile: " + tile);
			sender_.sendCommand("#tile " + tile);
		}
	}

	/**
	 * Same scheme as requestTileMapping, keyed by image name and sending "#img name".
	 */
	public static void requestImage (String image)
	{
		if (sender_ == null)
		{
			debug("requestImage: no sender");
			return;
		}

		synchronized (imgRequests_)
		{
			Object ot = imgRequests_.get(image);
			if (ot != null)
				return;
			imgRequests_.put(image, dummy_);

			if (DEBUG)
				debug("requestImage: " + image);

			sender_.sendCommand("#img " + image);
		}
	}

	/**
	 * Stores an image sent by the server. It records the server stamp under the resource path,
	 * writes the bytes, then rewrites the timestamps file so the new stamp survives a restart.
	 */
	public static void receivedImage (String path, byte[] data, long timestamp)
	{
		boolean LOG = DEBUG;

		if (LOG)
		{
			debug("receivedImage: " + path + ", timestamp = " + timestamp);
		}

		String abspath = getFullImagePath (path);
		// The check uses canonical paths, so a name such as "../../x" that leaves the art root (or
		// the root dir for "wiz/" names) is ignored, and nothing is recorded or written.
		if (!isInside(getImageBase(path), abspath))
		{
			if (LOG)
				debug(" -- path outside of image directory, ignoring: " + path);
			return;
		}

		synchronized (timestamps_)
		{
			String respath = getImageResourcePath(path);
			timestamps_.put (respath, new Long(timestamp));
		}

		if (LOG)
			debug(" -- saving image to file: " + abspath);


		Util.writeFile(abspath, data);

		if (LOG)
			debug(" -- saving timestamps file");
		flushTimestamps();
	}

	/**
	 * Rewrites the entire file from the table, one "stamp resourcepath" line per entry, in the
	 * table's enumeration order. Holding the table lock keeps concurrent puts and removes out
	 * while it writes.
	 */
	static void flushTimestamps ()
	{
		synchronized (timestamps_)
		{
			try
			{
				PrintWriter pw = new PrintWriter (new BufferedWriter (new FileWriter (TIMESTAMPS_FULLPATH)));
				Enumeration e = timestamps_.keys();
				while (e.hasMoreElements())
				{
					String name = (String) e.nextElement();
					Long stamp = (Long) timestamps_.get (name);
					pw.println (stamp.toString() + ' ' + name);
				}
				pw.flush();
				pw.close();
			}
			catch (IOException iox)
			{
				System.out.println ("couldn't save timestamps file: " + iox);
			}
		}
	}

	public static void clear ()
	{
		// clear request caches, since we're leaving the area
		createCaches();
	}

	/**
	 * Replaces both request tables with new empty ones, so every tile and image can be requested
	 * again.
	 */
	private final static void createCaches ()
	{
		requests_ = new IntHashtable (1101);
		imgRequests_ = new Hashtable (1101);
	}

	/**
	 * Dropping the stamp makes the next needNewVersion call return true. The file is deleted only
	 * when it lies inside its base directory.
	 */
	public static void uncacheImage (String path)
	{
		if (DEBUG)
			debug("uncacheImage: " + path);

		synchronized (timestamps_)
		{
			// timestamps are keyed by resource path
			timestamps_.remove(getImageResourcePath(path));
		}
		// The file is flushed at once so that a restart does not bring back the removed entry.
		flushTimestamps();

		String fullpath = getFullImagePath (path);
		if (DEBUG)
			debug(" -- checking: " + fullpath);
		File f = new File (fullpath);
		if (f.exists() && isInside(getImageBase(path), fullpath))
		{
			if (DEBUG)
				debug(" -- deleting file from disk: " + f.getAbsolutePath());
			f.delete();
		}


		if (DEBUG)
			debug("calling ClientImageCache.uncacheImage()");

		ClientImageCache.uncacheImage(path);


	}

	/**
	 * "wiz/" names resolve under Wyvern.getRootDir() and all others under Wyvern.getArtRoot().
	 * ".gif" is appended unless the name ends in ".gif" or ".png", so "monsters/troll" becomes the
	 * art root plus "monsters/troll.gif".
	 */
	public static String getFullImagePath (String path)
	{
		boolean ext = false;
		if (path.endsWith(".gif") || path.endsWith(".png"))
			ext = true;
		boolean haveext = ext;

		StringBuffer sb = new StringBuffer(250);
		if (path.startsWith("wiz/"))
		{
			// wizdir comes from clientdir, not client/art
			sb.append(Wyvern.getRootDir());
			sb.append(path);
		}
		else
		{
			sb.append(Wyvern.getArtRoot());
			sb.append(path);
		}

		if (!haveext)
			sb.append(".gif");
		return sb.toString();
	}

	/**
	 * Gives the timestamps_ key. Names already starting with "/wyvern/" only gain ".gif" when they
	 * lack an extension. "wiz/x" becomes "/wyvern/wiz/x.gif", and "items/ring.png" becomes
	 * "/wyvern/art/game/items/ring.png".
	 */
	public static String getImageResourcePath (String path)
	{
		boolean ext = false;
		if (path.endsWith(".gif") || path.endsWith(".png"))
			ext = true;
		boolean haveext = ext;

		if (path.startsWith("/wyvern/"))
		{
			if (!haveext)
				path += ".gif";
			return path;
		}

		StringBuffer sb = new StringBuffer(250);

		if (path.startsWith("wiz/"))
		{
			// wizdir comes from clientdir, not client/art
			sb.append("/wyvern/");
			sb.append(path);
		}
		else
		{
			sb.append("/wyvern/art/game/");
			sb.append(path);
		}

		if (!haveext)
			sb.append(".gif");

		return sb.toString();
	}



	/**
	 * Receive a downloaded file.
	 */
	public static boolean receiveFile (XMLParams params)
	{
		// path
		// data

		if (DEBUG)
			debug("downloading file");

		// Returns false and writes nothing when data is missing, the path is missing, or the path
		// resolves outside the client root.
		String relpath = params.get("path");
		if (DEBUG)
			debug(" -- path: " + relpath);

		byte[] data = (byte[]) params.getObj("data");
		if (data == null)
		{
			if (DEBUG)
				debug(" -- data:  null, bailing");
			return false;
		}

		String abspath = Wyvern.getRootDir() + relpath;
		// A null relpath has already been concatenated into the text "null", so the null test must
		// short-circuit before isInside runs.
		if (relpath == null || !isInside(Wyvern.getRootDir(), abspath))
		{
			if (DEBUG)
				debug(" -- path outside of client directory, bailing");
			return false;
		}

		// write it
		Util.writeFile (abspath, data);


		if (DEBUG)
			debug(" -- wrote " + data.length + " bytes to " + abspath);

		return true;
	}

	private static String getImageBase (String path)
	{
		return path.startsWith("wiz/") ? Wyvern.getRootDir() : Wyvern.getArtRoot();
	}

	/**
	 * The target must start with the canonical base plus a separator, so "/c/art" does not admit
	 * "/c/artwork/x", and a target equal to the base fails. A null base means the current
	 * directory, and an IOException counts as outside.
	 */
	private static boolean isInside (String base, String abspath)
	{
		try
		{
			String b = new File(base == null ? "" : base).getCanonicalPath();
			String p = new File(abspath).getCanonicalPath();
			String prefix = b.endsWith(File.separator) ? b : b + File.separator;
			return p.startsWith(prefix);
		}
		catch (IOException x)
		{
			return false;
		}
	}

	//---- DEBUG ---------------------------------------------------------------

	public static void debug (String msg)
	{
		if (DEBUG)
		{
			msg = "Timestamps: " + msg;
			System.out.println (msg);
			DebugManager.message (msg);
		}
	}

	//---- CONSTANTS -----------------------------------------------------------

	final static String TIMESTAMPS_RESOURCE = "/wyvern/art/game/timestamps";
	/**
	 * This value is computed when the class initializes, so Wyvern.getRootDir() must already
	 * return the final root by then.
	 */
	final static String TIMESTAMPS_FULLPATH = Wyvern.getRootDir() + "art/game/timestamps";

	//---- VARIABLES -----------------------------------------------------------

	static CommandSender sender_;
	static Hashtable timestamps_;	// maps image resource path to timestamps (Long)
	static IntHashtable requests_;			// handles tile/mapping requests
	static Hashtable imgRequests_;			// handles image requests
	static Object dummy_ = new Object();

	//---- STATICS -------------------------------------------------------------

	public static boolean DEBUG = false;
}
