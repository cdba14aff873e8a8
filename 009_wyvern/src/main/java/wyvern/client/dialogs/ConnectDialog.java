/*
 * Builds a non-modal "Connect to Game" dialog that collects a character name, password and game
 * server, then hands them to the shared Client. The constructor builds the text fields first, then
 * the buttons and the server history list, because the later builders attach listeners to fields
 * created by the earlier one. The history list comes from the configured default host, an optional
 * local address and a per-user history file, and selecting an entry copies it into the server
 * field. The Connect button, Enter and Escape all go through one ConnectListener, which either
 * calls tryConnecting or closes the dialog and tells the parent window.
 */
package wyvern.client.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import wyvern.client.Client;
import wyvern.client.GameWindow;
import wyvern.client.core.Config;
import wyvern.common.config.Wyvern;
import wyvern.common.util.ResizeScrollPane;
import wyvern.common.util.Strings;

public class ConnectDialog extends JDialog {
	/**
	 * Column count given to each JTextField constructor; it sets preferred width only and does not
	 * limit input length.
	 */
	static final int TEXT_INPUT_LENGTH = 20;

	public JPanel getMainPanel() {
		Container pane = getContentPane();
		// The centered FlowLayout keeps the root panel at its preferred size; the constructor
		// fills the root's NORTH, CENTER and SOUTH slots.
		pane.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));

		JPanel root = new JPanel(new BorderLayout(10, 10));
		pane.add(root);
		return root;
	}

	/**
	 * Must run before makeResponses and makeHistoryList, since it assigns charname_, password_ and
	 * server_, which those methods use. Labels sit WEST and fields CENTER, each stacked north,
	 * center and south, so each label lines up with its field.
	 */
	public Container makeFields() {
		JPanel main_box = new JPanel(makeBorderLayout());

		addLabels(main_box);

		JPanel fields = new JPanel(new BorderLayout(2, 1));
		fields.add(createNamefield(), BorderLayout.NORTH);
		fields.add(createPasswordField(), BorderLayout.CENTER);
		fields.add(createServerField(), BorderLayout.SOUTH);
		main_box.add(fields, BorderLayout.CENTER);

		// Both calls dereference the three fields, so they must follow the create calls above.
		setKeyboardActions();
		addMouseListeners();

		return main_box;
	}

    public BorderLayout makeBorderLayout() {
        return new BorderLayout(2, 1);
    }

    public void addLabels(JPanel root) {
		JPanel labels = new JPanel(makeBorderLayout());
		JLabel charname = new JLabel("Character Name:");
		JLabel password = new JLabel("Password:");
		JLabel hostname = new JLabel("Game Server:");
		hostname.setForeground(Color.black);
		charname.setForeground(Color.black);
		password.setForeground(Color.black);
		labels.add(charname, BorderLayout.NORTH);
		labels.add(password, BorderLayout.CENTER);
		labels.add(hostname, BorderLayout.SOUTH);
		root.add(labels, BorderLayout.WEST);
	}

	public JTextField createNamefield() {
		charname_ = new JTextField(TEXT_INPUT_LENGTH);
		charname_.setBackground(Color.white);
		charname_.setToolTipText("Enter the name of the character you want to play");
        return charname_;
    }

	public JPasswordField createPasswordField() {
		password_ = new JPasswordField(TEXT_INPUT_LENGTH);
		password_.setBackground(Color.white);
		password_.setToolTipText("Enter your character's password");
		return password_;
    }

	public JTextField createServerField() {
		server_ = new JTextField(TEXT_INPUT_LENGTH);
		server_.setBackground(Color.white);
		server_.setToolTipText("Enter a host name or IP address");
        return server_;
    }

	public void setKeyboardActions() {
		KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		ConnectListener cl = new ConnectListener();

		// WHEN_IN_FOCUSED_WINDOW makes Escape cancel while any component in the dialog has focus,
		// not just this field.
		charname_.registerKeyboardAction(cl, "cancel", esc, JComponent.WHEN_IN_FOCUSED_WINDOW);
		password_.registerKeyboardAction(cl, "cancel", esc, JComponent.WHEN_IN_FOCUSED_WINDOW);
		server_.registerKeyboardAction(cl, "cancel", esc, JComponent.WHEN_IN_FOCUSED_WINDOW);

		KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

		// Enter takes the same ConnectListener path as the Connect button.
		charname_.registerKeyboardAction(cl, "connect", enter, JComponent.WHEN_IN_FOCUSED_WINDOW);
		password_.registerKeyboardAction(cl, "connect", enter, JComponent.WHEN_IN_FOCUSED_WINDOW);
		server_.registerKeyboardAction(cl, "connect", enter, JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public void addMouseListeners() {
        charname_.addMouseListener(new InputMouseAdapter(charname_));
		password_.addMouseListener(new InputMouseAdapter(password_));
		server_.addMouseListener(new InputMouseAdapter(server_));
	}

	public Container makeHistoryList() {
		Vector servers = loadHistory();
		history_ = new JList(servers);
		// The selection listener is added after this call, so selecting index 0 does not copy it
		// into server_; the constructor does that through setSelectionFromHistory.
		history_.setSelectedIndex(0);
		history_.addListSelectionListener(new ConnectListListener(server_));
		JScrollPane jsp = new ResizeScrollPane(history_, 20, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// A zero-size preferred scrollbar keeps the horizontal bar from taking any space.
		jsp.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 0));
		JPanel holder = new JPanel(new BorderLayout());
		holder.add(jsp, BorderLayout.CENTER);
		return holder;
	}

	public Vector loadHistory() {
		Vector servers = new Vector();

		// Order sets the list order: the configured default host is always index 0, then the
		// public host if different, the local address if enabled, and then history-file entries.
		addDefaultHost(servers);

		// for developers only:
		addLocalHostForDevelopers(servers);

		readHistoryFile(servers);

		return servers;
	}

    public void addDefaultHost(Vector servers) {
        String host = Config.getProperty("default.host");
		String publicHost = "www.game-server.example";

		servers.addElement(host);
		// Skips adding the public host a second time when it is already the configured default.
		if (! host.equals(publicHost)) {
			servers.addElement(publicHost);
		}
    }

    public void readHistoryFile(Vector servers) {
        BufferedReader in = null;
        try {
			in
				= new BufferedReader(new FileReader(Config.getClientDir() + "history"));
			String line = null;
			// Per line, the first token is only checked for a leading "#"; for other lines, the
			// remaining tokens are joined by Strings.concat and added. A blank line makes
			// nextToken throw, which the catch below absorbs, ending the read and keeping the
			// entries added so far.
			while ((line = in.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(line);
				String ip = st.nextToken();
				if (ip.startsWith("#")) continue;
				String name = Strings.concat(st);
				servers.addElement(name);
			}
		} catch (Exception x) {
			// ignore
		} finally {
			// Closing in finally releases the reader whether reading finished or threw.
			if (in != null) {
				try {
					in.close();
				} catch (Exception x) {
					// ignore
				}
			}
		}
    }

    /** For developers only: lists the local host when "show.local.host" is set. */
    void addLocalHostForDevelopers(Vector servers) {
		if (Config.isPropertySet("show.local.host")) {
			addLocalHost(servers);
		}
    }

	void addLocalHost(Vector servers) {
		try {
			// If the local address cannot be resolved, the list is left unchanged.
			String host = InetAddress.getLocalHost().getHostAddress();
			servers.addElement(host);
		} catch (Exception x) {
			// ignore this...
		}
	}

	public Container makeResponses() {
		Box buttons = new Box(BoxLayout.X_AXIS);
		connect_ = new JButton("Connect");
		buttons.add(Box.createHorizontalGlue());
		buttons.add(connect_);
		buttons.add(Box.createHorizontalGlue());

		JButton cancel = new JButton("Cancel");
		buttons.add(cancel);
		buttons.add(Box.createHorizontalGlue());

		// Making Connect the default button lets Enter trigger it anywhere in the root pane.
		getRootPane().setDefaultButton(connect_);
		connect_.setActionCommand("connect");
		cancel.setActionCommand("cancel");
		ConnectListener cl = new ConnectListener();
		connect_.addActionListener(cl);
		cancel.addActionListener(cl);

		KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		cancel.registerKeyboardAction(cl, "cancel", esc, JComponent.WHEN_IN_FOCUSED_WINDOW);

		// tryConnecting disables Connect when name or server is empty; any key pressed in the name
		// field enables it again.
		charname_.addKeyListener(new KeyAdapter() {
				public final void keyPressed(KeyEvent e) {
					connect_.setEnabled(true);
				}
			});
		return buttons;
	}

	public void setSelectionFromHistory() {
        // Reads the initial index-0 selection, because the list listener was not notified of it.
        String server = (String) history_.getSelectedValue();
		server_.setText(server);
    }

	public void loadNameAndPassword() {
        String user = Config.getProperty("user");
		String password = Config.getProperty("password");
		// Runs after setGuestIfApplet, so a configured user replaces "guest"; a null property
		// leaves the field as it was.
		if (user != null) charname_.setText(user);
		if (password != null) password_.setText(password);
    }

	public void focusPasswordField() {
        // Makes charname_ able to take focus and asks for it within this window.
        charname_.setRequestFocusEnabled(true);
		charname_.requestFocusInWindow();
    }

	public void setGuestIfApplet() {
        if (Wyvern.isApplet()) {
			charname_.setText("guest");
        }
    }

	public void showDialog() {
        // pack sizes the dialog from the preferred sizes before it is centered on parent_. The
        // dialog is non-modal, so setVisible returns at once and the constructor finishes.
        pack();
		setLocationRelativeTo(parent_);
		setVisible(true);
    }

	public void tryConnecting() {
        String server = server_.getText();
		String name = charname_.getText();
		String password = new String(password_.getPassword());
		// Only the password is trimmed; name and server are used as typed.
		password = password.trim();

		// Empty server or name disables Connect and keeps the dialog open for correction.
		if (server.equals("") || name.equals("")) {
			connect_.setEnabled(false);
			return;
		}
		// A host such as "localhost" (starts with "local", no dot) is replaced by 127.0.0.1.
		if (server.startsWith("local") && server.indexOf(".") == -1) {
			server = "127.0.0.1";
		}
		parent_.message("Connecting to: " + server + " with player "
                + Strings.capitalize(name));
		boolean connected = true;
		server = parsePortOption(server);
		try {
			// The dialog is hidden and disposed whether connect returns or throws; failures are
			// only printed.
			Client.getInstance().connect(server, name, password, false);
		} catch (Exception xc) {
			xc.printStackTrace();
			connected = false;
		}
		setVisible(false);
		dispose();
    }

    public String parsePortOption(String server) {
        // Port resets to 2222 on every call, so a port from an earlier attempt does not carry
        // over. For "host 4000" this returns "host" and sets port 4000. A non-numeric second token
        // prints a trace and leaves 2222, and tokens after the second are ignored.
        Client.setPort(2222);
		StringTokenizer st = new StringTokenizer(server);
		if (st.countTokens() > 1) {
			server = st.nextToken();
			String num = st.nextToken();
			try {
				int port = Integer.parseInt(num);
				Client.setPort(port);
			} catch (Exception xc) {
				xc.printStackTrace();
			}
		}
        return server;
    }

    
    class ConnectListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			String action = e.getActionCommand();

			if (action.equals("cancel")) {
				setVisible(false);
				dispose();
				// Cancel also calls parent_.closeConnectDialog, which Connect does not.
				parent_.closeConnectDialog();
			} else if (action.equals("connect")) {
				tryConnecting();
			}
		}
    }

    
    class ConnectListListener implements ListSelectionListener {
		private JTextField target_;

		public void valueChanged(ListSelectionEvent e) {
			JList list = (JList) e.getSource();
			String player = (String) list.getSelectedValue();
			// Copies whatever the list now has selected into the target field, which is server_.
			target_.setText(player);
		}

		public ConnectListListener(JTextField target) {
			target_ = target;
		}
    }


    private static class ConnectPopupMenu extends JPopupMenu {
        private ConnectPopupMenu(final JTextField parent, int x, int y) {
            JMenuItem cut = new JMenuItem("Cut");
            cut.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    // Cut and Copy select all first, so they act on the whole field text rather
                    // than the user's selection.
                    parent.selectAll();
                    parent.cut();
                }
            });
            add(cut);
            cut.setEnabled(parent.getText() != null);

            JMenuItem copy = new JMenuItem("Copy");
            copy.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    parent.selectAll();
                    parent.copy();
                }
            });
            add(copy);
            copy.setEnabled(parent.getText() != null);

            JMenuItem paste = new JMenuItem("Paste");
            paste.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    parent.paste();
                }
            });
            add(paste);
            paste.setEnabled(true);

            // Showing the menu in the constructor means creating one displays it at the click
            // point.
            show(parent, x, y);
        }
    }

    private static class InputMouseAdapter extends MouseAdapter {
        JTextField parent_;

        public void mousePressed(MouseEvent e) {
            // popup for any press that is not the left button
            if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
                new ConnectPopupMenu(parent_, e.getX(), e.getY());
            }
        }

        public InputMouseAdapter(JTextField parent) {
            parent_ = parent;
        }
    }


	/**
	 * Assigned during construction by the create methods, makeResponses and makeHistoryList.
	 */
	JTextField server_, charname_;
	JPasswordField password_;
	JButton connect_;
	JList history_;

	/**
	 * Owner window, used for positioning, status messages and closeConnectDialog on cancel.
	 */
	GameWindow parent_;

	public ConnectDialog(GameWindow parent) {
		// false makes the dialog non-modal.
		super(parent, "Connect to Game", false);

		parent_ = parent;

		JPanel root = getMainPanel();

		root.add(makeFields(), BorderLayout.NORTH);
		root.add(makeResponses(), BorderLayout.SOUTH);
		root.add(makeHistoryList(), BorderLayout.CENTER);

		setSelectionFromHistory();
		setGuestIfApplet();
		loadNameAndPassword();
		focusPasswordField();
		showDialog();
	}

}
