/*
 * Picks the border images drawn over a terrain square where higher-priority neighbouring terrain
 * spills onto it. chooseBorders gathers the eight neighbours through getNeighbor, which marks
 * neighbours that can't spill with priority -1 on the map's own objects. getBorders then fills a
 * 16-int array with (tile, border number) pairs, two pairs per quadrant. Each pair that is set
 * becomes an image through getBorder, which names it from getBorderBase plus the number and caches
 * it by name; subclasses supply the loading in loadImage.
 */
package wyvern.common.util;

import java.awt.Image;
import java.util.Hashtable;

public abstract class Borderer
{
    static final String BORDERS_DIR = "terrain/borders/";

    IntHashtable bordered_ = new IntHashtable();
    /**
     * Caches each terrain image name against its border base name for getBorderBase.
     */
    Hashtable names_;
    /**
     * Caches loaded border images by their full border name.
     */
    Hashtable borders_ = new Hashtable();


    public Image[] chooseBorders(int x, int y, TerrainInfo[][] map)
    {
        TerrainInfo info = map[x][y];
        if (!info.getLetsIn())
            return null;

        // Neighbours are numbered row by row from the top-left: 0 1 2 above, 3 and 4 beside, 5 6 7
        // below.
        TerrainInfo[] n = new TerrainInfo[8];
        n[0] = getNeighbor(x-1, y-1, map, info);
        n[1] = getNeighbor(x, y-1, map, info);
        n[2] = getNeighbor(x+1, y-1, map, info);
        n[3] = getNeighbor(x-1, y, map, info);
        n[4] = getNeighbor(x+1, y, map, info);
        n[5] = getNeighbor(x-1, y+1, map, info);
        n[6] = getNeighbor(x, y+1, map, info);
        n[7] = getNeighbor(x+1, y+1, map, info);

        int prio = info.getPriority();

        boolean found = false;

        for (int i=0; i<n.length; i++) {
            if (n[i].getPriority() > prio) {
                found = true;
                break;
            }
        }
        if (!found)
            return null;

        // Slots that are never written stay 0, and the border != 0 test below skips them; slots
        // set to tile -1 are skipped by the tile test.
        int[] borders = new int[16];

        // Each call handles one quadrant, passing its two edge neighbours with the corner between
        // them: 0 is top-left (west, north-west, north), 1 top-right, 2 bottom-right and 3
        // bottom-left.
        getBorders(n[3], n[0], n[1], borders, prio, 0);
        getBorders(n[1], n[2], n[4], borders, prio, 1);
        getBorders(n[4], n[7], n[6], borders, prio, 2);
        getBorders(n[6], n[5], n[3], borders, prio, 3);

        Image[] images = new Image[8];
        for (int k=0; k<images.length; k++) {
            int index=(k*2);
            int tile = borders[index];
            if (tile != -1) {
                int border = borders[index+1];
                if (border != 0)
                    images[k] = getBorder(tile, border);
            }
        }
        return images;
    }


    private final TerrainInfo getNeighbor(int x, int y, TerrainInfo[][] map,
                                          TerrainInfo caller)
    {
        // A square off the map is excluded. An excluded neighbour on the map has its priority set
        // to -1 on the map's own TerrainInfo object, so that value stays in the map after this call.
        if (x < 0 || x >= map.length || y < 0 || y >= map[0].length) {
            return new TerrainInfo(0, -1, false, false, false);
        }
        TerrainInfo info = map[x][y];

        if (!info.hasBorders()) {
            info.setPriority(-1);
            return info;
        }
        if (!info.getLetsOut()) {
            info.setPriority(-1);
            return info;
        }
        if (info.getTile() == caller.getTile()) {
            info.setPriority(-1);
            return info;
        }

        return info;
    }


    /**
     * Border numbers run 1 to 5 within a quadrant, offset by index*5. The first edge gives 1 or 3
     * and the second gives 2 or 4, taking the higher one when the corner differs from that edge in
     * both tile and priority; 5 is used when both edges outrank the centre with the same tile or
     * priority. When both edges give a pair, the lower-priority edge goes in the first slot.
     */
    private final void getBorders(TerrainInfo n1, TerrainInfo n2, TerrainInfo n3,
                                   int[] borders, int center_prio, int index)
    {
        int t1 = n1.getTile();
        int t2 = n2.getTile();
        int t3 = n3.getTile();
        int p1 = n1.getPriority();
        int p2 = n2.getPriority();
        int p3 = n3.getPriority();

        // Neighbours ranked below the centre get tile -1, so they can't match another neighbour's
        // tile.
        if (p1 < center_prio)
            t1 = -1;
        if (p2 < center_prio)
            t2 = -1;
        if (p3 < center_prio)
            t3 = -1;

        int b1_tile = -1;
        int b1_border = -1;
        int b2_tile = -1;
        int b2_border = -1;
        int pos = index*4;
        int quadrant = index*5;

        // Example for quadrant 0 with centre priority 1: west has priority 3 and tile 7, north has
        // priority 2 and tile 9, north-west has priority 0. Tiles and priorities differ, so west
        // gives (7, 3) and north gives (9, 4); since 3 is not below 2, the slots hold (9, 4) and
        // then (7, 3).
        if (p1 > center_prio) {
            if (t1 == t3 || p1 == p3) {
                borders[pos] = t1;
                borders[pos+1] = 5 + quadrant;
                return;
            }
            if (t1 != t2 && p1 != p2) {
                b1_tile = t1;
                b1_border = 3 + quadrant;
            } else {
                b1_tile = t1;
                b1_border = 1 + quadrant;
            }
            if (p3 > center_prio) {
                if (t2 != t3 && p2 != p3) {
                    b2_tile = t3;
                    b2_border = 4 + quadrant;
                } else {
                    b2_tile = t3;
                    b2_border = 2 + quadrant;
                }
            }
        } else if (p3 > center_prio) {
              if (t2 != t3 && p2 != p3) {
                  b1_tile = t3;
                  b1_border = 4 + quadrant;
              } else {
                  b1_tile = t3;
                  b1_border = 2 + quadrant;
              }
            borders[pos] = b1_tile;
            borders[pos+1] = b1_border;
            return;
        }

        if (p1 < p3) {
            borders[pos] = b1_tile;
            borders[pos+1] = b1_border;
            borders[pos+2] = b2_tile;
            borders[pos+3] = b2_border;
        } else {
            borders[pos] = b2_tile;
            borders[pos+1] = b2_border;
            borders[pos+2] = b1_tile;
            borders[pos+3] = b1_border;
        }
    }


    /**
     * For a terrain image "terrain/grass1" and number 7 the name is
     * "terrain/borders/grass/grassBorder7". Returns null when the tile has no name or loadImage
     * fails; failures are not cached, so they are tried again.
     */
    public Image getBorder(int tile, int number)
    {
        String num = Integer.toString(number);
        String base = getImageName(tile);
        if (base == null)
            return null;

        base = getBorderBase(base);
        StringBuffer sb = new StringBuffer(base);
        sb.append(num);

        // border images are cached by name rather than by tile number

        String name = sb.toString();
        Image img = (Image) borders_.get(name);
        if (img != null)
            return img;

        img = loadImage(name);
        if (img == null)
            return null;

        borders_.put(name, img);
        return img;
    }

    public String getBorderBase(String terrain)
    {
        String base = (String) names_.get(terrain);
        if (base != null)
            return base;

        // Only one trailing digit is stripped, and "wiz/" names keep theirs because that base is
        // built from terrain, not from name.
        String name = terrain;
        if (Character.isDigit(name.charAt(name.length()-1)))
            name = name.substring(0, name.length()-1);

        if (terrain.startsWith("wiz/")) {
            base = new StringBuffer().append(terrain).append("Border").toString();
        } else {
            int index = name.lastIndexOf('/');
            name = name.substring(index+1);
            String border = new StringBuffer()
                .append(name).append('/').append(name).append("Border").toString();
            base = new StringBuffer().append(BORDERS_DIR).append(border).toString();
        }

        names_.put(terrain, base);
        return base;
    }


    protected abstract Image loadImage(String name);


    /**
     * Reads the tile name from the shared ClientImageCache instance.
     */
    protected String getImageName(int tile) {
        return ClientImageCache.getInstance().getImageNameFromTile(tile);
    }

    public Borderer() {
        names_ = new Hashtable();
    }
}
