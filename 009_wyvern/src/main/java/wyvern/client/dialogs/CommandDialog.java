/*
 * Lets the player type any command and sends it unchanged apart from line breaks, through the
 * owning GameWindow's input. The constructor builds a text area and OK/Cancel buttons, fixes the
 * size at 300 by 200, then centres and shows the dialog. OK sends and then closes; Cancel only
 * closes.
 */
package wyvern.client.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import wyvern.client.GameWindow;
import wyvern.client.core.IClientInput;
import wyvern.common.util.Strings;

/**
 * Enter an arbitrary command.
 */
public class CommandDialog extends EscapeDialog
{
	/**
	 * Creates the UI.
	 */
	public void addUI ()
	{
		Container root = getContentPane(); // superclass dialog
		root.setLayout(new BorderLayout());

		root.add("Center", createReportField());
		root.add("South", makeButtons());
	}

	public Component createReportField ()
	{
		JPanel root = new JPanel(new BorderLayout());
		report_ = new JTextArea (7, 7);
		report_.setLineWrap(true);
		report_.setWrapStyleWord(true);
		JScrollPane jsp = new JScrollPane(report_);
		JLabel label = new JLabel ("Enter your command:");
		root.add ("North", label);
		root.add ("Center", jsp);
		return root;
	}

	public Component makeButtons ()
	{
		JPanel buttons = new JPanel();
		buttons.setLayout(new FlowLayout());

		JButton close = new JButton ("Cancel");
		close.addActionListener (new ActionListener() {
			public final void actionPerformed (ActionEvent e)
			{
				closeDialog();
			}
		});

		JButton ok = new JButton ("OK");
		ok.addActionListener (new ActionListener() {
			public final void actionPerformed (ActionEvent e)
			{
				// closeDialog runs after sendReport whether or not anything was sent.
				sendReport ();
				closeDialog();
			}
		});

		buttons.add(ok);
		buttons.add(close);
		return buttons;
	}

	public void sendReport ()
	{
		String text = report_.getText();
		// Whitespace-only input shows an error box and sends nothing.
		if (text == null || text.trim().equals(""))
		{
			// error
			JOptionPane.showMessageDialog (parent_,
						       "You didn't type anything in the command field.",
						       "Command Not Sent",
						       JOptionPane.ERROR_MESSAGE);
			return;
		}

		// strip CRs and LFs.

		text = Strings.replaceString (text, "\r", " ");
		// Line breaks become spaces, so "say hi\nsay bye" goes out as the single command "say hi
		// say bye". Unlike BugDialog, no prefix is added.
		text = Strings.replaceString (text, "\n", " ");
		IClientInput input = parent_.getInput();
		input.sendCommand (text);
	}

	/**
	 * Creates a new instance.
	 */
	public CommandDialog (JFrame parent)
	{
		super(parent);
		// The parent must be a GameWindow; any other JFrame makes this cast throw
		// ClassCastException.
		parent_ = (GameWindow) parent;

		setTitle ("Enter a Command");
		addUI();
		setSize (300, 200);
		setLocationRelativeTo(parent);
		show();
	}

	//---- VARIABLES -----------------------------------------------------------

	JTextArea report_;
	GameWindow parent_;
}
