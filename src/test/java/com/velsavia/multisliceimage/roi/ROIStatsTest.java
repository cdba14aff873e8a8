/*
 * Checks ROI statistics, masking and file reading on a 20 x 20 ramp in which each pixel's value is
 * its column number. Pixels are 1 mm, so millimetres and pixels match. Rectangle and ellipse
 * statistics are compared with area, mean, extremes and standard deviation worked out by hand.
 * Union statistics and two masking modes are checked by summing a masked image of ones. ImageJ
 * .roi and zip files must decode into the matching ROI kinds. Malformed text ROI files must fail
 * with a message that gives the line number, and in GCP mode an edited value must fail the
 * checksum.
 */
package com.velsavia.multisliceimage.roi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import ij.gui.OvalRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.io.RoiEncoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ROI statistics on a 20 x 20 image of 1 mm pixels whose value is the column number, ImageJ ROI
 * files read as the masking tool reads a mask file, and the errors of malformed ROI files.
 */
class ROIStatsTest {
    private static final int N = 20;

    @TempDir Path tmp;

    /**
     * The pixel at index i holds i % 20, its column, so the mean of any ROI is its mean column.
     */
    private static float[] columnRamp() {
        float[] pixels = new float[N * N];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = i % N;
        return pixels;
    }

    private static ROIStats stats(ROI roi, float[] pixels) {
        // Slice 0, 1 mm pixels in x and y, and magnitude for complex data.
        return roi.getStats(pixels, PixelDataType.FLOAT, N, N, 0, 1.0f, 1.0f, ComplexMode.MAGNITUDE);
    }

    @Test
    void statisticsInsideARectangleAndAnEllipse() throws Exception {
        float[] pixels = columnRamp();
        // columns 2..7 and rows 3..6: ROI co-ordinates are mm from the image centre
        ROIStats rect = stats(new RectangularROI(-8.0, -7.0, 6.0, 4.0, ROIState.NORMAL), pixels);
        // Six columns by four rows gives 24 whole pixels, so the area is exact.
        assertEquals(24.0, rect.area, 0.0);
        assertEquals(4.5, rect.mean, 1e-12);
        assertEquals(2.0, rect.min, 0.0);
        assertEquals(7.0, rect.max, 0.0);
        // The columns 2..7 deviate from the mean 4.5 by ±0.5, ±1.5 and ±2.5. Their squares sum to
        // 17.5, and 17.5 / 6 = 35/12. So the variance is divided by n, not n - 1.
        assertEquals(Math.sqrt(35.0 / 12.0), rect.stddev, 1e-12);

        // centred on the middle of column 10, semi-axes 3 and 2 pixels
        EllipticalROI ellipse = new EllipticalROI(0.5, 0.0, 3.0, 2.0, 0.0, ROIState.NORMAL);
        ROIStats ell = stats(ellipse, pixels);
        // The area is the exact ellipse area, π*3*2 = 6π, not a count of whole pixels. x = 0.5 mm
        // is the middle of column 10, and the ellipse is symmetric about it, so the mean is 10.
        // Its x range, pixel positions 7.5 to 13.5, touches columns 7 to 13, giving the minimum
        // and maximum.
        assertEquals(6.0 * Math.PI, ell.area, 1e-12);
        assertEquals(10.0, ell.mean, 1e-9);
        assertEquals(7.0, ell.min, 0.0);
        assertEquals(13.0, ell.max, 0.0);

        // the union of the two, counted pixel by pixel with partial pixels weighted
        ROIStats both = ROI.getStats(List.of(new RectangularROI(-8.0, -7.0, 6.0, 4.0, ROIState.NORMAL), ellipse),
                pixels, PixelDataType.FLOAT, N, N, 0, 1.0f, 1.0f, CombineMode.UNION, MaskAction.NONE,
                MaskMode.HALF, 0.0, ComplexMode.MAGNITUDE);
        // The rectangle ends at column 7, row 6, and the ellipse spans rows 8 to 12, so the two
        // never overlap. The union area is therefore the plain sum, and the union mean is the
        // area-weighted mean of 4.5 and 10.
        assertEquals(24.0 + 6.0 * Math.PI, both.area, 1e-5);
        assertEquals((24.0 * 4.5 + 6.0 * Math.PI * 10.0) / (24.0 + 6.0 * Math.PI), both.mean, 1e-5);
    }

    @Test
    void maskingOutsideKeepsWhatTheRoisCover() throws Exception {
        List rois = List.of(new RectangularROI(-8.0, -7.0, 6.0, 4.0, ROIState.NORMAL),
                new EllipticalROI(0.5, 0.0, 3.0, 2.0, 0.0, ROIState.NORMAL));
        // a hard mask keeps the pixels at least half covered; a soft one keeps each pixel's covered part
        float[] hard = new float[N * N], soft = new float[N * N];
        java.util.Arrays.fill(hard, 1.0f);
        java.util.Arrays.fill(soft, 1.0f);
        // The masking calls write into the pixel array in place; their returned statistics are not
        // used.
        ROI.getStats(rois, hard, PixelDataType.FLOAT, N, N, 0, 1.0f, 1.0f, CombineMode.UNION,
                MaskAction.MASK_OUTSIDE, MaskMode.HALF, 0.0, ComplexMode.MAGNITUDE);
        ROI.getStats(rois, soft, PixelDataType.FLOAT, N, N, 0, 1.0f, 1.0f, CombineMode.UNION,
                MaskAction.MASK_OUTSIDE_SOFT, MaskMode.HALF, 0.0, ComplexMode.MAGNITUDE);
        double hardSum = 0.0, softSum = 0.0;
        for (int i = 0; i < N * N; i++) {
            hardSum += hard[i];
            softSum += soft[i];
        }
        // The hard mask keeps the 24 rectangle pixels plus the 16 ellipse pixels that are at least
        // half covered. The soft mask leaves exactly the covered fractions, so its sum equals the
        // exact union area.
        assertEquals(24.0 + 16.0, hardSum, 0.0);
        assertEquals(24.0 + 6.0 * Math.PI, softSum, 1e-5);
        // Index 5*N + 4 is row 5, column 4, inside the rectangle; index 0, the corner, lies
        // outside both ROIs.
        assertEquals(1.0f, soft[5 * N + 4], 0.0f); // inside the rectangle
        assertEquals(0.0f, soft[0], 0.0f);
    }

    @Test
    void imageJRoiFileAndZipAreRead() throws Exception {
        File single = tmp.resolve("rect.roi").toFile();
        // ImageJ's Roi(2, 3, 6, 4) is x, y, width and height in pixels, the same area as the
        // millimetre rectangle above. So the area and mean come out the same after conversion.
        assertTrue(RoiEncoder.save(new Roi(2, 3, 6, 4), single.getPath()));
        // The pixel sizes and the image width and height are what let pixel co-ordinates be
        // converted to millimetres from the centre.
        List rois = ROI.getROIs(single, 1.0f, 1.0f, N, N);
        assertEquals(1, rois.size());
        ROIStats rect = stats(assertInstanceOf(RectangularROI.class, rois.get(0)), columnRamp());
        assertEquals(24.0, rect.area, 0.0);
        assertEquals(4.5, rect.mean, 1e-12);

        File zip = tmp.resolve("rois.zip").toFile();
        Roi triangle = new PolygonRoi(new int[]{4, 10, 4}, new int[]{4, 4, 10}, 3, Roi.POLYGON);
        triangle.setName("triangle");
        // ImageJ positions count from 1, and getSlice below gives 2 for position 3.
        triangle.setPosition(3);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("triangle.roi"));
            out.write(RoiEncoder.saveAsByteArray(triangle));
            out.putNextEntry(new ZipEntry("oval.roi"));
            out.write(RoiEncoder.saveAsByteArray(new OvalRoi(10, 10, 6, 4)));
        }
        rois = ROI.getROIs(zip, 1.0f, 1.0f, N, N);
        assertEquals(2, rois.size());
        IrregularROI t = assertInstanceOf(IrregularROI.class, rois.get(0));
        assertEquals("triangle", t.getAnnotation());
        assertEquals(2, t.getSlice());
        // The triangle's two legs are 6 pixels each, so its area is 6*6/2 = 18.
        assertEquals(18.0, stats(t, columnRamp()).area, 1e-9);
        // A 6 x 4 oval becomes an ellipse with semi-axes 3 and 2, area 6π.
        assertEquals(6.0 * Math.PI, stats(assertInstanceOf(EllipticalROI.class, rois.get(1)), columnRamp()).area, 1e-12);
    }

    @Test
    void malformedRoiFilesAreRefusedWithTheLine() throws Exception {
        String head = "Begin Rectangular ROI\n  Build version=\"1.0.0\"\n  Annotation=\"\"\n";
        IOException e = assertThrows(IOException.class, () -> read(head + "  Colour=red\n"));
        assertEquals("line 4: expected a whole number after Colour= but found red", e.getMessage());
        e = assertThrows(IOException.class, () -> read("Begin Triangular ROI\n"));
        assertEquals("line 1: unknown kind of ROI \"Triangular\"", e.getMessage());
        e = assertThrows(IOException.class, () -> read(head + "  Colour=0\n  Image source=\"unknown\"\n"));
        assertEquals("line 6: unexpected end of the ROIs", e.getMessage());

        // in GCP mode a changed value no longer matches the checksum
        String gcp = System.getProperty("Platform.GCP");
        // Platform.GCP is a JVM-wide property, so it is reset in finally and does not leak into
        // other tests.
        try {
            System.setProperty("Platform.GCP", "true");
            StringWriter written = new StringWriter();
            ROI.write(List.of(new RectangularROI(-8.0, -7.0, 6.0, 4.0, ROIState.NORMAL)), written, "image", N, N,
                    1.0f, 1.0f, PixelDataType.FLOAT, ComplexMode.MAGNITUDE);
            assertEquals(1, read(written.toString()).size());
            // Changing one value after writing leaves the file well formed, but its checksum no
            // longer matches.
            e = assertThrows(IOException.class, () -> read(written.toString().replace("Width=6.0", "Width=7.0")));
            assertTrue(e.getMessage().endsWith("the ROI checksum does not match"), e.getMessage());
        } finally {
            System.setProperty("Platform.GCP", String.valueOf(gcp));
        }

        // a file that is neither a ROI file nor an ImageJ ROI keeps the ROI file's error
        File text = tmp.resolve("bad.roi").toFile();
        Files.writeString(text.toPath(), head + "  Colour=red\n");
        // Given a File, getROIs tries the text ROI format and then the ImageJ format; the test
        // expects the text format's line-numbered error when both fail.
        e = assertThrows(IOException.class, () -> ROI.getROIs(text, 1.0f, 1.0f, N, N));
        assertTrue(e.getMessage().startsWith("line 4: "), e.getMessage());
    }

    private static List read(String text) throws IOException {
        // Feeds the text as UTF-8 bytes to the stream form of getROIs.
        return ROI.getROIs(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }
}
