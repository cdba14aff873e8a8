/*
 * Tiles a background image across the popup's visible area and then lets Swing paint the menu
 * items over it, or paints normally when no image loaded. The no-argument constructor reads the
 * image path from the "popup.background" setting.
 */
package wyvern.client;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.JPopupMenu;

import wyvern.client.core.Config;

public class MyPopupMenu extends javax.swing.JPopupMenu
{
  Image background_;
  boolean drawImage_;

  public void paint(Graphics g)
  {
    if (! drawImage_)
    {
      super.paint(g);
    }
    else
    {
      // paint background pattern
      int img_w = background_.getWidth(null);
      int img_h = background_.getHeight(null);

      Rectangle r = getVisibleRect();
      int left = r.x;
      int top = r.y;
      int right = r.x + r.width;
      int bottom = r.y + r.height;

      // Steps one image size at a time from the visible rectangle's corner, so the last row and
      // column may overhang the edge.
      for (int j = top; j < bottom; j += img_h)
      {
        for (int i = left; i < right; i += img_w)
        {
          g.drawImage(background_, i, j, null);
        }
      }

      // tell Swing to paint the menu
      super.paint(g);
    }
  }

  public MyPopupMenu()
  {
    this(Config.getProperty("popup.background"));
  }


  public MyPopupMenu(String imgpath)
  {
    background_ = ImageLoader.loadClientImage(imgpath);

    if (background_ != null)
    {
      // Tiling is enabled only when the image loaded, so paint never draws a null background.
      drawImage_ = true;
    }
    setOpaque(false);   // let the tiled background show through
  }

}
