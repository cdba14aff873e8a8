package com.valbeza.ui.awt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A plain AWT modal message with an OK button, for errors that come when Swing can't be used.
 * Without a display the message goes to standard error.
 */
public class ErrorDialog {

    public static void show(String title, String message) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(title + ": " + message);
            return;
        }
        final Frame owner = new Frame(title);
        final Dialog dialog = new Dialog(owner, title, true);
        dialog.setLayout(new BorderLayout(12, 12));

        Panel lines = new Panel(new GridLayout(0, 1));
        String[] messageLines = String.valueOf(message).split("\n");
        for (int i = 0; i < messageLines.length; i++) {
            lines.add(new Label(messageLines[i]));
        }
        dialog.add(lines, BorderLayout.CENTER);

        Button ok = new Button("OK");
        Panel buttons = new Panel();
        buttons.add(ok);
        dialog.add(buttons, BorderLayout.SOUTH);

        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dialog.dispose();
            }
        });

        dialog.pack();
        dialog.setLocationRelativeTo(null);
        // Modal: this returns when the dialog is closed.
        dialog.setVisible(true);
        owner.dispose();
    }
}
