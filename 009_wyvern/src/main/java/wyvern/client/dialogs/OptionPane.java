package wyvern.client.dialogs;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import wyvern.client.GameWindow;
import wyvern.client.core.Config;
import wyvern.client.util.SimplePubSub;

/**
 * This class lays out the option checkboxes.
 * You must edit this file to add new toggle options.
 *
 */
public class OptionPane extends JPanel
{
    //*****
    // Property keys
    static public final String KEY1 = "auto.connect";
    /**
     * These keys are the Config property names that readValues and writeValue use. Renaming one
     * moves the setting to a new name, and the old stored value is no longer read.
     */
    static public final String KEY2 = "command.buttons";
    static public final String KEY3 = "terrain.borders";
    static public final String KEY4 = "command.echo";
    static public final String KEY5 = "save.password";
    static public final String KEY6 = "autoraise.chat";
    static public final String KEY7 = "audio";

    static public final String category = "general";

    //*****
    // Data members
    GameWindow parent_;

    JCheckBox connect_;
    JCheckBox command_;
    JCheckBox terrain_;
    JCheckBox output_;
    JCheckBox password_;
    JCheckBox chatOnTop_;
    JCheckBox audio_;

    //*****
    // Methods

    public void addUI()
    {
	setLayout(new BorderLayout());
	JPanel generalpanel = new JPanel();
	generalpanel.setLayout(new BoxLayout(generalpanel, BoxLayout.Y_AXIS));


	// Add border
	Border b1 = BorderFactory.createEtchedBorder();
	generalpanel.setBorder(
	   BorderFactory.createTitledBorder(b1, "General Options",
					     TitledBorder.CENTER,
					     TitledBorder.TOP));


	// Adding options groups
	connect_ = new JCheckBox("Display connect dialog on startup");
	command_ = new JCheckBox("Show command buttons");
	terrain_ = new JCheckBox("Draw terrain borders");
	output_  = new JCheckBox("Echo your commands to output window");
	password_= new JCheckBox("Remember your name and password");
	chatOnTop_= new JCheckBox("Keep chat window on top");
	audio_   = new JCheckBox("Play sound and music");

	// Each mnemonic letter is different and occurs in its own label. Swing matches it regardless
	// of case, so 'E' underlines the E of "Echo".
	connect_.setMnemonic('s');
	command_.setMnemonic('c');
	terrain_.setMnemonic('t');
	output_ .setMnemonic('E');
	password_.setMnemonic('p');
	chatOnTop_.setMnemonic('w');
	audio_.setMnemonic('m');

	// Options. You'll want to add new ones below.
	generalpanel.add(connect_);
	generalpanel.add(command_);
	generalpanel.add(terrain_);
	generalpanel.add(output_);
	generalpanel.add(password_);
	generalpanel.add(chatOnTop_);
	generalpanel.add(audio_);

	add(generalpanel, BorderLayout.CENTER);

	// Set-up action listeners    
	//  Assign keys to actions, add listeners
	connect_.setActionCommand(KEY1);
	command_.setActionCommand(KEY2);
	terrain_.setActionCommand(KEY3);
	output_.setActionCommand(KEY4);
	password_.setActionCommand(KEY5);
	chatOnTop_.setActionCommand(KEY6);
	audio_.setActionCommand(KEY7);

	// Set one action listener for most of these
	ActionListener ear = new ActionListener() {
	    public final void actionPerformed(ActionEvent e) {
		// get the string corresponding to a given box
		writeValue((JCheckBox)e.getSource(), e.getActionCommand());
	    }
	};

	// Keep this list in sync with the set of variables above
	connect_.addActionListener(ear);
	// audio_ is not given this listener. Its own listener below saves it without going through
	// writeValue.
	command_.addActionListener(ear);
	terrain_.addActionListener(ear);
	output_.addActionListener(ear);
	password_.addActionListener(ear);
	chatOnTop_.addActionListener(ear);

	// Set an action listener for the audio toggle
	audio_.addActionListener(new ActionListener() {
	    // Saves only KEY7, then publishes the new state as "true" or "false" under
	    // "settings.audio".
	    public final void actionPerformed(ActionEvent e) {
		boolean is_on = audio_.isSelected();
		Config.setBooleanUserProperty(KEY7, is_on);
		Config.saveUserSettings();
		String value = (is_on? "true" : "false");
		SimplePubSub.publishBody("settings.audio", value);
	    }
	});

	// setSelected does not fire ActionEvents, so loading values here never calls writeValue or the
	// audio listener.
	readValues();
    }

    /**
     * Set the values of the UI objects from config.
     */
    public void readValues()
    {
	// set up the UI flags
	boolean connect = Config.getBooleanProperty(KEY1);
	connect_.setSelected(connect);


	boolean command = Config.getBooleanProperty(KEY2);
	command_.setSelected(command);

	boolean terrain = Config.getBooleanProperty(KEY3);
	terrain_.setSelected(terrain);

	boolean output = Config.getBooleanProperty(KEY4);
	output_.setSelected(output);

	boolean password = Config.getBooleanProperty(KEY5);
	password_.setSelected(password);

	boolean autoraise = Config.getBooleanProperty(KEY6);
	chatOnTop_.setSelected(autoraise);

	boolean audio = Config.getBooleanProperty(KEY7);
	audio_.setSelected(audio);
    }


    /**
     * Configure the options based on the actions. Store config in Config.
     */
    public void writeValue(JCheckBox box, String val)
    {
	// Every option is written, not only the one that changed
	Config.setBooleanUserProperty(KEY1, connect_.isSelected());
	// The box and val arguments are not used; the state of all seven boxes is read instead.
	Config.setBooleanUserProperty(KEY2, command_.isSelected());
	Config.setBooleanUserProperty(KEY3, terrain_.isSelected());
	Config.setBooleanUserProperty(KEY4, output_.isSelected());

	boolean pass = password_.isSelected();
	Config.setBooleanUserProperty(KEY5, pass);
	// While this box is off, every click on any box except audio clears the stored name, password
	// and connect fields again.
	if (!pass) {
	    // clear password and username
	    parent_.clearConnectUI();
	    Config.setUserProperty("user", "");
	    Config.setUserProperty("password", "");
	}

	Config.setBooleanUserProperty(KEY6, chatOnTop_.isSelected());

	Config.setBooleanUserProperty(KEY7, audio_.isSelected());

	Config.saveUserSettings();
    }


    public OptionPane(GameWindow parent)
    {
	super();
	addUI();
	// parent_ is assigned after addUI. Only writeValue reads it, and that runs from a click after
	// construction.
	parent_ = parent;
    }

}
