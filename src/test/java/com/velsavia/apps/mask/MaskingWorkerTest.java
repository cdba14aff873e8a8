/*
 * Runs MaskingWorker on a two-slice 10 x 10 ramp image and compares every output pixel with the
 * ramp value or the background -1. The input is rewritten before each test. The mask helper builds
 * a worker, starts it with execute and blocks on get, which must return NORMAL; assertMasked then
 * checks one whole slice against a predicate of kept pixels. ROIs come either from a written and
 * reread ROI file or straight from memory, and a single-slice mask image is also used. A null
 * input must end in an image-open error with a message.
 */
package com.velsavia.apps.mask;

import static com.velsavia.apps.mask.MaskTestImages.N;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.util.List;
import java.util.function.IntPredicate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Behind the licence check: the worker masks with ROIs and with a mask image, and reports errors by status. */
class MaskingWorkerTest {
    static final float BG = -1f;

    @TempDir Path tmp;
    String input;

    @BeforeEach
    void makeInput() throws Exception {
        input = MaskTestImages.write(tmp, "in", MaskTestImages.ramp(0), MaskTestImages.ramp(1));
    }

    /** Columns c0..c1 and rows 2..5 (mm from the image centre, 1 mm pixels), on slice 0. */
    static ROI rect(double c0, double width) throws Exception {
        // ROI coordinates are in mm from the image centre, which lies at 5 mm when N = 10. So c0 =
        // 2 gives x = -3, and y = 2 - 5 = -3 with height 4 covers rows 2..5. A width of 4 from
        // column 2 covers columns 2..5.
        ROI roi = new RectangularROI(c0 - N / 2.0, 2 - N / 2.0, width, 4, ROIState.NORMAL);
        roi.setSlice(0);
        return roi;
    }

    private String mask(Object maskImage, List<ROI> rois, CombineMode combine, MaskAction action) throws Exception {
        // The action and combine mode go into the output name, so two mask calls in one test write
        // separate files.
        String out = tmp.resolve("out" + action + combine).toString();
        MaskingWorker w = new MaskingWorker(ImageUtils.getReadableImage(input),
                maskImage == null ? null : ImageUtils.getReadableImage((String) maskImage), rois, "mask",
                BG, combine, action, MaskMode.HALF, out, false);
        w.execute();
        // get waits for the worker to finish; errorMessage becomes the failure text when the
        // status is not NORMAL.
        assertEquals(ExitStatus.NORMAL, w.get(), w.errorMessage);
        return out + ".hdr";
    }

    /** Slice z of the output holds the input where kept is true, the background elsewhere. */
    private static void assertMasked(String out, int z, IntPredicate kept) throws Exception {
        float[] got = MaskTestImages.slice(out, z);
        float[] in = MaskTestImages.ramp(z);
        for (int i = 0; i < N * N; i++)
            assertEquals(kept.test(i) ? in[i] : BG, got[i], 0f, "pixel " + i % N + "," + i / N + " of slice " + z);
    }

    /**
     * Pixel index i lies at column i % N and row i / N. For example, i = 23 is column 3, row 2,
     * which is inside for c0 = 2 and c1 = 5; rows 2..5 match what rect covers.
     */
    private static boolean inRect(int i, int c0, int c1) {
        return i % N >= c0 && i % N <= c1 && i / N >= 2 && i / N <= 5;
    }

    @Test
    void masksInsideAndOutsideAnRoiFile() throws Exception {
        File roiFile = tmp.resolve("mask.roi").toFile();
        try (Writer w = new FileWriter(roiFile)) {
            // The ROI is written to a file and read back, so the masking uses ROIs that went
            // through the ROI file format.
            ROI.write(List.of(rect(2, 4)), w, input, N, N, 1f, 1f, PixelDataType.FLOAT, ComplexMode.MAGNITUDE);
        }
        @SuppressWarnings("unchecked")
        List<ROI> rois = ROI.getROIs(roiFile, 1f, 1f, N, N);
        String outside = mask(null, rois, CombineMode.XOR, MaskAction.MASK_OUTSIDE);
        assertMasked(outside, 0, i -> inRect(i, 2, 5));
        assertMasked(outside, 1, i -> false); // no ROI on slice 1: all of it is outside
        String inside = mask(null, rois, CombineMode.XOR, MaskAction.MASK_INSIDE);
        assertMasked(inside, 0, i -> !inRect(i, 2, 5));
        assertMasked(inside, 1, i -> true);
    }

    @Test
    void combinesTwoRoisByUnionAndIntersection() throws Exception {
        // The first ROI covers columns 2..5 and the second 4..7, so their union is 2..7 and their
        // intersection is 4..5.
        List<ROI> rois = List.of(rect(2, 4), rect(4, 4));
        assertMasked(mask(null, rois, CombineMode.UNION, MaskAction.MASK_OUTSIDE), 0, i -> inRect(i, 2, 7));
        assertMasked(mask(null, rois, CombineMode.INTERSECTION, MaskAction.MASK_OUTSIDE), 0, i -> inRect(i, 4, 5));
    }

    @Test
    void softEdgesBlendTheBorderPixels() throws Exception {
        // a quarter of column 1 is covered, columns 2..5 wholly
        List<ROI> rois = List.of(rect(1.75, 4.25));
        float[] in = MaskTestImages.ramp(0);
        float[] outside = MaskTestImages.slice(mask(null, rois, CombineMode.XOR, MaskAction.MASK_OUTSIDE_SOFT), 0);
        float[] inside = MaskTestImages.slice(mask(null, rois, CombineMode.XOR, MaskAction.MASK_INSIDE_SOFT), 0);
        for (int i = 0; i < N * N; i++) {
            // Column 1 in rows 2..5 is the partly covered column, since 1.75..2.0 is a quarter of
            // it. For pixel 21 (ramp value 22), outside masking gives 0.25 * 22 + 0.75 * -1 = 4.75
            // and inside masking gives 0.75 * 22 + 0.25 * -1 = 16.25.
            boolean edge = i % N == 1 && inRect(i, 1, 1);
            assertEquals(edge ? 0.25f * in[i] + 0.75f * BG : inRect(i, 2, 5) ? in[i] : BG, outside[i], 1e-4f, "outside, pixel " + i);
            assertEquals(edge ? 0.75f * in[i] + 0.25f * BG : inRect(i, 2, 5) ? BG : in[i], inside[i], 1e-4f, "inside, pixel " + i);
        }
    }

    @Test
    void masksWithAMaskImageRepeatedOverTheSlices() throws Exception {
        float[] m = new float[N * N];
        for (int i = 0; i < m.length; i++)
            m[i] = i % N < 5 ? 3f : 0f;
        String maskImage = MaskTestImages.write(tmp, "mask", m);
        String out = mask(maskImage, null, CombineMode.XOR, MaskAction.MASK_OUTSIDE);
        assertMasked(out, 0, i -> i % N < 5);
        assertMasked(out, 1, i -> i % N < 5);
        // Masking inside removes the nonzero-mask columns, so only columns 5..9 keep their values.
        assertMasked(mask(maskImage, null, CombineMode.XOR, MaskAction.MASK_INSIDE), 1, i -> i % N >= 5);
    }

    @Test
    void aMissingInputEndsWithAnImageOpenError() throws Exception {
        // A null input image; the worker must still finish and report through its status rather
        // than throw from get.
        MaskingWorker w = new MaskingWorker(null, null, List.of(rect(2, 4)), "mask", BG, CombineMode.XOR,
                MaskAction.MASK_OUTSIDE, MaskMode.HALF, tmp.resolve("out").toString(), false);
        w.execute();
        assertEquals(ExitStatus.IMAGE_OPEN_ERROR, w.get());
        assertNotNull(w.errorMessage);
    }
}
