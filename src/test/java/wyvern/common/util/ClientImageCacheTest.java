/*
 * Hands ClientImageCache a tile-number-to-path table through setInitialTileMappings, then checks
 * that an image stored under the path plus ".gif" is what getImage gives for the tile number. The
 * cache is reached through static methods, so each test installs its own table first. The second
 * test stores a 64 by 32 sheet and checks that the piece extractImage gives at (1, 0) is 32 pixels
 * wide, half the sheet.
 */
package wyvern.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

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

        // Both the stored image and the mapping are dropped before the null check.
        ClientImageCache.uncacheImage("scenery/tree");
        tiles.remove(7);
        assertNull(ClientImageCache.getImage(7), "an unmapped tile has no image");
    }

    @Test
    void storedSheetGivesItsPieces() {
        IntHashtable tiles = new IntHashtable();
        tiles.put(11, "items/sheet");
        ClientImageCache.setInitialTileMappings(tiles);

        Image sheet = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        ClientImageCache.storeImage("items/sheet.gif", sheet);
        assertSame(sheet, ClientImageCache.getImage(11));
        assertEquals(32, new ImageIcon(ClientImageCache.extractImage(11, 1, 0)).getIconWidth());
    }
}
