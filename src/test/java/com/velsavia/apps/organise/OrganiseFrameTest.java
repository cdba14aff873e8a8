/*
 * Writes small float Analyze images and opens OrganiseFrame on them on the Swing event thread. It
 * sets check boxes by their label text, clicks either de-mosaic or reorient, and reads the output
 * image back once invokeAndWait returns. One test lays ten squares in a 4 x 3 grid of 16 x 16
 * cells and expects ten 16 x 16 slices. The other turns a 4 x 3 x 2 axial volume with voxel sizes
 * 1, 2 and 3 into sagittal form and checks sizes, dimensions and every voxel.
 */
package com.velsavia.apps.organise;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The organise window de-mosaics a mosaic (its grid found by FFT) and reorients an image. */
class OrganiseFrameTest {
    @TempDir Path tmp;

    private String image(int cols, int rows, int slices, float[] pixels) throws Exception {
        String name = tmp.resolve("in").toString();
        Analyze75Image image = new Analyze75Image(name, ANZPixFormat.FLOAT, (short) cols, (short) rows, (short) slices);
        // One array holds all slices, one after another, with columns varying fastest.
        image.putPix(pixels, false);
        image.close();
        return name + ".hdr";
    }

    /** Runs the window on input, makes the named check boxes selected or not, and clicks a button. */
    private ReadableImage run(String input, boolean deMosaic, String... boxes) throws Exception {
        String out = tmp.resolve("out").toString();
        SwingUtilities.invokeAndWait(() -> {
            OrganiseFrame frame = new OrganiseFrame(input, out);
            // boxes holds label and value pairs: each even index is a label and the next entry is
            // "true" or "false".
            for (int i = 0; i < boxes.length; i += 2)
                setBox(frame.getContentPane(), boxes[i], Boolean.parseBoolean(boxes[i + 1]));
            (deMosaic ? frame.deMosaicButton : frame.reorientButton).doClick();
            frame.dispose();
        });
        return ImageUtils.getReadableImage(out + ".hdr");
    }

    private static void setBox(Container c, String text, boolean selected) {
        for (Component child : c.getComponents()) {
            // doClick fires only when the selection differs, so a box already in the wanted state
            // is not toggled back. Clicking, unlike setSelected, runs the box's action listeners.
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())
                    && ((AbstractButton) child).isSelected() != selected)
                ((AbstractButton) child).doClick();
            // Recursion reaches boxes nested in panels, and every matching button at any depth is
            // set.
            if (child instanceof Container)
                setBox((Container) child, text, selected);
        }
    }

    @Test
    void deMosaicFindsTheGridAndWritesTheSlices() throws Exception {
        // 4 x 3 cells of 16 x 16; the first ten hold an 8 x 8 square of 10 * (cell + 1), the last two are empty
        int cols = 64, rows = 48;
        float[] pixels = new float[cols * rows];
        for (int cell = 0; cell < 10; cell++)
            for (int y = 4; y < 12; y++)
                for (int x = 4; x < 12; x++)
                    pixels[(cell / 4 * 16 + y) * cols + cell % 4 * 16 + x] = 10 * (cell + 1);
        ReadableImage out = run(image(cols, rows, 1, pixels), true, "Auto configuration", "true");
        assertArrayEquals(new int[] {16, 16, 10}, new int[] {out.getNCols(), out.getNRows(), out.getTotalNSlices()});
        float[] slices = (float[]) out.getPix();
        for (int s = 0; s < 10; s++) {
            // Slice pixel (5, 5) lies inside the 4..11 square of its cell, and (2, 2) lies outside
            // it.
            assertEquals(10f * (s + 1), slices[s * 256 + 5 * 16 + 5], "slice " + s);
            assertEquals(0f, slices[s * 256 + 2 * 16 + 2], "slice " + s);
        }
    }

    @Test
    void reorientAxialToSagittalWithItsVoxelSizes() throws Exception {
        int nx = 4, ny = 3, nz = 2;
        float[] pixels = new float[nx * ny * nz];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = i; // value = (z * ny + y) * nx + x
        String in = image(nx, ny, nz, pixels);
        Analyze75Image image = new Analyze75Image(in, "rw");
        image.setPixelXSize(1f);
        image.setPixelYSize(2f);
        image.setPixelZSize(3f);
        image.close();
        ReadableImage out = run(in, false, "Reorient image", "true", "Set manually", "false", "Sagittal", "true");
        assertEquals(MostLikePlane.SAGITTAL, out.getMostLikePlane());
        // In sagittal form, columns take the y size 2, rows take the z size 3 and slices take the
        // x size 1.
        assertArrayEquals(new float[] {2f, 3f, 1f}, new float[] {out.getPixelXSize(), out.getPixelYSize(), out.getPixelZSize()});
        assertArrayEquals(new int[] {ny, nz, nx}, new int[] {out.getNCols(), out.getNRows(), out.getTotalNSlices()});
        float[] result = (float[]) out.getPix();
        for (int x = 0; x < nx; x++) // sagittal: columns y, rows z, slices x
            for (int z = 0; z < nz; z++)
                for (int y = 0; y < ny; y++)
                    assertEquals((z * ny + y) * nx + x, result[(x * nz + z) * ny + y], 0f);
    }
}
