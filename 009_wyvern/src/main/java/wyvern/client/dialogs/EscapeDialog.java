/*
 * Serves as a base for dialogs that close on Escape: the root pane JDialog builds gets an Escape
 * binding active anywhere in the window. That binding calls closeDialog, which hides and disposes
 * the dialog, so subclasses overriding closeDialog change what Escape does.
 */
package wyvern.client.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
   "Close" when escape is pressed.
*/

public abstract class EscapeDialog extends JDialog {
    /** Overridden so that escape closes the dialog. */
    protected JRootPane createRootPane() {
        JRootPane  rootPane = new JRootPane();
        KeyStroke  ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // WHEN_IN_FOCUSED_WINDOW fires the binding whichever child component has focus.
        rootPane.registerKeyboardAction(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        }, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }

    /** Hides and disposes the dialog. */
    public void closeDialog() {
        setVisible(false);
        dispose();
    }

    // Various constructors:
    public EscapeDialog(JFrame w) {
        super(w);
    }
    /**
     * The boolean is passed to JDialog as the modality flag.
     */
    public EscapeDialog(JFrame w, String s, boolean b) {
        super(w, s, b);
    }
}
