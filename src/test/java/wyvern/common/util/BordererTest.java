package wyvern.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Border pieces for a square where higher terrain spills onto it. */
class BordererTest {
    @Test
    void aSquareOnTheEdgeOfTheMapTakesItsNeighboursBorders() {
        IntHashtable tiles = new IntHashtable();
        tiles.put(2, "terrain/water1");
        ClientImageCache.setInitialTileMappings(tiles);
        List<String> loaded = new ArrayList<>();
        Borderer borderer = new Borderer() {
            protected Image loadImage(String name) {
                loaded.add(name);
                return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            }
        };
        // map[x][y]: low grass at (0, 0) with higher water to its right, and nothing else
        TerrainInfo[][] map = {{new TerrainInfo(1, 0, true, true, false)}, {new TerrainInfo(2, 5, true, true, true)}};

        Image[] borders = borderer.chooseBorders(0, 0, map);

        assertEquals(8, borders.length);
        assertEquals(List.of("terrain/borders/water/waterBorder9", "terrain/borders/water/waterBorder13"), loaded);
    }
}
