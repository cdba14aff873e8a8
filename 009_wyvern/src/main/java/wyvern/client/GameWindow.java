/*
 * Builds the client's main window and then serves the client core through ClientControl. The
 * constructor registers the window with Config, creates the InputRouter, menus and displays, and
 * lays them out. Calls from the core for messages, images, spells and connecting or disconnecting
 * are passed on to those displays. Keys typed in the server text area and the command line go
 * through the router, and isUIKey tells it which to leave to Swing. Menu items reach
 * actionPerformed by their action command strings. A one-shot timer, restarted by each image that
 * arrives, later asks the server for a refresh so the map is redrawn.
 */
package wyvern.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

import wyvern.client.core.ClientControl;
import wyvern.client.core.ClientInventory;
import wyvern.client.core.ClientMap;
import wyvern.client.core.ClientStats;
import wyvern.client.core.Config;
import wyvern.client.core.IClientInput;
import wyvern.client.core.IServerOutput;
import wyvern.client.core.InputRouter;
import wyvern.client.core.Timestamps;
import wyvern.client.dialogs.AboutDialog;
import wyvern.client.dialogs.BugDialog;
import wyvern.client.dialogs.CommandDialog;
import wyvern.client.dialogs.ConnectDialog;
import wyvern.client.dialogs.OneArgDialog;
import wyvern.client.dialogs.Settings;
import wyvern.client.dialogs.TwoArgDialog;
import wyvern.common.config.Wyvern;
import wyvern.common.net.RPCConstants;
import wyvern.common.util.ClientImageCache;

/**
 * The client's main window, which Client loads by name: the map, the stats, the inventory and
 * ground lists, the server's text and the command line, with menus to the dialogs.
 */
public class GameWindow extends JFrame implements ClientControl, ActionListener {
    /**
     * Used alone while disconnected and as the prefix of "Wyvern - host" once connected.
     */
    static final String TITLE = "Wyvern";
    /** The lists scroll within this size, so the side stays as high as the map. */
    static final Dimension LIST_SIZE = new Dimension(InventoryDisplay.DEFAULT_WIDTH + 30, 110);

    // -- ClientControl

    public boolean isHandheld() {
        return false;
    }

    public void message(String s) {
        message(s, RPCConstants.TextStyle.TEXT_PLAIN);
    }

    public void message(String s, byte style) {
        // The style byte goes with the text to the server text area; the one-argument form uses
        // TEXT_PLAIN.
        output_.append(s, style);
    }

    public void dialogError(String message, String title) {
        JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
    }

    public void disconnect() {
        getClient().disconnect();
    }

    public void serverTransfer(String host) {
        Client.serverTransfer(host);
    }

    public void sendTile(int tile, String path, long timestamp) {
        // The tile number is mapped to its path on every call, but the image is requested only
        // when Timestamps.needNewVersion says so for this timestamp.
        ClientImageCache.addTileNumber(tile, path);
        if (Timestamps.needNewVersion(path, timestamp)) {
            Timestamps.requestImage(path);
        }
    }

    public void sendImage(String path, byte[] data, long timestamp) {
        Timestamps.receivedImage(path, data, timestamp);
        // loaded before it is stored: the map draws it once, without an observer to draw it again
        Image img = Toolkit.getDefaultToolkit().createImage(data);
        Wyvern.waitForImage(img);
        ClientImageCache.storeImage(path, img);
        // the map shows a placeholder where the image was missing: redraw once the images stop
        refresh_.restart();
    }

    public void uncacheImage(String path) {
        Timestamps.uncacheImage(path);
    }

    public void sendPicture(byte[] data, String name, byte format, byte align, byte view, int flags) {
        // The picture is shown in the server text area with its name, format and alignment.
        output_.sendPicture(data, name, format, align);
    }

    public ClientMap getMapDisplay() {
        return map_;
    }

    public ClientInventory getInventoryDisplay() {
        return inventory_;
    }

    public ClientInventory getGroundDisplay() {
        return ground_;
    }

    public ClientStats getStatDisplay() {
        return stats_;
    }

    public IClientInput getInput() {
        return input_;
    }

    public IServerOutput getServerOutput() {
        return output_;
    }

    public void setMacroMode() {
        commandButton_.setMacroMode();
    }

    public void setCommandMode() {
        commandButton_.commandMode();
    }

    public void setMapSize(int x, int y) {
        // The map changes size, so pack resizes the frame around it.
        map_.setViewSize(x, y);
        pack();
    }

    public Dimension getViewSize() {
        return map_.getViewSize();
    }

    public void connectUI() {
        // From here on, image requests go through the new connection's writer; disconnectUI sets
        // the sender back to null.
        Timestamps.setSender(getClient().getWriter());
        closeConnectDialog();
        setTitle(TITLE + " - " + getClient().getHost());
        map_.repaint();
    }

    public void disconnectUI() {
        Timestamps.setSender(null);
        setTitle(TITLE);
        // Clears and disables the command line and puts the router back in macro mode, the same
        // steps ClientInput.cancelEntry takes.
        input_.setText("");
        input_.setEnabled(false);
        router_.setMacroMode(true);
        commandButton_.hideAll();
        map_.repaint();
    }

    /** Shows the spells as buttons; pressing one casts it. */
    public void sendSpells(final String s) {
        // invokeLater runs the rebuild on the Swing event thread, whichever thread calls
        // sendSpells.
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            spells_.removeAll();
            // Names are split on whitespace: "heal light" gives two buttons that send "cast heal"
            // and "cast light".
            StringTokenizer st = new StringTokenizer(s);
            while (st.hasMoreTokens()) {
                final String spell = st.nextToken();
                JButton b = new JButton(spell);
                // Not focusable, so a click leaves keyboard focus where it was and keys keep
                // reaching the router's listeners.
                b.setFocusable(false);
                b.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Sent through the command line's sender without being added to the
                        // history.
                        input_.sendCommand("cast " + spell);
                    }
                });
                spells_.add(b);
            }
            // revalidate lays out the new buttons; repaint clears what the removed ones left.
            spells_.revalidate();
            spells_.repaint();
        }});
    }

    /**
     * Keys InputRouter leaves alone: in command mode all but Enter (they edit the command line),
     * in macro mode the menu mnemonics.
     */
    public boolean isUIKey(KeyEvent evt) {
        if (router_.getMode() == InputRouter.COMMAND_MODE) {
            return evt.getKeyCode() != KeyEvent.VK_ENTER;
        }
        // Only Alt combinations can be mnemonics: Alt+G matches the Game menu's VK_G, so the
        // router leaves it for the menu bar to open the menu.
        if (!evt.isAltDown()) return false;
        JMenuBar bar = getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            if (bar.getMenu(i).getMnemonic() == evt.getKeyCode()) return true;
        }
        return false;
    }

    // -- members the dialogs and displays use

    public Client getClient() {
        return Client.getInstance();
    }

    public InputRouter getInputRouter() {
        return router_;
    }

    /** Opens the connect dialog, or brings the open one to the front. */
    public void handleConnect() {
        // isDisplayable turns false once the dialog is disposed, so a closed dialog is replaced by
        // a new one rather than brought forward.
        if (connect_ != null && connect_.isDisplayable()) {
            connect_.toFront();
            return;
        }
        connect_ = new ConnectDialog(this);
    }

    public void closeConnectDialog() {
        if (connect_ != null) connect_.dispose();
        // Reset to null so the next handleConnect builds a fresh dialog.
        connect_ = null;
    }

    /** Forgets what the connect dialog shows, so it is built again from the settings. */
    public void clearConnectUI() {
        // Closing is enough, as handleConnect builds a new ConnectDialog next time.
        closeConnectDialog();
    }

    // -- menus

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        // Commands match the strings makeMenus sets, and an unmatched one does nothing;
        // "disconnect" acts only while connected, and "zoom 9" gives map_.setZoom(9).
        if (cmd.equals("connect")) handleConnect();
        else if (cmd.equals("disconnect")) { if (getClient().connected()) disconnect(); }
        else if (cmd.equals("quit")) close();
        else if (cmd.equals("settings")) Settings.showSettingsDialog(this);
        else if (cmd.equals("float")) floatInventory(floatInv_.isSelected());
        else if (cmd.startsWith("zoom ")) map_.setZoom(Integer.parseInt(cmd.substring(5)));
        else if (cmd.equals("command")) new CommandDialog(this);
        else if (cmd.equals("say")) new OneArgDialog(this, "Say", "Say:", "say");
        else if (cmd.equals("shout")) new OneArgDialog(this, "Shout", "Shout:", "shout");
        else if (cmd.equals("tell")) new TwoArgDialog(this, "Tell", "Player:", "Message:", "tell");
        else if (cmd.equals("bug")) new BugDialog(this);
        else if (cmd.equals("about")) new AboutDialog(this);
    }

    /**
     * Each item sends its command string to actionPerformed in this window.
     */
    private JMenuItem item(JMenu menu, String text, String command) {
        JMenuItem item = new JMenuItem(text);
        item.setActionCommand(command);
        item.addActionListener(this);
        menu.add(item);
        return item;
    }

    private JMenu menu(JMenuBar bar, String text, int mnemonic) {
        JMenu menu = new JMenu(text);
        // isUIKey compares Alt keys against these mnemonics.
        menu.setMnemonic(mnemonic);
        bar.add(menu);
        return menu;
    }

    void makeMenus() {
        JMenuBar bar = new JMenuBar();
        JMenu game = menu(bar, "Game", KeyEvent.VK_G);
        item(game, "Connect...", "connect");
        item(game, "Disconnect", "disconnect");
        game.addSeparator();
        item(game, "Quit", "quit");

        JMenu options = menu(bar, "Options", KeyEvent.VK_O);
        item(options, "Settings...", "settings");
        floatInv_ = new JCheckBoxMenuItem("Floating inventory");
        floatInv_.setActionCommand("float");
        floatInv_.addActionListener(this);
        options.add(floatInv_);
        JMenu zoom = new JMenu("Zoom");
        ButtonGroup group = new ButtonGroup();
        // The first size, ZOOM_NONE, becomes the item "Normal", selected at start; each other size
        // n is labelled "n x n", and its command "zoom n" is parsed back in actionPerformed.
        int[] sizes = {MapDisplay.ZOOM_NONE, MapDisplay.ZOOM_7, MapDisplay.ZOOM_9,
                       MapDisplay.ZOOM_11, MapDisplay.ZOOM_13};
        for (int i = 0; i < sizes.length; i++) {
            JRadioButtonMenuItem z = new JRadioButtonMenuItem(
                (i == 0) ? "Normal" : sizes[i] + " x " + sizes[i], i == 0);
            z.setActionCommand("zoom " + sizes[i]);
            z.addActionListener(this);
            group.add(z);
            zoom.add(z);
        }
        options.add(zoom);

        JMenu commands = menu(bar, "Commands", KeyEvent.VK_C);
        item(commands, "Command...", "command");
        item(commands, "Say...", "say");
        item(commands, "Shout...", "shout");
        item(commands, "Tell...", "tell");

        JMenu help = menu(bar, "Help", KeyEvent.VK_H);
        item(help, "Report a Bug...", "bug");
        item(help, "About...", "about");
        setJMenuBar(bar);
    }

    /** Moves the inventory and ground lists into a window of their own, or back. */
    void floatInventory(boolean floating) {
        // docked, the lists scroll within the map's height; floating, they take their own size
        for (int i = 0; i < lists_.getComponentCount(); i++) {
            // Setting null clears the fixed size, so pack sizes the floating dialog from the
            // lists' own contents.
            lists_.getComponent(i).setPreferredSize(floating ? null : LIST_SIZE);
        }
        if (floating) {
            // A Swing component has a single parent, so the lists leave the side panel before
            // going into the dialog.
            side_.remove(lists_);
            floating_ = new JDialog(this, "Inventory", false);
            floating_.getContentPane().add(lists_);
            // Closing the dialog with its window button unticks the menu item and docks the lists,
            // just as unticking the item would.
            floating_.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    floatInv_.setSelected(false);
                    floatInventory(false);
                }
            });
            floating_.pack();
            floating_.setVisible(true);
        }
        else if (floating_ != null) {
            floating_.getContentPane().remove(lists_);
            floating_.dispose();
            floating_ = null;
            side_.add(lists_, BorderLayout.CENTER);
        }
        // In both directions the side panel is laid out again and the frame packed to its new
        // size.
        side_.revalidate();
        pack();
    }

    /** Closes the window: drops the connection, tells the exit callback and ends the program. */
    void close() {
        Client client = getClient();
        // The connection is dropped before the exit callback hears of it, then the window is
        // disposed; System.exit runs only with no client or when the client asks for it.
        if (client != null && client.connected()) client.disconnect();
        if (client != null && client.getExitCallback() != null) client.getExitCallback().clientExited();
        dispose();
        if (client == null || client.systemExitOnClose()) System.exit(0);
    }

    private JScrollPane titled(JScrollPane pane, String title) {
        pane.setBorder(new TitledBorder(title));
        // The same fixed size floatInventory restores when the lists are docked again.
        pane.setPreferredSize(LIST_SIZE);
        return pane;
    }

    public GameWindow() {
        super(TITLE);
        // the displays and the audio code find the window through Config
        Config.setClientControl(this);
        // The router needs this window; the displays follow, and the router then listens to keys
        // from both the text area and the command line.
        router_ = new InputRouter(this);
        makeMenus();

        map_ = new MapDisplay(this);
        stats_ = new StatDisplay();
        inventory_ = new InventoryDisplay(this, InventoryDisplay.INV);
        ground_ = new InventoryDisplay(this, InventoryDisplay.GROUND);
        output_ = new ServerOutput();
        input_ = new ClientInput(this);
        commandButton_ = new CommandButton(this);
        spells_ = new ImagePanel();
        output_.addKeyListener(router_);
        input_.addKeyListener(router_);

        // Inventory above ground in two equal rows; this panel is what floatInventory moves
        // between the side panel and its dialog.
        lists_ = new JPanel(new GridLayout(2, 1));
        lists_.add(titled(new JScrollPane(inventory_), "Inventory"));
        lists_.add(titled(new JScrollPane(ground_), "Ground"));
        side_ = new JPanel(new BorderLayout());
        side_.add(stats_, BorderLayout.NORTH);
        side_.add(lists_, BorderLayout.CENTER);
        side_.add(spells_, BorderLayout.SOUTH);

        JPanel top = new JPanel(new BorderLayout());
        top.add(map_, BorderLayout.WEST);
        top.add(side_, BorderLayout.CENTER);

        // The vertical scroll bar is always shown and the horizontal one never.
        JScrollPane text = new JScrollPane(output_, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                           JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        text.setPreferredSize(new Dimension(600, 160));

        JPanel line = new JPanel(new BorderLayout());
        line.add(commandButton_, BorderLayout.WEST);
        line.add(input_, BorderLayout.CENTER);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(text, BorderLayout.CENTER);
        getContentPane().add(line, BorderLayout.SOUTH);

        // sendImage restarts this one-shot 500 ms timer, so a burst of images gives a single
        // "#refresh" half a second after the last one, and nothing is sent once disconnected.
        refresh_ = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (getClient().connected()) input_.sendCommand("#refresh");
            }
        });
        refresh_.setRepeats(false);

        // The close button goes through close() in the listener below, so it drops the connection
        // and may end the program just as Quit does.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
        // The command line starts disabled, so focus goes to the text area, whose keys the router
        // hears.
        output_.requestFocusInWindow();

        if (Config.isPropertySet("auto.connect")) {
            // Deferred so the main window is shown before the connect dialog opens over it.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() { handleConnect(); }
            });
        }
    }

    /**
     * actionPerformed reads its tick, and the floating dialog's close listener clears it.
     */
    public JCheckBoxMenuItem floatInv_;

    InputRouter router_;
    MapDisplay map_;
    StatDisplay stats_;
    InventoryDisplay inventory_;
    InventoryDisplay ground_;
    ServerOutput output_;
    ClientInput input_;
    CommandButton commandButton_;
    ImagePanel spells_;
    JPanel lists_;
    JPanel side_;
    /**
     * Null while the lists are docked in the side panel.
     */
    JDialog floating_;
    /**
     * Null before the first connect dialog and after closeConnectDialog.
     */
    ConnectDialog connect_;
    Timer refresh_;
}
