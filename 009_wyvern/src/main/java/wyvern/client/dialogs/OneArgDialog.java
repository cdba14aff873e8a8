/*
 * Asks for one argument in a text field and sends it to the game window's input as the given
 * command followed by a space and that argument. The constructor builds, packs, places and shows
 * the dialog. Empty or blank input shows an error and leaves the dialog open. Cancel closes it
 * without sending anything.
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

public class OneArgDialog
  extends EscapeDialog
  // = A small dialog to accept and relay to the input of the application
  //  one parameter of a command to send to the server.
{
  GameWindow parent_;
  JTextField args_;
  String command_;
  /**
   * Label text shown to the left of the field.
   */
  String text_;

  public void addUI()
  {
    Container pane = getContentPane();
    pane.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));

    // build the root container
    JPanel root = new JPanel(new BorderLayout(10, 10));
    pane.add(root);

    // add a label, input stream, and send/close buttons
    JLabel label = new JLabel(text_);
    root.add(label, BorderLayout.WEST);
    args_ = new JTextField(30);
    root.add(args_, BorderLayout.CENTER);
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

  public void sendCommand()
  {
    String args = args_.getText();
    // Whitespace-only input is rejected like empty input.
    if (args == null ||
	args.trim().equals("")) {
      JOptionPane.showMessageDialog(parent_, "You didn't enter anything.",
				    "Can't Send Command",
				    JOptionPane.ERROR_MESSAGE);
      return;
    }
    // A command "look" with argument "north" sends "look north"; the argument is sent untrimmed.
    parent_.getInput().sendCommand(command_ + ' ' + args);
    closeDialog();
  }

  public OneArgDialog(GameWindow parent, String title, String text,
		      String command)
  {
    super(parent, title, true);
    parent_ = parent;
    command_ = command;
    text_ = text;
    // UI is built before pack so the size fits the components.
    addUI();
    pack();
    setLocationRelativeTo(parent);
    this.show();
  }
}
