/*
 * Drives the Swing client from start to finish against a StandInServer on a free loopback port.
 * The client, its GameWindow and the server are static and shared by every test in the class.
 * Before each test the client logs in through its connect dialog, and the test waits until the
 * music file has arrived and the inventory and ground lists hold 3 and 2 items. Tests act through
 * dialogs, key and mouse events or list handlers. They then poll, with a 30 s limit, until the
 * server's recorded commands and the window's state match. A timeout message lists the input mode,
 * the command line, the output and the server's log.
 */
package wyvern.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import wyvern.client.core.ClientReader;
import wyvern.client.core.Config;
import wyvern.client.dialogs.BugDialog;
import wyvern.client.dialogs.ConnectDialog;
import wyvern.client.dialogs.KeyPane;
import wyvern.client.dialogs.OneArgDialog;
import wyvern.client.dialogs.TwoArgDialog;
import wyvern.common.config.Wyvern;
import wyvern.server.StandInServer;

/**
 * The client's jobs from its window: Client opens GameWindow, logs in through the connect dialog
 * to the stand-in server on 127.0.0.1, and plays through the window's parts.
 */
class ClientServerTest {
    /**
     * These are set once in start and shared by all tests, so a test sees whatever the window and
     * the server still hold from earlier tests.
     */
    static StandInServer server;
    static Client client;
    static GameWindow win;

    @BeforeAll
    static void start() throws Exception {
        // Deleting the music and sound files before the run makes the client download them again.
        // login and musicAndSoundFilesDownload wait for those downloads.
        new File(Wyvern.getRootDir(), "music/theme.mid").delete();
        new File(Wyvern.getRootDir(), "sounds/coins.wav").delete();
        // Port 0 lets the system pick a free port. The tests log in as hero with "secret", and the
        // wrong-password test shows that any other password is refused.
        server = new StandInServer(0, "hero", "secret");
        server.start();
        // The client is built on the event thread; a checked exception is rethrown unchecked so
        // that invokeAndWait reports it.
        EventQueue.invokeAndWait(() -> {
            try { client = new Client(); } catch (Exception x) { throw new RuntimeException(x); }
        });
        client.setSystemExit(false);
        win = (GameWindow) client.getClientControl();
    }

    @AfterAll
    static void stop() throws Exception {
        if (client.connected()) client.disconnect();
        EventQueue.invokeAndWait(win::dispose);
        server.stop();
    }

    @BeforeEach
    void login() throws Exception {
        // Earlier tests may leave the client connected or disconnected (quit, wrong password), so
        // any session still open is closed before logging in.
        if (client.connected()) client.disconnect();
        connect("secret");
        // the first login's music event asks for its file; AudioManager asks once per run, so the
        // file must have arrived before a test disconnects
        await(() -> received("#download music/theme.mid") && new File(Wyvern.getRootDir(), "music/theme.mid").isFile()
              && inventory().getModel().getSize() == 3
              && ground().getModel().getSize() == 2);
    }

    /** Logs in through the connect dialog, as a person does. */
    static void connect(String password) throws Exception {
        // invokeLater, unlike invokeAndWait, leaves this thread free to poll for the dialog while
        // handleConnect is still running on the event thread.
        EventQueue.invokeLater(win::handleConnect);
        await(() -> find(ConnectDialog.class) != null);
        ConnectDialog dialog = find(ConnectDialog.class);
        onEdt(() -> {
            field(dialog, "Enter the name of the character you want to play").setText("hero");
            // The host field takes the host and the port separated by a space.
            field(dialog, "Enter a host name or IP address").setText(server.getHost() + " " + server.getPort());
            ((JPasswordField) field(dialog, "Enter your character's password")).setText(password);
            button(dialog, "Connect").doClick();
            return null;
        });
    }

    static <T extends Window> T find(Class<T> type) {
        // Only showing windows count, so a hidden or disposed dialog of the same class is skipped.
        for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) return type.cast(w);
        return null;
    }

    /**
     * Searches depth first: a matching component is returned before its own children are searched.
     * Returns null when nothing matches.
     */
    static <T extends Component> T first(Container c, Class<T> type, Predicate<T> test) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && test.test(type.cast(k))) return type.cast(k);
            T t = (k instanceof Container) ? first((Container) k, type, test) : null;
            if (t != null) return t;
        }
        return null;
    }

    static JTextComponent field(Container c, String tip) {
        // Fields are found by exact tooltip text, so a change to a tooltip makes the search return
        // null.
        return first(c, JTextComponent.class, f -> tip.equals(f.getToolTipText()));
    }

    static AbstractButton button(Container c, String text) {
        return first(c, AbstractButton.class, b -> text.equals(b.getText()));
    }

    static <T> T onEdt(Callable<T> task) throws Exception {
        // The one-element array carries the task's result out of the lambda. Checked exceptions
        // are wrapped, and invokeAndWait passes them back as an InvocationTargetException.
        Object[] result = new Object[1];
        EventQueue.invokeAndWait(() -> {
            try { result[0] = task.call(); } catch (Exception x) { throw new RuntimeException(x); }
        });
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(done.getAsBoolean(), "timed out; mode " + win.getInputRouter().getMode() + " input '" + win.getInput().getText() + "' output: " + output() + "; server got: " + server.received_);
    }

    static boolean received(String cmd) {
        // The server records each command with the player's name in front, as "hero: command".
        return server.received_.contains("hero: " + cmd);
    }

    /** Counts the stand-in's commands under the list's lock, since its server thread adds to them. */
    static long count(String cmd) {
        synchronized (server.received_) {
            return server.received_.stream().filter(c -> c.equals("hero: " + cmd)).count();
        }
    }

    static String output() {
        try {
            JTextComponent out = (JTextComponent) win.getServerOutput();
            // Returns the output document's full text. Any failure returns the exception's text
            // instead, so await can still build its message.
            return out.getDocument().getText(0, out.getDocument().getLength());
        }
        catch (Exception x) {
            return x.toString();
        }
    }

    static InventoryDisplay inventory() { return (InventoryDisplay) win.getInventoryDisplay(); }
    static InventoryDisplay ground() { return (InventoryDisplay) win.getGroundDisplay(); }

    static Image icon(InventoryDisplay list, int index) {
        try {
            // Renders the row the way the list does and takes the image from the label's icon.
            // Returns null if the component or its icon is not of the expected type.
            return onEdt(() -> ((ImageIcon) ((JLabel) list.getCellRenderer().getListCellRendererComponent(
                list, list.getModel().getElementAt(index), index, false, false)).getIcon()).getImage());
        }
        catch (Exception x) {
            return null;
        }
    }

    /** Presses a key where the window's keys go when no dialog is open. */
    static void press(int code, char c) throws Exception {
        onEdt(() -> {
            Component out = (Component) win.getServerOutput();
            // The key goes straight to the input router's keyPressed, with the output area as its
            // source, so keyboard focus plays no part.
            win.getInputRouter().keyPressed(new KeyEvent(out, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c));
            return null;
        });
    }

    /** Enter opens the command line, the text is typed, Enter sends it. */
    static void type(String command) throws Exception {
        // The first Enter opens the command line, and the second sends the text set in between.
        press(KeyEvent.VK_ENTER, '\n');
        onEdt(() -> { win.getInput().setText(command); return null; });
        press(KeyEvent.VK_ENTER, '\n');
    }

    @Test
    void logsInSavesThePasswordAndIsRefusedAWrongOne() throws Exception {
        assertTrue(client.connected());
        // After login the window title ends with the server's host.
        assertTrue(win.getTitle().endsWith(server.getHost()), win.getTitle());
        // The stored password is cleared and saving is turned on, so the next login must store
        // "secret". Saving is turned off again in finally, so later logins do not store passwords.
        Config.setUserProperty("password", "");
        Config.setProperty("save.password", "true");
        try {
            client.disconnect();
            connect("secret");
            await(() -> client.connected());
        }
        finally {
            Config.setProperty("save.password", "false");
        }
        assertEquals("secret", Config.getUserSettings().getProperty("password"));
        // the connect dialog offers the saved password
        EventQueue.invokeLater(win::handleConnect);
        await(() -> find(ConnectDialog.class) != null);
        ConnectDialog dialog = find(ConnectDialog.class);
        assertEquals("secret", onEdt(() -> field(dialog, "Enter your character's password").getText()));
        onEdt(() -> { button(dialog, "Cancel").doClick(); return null; });
        client.disconnect();
        // The refused login is recorded by the server and shown in the output; the next
        // @BeforeEach logs in again.
        connect("wrong");
        await(() -> output().contains("Invalid password."));
        assertFalse(client.connected());
        assertTrue(server.received_.contains("hero: login refused"));
    }

    @Test
    void mapShowsTheServersArtAndMovesWithKeysAndClicks() throws Exception {
        MapDisplay map = (MapDisplay) win.getMapDisplay();
        // unknown tiles are asked for, their images saved and the map redrawn with them
        await(() -> received("#tile 0") && received("#img terrain/grass") && received("#refresh"));
        assertTrue(new File(Wyvern.getArtRoot(), "terrain/grass.gif").isFile());
        await(() -> {
            try {
                return onEdt(() -> {
                    BufferedImage img = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_RGB);
                    map.paint(img.getGraphics());
                    // Paints the map into an off-screen RGB image and compares pixel (1, 1),
                    // without alpha, with the expected colour. This is polled because the
                    // downloaded image arrives asynchronously.
                    return img.getRGB(1, 1) & 0xffffff;
                }) == 0x3c963c;
            }
            catch (Exception x) {
                return false;
            }
        });
        press(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
        await(() -> received("arrow_left"));
        // Moving left leaves a square with nothing on the ground, so the ground list empties.
        await(() -> ground().getModel().getSize() == 0);
        onEdt(() -> {
            // Squares are 32 pixels, so (7*32 + 5, 6*32 + 5) lies inside square 7, 6. The 16 in
            // "mouse 7 6 16" below equals BUTTON1_MASK.
            map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON1_MASK, 7 * 32 + 5, 6 * 32 + 5, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        await(() -> received("mouse 7 6 16") && ground().getModel().getSize() == 2);
        // zooming asks for a smaller view: 7x7 squares and the margin
        onEdt(() -> { map.setZoom(MapDisplay.ZOOM_7); return null; });
        // The view grows by one square of margin on each side: a 7-square view gives 9 entries and
        // a 13-square view gives 15.
        await(() -> received("#view 7 7") && map.terrainInfo_.length == 9);
        onEdt(() -> { map.setZoom(MapDisplay.ZOOM_NONE); return null; });
        await(() -> received("#view 13 13") && map.terrainInfo_.length == 15);
    }

    @Test
    void readsTextAndSendsSayTypedCommandsAndBugs() throws Exception {
        assertTrue(output().contains("Welcome, hero"), output());
        // The quote key opens the command line already filled with "say ".
        press(KeyEvent.VK_QUOTE, '\'');
        assertEquals("say ", win.getInput().getText());
        onEdt(() -> { win.getInput().setText("say hello there"); return null; });
        press(KeyEvent.VK_ENTER, '\n');
        type("look");
        await(() -> output().contains("You say: hello there") && output().contains("You stand on grass"));
        EventQueue.invokeLater(() -> win.actionPerformed(new ActionEvent(win, 0, "bug")));
        await(() -> find(BugDialog.class) != null);
        BugDialog bug = find(BugDialog.class);
        onEdt(() -> {
            // The newline in the report reaches the server as a space, as the awaited "bug the
            // tree is too green" shows.
            first(bug, JTextArea.class, a -> true).setText("the tree is\ntoo green");
            button(bug, "OK").doClick();
            return null;
        });
        await(() -> received("bug the tree is too green") && output().contains("bug report was noted"));
    }

    @Test
    void aKeySetToAMacroSendsItsCommand() throws Exception {
        // The baselines are taken first because the shared server already holds commands from
        // earlier tests. split(...).length is one more than the number of times the text appears
        // in the output.
        long looks = count("look");
        int shown = output().split("You stand on grass").length;
        // Binding F2 to "look" means the key must send "look", never "f2". The binding is removed
        // and the settings saved in finally, so it does not carry over to other tests.
        onEdt(() -> { new KeyPane().setMacro("f2", "look"); return null; });
        try {
            press(KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED);
            await(() -> count("look") == looks + 1
                  && output().split("You stand on grass").length > shown);
            assertFalse(received("f2"));
        }
        finally {
            Config.getUserSettings().remove("macro.f2");
            Config.saveUserSettings();
        }
    }

    @Test
    void shoutAndTellDialogsShowTheirText() throws Exception {
        EventQueue.invokeLater(() -> win.actionPerformed(new ActionEvent(win, 0, "shout")));
        await(() -> find(OneArgDialog.class) != null);
        OneArgDialog shout = find(OneArgDialog.class);
        onEdt(() -> {
            // The shout dialog's first text field is the message field.
            first(shout, JTextField.class, f -> true).setText("hello all");
            button(shout, "Send").doClick();
            return null;
        });
        EventQueue.invokeLater(() -> win.actionPerformed(new ActionEvent(win, 0, "tell")));
        await(() -> find(TwoArgDialog.class) != null);
        TwoArgDialog tell = find(TwoArgDialog.class);
        onEdt(() -> {
            first(tell, JTextField.class, f -> true).setText("bob");
            // Once the first field holds "bob", the field still empty is the message field.
            first(tell, JTextField.class, f -> f.getText().isEmpty()).setText("meet me here");
            button(tell, "Send").doClick();
            return null;
        });
        await(() -> output().contains("You shout: hello all") && output().contains("You tell bob: meet me here"));
    }

    @Test
    void inventoryAndGroundListsFillAndSendPopupAndDragCommands() throws Exception {
        assertEquals("a short sword", inventory().getTextValueAt(0));
        assertEquals("12 gold coins", ground().getTextValueAt(0));
        // the items' pictures, asked for while the lists showed placeholders, replace them
        await(() -> icon(inventory(), 0) != MapDisplay.qmark_ && icon(ground(), 1) != MapDisplay.qmark_);
        // Dropping from the popup menu sends "sel inv 0 drop" and moves one item from the
        // inventory (3 to 2) to the ground (2 to 3).
        onEdt(() -> { inventory().handleMenuAction("drop", 0); return null; });
        await(() -> received("sel inv 0 drop") && ground().getModel().getSize() == 3
              && inventory().getModel().getSize() == 2);
        // drag the scroll from the ground list into the inventory
        onEdt(() -> {
            // A drag is imitated by building a transferable from the source list's selection and
            // importing it into the target list. Selecting row 1 picks the scroll, which the
            // server receives as "get #2".
            ground().setSelectedIndex(1);
            InvTransferHandler from = (InvTransferHandler) ground().getTransferHandler();
            InvTransferHandler to = (InvTransferHandler) inventory().getTransferHandler();
            return to.importData(inventory(), from.createTransferable(ground()));
        });
        await(() -> received("get #2") && inventory().getModel().getSize() == 3);
        assertEquals("a scroll (blessed)", inventory().getTextValueAt(2));
        onEdt(() -> {
            // The scroll is now row 2 of the inventory; dropping it sends "drop #3".
            inventory().setSelectedIndex(2);
            InvTransferHandler from = (InvTransferHandler) inventory().getTransferHandler();
            InvTransferHandler to = (InvTransferHandler) ground().getTransferHandler();
            return to.importData(ground(), from.createTransferable(inventory()));
        });
        await(() -> received("drop #3") && inventory().getModel().getSize() == 2);
    }

    @Test
    void statsFollowTheServer() throws Exception {
        StatDisplay stats = (StatDisplay) win.getStatDisplay();
        // These are the stats the server sends at login; the "sparks" button appears with them.
        await(() -> stats.hp_.value_ == 20 && stats.sp_.value_ == 10 && stats.food_.value_ == 800
              && stats.load_.value_ == 2050 && "Gold: 0".equals(stats.gold_.getText()) && stats.shout_.value_ == 10
              && button(win, "sparks") != null);
        // Four actions, each handled by the server, change sp, xp, gold, load and food to the
        // values awaited below.
        onEdt(() -> { button(win, "sparks").doClick(); return null; });
        type("get #1");
        onEdt(() -> { inventory().handleMenuAction("eat", 1); return null; });
        press(KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
        await(() -> stats.sp_.value_ == 5 && stats.xp_.value_ == 40 && "Gold: 12".equals(stats.gold_.getText())
              && stats.load_.value_ == 1900 && stats.food_.value_ == 999);
    }

    @Test
    void musicAndSoundFilesDownload() throws Exception {
        File tune = new File(Wyvern.getRootDir(), "music/theme.mid");
        await(() -> tune.isFile());
        // MIDI files start with "MThd" and WAV files with "RIFF", so these bytes show whole files
        // arrived rather than error text.
        assertEquals("MThd", new String(Files.readAllBytes(tune.toPath()), 0, 4, "ascii"));
        type("get #1");
        File sound = new File(Wyvern.getRootDir(), "sounds/coins.wav");
        await(() -> received("#download sounds/coins.wav") && sound.isFile());
        assertEquals("RIFF", new String(Files.readAllBytes(sound.toPath()), 0, 4, "ascii"));
    }

    @Test
    void musicThatCannotPlayIsReportedEnded() throws Exception {
        // no audio device here: once its file has come, the music fails to start and the server is told
        await(() -> received("#endmusic soundtrack"));
    }

    @Test
    void readerSkipsAnUnknownCommand() throws Exception {
        // A connected pair of loopback sockets stands in for a server connection: the test writes
        // frames on peer, and the client reads them on socket.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(ss.getInetAddress(), ss.getLocalPort());
             Socket peer = ss.accept()) {
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            // Each frame header holds the command code in its top byte and the payload length in
            // its low 24 bits. The payload of unknown code 99 is 5 bytes that themselves begin
            // like a code-11 header, so it must be skipped by its length.
            out.writeInt((99 << 24) | 5);
            out.write(new byte[] {11, 0, 0, 0, 0});
            // The payload length 5 is one byte, 0, plus writeUTF("ok"): a 2-byte length and 2
            // characters. The next frame is 1 + 2 + 3 = 6.
            out.writeInt((11 << 24) | 5);
            out.writeByte(0);
            out.writeUTF("ok");
            out.writeInt((11 << 24) | 6);
            out.writeByte(0);
            out.writeUTF("end");
            out.flush();
            new ClientReader(socket, win).start();
            // The output must end with exactly these two lines; the skipped frame must add
            // nothing.
            await(() -> output().endsWith("ok\nend\n"));
        }
    }

    @Test
    void quitAndServerTransfer() throws Exception {
        long logins = count("login");
        // "transfer" makes the client log in once more, so the server's login count rises by one
        // and the inventory fills again.
        type("transfer");
        await(() -> count("login") == logins + 1 && client.connected() && inventory().getModel().getSize() == 3);
        type("quit");
        await(() -> !client.connected() && output().contains("Goodbye."));
    }
}
