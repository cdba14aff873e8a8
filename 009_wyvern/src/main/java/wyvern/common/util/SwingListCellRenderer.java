package wyvern.common.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

/**
 * A list cell renderer that keeps the icon set on it before each call, so a subclass sets the
 * row's icon and then lets this draw the text, colors and selection.
 */
public class SwingListCellRenderer extends DefaultListCellRenderer {
    public Component getListCellRendererComponent(JList list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        Icon icon = getIcon();
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setIcon(icon);
        return this;
    }
}
