/*
 * Runs a modal dialog for editing the parent directory of the default install subdirectory on five
 * OS families. Its five text fields are working copies of five fields held by interaction.
 * initFields fills any empty interaction field with a built-in default and then copies it into the
 * dialog. OK writes trimmed values back and sets userOk, while Cancel or closing the window set
 * userOk false and write nothing back. Each Reset button restores only its own dialog field. The
 * constructor turns tooltips on globally, and exit sets them back to the saved preference.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class AdvancedDefaultDirs extends JDialog implements JExpressConstants, InstallPropertyNames
{
	private static final boolean debugging = false;

	/**
	 * Used on both sides of the bevel, so the main panel has 12 pixels outside and 12 inside its
	 * raised border.
	 */
	private static final int Margin = 12;
	/**
	 * Column count for each text field's preferred width, not a character limit.
	 */
	private static final int PreferredWidth = 35;
	private Border margin = new EmptyBorder(Margin, Margin, Margin, Margin);

	/**
	 * The bracketed token is stored and shown as literal text; this dialog does not expand it.
	 */
	private static final String DefaultWindowsParentAppDir =  "[$ProgFilesDir]";
	private static final String DefaultMacParentAppDir     =  "[$UserHomeDir]/Applications";
	private static final String DefaultLinuxParentAppDir   =  "/usr/local/bin";
	private static final String DefaultSolarisParentAppDir =  "/usr/local/bin";
	private static final String DefaultOtherParentAppDir   =	"/usr/local/bin";

	private JFrame parent;
	/**
	 * True only after OK. Callers read it through isOk once the modal dialog has returned.
	 */
	private boolean userOk;
	private Interaction interaction;
	/**
	 * Saved tooltip preference, reapplied in exit because the constructor forces tooltips on.
	 */
	private boolean useTooltips = false;

	/**
	 * Dialog-local copies. The matching interaction fields change only when OK is pressed.
	 */
	private JTextField defaultWindowsParentAppDir;
	private JTextField defaultMacParentAppDir;
	private JTextField defaultLinuxParentAppDir;
	private JTextField defaultSolarisParentAppDir;
	private JTextField defaultOtherParentAppDir;


	/**
	 * Reset buttons, one per row, dispatched by AdvancedActionListener.
	 */
	private JButton defaultWindowsParentButton;
	private JButton defaultMacParentButton;
	private JButton defaultLinuxParentButton;
	private JButton defaultSolarisParentButton;
	private JButton defaultOtherParentButton;

	private JButton okButton;
	private JButton cancelButton;
	private JButton helpButton;

	public AdvancedDefaultDirs( Container owner, Interaction interaction )
	{
		super(UiLayoutUtilities.forceJFrameParent(owner), true);
		this.interaction = interaction;
		this.useTooltips = this.interaction.defaults.getBooleanProperty("useTooltips");
		ToolTipManager.sharedInstance().setEnabled(true);

		getContentPane().setLayout( new BorderLayout() );
		// Order matters: createMainPanel creates the text fields that initFields fills, and
		// createButtons creates okButton, which both setDefaultButton and addListeners need.
		getContentPane().add(createMainPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtons(), BorderLayout.SOUTH);
		initFields();
		setTitle( "Parent of the Default Install Subdirectory" );

		pack();
		UiLayoutUtilities.centerComponent(this);
		addListeners();
	}
	/**
	 * Because the dialog is modal, this is meaningful only after setVisible(true) has returned.
	 */
	public boolean isOk()
	{
		return userOk;
	}
	/**
	 * Rows follow the same two steps. For example, an empty Linux field in interaction first
	 * becomes /usr/local/bin there, and then the dialog field copies it. Only zero-length text
	 * counts as empty, so a single space is kept. Because the default goes into interaction
	 * itself, it stays even if the user later cancels.
	 */
	public void initFields()
	{
		if (this.interaction.defaultWindowsParentAppDir.getText().length() <= 0)
			this.interaction.defaultWindowsParentAppDir.setText(DefaultWindowsParentAppDir);
		this.defaultWindowsParentAppDir.setText(this.interaction.defaultWindowsParentAppDir.getText());

		if (this.interaction.defaultMacParentAppDir.getText().length() <= 0)
			this.interaction.defaultMacParentAppDir.setText(DefaultMacParentAppDir);
		this.defaultMacParentAppDir.setText(this.interaction.defaultMacParentAppDir.getText());

		if (this.interaction.defaultLinuxParentAppDir.getText().length() <= 0)
			this.interaction.defaultLinuxParentAppDir.setText(DefaultLinuxParentAppDir);
		this.defaultLinuxParentAppDir.setText(this.interaction.defaultLinuxParentAppDir.getText());

		if (this.interaction.defaultSolarisParentAppDir.getText().length() <= 0)
			this.interaction.defaultSolarisParentAppDir.setText(DefaultSolarisParentAppDir);
		this.defaultSolarisParentAppDir.setText(this.interaction.defaultSolarisParentAppDir.getText());

		if (this.interaction.defaultOtherParentAppDir.getText().length() <= 0)
			this.interaction.defaultOtherParentAppDir.setText(DefaultOtherParentAppDir);
		this.defaultOtherParentAppDir.setText(this.interaction.defaultOtherParentAppDir.getText());

	}
	private JPanel createMainPanel()
	{
		ButtonsIcons buttonsIcons = new ButtonsIcons();
		buttonsIcons.setShowIcons(this.interaction.showIcons());

		// Shared constraints that end every row with its Reset button.
		GridBagConstraints ButtonConstraints = GridBagControl.getButtonConstraints();

		JPanel mainPanel = new JPanel();

		Border bevel = new BevelBorder(BevelBorder.RAISED);
		Border compound = new CompoundBorder(margin, bevel);
		// Nesting gives, from outside in: margin, raised bevel, margin.
		mainPanel.setBorder( new CompoundBorder(compound, margin) );
		GridBagControl control = new GridBagControl(mainPanel);

		// One constraints object is reused for all five fields: each spans two columns and takes
		// the extra width through weightx 1.0.
		GridBagConstraints cons = control.getConstraints();
		cons.gridwidth = 2;
		cons.weightx = 1.0D;
		cons.fill = GridBagConstraints.HORIZONTAL;

		GridBagConstraints defaultConstraints = GridBagControl.getDefaultConstraints();
		// Right-aligns the OS labels so they sit against their fields.
		defaultConstraints.anchor = GridBagConstraints.EAST;

		control.addCentered(new JLabel("You probably don't need to change these fields. The 'Default"));
		control.addCentered(new JLabel("install subdirectory' will be under the parent directory."));
		control.addVerticalSpace();

		//////////////////// windows
		control.add(defaultConstraints, new JLabel("Windows: "));

		this.defaultWindowsParentAppDir = new JTextField(PreferredWidth);
		// This initial text is overwritten by initFields, which the constructor calls right after
		// this panel is built.
		this.defaultWindowsParentAppDir.setText(DefaultWindowsParentAppDir);
		final String  WindowsParentAppDirPopup = "Default parent directory on Windows, e.g";
		this.defaultWindowsParentAppDir.setToolTipText(WindowsParentAppDirPopup);
		control.add(cons, this.defaultWindowsParentAppDir);
		this.defaultWindowsParentButton = buttonsIcons.getIconTextButton("Reset", "reset-valbeza.png");
		control.endRow(ButtonConstraints, this.defaultWindowsParentButton);

		control.addBlankRow();
		//////////////////// mac
		control.add(defaultConstraints, new JLabel("Mac OS X: "));

		this.defaultMacParentAppDir = new JTextField(PreferredWidth);
		this.defaultMacParentAppDir.setText(DefaultMacParentAppDir);
		final String  MacDarwinParentAppDirPopup = "Default parent directory on Mac OS X.";
		this.defaultMacParentAppDir.setToolTipText(MacDarwinParentAppDirPopup);
		control.add(cons, this.defaultMacParentAppDir);
		this.defaultMacParentButton = buttonsIcons.getIconTextButton("Reset", "reset-valbeza.png");
		control.endRow(ButtonConstraints, this.defaultMacParentButton);

		control.addBlankRow();
		//////////////////// linux
		control.add(defaultConstraints, new JLabel("Linux: "));

		this.defaultLinuxParentAppDir = new JTextField(PreferredWidth);
		this.defaultLinuxParentAppDir.setText(DefaultLinuxParentAppDir);
		final String  LinuxParentAppDirPopup = "Default parent directory on Linux.";
		this.defaultLinuxParentAppDir.setToolTipText(LinuxParentAppDirPopup);
		control.add(cons, this.defaultLinuxParentAppDir);
		this.defaultLinuxParentButton = buttonsIcons.getIconTextButton("Reset", "reset-valbeza.png");
		control.endRow(ButtonConstraints, this.defaultLinuxParentButton);

		control.addBlankRow();
		//////////////////// solaris
		control.add(defaultConstraints, new JLabel("Solaris: "));

		this.defaultSolarisParentAppDir = new JTextField(PreferredWidth);
		this.defaultSolarisParentAppDir.setText(DefaultSolarisParentAppDir);
		final String  SolarisParentAppDirPopup = "Default parent directory on Solaris.";
		this.defaultSolarisParentAppDir.setToolTipText(SolarisParentAppDirPopup);
		control.add(cons, this.defaultSolarisParentAppDir);
		this.defaultSolarisParentButton = buttonsIcons.getIconTextButton("Reset", "reset-valbeza.png");
		control.endRow(ButtonConstraints, this.defaultSolarisParentButton);

		control.addBlankRow();
		//////////////////// other
		control.add(defaultConstraints, new JLabel("Other: "));

		this.defaultOtherParentAppDir = new JTextField(PreferredWidth);
		this.defaultOtherParentAppDir.setText(DefaultOtherParentAppDir);
		final String  OtherOsParentAppDirPopup = "Default parent directory on all other OSes.";
		this.defaultOtherParentAppDir.setToolTipText(OtherOsParentAppDirPopup);
		control.add(cons, this.defaultOtherParentAppDir);
		this.defaultOtherParentButton = buttonsIcons.getIconTextButton("Reset", "reset-valbeza.png");
		control.endRow(ButtonConstraints, this.defaultOtherParentButton);

		return mainPanel;
	}
	private JPanel createButtons()
	{
		boolean showIcons = this.interaction.showIcons();
		ButtonsIcons buttonsIcons = new ButtonsIcons();
		buttonsIcons.setShowIcons(showIcons);

		JPanel buttons = buttonsIcons.getOkCancelHelpPanel(
															"Ok", null,
															"Cancel", null,
															"Help", null);
		// The button getters are called after getOkCancelHelpPanel, which builds the panel these
		// buttons belong to.
		this.okButton = buttonsIcons.getOkButton();

		this.cancelButton = buttonsIcons.getCancelButton();

		this.helpButton = buttonsIcons.getHelpButton();

		// make the OK button default so could hit enter to activate
		getRootPane().setDefaultButton(this.okButton);
		return buttons;
	}
	/**
	 * A single listener serves all eight buttons and tells them apart by event source, so each new
	 * button must be registered here and also given a branch in AdvancedActionListener.
	 */
	private void addListeners()
	{
		AdvancedWindowAdapter windowAdapter = new AdvancedWindowAdapter();
		addWindowListener(windowAdapter);
		AdvancedActionListener actionListener = new AdvancedActionListener();
		this.okButton.addActionListener( actionListener );
		this.cancelButton.addActionListener( actionListener );
		this.helpButton.addActionListener( actionListener );
		this.defaultWindowsParentButton.addActionListener(actionListener);
		this.defaultMacParentButton.addActionListener(actionListener);
		this.defaultLinuxParentButton.addActionListener(actionListener);
		this.defaultSolarisParentButton.addActionListener(actionListener);
		this.defaultOtherParentButton.addActionListener(actionListener);
	}
	private void okButtonClicked()
	{
		boolean userOkOk = true;

		if (userOkOk)
		{
			this.userOk = true;

			// Trimming is applied on the way back: " /opt " is saved as "/opt". A field left blank
			// is saved empty and becomes the default again the next time initFields runs.
			this.interaction.defaultWindowsParentAppDir.setText(this.defaultWindowsParentAppDir.getText().trim());
			this.interaction.defaultMacParentAppDir.setText(this.defaultMacParentAppDir.getText().trim());
			this.interaction.defaultLinuxParentAppDir.setText(this.defaultLinuxParentAppDir.getText().trim());
			this.interaction.defaultSolarisParentAppDir.setText(this.defaultSolarisParentAppDir.getText().trim());
			this.interaction.defaultOtherParentAppDir.setText(this.defaultOtherParentAppDir.getText().trim());
			// userOk is set before exit, so the caller sees true once the modal call returns.
			exit();
		}
		else
		{
			debug("error");
			String msg = "Directories missing info.";
			Popup.noteError(msg);
		}
	}
	private void cancelButtonClicked()
	{
		// Nothing is written to interaction, apart from any defaults initFields already placed
		// there.
		this.userOk = false;
		debug("userOk: " + this.userOk);
		exit();
	}
	private void helpButtonClicked()
	{
		this.interaction.showAdvancedDefaultDirsUrl(this);
	}
	/**
	 * Closing from the title bar is handled the same way as Cancel.
	 */
	private void closeWindow()
	{
		this.userOk = false;
		exit();
	}
	/**
	 * Every close path passes through here, which guarantees the global tooltip setting is
	 * restored before the dialog is disposed.
	 */
	private void exit()
	{
		debug("exiting");
		ToolTipManager.sharedInstance().setEnabled(this.useTooltips);
		setVisible( false );
		dispose();
	}
	void debug( String msg )
	{
	}
	private class AdvancedActionListener implements ActionListener
	{
		@Override
		public void actionPerformed( ActionEvent event )
		{
			Object source = event.getSource();
			// The Reset branches change only the dialog field, and interaction keeps its value
			// unless OK follows.
			if		(source == AdvancedDefaultDirs.this.okButton)
				okButtonClicked();
			else if (source == AdvancedDefaultDirs.this.cancelButton)
				cancelButtonClicked();
			else if (source == AdvancedDefaultDirs.this.helpButton)
				helpButtonClicked();
			else if (source == AdvancedDefaultDirs.this.defaultWindowsParentButton)
				AdvancedDefaultDirs.this.defaultWindowsParentAppDir.setText(DefaultWindowsParentAppDir);
			else if (source == AdvancedDefaultDirs.this.defaultMacParentButton)
				AdvancedDefaultDirs.this.defaultMacParentAppDir.setText(DefaultMacParentAppDir);
			else if (source == AdvancedDefaultDirs.this.defaultLinuxParentButton)
				AdvancedDefaultDirs.this.defaultLinuxParentAppDir.setText(DefaultLinuxParentAppDir);
			else if (source == AdvancedDefaultDirs.this.defaultSolarisParentButton)
				AdvancedDefaultDirs.this.defaultSolarisParentAppDir.setText(DefaultSolarisParentAppDir);
			else if (source == AdvancedDefaultDirs.this.defaultOtherParentButton)
				AdvancedDefaultDirs.this.defaultOtherParentAppDir.setText(DefaultOtherParentAppDir);
		}
	}
	private class AdvancedWindowAdapter extends WindowAdapter
	{
		@Override
		public void windowClosing( WindowEvent event )
		{
			Object source = event.getSource();
			// Only closing events from this dialog itself trigger the cancel-style close.
			if (source == AdvancedDefaultDirs.this)
				closeWindow();
		}
	}
}
