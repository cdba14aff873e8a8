/*
 * Drives the mask window on the Swing event thread and checks its output. It writes a 10 x 10 ramp
 * image and a one-pixel mask, fills the window's fields, clicks mask, and then polls the status
 * label from the test thread until masking ends or ten seconds pass. It then reads back two output
 * pixels and clicks quit.
 */
package com.velsavia.apps.mask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Behind the licence check: the window masks an image with a mask image and quits (under Xvfb). */
class MaskerWindowTest {
    @TempDir Path tmp;

    @Test
    void masksAnImageAndQuits() throws Exception {
        String in = MaskTestImages.write(tmp, "in", MaskTestImages.ramp(0));
        float[] m = new float[MaskTestImages.N * MaskTestImages.N];
        // Pixel 7 is the only nonzero mask pixel. So pixel 7 must keep its ramp value 0 * 100 + 7
        // + 1 = 8, and its neighbour 8 must take the background -5.
        m[7] = 1f;
        String mask = MaskTestImages.write(tmp, "mask", m);
        String out = tmp.resolve("out").toString();
        // A one-element array lets the lambda that runs on the event thread hand the window back
        // to the test thread.
        MaskerWindow[] window = new MaskerWindow[1];
        SwingUtilities.invokeAndWait(() -> {
            window[0] = new MaskerWindow();
            window[0].setVisible(true);
            window[0].inputField.setText(in);
            window[0].maskField.setText(mask);
            window[0].outputField.setText(out);
            window[0].backgroundField.setText("-5");
            window[0].maskButton.doClick();
        });
        long end = System.currentTimeMillis() + 10000;
        String[] status = new String[1];
        do {
            Thread.sleep(50);
            // The label is read on the event thread, every 50 ms.
            SwingUtilities.invokeAndWait(() -> status[0] = window[0].statusLabel.getText());
        } while (!status[0].startsWith("Masked") && System.currentTimeMillis() < end);
        // The loop also stops at the deadline, so this assert is what fails on a timeout or on a
        // status that starts with "Masked" but is some other message.
        assertTrue(status[0].startsWith("Masked image written"), status[0]);
        float[] got = MaskTestImages.slice(out + ".hdr", 0);
        assertEquals(8f, got[7], 0f);
        assertEquals(-5f, got[8], 0f);
        SwingUtilities.invokeAndWait(() -> window[0].quitButton.doClick());
        assertTrue(window[0].quitMe);
    }
}
