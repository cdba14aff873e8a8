/*
 * Checks that a GLM specification survives being written to XML and read back, and that a
 * malformed file is refused. The first test runs GLMSpec's own main in a child JVM through
 * MainRunner and needs exit status 0 and its pass line. The round-trip tests build a spec in
 * memory, write it to a byte stream and rebuild it with the stream constructor. They then compare
 * what the two specs compute (design matrices, flags, HRF fields, confounds and contrasts) rather
 * than the XML text. The last test removes one attribute from the written text and expects the
 * reader to throw an IOException that names it.
 */
package com.velsavia.dynamic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.MainRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GLM specifications in XML: the self-test, a round trip of every part, and validation. */
class GLMSpecTest {
    @TempDir Path tmp;

    @Test
    void mainWritesReadsBackAndValidates() throws Exception {
        MainRunner run = MainRunner.run(tmp, "com.velsavia.dynamic.GLMSpec");
        // The child's output is passed as the failure message, so a failed status also shows what
        // the program printed.
        assertEquals(0, run.status, run.output);
        assertTrue(run.output.contains("GLMSpec: *** PASSED ***"), run.output);
    }

    @Test
    void readBackGivesTheSameDesign() throws Exception {
        Correlate block = new Correlate("Block", new Phase[] {new Phase.BlockPhase(2, 3), new Phase.BlockPhase(9, 2)}, true);
        Correlate wave = new Correlate("Wave", new Phase[] {new Phase.FunctionPhase(4, "sin(t/3)*exp(-t/20)")}, false);
        // Of these seven values only the third, 15.0, is checked after reading, as
        // undershootDelay.
        HRFParams hrf = new HRFParams(5.0, 1.0, 15.0, 1.0, 4.0, 0.0, 20.0);
        GLMSpec spec = new GLMSpec(new GLMCorrelates(new Correlate[] {block, wave}, GLMCorrelates.TUnits.TIME, hrf),
                new GLMConfounds(true, 2), new GLMContrastVector[] {new GLMContrastVector("BlockMinusWave", new float[] {1, -0.5f})});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        spec.write(out);
        GLMSpec read = new GLMSpec(new ByteArrayInputStream(out.toByteArray()));

        // Both specs compute a design from the same arguments, and each row is compared with a
        // 1e-6 tolerance, so the read-back correlates must reproduce the design numerically.
        float[][] written = spec.getGLMCorrelates().getDesignMatrix(30, 0.5f, 1);
        float[][] readDesign = read.getGLMCorrelates().getDesignMatrix(30, 0.5f, 1);
        for (int i = 0; i < written.length; i++)
            assertArrayEquals(written[i], readDesign[i], 1e-6f);
        assertTrue(read.getGLMCorrelates().correlates[0].getProduceTStatistics());
        assertEquals(15.0, read.getGLMCorrelates().hrfParams.undershootDelay);
        // Only row 7 of the confound design is compared, for 30 rows and the same second argument
        // on both sides.
        assertArrayEquals(spec.getGLMConfounds().getDesignMatrix(30, 1)[7], read.getGLMConfounds().getDesignMatrix(30, 1)[7]);
        assertEquals("BlockMinusWave", read.getGLMContrastVectors()[0].getName());
        assertArrayEquals(new float[] {1, -0.5f}, read.getGLMContrastVectors()[0].getWeights());
    }

    @Test
    void aRepeatingBlockInScansReadsBackAtItsOnset() throws Exception {
        Correlate task = new Correlate("Task", new Phase[] {new Phase.RepeatingBlockPhase(2, 2, true)}, false);
        // A null HRF and SCAN units test the reading of a repeating block whose timing is given in
        // scans.
        GLMCorrelates correlates = new GLMCorrelates(new Correlate[] {task}, GLMCorrelates.TUnits.SCAN, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new GLMSpec(correlates, new GLMConfounds(false, 0), new GLMContrastVector[0]).write(out);
        GLMCorrelates read = new GLMSpec(new ByteArrayInputStream(out.toByteArray())).getGLMCorrelates();
        float[][] written = correlates.getDesignMatrix(12, 2.0f, 0), readDesign = read.getDesignMatrix(12, 2.0f, 0);
        for (int i = 0; i < written.length; i++)
            assertArrayEquals(written[i], readDesign[i], "scan " + (i + 1));
    }

    @Test
    void aSpecThatBreaksTheDtdIsRejected() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new GLMSpec(new GLMCorrelates(new Correlate[0], GLMCorrelates.TUnits.SCAN, null), new GLMConfounds(false, 0),
                new GLMContrastVector[] {new GLMContrastVector("c", new float[] {1})}).write(out);
        // ISO-8859-1 maps each byte to one char and back, so the edit below changes only the
        // removed attribute and leaves every other byte unchanged.
        String text = out.toString(StandardCharsets.ISO_8859_1);
        // Removes the first Weights attribute with its quoted value; the single contrast "c" is
        // the only element that carries one.
        byte[] noWeights = text.replaceFirst(" Weights=\"[^\"]*\"", "").getBytes(StandardCharsets.ISO_8859_1);
        IOException e = assertThrows(IOException.class, () -> new GLMSpec(new ByteArrayInputStream(noWeights)));
        // String.valueOf turns a null message into "null", so the check fails on its assertion
        // rather than with a NullPointerException.
        assertTrue(String.valueOf(e.getMessage()).contains("Weights"), e.getMessage());
    }
}
