package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Asks what the view preferences are the first time JExpress is run.
 * <hr>
 */
public
class InitialOptionsDialog extends JDialog 
implements JExpressConstants {
 //
 // Constants
 //////////////////////////////////////////////////////////////////
 
 private static final String CheckboxSpacer = "     ";
 
 //
 // Data Members
 //////////////////////////////////////////////////////////////////

 private JRadioButton wizardButton = null;
 /**
  * Each option is a pair of radio buttons in one ButtonGroup, so exactly one button of each pair
  * is selected.
  */
 private JRadioButton advancedButton = null;
 
 private JRadioButton showIcons = null;
 private JRadioButton useOnlyText = null;
 
 private JRadioButton useToolTips = null;
 private JRadioButton noToolTips = null;
 
 private JRadioButton showLaunchDialog = null;
 private JRadioButton noLaunchDialog = null;
 
 private JButton okButton = null;
 
 private Log log = new Log("preferences");

 //
 // Constructor
 //////////////////////////////////////////////////////////////////

 	/**
 	* Creates a new Preferences dialog. This dialog will set up 
	* JExpress's initial preferences.
 	*/
 	public
 	InitialOptionsDialog(
		final JFrame parent,
		final boolean showIconsOption,		// Initial option: true = show icons on buttons.
		final boolean useToolsOption,		// Initial option: true = show tool tips.
		final boolean showOnStartup			// Initial option: true = launch dialog on startup.
	) {
		// The dialog is modal, so making it visible blocks the caller until Ok closes it.
		super( UiLayoutUtilities.forceJFrameParent( parent ), true );
		
		// Add the panel.
		addPanel(showIconsOption, useToolsOption, showOnStartup);
		
		// Add an action listener to the ok button.
		addListeners();
		
		log.write("preferences dialog ready");
	}

 	//
 	// Get User Selections
 	//////////////////////////////////////////////////////////////////
    
    public
    String getUserInterface() {
		final String ui;
		
    	if (wizardButton.isSelected()) {
    		// This strips the html tags, so the result is "Wizard" or "Advanced".
    		ui = wizardButton.getText().replace("<html>","").replace("</html>","");
    	} else {
    		ui = advancedButton.getText().replace("<html>","").replace("</html>","");
    	}
    	
    	log.write("user interface: " + ui);
    	return ui;
	}

    /**
     * Returns the user's desired initial icons options.
     * @return True if the user wants JExpress to start up using icons on its buttons.
     */
    public 
    boolean
    showIconsOption() {
     // Within the pair, false means "Only text" is selected.
     return showIcons.isSelected();
    }

    /**
     * Returns the user's desired initial tool tips settings.
     * @return True if the user wants JExpress to start up showing tool tips.
     */
    public 
    boolean
    useToolipsOption() {
     // Within the pair, false means "Don't show" is selected.
     return useToolTips.isSelected();
    }
    
    /**
     * Returns the user's desired initial project ask settings.
     * @return True if the user wants JExpress to start up asking which project to use.
     */
    public 
    boolean
    showLaunchDialogOption() {
     // Within the pair, false means "Use the last project" is selected.
     return showLaunchDialog.isSelected();
    }

    //
    //  Respond to Button Clicks
    //////////////////////////////////////////////////////////////////

    /**
     * The Ok button was clicked. Close the dialog.
     */
    private
    void
    okButtonClicked() {
		exit();
    }
 
 //
 // Construction Methods
 //////////////////////////////////////////////////////////////////

 	/**
 	* Add the main panel and the buttons to this dialog.
 	*/
 	private
 	void
 	addPanel(
		final boolean iconsOn, 	// Initial option: true = show icons on buttons.
		final boolean tipsOn, 	// Initial option: true = show tool tips.
		final boolean launchAsk	// Initial option: true = launch dialog on startup.
 	) { 
 	 getContentPane().setLayout( new BorderLayout());
  	 getContentPane().add(getMainPanel(iconsOn,tipsOn,launchAsk),BorderLayout.CENTER);
  	 getContentPane().add(getButtons(),BorderLayout.SOUTH);
  
  	 setTitle("JExpress Options");
	 // pack() must come before centering, so the dialog's final size is known when it is
	 // positioned.
	 pack();
  	 UiLayoutUtilities.centerComponent(this);
 	}

 /**
  * Create the main panel that makes a form.
  */
 private
 JPanel
 getMainPanel(
  final boolean iconsOn, 	// Initial option: true = show icons on buttons.
  final boolean tipsOn, 	// Initial option: true = show tool tips.
  final boolean launchAsk	// Initial option: true = launch dialog on startup.
 ) {
 	JPanel p = new JPanel();
  
 	// Create the grid bag constraints.
 	GridBagControl c = new GridBagControl( p );
 	// Controls that end a row span two cells and take up the extra width.
 	GridBagConstraints lastRow = c.getConstraints();
 	lastRow.gridwidth = 2;
 	lastRow.weightx = 1;
 	lastRow.fill = GridBagConstraints.HORIZONTAL;
	
 	GridBagConstraints row = GridBagControl.getDefaultConstraints();
 	// Row captions are right-aligned against their controls.
 	row.anchor = GridBagConstraints.EAST;

 	JLabel wlcomeLbl = new JLabel( "Welcome to JExpress", JLabel.CENTER );
	Fonts.setFont( wlcomeLbl, Fonts.Big );
	c.addCentered( wlcomeLbl );
	
 	// Blank row above.
 	c.addVerticalSpace();
	
 	c.add(row,new JLabel("User interface: "));
 	c.endRow(lastRow,getUIBox());

 	c.add(row,new JLabel("Button style: "));
 	c.endRow(lastRow,getStyleBox(iconsOn));

	// Ask to use tool tips.
 	c.add(row,new JLabel("Tool tips: "));
 	c.endRow(lastRow,getTipsBox(tipsOn));
  
 	c.add(row,new JLabel("When JExpress starts: "));
 	c.endRow(lastRow,getLaunchBox(launchAsk));
  
 	c.addBlankRow();

 	c.addCentered(new JLabel("You can change these later from the Options menu."));
	
 	return UiLayoutUtilities.addMargin(p);
 }
 
 private
 Box
 getUIBox() {
  // Radio buttons should be in the same group to be mutually exclusive.
  ButtonGroup group = new ButtonGroup();
  Box box = Box.createHorizontalBox();
  
  // Advanced starts out selected, because Wizard starts unselected and Advanced takes the opposite
  // value.
  final boolean WizardSelected = false;
  // The html text is stripped again in getUserInterface.
  wizardButton = new JRadioButton("<html>Wizard</html>",WizardSelected);
  wizardButton.setToolTipText("Use a wizard to configure a basic installer and updater project.");
  group.add(wizardButton);
  box.add(wizardButton);
  box.add(new JLabel(CheckboxSpacer));
  advancedButton = new JRadioButton("<html>Advanced</html>", !WizardSelected);
  advancedButton.setToolTipText("Design a sophisticated installer, updater, and copy protection with the Advanced interface.");
  group.add(advancedButton);
  box.add(advancedButton);
  
  return box;
 }

 private
 Box
 getStyleBox(
  final boolean iconsOn 	// Initial option: true = show icons on buttons.
 ) {
  // Radio buttons should be in the same group to be mutually exclusive.
  ButtonGroup group = new ButtonGroup();
  Box box = Box.createHorizontalBox();
  
  // The two initial states are opposites, so exactly one button starts selected.
  useOnlyText = new JRadioButton("<html>Only text</html>",!iconsOn);
  useOnlyText.setToolTipText("Only show text on buttons in JExpress");
  group.add(useOnlyText);
  box.add(useOnlyText);
  box.add(new JLabel(CheckboxSpacer));
  showIcons = new JRadioButton("<html>Icons</html>",iconsOn);
  showIcons.setToolTipText("Show icons on buttons in JExpress");
  group.add(showIcons);
  box.add(showIcons);
  
  return box;
 }

 private
 Box
 getTipsBox(
  final boolean tipsOn 	// Initial option: true = show tool tips.
 ) {
  // Radio buttons should be in the same group to be mutually exclusive.
  ButtonGroup group = new ButtonGroup();
  Box box = Box.createHorizontalBox();
  
  useToolTips = new JRadioButton("<html>Show</html>",tipsOn);
  useToolTips.setToolTipText("Display tips whenever your mouse hoovers over a field in JExpress.");
  group.add(useToolTips);
  box.add(useToolTips);
  box.add(new JLabel(CheckboxSpacer));
  noToolTips = new JRadioButton("<html>Don't show</html>",!tipsOn);
  noToolTips.setToolTipText("Do not display any help when your mouse hoovers over fields in JExpress.");
  group.add(noToolTips);
  box.add(noToolTips);
  
  return box;
 }

 private
 Box
 getLaunchBox(
  final boolean launchAsk 	// Initial option: true = launch dialog on startup.
 ) {
 	// Radio buttons should be in the same group to be mutually exclusive.
 	ButtonGroup group = new ButtonGroup();
 	Box box = Box.createHorizontalBox();
  
 	showLaunchDialog = new JRadioButton("<html>Ask for project</html>",launchAsk);
 	showLaunchDialog.setToolTipText("Select the project to use whenever JExpress starts up.");
 	group.add(showLaunchDialog);
 	box.add(showLaunchDialog);
 	box.add(new JLabel(CheckboxSpacer));
 	noLaunchDialog = new JRadioButton("<html>Use the last project</html>",!launchAsk);
 	noLaunchDialog.setToolTipText("Whenever JExpress starts up load the last project.");
 	group.add(noLaunchDialog);
 	box.add(noLaunchDialog);
  
 	return box;
 }

 /**
  * Add the buttons panel to this component.
  */
 private
 JPanel
 getButtons() {
  ButtonsIcons buttonIcons = new ButtonsIcons();
  // The Ok button is text-only, whatever the user picks for button style.
  buttonIcons.setShowIcons(false);
  JPanel p = buttonIcons.getOkPanel("Ok", "Set the initial preferences.");

  okButton = buttonIcons.getOkButton();
  // Pressing Enter anywhere in the dialog triggers Ok.
  getRootPane().setDefaultButton(okButton);

  return p;
 }

 /**
  * Add listeners to the ok button, so that dialog will actually do something.
  */
 private
 void
 addListeners() {
  // This is the inner ActionListener class, not the AWT interface. okButton is assigned in
  // getButtons during addPanel, so this must run after addPanel.
  ActionListener actionListener = new ActionListener();
  okButton.addActionListener(actionListener);
 }

 //
 // Miscelleneous Worker Methods
 ///////////////////////////////////////////////////////////////////

 /**
  * Hide and dispose of this dialog.
  */
 private
 void
 exit() {
  setVisible(false);
  // This releases the dialog. The selected values can still be read from the getters afterwards.
  dispose();
 }

 //
 // Embedded Classes
 ///////////////////////////////////////////////////////////////////

 private
 class ActionListener
	 implements java.awt.event.ActionListener {
  public
  void
  actionPerformed(ActionEvent e) {
   // Only the Ok button is handled; other sources are ignored.
   if ( e.getSource() == okButton ) {
    okButtonClicked();
   }
  }
 }
}
