package wyvern.client.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import wyvern.client.Client;
import wyvern.client.ImageLoader;

/**
 * About dialog.
 */
public class AboutDialog extends EscapeDialog
{
	/**
	 * Creates the UI.
	 */
	public void addUI ()
	{
		Container root = getContentPane(); // superclass dialog
		root.setLayout( new BorderLayout());

		AboutDialogListener adl = new AboutDialogListener();

		// Logo sits on top, text in the middle and the button row at the bottom, using
		// BorderLayout's string constraints.
		root.add("North", makeLogo());
		root.add("Center", makeCopyright());
		
		JPanel buttons = new JPanel (new FlowLayout());
		JButton ok_button = new JButton("Close");
		// Alt+C triggers the button, and AboutDialogListener matches on the "close" action
		// command.
		ok_button.setMnemonic(KeyEvent.VK_C);
		ok_button.setActionCommand("close");
		ok_button.addActionListener(adl);
		buttons.add(ok_button);

		root.add("South", buttons);
	}

	/**
	 * Three labels are stacked in a BorderLayout and wrapped in a FlowLayout panel, so the block
	 * keeps its preferred size and stays centred. The version comes from Client.getInstance(), so
	 * a client must exist before the dialog opens.
	 */
	public Container makeCopyright ()
	{
		Font font = new Font ("Helvetica", Font.PLAIN, 12);
		JLabel name = new JLabel ("Wyvern Game Client, v. " +
					  Client.getInstance().getVersion());
		name.setForeground(Color.black);
		name.setFont(font);

		JPanel root = new JPanel (new BorderLayout());
		root.add("North", name);

		JLabel copyright = new JLabel ("Copyright \u00A9 1997-2003 Example Software Co.");
		copyright.setForeground(Color.black);
		copyright.setFont(font);
		root.add("Center", copyright);

		JLabel rights = new JLabel ("All rights reserved.");
		rights.setForeground(Color.black);
		rights.setFont(font);
		root.add("South", rights);

		JPanel outer = new JPanel (new FlowLayout());
		outer.add(root);
		return outer;
	}

	public Container makeLogo ()
	{
		JPanel outer = new JPanel(new FlowLayout());

		// load trolls (heh)
		JPanel logo = new JPanel(new BorderLayout(10, 0), false);

		Image troll1 = ImageLoader.loadClientImage("troll.E.gif");
		Image troll2 = ImageLoader.loadClientImage("troll.W.gif");

		// Both images are required. If either fails to load, only the name is shown, which keeps
		// the row symmetric.
		if (troll1 != null && troll2 != null)
		{
			ImageIcon lefti = new ImageIcon(troll1);
			ImageIcon righti = new ImageIcon(troll2);

			JLabel left = new JLabel (lefti);
			JLabel right = new JLabel (righti);

			logo.add("West", left);
			logo.add("East", right);
		}

		JLabel name = new JLabel("   Wyvern   ");
		name.setFont(new Font("TimesRoman", Font.PLAIN, 24));
		name.setForeground(Color.black);
		logo.add("Center",name);

		outer.add(logo);
		return outer;
	}

	/**
	 * Creates a new instance.
	 */
	public AboutDialog (JFrame parent)
	{
		super (parent, "About Wyvern", true);

		addWindowListener(new WindowAdapter() {
				public final void windowClosing (WindowEvent e)
				{
					setVisible(false);
					dispose();
				}
			});

		addKeyListener(new KeyAdapter()
			{
				public final void keyPressed (KeyEvent event)
				{
					if (event.getKeyCode() == KeyEvent.VK_ESCAPE)
					{
						setVisible(false);
						dispose();
					}
				}
			});

		addUI();
		// pack must follow addUI so the size fits the added components. It must also precede
		// setLocationRelativeTo, which centres using that size.
		pack();
		setLocationRelativeTo(parent);
		show();
	}

	protected class AboutDialogListener implements ActionListener
   	{
		/**
		 * Any action command other than "close" is ignored.
		 */
		public void actionPerformed (ActionEvent event)
		{
		    String action = event.getActionCommand();

		    if (action.equals("close"))
		    {
				setVisible(false);
				dispose();
				return;
		    }
		}
    }
}
