/*
 * Tests Analyze 7.5 headers and images. A header is written to memory and read back field by
 * field. Images made by AnalyzeTestImages, a gzipped little-endian float image "le" and a
 * big-endian short image "s16", test byte-order detection, reading and writing of blocks in place,
 * flipped orientation, and files that are too short. Further tests check that a gzipped image
 * named without extension opens for writing, and run the class's main in a child JVM.
 */
package com.velsavia.multisliceimage.Analyze;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.MainRunner;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Analyze 7.5 headers and images: reading, writing, byte order, gzip, and the self-test mains. */
class Analyze75ImageTest {
    @TempDir Path tmp;

    @Test
    void headerRoundTripKeepsEveryField() throws Exception {
        // There are four dimension sizes, 7 columns, 5 rows, 3 slices and 2 frames, so getNDim
        // gives 4.
        Analyze75Header h = new Analyze75Header(ANZPixFormat.NIFTI_UINT16, (short) 7, (short) 5, (short) 3, (short) 2);
        h.setPixDim(1, 0.75f);
        h.setPixDim(4, 2.5f);
        h.glMin = -3;
        h.glMax = 900;
        h.setOrient((byte) 4);
        // The ID is longer than its field, and only its first 10 characters, "PATIENT-01", come
        // back.
        h.setPatientID("PATIENT-0123456");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        h.write(out);
        // The header is always 348 bytes long.
        assertEquals(348, out.size());
        Analyze75Header back = new Analyze75Header(new ByteArrayInputStream(out.toByteArray()), false);
        assertEquals(ANZPixFormat.NIFTI_UINT16, back.dataType);
        assertEquals(4, back.getNDim());
        assertEquals(7, back.getNCols());
        assertEquals(5, back.getNRows());
        assertEquals(3, back.getNSlices());
        assertEquals(2, back.getNFrames());
        assertEquals(0.75f, back.getPixDim(1));
        assertEquals(2.5f, back.getPixDim(4));
        assertEquals(-3, back.glMin);
        assertEquals(900, back.glMax);
        assertEquals(4, back.orient);
        assertEquals("PATIENT-01", back.getPatientID());
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        back.write(again);
        // Writing the read-back header gives exactly the same bytes, so every written field
        // survives the read.
        assertArrayEquals(out.toByteArray(), again.toByteArray());
    }

    @Test
    void byteOrderIsFoundFromTheHeaderSize() throws Exception {
        ReadableImage le = ImageUtils.getReadableImage(AnalyzeTestImages.gzippedLittleEndianFloats(tmp).toString());
        assertEquals(PixelDataType.FLOAT, le.getPixelDataType());
        assertArrayEquals(new int[]{2, 3}, le.getDims());
        assertEquals(0.5f, le.getPixelXSize());
        float[] pix = (float[]) le.getPix();
        // assertArrayEquals for floats counts NaN as equal to NaN.
        assertArrayEquals(new float[]{1.5f, -2f, 0f, 4f, Float.NaN, 8f}, pix);
        le.close();

        Path be = AnalyzeTestImages.shorts(tmp);
        // The file's first int reads as 348 in big-endian order, which marks the image as
        // big-endian.
        assertEquals(348, ByteBuffer.wrap(Files.readAllBytes(be)).order(ByteOrder.BIG_ENDIAN).getInt(0));
        byte[] notAHeader = new byte[348];
        // A header whose size field reads as 348 in neither byte order is rejected with
        // ANZException.
        assertThrows(ANZException.class, () -> new Analyze75Header(new ByteArrayInputStream(notAHeader), false));
    }

    @Test
    void blocksAreReadAndWrittenInPlaceAndFlippedSlicesReoriented() throws Exception {
        Path hdr = AnalyzeTestImages.shorts(tmp);
        Analyze75Image im = new Analyze75Image(hdr.toString(), "rw");
        // Dimensions are listed slowest first: 2 slices of 3 rows of 4 columns, with each pixel
        // holding its own index. Start {1,1,1} and end {1,2,2} are slice, row and column,
        // inclusive, so they select 12+4+1 = 17, 18, 21 and 22.
        assertArrayEquals(new int[]{2, 3, 4}, im.getDims());
        assertArrayEquals(new short[]{17, 18, 21, 22}, (short[]) im.getPix(null, new int[]{1, 1, 1}, new int[]{1, 2, 2}));
        // Writes slice 0, row 2, columns 2 to 3 in place, which are indexes 8+2 = 10 and 11.
        im.putPix(new short[]{-1, -2}, new int[]{0, 2, 2}, new int[]{0, 2, 3});
        // Orientation 3 makes isFlipped true when the image is reopened.
        im.setOrient((byte) 3);
        im.close();

        Analyze75Image back = new Analyze75Image(tmp.resolve("s16.img").toString(), "r");
        short[] all = (short[]) back.getPix();
        assertEquals(-1, all[10]);
        assertEquals(-2, all[11]);
        assertEquals(23, all[23]);
        assertTrue(back.isFlipped());
        short[] slice = (short[]) back.getSlice(1);
        // Slice 1 holds 12 to 23, and the flipped slice comes back with its rows in reverse order.
        assertArrayEquals(new short[]{20, 21, 22, 23, 16, 17, 18, 19, 12, 13, 14, 15}, slice);
        // putSlice on this image, opened read-only and flipped, throws InvalidImageException.
        assertThrows(InvalidImageException.class, () -> back.putSlice(slice, 0));
        back.close();

        // Cutting the .img file down to 10 bytes makes opening through the header fail.
        Files.write(tmp.resolve("s16.img"), new byte[10]);
        assertThrows(InvalidImageException.class, () -> ImageUtils.getReadableImage(hdr.toString()));
    }

    @Test
    void aGzippedImageNamedWithoutExtensionOpensForWriting() throws Exception {
        AnalyzeTestImages.gzippedLittleEndianFloats(tmp);
        // The property is saved first and restored in finally, so later tests in the same JVM see
        // its earlier value.
        String old = System.getProperty(Analyze75Image.COMPRESSED_PROPERTY_KEY);
        System.setProperty(Analyze75Image.COMPRESSED_PROPERTY_KEY, "false");
        try {
            Analyze75Image im = new Analyze75Image(tmp.resolve("le").toString(), "rw");
            assertArrayEquals(new int[]{2, 3}, im.getDims());
            im.close();
        } finally {
            if (old == null)
                System.clearProperty(Analyze75Image.COMPRESSED_PROPERTY_KEY);
            else
                System.setProperty(Analyze75Image.COMPRESSED_PROPERTY_KEY, old);
        }
        // Opening and closing the image did not create an uncompressed le.hdr.
        assertFalse(Files.exists(tmp.resolve("le.hdr")));
    }

    @Test
    void analyzeMainCreatesAnImageAndOpensTheGivenOnes() throws Exception {
        AnalyzeTestImages.shorts(tmp);
        AnalyzeTestImages.gzippedLittleEndianFloats(tmp);
        // The names are relative, because the child JVM runs with tmp as its working directory.
        MainRunner r = MainRunner.run(tmp, "com.velsavia.multisliceimage.Analyze.Analyze75Image", "s16.hdr", "le.img.gz");
        assertEquals(0, r.status, r.output);
        assertTrue(r.output.contains("Testing opening s16.hdr: opened OK.") && r.output.contains("Testing opening le.img.gz: opened OK."), r.output);
        assertTrue(r.output.contains("Analyze75Image: PASSED"), r.output);

        MainRunner missing = MainRunner.run(tmp, "com.velsavia.multisliceimage.Analyze.Analyze75Image", "absent");
        // A missing image makes main exit with status 13.
        assertEquals(13, missing.status, missing.output);
    }
}
