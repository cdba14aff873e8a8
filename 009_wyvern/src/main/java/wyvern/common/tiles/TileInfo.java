package wyvern.common.tiles;

import java.io.File;
import java.util.Vector;

import wyvern.common.config.Wyvern;
import wyvern.common.util.Util;

/**
 * Encapsulates meta-information about tiles, including filenames, and relevant
 * aliased and directional variants. The Tile Factory's TileRegistry maintains a
 * Hashtable that maps from tile names to lists of integer tile ids. Since some
 * tiles hold ranges of images, either directionally or through subrotation
 * numbers, this meta-data is maintained in various objects which know not only
 * if they have directionality or subrotations, but also what directions are
 * relevant and how many frames exist per either the single state, or each
 * direction.
 *
 * The TileInfo object maintains meta-data about what is know as a 'base' name
 * for images and alias - the base name is the portable name that all frames
 * have. If no directionality or subrotations exist, then there is no difference
 * from the name of the image to the base - they are one in the same. For
 * example, if an image is called "MyImage.png", then the image name is
 * "MyImage.png" and the base name is "MyImage" - but if the base exists but not
 * the identical name, then a directional or subrotation image exists. For
 * example, a tile call "MyImage.NW2.png" would have a base name of "MyImage"
 * and would have info for the frame count, directionality as well as the dirs
 * and frames that exist for those directions.
 *
 * Since TileInfo maps a base name to an image, the complete idea of an alias is
 * broken at a low level here. Aliases are purely in the TileFactory and
 * TileRegistry meta-data. Each TileInfo is keyed on base names, and holds
 * information related to that base name, including directionality and frame
 * counts, but aliases themselves are created and tracked elsewhere because here
 * they are meaningless.
 */
public final class TileInfo {

	/**
	 * Shared empty instance. framesByDirection_ is null, so getTile always returns -1 and getDirs
	 * returns an empty array.
	 */
	public static final TileInfo NO_INFO = new TileInfo();

	/**
	 * The directional suffixes probed in jar mode; U and D are not probed.
	 */
	static final String[] DIRS = {"N", "S", "E", "W", "NE", "SE", "NW", "SW"};

	/**
	 * These are indexes into dirmap_ and framesByDirection_, not the bit flags in Directions: NE
	 * is 5 here and 16 there. NUM_DIRS is 11, so D fits as the last index.
	 */
	public static final int NONE = 0;
	public static final int N = 1;
	public static final int S = 2;
	public static final int E = 3;
	public static final int W = 4;
	public static final int NE = 5;
	public static final int NW = 6;
	public static final int SE = 7;
	public static final int SW = 8;
	public static final int U = 9;
	public static final int D = 10;
	public static final int NUM_DIRS  = D + 1;

	/**
	 * The base name of the TileInfo.
	 */
	private String name_;

	/**
	 * The path holding the file.
	 */
	private String path_;

	/**
	 * The number of frames in the tile info.
	 */
	private int frames_;
	
	/**
	 * The direction string names and integer enum version.
	 */
	private String[] dirs_;
	private int[] directions_;
	
	/**
	 * The cached one-dimensional array holding tile ids for frames, by
	 * direction.
	 */
	private int[][] framesByDirection_;

	/**
	 * A directional map built while processing images, indexed by direction.
	 */
	private String[] dirmap_;


	/**
	 * dir is a Directions flag, translated below into an index here. frame is 1-based.
	 */
	public final int getTile (int dir, int frame) {
		if (framesByDirection_ == null) {
			return -1;
		}

		// A frame equal to frames_ is the last valid frame.
		if (frame < 1 || frame > Math.max(frames_, 1)) {
			return -1;
		}

		int ourdir = -1;

		switch (dir) {
			case Directions.NONE:
				ourdir = NONE;
				break;

			case Directions.N:
				ourdir = N;
				break;

			case Directions.S:
				ourdir = S;
				break;

			case Directions.E:
				ourdir = E;
				break;

			case Directions.W:
				ourdir = W;
				break;

			case Directions.NE:
				ourdir = NE;
				break;

			case Directions.NW:
				ourdir = NW;
				break;

			case Directions.SE:
				ourdir = SE;
				break;

			case Directions.SW:
				ourdir = SW;
				break;

			// UP, DOWN and combined masks have no case here, so they return -1.
			default:
				return -1;
		}

		// This is null when no images exist for the direction.
		int[] frames = framesByDirection_[ourdir];
		if (frames == null) {
			return -1;
		}

		// The subtraction of one is to handle that the tiles array starts at ZERO and not ONE.
		// For example frame 1 is tiles[0];
		return frames[frame - 1];
	}

	
	
	/**
	 * Returns the name of tile, the base name without path nor extension.
	 */
	public final String getName() {
		return name_;
	}
	
	public final String getPath() {
		return path_;
	}
	
	/**
	 * Reads only the cached dirs_, so this returns 0 until getDirs has run.
	 */
	public final int getNumDirs() {
		if (dirs_ == null) {
			return 0;
		} else {
			return dirs_.length;
		}
	}
	
	public final int getNumFrames() {
		return frames_;
	}
	
	/**
	 * Returns the directions array or an empty string array if none exists.
	 */
	public final String[] getDirs () {
		// Once built, dirs_ is kept and never rebuilt, so getDirs must not run before all
		// directions are added.
		if (dirs_ != null) {
			return dirs_;
		}
		
		if (dirmap_ == null) {
			dirs_ = new String[0];
			return dirs_;
		}
		
		int count =0;
		for (int i=0; i < dirmap_.length; i++) {
			if (dirmap_[i] != null) {
				count++;
			}
		}
		
		int index = 0;
		dirs_ = new String[count];
		
		// Output follows dirmap_ index order (N, S, E, W, NE, NW, SE, SW, U, D), not the order the
		// files were seen.
		for (int i=0; i < dirmap_.length; i++) {
			if (dirmap_[i] != null) {
				dirs_[index] = dirmap_[i];
				index++;
			}
		}
		
		return dirs_;
	}
	
	/**
	 * Returns the direction flags of the directions that exist for these images.
	 * This is dependent on getDirs.
	 */
	public final int[] getDirections() {
		if (directions_ != null) {
			return directions_;
		}
		
		// Converted with Directions.parseDirection, so entries are bit flags: "NE" gives 16 and
		// "U" gives 256.
		String[] dirs = getDirs();
		directions_ = new int[ dirs.length ];
		
		for (int i=0; i < dirs.length; i++) {
			directions_[i] = Directions.parseDirection(dirs[i]);
		}
		
		return directions_;
	}
		
	
	/**
	 * Returns an TileInfo related to the given base name, by determining
	 * what images exist and appropriate directions, subrotation frames, etc.
	 */
	static final TileInfo getTileInfo (String path, String basename) {
		TileInfo info = null;
		String dotted_base = basename + '.';
		int base_len = basename.length();
		String[] files = null;

		if (Wyvern.isWebStart()) {
			files = findRelatedImagesInJarFile(path, basename);
		}
		else {
			String fullpath = TileRegistry.getDirectory(path);
			File dir = new File(fullpath);
			files = dir.list();
		}

		if (files == null) {
			return null;
		}

		// Try to satisfy various requirements:
		// 1. The filename must start with 'basename' (have the basename)
		// 2. The filename must have at least two characters following the
		//    basename, namely a trailing period plus a letter or number.
		// 3. The base name cannot include other '.'.  Specifically, no '.'
		//    symbol shall appear between the basename and trailing extension.
		for (int i = 0; i < files.length; ++i) {
			String name = files[i];
			String noext = name;
			// Drops the last four characters, the length of an extension such as ".png". Jar-mode
			// names carry no extension and pass through unchanged.
			if (name.endsWith(Wyvern.IMAGE_EXTENSION)) {
				noext = name.substring(0, name.length() - 4);
			}
			// With basename "MyImage", "MyImage.NW2.png" becomes "MyImage.NW2". That starts with
			// "MyImage.", has no later '.', and is longer than 8 characters, so it is processed.
			// "MyImage.png" becomes "MyImage" and is skipped.
			if (noext.startsWith(dotted_base) && (noext.indexOf('.', base_len + 1) == -1)) {
				if (noext.length() > (base_len + 1)) {
					if (info == null) {
						info = new TileInfo(path, basename);
					}

					// Every file must be processed before getDirs is called below, because getDirs
					// keeps its first result.
					processImage(path, basename, noext, info);
				}
			}
		}

		// If we've seen no direction or frames, then we don't have a tile.
		if ((info == null) || ((info.getDirs().length == 0) && (info.getNumFrames() == 0))) {
			return null;
		}

		// Setup the framesByDirection_ cache.
		info.setupFrameCache();

		return info;
	}

	private final static String[] findRelatedImagesInJarFile(String path,String base) {
		Vector v = new Vector();
		String root = "/wyvern/art/game/";
		String head = root + path + "/" + base + '.';

		for (int i = 0; i < DIRS.length; i++) {
			String guess = head + DIRS[i];

			if (Wyvern.loadImage(guess) != null) {
				v.addElement(base + '.' + DIRS[i]);
			}
		}

		// Jar mode only finds frames 1 to 5 and the eight compass directions.
		for (int i = 1; i <= 5; i++) {
			String guess = head + i;

			if (Wyvern.loadImage(guess) != null) {
				v.addElement(base + '.' + i);
			}
		}

		for (int d = 0; d < DIRS.length; d++) {
			for (int i = 1; i <= 5; i++) {
				String guess = head + DIRS[d] + i;

				if (Wyvern.loadImage(guess) != null) {
					v.addElement(base + '.' + DIRS[d] + i);
				}
			}
		}

		if (v.isEmpty()) {
			return null;
		}

		int size = v.size();
		String[] names = new String[size];
		int count = 0;
		for (int i = 0; i < size; i++) {
			names[count++] = (String)v.elementAt(i);
		}

		return names;
	}

	private final static void processImage(String path, String basename, String name, TileInfo info) {
		String extra = name.substring(basename.length() + 1);
		int index = -1;

		// index ends at the first digit.
		for (int i = 0; i < extra.length(); i++) {
			if (Character.isDigit(extra.charAt(i))) {
				index = i;
				break;
			}
		}

		String dir = null;
		String digits = null;
		
		// "NW2" gives direction "NW" and frame 2, "3" gives frame 3 alone, and "NE" gives
		// direction NE only.
		if (index == -1) {
			// no digits, direction only
			dir = extra;
		}
		else if (index == 0) {
			digits = extra;
		}
		else {
			dir = extra.substring(0, index);
			digits = extra.substring(index);
		}
		
		int frame = -1;
		if (digits != null) {
			try {
				frame = Integer.parseInt(digits);
			}
			catch (NumberFormatException nfx) {
				// ignore, it's just a directional only variant
			}
		}

		// If the frame number is larger, then save it in the TileInfo
		if (frame > info.getNumFrames()) {
			// frames_ is the highest frame number seen, not a count. Files .1 and .3 give 3, and
			// frame 2 is still looked up later.
			info.setNumFrames(frame);
		}
		
		// If we have a directon, add it to the TileInfo.

		if (dir != null) {
			info.addDirection(dir);
		}
	}
	
	
	private final void addDirection (String dir) {
		if (dirmap_ == null) {
			dirmap_ = new String[NUM_DIRS];
		}
		
		// Names other than the eight compass points, U and D are dropped, though dirmap_ has
		// already been created above.
		int idir = parseDirection(dir);
		if (idir == -1) {
			return;
		}
		
		dirmap_[idir] = dir;
	}
	
	private final int parseDirection(String dir) {
		if (dir.equals("N")) {
			return N;
		}
		else if (dir.equals("S")) {
			return S;
		}		
		else if (dir.equals("E")) {
			return E;
		}		
		else if (dir.equals("W")) {
			return W;
		}		
		else if (dir.equals("NE")) {
			return NE;
		}		
		else if (dir.equals("NW")) {
			return NW;
		}		
		else if (dir.equals("SE")) {
			return SE;
		}		
		else if (dir.equals("SW")) {
			return SW;
		}
		else if (dir.equals("U")) {
			return U;
		}
		else if (dir.equals("D")) {
			return D;
		}
		
		else {
			return -1;
		}
	}
	
	
	
	private final void setNumFrames (int frames) {
		frames_ = frames;
	}
	
	private final void setupFrameCache() {
		String[] dirs = getDirs();
		framesByDirection_ = new int[NUM_DIRS][];
		StringBuffer sb = new StringBuffer(150);
		String base = path_ + '/' + name_;
		
		// With no directions, the frames go under index NONE, with names like "path/base.1".
		if ((dirs == null) || (dirs.length == 0)) {
		    addFramesToCache(base, sb, NONE, null);
		}
		else {
		    for (int i = 0; i < dirs.length; i++) {
		        String sdir = dirs[i];
		        int dir = parseDirection(sdir);

		        // If no frames exist with subrotations, just cache the directional tile
		        if (frames_ == 0) {
		            // A direction without frames gets a one-element array, with a name like
		            // "path/base.NW".
		            int[] tile = new int[1];
		            framesByDirection_[dir] = tile;
		            sb.append(base);
		            sb.append(".");
		            sb.append(sdir);
		            tile[0] = TileRegistry.lookup(sb.toString());
		            sb.setLength(0);
		        }
		        else {
		            // Every direction gets frames_ entries, even if some of its frame files are
		            // absent.
		            addFramesToCache(base, sb, dir, sdir);
		        }
		    }
		}
	}
	
	
	private final void addFramesToCache(String base, StringBuffer sb, int dir, String sdir) {
	    // tiles[j - 1] holds frame j, matching the frame - 1 in getTile. With frames_ at 3 and
	    // sdir "W", this looks up base.W1, base.W2 and base.W3.
	    int[] tiles = new int[frames_];
	    framesByDirection_[dir] = tiles;

	    for (int j = 1; j <= frames_; j++) {
	        // Creates a tile name like "base.W3"
	        sb.append(base);
	        sb.append(".");
	        if (sdir != null) {
	            sb.append(sdir);
	        }
	        sb.append(j);
	        String path = sb.toString();
	        tiles[j - 1] = TileRegistry.lookup(path);
	        sb.setLength(0);
	    }
	}
	
	
	
	private final void printFrameCache() {
		System.out.println (this);
		for (int i=0; i < framesByDirection_.length; i++) {
			Util.printIntArray(framesByDirection_[i]);
		}
	}
	
	public final String toString() {
		StringBuffer sb = new StringBuffer(120);
		sb.append("TileInfo:  name = ");
		sb.append(name_);
		sb.append(", frames = ");
		sb.append(Integer.toString(frames_));
		sb.append(", dirs = [");
		// Reads dirs_ directly, so no directions are shown until getDirs has run.
		if ((dirs_ == null) || (dirs_.length == 0)) {
			sb.append("]");
			return sb.toString();
		}
		
		for (int i=0; i < dirs_.length; i++) {
			sb.append(dirs_[i]);
			if (i < (dirs_.length-1)) {
				sb.append(", ");
			}
			else {
				sb.append("]");
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * NO_INFO is built with this constructor; path_ and name_ stay null.
	 */
	TileInfo() {
	}
	

	// Everything else is package only:

	TileInfo(String path, String basename) {
		path_ = path;
		name_ = basename;
	}
}
