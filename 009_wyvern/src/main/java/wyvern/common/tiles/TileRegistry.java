/*
 * Keeps a two-way mapping between image paths of the form category/name and integer tile numbers,
 * held in two static Hashtables that all the methods share. A lookup by path returns the known
 * number, or assigns the next number when the image file exists under its root; a lookup by number
 * returns the path or null. TileInfo results are cached per path with the extension stripped, and
 * misses are cached too. getTileMappings serialises the path table, and the path helpers resolve a
 * relative path against the root directory for "wiz" paths or against the art root otherwise.
 */
package wyvern.common.tiles;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import wyvern.common.config.Wyvern;

// This class purports to register the relationship between tile
// indices and images.

public final class TileRegistry
{
    /**
     * Returned for a path with no image file, or when lookup fails with an exception; assigned
     * numbers start at 0, so -1 never names a tile.
     */
    public static final int NO_IMAGE = -1;
    static final int INITIAL_CAPACITY = 10001;

    // The following two tables shall represent inverse images:
    private static Hashtable tiles_ = new Hashtable(INITIAL_CAPACITY);
    /**
     * Maps an Integer tile number to its path, the inverse of tiles_; assignTileNumber, store and
     * uncache update both tables together.
     */
    private static Hashtable reverse_ = new Hashtable(INITIAL_CAPACITY);

    /**
     * Last number handed out by assignTileNumber. It is incremented before use, so the first
     * assigned tile is 0, and uncache never lowers it, so removed numbers are not reused.
     */
    private static int count_ = -1;
    /**
     * Maps an extension-stripped path to its TileInfo, or to the noInfo_ sentinel when
     * TileInfo.getTileInfo found nothing, so a miss is not looked up again.
     */
    private static Hashtable info_ = new Hashtable();
    private static final TileInfo noInfo_ = new TileInfo();


    public final static String lookup(int ID) {
        return (String) reverse_.get(new Integer(ID));
    }


    public final static int lookup(String category, String image) {
        return lookup(new StringBuffer().append(category)
                                        .append('/').append(image).toString());
    }


    /**
     * The first read holds the lock only for the get. assignTileNumber checks again under the
     * lock, so two threads asking for the same new path get one number.
     */
    public final static int lookup(String image) {
        try {
            Integer i = null;

            synchronized (tiles_) {
                i = (Integer) tiles_.get(image);
            }

            if (i != null) {
                return i.intValue();
            } else {
                return assignTileNumber(image);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return NO_IMAGE;
        }
    }

    /**
     * Drops the path from both number tables and from the info cache, returning false when the
     * path was never registered.
     */
    public final static boolean uncache(String path) {
        boolean found = false;
        synchronized (tiles_) {
            Object ob = tiles_.remove(path);
            if (ob != null) {
                found = true;
                reverse_.remove(ob);
                info_.remove(path);
            }
        }
        return found;
    }

    // This method is called if the requested image is not already
    // recognized.

    private final static int assignTileNumber(String path) {
        // The disk check comes first: a path whose file is missing returns NO_IMAGE and is not
        // recorded, so a later lookup tries the disk again.
        String fullpath = getAbsolutePath(path);
        File f = new File(fullpath);
        if (!f.exists())
            return NO_IMAGE;

        synchronized (tiles_) {
            Integer known = (Integer) tiles_.get(path);
            if (known != null)
                return known.intValue();
            count_++;

            Integer tile = new Integer(count_);
            tiles_.put(path, tile);
            reverse_.put(tile, path);

            return count_;
        }
    }

    /**
     * Because lookup registers any existing image it has not seen yet, a true result may also have
     * just assigned a new tile number.
     */
    public final static boolean contains(String category, String image) {
        boolean found = false;

        if (lookup(category, image) != NO_IMAGE)
            found = true;

        return found;
    }

    // this is the path *without* the extension!
    public final static boolean contains(String path) {
        boolean found = false;
        if (lookup(path) != NO_IMAGE)
            found = true;

        return found;
    }

    /**
     * Puts the given number in place without touching count_; if the path or the number was
     * already mapped, the new pair overwrites that entry in each table.
     */
    public final static void store(String cat, String name, int ID) {
        Integer tile = new Integer(ID);
        String path = new StringBuffer().append(cat).append('/')
                                        .append(name).toString();

        synchronized (tiles_) {
            tiles_.put(path, tile);
        }
        synchronized (reverse_) {
            reverse_.put(tile, path);
        }
    }


    public final void store(String path, int ID) {
        Integer tile = new Integer(ID);

        synchronized (tiles_) {
            tiles_.put(path, tile);
        }
        synchronized (reverse_) {
            reverse_.put(tile, path);
        }
    }

    // tile number of the question-mark placeholder image

    public final static int getUnknownImage() {
        return lookup("special/qmark");
    }

    public final static TileInfo getInfo(String category, String image) {
        return getInfo(new StringBuffer()
            .append(category).append('/').append(image).toString());
    }

    /**
     * The cache key drops everything from the last dot, while the base name passed to TileInfo
     * stops at the first dot of the file name. For "objects/light/small_fire.1" the key is
     * "objects/light/small_fire", the directory is "objects/light" and the base name is
     * "small_fire".
     */
    public final static TileInfo getInfo(String relpath) {
        String key = relpath;
        int dot = relpath.lastIndexOf('.');
        if (dot != -1)
            key = relpath.substring(0, dot);

        TileInfo info = (TileInfo) info_.get(key);
        if (info != null)
            return (info==noInfo_) ? null : info;

        int slash = relpath.lastIndexOf('/');
        // A path with no slash throws, but only on a cache miss.
        if (slash == -1)
            throw new IllegalArgumentException(
                             "TileRegistry: missing path: " + relpath);

        String path = relpath.substring(0, slash);
        String filename = relpath.substring(slash+1);
        String basename = null;

        int index = filename.indexOf('.');
        if (index == -1)
            basename = filename;
        else
            basename = filename.substring(0, index);

        TileInfo i = TileInfo.getTileInfo(path, basename);
        if (i != null) {
            info_.put(key, i);
        } else {
            info_.put(key, noInfo_);
        }
        return i;
    }

    public final static byte[] readImageFile(String path)
    {
        try {
            return FileCache.loadFile(path);
        } catch (IOException iox) {
            // An IOException from FileCache yields null instead of propagating.
            return null;
        }
    }

    /**
     * Writes each entry as a two-byte tile number followed by the path in modified UTF-8, in
     * Hashtable enumeration order rather than by number; numbers above 32767 wrap when cast to
     * short. Any exception yields an empty array.
     */
    public final static byte[] getTileMappings()
    {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);

            synchronized (tiles_) {
                Enumeration it = tiles_.keys();

                while (it.hasMoreElements()) {
                    String image = (String) it.nextElement();
                    Integer tile = (Integer) tiles_.get(image);

                    out.writeShort((short) tile.intValue());
                    out.writeUTF(image);
                }
            }
            out.flush();
            byte[] unzip = bout.toByteArray();
            out.close();
            return unzip;
        } catch (Exception x) {
            x.printStackTrace();
            return new byte[0];
        }
    }

    public final static long getLastModified(String path)
    {
        String abspath = getAbsolutePath(path);
        File f = new File(abspath);
        // File.lastModified gives milliseconds, or 0 for a missing file; dividing by 1000 gives
        // seconds, so a missing file reports 0.
        long value = f.lastModified();
        value /= 1000;
        return value;
    }


    public final static String getAbsolutePath(String path)
    {
        StringBuffer sb = new StringBuffer(250);
        sb.append(getRoot(path));
        sb.append(path);
        // A path already ending in ".gif" or ".png" is used as it is, and any other path gets ".gif" added.
        // For example, "scenery/oaktree" becomes <art root>scenery/oaktree.gif.
        if (!path.endsWith(".gif") && !path.endsWith(".png"))
            sb.append(".gif");

        return sb.toString();
    }

    public final static String getDirectory(String path)
    {
        return new StringBuffer().append(getRoot(path))
                                 .append(path).toString();
    }


    // "wiz" paths live under the root dir, everything else under the art root
    public final static String getRoot(String path)
    {
        // The test is a plain prefix match, so any path beginning with those three letters uses
        // the root dir.
        if (path.startsWith("wiz"))
            return Wyvern.getRootDir();
        else
            return Wyvern.getArtRoot();
    }


    /**
     * Prints one path and its tile number per line, holding the lock for the whole walk.
     */
    static final void printEntries()
    {
        synchronized (tiles_) {
            Enumeration it = tiles_.keys();
            while (it.hasMoreElements()) {
                String s = (String) it.nextElement();
                System.out.print(s + ":\t\t");
                Integer i = (Integer) tiles_.get(s);
                System.out.println(i.intValue());
            }
        }
    }

    static final void printImageGroups()
    {
    }


    /**
     * Reads the modification time, in seconds, of two sample tile paths and prints the second one.
     */
    public final static void main(String args[])
    {
        String path = "scenery/oaktree";
        System.out.println("path: " + path);
        long last = getLastModified(path);
        System.out.println(path);

        path = "objects/light/small_fire.1";
        System.out.println("path: " + path);
        last = getLastModified(path);
        System.out.println(path + " lastmod: " + last);

    }


}// TileRegistry
