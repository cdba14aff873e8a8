/*
 * Runs the main methods of four classes in child JVMs through MainRunner, each with tmp as its
 * working folder. Each run must exit with status 0 and print the expected lines. The expected
 * strings are the text those self-checks print, so a change to that text fails these tests even if
 * the logic is unchanged.
 */
package com.velsavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The base layer's self-test mains run to their normal end. */
class BaseLayerMainsTest {
    @TempDir Path tmp;

    @Test
    void intensityRelationParsesAndRoundTrips() throws Exception {
        // The failure message is the child's full output, so a failed assert shows everything the
        // main printed.
        MainRunner r = MainRunner.run(tmp, "com.velsavia.util.IntensityRelation");
        assertEquals(0, r.status, r.output);
        assertTrue(r.output.contains("-> unknown brighter brighter darker unknown unknown unknown."), r.output);
        assertTrue(r.output.contains("PASSED"), r.output);
    }

    @Test
    void colourMappingParsesEntriesAndFindsBuiltInsByName() throws Exception {
        MainRunner r = MainRunner.run(tmp, "com.velsavia.image.ColourMapping");
        assertEquals(0, r.status, r.output);
        assertTrue(r.output.contains("Entries string for TestMapping is {0,0,0}{1,2,3}{4,5,6}{7,8,9}"), r.output);
        assertTrue(r.output.contains("Grey scale -> Grey scale"), r.output);
    }

    @Test
    void histogramBinsAreCalculated() throws Exception {
        MainRunner r = MainRunner.run(tmp, "com.velsavia.image.Histogram");
        assertEquals(0, r.status, r.output);
        assertTrue(r.output.contains("com.velsavia.image.Histogram: *** PASSED ***"), r.output);
    }

    @Test
    void anzPixFormatCodesRoundTrip() throws Exception {
        MainRunner r = MainRunner.run(tmp, "com.velsavia.multisliceimage.Analyze.ANZPixFormat");
        assertEquals(0, r.status, r.output);
        assertTrue(r.output.contains("Code 16 gives FLOAT -> 16 (FLOAT"), r.output);
        assertTrue(r.output.contains("Code 2048 gives NIFTI_COMPLEX256 -> 2048"), r.output);
        // Requires a PASSED line and no FAILED anywhere, so one failing code among passing ones
        // still fails the test.
        assertTrue(!r.output.contains("FAILED") && r.output.contains("ANZPixFormat: PASSED"), r.output);
    }
}
