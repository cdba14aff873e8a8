/*
 * Holds one shared client cache from tile numbers to loaded Images, with tile-to-path and
 * path-to-tile tables filled through setInitialTileMappings and addTileNumber. igetImage maps
 * NO_IMAGE to the question-mark tile and loads a missing image by its path. It stores the result
 * as a plain Image when it is exactly 32x32, or else as a TiledImage whose 32-pixel pieces are cut
 * out on first request by iextractImage. Loaded paths go onto itemList_, and when maxSize_ is set
 * the oldest are evicted from cache_ while the name tables stay.
 */
package wyvern.common.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Enumeration;
import java.util.Hashtable;

import wyvern.common.config.Wyvern;
import wyvern.common.tiles.TileRegistry;

public class ClientImageCache
{
    public static final int TILE_WIDTH = 32;

    /**
     * Created during class initialisation; init then asks TileRegistry for the question-mark tile,
     * so that lookup runs before any other use of the cache.
     */
    protected static ClientImageCache instance_ = new ClientImageCache();
    static final int INITIAL_CAPACITY = 1111;


    public static ClientImageCache getInstance() {
    	return instance_;
    }

    public static Image getImage(int tile) {
        return instance_.igetImage(tile);
    }

    public static Image extractImage(int tile, int x, int y) {
    	return instance_.iextractImage(tile, x, y);
    }


    public static void setMaxSize(int max)
    {
    	// Any value under 50, -1 included, ends up as 50; only init sets the unlimited value -1.
    	if (max < -1)
    		max = -1;
    	if (max < 50)
    		max = 50;
        instance_.maxSize_ = max;
    }

	protected Image igetImage(int tile)
	{
		if (tile == TileRegistry.NO_IMAGE)
			tile = QMARK;

        Object value = cache_.get(tile);

        if (value != null) {
			// A 32x32 image is cached directly and anything else is wrapped in a TiledImage, so
			// both kinds are unwrapped here.
			if (value instanceof Image) {
				return (Image) value;
			} else {
                return ((TiledImage) value).getImage();
			}
		}

		Image img = null;
        String img_name = getImageNameFromTile(tile);
        if (img_name == null) {
			return null;
        }

		String filename;

		// Paths starting with "wiz" load from /wyvern/, and all others load from the relative art
		// root.
		if (img_name.startsWith("wiz")) {
			filename = new StringBuffer().append("/wyvern/").
										  append(img_name).toString();
		} else {
			filename = new StringBuffer().append(Wyvern.getRelativeArtRoot())
										 .append(img_name).toString();
		}

		img = loadImageResource(filename);
		if (img == null) {
			return null;
		}

		if (img.getWidth(null) == TILE_WIDTH && img.getHeight(null) == TILE_WIDTH) {
			cache_.put(tile, img);
		} else {
            TiledImage timg = new TiledImage(img);
			cache_.put(tile, timg);
		}

		addToLRUList(tile);

		return img;
	}

    protected Image loadImageResource(String path) {
        return Wyvern.loadImage(path);
    }


    /**
     * Only queues while the cache is unlimited. Entries are queued in load order, because a cache
     * hit in igetImage does not move them. Each add evicts old entries until the cache is below the limit.
     */
    void addToLRUList(int tile)
    {
    	if (itemList_ == null) {
    		itemList_ = new LinkedQueue();
    	}
    	String path = (String) tiles_.get(tile);
    	if (path == null) {
    		System.out.println("ClientImageCache warning:  lost mapping for " + tile);
    		return;
    	}

    	// The path is queued on every call, and eviction runs only once maxSize_ is set and the
    	// cache has reached it. With a limit of 50 and 50 cached entries, n starts at 0, so one
    	// entry is removed, leaving 49.
    	itemList_.addFirst(path);
    	if (maxSize_ < 0 || cache_.size() < maxSize_)
    		return;

    	for (int n = cache_.size() - maxSize_; n >= 0; n--)
    		removeLRUImage();
    }


    /**
     * Puts an image already in hand under the tile of its path, with a trailing ".gif" stripped;
     * unknown paths are ignored. It queues the path but does not evict.
     */
    public static void storeImage(String path, Image img)
    {
		if (path.endsWith(".gif"))
			path = path.substring(0, path.length()-4);

		Integer itile = (Integer) instance_.images_.get(path);
		if (itile == null)
			return;

		int tile = itile.intValue();
		if (img.getWidth(null) == TILE_WIDTH && img.getHeight(null) == TILE_WIDTH)
			instance_.cache_.put(tile, img);
		else
			instance_.cache_.put(tile, instance_.new TiledImage(img));

    	if (instance_.itemList_ == null) {
    		instance_.itemList_ = new LinkedQueue();
    	}
    	instance_.itemList_.addFirst(path);


    }

    /**
     * Drops the cached image and its queue entry while the tile and path tables stay, so a later
     * igetImage loads it again.
     */
    public static void uncacheImage(String path)
    {
		if (path.endsWith(".gif"))
			path = path.substring(0, path.length()-4);

		Integer itile = (Integer) instance_.images_.get(path);
		if (itile == null)
			return;

        instance_.cache_.remove(itile.intValue());

        if (instance_.itemList_ != null)
            instance_.itemList_.remove(path);

    }


    /**
     * Reads the shared instance's table, whichever object it is called on.
     */
    public String getImageNameFromTile(int tile)
    {
		return (String) instance_.tiles_.get(tile);
    }


    /**
     * igetImage first makes sure the tile is cached. If the cached value is the image itself, it
     * is a single 32x32 tile and only offset (0,0) is valid; otherwise the TiledImage supplies the
     * piece at column x, row y.
     */
    protected Image iextractImage(int tile, int x, int y)
    {
		Image img = igetImage(tile);
		if (img == null)
			return null;

		if (tile == TileRegistry.NO_IMAGE)
			tile = QMARK;

		Object value = cache_.get(tile);
		if (value == img) {
			if (x==0 && y==0)
				return img;
			else
				throw new IllegalArgumentException("invalid offsets: "+
												   Util.formatPoint(x, y));
		}

		return ((TiledImage) value).getPiece(x, y);
    }

    /**
     * xoffset and yoffset are tile offsets
     */
    protected Image extractPiece(Image img, int xoffset, int yoffset)
    {
    	int x = xoffset * TILE_WIDTH;
    	int y = yoffset * TILE_WIDTH;

        int width = img.getWidth(null);
        int height = img.getHeight(null);

        // A 32x64 image is copied pixel by pixel through extractSpecial instead of going through
        // the crop filter.
        if (width == 32 && height == 64) {
    		return extractSpecial(img, x, y);
    	}

		CropImageFilter filter = new CropImageFilter(x, y, TILE_WIDTH, TILE_WIDTH);
    	ImageProducer orig = img.getSource();
        FilteredImageSource producer = new FilteredImageSource(orig, filter);
        return Toolkit.getDefaultToolkit().createImage(producer);
	}


    protected static Image extractSpecial(Image img, int x, int y)
    {
    	int pixels[] = new int[TILE_WIDTH * TILE_WIDTH];
		PixelGrabber pg = new PixelGrabber(img, x, y, TILE_WIDTH, TILE_WIDTH, pixels, 0, TILE_WIDTH);
		try {
			pg.grabPixels();
		} catch (InterruptedException ix) {
			return null;
		}
		// Returns null when the grab is interrupted or aborted.
		if ((pg.getStatus() & ImageObserver.ABORT) != 0)
			return null;

		return Toolkit.getDefaultToolkit()
					  		.createImage(new MemoryImageSource(TILE_WIDTH, TILE_WIDTH, pixels, 0, TILE_WIDTH));
	}

	public static void addTileNumber(int tile, String path) {
		instance_.iaddTileNumber(tile, path);
	}


	public static void setInitialTileMappings(IntHashtable tiles) {
		instance_.isetInitialTileMappings(tiles);
	}


	/**
	 * Resets the cache, the tile-to-path table and the queue; images_ keeps its path-to-tile
	 * entries.
	 */
	public static void clear() {
		instance_.tiles_ = null;
		instance_.cache_ = new IntHashtable(INITIAL_CAPACITY);
		instance_.tiles_ = new IntHashtable(INITIAL_CAPACITY);
		instance_.itemList_ = null;
	}


	void iaddTileNumber(int tile, String path)
	{
		tiles_.put(tile, path);
		images_.put(path, new Integer(tile));
	}


	void removeLRUImage()
	{
		// removeLast takes the oldest path, since new paths are added at the front.
		String old = (String)itemList_.removeLast();
		Integer i = (Integer) images_.get(old);
		if (i == null) {
			System.out.println("warning:  didn't find " + old + " in cache!");
			return;
		}

		int tile = i.intValue();
		cache_.remove(tile);
	}


	void isetInitialTileMappings(IntHashtable tiles)
	{
		// The given table itself becomes tiles_, and each of its entries is added to images_ as
		// path to tile; entries already in images_ stay.
		tiles_ = tiles;

		Enumeration e = tiles.keys();
		while (e.hasMoreElements()) {
			Integer i = (Integer)e.nextElement();
			String path = (String) tiles.get(i.intValue());
			images_.put(path, i);
		}
	}


	private final void init() {
		QMARK = TileRegistry.getUnknownImage();
		cache_ = new IntHashtable(INITIAL_CAPACITY);
        tiles_ = new IntHashtable(INITIAL_CAPACITY);
        images_ = new Hashtable();
        maxSize_ = -1; //unlimited
    }

	//constructor
	protected ClientImageCache()
    {
        init();

    }


    protected int QMARK;
    protected IntHashtable cache_;
    protected IntHashtable tiles_;
    //path -> tile number
    protected Hashtable images_;
    protected int maxSize_;
    protected LinkedQueue itemList_;


    class TiledImage
    {
        Image main_;
        Image[][] pieces_;

        public Image getImage() {
            return main_;
        }

        public Image getPiece(int x, int y) {
            if (x < 0 || y < 0 || x >= pieces_.length || y >= pieces_[0].length)
                throw new IllegalArgumentException("Invalid offsets: "+
                                                   Util.formatPoint(x, y));
            Image img = pieces_[x][y];
            if (img != null)
                return img;
            img = extractPiece(main_, x, y);
            pieces_[x][y] = img;
            return img;
        }

        public TiledImage(Image img)
        {
            main_ = img;
            int w = img.getWidth(null);
            int h = img.getHeight(null);
            // Pieces form a grid of width/32 columns by height/32 rows, rounded down, so a 64x96
            // sheet gives 2 by 3; getPiece caches each piece the first time it is cut.
            pieces_ = new Image[w/TILE_WIDTH][h/TILE_WIDTH];
        }
    }

} //ClientImageCache
