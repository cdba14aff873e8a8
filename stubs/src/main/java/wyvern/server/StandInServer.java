/*
 * Serves the client protocol on the loopback address: the constructor registers the tile names
 * with TileRegistry and builds GIF tiles, a MIDI tune and a WAV sound into files_, then run gives
 * each accepted socket its own daemon Session thread. A Session reads one frame and answers
 * CONNECT_RESULT after matching the name case-insensitively and the crypt against UnixCrypt of the
 * password. It then sends the welcome state and loops, skipping frames other than TEXT_OUT,
 * logging each command in received_ and dispatching it until quit or an IOException. Position,
 * stats, inventory and ground items belong to the session; terrain is computed and shared, and
 * every reply goes out through send.
 */
package wyvern.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.codec.digest.UnixCrypt;

import wyvern.common.net.RPCConstants;
import wyvern.common.tiles.TileRegistry;
import wyvern.common.util.Strings;
import wyvern.common.util.Util;

/**
 * STAND-IN GAME SERVER. The game's real server is not part of this project; this plain program
 * stands in for it on 127.0.0.1 so that wyvern.client.Client can connect and play. It speaks the
 * client's protocol (the server commands ClientReader reads; from the client, the frames
 * ClientWriter writes: an int header (code << 24 | payload length), then REGISTER_EXISTING_PLAYER
 * with short major, short minor, UTF name, UTF crypt, or TEXT_OUT with a UTF command) and keeps a
 * small world: a 32x32 map of grass, water and trees, one account, and per connection the
 * player's place, inventory, ground items and stats. Tile art, a MIDI tune and a WAV sound are
 * made when it starts.
 *
 * Usage: StandInServer <port> [<name> <password>]   (the account defaults to hero / secret)
 */
public class StandInServer implements RPCConstants, Runnable {

    static final int SIZE = 32;
    static final String[] TILES = {"terrain/grass", "terrain/water", "scenery/tree", "players/hero",
        "objects/apple", "objects/sword", "objects/coins", "objects/scroll", "objects/bread"};
    static final int GRASS = 0, WATER = 1, TREE = 2, HERO = 3, APPLE = 4, SWORD = 5, COINS = 6,
        SCROLL = 7, BREAD = 8;
    static final Color[] COLORS = {new Color(60, 150, 60), new Color(40, 80, 200), new Color(20, 90, 20),
        new Color(230, 200, 150), Color.red, Color.lightGray, Color.yellow, Color.white, new Color(150, 90, 40)};
    static final String MUSIC = "music/theme.mid", SOUND = "sounds/coins.wav";
    static final String[] LOAD_NAMES = {"Unencumbered", "Encumbered", "Burdened", "Strained", "Immobilized"};
    static final int[] LOAD_LIMITS = {5000, 10000, 15000, 20000};

    final ServerSocket socket_;
    final String name_;
    final String crypt_;
    final long stamp_ = System.currentTimeMillis() / 1000;
    final Map<String, byte[]> files_ = new HashMap<String, byte[]>();
    final byte[] mappings_;
    /** Every command received, in order, as "<player>: <command>". */
    public final List<String> received_ = Collections.synchronizedList(new ArrayList<String>());

    public StandInServer(int port, String name, String password) throws Exception {
        socket_ = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        name_ = name;
        crypt_ = UnixCrypt.crypt(password, "Wy");
        for (int i = 0; i < TILES.length; i++) {
            TileRegistry.store(TILES[i].substring(0, TILES[i].indexOf('/')),
                               TILES[i].substring(TILES[i].indexOf('/') + 1), i);
            files_.put(TILES[i], makeTile(i));
        }
        mappings_ = TileRegistry.getTileMappings();
        files_.put(MUSIC, makeTune());
        files_.put(SOUND, makeSound());
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1 && args.length != 3) {
            System.out.println("usage: StandInServer <port> [<name> <password>]");
            System.exit(1);
        }
        StandInServer server = new StandInServer(Integer.parseInt(args[0]),
            args.length == 3 ? args[1] : "hero", args.length == 3 ? args[2] : "secret");
        System.out.println("stand-in game server on " + server.getHost() + ":" + server.getPort());
        server.run();
    }

    public int getPort() { return socket_.getLocalPort(); }
    public String getHost() { return socket_.getInetAddress().getHostAddress(); }

    public void start() {
        Thread t = new Thread(this, "Stand-in server");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        try { socket_.close(); } catch (IOException iox) { }
    }

    public void run() {
        while (!socket_.isClosed()) {
            try {
                Thread t = new Thread(new Session(socket_.accept()), "Stand-in session");
                t.setDaemon(true);
                t.start();
            }
            catch (IOException iox) {
                return;
            }
        }
    }

    // ---- the world, the same for every player

    static int terrain(int x, int y) {
        if (x < 2 || y < 2 || x >= SIZE - 2 || y >= SIZE - 2) return WATER;
        if ((x - 23) * (x - 23) + (y - 9) * (y - 9) < 10) return WATER;
        if ((x * 7 + y * 13) % 17 == 0 && Math.abs(x - 16) + Math.abs(y - 16) > 2) return TREE;
        return GRASS;
    }

    static final class Item {
        final String name_, cmds_;
        final int tile_, grams_, gold_;
        Item(String name, String cmds, int tile, int grams, int gold) {
            name_ = name; cmds_ = cmds; tile_ = tile; grams_ = grams; gold_ = gold;
        }
    }

    /** A payload being written. */
    static final class Packet extends DataOutputStream {
        Packet() { super(new ByteArrayOutputStream()); }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
    }

    // ---- art and sound, made at start

    static byte[] makeTile(int tile) throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(COLORS[tile]);
        if (tile < HERO) {
            g.fillRect(0, 0, 32, 32);
            g.setColor(COLORS[tile].brighter());
            for (int i = 0; i < 32; i += 8) g.drawLine(i, (i * 3) % 32, i + 4, (i * 3) % 32);
            if (tile == TREE) { g.setColor(new Color(90, 60, 20)); g.fillRect(14, 20, 4, 10); }
        }
        else if (tile == HERO) {
            g.fillOval(11, 2, 10, 10);
            g.setColor(Color.blue);
            g.fillRect(10, 12, 12, 12);
            g.fillRect(10, 24, 4, 7);
            g.fillRect(18, 24, 4, 7);
        }
        else {
            g.fillOval(8, 8, 16, 16);
            g.setColor(Color.black);
            g.drawOval(8, 8, 16, 16);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", out);
        return out.toByteArray();
    }

    static byte[] makeTune() throws Exception {
        Sequence seq = new Sequence(Sequence.PPQ, 4);
        Track track = seq.createTrack();
        int[] notes = {60, 64, 67, 72, 67, 64, 60};
        for (int i = 0; i < notes.length; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 4));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4 + 3));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MidiSystem.write(seq, 0, out);
        return out.toByteArray();
    }

    static byte[] makeSound() throws IOException {
        byte[] pcm = new byte[4000];
        for (int i = 0; i < pcm.length; i++)
            pcm[i] = (byte) (60 * Math.sin(i * 2 * Math.PI * 880 / 8000) * (pcm.length - i) / pcm.length);
        AudioFormat format = new AudioFormat(8000f, 8, 1, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length),
                          AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    // ---- one connection

    final class Session implements Runnable {
        final Socket socket_;
        final DataInputStream in_;
        final DataOutputStream out_;
        String player_ = "?";
        int x_ = 16, y_ = 16, viewW_ = 13, viewH_ = 13;
        int hp_ = 20, maxHp_ = 20, sp_ = 10, maxSp_ = 10, level_ = 1, xp_ = 0, food_ = 800,
            maxFood_ = 1000, gold_ = 0;
        final List<Item> inv_ = new ArrayList<Item>();
        final Map<Integer, List<Item>> ground_ = new HashMap<Integer, List<Item>>();

        Session(Socket socket) throws IOException {
            socket_ = socket;
            in_ = new DataInputStream(socket.getInputStream());
            out_ = new DataOutputStream(socket.getOutputStream());
            inv_.add(new Item("a short sword", "wield drop examine", SWORD, 1500, 0));
            inv_.add(new Item("an apple", "eat drop examine", APPLE, 150, 0));
            inv_.add(new Item("a loaf of bread (unpaid)", "eat drop examine", BREAD, 400, 0));
            groundAt(16, 16).add(new Item("12 gold coins", "get examine", COINS, 120, 12));
            groundAt(16, 16).add(new Item("a scroll (blessed)", "get read examine", SCROLL, 50, 0));
            groundAt(18, 15).add(new Item("a rusty dagger (cursed)", "get examine", SWORD, 800, 0));
        }

        List<Item> groundAt(int x, int y) {
            List<Item> l = ground_.get(x * SIZE + y);
            if (l == null) ground_.put(x * SIZE + y, l = new ArrayList<Item>());
            return l;
        }

        public void run() {
            try {
                if (!login()) return;
                welcome();
                while (true) {
                    int header = in_.readInt();
                    byte[] payload = new byte[header & 0xffffff];
                    in_.readFully(payload);
                    if ((header >> 24) != TEXT_OUT) continue;
                    String cmd = new DataInputStream(new ByteArrayInputStream(payload)).readUTF();
                    received_.add(player_ + ": " + cmd);
                    System.out.println(player_ + ": " + cmd);
                    try {
                        if (!command(cmd.trim())) break;
                    }
                    catch (RuntimeException rx) {
                        // a typed command with missing or bad arguments
                        text(TextStyle.TEXT_SYSTEM, "I don't understand: " + cmd);
                    }
                }
            }
            catch (IOException iox) {
                // the client went away
            }
            finally {
                try { socket_.close(); } catch (IOException iox) { }
            }
        }

        boolean login() throws IOException {
            int header = in_.readInt();
            byte[] payload = new byte[header & 0xffffff];
            in_.readFully(payload);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
            if ((header >> 24) != REGISTER_EXISTING_PLAYER) return false;
            in.readShort();
            in.readShort();
            String name = in.readUTF();
            String crypt = in.readUTF();
            String error = null;
            if (!name.equalsIgnoreCase(name_)) error = "No character named " + name + ".";
            else if (!crypt.equals(crypt_)) error = "Invalid password.";
            received_.add(name + ": login" + (error == null ? "" : " refused"));
            Packet p = new Packet();
            p.writeInt((PROTOCOL_VERSION_MAJOR << 16) | PROTOCOL_VERSION_MINOR);
            p.writeByte(error == null ? LOGIN_SUCCESS : LOGIN_FAILURE);
            if (error != null) {
                p.writeByte(TextStyle.TEXT_SYSTEM);
                p.writeUTF(error);
            }
            send(CONNECT_RESULT, p);
            player_ = name_;
            return error == null;
        }

        void welcome() throws IOException {
            zipText(TextStyle.TEXT_INFO, "Welcome, " + player_ + ", to the stand-in world.\n"
                    + "Walk with the arrow keys, click the map, and type 'help' for the commands.");
            Packet p = new Packet();
            writeZipped(p, mappings_);
            send(SEND_TILE_MAPPINGS, p);
            screen();
            p = new Packet();
            p.writeUTF(player_);
            send(STAT_SET_NAME, p);
            Packet u = new Packet();
            int[] all = {hp_, maxHp_, sp_, maxSp_, level_, xp_, level_ * 100, food_, maxFood_};
            for (int v : all) u.writeInt(v);
            send(STAT_UPDATE_ALL, u);
            stat(STAT_SET_GOLD, gold_);
            p = new Packet();
            p.writeShort(SWORD);
            p.writeUTF("short sword");
            send(STAT_SET_RANGE, p);
            load();
            p = new Packet();
            p.writeShort(10);
            p.writeShort(10);
            send(STAT_SEND_SHOUT, p);
            p = new Packet();
            p.writeUTF("sparks light");
            send(STAT_SEND_SPELLS, p);
            for (Item it : inv_) add(INV_ADD, it);
            resendGround();
            audio("MUSIC_EVENT", "play-music", MUSIC, "soundtrack");
        }

        /** Acts on one command; false ends the session. */
        boolean command(String cmd) throws IOException {
            StringTokenizer st = new StringTokenizer(cmd);
            String word = st.hasMoreTokens() ? st.nextToken() : "";
            String rest = cmd.substring(word.length()).trim();
            int[] step = direction(word);
            if (step != null) move(step[0], step[1]);
            else if (word.equals("mouse")) click(rest);
            else if (word.equals("#refresh")) {
                // everything the client shows, so that pictures it lacked are drawn again
                screen();
                resend(INV_RESEND, inv_);
                resendGround();
            }
            else if (word.equals("#view")) {
                viewW_ = Integer.parseInt(st.nextToken());
                viewH_ = Integer.parseInt(st.nextToken());
            }
            else if (word.equals("#tile")) {
                int tile = Integer.parseInt(rest);
                if (tile >= 0 && tile < TILES.length) {
                    Packet p = new Packet();
                    p.writeShort(tile);
                    p.writeUTF(TILES[tile]);
                    p.writeLong(stamp_);
                    send(SEND_TILE, p);
                }
            }
            else if (word.equals("#img")) {
                byte[] data = files_.get(rest);
                if (data != null) {
                    Packet p = new Packet();
                    p.writeUTF(rest);
                    p.writeInt(data.length);
                    p.write(data);
                    p.writeLong(stamp_);
                    send(SEND_IMAGE, p);
                }
            }
            else if (word.equals("#download")) {
                byte[] data = files_.get(rest);
                if (data != null) {
                    Packet p = new Packet();
                    writeZipped(p, xml("SEND_FILE", "path", rest).getBytes("utf-8"));
                    p.writeInt(data.length);
                    p.write(data);
                    send(XML_COMMAND_WITH_DATA, p);
                }
            }
            else if (word.startsWith("#")) {
                // #endmusic, #endsound, #noaudio: nothing to do but note them
            }
            else if (word.equals("get") || word.equals("drop")) {
                int n = rest.startsWith("#") ? Integer.parseInt(rest.substring(1)) - 1 : -1;
                if (word.equals("get")) get(n); else drop(n);
            }
            else if (word.equals("sel")) select(st);
            else if (word.equals("say")) text(TextStyle.TEXT_TALK, "You say: " + rest);
            else if (word.equals("shout")) text(TextStyle.TEXT_TALK, "You shout: " + rest);
            else if (word.equals("tell") && st.hasMoreTokens()) {
                String to = st.nextToken();
                text(TextStyle.TEXT_TELL, "You tell " + to + ": " + rest.substring(to.length()).trim());
            }
            else if (word.equals("bug")) text(TextStyle.TEXT_INFO, "Thank you, your bug report was noted: " + rest);
            else if (word.equals("look")) zipText(TextStyle.TEXT_PLAIN, look());
            else if (word.equals("help")) zipText(TextStyle.TEXT_FIXED, "Commands: arrow keys or the numeric pad to walk,"
                    + " click the map, look, say <text>, shout <text>, tell <name> <text>, bug <text>, get #n, drop #n, cast, rest, music, transfer, quit.");
            else if (word.equals("cast")) cast();
            else if (word.equals("rest")) {
                hp_ = maxHp_;
                sp_ = maxSp_;
                stat(STAT_SET_HP, hp_);
                stat(STAT_SET_SP, sp_);
                text(TextStyle.TEXT_INFO, "You rest and feel refreshed.");
            }
            else if (word.equals("music")) audio("MUSIC_EVENT", "play-music", MUSIC, "soundtrack");
            else if (word.equals("transfer")) {
                Packet p = new Packet();
                p.writeUTF(getHost());
                send(SERVER_TRANSFER, p);
            }
            else if (word.equals("quit")) {
                text(TextStyle.TEXT_SYSTEM, "Goodbye.");
                send(QUIT, new Packet());
                return false;
            }
            else text(TextStyle.TEXT_SYSTEM, "Unknown command: " + cmd);
            return true;
        }

        int[] direction(String key) {
            String[] keys = {"arrow_up", "arrow_down", "arrow_left", "arrow_right", "numpad-8", "numpad-2",
                             "numpad-4", "numpad-6", "numpad-7", "numpad-9", "numpad-1", "numpad-3"};
            int[][] steps = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}, {-1, 0}, {1, 0},
                             {-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
            for (int i = 0; i < keys.length; i++)
                if (keys[i].equals(key)) return steps[i];
            return null;
        }

        void move(int dx, int dy) throws IOException {
            int t = terrain(x_ + dx, y_ + dy);
            if (t == WATER) {
                text(TextStyle.TEXT_INFO, "You can't swim.");
                return;
            }
            if (t == TREE) {
                hp_ = Math.max(1, hp_ - 1);
                stat(STAT_SET_HP, hp_);
                text(TextStyle.TEXT_DAMAGE, "You bump into a tree.");
                return;
            }
            x_ += dx;
            y_ += dy;
            food_ = Math.max(0, food_ - 1);
            stat(STAT_SET_FOOD, food_);
            screen();
            resendGround();
            if (!groundAt(x_, y_).isEmpty()) text(TextStyle.TEXT_INFO, look());
        }

        void click(String args) throws IOException {
            StringTokenizer st = new StringTokenizer(args);
            int sx = Integer.parseInt(st.nextToken()) - viewW_ / 2;
            int sy = Integer.parseInt(st.nextToken()) - viewH_ / 2;
            if (sx == 0 && sy == 0) {
                text(TextStyle.TEXT_INFO, look());
                return;
            }
            String what = TILES[terrain(x_ + sx, y_ + sy)];
            text(TextStyle.TEXT_INFO, "You walk toward the " + what.substring(what.indexOf('/') + 1) + ".");
            move(Integer.signum(sx), Integer.signum(sy));
        }

        String look() {
            StringBuilder sb = new StringBuilder("You stand on grass at " + x_ + ", " + y_ + ".");
            for (Item it : groundAt(x_, y_)) sb.append("\nYou see ").append(it.name_).append(" here.");
            return sb.toString();
        }

        void get(int index) throws IOException {
            List<Item> here = groundAt(x_, y_);
            if (index < 0 || index >= here.size()) {
                text(TextStyle.TEXT_INFO, "There is nothing like that here.");
                return;
            }
            Item it = here.remove(index);
            Packet p = new Packet();
            p.writeShort(index);
            send(GND_REMOVE, p);
            if (it.gold_ > 0) {
                gold_ += it.gold_;
                stat(STAT_SET_GOLD, gold_);
                audio("SOUND_EVENT", "play-sound", SOUND, "coins");
            }
            else {
                inv_.add(it);
                add(INV_ADD, it);
            }
            text(TextStyle.TEXT_INFO, "You pick up " + it.name_ + ".");
            load();
            partialScreen();
        }

        void drop(int index) throws IOException {
            if (index < 0 || index >= inv_.size()) {
                text(TextStyle.TEXT_INFO, "You carry nothing like that.");
                return;
            }
            Item it = inv_.remove(index);
            Packet p = new Packet();
            p.writeShort(index);
            send(INV_REMOVE, p);
            groundAt(x_, y_).add(it);
            add(GND_ADD, it);
            text(TextStyle.TEXT_INFO, "You drop " + it.name_ + ".");
            load();
            partialScreen();
        }

        void select(StringTokenizer st) throws IOException {
            boolean inv = st.nextToken().equals("inv");
            int index = Integer.parseInt(st.nextToken());
            String action = st.hasMoreTokens() ? st.nextToken() : "";
            List<Item> list = inv ? inv_ : groundAt(x_, y_);
            if (index < 0 || index >= list.size()) return;
            Item it = list.get(index);
            if (action.equals("get")) get(index);
            else if (action.equals("drop")) drop(index);
            else if (action.equals("eat")) {
                inv_.remove(index);
                Packet p = new Packet();
                p.writeShort(index);
                send(INV_REMOVE, p);
                food_ = Math.min(maxFood_, food_ + 200);
                stat(STAT_SET_FOOD, food_);
                load();
                text(TextStyle.TEXT_INFO, "You eat " + it.name_ + ".");
            }
            else if (action.equals("wield")) {
                it = new Item(it.name_ + " (wielded)", "unwield drop examine", it.tile_, it.grams_, 0);
                inv_.set(index, it);
                Packet p = new Packet();
                p.writeUTF(it.name_);
                p.writeUTF(it.cmds_);
                p.writeShort(it.tile_);
                p.writeShort(index);
                p.writeShort(0);
                send(INV_MODIFY, p);
                text(TextStyle.TEXT_INFO, "You wield " + it.name_ + ".");
            }
            else if (action.length() == 0 || Character.isDigit(action.charAt(0)))
                text(TextStyle.TEXT_ECHO, "You select " + it.name_ + ".");
            else text(TextStyle.TEXT_INFO, "You " + action + " " + it.name_ + ". Nothing special happens.");
        }

        void cast() throws IOException {
            if (sp_ < 5) {
                text(TextStyle.TEXT_INFO, "You are too tired to cast.");
                return;
            }
            sp_ -= 5;
            xp_ += 40;
            stat(STAT_SET_SP, sp_);
            stat(STAT_SET_XP, xp_);
            text(TextStyle.TEXT_HIT, "Sparks fly from your fingers.");
            if (xp_ >= level_ * 100) {
                level_++;
                Packet p = new Packet();
                p.writeByte(level_);
                p.writeInt(level_ * 100);
                send(STAT_SET_LEVEL, p);
                text(TextStyle.TEXT_SYSTEM, "You reach level " + level_ + ".");
            }
        }

        // ---- what goes out

        void screen() throws IOException {
            int w = viewW_ + 2, h = viewH_ + 2;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int i = 0; i < w; i++)
                for (int j = 0; j < h; j++) {
                    int t = terrain(x_ - viewW_ / 2 - 1 + i, y_ - viewH_ / 2 - 1 + j);
                    body.write(t); body.write(t >> 8); body.write(t >> 16); body.write(t >> 24);
                }
            for (int i = 0; i < viewW_; i++)
                for (int j = 0; j < viewH_; j++) {
                    List<Item> l = ground_.get((x_ - viewW_ / 2 + i) * SIZE + y_ - viewH_ / 2 + j);
                    if (l != null && !l.isEmpty()) littleShorts(body, (i << 8) | j, l.get(l.size() - 1).tile_);
                }
            littleShorts(body, ((viewW_ / 2) << 8) | (viewH_ / 2), HERO);
            byte[] data = body.toByteArray();
            byte[] zipped = Strings.compress(data, true);
            Packet p = new Packet();
            p.writeInt((w << 16) | h);
            p.writeInt(zipped.length);
            p.writeInt(data.length);
            p.write(zipped);
            send(ZIP_SCREEN, p);
        }

        void littleShorts(ByteArrayOutputStream out, int a, int b) {
            out.write(a); out.write(a >> 8); out.write(b); out.write(b >> 8);
        }

        void partialScreen() throws IOException {
            short here = (short) (((viewW_ / 2) << 8) | (viewH_ / 2));
            List<Item> l = groundAt(x_, y_);
            short[] objects = l.isEmpty() ? new short[] {here, HERO}
                : new short[] {here, (short) l.get(l.size() - 1).tile_, here, HERO};
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream body = new DataOutputStream(bout);
            writeBytes(body, Util.packShortArray(new short[] {here}));
            writeBytes(body, Util.packShortArray(objects));
            Packet p = new Packet();
            writeZipped(p, bout.toByteArray());
            send(ZIP_PARTIAL_SCREEN, p);
        }

        void resendGround() throws IOException {
            resend(GND_RESEND, groundAt(x_, y_));
        }

        void resend(byte code, List<Item> l) throws IOException {
            String[] names = new String[l.size()], cmds = new String[l.size()];
            short[] pics = new short[l.size()], offsets = new short[l.size()];
            for (int i = 0; i < l.size(); i++) {
                names[i] = l.get(i).name_;
                cmds[i] = l.get(i).cmds_;
                pics[i] = (short) l.get(i).tile_;
            }
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream body = new DataOutputStream(bout);
            writeBytes(body, Util.packStringArray(names));
            writeBytes(body, Util.packStringArray(cmds));
            writeBytes(body, Util.packShortArray(pics));
            writeBytes(body, Util.packShortArray(offsets));
            Packet p = new Packet();
            writeZipped(p, bout.toByteArray());
            send(code, p);
        }

        void add(byte code, Item it) throws IOException {
            Packet p = new Packet();
            p.writeUTF(it.name_);
            p.writeUTF(it.cmds_);
            p.writeShort(it.tile_);
            p.writeShort(-1);
            p.writeShort(0);
            send(code, p);
        }

        void load() throws IOException {
            int grams = 0;
            for (Item it : inv_) grams += it.grams_;
            int state = 0;
            while (state < LOAD_LIMITS.length && grams >= LOAD_LIMITS[state]) state++;
            Packet p = new Packet();
            p.writeInt(grams);
            for (int limit : LOAD_LIMITS) p.writeInt(limit);
            p.writeUTF(LOAD_NAMES[state]);
            send(STAT_SET_LOAD, p);
        }

        void audio(String event, String op, String path, String id) throws IOException {
            Packet p = new Packet();
            String xml = "<request name=\"" + event + "\"><param name=\"op\" value=\"" + op + "\"/>"
                + "<param name=\"path\" value=\"" + path + "\"/><param name=\"id\" value=\"" + id + "\"/></request>";
            writeZipped(p, xml.getBytes("utf-8"));
            send(XML_COMMAND, p);
        }

        String xml(String request, String param, String value) {
            return "<request name=\"" + request + "\"><param name=\"" + param + "\" value=\"" + value + "\"/></request>";
        }

        void stat(byte code, int value) throws IOException {
            Packet p = new Packet();
            p.writeInt(value);
            send(code, p);
        }

        void text(byte style, String s) throws IOException {
            Packet p = new Packet();
            p.writeByte(style);
            p.writeUTF(s);
            send(TEXT_OUT, p);
        }

        void zipText(byte style, String s) throws IOException {
            Packet p = new Packet();
            p.writeByte(style);
            writeZipped(p, s.getBytes("utf-8"));
            send(ZIP_TEXT_OUT, p);
        }

        void writeZipped(DataOutputStream p, byte[] data) throws IOException {
            byte[] zipped = Strings.compress(data, true);
            p.writeInt(zipped.length);
            p.writeInt(data.length);
            p.write(zipped);
        }

        void writeBytes(DataOutputStream p, byte[] data) throws IOException {
            p.writeInt(data.length);
            p.write(data);
        }

        /** Frames a packet as the client reads it: an int (code << 24 | length), then the payload. */
        void send(byte code, Packet p) throws IOException {
            byte[] payload = p.bytes();
            synchronized (out_) {
                out_.writeInt(((code & 0xff) << 24) | payload.length);
                out_.write(payload);
                out_.flush();
            }
        }
    }
}
