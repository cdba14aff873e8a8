/*
 * Builds two small Analyze 7.5 images on disk for other tests. The first goes through the
 * program's own Analyze75Image writer. The second is put together by hand: a 348-byte header and
 * raw pixel bytes, both in little-endian order and gzipped. Each method returns the path of its
 * header file, so a caller can pass that file, or its folder, to the code under test.
 */
package com.velsavia.multisliceimage.Analyze;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

/** Small Analyze 7.5 images for the tests. */
public final class AnalyzeTestImages {
    private AnalyzeTestImages() {
    }

    /** A 4 x 3 x 2 SHORT image (big-endian, as the program writes it): pixel i holds i. */
    public static Path shorts(Path dir) throws Exception {
        Analyze75Image im = new Analyze75Image(dir.resolve("s16").toString(), ANZPixFormat.SHORT, (short) 4, (short) 3, (short) 2);
        short[] slice = new short[12];
        for (int z = 0; z < 2; z++) {
            for (int i = 0; i < 12; i++)
                slice[i] = (short) (z * 12 + i);
            im.putSlice(slice, z);
        }
        im.setPixelXSize(2f);
        im.setPixelYSize(3f);
        im.setPixelZSize(4f);
        im.close();
        return dir.resolve("s16.hdr");
    }

    /**
     * A 3 x 2 FLOAT image written byte by byte in little-endian order, gzipped: values
     * 1.5, -2, 0, 4, NaN, 8.
     */
    public static Path gzippedLittleEndianFloats(Path dir) throws Exception {
        // Header fields are written at absolute offsets of the Analyze header: 0 holds the header
        // size, 348.
        ByteBuffer hdr = ByteBuffer.allocate(348).order(ByteOrder.LITTLE_ENDIAN);
        hdr.putInt(0, 348);
        // dim[0] = 2 dimensions, followed by 3 columns and 2 rows.
        hdr.putShort(40, (short) 2).putShort(42, (short) 3).putShort(44, (short) 2);
        // Datatype 16 with 32 bits per pixel marks 4-byte floats.
        hdr.putShort(70, (short) 16).putShort(72, (short) 32);
        // pixdim[1] and pixdim[2] give a pixel width and height of 0.5; pixdim[0] at offset 76 is
        // left zero.
        hdr.putFloat(80, 0.5f).putFloat(84, 0.5f);
        // Six floats of 4 bytes each make 24 bytes; each relative putFloat moves the position
        // forward by 4.
        ByteBuffer img = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        for (float v : new float[]{1.5f, -2f, 0f, 4f, Float.NaN, 8f})
            img.putFloat(v);
        // The header and the image share the base name "le", each with its own .gz file.
        gzip(dir.resolve("le.hdr.gz"), hdr.array());
        gzip(dir.resolve("le.img.gz"), img.array());
        return dir.resolve("le.hdr.gz");
    }

    private static void gzip(Path file, byte[] bytes) throws IOException {
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file.toFile()))) {
            out.write(bytes);
        }
    }

    static byte[] read(Path file) throws IOException {
        return Files.readAllBytes(file);
    }
}
