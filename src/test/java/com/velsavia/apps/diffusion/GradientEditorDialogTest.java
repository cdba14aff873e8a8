/*
 * Drives a GradientEditorDialog through Swing with no user. find walks the component tree to
 * collect components of a type, and button picks one by its label. clickAndChoose clicks a button,
 * then waits for a showing JFileChooser and picks a file in it. The test loads a three-row text
 * table into one dialog, sets the nominal b-value and one cell, and saves to XML. It then loads
 * that XML into a second dialog set to one gradient and checks the specification that dialog
 * yields. Component access runs on the event thread through invokeAndWait.
 */
package com.velsavia.apps.diffusion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The gradient editor loads a text table, is edited, saves it as XML and reads it back. */
@Timeout(60)
class GradientEditorDialogTest {
    @TempDir Path tmp;

    /**
     * Depth-first search that adds matches to found in tree order; a match that is itself a
     * container is searched too, so matches nested inside matches are also found.
     */
    private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                find((Container) child, type, found);
        }
        return found;
    }

    private static AbstractButton button(Container c, String text) {
        for (AbstractButton b : find(c, AbstractButton.class, new ArrayList<>()))
            if (text.equals(b.getText()))
                return b;
        // Fails the test outright when no button with that label exists.
        throw new AssertionError("no button " + text);
    }

    /** Clicks a button that opens a file chooser, and chooses the file in it. */
    private static void clickAndChoose(AbstractButton b, File file) throws Exception {
        // invokeLater, not invokeAndWait, because the click opens a modal chooser whose show call
        // blocks the event thread until the chooser closes; waiting here would stall the test.
        SwingUtilities.invokeLater(b::doClick);
        // Up to 200 checks 50 ms apart, about 10 seconds, for a chooser in any showing window.
        for (int wait = 0; wait < 200; wait++) {
            for (Window w : Window.getWindows())
                if (w.isShowing())
                    for (JFileChooser chooser : find(w, JFileChooser.class, new ArrayList<>())) {
                        SwingUtilities.invokeAndWait(() -> {
                            chooser.setSelectedFile(file);
                            // approveSelection closes the chooser and ends its show call, so the
                            // button's handler goes on to read or write the chosen file.
                            chooser.approveSelection();
                        });
                        // Lets the events queued by that handler run before the caller inspects
                        // the dialog.
                        SwingUtilities.invokeAndWait(() -> { });
                        return;
                    }
            Thread.sleep(50);
        }
        throw new AssertionError("no file chooser opened");
    }

    private static GradientEditorDialog editor(int count) throws Exception {
        // A one-element array carries the dialog out of the event-thread lambda.
        GradientEditorDialog[] d = new GradientEditorDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            d[0] = new GradientEditorDialog(new JFrame());
            // The first spinner found gets count: 3 matches the table's three rows, and the
            // reloading dialog starts at 1, so the XML's three rows have to replace that.
            find(d[0], JSpinner.class, new ArrayList<>()).get(0).setValue(count);
            button(d[0], "Specify b-matrices").doClick(); // gradients only
        });
        return d[0];
    }

    @Test
    void editSaveAndReload() throws Exception {
        File table = tmp.resolve("grads.txt").toFile();
        // The table mixes a comment line, rows separated by spaces and a row separated by commas;
        // all three rows have to parse as the expected gradients.
        Files.writeString(table.toPath(), "# gx gy gz\n1 0 0\n0 1 0\n0, 0, 1\n");
        File xml = tmp.resolve("grads.xml").toFile();

        GradientEditorDialog d = editor(3);
        clickAndChoose(button(d, "Load Gradients from File"), table);
        SwingUtilities.invokeAndWait(() -> {
            List<JTextField> fields = find(d, JTextField.class, new ArrayList<>());
            for (JTextField f : fields)
                if (f.getColumns() == 10)
                    f.setText("1000"); // the nominal b-value
            List<GradientEditorDialog.GradientPanel.GradientRow> rows =
                    find(d, GradientEditorDialog.GradientPanel.GradientRow.class, new ArrayList<>());
            // The second gradient therefore reads back as 0, 1, 0.5 instead of the file's 0, 1, 0.
            find(rows.get(1), JTextField.class, new ArrayList<>()).get(2).setText("0.5"); // row 2, Gz
        });
        clickAndChoose(button(d, "Save to XML File"), xml);

        GradientEditorDialog reloaded = editor(1);
        clickAndChoose(button(reloaded, "Load from XML File"), xml);
        GradientSpecification[] spec = new GradientSpecification[1];
        SwingUtilities.invokeAndWait(() -> {
            // getSpecification throws a checked exception, which a Runnable cannot, so it is
            // wrapped; invokeAndWait then reports it as an InvocationTargetException.
            try {
                spec[0] = reloaded.getSpecification();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            d.dispose();
            reloaded.dispose();
        });
        assertEquals(1000f, spec[0].getNominalBValue());
        assertEquals(3, spec[0].getGradients().length);
        assertArrayEquals(new float[] {1, 0, 0}, spec[0].getGradients()[0]);
        assertArrayEquals(new float[] {0, 1, 0.5f}, spec[0].getGradients()[1]);
        assertArrayEquals(new float[] {0, 0, 1}, spec[0].getGradients()[2]);
        // Only gradients were chosen in both dialogs, so the reloaded specification carries no
        // b-matrices.
        assertEquals(null, spec[0].getBMatrices());
    }
}
