package com.valbeza.ui;

import com.valbeza.io.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

/**
 *
 * Marquee displays a window with an optional background image,
 * lines of text, optional bottom text and an optional Close button.
 *
 */
public class Marquee extends JWindow {

   /**
    * Shared by every Marquee and created on first use, so the debugging flag of whichever instance
    * logs first decides whether logging is switched on.
    */
   private static Log log = null;

   // Object fields
   private String fontName;
   private int fontSize;

   private String backgroundFilename;
   private Color backgroundColor;
   private Color textColor;
   /**
    * Elements are cast to String when they are measured and drawn, so any other element type
    * throws ClassCastException.
    */
   private List text;  // list of strings to display

   private int topMargin;
   private int bottomMargin;
   private int leftMargin;
   private int rightMargin;

   private String bottomText;

   private JButton closeButton;
   private String closeLabel;
   private String closeTip;
   private boolean setDefaultButton;
   /**
    * Counts the children of marqueePanel. The button panel is always added last, so marqueeIndex -
    * 1 is its position when updatePanel removes it.
    */
   private int marqueeIndex;

   // panels
   private JPanel marqueePanel;
   private MainTextPanel mainPanel;
   private JPanel buttonPanel;

   private boolean debugging;  // if a debugging mode is set to log a message.


   /**
    * Show the marquee window.
    */
   public void showWindow() {
      logMessage("showing marquee");
      // Builds a fresh content pane each time, so setters called earlier take effect. pack then
      // sizes the window from the preferred sizes, including the background image.
      setContentPane(getPanel());
      pack();
      setVisible(true);
   }


   /**
    * Get the panel with a marquee.
    *
    * @return a JPanel with the marquee panel.
    */
   public JPanel getPanel() {

      // Reset because marqueePanel is replaced by a new, empty panel here.
      marqueeIndex = 0;
      marqueePanel = new JPanel(new BorderLayout());
      setComponentBackground(marqueePanel);

      mainPanel = new MainTextPanel();
      marqueePanel.add(mainPanel, BorderLayout.CENTER);
      marqueeIndex++;

      buttonPanel = getButtonPanel();
      if (buttonPanel != null) {
         marqueePanel.add(buttonPanel, BorderLayout.SOUTH);
         marqueeIndex++;
      }
      logMessage("got marquee");

      return marqueePanel;
   }  // getPanel


   /**
    * Update the buttons to change the background and enablement.
    *
    * @return a JPanel with the marquee panel.
    */
   public JPanel updatePanel() {

      // Reads the current field values into the existing panels instead of building new ones.
      // Setters called after getPanel only show after this call.
      setComponentBackground(marqueePanel);

      mainPanel.setup();

      JPanel newButtonPanel = getButtonPanel();
      // remove the old button panel first
      if (buttonPanel != null) {
         // Must run before the new panel is added, otherwise the old button panel would no longer
         // be the last child.
         marqueePanel.remove(marqueeIndex - 1);
         marqueeIndex--;
         buttonPanel = null;
      }

      // then add the new one
      if (newButtonPanel != null) {
         buttonPanel = newButtonPanel; 
         marqueePanel.add(buttonPanel, BorderLayout.SOUTH);  
         marqueeIndex++;
      }
      logMessage("updated marquee");

      return marqueePanel;
   }  // updatePanel


   /**
    * Dispose of the marquee.
    */
   public void exit() {
      dispose();
   }


   /**
    * Get the Close button.
    *
    * @return  The close button. If the close label isn't set then this
    * will return null.
    *
    */
   public JButton getCloseButton() {
      return closeButton;
   }


   /**
    * Set the image file for the background of the marquee.
    */
   public void setBackgroundFilename(String backgroundFilename) {
      this.backgroundFilename = backgroundFilename;
      logMessage("setBackgroundFilename: " + this.backgroundFilename);
   }


   /**
    * Set the background color for the panels in the marquee.
    * If it isn't set, the default color is left alone.
    */
   public void setBackgroundColor(Color backgroundColor) {
      this.backgroundColor = backgroundColor;
      logMessage("setBackgroundColor: " + this.backgroundColor);
   }


   /**
    * Set the lines of text drawn in the marquee.
    *
    * @param text  the text to display in the marquee.
    */
   public void setText(List text) {
      // The list itself is kept, not copied, so later changes to it show on the next paint. Null
      // or empty means no main text.
      this.text = text;
      int l = 0; if (this.text != null) l = this.text.size();
      logMessage("set text size: " + l);
   }


   /**
    * Set the color for the text drawn in the marquee.
    *
    * @param textColor  the text color to use in the marquee.
    */
   public void setTextColor(Color textColor) {
      this.textColor = textColor;
      logMessage("setTextColor: " + this.textColor);
   }


   /**
    * Set the font name for the text drawn in the marquee.
    */
   public void setFontName(String fontName) {
      this.fontName = fontName;
      logMessage("setFontName: " + this.fontName);
   }


   /**
    * Set the font size for the text drawn in the marquee.
    */
   public void setFontSize(int fontSize) {
      this.fontSize = fontSize;
      logMessage("setFontSize: " + this.fontSize);
   }


   /**
    * Set the text at the bottom of the panel.
    */
   public void setBottomText(String bottomText) {
      this.bottomText = bottomText;
      logMessage("setBottomText: " + this.bottomText);
   }


   /**
    * Set the number of pixels at the top of the marquee to skip.
    */
   public void setTopMargin(int topMargin) {
      this.topMargin = topMargin;
      logMessage("setTopMargin: " + this.topMargin);
   }


   /**
    * Set the number of pixels at the bottom of the marquee to skip.
    */
   public void setBottomMargin(int bottomMargin) {
      this.bottomMargin = bottomMargin;
      logMessage("setBottomMargin: " + this.bottomMargin);
   }


   /**
    * Set the number of pixels at the left of the marquee to skip.
    */
   public void setLeftMargin(int leftMargin) {
      this.leftMargin = leftMargin;
      logMessage("setLeftMargin: " + this.leftMargin);
   }


   /**
    * Set the number of pixels at the right of the marquee to skip.
    */
   public void setRightMargin(int rightMargin) {
      this.rightMargin = rightMargin;
      logMessage("setRightMargin: " + this.rightMargin);
   }


   /**
    * Set the close button's label.
    *
    * @param  closeLabel  The label for the Close button.
    */
   public void setCloseLabel(String closeLabel) {
      this.closeLabel = closeLabel;
      logMessage("setCloseLabel: " + this.closeLabel);
   }


   /**
    * Set the close button's tool tip text.
    *
    * @param  closeTip  The tool tip text for the Close button.
    */
   public void setCloseTip(String closeTip) {
      this.closeTip = closeTip;
      logMessage("setCloseTip: " + this.closeTip);
   }


   /**
    * Set the Close button to be the default in case a keyboard
    * user presses the Enter key.
    *
    * @param  setDefaultButton  true to make the close button default.
    */
   public void setDefaultButton(boolean setDefaultButton) {
      this.setDefaultButton = setDefaultButton;
      logMessage("setDefaultButton: " + this.setDefaultButton);
   }



   /**
    * Create the button panel, given that the
    * Close button might not exist.
    */
   private final JPanel getButtonPanel() {

      JPanel panel = null;

      // Without a close label there is no button panel, and getPanel adds nothing at the bottom.
      if (closeLabel != null) {
         Box buttonBox = Box.createHorizontalBox();
         buttonBox.add(Box.createHorizontalGlue(), "Center");
         closeButton = new JButton(closeLabel);
         closeButton.setName("CloseButton");
         buttonBox.add(closeButton);
         closeButton.addActionListener(new ButtonAction());
         setComponentBackground(closeButton);
         if (closeTip != null) {
            closeButton.setToolTipText(closeTip);
         }
         panel = new JPanel();
         setComponentBackground(panel);
            panel.add(buttonBox);
         if (setDefaultButton) {
            // Enter then activates Close through this window's root pane.
            getRootPane().setDefaultButton(closeButton);
            closeButton.requestFocusInWindow();
         }
      }
      return panel;
   }  // getButtonPanel()


   /**
    * Set the background color of the component, unless
    * the background color isn't set. If it isn't set,
    * then just leave the default color alone.
    *
    * @param component  Set the background of this
    * component.
    */
   private final void setComponentBackground(JComponent component) {

      if (backgroundColor != null) {
         component.setBackground(backgroundColor);
      }
   }


   /**
    * Write a log message.
    *
    * @param msg  the log message to be written.
    */
   private final void logMessage(final String msg) {
      startLogging();
      log.write(msg);
      debug(msg);  
   }


   /**
    * Write an exception and stack trace to the error log.
    *
    * @param e  the exception and stack trace to be written.
    */
   private final void logException(final Exception e) {
      startLogging();
      log.write(e);
      if (debugging) {
         e.printStackTrace();
      }
   }


   /**
    * Create the log if it doesn't exist yet.
    */
   private final void startLogging() {
      if (log == null) {
         log = new Log("marquee");
         if (debugging) {
            log.setLogging(true);
         }
      }
   }


   /**
    * Print a debugging message, if debugging is set.
    */
   private final void debug(String s) {
      if (debugging) {
   	   System.out.println(s);
      }
   }


   /**
    * Initialize the fields.
    */
   private final void initFields() {
      fontName = new JLabel().getName();
      fontSize = 0;
      backgroundFilename = null;
      backgroundColor = null;
      textColor = Color.black;
      text = null;
      // Default margins in pixels are 25 above and below the text area and 10 on each side.
      topMargin = 25;
      bottomMargin = 25;
      leftMargin = 10;
      rightMargin = 10;
      bottomText = null;
      closeButton = null;
      closeLabel = null;
      closeTip = null;
      setDefaultButton = false;
      marqueeIndex = 0;
      debugging = false;
   }  // initFields


   /**
    * Instantiate the Marquee.
    */
   public Marquee() {
      initFields();
   }



   /**
    * MainTextPanel draws the content of the marquee.
    */
   private class MainTextPanel extends JComponent {

      private ImageIcon imageIcon;
      private int maxTextWidth;

      /**
       * Paint the main text panel.
       */
      @Override
      public void paintComponent(Graphics g) {

         // The color is set before anything is drawn, so both the bottom text and the main text
         // use textColor.
         g.setColor(textColor);

         FontMetrics fontMetrics = g.getFontMetrics();

         if (imageIcon != null) {
            // Drawn at (1, 1), which is why getPreferredSize adds 1 to each image dimension.
            imageIcon.paintIcon(this, g, 1, 1);
         }

         if (bottomText != null) {
            // Centered horizontally with the baseline 5 pixels above the bottom edge. For example,
            // a width of 400 and a 120-pixel string start at x = 140.
            g.drawString(bottomText,
               (getWidth() - fontMetrics.stringWidth(bottomText)) / 2,
               getHeight() - 5);
         }

         if (text != null
             && text.size() > 0) {
            paintText(g, fontMetrics);
         }
         logMessage("painted component");
      }  // paintComponent


      /**
       * Get the preferred size of this JComponent.
       */
      @Override
      public Dimension getPreferredSize() {

         Dimension dim = null;
         if (imageIcon == null) {
            dim = super.getPreferredSize();
         } else {
            // One extra pixel each way covers the (1, 1) offset used when painting the image, so
            // the whole image fits.
            dim =
               new Dimension(1 + imageIcon.getIconWidth(),
            	                1 + imageIcon.getIconHeight());
         }
         return dim;
      }


      /**
       * Paint the main text.
       */
      private final void paintText(Graphics g,
                                   FontMetrics fontMetrics) {

         // Any exception while laying out or drawing the text is logged instead of escaping the
         // paint call.
         try {
            // Determine the absolute dimensions based on the
            // text and margins.
            int w = maxTextWidth + leftMargin + rightMargin;
            int h = getHeight() + topMargin + bottomMargin;
            // Centers a block as wide as the widest line plus both side margins. For example,
            // width 400, maxTextWidth 200 and margins of 10 and 10 give w = 220 and x = 90.
            // maxTextWidth comes from setup, so it is 0 if there was no text at that point.
            int x = (getWidth() - w) / 2;
            // get center x, then minus width/2 to put text area in center.
            int y = topMargin;

            logMessage("text area: x:" + x + " y:" + topMargin + " w:" + w + " h:" + h);

            // g2 has its origin at (x, topMargin), so all drawString coordinates below are
            // relative to the text block. The first baseline, at y = topMargin, lies topMargin
            // below the block's top.
            Graphics g2 = g.create(x, topMargin, w, h);


            // Get the line height, which should be the same as the line spacing.
            int lineHeight = fontMetrics.getHeight();
            int lineSpacing = lineHeight;

            // Determine how many text lines will fit in the marquee.
            int linesToPrint = (getHeight() - topMargin - bottomMargin) / lineSpacing;
            // Only as many lines as fit between the margins are drawn. For example, height 300,
            // margins of 25 and 25, and line height 16 give 250 / 16 = 15 lines. A line height of
            // 0 throws ArithmeticException, which the catch logs.
            int linesPrinted = Math.min(text.size(), linesToPrint);

            int i = 0;
            int textWidth;
            String line;

            // The first line is centered.
            while (i < linesPrinted) {
               // The break makes this loop run at most once, so only the first line is centered.
               // For example, w = 220, textWidth 100 and leftMargin 10 give x = (220 - 110) / 2 =
               // 55.
               line = (String) text.get(i);
               textWidth = fontMetrics.stringWidth(line);
               g2.drawString(line, (w - (textWidth + leftMargin)) / 2, y);
               y += fontMetrics.getHeight();
               i++;
               break;
            }

            // Left justified, but centered as a group.
            while (i < linesPrinted) {
               // The remaining lines start at leftMargin, so they align left inside the centered
               // block. Drawing stops after linesPrinted even if the list is longer.
               g2.drawString((String) text.get(i), leftMargin, y);
               y += fontMetrics.getHeight();
               i++;
            }  // while there are lines to be printed.
            g2.dispose();

            logMessage("painted " + i + " text lines");

         } catch (Exception e) {
            logException(e);
         }
      }  // paintText


      /**
       * Set up the panel to display the main text.
       */
      public void setup() {

         ButtonsIcons buttons = new ButtonsIcons();

         // A null icon leaves the preferred size to JComponent and paints no image.
         imageIcon = buttons.getIcon(backgroundFilename);

         boolean ok = false;
         if (imageIcon != null) ok = true;
         logMessage("got " + backgroundFilename + ": " + ok);

         // The font must be set before calculateMaxWidth, which measures lines with getFont().
         Font font = Fonts.Big;
         if (fontName != null) font = new Font(fontName, font.getStyle(), font.getSize());
         if (fontSize > 0) font = font.deriveFont((float) fontSize);
         setFont(font);
         setForeground(textColor);

         if (text != null
             && text.size() > 0) {
            calculateMaxWidth();
         } else {
            logMessage("no main text to display");
         }
      }  // setup

     
      private final void calculateMaxWidth() {

         FontMetrics fontMetrics = getFontMetrics(getFont());
         int textWidth;
         maxTextWidth = 0;
         // Determine the maximum line width.
         for (String line : (List<String>) text) {
            // The widest line sets the block width used when painting.
            textWidth = fontMetrics.stringWidth(line);
            maxTextWidth = Math.max(maxTextWidth, textWidth);
         }
      }  // calculateMaxWidth


      /**
       * Initialize the fields.
       */
      private final void initFields() {
         maxTextWidth = 0;
      }
      

      /**
       * Create an empty instance of this main panel.
       */
      public MainTextPanel() {

         super();

         initFields();

         logMessage("instantiating MainTextPanel");

         // setup reads the outer Marquee's fields, so they must be set before getPanel creates
         // this panel.
         setup();
      }

   }  // class MainTextPanel



   /**
    * MainHtmlPanel draws the content of the marquee.
    */
   private class MainHtmlPanel extends JComponent {

      private ImageIcon imageIcon;

      /**
       * Paint the main panel.
       */
      @Override
      public void paintComponent(Graphics g) {

         g.setColor(textColor);

         g.getFontMetrics();

         if (imageIcon != null) {
            imageIcon.paintIcon(this, g, 1, 1);
         }

         if (text != null) {
            text.size();
         } 
         logMessage("painted component");
      }  // paintComponent


      /**
       * Get the preferred size of this JComponent.
       */
      @Override
      public Dimension getPreferredSize() {

         Dimension dim = null;
         if (imageIcon == null) {
            dim = super.getPreferredSize();
         } else {
            dim =
               new Dimension(1 + imageIcon.getIconWidth(),
            	                1 + imageIcon.getIconHeight());
         }
         return dim;
      }


      /**
       * Set up the panel's background image.
       */
      public void setup() {

         ButtonsIcons buttons = new ButtonsIcons();

         imageIcon = buttons.getIcon(backgroundFilename);

         boolean ok = false;
         if (imageIcon != null) ok = true;
         logMessage("got " + backgroundFilename + ": " + ok);

      }  // setup

     
      /**
       * Create an empty instance of this main panel.
       */
      public MainHtmlPanel() {

         super();

         logMessage("instantiating MainHtmlPanel");

         setup();
      }

   }  // class MainHtmlPanel




   /**
    * Handle the button actions for this window.
    */
   private class ButtonAction implements ActionListener {

      /**
       * Handle all the button actions.
       *
       * @param  ae  the action event (i.e. button click).
       */
      public void actionPerformed(ActionEvent ae) {

         if (ae.getSource() == closeButton) {
            // exit disposes the window. The message is still logged afterwards.
            exit();
            logMessage("close button clicked");
         }
      }  // actionPerformed

   }  // class ButtonAction


}  // class Marquee
