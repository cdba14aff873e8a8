/*
 * Checks that the text handed to StatusPanel.setLabels shows up as the text of progressBarLabel,
 * waiting for it because the label may be set after the call returns.
 */
package com.valbeza.JExpress.Installer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valbeza.util.PropertyList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The status text that the install steps show under the shared progress bar. */
class StatusPanelTest {
    @Test
    void aSingleStatusLineIsShownUnderTheSmoothProgressBar() throws Exception {
        StatusPanel panel = new StatusPanel(new PropertyList());

        panel.setLabels("Copying files");

        // Polls up to 50 times, 100 ms apart, draining the Swing event queue with an empty
        // invokeAndWait each round, so an update queued for the event thread has about five
        // seconds to land.
        for (int i = 0; i < 50 && !"Copying files".equals(panel.progressBarLabel.getText()); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
        }
        assertEquals("Copying files", panel.progressBarLabel.getText());
    }
}
