package com.valbeza.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 
 * PopupDialog is the base for modal dialogs that show an optional
 * icon, an optional header and lines of notes.
 * 
 */
abstract class PopupDialog extends JDialog {

   private String title;
   private String header;
   private List note;
   private String iconName;


   /**
    * Set the title. The title goes into the window bar when
    * the panel is created.
    *
    * @param title the title for the dialog box.
    */
   public void setTitle(String title) {
      // Overrides JDialog.setTitle so that it only stores the title. The title reaches the window
      // bar when getPanel runs, and only if it is non-empty.
      this.title = title;
   }


   /**
    * Set the header for this dialog box. This is the first
    * message, in large text at the top of the box. A header
    * is optional, and may be left out.
    * 
    * @param header the header message.
    */
   public void setHeader(String header) {
      this.header = header;
   }
      
   
   /**
    * Set the note lines to display in this dialog.
    * 
    * @param note the note messages.
    */
   public void setNote(List note) {
      this.note = note;
   }
   
   
   /**
    * Set the name for the icon image to use for this dialog.
    * 
    * @param iconName the name of the icon image.
    */
   public void setIconName(String iconName) {
      this.iconName = iconName;
   }


   /**
    * Create a panel with the icon, the header and note text,
    * and the button box below them.
    * 
    * @param buttonBox JPanel with a button box, i.e. OK and Cancel buttons.
    */
   protected JPanel getPanel(JPanel buttonBox) {

      JPanel panel = new JPanel();
      panel.setLayout(new BorderLayout());

      // set up the main dialog panel
      panel.setBorder(UiLayoutUtilities.getMarginBorder(15));

      GridBagControl c = new GridBagControl(panel);

      // add the dialog's icon to the panel
      if ((iconName != null)
          && (iconName.length() > 0)) {
         ButtonsIcons buttonsIcons = new ButtonsIcons();
         Icon icon = buttonsIcons.getIcon(iconName);
         JLabel iconLabel = new JLabel(icon);
         c.add(GridBagControl.getLabelConstraints(), iconLabel);

         // The spacer label keeps a gap between the icon and the text.
         JLabel spacer = new JLabel("   ");
         c.add(spacer);
      }
      
      // add the header and note text
      c.endRow(getTextPanel());

      // A null buttonBox gives a dialog with no buttons and no blank row under the text.
      if (buttonBox != null) {
         // add a blank spot vertically
         c.addBlankRow();
         
         // center the button box in the pane
         c.addCentered(buttonBox);
      }

      // A null or empty title leaves the dialog's existing title unchanged.
      if ((title != null)
         && (title.length() > 0)) {
         super.setTitle(title);
      }
      
      return panel;
   }  // getPanel


   /**
    * Close this dialog box.
    */
   protected void exit() {

      // hide the dialog,
      // then get rid of the dialog window
      setVisible(false);
      dispose();
   }


   /**
    * Get the header and note panel.
    */
   private final JPanel getTextPanel() {

      JPanel panel = new JPanel();
      GridBagControl c = new GridBagControl(panel);

      // add the header
      if ((header != null)
          && (header.length() > 0)) {
         c.endRow(GridBagControl.getTextConstraints(), 
                getHeaderPane());  
      }

      if ((note != null)
          && (note.size() > 0)) {
         String line;
         Iterator i = note.iterator();
         while (i.hasNext()) {
            // add an empty row before each note line.
            c.endRow(new JLabel(" "));
            // A blank row is added before every note line, including null or empty lines. Their
            // text is skipped, so they still show as vertical gaps.
            line = (String) i.next();
            if ((line != null)
                && (line.length() > 0)) {
               // indent each line
               if ((header != null)
                   && (header.length() > 0)) {
                  // Note lines are indented only when there is a header, which sets them apart
                  // from it.
                  c.add(new JLabel("        "));
               }
               c.endRow(GridBagControl.getTextConstraints(),
                      new JWordWrapLabel(line));
            }
         }
      }

      return panel;
   }  // getTextPanel


   /**
    * Get a word wrap JLabel panel for the header.
    */
   private final JScrollPane getHeaderPane() {

      return new JWordWrapLabel(header,
                                Fonts.Big);
   }


   private final void initFields() {
      title = null;
      header = null;
      note = null;
      iconName = null;
   }
   
   
   /**
    * Create a modal dialog box.
    * 
    * @param frame the owner of the dialog.
    */
   public PopupDialog(Frame frame) {
      // Passing true makes the dialog modal, so showing it blocks input to the owner.
      super(frame, true);
      initFields();
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
   }


   /**
    * Create a modal dialog box.
    */
   public PopupDialog(Dialog dialog) {
      super(dialog, true);
      initFields();
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
   }


   /**
    * Create a modal dialog box.
    */
   public PopupDialog() {
      super();  
      initFields();
      // The no-owner constructor takes no modal argument, so modality is set here instead.
      setModal(true);
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
   }

}  // class PopupDialog
