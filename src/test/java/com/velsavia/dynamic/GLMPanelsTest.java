/*
 * Builds GLM dialogs on the Swing event thread and works them through controls found by type or
 * button text. find walks a component tree, button picks a button by its label, and frameWith
 * gives a GLMFrame a file list of a chosen length. The tests check a function phase in scan units,
 * a block design made in the correlate editor and left alone by cancel, and the HRF panel's toggle
 * and delay edit. The last test also checks where that HRF puts the peak of the design matrix.
 */
package com.velsavia.dynamic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velsavia.util.VelsaviaFormattedTextField;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The Correlate editor and the HRF editor change the design that the GLM panel gives. */
public class GLMPanelsTest {
    /**
     * Walks depth first, adding each component before its children, in getComponents order. So
     * get(0) is the first match in that order, and a match nested inside another match is also
     * returned.
     */
    public static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Container)
                found.addAll(find((Container) c, type));
        }
        return found;
    }

    /**
     * Returns the first match in find's order and throws AssertionError when none exists, so a
     * renamed button fails the test.
     */
    static AbstractButton button(Container root, String text) {
        for (AbstractButton b : find(root, AbstractButton.class))
            if (b.getText().equals(text))
                return b;
        throw new AssertionError("no button " + text);
    }

    /**
     * The File objects only name vol0..vol{n-1}; nothing here creates them, and only the list of
     * names goes to the input panel.
     */
    static GLMFrame frameWith(int nImages) {
        GLMFrame frame = new GLMFrame();
        List<File> files = new ArrayList<>();
        for (int i = 0; i < nImages; i++)
            files.add(new File("vol" + i));
        frame.imageInputPanel.setFiles(files);
        return frame;
    }

    @Test
    void aFunctionPhaseInScansStartsAtItsOnsetScan() throws Exception {
        Correlate ramp = new Correlate("Ramp", new Phase[] {new Phase.FunctionPhase(3, "t")}, false);
        // Scans 0..2 hold 0, and from index 3 the values run 1, 2, 3.
        assertArrayEquals(new float[] {0, 0, 0, 1, 2, 3}, ramp.getDesign(6, 1.0f, GLMCorrelates.TUnits.SCAN, null));
    }

    @Test
    void correlateEditorSetsTheBlockDesign() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                GLMFrame frame = frameWith(20);
                Correlate.DisplayPanel display = find(frame.getContentPane(), Correlate.DisplayPanel.class).get(0);
                CorrelateEditorDialog editor = new CorrelateEditorDialog(frame.glmPanel, display, null,
                        Correlate.Design.BLOCK_IRREGULAR, "glmtest");
                // One phase is added, so with the name field there are five text fields to fill.
                button(editor.getContentPane(), "Add a phase").doClick();
                List<JTextField> fields = find(editor.getContentPane(), JTextField.class);
                String[] values = {"Task", "3", "4", "11", "2"}; // name, then onset and duration of two phases
                for (int i = 0; i < values.length; i++)
                    fields.get(i).setText(values[i]);
                button(editor.getContentPane(), "Done").doClick();

                Correlate task = display.getCorrelate();
                assertEquals("Task", task.getName());
                float[] design = task.getDesign(20, 1.0f, GLMCorrelates.TUnits.SCAN, null);
                float[] expected = new float[20];
                // The phases 3 + 4 and 11 + 2 cover scans 3..6 and 11..12. Scans count from 1, so
                // scan s is array index s - 1.
                for (int scan : new int[] {3, 4, 5, 6, 11, 12})
                    expected[scan - 1] = 1.0f;
                assertArrayEquals(expected, design);

                // Cancel leaves the correlate as it was
                CorrelateEditorDialog again = new CorrelateEditorDialog(frame.glmPanel, display, task,
                        Correlate.Design.BLOCK_IRREGULAR, "glmtest");
                // The dialog is dropped and hidden without Done, so the display must still hold
                // the "Task" correlate.
                again.discardChanges();
                again.setVisible(false);
                assertEquals("Task", display.getCorrelate().getName());
                frame.dispose();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    void hrfEditorChangesTheResponseConvolvedIntoTheDesign() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                GLMFrame frame = frameWith(40);
                HRFPanel hrfPanel = find(frame.getContentPane(), HRFPanel.class).get(0);
                // Switches the HRF off when it is on, so the test starts from a known state
                // whatever the panel's default.
                if (hrfPanel.getHRFParams() != null)
                    button(hrfPanel, "Use HRF").doClick();
                assertNull(hrfPanel.getHRFParams());
                button(hrfPanel, "Use HRF").doClick();
                assertEquals(HRFParams.DEFAULT.responseDelay, hrfPanel.getHRFParams().responseDelay);

                // HRFEditDialog is an inner class, so it is created through the hrfPanel instance.
                HRFPanel.HRFEditDialog dialog = hrfPanel.new HRFEditDialog(frame, hrfPanel);
                VelsaviaFormattedTextField delay = find(dialog.getContentPane(), VelsaviaFormattedTextField.class).get(0);
                delay.setValue(4.0);
                // postActionEvent fires the field's action listeners, as pressing Enter would; the
                // panel must then report the new delay.
                delay.postActionEvent();
                HRFParams params = hrfPanel.getHRFParams();
                assertEquals(4.0, params.responseDelay);
                // Only the response delay changes; the undershoot delay stays at its default.
                assertEquals(HRFParams.DEFAULT.undershootDelay, params.undershootDelay);

                // the response peaks (delay - 1) * dispersion after a one-scan impulse
                Correlate impulse = new Correlate("Impulse", new Phase[] {new Phase.BlockPhase(1, 1)}, true);
                GLMCorrelates correlates = new GLMCorrelates(new Correlate[] {impulse}, GLMCorrelates.TUnits.SCAN, params);
                // Each row is one of the 40 scans, and column 0 holds the HRF-convolved impulse.
                float[][] matrix = correlates.getDesignMatrix(40, 1.0f, 0);
                int peak = 0;
                for (int i = 0; i < matrix.length; i++)
                    if (matrix[i][0] > matrix[peak][0])
                        peak = i;
                assertEquals(3, peak);
                dialog.dispose();
                frame.dispose();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
