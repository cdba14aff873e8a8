/*
 * Shows a Wizard subclass holding Step panels in a real frame and drives it by clicking its
 * buttons on the event thread. Each Step counts its enter calls and reports isOk. The listener
 * turns each message into "name:message" in a synchronized list. Because entering steps and
 * enabling buttons are observed from the test thread, each check polls with waitFor, which also
 * flushes the event queue before its final assert. The frame is disposed after each test.
 */
package com.valbeza.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The wizard framework shown in a frame (under Xvfb): Back/Next/Finish, enter/leave messages. */
class WizardTest {

    /** A step that records what the wizard tells it. */
    static class Step extends WizardPanel {
        final String name;
        boolean ok = true;
        /**
         * Incremented on the thread the wizard calls enter on and read by the test thread through
         * waitFor.
         */
        int entered;
        Step(String name) { this.name = name; }
        public String getName() { return name; }
        public boolean isOk() { return ok; }
        public synchronized void enter() { entered++; }
    }

    static class TestWizard extends Wizard {
        /**
         * volatile, so the test thread sees the flag that finish sets.
         */
        volatile boolean finished;
        public void finish() { finished = true; }
    }

    private JFrame frame;
    private final List<String> messages = new Vector<>();

    private TestWizard show(Step... steps) throws Exception {
        TestWizard wizard = new TestWizard();
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame("wizard");
            frame.getContentPane().add(wizard);
        });
        wizard.createPanel();
        for (Step step : steps) {
            wizard.addPanel(step);
        }
        // The message source is the step panel itself, so it is cast to Step to get its name.
        wizard.addListener((source, message) -> messages.add(((Step) source).name + ":" + message));
        SwingUtilities.invokeAndWait(() -> { frame.pack(); frame.setVisible(true); });
        wizard.startWizard();
        return wizard;
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms for up to 10 seconds. The empty invokeAndWait then lets pending Swing
        // events run before the condition is asserted, so a timeout ends in a failed assert rather
        // than a hang.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(condition.getAsBoolean());
    }

    private static void click(javax.swing.JButton button) throws Exception {
        // doClick runs on the event thread, where the button's action listeners fire.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    @Test
    void stepsForwardAndBackThenFinishes() throws Exception {
        Step one = new Step("one"), two = new Step("two"), three = new Step("three");
        TestWizard wizard = show(one, two, three);
        waitFor(() -> one.entered == 1 && wizard.getNextButton().isEnabled());
        assertFalse(wizard.getPreviousButton().isEnabled(), "no Back on the first step");

        click(wizard.getNextButton());
        waitFor(() -> two.entered == 1);
        assertEquals(1, wizard.getPanelIndex());
        click(wizard.getPreviousButton());
        waitFor(() -> one.entered == 2);

        click(wizard.getNextButton());
        // Two Next clicks from step one reach step three, whose Next button then reads Finished;
        // clicking it once more calls finish.
        click(wizard.getNextButton());
        waitFor(() -> three.entered == 1 && "Finished".equals(wizard.getNextButton().getText()));
        click(wizard.getNextButton());
        waitFor(() -> wizard.finished);
        // The expected log shows that each move sends leave to the old step before enter to the
        // new one, that Back works the same way, and that finishing sends no leave to the last
        // step.
        assertEquals(List.of("one:enter", "one:leave", "two:enter", "two:leave", "one:enter", "one:leave",
                "two:enter", "two:leave", "three:enter"), messages);
    }

    @Test
    void aStepNotOkHoldsAndADisabledStepIsSkipped() throws Exception {
        Step one = new Step("one"), two = new Step("two"), three = new Step("three");
        one.ok = false;
        TestWizard wizard = show(one, two, three);
        // two is disabled by name after the wizard is shown, so Next from one must go straight to
        // three.
        wizard.setEnabledNamedPanel("two", false);
        waitFor(() -> one.entered == 1 && wizard.getNextButton().isEnabled());

        click(wizard.getNextButton());
        // Flushes the click's events before checking that the index stayed at the first step.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(0, wizard.getPanelIndex(), "Next does nothing while the step is not ok");

        one.ok = true;
        click(wizard.getNextButton());
        waitFor(() -> three.entered == 1);
        // two was skipped, so its enter count stays 0 and three is the last panel.
        assertEquals(0, two.entered);
        assertTrue(wizard.isLastPanel());
    }
}
