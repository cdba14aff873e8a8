/*
 * Runs JimStats in a child process through MainRunner on shared Analyze test images. It checks the
 * exit status and fragments of printed output: statistics for a short image, results with
 * thresholds and NaN for a gzipped float image, and separate statuses for bad arguments and a
 * missing file.
 */
package com.velsavia.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.MainRunner;
import com.velsavia.multisliceimage.Analyze.AnalyzeTestImages;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** JimStats prints an image's statistics, and its usage or error status for bad input. */
class JimStatsTest {
    @TempDir Path tmp;

    @Test
    void printsTheStatisticsOfAShortImage() throws Exception {
        Path image = AnalyzeTestImages.shorts(tmp); // 4 x 3 x 2 voxels of 2 x 3 x 4 mm, values 0..23
        MainRunner r = MainRunner.run(tmp, "com.velsavia.apps.util.JimStats",
                "-R", "-m", "-M", "-s", "-v", "-V", "-C", "-p", "50", "-h", "4", image.toString());
        assertEquals(0, r.status, r.output);
        assertTrue(r.output.contains("Intensity min=0.0 max=23.0"), r.output);
        assertTrue(r.output.contains("Mean intensity=11.5"), r.output);
        // The nonzero mean is 276 / 23 = 12.0, because only the zero voxel is left out.
        assertTrue(r.output.contains("Mean intensity of non-zero voxels=12.0"), r.output);
        // For the values 0..n-1 with n = 24, the population variance is (n² - 1) / 12 = 575 / 12,
        // giving an SD of about 6.92.
        assertTrue(r.output.contains("SD intensity=" + Math.sqrt((24 * 24 - 1) / 12.0)), r.output);
        // Each voxel is 2 * 3 * 4 = 24 mm³, so 24 voxels give 576 and 23 nonzero voxels give 552.
        assertTrue(r.output.contains("Number of voxels=24 volume=576.0"), r.output);
        assertTrue(r.output.contains("Number of non-zero voxels=23 volume=552.0"), r.output);
        // centre of gravity: sum(v * col) / sum(v) and so on, plus half a voxel
        double sum = 276;
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < 24; i++) {
            // Voxel i of the 4 x 3 x 2 image is at column i % 4, row (i / 4) % 3 and slice i / 12.
            x += i * (i % 4);
            y += i * ((i / 4) % 3);
            z += i * (i / 12);
        }
        assertTrue(r.output.contains("GoC voxel=(" + (x / sum + 0.5) + ", " + (y / sum + 0.5) + ", " + (z / sum + 0.5) + ")"), r.output);
        // The expected lines start at 0, 6, 12 and 18 and each shows 6.0, since with -h 4 the 24
        // values split into four runs of six; the list ends with "&".
        assertTrue(r.output.contains("0.0 6.0\n6.0 6.0\n12.0 6.0\n18.0 6.0\n&"), r.output);
    }

    @Test
    void handlesNaNsAndThresholdsInAGzippedFloatImage() throws Exception {
        Path image = AnalyzeTestImages.gzippedLittleEndianFloats(tmp); // 1.5, -2, 0, 4, NaN, 8
        MainRunner r = MainRunner.run(tmp, "com.velsavia.apps.util.JimStats", "-a", "-l", "1", "-R", "-m", image.toString());
        assertEquals(0, r.status, r.output);
        assertTrue(r.output.contains("Intensity min=1.5 max=8.0"), r.output);
        // 3.875 is 15.5 / 4, the mean of 1.5, 2, 4 and 8.
        assertTrue(r.output.contains("Mean intensity=3.875"), r.output);
    }

    @Test
    void badInputGivesUsageOrAnErrorStatus() throws Exception {
        // No arguments, an unknown option, --help and a missing image each give their own exit
        // status (3, 5, 1 and 6).
        MainRunner none = MainRunner.run(tmp, "com.velsavia.apps.util.JimStats");
        assertEquals(3, none.status, none.output);
        assertTrue(none.output.contains("usage: JimStats [options] image"), none.output);
        MainRunner wrong = MainRunner.run(tmp, "com.velsavia.apps.util.JimStats", "-q", "x");
        assertEquals(5, wrong.status, wrong.output);
        MainRunner help = MainRunner.run(tmp, "com.velsavia.apps.util.JimStats", "--help");
        assertEquals(1, help.status, help.output);
        MainRunner missing = MainRunner.run(tmp, "com.velsavia.apps.util.JimStats", "-m", tmp.resolve("absent.hdr").toString());
        assertEquals(6, missing.status, missing.output);
        assertTrue(missing.output.contains("couldn't open image"), missing.output);
    }
}
