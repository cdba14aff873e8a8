package wyvern.client.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import wyvern.client.GameWindow;
import wyvern.client.core.Config;

/**
 * The main settings dialog, holds a tabbedpane with different settings options:
 * General, Sound, Keyboard, Fonts.
 * This class exposes an interface method, showSettingsDialog.
 */
public class Settings extends EscapeDialog {

    static Settings instance_ = null;

    GameWindow parent_;
    /////////////////////////////////////
    // Methods

    /**
     * Show the settings dialog, creating it on first use.
     */
    public static void showSettingsDialog(GameWindow parent)
    {
	// Only the first call's parent is used. Later calls show the same dialog, still on whichever
	// tab was last selected.
	if (instance_ == null) {
	    instance_ = new Settings(parent);
	}
	instance_.setVisible(true);
    }



    public void addUI() {
	Container root = getContentPane();
	root.setLayout(new BorderLayout());

	JTabbedPane tabbedPane= new JTabbedPane();
	root.add(tabbedPane, BorderLayout.CENTER);
	// Panels to make
	JComponent general = makeGeneralOptions();
	tabbedPane.addTab("General", null, general, "General Options");
	// General is the tab shown on first display.
	tabbedPane.setSelectedIndex(0);

	Component sound = makeSoundOptions();
	tabbedPane.addTab("Sound", null, sound, "Sound and Music Options");

	Component kbd = makeKeyboardPanel();
	tabbedPane.addTab("Keyboard", null, kbd, "Keyboard Macros");

	Component fonts = makeFontSettings();
	tabbedPane.addTab("Fonts", null, fonts, "Font Settings");

	// Add buttons bar
	root.add(makeButtonBar(), BorderLayout.SOUTH);
    }

    /*
     * Create and return the sound options panel.
     */
    public Component makeSoundOptions() {
	return new SoundPane();
    }

    public Component makeKeyboardPanel() {
	return new KeyPane();
    }

    public Component makeFontSettings() {
	return new FontPane();
    }

    public JComponent makeGeneralOptions() {
	return new OptionPane(parent_);
    }

    /**
     * Make a pane to house the button bar
     */
    public Component makeButtonBar()
    {
	SettingsRouter router = new SettingsRouter(); // listener

	JPanel buttons = new JPanel(new BorderLayout());

	JButton ok = new JButton("Close");
	ok.setForeground(Color.black);
	ok.setActionCommand("ok");
	ok.addActionListener(router);
	buttons.add(ok, BorderLayout.WEST);

	// The cancel button is set up but not shown
	JButton cancel = new JButton("Cancel");
	cancel.setForeground(Color.black);
	cancel.setActionCommand("cancel");
	cancel.addActionListener(router);

	// perform flow wrapper
	JPanel outer = new JPanel(new FlowLayout());
	outer.add(buttons);
	return outer;
    }


    public void closeDialog() {
	setVisible(false);
    }

    /*
     * Constructor, called by a static method.
     */
    private Settings(GameWindow parent)
    {
	// last param: modal
	super(parent, "Application Settings", false);
	// parent_ must be set before addUI, because makeGeneralOptions passes it to OptionPane.
	parent_ = parent;
	addUI();

	// pack gives the dialog its preferred size. Without it, getSize below would be 0x0 and the
	// dialog's corner would sit at the parent's center.
	pack();

	// center dialog on parent's center
	Dimension d = getSize();
	Rectangle r = parent.getBounds();
	// Example: a parent at (100, 50) sized 800x600 and a dialog of 300x200 give x = 100+400-150 =
	// 350 and y = 50+300-100 = 250.
	int x = r.x + (r.width/2) - (d.width/2);
	int y = r.y + (r.height/2) - (d.height/2);
	setLocation(x, y);
    }


    class SettingsRouter implements ActionListener {
	public void actionPerformed(ActionEvent event) {
	    // "ok" saves user settings before closing. "cancel" closes without saving, but OptionPane
	    // has already saved each toggle as it happened.
	    String action = event.getActionCommand();

	    // Decide what to do
	    if (action.equals("cancel")) {
		setVisible(false);
		dispose();
	    } else if (action.equals("ok")) {
		// save the settings to a file
		Config.saveUserSettings();
		// close the dialog
		setVisible(false);
		dispose();
	    } else {
		// Any other command is only logged, and the dialog stays open.
		System.out.println("Unknown Settings action: " + action);
	    }
	}
    }


}
