package wyvern.client;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import wyvern.client.core.ClientWriter;
import wyvern.client.core.Config;
import wyvern.client.core.DebugManager;
import wyvern.client.core.IClientInput;
import wyvern.common.net.RPCConstants;

/**
 * The command line. It is enabled only in command mode; commands typed there are kept in a
 * history (Up and Down walk it) and echoed to the output when "command.echo" is set. Every
 * command, typed or sent by the other parts of the window, goes to the server through the
 * client's writer.
 */
public class ClientInput extends JTextField implements IClientInput {
    public static boolean DEBUG = false;

    public void sendCommand(String cmd) {
        sendCommand(cmd, false);
    }

    public void sendCommand(String cmd, boolean addToHistory) {
        if (DEBUG) debug("sendCommand: " + cmd);
        if (addToHistory) {
            saveToHistory(cmd);
            if (Config.isPropertySet("command.echo")) {
                gamewin_.message(cmd, RPCConstants.TextStyle.TEXT_ECHO);
            }
        }
        ClientWriter writer = (Client.getInstance() == null) ? null : Client.getInstance().getWriter();
        if (writer == null) {
            if (addToHistory) gamewin_.message("You are not connected.", RPCConstants.TextStyle.TEXT_SYSTEM);
            return;
        }
        writer.sendCommand(cmd);
    }

    public void saveToHistory(String cmd) {
        if (cmd.length() > 0 && (history_.isEmpty() || !history_.lastElement().equals(cmd))) {
            history_.addElement(cmd);
        }
        index_ = history_.size();
    }

    /** Drops what is typed and goes back to macro mode. */
    public void cancelEntry() {
        setText("");
        setEnabled(false);
        gamewin_.getInputRouter().setMacroMode(true);
        gamewin_.setMacroMode();
    }

    public void askForFocus() {
        requestFocusInWindow();
    }

    public void ignoreNextQuote() {
        ignoreQuote_ = true;
    }

    /** Steps through the history: -1 goes back, 1 forward (past the end gives an empty line). */
    void showHistory(int step) {
        int index = index_ + step;
        if (index < 0 || index > history_.size()) return;
        index_ = index;
        setText(index < history_.size() ? (String) history_.elementAt(index) : "");
    }

    protected void processKeyEvent(KeyEvent e) {
        // the quote that opened command entry must not be typed after "say "
        if (e.getID() == KeyEvent.KEY_TYPED && e.getKeyChar() == '\'' && ignoreQuote_) {
            ignoreQuote_ = false;
            e.consume();
            return;
        }
        super.processKeyEvent(e);
    }

    static void debug(String msg) {
        msg = "ClientInput: " + msg;
        System.out.println(msg);
        DebugManager.message(msg);
    }

    private void bind(int key, String name, final int step) {
        getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key, 0), name);
        getActionMap().put(name, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (step == 0) cancelEntry();
                else showHistory(step);
            }
        });
    }

    public ClientInput(GameWindow gamewin) {
        gamewin_ = gamewin;
        bind(KeyEvent.VK_UP, "history-back", -1);
        bind(KeyEvent.VK_DOWN, "history-forward", 1);
        bind(KeyEvent.VK_ESCAPE, "cancel-entry", 0);
        setEnabled(false);
    }

    GameWindow gamewin_;
    Vector history_ = new Vector();
    int index_;
    boolean ignoreQuote_;
}
