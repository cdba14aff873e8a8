package wyvern.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListModel;
import javax.swing.TransferHandler;

import wyvern.client.core.ClientInventory;
import wyvern.client.core.Config;
import wyvern.client.core.Timestamps;
import wyvern.client.dialogs.FontPane;
import wyvern.common.util.ImageList;

/** The ground and inventory lists.
 *
 */
public class InventoryDisplay extends ImageList
                              implements ClientInventory
{
	/** Specifies row height. Default font is Arial 12 / 34 app row height. */
	final static int ROW_HEIGHT = 34; 

	/** Default width of inventory display (ground and inv / 2) */
	final static int DEFAULT_WIDTH = 184;

	/** type_ value for ground inventory */
	final static int GROUND = 0;

	/** type_ value for inventory */
	final static int INV = 1;

	final static Font DEFAULT_FONT = new Font("Arial", Font.PLAIN,
													  12);

	final static Color DEFAULT_FOREGROUND = Color.black;

	static Font font_ = DEFAULT_FONT;

	protected GameWindow gamewin_;

	/** Inventory type --- GROUND or INV */
	protected int type_;

	protected JPopupMenu menu_;

	/** Per-item lists of the commands offered in the popup menu */
	protected Vector commands_;

	/** Determines whether background_ will be drawn behind the list
	 */
	protected boolean drawImage_;

	protected Image background_;

	static {
		// Configured font replaces DEFAULT_FONT once, at class load.
		String name = Config.getProperty("inv.font");
		int size = Config.getIntProperty("inv.size");
		String style = Config.getProperty("inv.style");
		font_ = FontPane.createFont(name, style, size);
	}

	public int getType() {return type_;} 

	private final void setListFontForegroundColor() {
		String col = Config.getProperty("inv.fg");
		Color c = ServerOutput.parseColor(col);
		if (c == null)
			c = DEFAULT_FOREGROUND;
		setForeground(c);
	}

	private final void loadBackgroundImage() {
		String filename = Config.getProperty("inv.background");
		background_ = ImageLoader.loadClientImage(filename);
		if (background_ != null)
			drawImage_ = true;
	}

	private final void initDragAndDrop() {
		setDragEnabled(true);
		setAutoscrolls(true);
		setTransferHandler(new InvTransferHandler(this));
	}

	/** Overrides <code>getPreferredSize</code> to return the bigger
	 * of the size returned by the superclass and the default
	 * size of <code>InventoryDisplay</code>.
	 */
	public Dimension getPreferredSize() {
		Dimension supersize = super.getPreferredSize();
		int height = supersize.height;
		// An empty list reports height 0; falls back to 170 pixels.
		if (height == 0)
			height = 85 * 2;

		// A floating window doubles the width to 368, but the inventory list stays at 184. A wider
		// superclass size always wins.
		boolean floaty = gamewin_.floatInv_.isSelected();
		int width = (floaty) ? DEFAULT_WIDTH * 2 : DEFAULT_WIDTH;

		// correct width so inventory is drawn correctly 
		if (type_ == INV)
			width = DEFAULT_WIDTH;
		if (supersize.width > width)
			width = supersize.width;

		return new Dimension (width, height);
	}

	public Dimension getMinimumSize() {
		// One row plus one pixel, 35 in all.
		return new Dimension (0, ROW_HEIGHT + 1);
	}

	/** Adds the item specified by <code>name</code>, <code>pic</code> and
	 * <code>index</code>, stores its commands and updates its color.
	 */
	public void add(String name, String cmds, short pic, short index,
				  short offset) {
		super.add(name, pic, index, offset);
		Vector commands = parseCommands(cmds);

		// commands_ must stay index-aligned with the list rows: -1 appends, any other index
		// inserts at the same position as the row.
		if (index == -1)
			commands_.addElement(commands);
		else
			commands_.insertElementAt(commands, index);

		updateColor(index);
	}

	/** Adds the item specified by <code>tile</code>, <code>offset</code>,
	 * updating its color
	 */
	public void add(String caption, int tile, short offset) {
		super.add(caption, tile, offset);
		updateColor(getModel().getSize() - 1);
	}

	/** Adds the item specified by Image <code>img</code>, updating its
	 * color
	 */
	public void add(String caption, Image img) {
		super.add(caption, img);
		updateColor(getModel().getSize() - 1);
	}

	/**
	 * Removes the matching command list too, keeping rows and commands_ aligned.
	 */
	public void remove(short index) {
		super.remove(index);
		commands_.removeElementAt(index);
	}

	/** Replaces item #<code>index</code> with the given name, commands,
	 * picture and offset
	 */
	public void modify(String name, String cmds, short pic, short index,
					 short offset) {
		// Any RuntimeException from here on, such as a bad index, is ignored and nothing reaches
		// the caller.
		try {
			super.replaceItem(name, pic, index, offset);
			Vector commands = parseCommands(cmds);
			commands_.setElementAt(commands, index);
			updateColor(index);
		}
		catch (RuntimeException rx) {}
	}

	/** Unless nothing has changed, removes all items, then adds all
	 * inventory items from the given arrays into the itemlist.
	 *
	 * @param names names of the inventory items being added
	 * @param commands command lists of the inventory items being added
	 * @param pics picture numbers of the inventory items being added
	 * @param offsets picture offsets of the inventory items being added
	 */
	public void resend(String[] names, String[] commands, short[] pics,
					 short[] offsets) {

		if (noChange(names, pics, offsets)) {
			commands_.removeAllElements();
			for (int i = 0; i < names.length; i++)
				commands_.addElement(parseCommands(commands[i]));
			return;
		}

		super.removeAll();
		commands_.removeAllElements();

		// Each row goes through the three-argument add, which touches no command list, so
		// commands_ is filled here one entry per row to stay index-aligned with the model.
		for (int i = 0; i < names.length; i++) {
			add(names[i], pics[i], offsets[i]);
			commands_.addElement(parseCommands(commands[i]));
		}
	}

	/** Checks whether the contents of the list model of
	 * <code>InventoryDisplay</code> already match the data specified by
	 * <code>names, pics, offsets</code>.
	 *
	 * @param names Array of tile names
	 * @param pics Array of tile images
	 * @param offsets Array of tile image offsets
	 *
	 * @see wyvern.client.InventoryDisplay#resend
	 */
	protected boolean noChange(String[] names, short[] pics, short[] offsets) {
		// Images are compared by reference, with unknown tiles resolving to the shared
		// placeholder; offsets count only through getImage. A change only in commands leaves the
		// rows as they were.
		ListModel model = getModel();
		int size = model.getSize();
		if (names.length != size) { // check length
			return false;
		}
		for (int i = 0; i < names.length; i++) {
			Image img = getImage(pics[i], offsets[i]);
			ImageListItem item = (ImageListItem) model.getElementAt(i);
			if (img != item.getImage()) { // check images 
				return false;
			}
			if (!names[i].equals(item.getText())) { // check captions
				return false;
			}
		}
		return true;
	}

	public void itemSelected(int index, MouseEvent e) {
		if (index < 0)
			return;
		
		// Left button sends the selection with its modifiers and starts a move drag. Any other
		// button opens a menu of the row's commands.
		final int mods = e.getModifiers();
		if ((mods & InputEvent.BUTTON1_MASK) != 0) {
			itemSelected_old(index, mods);
			getTransferHandler().exportAsDrag(this, e, TransferHandler.MOVE);
			return;
		}

		final int x = e.getX();
		final int y = e.getY();
	
		// Drops the previous popup from the game window before a new one takes its place.
		if (menu_ != null)
			gamewin_.remove(menu_);

		menu_ = new JPopupMenu();
		ActionListener ear = new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				handleMenuAction(ae.getActionCommand(), index);
			}
		};
		addMenuOptions(menu_, index, ear);
		menu_.show(this, x, y);
	}

	public void addMenuOptions(JPopupMenu menu, int index, ActionListener ear) {
		Vector commands = (Vector) commands_.elementAt(index);
		Enumeration e = commands.elements();
		while (e.hasMoreElements()) {
			String cmd = (String) e.nextElement();
			// The command string is both the label and the action command passed back to
			// handleMenuAction.
			JMenuItem m = new JMenuItem(cmd);
			m.setActionCommand(cmd);
			m.addActionListener(ear);
			menu.add(m);
		}
	}

	public void handleMenuAction(String command, int index) {
		// For index 3 and command "drop" on the inventory list this sends "sel inv 3 drop".
		StringBuffer cmd = new StringBuffer(32);
		cmd.append("sel ");
		cmd.append((type_ == GROUND) ? "gnd " : "inv ");
		cmd.append(Integer.toString(index));
		cmd.append(" ");
		cmd.append(command);
		gamewin_.getInput().sendCommand(cmd.toString());
	}

	public Vector parseCommands(String commands) {
		Vector v = new Vector();
		// Splits on whitespace, so an empty string yields no commands and an empty menu.
		StringTokenizer st = new StringTokenizer(commands);
		while (st.hasMoreTokens())
			v.addElement(st.nextToken());
		return v;
	}

	/** Transports the given modifiers and the selected
	 * item index to the server.
	 */
	public void itemSelected_old(int index, int mods) {
		if (index < 0)
			return;
		
		// A plain left click on the first ground row sends "sel gnd 0 16", BUTTON1_MASK being 16.
		StringBuffer cmd = new StringBuffer("sel ");
		cmd.append((type_ == GROUND) ? "gnd " : "inv ");
		cmd.append(Integer.toString(index));
		cmd.append(" ");
		cmd.append(Integer.toString(mods));
		gamewin_.getInput().sendCommand(cmd.toString());
	}

	/** Attempts to update the colour of the inventory item at position
	 * <code>index</code> upon adding a new inventory item to
	 * ground/inventory.
	 * @param index the index of the item in the list model to be coloured.
	 * Pass <code>-1</code> as the value of <code>index</code> to colour the
	 * last added item (<code>list.getModel().size() - 1</code>).
	 */
	protected void updateColor(int index) {
		if (!Config.getBooleanProperty("inv.showcolors"))
			return; // disabled

		// An index past the end, or -1 on an empty list, makes the lookup throw; that is caught
		// and no color is set.
		int ix = (index >= 0) ? index : model_.size() - 1;
		ImageListItem item = null;
		try {
			item = (ImageListItem) getModel().getElementAt(ix);
		} catch (Exception x) {}

		if (item == null)
			return;

		// Case-sensitive substring tests in priority order: unpaid, then cursed or damned, then
		// blessed. Other rows get the list foreground back.
		String name = item.getText();
		if (name.indexOf("(unpaid)") != -1) {
			item.setForegroundColor(Color.yellow);
						repaint();
		}
		else if ((name.indexOf("(cursed)") != -1)
				 || (name.indexOf("(damned)") != -1)) {
			item.setForegroundColor(Color.red);
			item.setForegroundColor(Color.red);
			repaint();
		}
		else if (name.indexOf("(blessed)") != -1) {
			item.setForegroundColor(Color.blue);
			repaint();
		}
		else {
			item.setForegroundColor(getForeground());
			repaint();
		}
	}

	public String toString() {
		return (type_ == GROUND) ? "GroundDisplay" : "InvDisplay";
	}

	/** Override <code>ImageList.getImage</code> to
	 * request a mapping, if necessary.
	 * @see wyvern.common.util.ImageList#getImage
	 */
	protected Image getImage(int tile, short offset) {
		// An unknown tile asks for its mapping and shows the question-mark image meanwhile.
		Image img = super.getImage(tile, offset);
		if (img == null) {
			Timestamps.requestTileMapping(tile);
			return MapDisplay.qmark_;
		}
		return img;
	}

	/** If drawImage_ is <code>false</code>, simply draws the contents of the
	 * list box. If <code>true</code>, draws a repeating tiled background
	 * image upon which the remaining list components are displayed
	 */
	public void paint(Graphics g) {
		if (!drawImage_ || background_ == null) {
			super.paint(g);
			return;
		}

		int img_w = background_.getWidth(null);
		int img_h = background_.getHeight(null);
		
		Rectangle r = getVisibleRect(); // scrollpane viewport
		final int left = r.x;
		final int top = r.y;
		final int right = r.x + r.width;
		final int bottom = r.y + r.height;
		
		// Tiles from the visible rectangle's corner: a 50x40 image over a 184x170 view draws 4
		// columns by 5 rows.
		for (int j = top; j < bottom; j += img_h) 
			for (int i = left; i < right; i += img_w)
				g.drawImage(background_, i, j, null);

		super.paint(g);
	}

	public void updateFont(Font f) {
		setFont(f);
	}

	public Image getBackgroundImage() {return background_;} 

	private final void enableImageDrawing() {drawImage_ = true;}

	public InventoryDisplay(GameWindow gamewin, int type) {
		super(5);
		// Set before loading; paint also checks background_ for null, so no image still paints
		// normally.
		enableImageDrawing();
		type_ = type;
		gamewin_ = gamewin;
		MouseListener mouseListener = new InvMouseAdapter(this);
		addMouseListener(mouseListener);
		initDragAndDrop();
		setSize(DEFAULT_WIDTH, 85 * 2);
		setFont(font_);
		setListFontForegroundColor();
		setFocusable(false);
		commands_ = new Vector();
		// Left non-opaque so the list paints no background over the tiles drawn in paint.
		setOpaque(false);
		loadBackgroundImage();
	}

	static class InvMouseAdapter extends MouseAdapter {
		final InventoryDisplay display;

		public void mousePressed(MouseEvent e) {
			// locationToIndex gives -1 on an empty list, which itemSelected ignores.
			int index = display.locationToIndex(e.getPoint());
			display.itemSelected(index, e);
		}

		InvMouseAdapter(InventoryDisplay display) {
			this.display = display;
		}
	}
}
