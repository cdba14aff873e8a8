/*
 * Handles drag and drop between inventory-style displays. createTransferable captures the selected
 * row's index, text and the source display's type in an InvTransferable. On a drop, the target's
 * handler compares its own display type with the recorded one: the same type accepts the drop and
 * does nothing, while a different type sends a get or drop command through the client control's
 * input. The custom data flavour that marks this data is built in a static block when the class
 * loads.
 */
package wyvern.client;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import wyvern.client.core.ClientControl;
import wyvern.client.core.Config;

/**
 * Drag and drop support for the inventory and ground lists.
 *
 * A drop in the same window the drag started in is accepted without
 * changes.  A drop in a different window sends a 'get' or 'drop' command
 * to the server.
 */
public class InvTransferHandler extends TransferHandler {
    
    /**
     * Only the flavour is checked, so any drag offering INV_DATA_FLAVOR is accepted and every
     * other drag is refused.
     */
    public boolean canImport(JComponent c, DataFlavor[] flavors) {
        // accept only inventory/ground drag data
        //
        return Arrays.asList(flavors).contains(INV_DATA_FLAVOR);
    }
    
    public int getSourceActions(JComponent c) {
        // Only move is offered; no copy or link is possible.
        return MOVE;
    }
    
    public boolean importData(JComponent c, Transferable t) {
        try {
            if (!t.isDataFlavorSupported(INV_DATA_FLAVOR)) return false;
            
            // The flavour returns the InvTransferable object itself, so the target sees the
            // source's index and window type.
            InvTransferable it = (InvTransferable)
                t.getTransferData(INV_DATA_FLAVOR);
            
            // Windows are matched by display type, not by instance, so two displays of the same
            // type count as the same window.
            if (sameWindow(it)) {
                return sameWindowDragDrop(it);
            }
            else {
                return otherWindowDragDrop(it);
            }
        }
        catch (Exception xc) {
            xc.printStackTrace();
        }

        return false;
    }

    private final boolean sameWindowDragDrop(InvTransferable t) {
        // reordering within a window isn't supported; accept the drop as is
        //
        return true;
    }

    private final boolean otherWindowDragDrop(InvTransferable it) {
        try {
            // Dragging row 2 into a display of type 1 sends "get #3"; into any other type it sends
            // "drop #3".
            int index = it.getIndex();

            // list indexes start at 0 but Wyvern indices start at 1.
            //
            ++index;

            // A drop into window type 1 sends a get command; a drop
            // anywhere else sends a drop command.
            // 
            String cmd;
            if (display_.getType() == 1) {
                cmd = new StringBuffer("get #").append(index).toString();
            }
            else {
                cmd = new StringBuffer("drop #").append(index).toString();
            }
            
            // now send the command to the server
            //
            control_.getInput().sendCommand(cmd);
            // Returns true once the command has been handed to the input, without waiting for the
            // server's answer.
            return true;
        }
        catch (Exception xc) {
            xc.printStackTrace();
            return false;
        }
    }
            
    private final boolean sameWindow(InvTransferable t) {
        boolean z = false;

        if (display_.getType() == t.window_) {
            z = true;
        }

        return z;
    }

    protected Transferable createTransferable(JComponent c) {
        // The index, text and type are copied now, so later changes to the selection do not alter
        // the dragged data.
        int index = display_.getSelectedIndex();
        String text = display_.getTextValueAt(index);
        int type = display_.getType();

        return new InvTransferable(index, text, type);
    }

    /* ------------------------------------------------------------------- */

    static class InvTransferable implements Transferable, Serializable {
        public int getIndex() {
            return index_;
        }
        
        public String getText() {
            return text_;
        }
        
        public int getWindow() {
            return window_;
        }
        
        /**
         * stringFlavor lets drop targets that take text receive the item's text; INV_DATA_FLAVOR
         * gives the object itself to another inventory display.
         */
        public static final DataFlavor[] FLAVORS = {
            DataFlavor.stringFlavor,
            INV_DATA_FLAVOR,
        };

        /**
         * Backs isDataFlavorSupported, so plainTextFlavor counts as unsupported even though
         * getTransferData handles it.
         */
        static final private List FLAVOR_LIST = Arrays.asList(FLAVORS);

        public synchronized DataFlavor[] getTransferDataFlavors() {
            return FLAVORS;
        }
        
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return FLAVOR_LIST.contains(flavor);
        }
        
        public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            // Plain-text requests are answered with an encoded byte stream instead of a String.
            if (DataFlavor.plainTextFlavor.equals(flavor)) {
                return createPlainTextData(flavor);
            }
            else if (DataFlavor.stringFlavor.equals(flavor)) {
                return text_;
            }
            else if (INV_DATA_FLAVOR.equals(flavor)) {
                return this;
            }
            
            throw new UnsupportedFlavorException(flavor);
        }
        
        private final InputStream createPlainTextData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            String charset = flavor.getParameter("charset").trim();

            // A charset of "unicode", in any case, uses Java's Unicode encoding, which is UTF-16
            // with a byte-order mark; every other charset gets ISO-8859-1 bytes.
            if (charset.equalsIgnoreCase("unicode")) {
                return new ByteArrayInputStream(text_.getBytes("Unicode"));
            }
            else {
                return new ByteArrayInputStream(text_.getBytes("iso8859-1"));
            }
        }

        public String toString() {
            return new StringBuffer("InvTransferable: ").append(text_).toString();
        }
        
        public InvTransferable(int index, String text, int window) {
            index_ = index;
            text_ = text;
            window_ = window;
        }
        
        /* ------------------------------------------------------------------- */

        private int index_;
        private String text_;
        private int window_;                    // what list are we from?
    }

    /* ------------------------------------------------------------------- */

    static Class integerClass;

    static {
        // Loads the Integer array class and, because wantElement is false, keeps its component
        // type, so the flavour's representation class is Integer.
        Class c = integerClass;
        if (c == null) {
            c = classForName("[Ljava.lang.Integer;", false);
            integerClass = c;
        }
        // DataFlavor(Class, String) creates a serialized-object flavour for that class with the
        // given readable name.
        INV_DATA_FLAVOR = new DataFlavor(c, "Inv/Ground D&D data");
    }


    static Class classForName(String name, boolean wantElement) {
        try {
            Class c = Class.forName(name);
            if (!wantElement) {
                c = c.getComponentType();
            }
            
            return c;
        } 
        catch (ClassNotFoundException e) {
            String message = e.getMessage();
            // Turns ClassNotFoundException into NoClassDefFoundError, so a failure in the static
            // block stops class loading instead of leaving the flavour null.
            throw new NoClassDefFoundError(message);
        }
    }

    /* ------------------------------------------------------------------- */
    
    private final void init() {
        // The client control is looked up once, when the handler is built, and used for every
        // later drop.
        control_ = Config.getClientControl();
    }
    
    public InvTransferHandler(InventoryDisplay display) {
        init();
        display_ = display;
    }

    /* ------------------------------------------------------------------- */

    private ClientControl control_;
    private InventoryDisplay display_;

    /**
     * Assigned in the static block above; InvTransferable's FLAVORS reads it, and that read causes
     * this class to load first.
     */
    public static DataFlavor INV_DATA_FLAVOR;
}
