package wyvern.common.util;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Image;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** Tile mappings handed over as an IntHashtable find the images stored under their paths. */
class ClientImageCacheTest {
    @Test
    void initialMappingsLeadFromTileToStoredImage() {
        IntHashtable tiles = new IntHashtable();
        tiles.put(7, "scenery/tree");
        tiles.put(9, "scenery/rock");
        ClientImageCache.setInitialTileMappings(tiles);

        Image tree = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        ClientImageCache.storeImage("scenery/tree.gif", tree);
        assertSame(tree, ClientImageCache.getImage(7));

        ClientImageCache.uncacheImage("scenery/tree");
        tiles.remove(7);
        assertNull(ClientImageCache.getImage(7), "an unmapped tile has no image");
    }
}
