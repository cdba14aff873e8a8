/*
 * Runs two command-line programs in child processes through MainRunner, then checks their exit
 * status, printed output and written files. The first test builds an 8 x 6 x 7 unsigned-byte image
 * whose slice 5 is half dark and half bright, then checks the GIF written for it. The second fills
 * a folder with the two AnalyzeTestImages images and expects a clean run. It then adds a text file
 * and expects the run to fail with a named error.
 */
package com.velsavia.multisliceimage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.MainRunner;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.AnalyzeTestImages;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MultiSliceImage exports a slice as a GIF; OpenStressTest opens every image of a folder. */
class MultiSliceImageMainsTest {
    @TempDir Path tmp;

    @Test
    void multiSliceImageExportsSliceFiveAsAGif() throws Exception {
        Analyze75Image im = new Analyze75Image(tmp.resolve("u8").toString(), ANZPixFormat.UBYTE, (short) 8, (short) 6, (short) 7);
        byte[] slice = new byte[48];
        for (int z = 0; z < 7; z++) {
            for (int i = 0; i < 48; i++)
                slice[i] = (byte) (z == 5 ? (i < 24 ? 0 : 200) : 50);
            im.putSlice(slice, z);
        }
        im.close();
        // The child runs in tmp, so the base name "u8" resolves there and the GIF is expected at
        // tmp/u8.gif.
        MainRunner r = MainRunner.run(tmp, "com.velsavia.multisliceimage.MultiSliceImage", "u8");
        assertEquals(0, r.status, r.output);
        assertTrue(r.output.contains("Preferred image class is Analyze75Image"), r.output);
        BufferedImage gif = ImageIO.read(tmp.resolve("u8.gif").toFile());
        assertEquals(8, gif.getWidth());
        assertEquals(6, gif.getHeight());
        assertTrue(gif.getRGB(0, 0) != gif.getRGB(0, 5), "the dark and bright halves of slice 5 differ");
    }

    @Test
    void openStressTestOpensEveryImageAndFailsOnAnOtherFile() throws Exception {
        Path dir = Files.createDirectory(tmp.resolve("images"));
        AnalyzeTestImages.shorts(dir);
        AnalyzeTestImages.gzippedLittleEndianFloats(dir);
        MainRunner r = MainRunner.run(tmp, "com.velsavia.multisliceimage.OpenStressTest", dir.toString());
        assertEquals(0, r.status, r.output);
        // The output names the .img files, while the helpers return .hdr paths.
        assertTrue(r.output.contains("le.img") && r.output.contains("s16.img") && r.output.contains("PASSED"), r.output);

        Files.writeString(dir.resolve("notes.txt"), "not an image");
        MainRunner bad = MainRunner.run(tmp, "com.velsavia.multisliceimage.OpenStressTest", dir.toString());
        // The non-image file alone changes the result to exit status 13, and the output names it.
        assertEquals(13, bad.status, bad.output);
        assertTrue(bad.output.contains("Error: notes.txt"), bad.output);
    }
}
