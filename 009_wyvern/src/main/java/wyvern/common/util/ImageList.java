/*
 * Shows a JList of entries that pair a caption with a tile image. Each entry is an ImageListItem
 * in model_ holding its text, image, icon and foreground colour, and ImgCellRenderer draws it with
 * the icon, the caption, the item's colour and the list's font. Images come from ClientImageCache,
 * using a tile offset packed into a short for tiles cut from larger sheets.
 */
package wyvern.common.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;

public class ImageList extends JList {

    protected DefaultListModel model_ = new DefaultListModel();

    public ImageList()
    {
        this(-1);
    }

    public ImageList(int rows)
    {
        setModel(model_);
        setCellRenderer(new ImgCellRenderer(this));
        if (rows > 0)
            setVisibleRowCount(rows);
    }


    public void add(String caption, int tile, int index, short offset)
    {
        Image img = getImage(tile, offset);
        ImageListItem item =  new ImageListItem(caption, img);

        // An index of -1 appends; any other index inserts at that position.
        if (index == -1) {
            add(caption, tile, offset);
        } else {
            model_.add(index, item);
        }
    }


    public void add(String caption, int tile, short offset)
    {
        Image img = getImage(tile, offset);
        add(caption, img);
    }


    public void add(String caption, Image img)
    {
        ImageListItem item = new ImageListItem(caption, img);
        model_.addElement(item);
    }


    public void remove(int index)
    {
        if (model_.isEmpty() || index < 0 || index >= model_.size())
            return;

        model_.removeElementAt(index);
    }


    /**
     * The existing item is changed in place and set back so the model reports the change; an index
     * out of range throws from the model.
     */
    public void replaceItem(String caption, short tile, int index, short offset)
    {
        ImageListItem item = (ImageListItem) model_.elementAt(index);
        Image img = getImage(tile, offset);
        item.image_ = img;
        item.icon_ = (img != null) ? new ImageIcon(img) : null;
        item.text_ = caption;
        model_.setElementAt(item, index);
    }

    /**
     * Example: offset 0x01FF gives y = 255, which wraps to -1, and x = 1. The shift keeps the sign
     * of the short, so 0xFF02 gives x = -1 and y = 2.
     */
    protected Image getImage(int tile, short offset)
    {
        //low byte is the signed y offset
        int y = offset & 0xff;
        if (y > 127)
            y -= 256;

        //high byte is the x offset
        int x = offset >> 8;

        return getImage(tile, x, y);
    }


    protected Image getImage(int tile, int x, int y)
    {
        // Any exception, such as ClientImageCache rejecting the offsets, falls back to the tile's
        // top-left piece.
        try {
            return ClientImageCache.extractImage(tile, x, y);
        } catch (Exception xc) { //offset values screwed up
            return ClientImageCache.extractImage(tile, 0, 0);
        }
    }

    public void removeAll()
    {
        // A new model replaces the old one instead of clearing it, and model_ points to it so
        // later adds land there.
        model_ = new DefaultListModel();
        setModel(model_);
    }


    public String getSelectedText()
    {
        ImageListItem item = (ImageListItem) getSelectedValue();
        if (item == null)
            return null;
        else
            return item.text_;
    }


    public String getTextValueAt(int index)
    {
        if (index < 0 || index >= getModel().getSize())
            return null;

        ImageListItem item = (ImageListItem) model_.getElementAt(index);
        if (item == null)
            return null;
        else
            return item.text_;
    }


    /**
     * JList's constructor can install the font before model_ is initialised, hence the null check.
     * Each item takes the list's current foreground colour and is re-added, so the model fires
     * events for every row.
     */
    public void setFont(Font font)
    {
        super.setFont(font);

        if (model_ == null || model_.isEmpty())
            return;

        Object[] items = model_.toArray();
        model_.removeAllElements();

        for (int i=0; i<items.length; i++) {
            ImageListItem item = (ImageListItem)items[i];
            item.setForegroundColor(getForeground());
            model_.addElement(item);
        }
        repaint();
    }


    protected class ImageListItem
    {
        String text_;
        Image image_;
        ImageIcon icon_;
        Color foreground_;

        public void setForegroundColor(Color color) {
            foreground_ = color;
        }

        public Color getForegroundColor() {
            return foreground_;
        }

        public String getText() {
            return text_;
        }

        public Image getImage() {
            return image_;
        }

        private final void init() {
            // The colour is taken from the enclosing list when the item is created.
            foreground_ = getForeground();
        }

        public ImageListItem(String text, Image image)
        {
            init();
            text_ = text;
            image_ = image;
            if (image_ != null)
                icon_ = new ImageIcon(image_);
        }
    }


    static class ImgCellRenderer extends SwingListCellRenderer {

        final ImageList imageList;

        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index, boolean isSelected,
                                                      boolean cellHasFocus)
        {
            ImageListItem item = (ImageListItem)value;
            if (item.icon_ != null)
                setIcon(item.icon_);

            // Only the caption is passed on, so the superclass renders text; the item's colour,
            // set afterwards, replaces whatever colour the superclass chose, selection included.
            Component result = super.getListCellRendererComponent (list,
                                            item.text_, index, isSelected, cellHasFocus);

            result.setForeground(item.getForegroundColor());
            JComponent jc = (JComponent) result;
            jc.setFont(imageList.getFont());
            jc.setOpaque(false); //don't paint background
            jc.setToolTipText(item.text_); //long strings
            return result;
        }

        ImgCellRenderer(ImageList list) {
            imageList = list;
        }
    }
}
