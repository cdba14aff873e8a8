/*
 * Plays the installer's user: JExpressInstaller.main runs on the main thread while a daemon thread
 * calls step on the Swing event thread every 300 ms, so the installer's own exit ends the JVM. A
 * step handles one thing: a showing dialog first; otherwise the installer window, once the 500 ms
 * pause after the last click has passed. Shared static state is consumed as steps go: answers,
 * passwords and texts, plus the clicks budget and nextClick. The answers list repeats its last
 * entry once only one remains, and a password is taken off its queue only after a click on a page
 * that has a password field.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test helper, run in a child JVM: starts the installer with the given arguments and plays its
 * user. Every 300 ms it prints the text of a dialog on show and presses the next button of
 * -Danswers, or types the next of -Dpasswords on the password panel and presses the first enabled
 * wizard button named in -Dclick. The empty text fields of a page take the next of -Dtexts.
 * After -Dclicks clicks it presses Cancel instead.
 */
public class InstallerDriver {

    /** A custom panel for the custom*WizardPanelClass properties; it prints the extra parameters. */
    public static class CustomPanel extends WizardPanel {
        public CustomPanel(PropertyList properties) {
            super(properties);
            add(new JLabel("custom panel"));
            // The tests look for this line in the child's output to check the -p values.
            System.out.println("extraParameters=" + properties.getProperty("extraParameters"));
        }

        public String getName() {
            return "CustomPanel";
        }
    }

    /**
     * Each list comes from a comma-separated system property and defaults to the single item OK.
     */
    static final List<String> click = list("click"), answers = list("answers");
    static final LinkedList<String> passwords = new LinkedList<>(list("passwords"));
    static final LinkedList<String> texts = new LinkedList<>(list("texts"));
    /**
     * With no -Dclicks the budget is unlimited, so Cancel is never forced.
     */
    static int clicks = Integer.getInteger("clicks", Integer.MAX_VALUE);
    /**
     * Time before which no installer button is pressed, giving the next page time to show.
     */
    static long nextClick;

    public static void main(String[] args) throws Exception {
        // Exceptions are printed and polling carries on; invokeAndWait runs each step on the event
        // thread, where the components are read and changed.
        Thread driver = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(300);
                    SwingUtilities.invokeAndWait(InstallerDriver::step);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // A daemon thread never keeps the JVM alive once the installer ends.
        driver.setDaemon(true);
        driver.start();
        JExpressInstaller.main(args);
    }

    static void step() {
        for (Window window : Window.getWindows()) {
            if (window instanceof Dialog && window.isShowing()) {
                System.out.println("dialog: " + texts(window));
                // The last answer stays for every later dialog: answers No,Yes,OK give No, then
                // Yes, then OK each time.
                press(window, answers.size() > 1 ? answers.remove(0) : answers.get(0));
                // A showing dialog blocks the wizard, so nothing else is done in this step.
                return;
            }
        }
        Installer installer = Installer.getInstaller();
        if (installer == null || !installer.isShowing() || System.currentTimeMillis() < nextClick) {
            return;
        }
        List<Component> fields = all(installer, JPasswordField.class);
        // peek, not poll: the password is only used up when a click follows, so wrong is tried
        // first and secret after it.
        if (!fields.isEmpty() && !passwords.isEmpty()) {
            ((JPasswordField)fields.get(0)).setText(passwords.peek());
        }
        for (Component c : all(installer, JTextField.class)) {
            // Only visible empty fields are filled, and only when -Dtexts is set, since without it
            // the list would hold the default OK.
            if (!(c instanceof JPasswordField) && c.isShowing() && ((JTextField)c).getText().isEmpty() && System.getProperty("texts") != null) {
                ((JTextField)c).setText(texts.poll());
            }
        }
        // Tries the labels in -Dclick order and presses the first that is showing and enabled;
        // once clicks reaches 0, only Cancel is tried.
        for (String label : clicks > 0 ? click : List.of("Cancel")) {
            if (press(installer, label)) {
                clicks--;
                nextClick = System.currentTimeMillis() + 500;
                if (!fields.isEmpty()) {
                    passwords.poll();
                }
                return;
            }
        }
    }

    /**
     * The click is queued with invokeLater, so the step returns first; a click that opens a modal
     * dialog would otherwise block inside invokeAndWait.
     */
    static boolean press(Container container, String label) {
        for (Component c : all(container, AbstractButton.class)) {
            AbstractButton button = (AbstractButton)c;
            if (label.equals(button.getText()) && button.isShowing() && button.isEnabled()) {
                SwingUtilities.invokeLater(button::doClick);
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the trimmed non-blank texts of labels and text components with " | ", e.g. "Licence
     * error | License refused".
     */
    static String texts(Container container) {
        List<String> texts = new ArrayList<>();
        for (Component c : all(container, JComponent.class)) {
            String text = c instanceof JLabel ? ((JLabel)c).getText() : c instanceof JTextComponent ? ((JTextComponent)c).getText() : null;
            if (text != null && text.trim().length() > 0) {
                texts.add(text.trim());
            }
        }
        return String.join(" | ", texts);
    }

    /**
     * Depth-first through the children, collecting every component of the type at any depth.
     */
    static List<Component> all(Container container, Class<?> type) {
        List<Component> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(c);
            }
            if (c instanceof Container) {
                found.addAll(all((Container)c, type));
            }
        }
        return found;
    }

    static List<String> list(String property) {
        return new ArrayList<>(Arrays.asList(System.getProperty(property, "OK").split(",")));
    }
}
