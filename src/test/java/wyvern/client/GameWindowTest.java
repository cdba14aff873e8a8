/*
 * Drives the real client window, started once for the whole class, through menu clicks and
 * synthetic key events, then reads Swing state back to check title art, settings, dialogs, the
 * command line and styled server text. Every test shares the one Client and GameWindow, so text in
 * the output pane and settings applied by one test are still there for the next. Widget reads and
 * changes go through onEdt so they run on the event dispatch thread. The helpers all, find and
 * click locate components by type and predicate in depth-first order, and showing polls until a
 * dialog of a given type is on screen.
 */
package wyvern.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wyvern.JavaMain;
import wyvern.client.core.InputRouter;
import wyvern.client.dialogs.AboutDialog;
import wyvern.client.dialogs.BugDialog;
import wyvern.client.dialogs.CommandDialog;
import wyvern.client.dialogs.ConnectDialog;
import wyvern.client.dialogs.FontPane;
import wyvern.client.dialogs.KeyPane;
import wyvern.client.dialogs.Settings;
import wyvern.common.config.Wyvern;

/** The client's window as Client opens it (under Xvfb): title screen, menus and their dialogs. */
class GameWindowTest {
    static Client client;
    static GameWindow win;

    @BeforeAll
    static void open() throws Exception {
        client = new Client();
        client.setSystemExit(false);
        // The cast fails with ClassCastException if the client's control is not a GameWindow,
        // which stops every test in the class.
        win = (GameWindow) client.getClientControl();
    }

    @AfterAll
    static void close() throws Exception {
        // Disposes every window of the JVM, including dialogs a test left open; invokeAndWait
        // makes each dispose finish on the event thread before the next.
        for (Window w : Window.getWindows()) SwingUtilities.invokeAndWait(w::dispose);
    }

    /**
     * Runs c on the event dispatch thread and waits for it; an exception thrown by c is caught
     * there and rethrown here as itself rather than wrapped. It must not be called from the event
     * thread itself, where SwingUtilities.invokeAndWait throws an Error.
     */
    static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Exception> x = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { r.set(c.call()); } catch (Exception e) { x.set(e); }
        });
        if (x.get() != null) throw x.get();
        return r.get();
    }

    /**
     * Clicks the first menu item, in the order all gives, whose text equals text exactly.
     * invokeLater returns at once, so if the click opens a modal dialog this call still returns
     * and the caller can wait for the dialog with showing; invokeAndWait would not return until
     * the dialog closed.
     */
    static void menu(String text) throws Exception {
        for (Component c : all(win.getJMenuBar())) {
            if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
                SwingUtilities.invokeLater(((JMenuItem) c)::doClick);
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /**
     * Depth-first, parent before its children; a JMenu's items are reached through
     * getMenuComponents because getComponents does not list its popup entries. An empty container
     * gives an empty list.
     */
    static List<Component> all(Container root) {
        List<Component> list = new ArrayList<>();
        for (Component c : root instanceof javax.swing.JMenu ? ((javax.swing.JMenu) root).getMenuComponents() : root.getComponents()) {
            list.add(c);
            if (c instanceof Container) list.addAll(all((Container) c));
        }
        return list;
    }

    /**
     * Polls up to 100 times, 100 ms apart, so a dialog has about 10 seconds to appear; the
     * isInstance check makes the unchecked cast hold.
     */
    @SuppressWarnings("unchecked")
    static <T extends Window> T showing(Class<T> type) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) return (T) w;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(type.getSimpleName() + " did not open");
    }

    /**
     * Never returns null: with no match it throws AssertionError, naming the type that was looked
     * for.
     */
    static <T extends Component> T find(Container root, Class<T> type, java.util.function.Predicate<T> test) {
        for (Component c : all(root)) {
            if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
        }
        throw new AssertionError("no " + type.getSimpleName() + " found");
    }

    /**
     * The button text must match exactly; doClick runs on the event thread and the call waits for
     * it, so a Cancel or Close has done its work before the next step.
     */
    static void click(Container root, String text) throws Exception {
        AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()));
        onEdt(() -> { b.doClick(); return null; });
    }

    @Test
    void titleScreenShowsTheTitleOverWater() throws Exception {
        // The map is painted into an off-screen image; the pixel at (5, 5) must equal the water
        // art's top-left pixel and the centre pixel the title art's top-left pixel.
        assertTrue(win.isShowing());
        BufferedImage shot = onEdt(() -> {
            BufferedImage img = new BufferedImage(win.map_.getWidth(), win.map_.getHeight(), BufferedImage.TYPE_INT_RGB);
            win.map_.paint(img.getGraphics());
            return img;
        });
        int water = ImageIO.read(Wyvern.getResourceAsStream("/wyvern/art/client/water.gif")).getRGB(0, 0);
        int title = ImageIO.read(Wyvern.getResourceAsStream("/wyvern/art/client/title.gif")).getRGB(0, 0);
        assertEquals(water, shot.getRGB(5, 5));
        assertEquals(title, shot.getRGB(shot.getWidth() / 2, shot.getHeight() / 2));
    }

    @Test
    void versionOptionPrintsVersion() throws Exception {
        // Starts the client in a separate JVM, so the -version path is checked apart from the
        // window opened here.
        JavaMain run = JavaMain.run(new File("."), "wyvern.client.Client", "-version");
        assertEquals(0, run.exit, run.output);
        assertTrue(run.output.contains("Standalone Java Client") && run.output.contains("1.4.10"), run.output);
    }

    @Test
    void settingsTabsAndFontChangeReachOutputAndLists() throws Exception {
        menu("Settings...");
        Settings settings = showing(Settings.class);
        JTabbedPane tabs = find(settings, JTabbedPane.class, t -> true);
        // Tab order matters: titles are read by index 0 to 3.
        assertEquals(List.of("General", "Sound", "Keyboard", "Fonts"),
                onEdt(() -> List.of(tabs.getTitleAt(0), tabs.getTitleAt(1), tabs.getTitleAt(2), tabs.getTitleAt(3))));

        FontPane fonts = find(settings, FontPane.class, f -> true);
        // The two lists are told apart by their first entry, "Normal text" for the text kinds and
        // "Plain" for the styles.
        JList<?> types = find(fonts, JList.class, l -> "Normal text".equals(l.getModel().getElementAt(0)));
        JList<?> styles = find(fonts, JList.class, l -> "Plain".equals(l.getModel().getElementAt(0)));
        onEdt(() -> { types.setSelectedIndex(0); styles.setSelectedValue("Bold", true); return null; });
        click(fonts, "Apply");
        // Bold on "Normal text" must reach the output pane's "style.none" style.
        assertTrue(onEdt(() -> StyleConstants.isBold(win.output_.getStyle("style.none"))), "output style");

        onEdt(() -> { types.setSelectedValue("Inventory", true); styles.setSelectedValue("Bold Italic", true); return null; });
        click(fonts, "Apply");
        // Font.BOLD | Font.ITALIC is 1 | 2 = 3; the "Inventory" choice must set both the inventory
        // list and the ground list.
        assertEquals(Font.BOLD | Font.ITALIC, onEdt(() -> win.inventory_.getFont().getStyle()));
        assertEquals(Font.BOLD | Font.ITALIC, onEdt(() -> win.ground_.getFont().getStyle()));
    }

    @Test
    void keyboardTabSavesAMacro() throws Exception {
        menu("Settings...");
        Settings settings = showing(Settings.class);
        KeyPane keys = find(settings, KeyPane.class, k -> true);
        List<JTextField> fields = new ArrayList<>();
        // Text fields are taken in depth-first order; the first is expected to hold the key and
        // the second the command.
        for (Component c : all(keys)) if (c instanceof JTextField) fields.add((JTextField) c);
        onEdt(() -> { fields.get(0).setText("ctrl.f5"); fields.get(1).setText("cast light"); return null; });
        click(keys, "Set");
        Path local = Path.of(Wyvern.getGameRoot(), "wyvern/client/client.ini.local");
        // The macro is written as "macro." plus the key, then " = ", then the command, into
        // client.ini.local under the game root.
        assertTrue(Files.readString(local).contains("macro.ctrl.f5 = cast light"));
    }

    @Test
    void connectDialogListsDefaultHostAndParsesPort() throws Exception {
        menu("Connect...");
        ConnectDialog dialog = showing(ConnectDialog.class);
        JList<?> history = find(dialog, JList.class, l -> true);
        assertEquals("127.0.0.1", onEdt(() -> history.getModel().getElementAt(0)));
        // The default host must be both first in the history list and already selected.
        assertEquals("127.0.0.1", onEdt(() -> history.getSelectedValue()));

        assertEquals("example.org", dialog.parsePortOption("example.org 4000"));
        assertEquals(4000, client.getPost());
        assertEquals("example.org", dialog.parsePortOption("example.org"));
        // With no port given, client.getPost() falls back to 2222.
        assertEquals(2222, client.getPost());
        dialog.parsePortOption("example.org x");
        // Both a kept port and the default are 2222 here, so this only shows that a non-numeric
        // port does not leave 4000 or another value.
        assertEquals(2222, client.getPost());
        click(dialog, "Cancel");
    }

    @Test
    void bugCommandAndAboutOpen() throws Exception {
        menu("Report a Bug...");
        BugDialog bug = showing(BugDialog.class);
        click(bug, "Cancel");
        menu("Command...");
        CommandDialog command = showing(CommandDialog.class);
        click(command, "Cancel");
        menu("About...");
        AboutDialog about = showing(AboutDialog.class);
        // The About dialog must carry a label containing the version the client reports.
        assertNotNull(find(about, javax.swing.JLabel.class, l -> l.getText() != null && l.getText().contains(client.getVersion())));
        click(about, "Close");
    }

    /**
     * Dispatches straight to target with no modifiers, bypassing focus: KEY_PRESSED only when code
     * is defined, KEY_TYPED only when ch is defined, so a caller can send a press alone or a typed
     * character alone.
     */
    static void key(Component target, int code, char ch) throws Exception {
        onEdt(() -> {
            long now = System.currentTimeMillis();
            if (code != KeyEvent.VK_UNDEFINED)
                target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, now, 0, code, ch));
            if (ch != KeyEvent.CHAR_UNDEFINED)
                target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, ch));
            return null;
        });
    }

    @Test
    void enterOpensCommandLineWhichEchoesAndKeepsHistory() throws Exception {
        // Enter on the output pane switches to command mode and enables the input field.
        key(win.output_, KeyEvent.VK_ENTER, '\n');
        assertEquals(InputRouter.COMMAND_MODE, win.router_.getMode());
        assertTrue(onEdt(win.input_::isEnabled));
        onEdt(() -> { win.input_.setText("look around"); return null; });
        key(win.input_, KeyEvent.VK_ENTER, '\n');
        assertEquals(InputRouter.MACRO_MODE, win.router_.getMode());
        assertTrue(onEdt(() -> !win.input_.isEnabled() && win.input_.getText().isEmpty()));
        String shown = onEdt(() -> win.output_.getText());
        // With no connection, the echoed command is followed at once by the not-connected notice.
        assertTrue(shown.contains("look around\nYou are not connected."), shown);

        // The quote is pressed on the output pane but typed into the input field, and the field
        // must end as "say " with no quote.
        key(win.output_, KeyEvent.VK_QUOTE, KeyEvent.CHAR_UNDEFINED);
        key(win.input_, KeyEvent.VK_UNDEFINED, '\'');
        assertEquals("say ", onEdt(win.input_::getText), "quote starts a say, without the quote");
        // Up recalls the last sent command, replacing the "say " text.
        key(win.input_, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
        assertEquals("look around", onEdt(win.input_::getText));
        key(win.input_, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
        assertEquals(InputRouter.MACRO_MODE, win.router_.getMode());
    }

    @Test
    void serverTextTakesTheStyleOfItsByteAndPicturesShow() throws Exception {
        win.message("you are hit", wyvern.common.net.RPCConstants.TextStyle.TEXT_DAMAGE);
        win.message("a sign reads", wyvern.common.net.RPCConstants.TextStyle.TEXT_INFO);
        byte[] gif = Wyvern.getResourceAsStream("/wyvern/art/client/water.gif").readAllBytes();
        win.sendPicture(gif, "the sea", (byte) 0, (byte) 1, (byte) 0, 0);
        javax.swing.text.StyledDocument doc = onEdt(win.output_::getStyledDocument);
        String text = onEdt(win.output_::getText);
        // lastIndexOf picks the newest occurrence, since the output pane keeps text from earlier
        // tests.
        javax.swing.text.AttributeSet hit = doc.getCharacterElement(text.lastIndexOf("you are hit")).getAttributes();
        // Damage text is bold with foreground RGB (192, 0, 0); info text is italic and not bold.
        assertEquals(new java.awt.Color(192, 0, 0), StyleConstants.getForeground(hit));
        assertTrue(StyleConstants.isBold(hit));
        javax.swing.text.AttributeSet sign = doc.getCharacterElement(text.lastIndexOf("a sign reads")).getAttributes();
        assertTrue(StyleConstants.isItalic(sign) && !StyleConstants.isBold(sign));
        // find throws when no label has the caption, so that is where a missing picture fails.
        assertTrue(onEdt(() -> find(win.output_, javax.swing.JLabel.class, l -> "the sea".equals(l.getText())) != null));
    }
}
