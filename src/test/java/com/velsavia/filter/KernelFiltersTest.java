/*
 * Writes small Analyze 7.5 images to a temporary directory and runs them through
 * FilterSelection.filterImage. Each result image is read back as floats and compared. The square
 * helper writes the input image, filter applies one filter and returns the result pixels, and
 * squareOf builds the expected image. The tests cover erosion and dilation of a byte image and
 * smoothing of a float image with a 3 x 3 box kernel.
 */
package com.velsavia.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The filter window's filtering erodes and dilates a square and smooths it with a fixed kernel. */
class KernelFiltersTest {
    @TempDir Path tmp;

    private static final int N = 7;

    /** A 7 x 7 image that is 100 on the 3 x 3 square at its centre and 0 elsewhere. */
    private String square(ANZPixFormat format) throws Exception {
        // The pixel format is part of the file name, so the byte and float images do not overwrite
        // each other; the helper returns the path of the .hdr file.
        String name = tmp.resolve("square" + format).toString();
        Analyze75Image image = new Analyze75Image(name, format, (short) N, (short) N, (short) 1);
        float[] pixels = new float[N * N];
        for (int y = 2; y <= 4; y++)
            for (int x = 2; x <= 4; x++)
                pixels[y * N + x] = 100;
        // getPixels(null, n) allocates an array of the image's stored type, and setValue converts
        // each float into that type.
        Object stored = image.getPixelDataType().getPixels(null, N * N);
        for (int i = 0; i < pixels.length; i++)
            image.getPixelDataType().setValue(stored, i, pixels[i]);
        image.putPix(stored, false);
        image.close();
        return name + ".hdr";
    }

    private float[] filter(String input, SpatialFilter filter) throws Exception {
        // Every call writes to the same "out" image, so each result must be read before the next
        // filter runs.
        String out = tmp.resolve("out").toString();
        ReadableImage in = ImageUtils.getReadableImage(input);
        FilterSelection.filterImage(in, filter, out);
        in.close();
        ReadableImage result = ImageUtils.getReadableImage(out + ".hdr");
        // The filtered image must keep the input's pixel type.
        assertEquals(in.getPixelDataType(), result.getPixelDataType());
        return (float[]) result.getPixelDataType().getPixelsAsFloat(result.getPix());
    }

    /**
     * Builds a 7 x 7 image that is 100 on the square from (from, from) to (to, to) inclusive and 0
     * elsewhere.
     */
    private static float[] squareOf(int from, int to) {
        float[] expected = new float[N * N];
        for (int y = from; y <= to; y++)
            for (int x = from; x <= to; x++)
                expected[y * N + x] = 100;
        return expected;
    }

    @Test
    void erodeDilateAndSmooth() throws Exception {
        String bytes = square(ANZPixFormat.UBYTE);
        // A 3 x 3 erosion of the 3 x 3 square leaves only its centre pixel (3, 3), and a 3 x 3
        // dilation grows it to rows and columns 1 to 5.
        assertArrayEquals(squareOf(3, 3), filter(bytes,
                MorphologicalOperator.newRectangular2DInstance(3, MorphologicalOperator.Op.ERODE)));
        assertArrayEquals(squareOf(1, 5), filter(bytes,
                MorphologicalOperator.newRectangular2DInstance(3, MorphologicalOperator.Op.DILATE)));

        float[][] box = {{1, 1, 1}, {1, 1, 1}, {1, 1, 1}};
        float[] smooth = filter(square(ANZPixFormat.FLOAT),
                new FixedWeightsKernelFilter(box, true, FilterBoundaryCondition.ZERO));
        assertEquals(100f, smooth[3 * N + 3], 1e-3);      // all nine neighbours inside the square
        assertEquals(400f / 9, smooth[2 * N + 2], 1e-3);  // the square's corner sees four
        assertEquals(100f / 9, smooth[1 * N + 1], 1e-3);  // diagonally outside, one
        // The window of the corner pixel (0, 0) reaches only to (1, 1), which lies outside the
        // square, so its value is 0.
        assertEquals(0f, smooth[0], 1e-6);
    }
}
