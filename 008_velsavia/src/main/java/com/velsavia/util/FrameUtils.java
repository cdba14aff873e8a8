package com.velsavia.util;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Placing and sizing windows.
 */
public final class FrameUtils
{
    private FrameUtils()
    {
    }

    /**
     * Places a component centred over another (or over the screen when relativeTo is null or not
     * showing), then makes it fully visible.
     */
    public static void centreComponent(Component c, Component relativeTo)
    {
        final Rectangle within = relativeTo != null && relativeTo.isShowing()
                ? new Rectangle(relativeTo.getLocationOnScreen(), relativeTo.getSize())
                : screenBounds(c);
        c.setLocation(within.x + (within.width - c.getWidth()) / 2, within.y + (within.height - c.getHeight()) / 2);
        makeFullyVisible(c);
    }

    /**
     * Moves a component, and shrinks it if it is too big, so that all of it is on the screen.
     */
    public static void makeFullyVisible(Component c)
    {
        final Rectangle screen = screenBounds(c);
        final int w = Math.min(c.getWidth(), screen.width);
        final int h = Math.min(c.getHeight(), screen.height);
        final int x = Math.max(screen.x, Math.min(c.getX(), screen.x + screen.width - w));
        final int y = Math.max(screen.y, Math.min(c.getY(), screen.y + screen.height - h));
        c.setBounds(x, y, w, h);
    }

    /**
     * Packs the window that contains a component (or the component itself if it is a window).
     */
    public static void packContainingWindow(Component c)
    {
        final Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
        if (w != null)
            w.pack();
    }

    private static Rectangle screenBounds(Component c)
    {
        final GraphicsConfiguration gc = c.getGraphicsConfiguration();
        if (gc != null)
            return gc.getBounds();
        return new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
    }
}
