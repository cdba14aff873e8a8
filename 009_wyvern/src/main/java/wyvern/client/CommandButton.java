package wyvern.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import wyvern.client.core.Config;

/** 
 * A command button which players can use to quickly input commands.  When
 * not in command mode, it displays a ">>", indicating that clicking on it
 * will put the client into command mode.
 *
 * Once the player is in command mode, the button changes to an 'OK' and a 'X'.
 * Clicking on the 'X' cancels the operation, and returns the client to macro
 * mode.  Clicking 'OK' sends the command to the server.
 */
public class CommandButton extends JPanel {
    public void commandMode() {
        type_.setVisible(false);
        send_.setVisible(true);
        cancel_.setVisible(true);
        
        getParent().doLayout();
        validate();
        
        // ask for keyboard input
        //
        parent_.getInput().askForFocus();
        repaint();
    }

    public void setMacroMode() {
        type_.setVisible(true);
        send_.setVisible(false);
        cancel_.setVisible(false);

        getParent().doLayout();
        validate();

        JComponent output = (JComponent)parent_.getServerOutput();
        output.requestFocusInWindow();
        repaint();
    }
    
    public void hideAll() {
        type_.setVisible(false);
        send_.setVisible(false);
        cancel_.setVisible(false);

        getParent().doLayout();
        validate();
        repaint();
    }
    
    public CommandButton(GameWindow parent) {
        setLayout(new BorderLayout());
        
        parent_ = parent;
        
        setFocusable(false);

        ActionListener ear = new CBActionListener();

        // generate and add type button
        //
        type_ = new JButton(">>");
        type_.setForeground(Color.blue);
        type_.setActionCommand("type");
        type_.addActionListener(ear);
        type_.setFocusable(false);
        
        // generate and add OK button
        //
        send_ = new JButton("OK");
        send_.setForeground(new Color(0, 100, 0));
        send_.setActionCommand("ok");
        send_.addActionListener(ear);
        send_.setFocusable(false);
        
        // generate and add cancel button
        //
        cancel_ = new JButton("X");
        cancel_.setForeground(Color.red);
        cancel_.setActionCommand("cancel");
        cancel_.addActionListener(ear);
        cancel_.setFocusable(false);

        // layout
        //
        add(type_, BorderLayout.CENTER);
        add(cancel_, BorderLayout.WEST);
        add(send_, BorderLayout.EAST);

        // hide all buttons, and hide the whole panel if the user has
        // turned off command buttons.
        //
        type_.setVisible(false);
        send_.setVisible(false);
        cancel_.setVisible(false);

        if (!Config.getBooleanProperty("command.buttons")) {
            setVisible(false);
        }
    }

    /* ------------------------------------------------------------------- */

    class CBActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            String cmd = e.getActionCommand();

            if (cmd.equals("type")) {
                parent_.getInputRouter().enableCommands();
            }

            if (cmd.equals("ok")) {
                parent_.getInputRouter().sendCommand();
            }

            if (cmd.equals("cancel")) {
                parent_.getInput().cancelEntry();
                setMacroMode();
            }
        }
    }

    /* ------------------------------------------------------------------- */

    JButton type_;
    JButton send_;
    JButton cancel_;

    GameWindow parent_;
}
