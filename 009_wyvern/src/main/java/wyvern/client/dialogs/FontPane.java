/*
 * Lets the user pick a font family, style, size and text color for each kind of game text,
 * previews the choice in a sample field, and saves it to the user config. Choosing a text type
 * loads that type's stored settings into the font, style and size lists. Each later list or color
 * change redraws the sample and enables Apply. Apply writes the values under the type's key
 * prefix, saves them, and pushes them to the server output or to the inventory and ground
 * displays. The sample background is held in a static field that the type selection and the
 * sample's paint code share.
 */
package wyvern.client.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import wyvern.client.Client;
import wyvern.client.GameWindow;
import wyvern.client.ImageLoader;
import wyvern.client.InventoryDisplay;
import wyvern.client.ServerOutput;
import wyvern.client.core.Config;
import wyvern.client.core.DebugManager;
import wyvern.util.TableLayout;

public class FontPane
  extends JPanel
  // = Displays a customized font chooser interface, used for user-specified
  //   colors and font families, styles and sizes.
{
  static final int DEFAULT_SIZE = 12;
  static final String DEFAULT_FONT_NAME = "Verdana";
  /**
   * Filled by initFonts and kept parallel to FONTS: the same index gives a family name and its
   * 12-point plain font.
   */
  static String[] FONT_NAMES;
  static Font[] FONTS;
  /**
   * Parallel to STYLES: index 0..3 maps a list row to its Font style bits, and setListStyle and
   * updateSample both rely on this order.
   */
  static String[] STYLE_NAMES = {"Plain","Italic","Bold","Bold Italic"};
  static int[] STYLES = {Font.PLAIN, Font.ITALIC, Font.BOLD, 
			 Font.BOLD | Font.ITALIC};

  /**
   * Display labels, one per entry of TYPES at the same index, since handleTypeChange and
   * getTextType turn the list index straight into a config prefix.
   */
  static String[] TYPE_NAMES = {
    "Normal text",      // style.none
    "Signs",            // style.info
    "Your commands",    // style.echo
    "You did damage",   // style.hit
    "You took damage",  // style.damage
    "Shout and say",    // style.talk
    "Tells",            // style.tell
    "Guild tells",      // style.wiz
    "System messages",  // style.system
    "Fixed-width font",  // style.fixed
    "Inventory",
  };
  /**
   * Config key prefixes, for example "style.tell" leads to keys such as "style.tell.font". Only
   * "inv" lacks the "style." prefix, which is how writeValues routes updates.
   */
  static String[] TYPES = {"style.none", "style.info","style.echo",
			   "style.hit", "style.damage", "style.talk", 
			   "style.tell", "style.wiz", "style.system",
                             "style.fixed", "inv"};
  static final Font font_ = new Font("Tahoma", Font.PLAIN, 12);
  /**
   * Static, so it is shared by every FontPane and read by SampleTextField.paint; null means the
   * sample paints normally with its own background.
   */
  static Image previewBG_;
  static final double F= -1.0;
  static final double M= -3.0;
  static final double P= -2.0;
  static final double B = 5f;
  static final double X= 4;
  // UI objects
  JList typeList_, fontlist_, stylelist_, sizelist_;
  JTextField sample_;
  JButton apply_;
  // Layouts
  double LAYOUT[][];

  public static boolean DEBUG = false;

  private final void initFonts()
    // = Collects the installed font families that can display text.
  {
    GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
    LinkedList keep_fonts = new LinkedList();
    LinkedList keep_names = new LinkedList();
    // A family is kept only if a 12-point plain font of it can display 'a', so families that
    // cannot show Latin text never reach the list.
    String[] names = env.getAvailableFontFamilyNames();
    for (int i = 0; i < names.length; i++) {
      String name = names[i];
      Font font = new Font(name, Font.PLAIN, DEFAULT_SIZE);
      if (font.canDisplay('a')) {
        keep_names.add(name);
        keep_fonts.add(font);
      }
    }
    int num = keep_names.size();
    // Both arrays are replaced on each construction and come from lists filled in the same order,
    // so indices stay matched.
    FONT_NAMES = (String[])keep_names.toArray(new String[num]);
    FONTS = (Font[])keep_fonts.toArray(new Font[num]);
  }

  // UI creation methods
  // -------------------

  void addUI()
  {
    // Components go only at odd column and row indices; the even ones are the fixed gaps defined
    // in initLayout.
    setLayout(new TableLayout(LAYOUT));

    // text type:
    JLabel ltype = makeLabel("Text Type:");
    add(ltype, "1, 1, l, c");

    // font name:
    JLabel lname = makeLabel("Font Name:");
    add(lname, "3, 1, l, c");

    // style:
    JLabel lstyle = makeLabel("Style:");
    add(lstyle, "5, 1, l, c");

    // size:
    JLabel lsize = makeLabel("Size:");
    add(lsize, "5, 5, l, b");

    // Text type list
    JComponent types = createTypeList();
    add(types, "1, 3, 1, 7");

    // font list
    JComponent names = createFontChooser();
    add(names, "3, 3, 3, 7");

    // style list
    JComponent styles = createStyleChooser();
    add(styles, "5, 3, f, c");

    // sizer
    JComponent sizes = createSizer();
    add(sizes, "5, 7, f, c");

    // sample text
    JComponent sample = createSampleText();
    add(sample, "1, 9, c, c");

    // apply button
    JButton apply = createApplyButton();
    add(apply, "3, 9, c, c");

    JComponent color = createColorChooser();
    add(color, "5, 9, c, c");
  }

  private final JComponent createTypeList()
  {
    typeList_ = new JList(TYPE_NAMES);
    typeList_.setFont(font_);
    ListSelectionListener ear = new ListSelectionListener() {
      public final void valueChanged(ListSelectionEvent e) {
	// Runs handleTypeChange, which reloads all other lists from config for the chosen type.
	handleTypeChange(typeList_.getSelectedIndex());
      }
    };
    typeList_.addListSelectionListener(ear);
    return new JScrollPane(typeList_, 
      JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
      JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
  }

  private final JLabel makeLabel(String text)
  {
    JLabel label = new JLabel(text);
    label.setOpaque(false);
    label.setFont(font_);
    return label;
  }

  private final JComponent createFontChooser()
  {
    // Chooses the name of the font family
    fontlist_ = new JList(FONT_NAMES);
    ListSelectionListener ear = new ListSelectionListener() {
      public final void valueChanged(ListSelectionEvent e) {
	handleListSelection();
      }
    };
    fontlist_.addListSelectionListener(ear);
    // The renderer draws each name in its own font, using FONTS at the same index.
    fontlist_.setCellRenderer(new FontChooserRenderer(this));
    // Selecting here fires handleListSelection before the size and style lists exist, which is why
    // updateSample and handleListSelection check for nulls.
    fontlist_.setSelectedIndex(0);
    return new JScrollPane(fontlist_, 
      JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
      JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
  }

  private final JComponent createSizer()
  {
    Vector model = new Vector();
    // Sizes 8 through 24 make 17 rows, so a row index is always the size minus 8, a rule used by
    // setListSize and updateSample.
    for (int i = 8; i <= 24; ++i) {
      model.addElement(Integer.toString(i));
    }
    sizelist_ = new JList(model);
    sizelist_.setFont(font_);
    ListSelectionListener ear = new ListSelectionListener()
    {
      public final void valueChanged(ListSelectionEvent e) {
	handleListSelection();
      }
    };
    sizelist_.addListSelectionListener(ear);
    sizelist_.setVisibleRowCount(6);
    return new JScrollPane(sizelist_, 
      JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
      JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
  }

  private final JComponent createStyleChooser()
  {
    stylelist_ = new JList(STYLE_NAMES);
    stylelist_.setFont(font_);
    stylelist_.setBorder(BorderFactory.createLoweredBevelBorder());
    stylelist_.setVisibleRowCount(STYLE_NAMES.length);
    ListSelectionListener ear = new ListSelectionListener()
    {
      public final void valueChanged(ListSelectionEvent e) {
	handleListSelection();
      }
    };
    stylelist_.addListSelectionListener(ear);
    return new JScrollPane(stylelist_,
      JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
      JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
  }

  /**
   * Nested type used for the preview field.
   */
  static class SampleTextField
    extends JTextField
    // = Sample text drawn over the tiled preview background, if any.
  {
    final FontPane fontPane;

    public void paint(Graphics g)
    {
      if (previewBG_ == null) {
	super.paint(g);
	return;
      }

      // Tiles the image from the visible rectangle's top-left corner; for a 200x30 area and a
      // 64x64 image, tiles go at x = 0, 64, 128, 192 on a single row.
      int img_w = previewBG_.getWidth(null);
      int img_h = previewBG_.getHeight(null);
      Rectangle r = getVisibleRect();
      int left = r.x;
      int top = r.y;
      int right = r.x + r.width;
      int bottom = r.y + r.height;

      for (int j = top; j < bottom; j += img_h) {
	for (int i = left; i < right; i += img_w) {
	  g.drawImage(previewBG_, i, j, null);
	}
      }
      // The text is painted after the tiles so it appears on top of them.
      super.paint(g);
    }
    
    public boolean isOpaque()
    {
      // Non-opaque while an image is set, so the tiled image is not covered by a filled
      // background.
      return previewBG_ == null;
    }

    public SampleTextField(FontPane pane, String text)
    {
      super(text);
      fontPane = pane;
    }
  }

  private final JComponent createSampleText()
  {
    JPanel root = new JPanel(new BorderLayout(0,2));
    JLabel title = makeLabel("Sample:");
    root.add(title, BorderLayout.NORTH);
    // Not focusable or editable, so it serves only as a preview.
    sample_ = new SampleTextField(this, " AaBbCcDdFfEe ");
    sample_.setBackground(Color.white);
    sample_.setFocusable(false);
    sample_.setEditable(false);
    sample_.setMargin(new Insets(5,5,5,5));
    root.add(sample_);
    return root;
  }

  private final JButton createApplyButton()
  {
    apply_ = new JButton("Apply");
    // Stays disabled until a list or color change marks something to apply.
    apply_.setEnabled(false);
    apply_.setFont(font_);
    ActionListener ear = new ActionListener() {
      public final void actionPerformed(ActionEvent e){
	applyChanges();
      }
    };
    apply_.addActionListener(ear);
    return apply_;
  }

  private final JComponent createColorChooser()
  {
    JButton color = new JButton("Color...");
    color.setFont(font_);
    color.setToolTipText("Sets text color");
    color.setActionCommand("fg");
    color.addActionListener(new ActionListener(){
      public final void actionPerformed(ActionEvent e) {
	showColorChooser();
      }
    });
    return color;
  }

  // event handling
  // --------------

  private final void loadFontStyle(String prefix)
    // = assumes prefix of the form 'style.none' or 'inv', etc.
  {
    debug("loadFontStyle: " + prefix);
    // Missing font falls back to "SansSerif"; if no such family is in FONT_NAMES, setListFont
    // clears the selection and the sample shows "Dialog".
    String font = Config.getProperty(prefix + ".font");
    if (font != null) {
      setListFont(font);
    }
    else {
      // Java: should map to a logical default.
      setListFont("SansSerif");
    }

    String size = Config.getProperty(prefix + ".size");
    // A missing or non-numeric size becomes 12, the fifth row.
    setListSize(size);

    String style = Config.getProperty(prefix + ".style");
    setListStyle(style);

    String fg = Config.getProperty(prefix + ".fg");
    String bg = Config.getProperty(prefix + ".bg");
    // Null or malformed colors leave the sample's current colors in place, so the previous type's
    // color can carry over.
    setColors(fg, bg);
    updateSample();
  }

  private final void handleTypeChange(int index)
    // = Sets the UI elements based on the font specified for 'index'.
  {
    debug("handleTypeChange: " + index);
    // Index must be valid; the list only reports selections made in its rows or set by the
    // constructor.
    String type = TYPES[index];
    if (type.equals("inv")) {
      InventoryDisplay inv = getInvDisplay();
      if (inv != null) {
	previewBG_ = inv.getBackgroundImage();
      }
      else {
	previewBG_ = null;
      }
    }
    else {
      ServerOutput output = getServerOutput();
      if (output == null) {
	previewBG_ = null;
      }
      else {
	previewBG_ = output.getBackgroundImage();
      }
    }
    // Loading the type's settings changes list selections, which fires handleListSelection and
    // enables Apply.
    loadFontStyle(type);
    handleListSelection();
    // Disabled last so that just switching the type does not count as an unapplied change.
    apply_.setEnabled(false);
  }

  private final void handleListSelection()
    // = Common event handler for list selection changes.  Sets the UI to
    //  show that there are changes that can be applied.
  {
    debug("handleListSelection");
    updateSample();
    if (apply_ != null) {
      apply_.setEnabled(true);
    }
  }

  private final void updateSample()
  {
    // Returns early while the UI is still being built, when some of these are not yet created.
    if (fontlist_ == null  ||
        sizelist_ == null  ||
        stylelist_ == null ||
        sample_ == null) return;

    // get font name
    String name = "Dialog";
    int size = DEFAULT_SIZE;
    int style = Font.PLAIN;
    int ix = fontlist_.getSelectedIndex();
    if (ix != -1) {
      name = FONT_NAMES[ix];
    }

    // get size
    ix = sizelist_.getSelectedIndex();
    if (ix != -1) {
      // Row index plus 8 gives the size; row 4 is 12 points.
      size = ix + 8;
    }

    // get style
    ix = stylelist_.getSelectedIndex();
    if (ix != -1) {
      style = STYLES[ix];
    }

    Font f = new Font(name, style, size);
    sample_.setFont(f);
    // invalidate plus a delayed repaint makes the new font show in the sample.
    sample_.invalidate();
    sample_.repaint(100L);
  }

  private final void setListFont(String name)
    // = Selects the font with exactly this name in the scrollable list,
    //   or clears the selection if there is none.
  {
    for (int i = 0; i < FONT_NAMES.length; ++i) {
      if (FONT_NAMES[i].equals(name)) {
	fontlist_.setSelectedIndex(i);
	fontlist_.ensureIndexIsVisible(i);
	return;
      }
    }
    fontlist_.clearSelection();
  }

  private final void setListSize(String sizestring)
    // = Sets the scrolling list to the appropriate font size.
  {
    int size = DEFAULT_SIZE;
    try {
      size = Integer.parseInt(sizestring);
    }
    catch (Exception x) {}
    // The index is the size minus 8: "14" selects row 6.
    int index = size - 8;
    sizelist_.setSelectedIndex(index);
    sizelist_.ensureIndexIsVisible(index);
  }

  private final void setListStyle(String sstyle)
    // = Sets the scrollable style list to the best matching style.
  {
    // A null style keeps whatever row was already selected.
    if (sstyle == null) return;

    // The strings match the lowercase names applyChanges stores, so saved styles load back to the
    // same row.
    if (sstyle.equals("bold")) {
      stylelist_.setSelectedIndex(2);
    }
    else if (sstyle.equals("italic")) {
      stylelist_.setSelectedIndex(1);
    }
    else if (sstyle.equals("bold italic")) {
      stylelist_.setSelectedIndex(3);
    }
    else {
      stylelist_.setSelectedIndex(0);
    }
  }

  private final void setColors(String fg, String bg)
  {
    Color cfg = parseColor(fg);
    Color cbg = parseColor(bg);
    // Each color is applied only if it parsed.
    if (cfg != null) {
      sample_.setForeground(cfg);
    }
    if (cbg != null) {
      sample_.setBackground(cbg);
    }
  }

  private final void showColorChooser()
  {
    Color initial = sample_.getForeground();
    // Only the foreground is chosen here; the chosen color is read back from the sample when Apply
    // runs.
    Color c = JColorChooser.showDialog(null, "Choose Color", initial);
    // the chooser returns null when cancelled
    if (c == null) return;
    sample_.setForeground(c);
    // Marks the color change as pending, the same as a list change.
    handleListSelection();
  }

  private final Color parseColor(String text)
    // = Returns a java Color based on parsing a user-formatted a
    //   string.  The only format presently supported is an
    //   "R G B" integer triple, ranging 0-255.
  {
    if (text == null) return null;
    StringTokenizer st = new StringTokenizer(text);
    // "10 20" has two tokens and is rejected here.
    if (st.countTokens() != 3) {
      System.err.println("Invalid RGB triple: " + text);
      return null;
    }
    String r = st.nextToken();
    String g = st.nextToken();
    String b = st.nextToken();
    Color c = null;
    try {
      int red = Integer.parseInt(r);
      int green = Integer.parseInt(g);
      int blue = Integer.parseInt(b);
      // Color throws for components outside 0..255; that exception and any non-numeric token are
      // caught below, so the result is null.
      c = new Color(red, green, blue);
    }
    catch (Exception x) {
      System.err.println("Invalid RGB triple: " + text);
    }
    return c;
  }

  /**
   * The inverse of parseColor: red 255, green 0, blue 0 gives "255 0 0".
   */
  private final String formatColor(Color c)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(Integer.toString(c.getRed()));
    sb.append(" ");
    sb.append(Integer.toString(c.getGreen()));
    sb.append(" ");
    sb.append(Integer.toString(c.getBlue()));
    return sb.toString();
  }

  private final String getSelectedFontName()
  {
    int index = fontlist_.getSelectedIndex();
    // No selection falls back to the family the sample is drawn in.
    if (index < 0) return "Dialog";

    // sanity check
    if (index >= FONT_NAMES.length) {
      index = 0;
    }

    return FONT_NAMES[index];
  }

  private final String getSelectedStyle()
  {
    int index = stylelist_.getSelectedIndex();

    // sanity checks
    if (index < 0) index = 0;
    if (index >= STYLE_NAMES.length) {
      index = 0;
    }
    return STYLE_NAMES[index];
  }

  private final int getSelectedSize()
  {
    int index = sizelist_.getSelectedIndex();
    ListModel model = sizelist_.getModel();

    // sanity check
    if (index < 0 || index >= model.getSize()) {
      return DEFAULT_SIZE;
    }
    // Reads the number from the row text, which gives the same value as index plus 8 in
    // updateSample.
    String size = (String)model.getElementAt(index);
    try {
      return Integer.parseInt(size.trim());
    }
    catch (Exception xc) {
      return DEFAULT_SIZE;
    }
  }

  private final void applyChanges()
  {
    // Disabled first, so Apply is off again until the next change.
    apply_.setEnabled(false);
    debug("applying changes");
    // determine changes to make:

    String type = getTextType();
    String name = getSelectedFontName();
    // Lowercased so the stored value matches what setListStyle and styleNameToFontStyle compare
    // against.
    String style = getSelectedStyle().toLowerCase();
    int size = getSelectedSize();
    // The color comes from the sample's foreground, which holds either the loaded color or the one
    // picked in the chooser.
    Color color = sample_.getForeground();

    // debug output

    debug("text type: " + type);
    debug("font: " + name);
    debug("style: " + style);
    debug("size: " + size);
    debug("color: " + color);
    writeValues(type, name, style, size, color);
 }

  private final void writeValues(String type, String name, String style,
				 int size, Color fg)
  {
    // Only the foreground is stored; the background read by loadFontStyle is not written here.
    Config.setUserProperty(type + ".font", name);
    Config.setUserProperty(type + ".style", style);
    Config.setIntUserProperty(type + ".size", size);
    Config.setUserProperty(type + ".fg", formatColor(fg));
    // Saved before the displays are refreshed.
    Config.saveUserSettings();
    // Prefixes starting with "style." go to the server output, which reloads its styles from
    // config; "inv" builds a font and sends it to both item displays.
    if (type.startsWith("style.")) {
      updateServerOutput();
    }
    else {
      updateInvDisplays(createFont(name, style, size));
    }
  }

  private final String getTextType()
  {
    int index = typeList_.getSelectedIndex();
    // Assumes a selected type; the constructor selects row 0.
    return TYPES[index];
  }

  private final void updateServerOutput()
    // = Tell the application to update its ServerOutput instance.
  {
    GameWindow gw = getGameWindow();
    if (gw == null) return;
    // Returns silently when there is no game window, for example when run from main.
    gw.getServerOutput().loadStyles();
  }

  private final ServerOutput getServerOutput()
  {
    GameWindow gw = getGameWindow();
    if (gw == null) return null;
    return (ServerOutput)gw.getServerOutput();
  }

  // used for the 'inv' and 'ground' calculations
  private final void updateInvDisplays(Font font)
  {
    GameWindow gw = getGameWindow();
    if (gw == null) return;
    InventoryDisplay inv = (InventoryDisplay)gw.getInventoryDisplay();
    InventoryDisplay gnd = (InventoryDisplay)gw.getGroundDisplay();
    // The inventory and the ground display both get the sample's current color and the same font.
    Color color = sample_.getForeground();
    inv.setForeground(color);
    gnd.setForeground(color);
    inv.updateFont(font);
    gnd.updateFont(font);
  }

  public InventoryDisplay getInvDisplay()
  {
    GameWindow gw = getGameWindow();
    if (gw == null) return null;
    return (InventoryDisplay)gw.getInventoryDisplay();
  }

  private final GameWindow getGameWindow()
    // = Casts the application frame to a GameWindow, if applicable.
  {
    // Client-specific code
    Client client = Client.getInstance();
    if (client == null) return null;
    // The cast assumes the client control is a GameWindow.
    return (GameWindow)client.getClientControl();
  }
  
  // -------------------- static file methods --------------------------
  /** Returns a font with the specified attributes, correcting for
   *  any invalid string entries.
   */
  public static Font createFont(String name, String style, int size)
  {
    // Fills in defaults: a null name becomes Verdana and a size of zero or less becomes 12.
    if (name == null) name = DEFAULT_FONT_NAME;
    int istyle = styleNameToFontStyle(style);
    if (size <= 0) size = DEFAULT_SIZE;
    return new Font(name, istyle, size);
  }

  public static int styleNameToFontStyle(String name)
    // = Takes a style name and returns the Java font style equivalent.
  {
    if (name == null) return Font.PLAIN;
    // Matching ignores case, and unknown names give plain, so "Bold" and "BOLD" both give
    // Font.BOLD.
    name = name.toLowerCase();
    if (name.equals("plain")) return Font.PLAIN;
    if (name.equals("bold")) return Font.BOLD;
    if (name.equals("italic")) return Font.ITALIC;
    if (name.equals("bold italic")) return (Font.BOLD | Font.ITALIC);
    return Font.PLAIN;
  }

  static class FontChooserRenderer extends JLabel
    implements ListCellRenderer
  {
    protected Border noFocusBorder;
    final FontPane fontPane;

    public Component getListCellRendererComponent(JList listbox, Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus)
    {
      // Uses the list's own selection colors so rows look like standard list rows.
      if(isSelected) {
	setBackground(listbox.getSelectionBackground());
	setForeground(listbox.getSelectionForeground());
      }
      else {
	setBackground(listbox.getBackground());
	setForeground(listbox.getForeground());
      }
      // Only indices inside FONT_NAMES change the text and font; others keep the last values.
      if (index >= 0 && index < FONT_NAMES.length) {
	setText(FONT_NAMES[index]);
	setFont(FONTS[index]);
      }
      // Shows the look-and-feel focus border on the focused row and a 1-pixel empty border on the
      // others.
      setBorder((cellHasFocus) ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
      return this;
    }

    public FontChooserRenderer(FontPane pane)
    {
      fontPane = pane;
      noFocusBorder = new EmptyBorder(1, 1, 1, 1);
      // Opaque so the background set above is painted.
      setOpaque(true);
      setBorder(noFocusBorder);
    }
  }
  /**
   * Opens the pane alone in a frame and exits the process when the window closes.
   */
  public static void main(String[] args)
  {
    JFrame f = new JFrame("FontPane");
    f.getContentPane().add(new FontPane());
    f.addWindowListener(new WindowAdapter() {
      public final void windowClosing(WindowEvent evt) {
        System.exit(0);
      }
    });
    f.pack();
    f.show();
  }
  private static final void debug(String msg)
  {
    // When enabled, each message goes both to standard output and to DebugManager, prefixed with
    // "FontPane: ".
    if (DEBUG) {
      msg = "FontPane: " + msg;
      System.out.println(msg);
      DebugManager.message(msg);
    }
  }

  // ---- layout

  private final void initLayout()
  {
    // Seven columns and eleven rows, with numeric gaps at the edges and between the P-sized
    // component cells.
    LAYOUT = new double[][]{
      {5, P, 7, P, 7, P, 5},
      {5, P, X, P, X, P, X, P, X, P, 5},
    };
  }

  // -------------------- constructors ---------------------------------

  public FontPane()
  {
    // The order here matters: addUI needs LAYOUT and FONT_NAMES, and selecting the first type
    // needs every list and the Apply button to exist.
    initLayout();
    String filename = Config.getProperty("text.background");
    if (filename != null) {
      // Selecting the first type below recomputes previewBG_ from the server output, and sets it
      // to null without a game window, so this image lasts only until then.
      previewBG_ = ImageLoader.loadImage(Config.getClientArtRoot() + filename);
    }
    initFonts();
    addUI();
    typeList_.setSelectedIndex(0);
  }
}
