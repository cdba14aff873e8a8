package wyvern.common.tiles;

import java.util.Hashtable;

/**
 * Contains tables and parsing for the hash of direction strings to integer
 * direction constants so as to be able to differentiate directional tile opts
 * from tile names for the TileFactory's TileRegistry class.
 */
public class Directions {

	/**
	 * Each direction is a distinct single bit, from N at 1 up to DOWN at 512, so values can be
	 * ORed into a mask without clashing. The long names are aliases with equal values. ILLEGAL_DIR
	 * is -1, which has every bit set, so test for it before any mask use.
	 */
	public static final int ILLEGAL_DIR = -1;
	public static final int NONE = 0;
	public static final int N = 1;
	public static final int NORTH = 1;
	public static final int S = 2;
	public static final int SOUTH = 2;
	public static final int E = 4;
	public static final int EAST = 4;
	public static final int W = 8;
	public static final int WEST = 8;  
	public static final int NE = 16;
	public static final int NW = 32;
	public static final int SE = 64;
	public static final int SW = 128;
	public static final int UP = 256;
	public static final int DOWN = 512;
	private static Hashtable dirs_;

	static {
		// Runs at class load, so the table exists before any parseDirection call.
		createDirectionTables();
	}

	/**
	 * Creates the various lookup tables for directions.
	 */
	protected static void createDirectionTables() {
		// Shared Integer objects for the table values:
		Integer north = new Integer(N);
		Integer south = new Integer(S);
		Integer east = new Integer(E);
		Integer west = new Integer(W);
		Integer ne = new Integer(NE);
		Integer nw = new Integer(NW);
		Integer se = new Integer(SE);
		Integer sw = new Integer(SW);
		Integer up = new Integer(UP);
		Integer down = new Integer(DOWN);

		// Keys match exactly. Only all-lowercase and all-uppercase spellings are stored, plus left
		// and right for west and east.
		dirs_ = new Hashtable();
		dirs_.put("n", north);
		dirs_.put("N", north);
		dirs_.put("north", north);
		dirs_.put("NORTH", north);

		dirs_.put("s", south);
		dirs_.put("S", south);
		dirs_.put("south", south);
		dirs_.put("SOUTH", south);

		dirs_.put("e", east);
		dirs_.put("E", east);
		dirs_.put("east", east);
		dirs_.put("EAST", east);
		dirs_.put("right", east);
		dirs_.put("RIGHT", east);

		dirs_.put("w", west);
		dirs_.put("W", west);
		dirs_.put("west", west);
		dirs_.put("WEST", west);
		dirs_.put("left", west);
		dirs_.put("LEFT", west);

		dirs_.put("ne", ne);
		dirs_.put("NE", ne);
		dirs_.put("northeast", ne);
		dirs_.put("NORTHEAST", ne);

		dirs_.put("se", se);
		dirs_.put("SE", se);
		dirs_.put("southeast", se);
		dirs_.put("SOUTHEAST", se);

		dirs_.put("nw", nw);
		dirs_.put("NW", nw);
		dirs_.put("northwest", nw);
		dirs_.put("NORTHWEST", nw);

		dirs_.put("sw", sw);
		dirs_.put("SW", sw);
		dirs_.put("southwest", sw);
		dirs_.put("SOUTHWEST", sw);

		dirs_.put("u", up);
		dirs_.put("U", up);
		dirs_.put("up", up);
		dirs_.put("UP", up);

		dirs_.put("d", down);
		dirs_.put("D", down);
		dirs_.put("down", down);
		dirs_.put("DOWN", down);
	}

	/**
	 * Parse the given string for a directions and returns the matching
	 * direction.  If not matching direction was found (including if the string
	 * contained junk), then it returns ILLEGAL_DIR.
	 * @param dir the string to parse for a direction
	 * @return the direction specified, or ILLEGAL_DIR if none found.
	 */
    public static int parseDirection(String dir) {
        if (dir == null) {
            return ILLEGAL_DIR;
        }

        // Lookup is case-sensitive: parseDirection("North") returns ILLEGAL_DIR, while "north"
        // returns 1.
        Integer d = (Integer)dirs_.get(dir);
        if (d == null) {
            return ILLEGAL_DIR;
        }
        else {
            return d.intValue();
        }
    }
}
