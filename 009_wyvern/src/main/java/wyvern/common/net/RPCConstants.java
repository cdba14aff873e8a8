package wyvern.common.net;

/**
 * Defines the following network protocol constants:  PROTOCOL VERSION, the
 * various global error codes, all the RPC command codes, various intra-class
 * constants, and metadata constants for the various RPC commands.
 */

public interface RPCConstants {

	// COMPILE TIME CONSTANTS

	// This is the version of the protocol, which is separate from the 
	// overall version of the game.
	public final static short PROTOCOL_VERSION_MAJOR = 1;
	/**
	 * Major and minor are shorts and are versioned apart from the game version.
	 */
	public final static short PROTOCOL_VERSION_MINOR = 1;

	// Don't allow image sends to be bigger than this
	public final static int MAX_IMAGE_SIZE = 100000;

	// COMMAND RESPONSE CODES 
	// Response codes are for commands and come back as a byte code in stream.

	// LOGIN ERROR CODES
	public final static byte CHARACTER_NOT_FOUND = 1;
	public final static byte INVALID_PASSWORD = 2;
	public final static byte SAME_EMAIL_ONLINE = 3;
	public final static byte IP_BANISHED = 4;
	public final static byte CHAR_BANISHED = 5;
	public final static byte CHAR_BANNED = 6;
	public final static byte LOGINS_DISABLED = 7;
	public final static byte TOO_MANY_PLAYERS = 8;
	public final static byte OTHER_LOGIN_ERROR = 9;

	// LOGIN RESULTS FROM SERVER
	public final static byte LOGIN_SUCCESS = 3;
	/**
	 * These reuse 3 and 4, the values of SAME_EMAIL_ONLINE and IP_BANISHED, so a byte from one set
	 * cannot be told from the other by value alone.
	 */
	public final static byte LOGIN_FAILURE = 4;

	// MISC COMMANDS
	public final static byte CONNECT_RESULT = 2;
	/**
	 * Command codes are bytes, so each must stay within -128 to 127, and a code above 127 needs a
	 * cast. Across all the command groups below, each value is used once.
	 */
	public final static byte SEND_TILE_MAPPINGS = 8;
	public final static byte TEXT_OUT = 11;
	public final static byte QUIT = 13;
	public final static byte SERVER_TRANSFER = 14;
	public final static byte SEND_TILE = 16;
	public final static byte SEND_IMAGE = 17;
	public final static byte UNCACHE_IMAGE = 18;
	public final static byte SEND_PICTURE = 19;
	public static final byte ZIP_SCREEN = 24;
	public final static byte SEND_FILE = 30;

	// ADDITIONAL NEW COMMANDS

	public static final byte FLUSH_GRAPHICS = 50;
	public static final byte ZIP_TEXT_OUT = 51;
	public static final byte ZIP_PARTIAL_SCREEN = 52;

	// new xml commands
	// XML commands must travel as UTF-8 strings
	public static final byte XML_COMMAND = 60;
	// xml commands can be sent along with data
	public static final byte XML_COMMAND_WITH_DATA = 61;
	// xml commands can be sent along with compressed data
	public static final byte XML_COMMAND_WITH_COMPRESSED_DATA = 62;

	// inventory related commands
	public static final byte INV_ADD = 70;
	public static final byte INV_REMOVE = 71;
	public static final byte INV_MODIFY = 72;
	public static final byte INV_RESEND = 73;

	// ground related commands
	public static final byte GND_ADD = 80;
	/**
	 * Each ground code is ten above the matching inventory code: INV_ADD is 70, GND_ADD is 80.
	 */
	public static final byte GND_REMOVE = 81;
	public static final byte GND_MODIFY = 82;
	public static final byte GND_RESEND = 83;

	// player status related commands
	public static final byte STAT_SET_HP = 100;
	public static final byte STAT_SET_SP = 101;
	public static final byte STAT_SET_XP = 102;
	public static final byte STAT_SET_FOOD = 103;
	public static final byte STAT_SET_GOLD = 104;
	public static final byte STAT_SET_LEVEL = 105;
	public static final byte STAT_SET_NAME = 106;
	public static final byte STAT_SET_RANGE = 107;
	public static final byte STAT_SET_LOAD = 108;
	public static final byte STAT_START_POISON = 109;
	public static final byte STAT_STOP_POISON = 110;
	public static final byte STAT_SEND_SPELLS = 111;
	public static final byte STAT_SEND_SHOUT = 112;

	// player status command that updates all stats at once
	// DO NOT USE THIS ONE UNLESS YOU REALLY KNOW WHAT YOU ARE DOING
	public static final byte STAT_UPDATE_ALL = 120;

	// An enumeration of how to process output.
	public interface OutputView {
		/**
		 * Values start at 0 and travel as a single byte.
		 */
		public final static byte SERVER_OUTPUT = 0;
		public final static byte CHAT_WINDOW = 1;
		public final static byte POPUP = 2;
	}

	public interface TextStyle {
		public final static byte TEXT_PLAIN = 0;
		public final static byte TEXT_INFO = 1;
		public final static byte TEXT_ECHO = 2;
		public final static byte TEXT_DAMAGE = 3;
		public final static byte TEXT_TALK = 4;
		public final static byte TEXT_SYSTEM = 5;
		public final static byte TEXT_HIT = 6;
		public final static byte TEXT_WIZ = 7;
		public final static byte TEXT_TELL = 8;
		public static final byte TEXT_FIXED = 9;
	}

	/**
	 * Codes 0 to 2 stand for GIF, PNG and JPG; any other byte matches none of them.
	 */
	public interface ImageFormat {
		public final static byte GIF = 0;
		public final static byte PNG = 1;
		public final static byte JPG = 2;
	}

	public interface ImageAlign {
		public final static byte LEFT = 0;
		public final static byte CENTER = 1;
		public final static byte RIGHT = 2;
	}

	public interface ImageFlags {

		/**
		 * Unlike the byte enumerations above, these are int values, and 0 means no flag is set.
		 */
		public final static int NONE = 0;
		public final static int DELETE_ON_SERVER = 1;

	}

	public final static int REGISTER_EXISTING_PLAYER = 1;

	/**
	 * Both start with '#', unlike the uppercase event names and hyphenated action names below.
	 */
	public final static String CLIENT_END_MUSIC_COMMAND = "#endmusic";
	public final static String CLIENT_END_SOUND_COMMAND = "#endsound";


	// Alert is played by name (there can be only one)
	public final static String ALERT_EVENT = "ALERT_EVENT";

	//Music can play by priority or default.
	//Default music restarts after any sound or alert are finished.
	public final static String MUSIC_EVENT = "MUSIC_EVENT";

	//Sounds can play one at a time with unique names like particle effects.
	//They are stopped by id.
	public final static String SOUND_EVENT = "SOUND_EVENT";

	/**
	 * Action names are lowercase and hyphenated, and are separate strings from the uppercase event
	 * names above.
	 */
	public final static String PLAY_ALERT = "play-alert";
	public final static String PLAY_MUSIC = "play-music";
	public final static String STOP_MUSIC = "stop-music";
	public final static String PLAY_SOUND = "play-sound";
	public final static String STOP_SOUND = "stop-sound";
	public final static String STOP_ALL_SOUNDS = "stop-all-sounds";
	public final static String SET_GAIN = "set-gain";
	public final static String PAUSE_SOUND = "pause-sound";
	public final static String RESUME_SOUND = "resume-sound";

}
