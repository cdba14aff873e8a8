/*
 * Shows several lines of text as a stack of JLabels, one per line, in a one-column GridLayout
 * sized to the line count. For example, three strings give GridLayout(3, 1) with three labels. All
 * labels share one alignment, which defaults to right.
 */
package com.valbeza.ui;

import com.valbeza.util.StringArray;

import java.awt.GridLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class JMultiLineLabel extends JPanel {

   public void setText(List text) {
      setNewText(text);
   }

   /**
    * The List is converted to an array through StringArray. Old labels are removed before new ones
    * are added, and the panel is redrawn afterwards; the array constructors do neither.
    */
   private final void setNewText(List text) {
      StringArray lines = new StringArray();
      lines.setList( text );
      String[] asArray = lines.getStrings();
	   removeAll();
      setLines(asArray);
      UiLayoutUtilities.redraw(this);
   } // end setNewText

   private final void setLines(String[] text) {
      setLayout( new GridLayout(text.length, 1) ); // create a row for each line
      for(int i=0; i < text.length; i++) {
         // add space after so when we right justify it looks better
         add( new JLabel(text[i]+' ', alignment) );
      }
   }

   //----------------------------------------------------------------
   // private stuff
   //----------------------------------------------------------------

   int alignment;

   public JMultiLineLabel(String[] text) {
      this(text, SwingConstants.RIGHT);
   }

   public JMultiLineLabel(String[] text, int alignment) {
	   this.alignment = alignment;
      setLines(text);
   }

   public JMultiLineLabel(List text) {
      this(text, SwingConstants.RIGHT);
   }

   public JMultiLineLabel(List text, int alignment) {
	   this.alignment = alignment;
      setNewText(text);
   }

}
