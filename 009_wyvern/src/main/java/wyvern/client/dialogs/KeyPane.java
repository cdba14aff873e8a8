package wyvern.client.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import wyvern.client.GameWindow;
import wyvern.client.core.Config;

/**
 * The keyboard macros: lists the "macro.&lt;key&gt;" settings and lets the user set the command
 * of a key, which is saved with the user settings. Key names are those InputRouter gives, e.g.
 * "f1", "arrow_up" or "ctrl.shift.a".
 */
public class KeyPane extends JPanel
{
    static final String PREFIX = "macro.";

    DefaultTableModel model_;
    JTable table_;
    JTextField key_;
    JTextField command_;

    public void addUI()
    {
	setLayout(new BorderLayout());
	setBorder(BorderFactory.createTitledBorder("Keyboard Macros"));

	model_ = new DefaultTableModel(new Object[] {"Key", "Command"}, 0) {
	    public boolean isCellEditable(int row, int column) { return false; }
	};
	table_ = new JTable(model_);
	table_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	table_.setPreferredScrollableViewportSize(new Dimension(360, 160));
	table_.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
	    public final void valueChanged(ListSelectionEvent e) {
		int row = table_.getSelectedRow();
		if (row < 0) return;
		key_.setText((String) model_.getValueAt(row, 0));
		command_.setText((String) model_.getValueAt(row, 1));
	    }
	});
	add(new JScrollPane(table_), BorderLayout.CENTER);

	key_ = new JTextField(10);
	command_ = new JTextField(20);
	JButton set = new JButton("Set");
	set.addActionListener(new ActionListener() {
	    public final void actionPerformed(ActionEvent e) {
		setMacro(key_.getText().trim(), command_.getText().trim());
	    }
	});
	JPanel edit = new JPanel(new FlowLayout(FlowLayout.LEFT));
	edit.add(new JLabel("Key:"));
	edit.add(key_);
	edit.add(new JLabel("Command:"));
	edit.add(command_);
	edit.add(set);
	add(edit, BorderLayout.SOUTH);

	readValues();
    }

    /** Fills the table from the macro settings, sorted by key. */
    public void readValues()
    {
	TreeMap macros = new TreeMap();
	Properties props = Config.getSettings();
	Enumeration e = props.propertyNames();
	while (e.hasMoreElements()) {
	    String name = (String) e.nextElement();
	    if (name.startsWith(PREFIX)) {
		macros.put(name.substring(PREFIX.length()), props.getProperty(name));
	    }
	}
	model_.setRowCount(0);
	for (Object key : macros.keySet()) {
	    model_.addRow(new Object[] {key, macros.get(key)});
	}
    }

    /** Stores the command for the key in the user settings, saves them and gives the window's keys the new macros. */
    public void setMacro(String key, String command)
    {
	if (key.length() == 0) return;
	Config.setUserProperty(PREFIX + key, command);
	Config.saveUserSettings();
	if (Config.getClientControl() instanceof GameWindow)
	    ((GameWindow) Config.getClientControl()).getInputRouter().createMacroTable();
	readValues();
    }

    public KeyPane()
    {
	super();
	addUI();
    }
}
