/*
 * Provides a transparent JPanel that tiles a background image over its visible area before
 * painting its children. The image comes from a given client art path, or else from one shared
 * default named by the spell.background property and loaded once when the class loads. A null
 * image falls back to ordinary panel painting.
 */
package wyvern.client;

import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;

import wyvern.client.core.Config;

/** 
 * A Panel which allows an image to be tiled in the background.
 */
public class ImagePanel extends JPanel {
    
    @Override
    public void paint(Graphics g) {
        if (background_ == null) {
            super.paint(g);
            return;
        }
        
        // Passing a null observer returns the size already known for the image.
        int img_w = background_.getWidth(null);
        int img_h = background_.getHeight(null);

        Rectangle r = getVisibleRect();
        
        int left = r.x;
        int top = r.y;
        int right = r.x + r.width;
        int bottom = r.y + r.height;
        
        // Tiles start at the visible rectangle's corner and step by the image size: a 300x200 view
        // with a 64x64 image draws 5 columns and 4 rows, 20 copies, with the last row and column
        // clipped.
        for (int j = top ; j < bottom ; j += img_h) {
            for (int i = left ; i < right ; i += img_w) {
                g.drawImage(background_, i, j, null);
            }
        }
        
        // Painted after the tiles, so children and borders appear on top of the background.
        super.paint(g);
    }

    public ImagePanel() {
        this((String)null);
    }
    
    public ImagePanel(String path) {
        this(new FlowLayout(), path);
    }
    
    public ImagePanel(LayoutManager layout) {
        this(layout, (String)null);
    }
    
    public ImagePanel(LayoutManager layout, String path) {
        super(layout);
        
        if (path == null) {
            // Every panel built without a path shares the one default image; if that load failed
            // it is null and paint falls back to plain painting.
            background_ = defaultBackground_;
        }
        else {
            background_ = ImageLoader.loadClientImage(path);
        }
        // A non-opaque JPanel does not fill its background in super.paint, which would otherwise
        // paint over the tiles just drawn.
        setOpaque(false);
    }
    
    /* ------------------------------------------------------------------- */

    protected Image background_;

    /**
     * Read when the class loads, before the static block below uses it.
     */
    static final String DEFAULT_BACKGROUND = Config.getProperty("spell.background");
    static Image defaultBackground_;
    
    static {
        defaultBackground_ = ImageLoader.loadClientImage(DEFAULT_BACKGROUND);
    }
}
