/*
 * Builds 40 volumes of 6 x 5 x 2 float images and fits them through GLMFrame on the event thread.
 * Only the 2 x 2 corner of each slice follows the repeating block design, scaled by 4, on top of
 * 100 plus Gaussian noise from a fixed seed. The test waits for the fit button to be enabled
 * again, then reads the T map and beta image written under the glm prefix. T must exceed 3.5
 * exactly at the corner voxels, and their betas must lie near 4. A second test fits a noise-free
 * series with GLM directly.
 */
package com.velsavia.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The GLM frame fits a block design to a series of images and its T map shows the active voxels. */
class GLMFitTest {
    @TempDir Path tmp;

    @Test
    void tStatisticsShowTheActiveVoxels() throws Exception {
        final int width = 6, height = 5, depth = 2, n = 40;
        Correlate task = new Correlate("Task", new Phase[] {new Phase.RepeatingBlockPhase(true, 5, 5)}, true);
        float[] design = task.getDesign(n, 2.0f, GLMCorrelates.TUnits.SCAN, null);
        // A fixed seed makes the noise, and so the T values, the same on every run.
        Random random = new Random(7);
        List<File> files = new ArrayList<>();
        for (int t = 0; t < n; t++) {
            // Zero-padding gives the names vol00..vol39, so they sort by name in scan order.
            String name = tmp.resolve("vol" + (t < 10 ? "0" : "") + t).toString();
            Analyze75Image image = new Analyze75Image(name, ANZPixFormat.FLOAT, (short) width, (short) height, (short) depth);
            image.setPixelXSize(2.0f);
            image.setPixelYSize(2.0f);
            image.setPixelZSize(2.0f);
            float[] volume = new float[width * height * depth];
            for (int i = 0; i < volume.length; i++) // the 2 x 2 corner of each slice responds
                volume[i] = 100 + (i % width < 2 && i % (width * height) / width < 2 ? 4 * design[t] : 0)
                        + (float) random.nextGaussian();
            image.putPix(volume, false);
            image.close();
            files.add(new File(name + ".hdr"));
        }

        final GLMFrame[] frame = new GLMFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                frame[0] = new GLMFrame();
                frame[0].imageInputPanel.setFiles(files);
                frame[0].timeBetweenImagesField.setText("2.0");
                frame[0].outputPrefixField.setText(tmp.resolve("glm").toString());
                frame[0].glmPanel.correlatesPanel.setCorrelates(
                        new GLMCorrelates(new Correlate[] {task}, GLMCorrelates.TUnits.SCAN, null));
                frame[0].glmPanel.contrastsPanel.setContrastVectors(new GLMContrastVector[0]);
                frame[0].fitButton.doClick();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Waits at most 300 * 100 ms = 30 s for fitButton to be enabled again.
        for (int wait = 0; wait < 300 && !frame[0].fitButton.isEnabled(); wait++)
            Thread.sleep(100);
        SwingUtilities.invokeAndWait(frame[0]::dispose);
        // Checking that the file exists first makes a timed-out or failed fit report "no T map
        // written" instead of an open error.
        assertTrue(tmp.resolve("glm_Task-T.hdr").toFile().exists(), "no T map written");

        ReadableImage tMap = ImageUtils.getReadableImage(tmp.resolve("glm_Task-T.hdr").toString());
        // getPixelsAsFloat turns the stored pixels into floats, whatever their type.
        float[] t = (float[]) tMap.getPixelDataType().getPixelsAsFloat(tMap.getPix());
        ReadableImage beta = ImageUtils.getReadableImage(tmp.resolve("glm_Task.hdr").toString());
        float[] b = (float[]) beta.getPixelDataType().getPixelsAsFloat(beta.getPix());
        for (int z = 0; z < depth; z++)
            for (int i = 0; i < width * height; i++) {
                // Within a slice, index i is column i % width and row i / width.
                boolean active = i % width < 2 && i / width < 2;
                int pixel = z * width * height + i;
                // The test checks both directions: active voxels need T > 3.5, and every other
                // voxel must stay at or below 3.5.
                assertEquals(active, t[pixel] > 3.5f, "voxel " + i + " slice " + z + " T=" + t[pixel]);
                if (active)
                    assertEquals(4.0f, b[pixel], 1.0f);
            }
    }

    @Test
    void theBetaIsReportedWithoutAnAutoCorrelationEstimate() throws Exception {
        final int n = 40;
        Correlate task = new Correlate("Task", new Phase[] {new Phase.RepeatingBlockPhase(true, 5, 5)}, false);
        float[] design = task.getDesign(n, 2.0f, GLMCorrelates.TUnits.SCAN, null);
        GLM glm = new GLM(n, 2.0f, 0, new GLMCorrelates(new Correlate[] {task}, GLMCorrelates.TUnits.SCAN, null),
                new GLMConfounds(false, 0), new GLMContrastVector[0], null, 1, null, false);
        float[] series = new float[n];
        for (int t = 0; t < n; t++)
            series[t] = 100 + 4 * design[t];
        DynamicResult result = glm.fit(series, 0, 0, 0, null, null);
        assertEquals(4.0f, result.getResults()[0], 1e-3f);
    }
}
