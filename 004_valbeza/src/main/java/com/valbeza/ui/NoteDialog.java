package com.valbeza.ui;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * 
 * NoteDialog displays a note with an OK button that closes it.
 * 
 */
public class NoteDialog extends PopupDialog {

   private static final String InfoIcon = "info-valbeza.png";
   private static final String ErrorIcon = "error-valbeza.png";
   
   private String okLabel;

   private JButton okButton;

   private Color textColor;
   private Color backgroundColor;
   
   
   /**
    * Must be called before createPanel, because the label is read only when the buttons panel is
    * built. The default is "OK".
    */
   public void setOkLabel(String okLabel) {
      this.okLabel = okLabel;
   }


   /**
    * Colors for the dialog's text and background; a null color keeps the look and feel's. Must be
    * called before createPanel.
    */
   public void setColors(Color textColor, Color backgroundColor) {
      this.textColor = textColor;
      this.backgroundColor = backgroundColor;
   }


   /**
    * Create the individual panels in this dialog.
    */
   public void createPanel() {
 
      // create all the panels
      JPanel msgPanel = getPanel(getButtonsPanel());

      // okButton is assigned by getButtonsPanel, which runs as the argument to getPanel, so this
      // line must follow that call.
      getRootPane().setDefaultButton(okButton);

      // give the OK button the focus
      UiLayoutUtilities.setFocus(okButton);

      // create a listener to act on the buttons
      createButtonListeners();

      // add the main panel to this dialog
      getContentPane().add(msgPanel);
      UiLayoutUtilities.setColors(this, textColor, backgroundColor);
      
      // pack runs before centering so that the dialog's final size is used to place it.
      pack();
      UiLayoutUtilities.centerOnScreen(this);
      
   }  // createPanel


   /**
    * Create the panel with the ok buttons
    */
   private final JPanel getButtonsPanel() {

      ButtonsIcons buttonsIcons = new ButtonsIcons();
      JPanel buttonBox =
         buttonsIcons.getOkPanel(okLabel,
                                 null);

      // get buttons with their icons
      okButton = buttonsIcons.getOkButton();

      // name the button
      okButton.setName("OkButton");

      return buttonBox;
   }


   /**
    * Create listeners for the button actions
    */
   private final void createButtonListeners() {

      // create a listener to act on the buttons
      ButtonListener buttonListener = new ButtonListener();

      // tell the button to use the listener when clicked
      okButton.addActionListener(buttonListener);
   }


   private final void initFields() {
      okLabel = "OK";
      okButton = null;
   }


   /**
    * Create a note dialog box that brings the note to the
    * foreground.
    * 
    * @param frame the owner of the dialog.
    */
   public NoteDialog(Frame frame) {
      super(frame);
      initFields();
   }


   /**
    * Create a note dialog box that brings the note to the
    * foreground.
    */
   public NoteDialog(Dialog dialog) {
      super(dialog);
      initFields();
   }


   /**
    * Create a note dialog box that brings the note to the
    * foreground.
    */
   public NoteDialog() {
      super();
      initFields();
   }



   /**
    * Handle the button actions for this dialog.
    */
   private class ButtonListener implements ActionListener {

      /**
       * Handle all the button actions.
       * 
       * @param ae the action event (i.e. button click).
       */
      public void actionPerformed(ActionEvent ae) {

         if (ae.getSource() == okButton) {
            // Hides and then disposes the dialog through PopupDialog.exit.
            exit();

         }
      }
   }

}
