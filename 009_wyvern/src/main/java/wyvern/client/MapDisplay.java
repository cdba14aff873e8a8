package wyvern.client;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import wyvern.client.core.ClientBorderer;
import wyvern.client.core.ClientMap;
import wyvern.client.core.Config;
import wyvern.client.core.DebugManager;
import wyvern.client.core.IClientInput;
import wyvern.client.core.Timestamps;
import wyvern.common.util.Borderer;
import wyvern.common.util.ClientImageCache;
import wyvern.common.util.TerrainInfo;

/** A JPanel to display the game map.
 * Images of squares are obtained with (row, col) or (i,j) coordinates; they
 * are drawn to the display with appropriate screen (x, y) values.
 * Since map elements (terrain, objects, etc.) can change at the server, the
 * display must be updated each time the server sends a change.  This is done
 * either by re-drawing the whole display (e.g. upon connection to a server), or
 * by drawing only those elements which have changed (by receiving map
 * updates from the server).
 *
 * Map changes are drawn into a working buffer and copied to the displayed
 * buffer when the server requests a flush.
 */

public final class MapDisplay extends JPanel implements ClientMap
{
  static final int TILE_SIZE = 32;
  static final int MAP_WIDTH = 13;
  static final int MAP_HEIGHT = 13;
  static final int UNZOOMED_MAP_WIDTH = MAP_WIDTH;  // redundant
  static final int ZOOM_NONE = 1;
  static final int ZOOM_7 = 7;
  static final int ZOOM_9 =  9;
  static final int ZOOM_11 =  11;
  static final int ZOOM_13 =  13;

  public static boolean DEBUG = false;
  static Image qmark_;   // missing image placeholder (loaded in MapDisplay ctor)

  int tileSize_;          // image size
  GameWindow gamewin_;

  int pixelWidth_;        // display (panel) size in pixels
  int pixelHeight_;
  int tileWidth_;          // size of displayed area in tiles (squares)
  int tileHeight_;
  Image map_;   // offscreen buffer for graphics operations
  Graphics graphics_;
  Image itemp_;     // working buffer, copied to map_ on flush
  Graphics2D gtemp_;
  int terrainInfo_[][];   // sort of like a local map

  // background image for the title screen
  Image background_;
  Image background2_;  // tiled water behind the title image
  private Borderer borderer_;
  private boolean drawBorders_;
  boolean zoomed_;
  boolean havePeer_;
  Hashtable alphaCache_;
  Composite defaultComposite_;

  // -- init / startup stuff

  public final void setViewSize(int width, int height)
  {
    // Zoomed squares are 64 pixels on screen, so the preferred size and the mouse mapping both use
    // the doubled size.
    tileSize_ = (zoomed_ ? 2 * TILE_SIZE : TILE_SIZE);
    tileWidth_ = width;
    tileHeight_ = height;
    pixelWidth_ = tileWidth_ * tileSize_;
    pixelHeight_ = height * tileSize_;
    setSize(pixelWidth_, pixelHeight_);
    createBuffers();
  }

  /** Ask the window manager for this size.
   */

  public final Dimension getPreferredSize()
  {
    return new Dimension(tileWidth_ * tileSize_,
				   tileHeight_ * tileSize_);
  }

  public final Dimension getMinimumSize()
  {
    return getPreferredSize();
  }

  public final Dimension getMaximumSize()
  {
    return getPreferredSize();
  }


  /** Notify this component that it has been added to the screen.
   */

  public final void addNotify()
  {
    super.addNotify();
    havePeer_ = true;
    createBuffers();
  }


  public final void createBuffers()
  {
    // This is also called from setViewSize in the constructor, before the panel is shown. The
    // buffers are built once addNotify sets havePeer_.
    if (! havePeer_) return;

    // map_ and itemp_ are the double-buffers.  They may have different
    // sizes than the map.

    int width  = pixelWidth_;
    int height = pixelHeight_;

    if (zoomed_)
    {
      width  *= 2;
      height *= 2;
    }

    map_ = gamewin_.createImage(width, height);
    graphics_ = map_.getGraphics();
    itemp_ = gamewin_.createImage(width, height);
    gtemp_ = (Graphics2D) itemp_.getGraphics();
    defaultComposite_ = gtemp_.getComposite();

    // create terrain info buffers
    terrainInfo_ = new int[tileWidth_ + 2][tileHeight_ + 2];

    // terrainInfo_ is replaced at the new view size with every square set to 1, discarding the
    // stored terrain.
    for (int x = 0; x < tileWidth_ + 2; x++)
	{
	    for (int y = 0; y < tileHeight_ + 2; y++)
	    {
		terrainInfo_[x][y] = 1;
	    }
	}
  }



  // -- drawing functions

  public final void paint(Graphics g)
  {
    // sometimes this is called too early.
    if (map_ == null)
    {
      return;
    }

    // paint background for the intro screen
    if (! gamewin_.getClient().connected())
    {
      drawTitleBackground(g);
      return;
    }

    // The title image is dropped once connected, and drawTitleBackground reloads it if the
    // connection is lost.
    background_ = null;   // release it for gc

    // Don't interfere with the map graphics while they are being drawn.

    if (! zoomed_)
    {
      drawNonZoomedImage(g);
      return;
    }

    drawZoomedImage(g);
  }


  private final void drawNonZoomedImage(Graphics g)
  {
    g.setColor(Color.black);
    // clearRect fills with the background colour, which the constructor sets to black.
    g.clearRect(0, 0, pixelWidth_, pixelHeight_);

    synchronized(map_)
    {
      g.drawImage(map_, 0, 0, null);
    }
  }


  private final 	void drawZoomedImage(Graphics g)
  {
    synchronized(map_)
    {
      Graphics2D g2d = (Graphics2D) g;
      // Scaling the given Graphics doubles the 32-pixel tiles drawn into map_.
      g2d.scale(2, 2);

      g2d.drawImage(map_, 0, 0, null);
    }

  }


  /** Draw the intro screen and title image.
   */

  public final void drawTitleBackground(Graphics g)
  {
    // load the title images on first use
    if (background_ == null)
    {
      String bg = Config.getProperty("title.background");
      String bg2 = "water.gif";
      background_ = ImageLoader.loadClientImage(bg);
      background2_ = ImageLoader.loadClientImage(bg2);
    }

    // "tile" the background with water, so that we can support any resolution
    Dimension d = getSize();

    // Steps of 32 match the water tile and cover any panel size.
    for (int j = 0; j < d.height; j += TILE_SIZE)
    {
      for (int i = 0; i < d.width; i+= TILE_SIZE)
      {
	g.drawImage(background2_, i, j, null);
      }
    }
    
    // center the image on the panel

    int width = background_.getWidth(null);
    int height = background_.getHeight(null);
    // This goes negative when the title image is larger than the panel, cropping it evenly on both
    // sides.
    int x = (d.width / 2) - (width / 2);
    int y = (d.height / 2) - (height / 2);

    g.drawImage(background_, x, y, null);
  }


  /** Prevent the window from being filled in with the background first,
   * causing flashing effects.
   */
  public final void update(Graphics g)
  {
    paint(g);
  }

  public final void drawTile(int x, int y, int tile, int alpha)
  {
    Image img = getImage(tile);

    if (img != null)
    {
      // Both 0 and 100 mean opaque. The composite is set on every call because gtemp_ keeps
      // whichever one was used last.
      if ((alpha != 0) && (alpha != 100))
      {
        gtemp_.setComposite(getAlpha(alpha));
      }
      else
      {
        gtemp_.setComposite(defaultComposite_);
      }

      // Tiles are always placed on the 32-pixel grid; zooming is applied only when painting, by
      // scaling.
      gtemp_.drawImage(img, x * TILE_SIZE, y * TILE_SIZE, null);
    }
    else
    {
      // For an unknown tile, ask for its mapping and show the placeholder in the meantime.
      Timestamps.requestTileMapping(tile);
      gtemp_.drawImage(qmark_, x * TILE_SIZE, y * TILE_SIZE, null);
    }
  }


  public final Image getImage(int tile)
  {
    return ClientImageCache.getImage(tile);
  }


  public final void drawAllTerrain(int terrain[][])
  {
    int width = terrain.length;
    if (width == 0) return;
    int height = terrain[0].length;
    if (height == 0) return;

    // update local terrain buffer
    terrainInfo_ = terrain;

    // The terrain array has a one-square margin on every side for border lookups, so only the
    // interior is drawn, shifted back by one. Example: a 15x15 array fills screen squares 0 to 12.
    for (int j = 1; j < height - 1; j++)
    {
      for (int i = 1; i < width - 1; i++)
      {
	int tile = terrain[i][j] & 0x0ffff;
	drawTile(i - 1, j - 1, tile, 0);
      }
    }

    // borders array
    if (drawBorders_)
    {
      // With xt and yt at 0, square (i, j) uses the 3x3 block centred on terrain[i+1][j+1] and is
      // drawn at screen (i, j), matching the margin shift above.
      drawBorders(terrain, 0, 0, 0, 0, tileWidth_, tileHeight_);
    }
  }


  // this draws borders at a given x,y square of the screen,
  // where the square is described by an (i,j) into the terrain
  // buffer.
  // xt and yt are used for the translation from i,j to x,y,
  // i.e. they move the map display area around the screen.
  //
  private final void drawBorders(int terrain[][], int xt, int yt,
				 int x, int y, int w, int h)
  {
    TerrainInfo info[][] = new TerrainInfo[3][3];

    for (int j = 0; j <= 2; j++)
    {
      for (int i = 0; i <= 2; i++)
      {
	info[i][j] = new TerrainInfo();
      }
    }


    for (int j = y; j < y + h; j++)
    {
      for (int i = x; i < x + w; i++)
      {
	stuffInfoArray(terrain, i, j, info);

	// send level of 1 for now.

	Image b[] = borderer_.chooseBorders(1, 1, info);

	if (b != null)
	{
	  drawBorderArray(gtemp_, i, j, xt, yt, b);
	}
      }
    }
  }


  // xt and yt are used for the translation from i,j to x,y,
  // i.e. they move the map display area around the screen.
  private final void drawBorderArray(Graphics g, int x, int y,
			       int xt, int yt, Image b[])
  {
    int xoffset = (x - xt) * TILE_SIZE;
    int yoffset = (y - yt) * TILE_SIZE;

    for (int i = 0; i < b.length; i++)
    {
      Image img = b[i];

      if (img != null)
      {
	g.drawImage(img, xoffset, yoffset, null);
      }
    }
  }


  /** Copies tile information out of the terrain data array,
   * x,y is the (i,j) position on the terrain map of the TOP LEFT
   * square to process;  a 3x3 area will be copied.
   *
   * As a side effect, this fixes up the priority sign: the 0x1000 bit
   * of the priority field marks a negative value.
   */

  private final void stuffInfoArray(int terrain[][], int x, int y,
				    TerrainInfo info[][])
  {
    // This reads terrain[x..x+2][y..y+2], so the array must reach two squares past (x, y) in each
    // direction. The centre square is terrain[x+1][y+1].
    for (int j = 0; j <= 2; j++)
    {
      for (int i = 0; i <= 2; i++)
      {
	// The low 16 bits are the tile. 0x20000000 marks borders, 0x40000000 lets in and 0x80000000
	// lets out.
	int bitfield = terrain[x + i][y + j];

	boolean borders = false;

	if ((bitfield & 0x20000000) != 0)
	{
	  borders = true;
	}

	boolean in = false;

	if ((bitfield & 0x40000000) != 0)
	{
	  in = true;
	}

	boolean out = false;

	if ((bitfield & 0x80000000) != 0)
	{
	  out = true;
	}

	// extract the priority
	int prio = (bitfield >> 16) & 8191;

	int layer = prio & 4095;

        if ((prio & 4096) != 0)
	{
	  layer = -layer;
	}

	TerrainInfo tileInfo = info[i][j];
	tileInfo.setTile(bitfield & 0x0ffff);
	tileInfo.setPriority(layer);
	tileInfo.setLetsIn(in);
	tileInfo.setLetsOut(out);
	tileInfo.setBorders(borders);
      }
    }
  }


  /** bulk drawActor: draws each sparse layer, then repaints.
   */

  public final void drawScreen(short[][] layers)
  {
    // An empty list returns without repainting.
    if (layers.length == 0) return;

    // Layers are drawn into the working buffer and only reach map_ when flushGraphics copies them.
    for (int i = 0; i < layers.length; i++)
    {
      drawSparseLayer(layers[i]);
    }
    repaint();
  }


  /** bulk draw map update.
   * Takes the compact representation, along with actual map data for
   * each location updated, since this is more efficient than doing it
   * one at a time (i.e., this is a bulk function.)
   */

  public final void drawTerrain(short loc[], int data[][][])
  {
    int size = loc.length;

    for (int i = 0; i < size; i++)
    {
      short temp = loc[i];
      // A packed location keeps x in the high byte and y in the low byte, both signed. Shifting
      // the short keeps x's sign, and y's sign is restored by hand. Example: 0x01FF gives x = 1, y
      // = -1, and 0x0302 gives x = 3, y = 2.
      int y = temp & 0x0ff;
      if (y > 127) y -= 256;  // set the negative bit explicitly
      int x = temp >> 8;

      // data[i] is the 3x3 neighbourhood of this square, with its centre at [1][1].
      int terrain[][] = data[i];
      int tile = terrain[1][1] & 0x0ffff;

      drawTile(x, y, tile, 0);

      if (drawBorders_)
      {
	// The 3x3 block is processed at (0, 0), and passing -x, -y as the translation moves its
	// borders onto screen square (x, y).
	drawBorders(terrain, -x, -y, 0, 0, 1, 1);
      }
    }
  }


  /** draw map update, using only a location array (no data).
   * This function refers to its existing idea of this area of the map
   * to determine the tile to draw.
   */

  public final void drawTerrain(short loc[])
  {
    int size = loc.length;

    for (int i = 0; i < size; i++)
    {
      short temp = loc[i];
      int y = temp & 0x0ff;
      if (y > 127) y -= 256;  // set the negative bit explicitly
      int x = temp >> 8;

      // terrainInfo_ holds the array last given to drawAllTerrain, margin included, hence the +1
      // on both indices.
      int tile = terrainInfo_[x + 1][y + 1] & 0x0ffff;

      drawTile(x, y, tile, 0);

      if (drawBorders_)
      {
	// This uses the block at (x, y) of the stored array, whose centre is the redrawn square, and
	// draws it at screen (x, y).
	drawBorders(terrainInfo_, 0, 0, x, y, 1, 1);
      }
    }
  }


  // -- compressed sparse array layer drawing

  /** bulk drawActor.  Draws one compressed layer of sprite info,
   * using the technique of drawing (x,y) coordinate pairs followed
   * by an image;  1 image number argument or 2 are extracted from
   * the vector.
   */

  public final void drawSparseLayer(short data[])
  {
    if (data == null) return;   // for now let's allow this

    int i = 0;

    // Each entry is two shorts, location then tile, or three when the tile's 0x8000 bit says an
    // alpha follows. Example: {0x0102, (short) 0x8005, 50} draws tile 5 at (1, 2) at 50 percent.
    // An entry cut short throws ArrayIndexOutOfBoundsException.
    while (i < data.length)
    {
      short temp = data[i++];
      int y = temp & 0x0ff;
      if (y > 127) y -= 256;  // restore signed value
      int x = temp >> 8;

      short tile = data[i++];
      short alpha = 0;

      // high bit set on the tile means an alpha value follows
      if ((tile & 0x8000) != 0)
      {
	  alpha = data[i++];
	  tile &= 0x7fff;
      }

      drawTile(x, y, tile, alpha);
    }
  }


  public final void drawObjects(short data[])
  {
    drawSparseLayer(data);
  }



  /** Copies map graphics from the working buffer to the displayed buffer
   * and triggers a repaint(), since map_ is the image painted on the
   * panel.
   */
  public final void flushGraphics()
  {
    // paint draws map_ under the same lock, so it never shows a half-copied frame.
    synchronized(map_)
    {
      graphics_.drawImage(itemp_, 0, 0, null);
    }
    repaint();
  }


  public final Dimension getViewSize()
  {
    return new Dimension(tileWidth_, tileHeight_);
  }


  // helper class for event handling

  
  static class MDMouseAdapter extends MouseAdapter
  {
    final MapDisplay mapDisplay;

    public void mousePressed(MouseEvent e)
    {
      mapDisplay.handleMouse(e);
    }

    MDMouseAdapter(MapDisplay m)
    {
      mapDisplay = m;
    }
  }

  static class MDMouseMotionAdapter extends MouseMotionAdapter
  {
    final MapDisplay mapDisplay;

    public void mouseDragged(MouseEvent e)
    {
      mapDisplay.handleMouse(e);
    }

    MDMouseMotionAdapter(MapDisplay md)
    {
      mapDisplay = md;
    }
  }




  /** Handles a mouse event.  When not connected, this starts a connection
  * instead.  Otherwise the tile under the mouse and the event modifiers
  * are sent to the server as a "mouse" command; all buttons are treated
  * alike, and the modifiers tell the server which action to take.
  *
  * @param e the MouseEvent.<code>getX(),getY()</code> will be translated into
  * map coordinates on the server.
  *
  */
  final void handleMouse(MouseEvent e)
  {
    if (! gamewin_.getClient().connected())
    {
      gamewin_.handleConnect();
      return;
    }

    // map the mouse coordinates
    int x = e.getX() / tileSize_;
    // Pixels become squares here: unzoomed, a press at (100, 40) becomes square (3, 1); zoomed,
    // the divisor is 64.
    int y = e.getY() / tileSize_;
    // now use the event modifiers as the action
    int action = e.getModifiers();

    StringBuffer cmd = new StringBuffer(60);
    cmd.append("mouse ");
    cmd.append(Integer.toString(x));
    cmd.append(" ");
    cmd.append(Integer.toString(y));
    cmd.append(" ");
    cmd.append(Integer.toString(action));

    gamewin_.getInput().sendCommand(cmd.toString());
    e.consume();
  }


  /** Turn display of terrain borders on or off,
   * then send a #refresh command to the server.
   */

  public final void toggleBorders()
  {
    drawBorders_ = ! drawBorders_;
    // Borders are only drawn when terrain arrives, so the server must resend it for the change to
    // show.
    gamewin_.getInput().sendCommand("#refresh");
  }


  /** Set the display size: ZOOM_NONE shows the normal unzoomed map,
   * any other value is the zoomed view width in tiles. */

  public final void setZoom(int zoom)
  {
    // Any value other than ZOOM_NONE is used as both the view width and height in tiles.
    zoomed_ = (zoom != ZOOM_NONE);
    int size = (zoomed_ ? zoom : MAP_WIDTH);
    setViewSize(size, size);

    // The server is told the new size and asked to resend the map only while connected.
    if (Client.getInstance().connected())
    {
      IClientInput input = gamewin_.getInput();
      input.sendCommand("#view " + size + " " + size);
      input.sendCommand("#refresh");
    }
    // Packing lets the window take on the new preferred size.
    gamewin_.pack();
  }


  /** Output debug messages */

  public final void debug(String msg)
  {
    if (DEBUG)
    {
      msg = "MapDisplay: " + msg;
      System.out.println(msg);
      DebugManager.message(msg);
    }
  }


  public final void reset()
  {
    // Re-create the terrain bitmap border data generator.
    borderer_ = new ClientBorderer();
    repaint();
  }


  /** Return a Composite that implements alpha, for use in making it
  * look like one image is on top of another.  The value alpha is
  * between 0 (fully transparent) and 100 (fully opaque).
  */

  public final Composite getAlpha(int alpha)
  {
    // The value is clamped to 1..99, so the cache holds at most 99 composites. Example: 50 gives
    // SRC_OVER at 0.5.
    if (alpha < 1)
    {
      alpha = 1;
    }

    if (alpha > 99)
    {
      alpha = 99;
    }

    Integer totalAlpha = new Integer(alpha);
    Composite c = (Composite) alphaCache_.get(totalAlpha);

    if (c != null)
    {
      return c;
    }

    // not found, create it

    float value = (float) (alpha / 100.0);
    c = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, value);
    alphaCache_.put(totalAlpha, c);

    return c;
  }


  // -- construction

  private final void initDefaults()
  {
    tileSize_ = TILE_SIZE;
    borderer_ = new ClientBorderer();
    zoomed_ = false;
    havePeer_ = false;
  }


  public MapDisplay(GameWindow win)
  {
    // Swing double buffering is off because map_ and itemp_ serve that purpose.
    super(false);     // we draw the background intro screen
    initDefaults();
    gamewin_ = win;
    // This runs before the panel has a peer, so it only sets sizes.
    setViewSize(MAP_WIDTH, MAP_HEIGHT);

    // look nice
    setBorder(BorderFactory.createEtchedBorder());
    setBackground(Color.black);
    drawBorders_ = Config.getBooleanProperty("terrain.borders");

    // disallow keyboard focus, so people don't keep trying to type into
    // the map window
    setFocusable(false);

    addMouseListener(new MDMouseAdapter(this));
    qmark_ = ImageLoader.loadClientImage("waiting");

    alphaCache_ = new Hashtable(150);
  }


} // MapDisplay
