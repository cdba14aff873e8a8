/*
 * Drives LicenseServerDialog through its buttons against a LicenseServer on a free port and needs
 * a display. The dialog is built on the event thread and shown with invokeLater. click presses a
 * button later on the event thread, and message waits for the resulting box, collects its labels'
 * text and closes it, so each click is followed by one message call. Three verifications are
 * checked in turn: a blank name, a live server at the loopback address, and the same server after
 * it is closed.
 */
package com.velsavia.license;

import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.velsavia.dynamic.GLMPanelsTest.find;

import com.velsavia.dicom.network.IPAddressField;

import java.awt.Container;
import java.awt.Window;
import java.net.InetAddress;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The licence-server dialog checks its input and verifies a server with ServerProbe (under a display). */
class LicenseServerDialogTest {
    /** Clicks a button later on the event thread (its action may open a modal message). */
    static void click(Container root, String text) throws Exception {
        // find comes from GLMPanelsTest and returns components of the given class; the first
        // button whose text matches is pressed.
        for (AbstractButton b : find(root, AbstractButton.class))
            if (text.equals(b.getText())) {
                SwingUtilities.invokeLater(b::doClick);
                return;
            }
        throw new AssertionError("no button " + text);
    }

    /** Waits for the message box with this title, and gives its text after closing it. */
    static String message(String title) throws Exception {
        // Polls up to 200 times at 100 ms intervals, about 20 s, before failing.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    StringBuilder text = new StringBuilder();
                    for (JLabel label : find(((JDialog) w).getContentPane(), JLabel.class))
                        text.append(label.getText());
                    // invokeAndWait makes sure the box is gone before returning, so the next click
                    // cannot meet it.
                    SwingUtilities.invokeAndWait(w::dispose);
                    return text.toString();
                }
            Thread.sleep(100);
        }
        throw new AssertionError("no message " + title);
    }

    @Test
    void verifiesTheServerAndRefusesAnEmptyName() throws Exception {
        // Port 0 lets the system choose a free port, which getPort then reports.
        LicenseServer server = new LicenseServer(0);
        LicenseServerDialog[] dialog = new LicenseServerDialog[1];
        try {
            // The one-element array carries the dialog out of the lambda so the test can use it.
            SwingUtilities.invokeAndWait(() -> dialog[0] = new LicenseServerDialog((JDialog) null));
            Container pane = dialog[0].getContentPane();
            // setVisible is posted rather than awaited, since on a modal dialog it would not
            // return until the dialog closes.
            SwingUtilities.invokeLater(() -> dialog[0].setVisible(true));

            click(pane, "By Name");
            // An empty task waits until the click queued before it has run, so the name fields are
            // in place before they are edited.
            SwingUtilities.invokeAndWait(() -> { });
            // The field with 8 columns is the one set to a single space, which the dialog must
            // treat as an empty name.
            for (JTextField field : find(pane, JTextField.class))
                if (field.getColumns() == 8)
                    SwingUtilities.invokeAndWait(() -> field.setText(" "));
            click(pane, "Verify");
            assertTrue(message("Verify Failed!").contains("please enter the name of the license server"));

            click(pane, "By I/P address");
            SwingUtilities.invokeAndWait(() -> { });
            // Both inputs are set on the event thread; setAddress throws a checked exception, so
            // it is wrapped to leave the lambda.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    find(pane, IPAddressField.class).get(0).setAddress(InetAddress.getLoopbackAddress());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                find(pane, JSpinner.class).get(0).setValue(server.getPort());
            });
            click(pane, "Verify");
            String found = message("Verify Succeeded");
            assertTrue(found.contains("127.0.0.1 port " + server.getPort()), found);

            // Closing the server makes the next verification find nothing at the same address and
            // port.
            server.close();
            click(pane, "Verify");
            assertTrue(message("Verify Failed!").contains("no license server at 127.0.0.1"));
        } finally {
            server.close();
            SwingUtilities.invokeAndWait(() -> dialog[0].dispose());
        }
    }
}
