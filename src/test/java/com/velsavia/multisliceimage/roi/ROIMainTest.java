/*
 * Runs ROI's main self-test in a child JVM and checks its exit status and key progress lines: the
 * read in GCP mode that must throw an IOException, ten stress-test dots, an "Iteration 19" line,
 * and PASSED on the last line.
 */
package com.velsavia.multisliceimage.roi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.MainRunner;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ROI self-test: file round trips with and without the GCP checksum, stress trials, statistics. */
class ROIMainTest {
    @TempDir Path tmp;

    @Test
    void roiSelfTestPasses() throws Exception {
        MainRunner r = MainRunner.run(tmp, "com.velsavia.multisliceimage.roi.ROI");
        assertEquals(0, r.status, r.output);
        assertTrue(r.output.contains("reading in GCP mode: (IOException thrown): PASSED"), r.output);
        assertTrue(r.output.contains("stress testing writing/reading in GCP mode: ..........PASSED"), r.output);
        assertTrue(r.output.contains("Iteration 19;"), r.output);
        // The output must end with this line plus the platform's line separator, so nothing may be
        // printed after the final verdict.
        assertTrue(r.output.endsWith("ROI: PASSED" + System.lineSeparator()), r.output);
    }
}
