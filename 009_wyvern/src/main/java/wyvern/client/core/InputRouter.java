/*
 * Routes key presses for the client window in two modes. In macro mode each key is turned into a
 * name such as "ctrl.shift.page_up" and sent to the server, or replaced by the command configured
 * under a matching macro setting; Enter and the quote key switch to command mode and enable the
 * input field. In command mode Enter takes the typed text, returns to macro mode, and either runs
 * a local command ("#debug ..." or "local.borders") or sends the text to the server. Enter, quote
 * and ctrl.c are intercepted locally before anything is sent.
 */
package wyvern.client.core;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class InputRouter extends KeyAdapter {
  public final static int MACRO_MODE = 0;
  public final static int COMMAND_MODE = 1;
  /**
   * Switched at run time by "#debug router", which sets it through reflection and so relies on it
   * staying static, non-final and boolean.
   */
  public static boolean DEBUG = false;

  /**
   * Holds MACRO_MODE or COMMAND_MODE; it starts in macro mode.
   */
  protected int mode_;
  protected ClientControl parent_;
  /**
   * Key name to command, built from "macro.<key>" settings.
   */
  protected Hashtable macros_;
  protected Hashtable keys_;
  /**
   * Lowercased key text to the name used inside key names.
   */
  protected Hashtable mappings_;

  public void createKeyMappings() {
    mappings_.put("back quote", "`");
    mappings_.put("left", "arrow_left");
    mappings_.put("right", "arrow_right");
    mappings_.put("up", "arrow_up");
    mappings_.put("down", "arrow_down");
    mappings_.put("scroll lock", "scroll_lock");
    mappings_.put("num lock", "num_lock");
    mappings_.put("caps lock", "caps_lock");
    mappings_.put("print screen", "print_screen");
    mappings_.put("page down", "page_down");
    mappings_.put("page up", "page_up");
    mappings_.put("home", "home_key");
    mappings_.put("end", "end_key");
    mappings_.put("insert", "insert_key");
    mappings_.put("delete", "delete_key");
    mappings_.put("escape", "escape_key");
  }

  public void createMacroTable() {
    macros_ = new Hashtable();
    Hashtable props = Config.getSettings();
    Enumeration e = props.keys();

    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();

      if (key.startsWith("macro.")) {
        String command = (String) props.get(key);
        // Six is the length of "macro."; for example "macro.ctrl.a" set to "get all" maps the key
        // name "ctrl.a" to "get all".
        String macro = key.substring(6, key.length());
        macros_.put(macro, command);
      }
    }
  }

  public void keyPressed(KeyEvent event) {
    debug("InputRouter.keyPressed: " + event);
    handleKeyDown(event);
  }

  public void keyReleased(KeyEvent event) {
  }

  public void handleKeyDown(KeyEvent event) {
    debug("InputRouter.handleKeyDown: " + event);
    // Keys the window claims for its own UI are left unconsumed so the GUI still receives them.
    if (parent_.isUIKey(event)) return;
    event.consume();

    String key = getKeyName(event);
    key = key.replace(' ', '_');

    // Local keys are handled first, so Enter or quote in macro mode is never sent to the server.
    if (handleLocalMacro(key, event)) return;
    if (mode_ == MACRO_MODE) sendKeyToServer(event);
  }

  public void sendKeyToServer(KeyEvent event) {
    String key = getKeyName(event);

    // Names ending in a modifier word are not sent, so a modifier pressed on its own produces no
    // command.
    if (key.endsWith(".alt")  ||
        key.endsWith(".lock") ||
        key.endsWith(".ctrl") ||
        key.endsWith(".shift")) return;

    // Spaces in key names become underscores
    key = key.replace(' ', '_');
    // A key with a macro sends the macro's command instead of its name.
    if (macros_.containsKey(key)) key = (String) macros_.get(key);
    // Without an input component the key is silently dropped.
    IClientInput input = parent_.getInput();
    if (input != null) input.sendCommand(key);
  }

  public String getKeyName(KeyEvent event) {
    int code = event.getKeyCode();
    String key = KeyEvent.getKeyText(code);
    // Only "Enter" keeps its case; everything else is lowercased, which the keys of mappings_ rely
    // on.
    if (!key.equals("Enter")) key = key.toLowerCase();

    // When Java has no text for the key, the listed codes give punctuation and any other code
    // falls back to the typed character.
    if (key.startsWith("unknown")) {
      switch (code) {
      case 0xba : key = ";"; break;
      case 0xbb : key = "="; break;
      case 0xbc : key = ","; break;
      case 0xbd : key = "-"; break;
      case 0xbe : key = "."; break;
      case 0xbf : key = "/"; break;
      case 0xdb : key = "["; break;
      case 0xdc : key = "\\"; break;
      case 0xdd : key = "]"; break;

      // Fall back to the typed character
      default : key = event.getKeyChar() + ""; break;
      }
    }
    else if (mappings_.containsKey(key)) {
      key = (String) mappings_.get(key);
    }

    int modifiers = event.getModifiers();
    StringBuffer name = new StringBuffer();
    // Prefixes are always in the order ctrl, alt, shift; for example Ctrl+Shift+Page Up becomes
    // "ctrl.shift.page_up".
    if ((modifiers & KeyEvent.CTRL_MASK) != 0) name.append("ctrl.");
    if ((modifiers & KeyEvent.ALT_MASK) != 0) name.append("alt.");
    if ((modifiers & KeyEvent.SHIFT_MASK) != 0) name.append("shift.");
    name.append(key);

    return name.toString();
  }

  boolean handleLocalMacro(String key, KeyEvent event) {
    // Lowercasing lets the "Enter" text from getKeyName match "enter".
    key = key.toLowerCase();
    int code = event.getKeyCode();

    if (code == 10 || key.equals("enter") || key.equals("eingabe")) {
      handleEnterKey(event);
      return true;
    }

    if (key.equals("quote")) {
      handleTalk(event);
      return true;
    }

    // Only the exact name matches, so Ctrl+Shift+C ("ctrl.shift.c") does not copy.
    if (key.equals("ctrl.c")) {
      parent_.getServerOutput().copy();
      return true;
    }

    return false;
  }

  // local debugging commands
  boolean handleLocalCommand(String command) {
    if (command.startsWith("#debug")) {
      DebugManager.debugCommand(command);
      // "#debug" text is never sent to the server, so it is saved to history here to stay
      // recallable.
      parent_.getInput().saveToHistory(command);
      return true;
    }

    StringTokenizer st = new StringTokenizer(command);
    String verb;
    if (st.hasMoreTokens()) verb = st.nextToken();
    else verb = new String();

    // The whole text must equal "local.borders" exactly; any extra word makes it go to the server
    // instead.
    if (command.equals("local.borders")) {
      parent_.getMapDisplay().toggleBorders();
      return true;
    }

    return false;
  }

  // In macro mode, Enter switches to command entry; in command mode,
  // it sends the typed command.
  protected void handleEnterKey(KeyEvent event) {
    debug("InputRouter.handleEnterKey: " + event);
    event.consume();
    if (mode_ == MACRO_MODE) enableCommands();
    else sendCommand();
  }

  public void handleTalk(KeyEvent event) {
    // In command mode the quote key does nothing here; in macro mode the field opens pre-filled
    // with "say " so the player types only the message.
    if (mode_ == MACRO_MODE) {
      event.consume();
      enableCommands();
      parent_.getInput().ignoreNextQuote();
      parent_.getInput().setText("say ");
    }
  }

  public void enableCommands() {
    setMacroMode(false);
    IClientInput input = parent_.getInput();
    input.setEnabled(true);
    parent_.setCommandMode();
    input.askForFocus();
  }

  public void sendCommand() {
    debug("InputRouter.sendCommand()");
    IClientInput input = parent_.getInput();

    // The mode is reset and the field cleared and disabled before local handling, so local
    // commands and empty lines also return to macro mode; empty text is never sent.
    setMacroMode(true);
    String cmd = input.getText();
    if (DEBUG) debug("got command: " + cmd);

    input.setText("");
    input.setEnabled(false);
    parent_.setMacroMode();

    if (handleLocalCommand(cmd)) return;
    if (cmd.length() != 0) input.sendCommand(cmd, true);
  }

  public void setMacroMode(boolean macros) {
    debug("setting macro mode to: " + macros);
    // true gives 0 (MACRO_MODE) and false gives 1 (COMMAND_MODE).
    mode_ = 1 - (macros ? 1 : 0);
  }

  public int getMode() { return mode_; }
  public void debug(String msg) {
    if (DEBUG) {
      System.out.println(msg);
      DebugManager.message(msg);
    }
  }

  /**
   * Must run before createKeyMappings, which fills mappings_.
   */
  private final void this_() {
    mode_ = MACRO_MODE;
    keys_ = new Hashtable();
    mappings_ = new Hashtable();
  }

  /**
   * The macro table is read from Config once here; later changes to macro settings take effect
   * only if createMacroTable is called again.
   */
  public InputRouter(ClientControl win) {
    this_();
    parent_ = win;
    createKeyMappings();
    createMacroTable();
  }
}
