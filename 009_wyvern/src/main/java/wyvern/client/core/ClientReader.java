/*
 * Runs a dedicated thread that reads framed commands from the server socket and hands each decoded
 * command to the map, inventory, ground, stats or control objects taken from the ClientControl
 * given to the constructor. Each frame begins with a four-byte header whose top byte is the
 * command code and whose low 24 bits hold the payload size. handleCommand switches on the code,
 * and each handler reads its own fields from input_ in a fixed order, so that order must match
 * what the server writes. Compressed payloads arrive as length-prefixed arrays and are inflated
 * before parsing. The loop runs until closing_ is set, or until the stream ends or the socket
 * fails.
 */
package wyvern.client.core;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.zip.InflaterInputStream;

import wyvern.client.util.LagSimulator;
import wyvern.common.net.RPCConstants;
import wyvern.common.util.ClientImageCache;
import wyvern.common.util.IntHashtable;
import wyvern.common.util.Strings;
import wyvern.common.util.Util;

final public class ClientReader extends Thread implements RPCConstants {
    
    /**
     * Selector passed to add, remove, modify and resend: INV routes to inventory_, and any other
     * value routes to ground_.
     */
    final static int INV = 0;
    final static int GND = 1;

    /**
     * Each top-level handler reads its fields from this stream in the order the server sent them,
     * so one misread shifts every later command.
     */
    public final DataInputStream input_;
    public final Socket server_;
    public final ClientControl control_;
    public final ClientMap display_;
    public final ClientInventory inventory_;
    public final ClientInventory ground_;
    public final ClientStats stats_;

    public static boolean DEBUG = false;
    /**
     * When this is true at construction time, lagSimulator_ is created and each handled command
     * reports its header size to it in bits.
     */
    public static boolean FAKE_SLOW_CLIENT = false;
    public LagSimulator lagSimulator_;

    public final DataInputStream getInput() {return input_;}

    /**
     * Loops one command at a time and checks closing_ only between commands; EOF or a socket error
     * ends the thread quietly.
     */
    public final void run() {
        while (closing_ == false) {
            try {
                handleCommand();
            }
            catch (EOFException eofx) { return; }
            catch (SocketException sx) { return; }
            catch (Exception x) {
                // Other exceptions are printed and the loop goes on, so the next readInt starts
                // wherever the failed handler stopped reading.
                x.printStackTrace();
            }
        }
    }

    final void handleCommand() throws Exception {
        int header = input_.readInt();
        // Example: header 0x0B000005 gives command 11 (textOut) and size 5.
        byte command = (byte) (header >> 24);
	// The handlers here do not use size, since each reads its own fields and lengths; it only
	// feeds the lag simulator and readUnknown.
	int size = header & 0x00ffffff;
        if (DEBUG) debug("received command: " + command);

        switch (command) {

        // Top level RPC commands.
            case 2:
		if (DEBUG) debug("connectResult");
		connectResult();
		break;
            case 11:
		if (DEBUG) debug("textOut");
		textOut();
		break;
            case 13:
		if (DEBUG) debug("quit");
		quit();
		break;
            case 14:
		if (DEBUG) debug("serverTransfer");
		serverTransfer();
		break;
            case 8:
		if (DEBUG) debug("sendTileMappings");
		sendTileMappings();
		break;
            case 16:
		if (DEBUG) debug("sendTile");
		sendTile();
		break;
            case 17:
		if (DEBUG) debug("sendImage");
		sendImage();
		break;
            case 18:
		if (DEBUG) debug("uncacheImage");
		uncacheImage();
		break;
            case 19:
		if (DEBUG) debug("sendPicture");
		sendPicture();
		break;
	    case 24:
		if (DEBUG) debug("sendZippedScreen");
		sendZippedScreen();
		break;
            case 51:
		if (DEBUG) debug("zipTextOut");
		zipTextOut();
		break;
            case 52:
		if (DEBUG) debug("zipPartialScreen");
		zipPartialScreen();
		break;

            case 60:
                if (DEBUG) debug("xmlCommand");
                xmlCommand();
                break;
            case 61:
                if (DEBUG) debug("xmlCommandWithData");
                xmlCommandWithData();
                break;
            case 62:
                if (DEBUG) debug("xmlCommandWithCompressedData");
                xmlCommandWithCompressedData();
                break;

            case 70:
		if (DEBUG) debug("inv_add");
		add(INV);
		break;
            case 71:
		if (DEBUG) debug("inv_remove");
		remove(INV);
		break;
            case 72:
		if (DEBUG) debug("inv_modify");
		modify(INV);
		break;
            case 73:
		if (DEBUG) debug("inv_resend");
		resend(INV);
		break;

            case 80:
		if (DEBUG) debug("gnd_add");
		add(GND);
		break;
            case 81:
		if (DEBUG) debug("gnd_remove");
		remove(GND);
		break;
            case 82:
		if (DEBUG) debug("gnd_modify");
		modify(GND);
		break;
            case 83:
		if (DEBUG) debug("gnd_resend");
		resend(GND);
		break;

        // Stat commands
            case 100:
		if (DEBUG) debug("setHP");
		setHP();
		break;
            case 101:
		if (DEBUG) debug("setSP");
		setSP();
		break;
            case 102:
		if (DEBUG) debug("setXP");
		setXP();
		break;
            case 103:
		if (DEBUG) debug("setFood");
		setFood();
		break;
            case 104:
		if (DEBUG) debug("setGold");
		setGold();
		break;
            case 105:
		if (DEBUG) debug("setLevel");
		setLevel();
		break;
            case 106:
		if (DEBUG) debug("setName");
		setName();
		break;
            case 107:
		if (DEBUG) debug("setRange");
		setRange();
		break;
            case 108:
		if (DEBUG) debug("setLoad");
		setLoad();
		break;
            case 109:
		if (DEBUG) debug("startPoison");
		startPoison();
		break;
            case 110:
		if (DEBUG) debug("stopPoison");
		stopPoison();
		break;
            case 120:
		if (DEBUG) debug("updateAll");
		updateAll();
		break;
            case 111:
		if (DEBUG) debug("sendSpells");
		sendSpells();
		break;
            case 112:
		if (DEBUG) debug("sendShout");
		sendShout();
		break;
            default:
                System.err.println("Unknown server command: " + command);
		// Skipping the declared payload keeps the stream aligned on the next header.
		readUnknown(header);
		break;
        }
        if (FAKE_SLOW_CLIENT) lagSimulator_.updateBitsSentOrReceived(size*8);
    }

    // Handle each command received by the client.

    public final void connectResult() throws IOException {
        // Reads a protocol int and then a result byte. Code 3 needs no action. Code 4 carries a
        // style byte and a message, which is shown before disconnecting. Any other code reports an
        // unknown result to the user.
        int protocol = input_.readInt();
        if (DEBUG) debug("protocol: " + protocol);
        int result = input_.readByte();
	if (result == 3) {
	    if (DEBUG) debug("connectResult: LOGIN_SUCCESS");
	}
	else if (result == 4) {
	    if (DEBUG) debug("connectResult: LOGIN_FAILURE");
	    byte style = input_.readByte();
	    if (DEBUG) debug("TextStyle: " + style);
	    String msg = input_.readUTF();
	    if (DEBUG) debug("failure message: " + msg);
	    control_.message(msg, style);
	    control_.disconnect();
	    // Setting the flag makes run return once this command completes.
	    closing_ = true;
	}
	else {
	    if (DEBUG) debug("connectResult: bad login code: " + result);
	    control_.message("Got unknown command from server: CONNECT_RESULT, code = " + result, (byte) 3);
	}
    }
    public final void textOut() throws IOException {
        // The style byte comes before the UTF text and is passed through unchanged to
        // control_.message.
        byte style = input_.readByte();
        String s = input_.readUTF();
        control_.message(s, style);
    }
    public final void quit() {
        control_.disconnect();
    }
    public final void serverTransfer() throws IOException {
        // The single UTF host string is handed to control_ to switch servers.
        String host = input_.readUTF();
        control_.serverTransfer(host);
    }
    public final void sendProtocolVersion() throws Exception {
        // Reads a major and a minor short and only logs them; nothing is stored.
        DataInputStream in = getInput();
        short major = in.readShort();
        short minor = in.readShort();
        if (DEBUG) debug("Protocol major version: " + major);
        if (DEBUG) debug("Protocol minor version: " + minor);
    }

    public final void sendTileMappings() throws IOException {
	// A null or empty array returns before anything is read, leaving the cache untouched.
	byte[] zipped = readZippedByteArray();
        if (zipped == null || zipped.length == 0) return;
        InflaterInputStream gin = new InflaterInputStream(
                        new ByteArrayInputStream(zipped));
        DataInputStream in = new DataInputStream(gin);
        IntHashtable tiles = new IntHashtable();
        try {
            // The inflated data is a run of (short tile id, UTF image path) pairs with no count,
            // so reading goes on until the stream is exhausted.
            while (true) {
                int tile = in.readShort();
                String image = in.readUTF();
                tiles.put(tile, image);
            }
        }
        catch (EOFException efx) {
            gin.close();
            in.close();
        }
        // Mappings are installed only after the whole list has been read.
        ClientImageCache.setInitialTileMappings(tiles);
    }

    public final void sendTile() throws IOException {
debug("1");
        // Field order is tile short, UTF path, then long timestamp; the numbered debug calls print
        // only when DEBUG is on.
        short tile = input_.readShort();
debug("2");
        String path = input_.readUTF();
debug("3");
        long timestamp = input_.readLong();
debug("4");
        control_.sendTile(tile, path, timestamp);
debug("5");
    }

    public final void sendImage() throws IOException {
        String path = input_.readUTF();
        // The image bytes are prefixed by an int length, and the timestamp follows the bytes.
        int len = input_.readInt();
        byte[] data = readBytes(input_, len);
        long timestamp = input_.readLong();
        control_.sendImage(path, data, timestamp);
    }

    public final void uncacheImage() throws IOException {
        String path = input_.readUTF();
        control_.uncacheImage(path);
    }

    public final void sendPicture() throws IOException {
        // The picture bytes come first, then the title, three single-byte settings and an int of
        // flags.
        int len = input_.readInt();
        byte[] data = readBytes(input_, len);
        String title = input_.readUTF();
        byte format = input_.readByte();
        byte align = input_.readByte();
        byte view = input_.readByte();
        int flags = input_.readInt();
        control_.sendPicture(data, title, format, align, view, flags);
    }

    public final void sendZippedScreen() throws IOException {
	int dimensions = input_.readInt();
	// Width sits in the high 16 bits and height in the low 16, so 0x00140010 gives width 20 and
	// height 16.
	int width = dimensions >> 16;
	int height = dimensions & 0xffff;
	int zlen = input_.readInt();
	// ulen is the uncompressed length, and drawZippedScreen uses it as the end of the object list.
	int ulen = input_.readInt();
        if (DEBUG) debug(" -- sendZippedScreen zlen: " + zlen);
        if (DEBUG) debug(" -- sendZippedScreen ulen: " + ulen);
	byte[] data = readBytes(input_, zlen);
	drawZippedScreen(width, height, ulen, data);
    }

    public final void drawZippedScreen(int width, int height, int len, byte[]data)
              throws IOException
    {
        // The uncompressed layout is width*height four-byte terrain values, followed by two-byte
        // object values up to len.
        byte[] unzipped = Strings.uncompress(data);

        int[][] terrain = new int[width][height];
        int count = 0;
	// The outer loop runs over columns, so terrain is stored column by column.
	for (int i = 0 ; i < width ; i++)
	    for (int j = 0 ; j < height; j++) {
		int b1 = unzipped[count++];
		int b2 = unzipped[count++];
		int b3 = unzipped[count++];
		int b4 = unzipped[count++];
		// Java bytes are signed, so -1 becomes 255 before shifting.
		if (b1 < 0) b1 += 256;
		if (b2 < 0) b2 += 256;
		if (b3 < 0) b3 += 256;
		if (b4 < 0) b4 += 256;
		// The value is little-endian: bytes 01 02 03 04 give 0x04030201.
		int t = (b4 << 24) | (b3 << 16) | (b2 << 8) | b1;
		terrain[i][j] = t;
            }
        int size = 0;
        // Example: a 2x2 screen uses 16 terrain bytes, so len 24 leaves (24-16)/2 = 4 objects.
        int num = (len - count) / 2;
        short[] objects = new short[num];
        while (count < len) {
            int lo = unzipped[count++];
            int hi = unzipped[count++];
            if (hi < 0) hi += 256;
            if (lo < 0) lo += 256;
            // Low byte first: lo 0x34 and hi 0x12 give 0x1234.
            objects[size++] = (short)((hi << 8) | lo);
        }
	// Terrain is drawn before objects, and both are drawn before the flush.
	display_.drawAllTerrain(terrain);
        display_.drawObjects(objects);
	display_.flushGraphics();
    }

    public final void zipTextOut() throws IOException {
        // The style byte is read before the compressed text, and the text is decoded as UTF-8.
        byte style = input_.readByte();
        byte[] zipped = readZippedByteArray();
        byte[] unzipped = Strings.uncompress(zipped);
        String msg = new String(unzipped, "utf-8");
        control_.message(msg, style);
    }

    public final void zipPartialScreen() throws IOException {
        // The inflated data holds two length-prefixed arrays, terrain locations and then objects;
        // a zero length gives null and skips that part, while the flush happens either way.
        try {
            
            byte[] zipped = readZippedByteArray();
            byte[] data = Strings.uncompress(zipped);
            
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bin);
            
            byte[] b1 = readByteArray(in);
            byte[] b3 = readByteArray(in);
            
            in.close();
            
            if (b1 != null) {
                short[] locs = Util.unpackShortArray(b1);
                display_.drawTerrain(locs);
            }
            
            if (b3 != null) {
                short[] objects = Util.unpackShortArray(b3);
                display_.drawObjects(objects);
            }
            
            display_.flushGraphics();
        }
        catch (Exception e) {
            System.err.println("Eek" + e);
        }
    }

    public final void add(int display) throws IOException {
        // Field order is name, commands, pic, index, offset, the same order modify reads.
        String name = input_.readUTF();
        String commands = input_.readUTF();
        short pic = input_.readShort();
        short index = input_.readShort();
        short offset = input_.readShort();
        if (display == INV) {
            inventory_.add(name, commands, pic, index, offset);
        } else {
            ground_.add(name, commands, pic, index, offset);
        }
    }

    public final void remove(int display) throws IOException {
        // Only the item index is sent.
        short index = input_.readShort();
        if (display == INV) {
            inventory_.remove(index);
        } else {
            ground_.remove(index);
        }
    }

    public final void modify(int display) throws IOException {
        // The layout is identical to add, so both must change together if the wire format changes.
        String name = input_.readUTF();
        String cmds = input_.readUTF();
        short pic = input_.readShort();
        short index = input_.readShort();
        short offset = input_.readShort();
        if (display == INV) {
            inventory_.modify(name, cmds, pic, index, offset);
        } else {
            ground_.modify(name, cmds, pic, index, offset);
        }
    }

    public final void resend(int display) throws IOException {
        // After inflating, four length-prefixed arrays follow in order: names, commands, pics and
        // offsets; a zero length yields null.
        byte[] zipped = readZippedByteArray();
        byte[] data = Strings.uncompress(zipped);

        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bin);

        byte[] b1 = readByteArray(in);
        byte[] b2 = readByteArray(in);
        byte[] b3 = readByteArray(in);
        byte[] b4 = readByteArray(in);

        in.close();
        
        // Names and commands are unpacked as string arrays, and pics and offsets as short arrays.
        String[] names = Util.unpackStringArray(b1);
        String[] cmds = Util.unpackStringArray(b2);
        short[] pics = Util.unpackShortArray(b3);
        short[] offsets = Util.unpackShortArray(b4);

        if (display == INV) {
            inventory_.resend(names, cmds, pics, offsets);
        } else {
            ground_.resend(names, cmds, pics, offsets);
        }
    }

    public final void setHP() throws IOException {
        // Each of these single-stat setters reads exactly one int.
        stats_.setHP(input_.readInt());
    }
    public final void setSP() throws IOException {
        stats_.setSP(input_.readInt());
    }
    public final void setXP() throws IOException {
        stats_.setXP(input_.readInt());
    }
    public final void setFood() throws IOException {
        stats_.setFood(input_.readInt());
    }
    public final void setScore() throws IOException {
    }
    public final void setGold() throws IOException {
        stats_.setGold(input_.readInt());
    }
    public final void setLevel() throws IOException {
        // The level arrives as a byte, followed by an int for the XP needed for that level.
        byte level = input_.readByte();
        int xpForLevel = input_.readInt();
        stats_.setLevel(level, xpForLevel);
    }
    public final void setName() throws IOException {
        stats_.setName(input_.readUTF());
    }
    public final void setRange() throws IOException {
        // A tile short is followed by a UTF name.
        short tile = input_.readShort();
        String name = input_.readUTF();
        stats_.setRange(tile, name);
    }
    public final void setLoad() throws IOException {
        // Five ints, current load and then four thresholds, come before a UTF name.
        int curload = input_.readInt();
        int encumbered = input_.readInt();
        int burdened = input_.readInt();
        int strained = input_.readInt();
        int immobilized = input_.readInt();
        String name = input_.readUTF();
        stats_.setLoad(curload, encumbered, burdened, strained, immobilized, name);
    }
    public final void startPoison() throws IOException {
        // These commands carry no payload.
        stats_.startPoison();
    }
    public final void stopPoison() throws IOException {
        stats_.stopPoison();
    }
    public final void updateAll() throws IOException {
        // Nine ints in this fixed order, passed straight through to stats_.updateAll.
        int hp = input_.readInt();
        int max_hp = input_.readInt();
        int sp = input_.readInt();
        int max_sp = input_.readInt();
        int level = input_.readInt();
        int xp = input_.readInt();
        int xpForLevel = input_.readInt();
        int food = input_.readInt();
        int max_food = input_.readInt();
        stats_.updateAll(hp, max_hp, sp, max_sp, level, xp,
                                xpForLevel, food, max_food);
    }

    public final void sendSpells() throws IOException {
	// The whole spell list arrives as one UTF string.
	String spells = input_.readUTF();
	control_.sendSpells(spells);
    }

    public final void sendShout() throws IOException {
	// Two shorts are sign-extended to ints and passed through control_.getStatDisplay() rather
	// than stats_.
	int shp = input_.readShort();
	int max = input_.readShort();
	control_.getStatDisplay().sendShoutPoints(shp, max);
    }

    // Skips the payload of an unrecognised command; its length is in the low 24 bits of the header.
    public final void readUnknown(int header) throws IOException {
	int length = header & 0x00ffffff;
	if (length == 0) return;
	int remaining = length;
	while (remaining > 0) {
	    // skipBytes may skip fewer bytes than asked, or none at all. Reading one byte forces
	    // progress, and at end of stream it throws EOFException, which ends run.
	    int n = input_.skipBytes(remaining);
	    if (n <= 0) {
		input_.readByte();
		n = 1;
	    }
	    remaining -= n;
	}
    }

    public final void xmlCommand() throws IOException {
        // Inflates the compressed XML, decodes it as UTF-8, and dispatches it with no extra data.
        byte[] zipped = readZippedByteArray();
        byte[] unzipped = Strings.uncompress(zipped);
        if (DEBUG) debug(" -- zipped data length: " + zipped.length);
        if (DEBUG) debug(" -- unzipped data length: " + unzipped.length);
        String xml = new String(unzipped, "utf-8");
        if (DEBUG) debugShort(xml);
        XMLDispatcher.xmlCommand(xml, null);
    }

    public final void xmlCommandWithData() throws IOException {
        // The compressed XML comes first, followed by an uncompressed length-prefixed data array.
        byte[] zipped = readZippedByteArray();
        byte[] unzipped = Strings.uncompress(zipped);
        if (DEBUG) debug(" -- zipped data length: " + zipped.length);
        if (DEBUG) debug(" -- unzipped data length: " + unzipped.length);
        String xml = new String(unzipped, "utf-8");
        if (DEBUG) debugShort(xml);

        // Dropping these references lets the compressed and inflated buffers be collected before
        // the next array is read.
        zipped = unzipped = null;

	// A zero length makes readByteArray return null, not an empty array.
	byte[] data = readByteArray();
        if (DEBUG) debug(" -- extra data length: " + data.length);
	
        XMLDispatcher.xmlCommand(xml, data);
    }

    public final void xmlCommandWithCompressedData() throws IOException {
        // Both the XML and the extra data arrive compressed, in that order, and each is inflated
        // before dispatch.
        byte[] zipped = readZippedByteArray();
        byte[] unzipped = Strings.uncompress(zipped);
        if (DEBUG) debug(" -- zipped data length: " + zipped.length);
        if (DEBUG) debug(" -- unzipped data length: " + unzipped.length);
        String xml = new String(unzipped, "utf-8");
        if (DEBUG) debugShort(xml);

	byte[] data = readZippedByteArray();
        if (DEBUG) debug(" -- extra data zipped length: " + data.length);

        byte[] udata = Strings.uncompress(data);
        data = zipped = unzipped = null;
        if (DEBUG) debug(" -- extra data unzipped length: " + udata.length);

        XMLDispatcher.xmlCommand(xml, udata);
    }

    

    // I/O abstractions

    public final byte[] readByteArray() throws IOException
    {
        // Reads from the socket stream.
        return readByteArray(input_);
    }

    /**
     * The layout is an int length followed by that many bytes. Zero returns null, and a negative
     * length makes readBytes throw.
     */
    public final byte[] readByteArray(DataInputStream in) throws IOException
    {
	int length = in.readInt();
	if (length == 0) return null;
	return readBytes(in, length);
    }

    /**
     * Reads in chunks of at most 8192 bytes, so memory grows with the bytes actually received
     * rather than with the declared length. For example, 20000 is read as 8192, 8192 and 3616
     * bytes (or in smaller pieces if reads return short), and a stream ending early throws
     * EOFException.
     */
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        if (length < 0) throw new IOException("Invalid length: " + length);
        int chunk = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) throw new EOFException();
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public final byte[] readZippedByteArray() throws IOException {
        return readZippedByteArray(input_);
    }

    /**
     * The layout is a zlen int, then a ulen int only when zlen is non-zero, then zlen compressed
     * bytes. ulen is read only to keep the stream aligned and for logging, and callers inflate the
     * returned bytes themselves.
     */
    public final byte[] readZippedByteArray(DataInputStream in) throws IOException {
        if (DEBUG) debug("readZippedByteArray: ");
        int zlen = in.readInt();
        if (DEBUG) debug(" -- zlen: " + zlen);
        if (zlen == 0) return null;
        int ulen = in.readInt();
        if (DEBUG) debug(" -- ulen: " + ulen);
        byte[] data = readBytes(in, zlen);
        if (DEBUG) debug(" -- read " + data.length + " bytes.");
        return data;
    }

    final short[] readShortArray() throws IOException {
	// A short count is followed by that many shorts; a negative count makes the array allocation
	// throw NegativeArraySizeException.
	short length = input_.readShort();
	short[] data = new short[length];
	for (int i = 0 ; i < length ; i++)
            data[i] = input_.readShort();
	return data;
    }
    final short[][] read2DSparseArray() throws IOException {
	// Each layer has its own short length, and a zero-length layer leaves that row null.
	int num_layers = input_.readShort();
	short[][] data = new short[num_layers][];
	for (int i = 0 ; i < num_layers ; i++) {
	    int sub_length = input_.readShort();
	    if (sub_length != 0) {
		short[] layer = new short[sub_length];
		for (int j = 0 ; j < sub_length ; j++)
		    layer[j] = input_.readShort();
		data[i] = layer;
	    }
	}
	return data;
    }
    final int[][] read2DDenseIntArray() throws IOException {
	// Dimensions are single bytes. The wire order is row by row, with columns varying fastest,
	// while storage is indexed [col][row]. With cols 2 and rows 3, the reads go (0,0), (1,0),
	// (0,1) and so on.
	int cols = input_.readByte();
	int rows = input_.readByte();
	int[][] data = new int[cols][rows];
	for (int row = 0 ; row < rows ; row++)
	    for (int col = 0 ; col < cols ; col++)
		data[col][row] = input_.readInt();
	return data;
    }
    final int[][][] read3DDenseIntArray() throws IOException {
	// The wire order varies entries fastest, then cols, then rows.
	int entries  = input_.readShort();
	int cols     = input_.readShort();
	int rows     = input_.readShort();
	int[][][] data = new int[entries][cols][rows];
	for (int k = 0 ; k < rows ; k++)
	    for (int j = 0 ; j < cols ; j++)
		for (int i = 0 ; i < entries ; i++)
		    data[i][j][k] = input_.readInt();
	return data;
    }

    // Shut down thread

    public volatile boolean closing_;
    /**
     * run checks this flag only between commands, so a thread blocked in readInt waits until data
     * arrives or the socket closes.
     */
    public final void shutDown() { closing_ = true; }

    public static final void debug(String msg) {
        // Prints to stdout and also sends the message to DebugManager, but only when DEBUG is on.
        if (DEBUG) {
	    msg = "ClientReader: " + msg;
	    System.out.println(msg);
	    DebugManager.message(msg);
	}
    }

    public static final void debugShort(String msg) {
        // Uses a shorter prefix; the XML handlers use it to log whole XML bodies.
        if (DEBUG) {
	    msg = "CLR: " + msg;
	    System.out.println(msg);
	    DebugManager.message(msg);
	}
    }

        { closing_ = false; }

    /**
     * Gets the map, inventory, ground and stats objects from control_ once, so later changes to
     * what ClientControl returns are not seen here.
     */
    public ClientReader(Socket server, ClientControl gamewin)
        throws IOException
    {
        super("Client Reader Thread");
        {
            // The new thread starts at its creator's priority, and this raises it by one.
            setPriority(getPriority() + 1);
            server_ = server;
            control_ = gamewin;
            if (FAKE_SLOW_CLIENT) {
                lagSimulator_ = new LagSimulator();
            }
            display_ = control_.getMapDisplay();
            inventory_ = control_.getInventoryDisplay();
            ground_ = control_.getGroundDisplay();
            stats_ = control_.getStatDisplay();
            // Buffering wraps the socket stream so the many small reads of ints, shorts and bytes
            // do not each go to the socket.
            input_ =
		  new DataInputStream(new BufferedInputStream(server_
				.getInputStream()));
        }
    }

}
