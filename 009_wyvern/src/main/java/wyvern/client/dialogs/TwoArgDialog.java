/*
 * A modal dialog that asks for two text values under labels the caller supplies, then sends them
 * as one game command line. The constructor stores the labels and command before building the UI,
 * because addUI reads them. It then packs the dialog, centres it on the parent and shows it. Send
 * checks both fields and closes the dialog only after the command goes out, while Cancel just
 * closes it.
 */
package wyvern.client.dialogs;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import wyvern.client.GameWindow;

public class TwoArgDialog extends EscapeDialog {
    GameWindow parent_;
    JTextField args1_;
    JTextField args2_;
    String command_;
    String argOne_;
    String argTwo_;

    //***************************************************
    // Methods

    public void addUI() {
	Container pane = getContentPane();

	pane.setLayout(new FlowLayout(FlowLayout.CENTER,10,10));

	JPanel root = new JPanel(new BorderLayout(10,10));
	pane.add(root);

	JPanel toparg = new JPanel(new BorderLayout());
	root.add(toparg, BorderLayout.NORTH);
	JLabel l1 = new JLabel(argOne_);
	toparg.add(l1, BorderLayout.WEST);
	args1_ = new JTextField(30);
	toparg.add(args1_, BorderLayout.CENTER);
	JPanel botarg = new JPanel(new BorderLayout());
	root.add(botarg, BorderLayout.CENTER);
	JLabel l2 = new JLabel(argTwo_);
	botarg.add(l2, BorderLayout.WEST);
	args2_ = new JTextField(30);
	botarg.add(args2_, BorderLayout.CENTER);
	JPanel buttons = new JPanel(new FlowLayout());
	root.add(buttons, BorderLayout.SOUTH);

	JButton ok = new JButton("Send");
	ok.addActionListener(new ActionListener() {
	    public final void actionPerformed(ActionEvent e) {
		sendCommand();
	    }
	});
	buttons.add(ok);

	JButton cancel = new JButton("Cancel");
	cancel.addActionListener(new ActionListener() {
	    public final void actionPerformed(ActionEvent e) {
		closeDialog();
	    }
	});
	buttons.add(cancel);
    }

    public void sendCommand() {
	// Look for valid input
	String arg1 = args1_.getText();
	// A blank or whitespace-only field shows an error and returns, leaving the dialog open with
	// its text so the user can correct it.
	if (arg1 == null || arg1.trim().equals("")) {
	    JOptionPane.showMessageDialog(parent_,
					  "You didn't fill in the first field.",
					  "Can't Send Command",
					  JOptionPane.ERROR_MESSAGE);
	    return;
	}

	String arg2 = args2_.getText();
	if (arg2 == null || arg2.trim().equals("")) {
	    JOptionPane.showMessageDialog(parent_,
					  "You didn't fill in the second field.",
					  "Can't Send Command",
					  JOptionPane.ERROR_MESSAGE);
	    return;
	}

	// Good input, send command
	parent_.getInput().sendCommand("" + command_ + ' ' + arg1 + ' ' + arg2);
	// The command sent above is the command, a space, the first field, a space and the second
	// field, with the fields untrimmed. For example, "tell", "bob" and "hi" give "tell bob hi".
	closeDialog();
    }


    //***************************************************
    // Constructor

    public TwoArgDialog(GameWindow parent, String title, String argOne, String argTwo, String command)
    {
	super(parent, title, true);
	parent_ = parent;
	command_ = command;
	argOne_ = argOne;
	argTwo_ = argTwo;
	addUI();
	pack();
	setLocationRelativeTo(parent);
	// Because the dialog is modal, this call blocks the constructor's caller until the dialog is
	// closed.
	show();
    }


}
