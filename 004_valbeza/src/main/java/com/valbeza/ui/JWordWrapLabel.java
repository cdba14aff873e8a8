package com.valbeza.ui;

import com.valbeza.io.Log;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Implements a multi-line label that wraps word for word. The width is the text
 * width, up to half the maximum window width, and the height is set by the number
 * of rows of text after the text is wrapped.
 */

public final class JWordWrapLabel extends JScrollPane {

   public static final String MessageArea = "MessageArea"; // id for JTextArea name
   /**
    * Computed once at class load as half the usable screen width.
    */
   public static final int MaxWidth = getMaxWidth();

   /** Rows used when there is no text. */
   private static final int MinRows = 2;

   public final String getText() { return text; }
   public final void setText(String text) {
      setAndWrapText(text);
      // The text area exists only after the first wrap. Before that, the new text is applied when
      // the area is created.
      if (textArea != null)
         UiLayoutUtilities.update( textArea, text );
   }

   // The name is kept on the JTextArea, where it serves as an ID.
   public final String getName() {
      String name = null;
      if (textArea != null)
         name = textArea.getName();
      return name;
   }
   public final void setName(String name) {
      if (textArea != null)
         textArea.setName( name );
   }

   public final int getRows() { return rows; }
   public final void setRows(int rows) {
      this.rows = rows;
      log.write("set rows: "+this.rows);
      setupScrollPane();
   }

   /** Get the label's font.*/
   public final Font getFont() { return font; }
   public final void setFont(Font font) {
      this.font = font;
      if (textArea != null)
         textArea.setFont( this.font );
      setFontDimensions();
      wrapText();
   }

   public final Color getForeground() { return foreground; }
   public final void setForeground(Color color) {
      foreground = color;
      if (textArea != null)
         textArea.setForeground( foreground );
   }

   public final Color getBackground() { return background; }
   public final void setBackground(Color color) {
      background = color;
      if (textArea != null)
         textArea.setBackground( getBackground() );
      super.setBackground( getBackground() );
   }

   public final Border getAreaBorder() { return areaBorder; }
   public final void setAreaBorder(Border border, int margin) {
      areaBorder = border;
      // A margin of 0 leaves the previous sideMargins unchanged.
      if (margin != 0) sideMargins = 2 * margin;
      // If the text area does not exist yet, getTextArea applies the border when it creates it.
      if (textArea != null && areaBorder != null)
         textArea.setBorder( areaBorder );
   }

   public final Border getScrollBorder() { return scrollBorder; }
   public final void setScrollBorder(Border border) {
      // Takes effect only at the next wrap, when setupScrollPane runs.
      scrollBorder = border;
   }

   /**
    * Runs on every wrap and adds the text area to the viewport again, refreshing all its settings.
    */
   private final void setupScrollPane() {
      if (scrollBorder == null)
         setBorder( new EmptyBorder(0, 0, 0, 0) );
      else
         setBorder( scrollBorder );
      getViewport().setBackground( getBackground() );
      getViewport().add( getTextArea() );
   }

   //----------------------------------------------------------------
   // overridden methods
   //----------------------------------------------------------------

   /** Set up the text area, creating it if needed. */
   private final JTextArea getTextArea() {
      if (textArea == null)
         textArea = getNewTextArea();

      // The area's own size is replaced by the label's computed size, so the row count set here
      // decides the height.
      textArea.setPreferredSize( getPreferredSize() );
      textArea.setEditable( false );
      textArea.setLineWrap( true );
      textArea.setWrapStyleWord( true );

      textArea.setBackground( getBackground() );
      textArea.setFont( font );
      textArea.setText( text );
      textArea.setName( MessageArea );
      if (foreground != null)
         textArea.setForeground( foreground );
      if (areaBorder != null)
         textArea.setBorder( areaBorder );

      return textArea;
   }

   /**
    * Width is the whole text measured as one line, line feeds included, capped at MaxWidth. Height
    * is rows times line height; for example, 3 rows at 16 pixels gives 48.
    */
   public final Dimension getPreferredSize() {
      // width is less of the maximum and the text width
      int width;
      if (text != null) {
         FontMetrics m = getFontMetrics();
         int textWidth = m.stringWidth( text );
         if (textWidth < MaxWidth) {
            width = textWidth;
            log.write("width set to text width: "+width);
         } else {
            width = MaxWidth;
            log.write("width set to max width: "+width);
         }
      } else {
         width = MaxWidth;
         log.write("no text, so width set from graphics env: "+width);
      }
      int height = getRows() * fontLineHeight;
      log.write("preferred size: "+width+" width; "+height+" height");
      log.write("                "+fontCharWidth+" fontCharWidth: "+fontLineHeight+" fontLineHeight");
      return new Dimension( width, height );
   } // end getPreferredSize

   //----------------------------------------------------------------
   // private stuff
   //----------------------------------------------------------------

   private static final Log log = new Log("wraplabel");

   private String text;
   private int rows;
   private int sideMargins;
   private int fontCharWidth;
   private int fontLineHeight;
   private Font font;
   private Color foreground;
   private Color background;
   private Border areaBorder;
   private Border scrollBorder;
   private JTextArea textArea;

   private final void setAndWrapText(String text) {
      this.text = text;
      log.write("text: "+this.text);
      wrapText();
   }

   private final void wrapText() {
      calcSize();
      setupScrollPane();
   }

   /** Sets the rows according to the text, line feeds, and
    *  size of the text font.
    */
   private final void calcSize() {
      if (text != null && text.length() > 0) {
         FontMetrics m = getFontMetrics();
         int textWidth = m.stringWidth( text );
         log.write("textWidth: "+textWidth);
         // The width depends only on the text and MaxWidth, not on rows, so calling it here does
         // not depend on the rows about to be set.
         int rowWidth = getPreferredSize().width;
         log.write("rowWidth: "+rowWidth);
         // Starting at 1 and adding one row per rowWidth consumed leaves one spare row. With
         // textWidth 250 and rowWidth 100, the loop goes 150, 50, -50 and ends at 4. Text narrower
         // than MaxWidth always gives 2.
         rows = 1;
         while (textWidth > 0) {
            textWidth -= rowWidth;
            rows++;
         }
         log.write("rows for text: "+rows);
         // Each line feed adds one more row.
         int blankRows = getBlankRows();
         if (blankRows > 0) {
            rows += blankRows;
            log.write("rows with blank rows: "+rows);
         }
      } else {
         rows = MinRows;
         log.write("no text, so set rows to min: "+rows);
      }
   }

   /** Counts the line feeds in the text. */
   private final int getBlankRows() {
      int count = 0;
      if (text != null) {
         String s = text;
         int index = s.indexOf( "\n" );
         while (index > -1) {
            count++;
            s = s.substring(index+1);
            index = s.indexOf( "\n" );
         }
      log.write("blank rows: "+count);
      } // skip if no text
      return count;
   }

   private final JTextArea getNewTextArea() {
      JTextArea area = new JTextArea();
      area.setFont( font );
      return area;
   }

   /** Get the font metrics. */
   private final FontMetrics getFontMetrics() {
      // Before the real text area exists, a throwaway one supplies the metrics.
      JTextArea area;
      if (textArea != null)
         area = textArea;
      else
         area = getNewTextArea();
      return area.getFontMetrics( font );
   }

   /** Get half the maximum window width in pixels. */
   private static final int getMaxWidth() {
      return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().width/2;
   }

   /** Set the maximum character width and line height of text in the label's font. */
   private final void setFontDimensions() {
      FontMetrics m = getFontMetrics();
      // Maximum advance, ascent and descent give an upper bound, so rows are tall enough for any
      // glyph.
      fontCharWidth = m.getMaxAdvance();
      fontLineHeight = m.getMaxAscent()+m.getMaxDescent();
   }

   private final void init() {
      text = null;
      rows = MinRows; // must be greater than zero
      sideMargins = 0;
      fontCharWidth = -1;
      // -1 until setFontDimensions runs. Every constructor calls it before any wrap.
      fontLineHeight = -1;
      font = null;
      foreground = null;
      background = null;
      areaBorder = null;
      scrollBorder = null;
      textArea = null;
   }

   /**
    * Creates a JWordWrapLabel with no text in it.
    */
   public JWordWrapLabel() {
      this(Fonts.Dialog);
   }

   public JWordWrapLabel(String text) {
      this();
      // Wrapped only after this() has set the font and its dimensions.
      setAndWrapText(text);
   }

   public JWordWrapLabel(String text, Font font) {
      this(font);
      setAndWrapText(text);
   }

   public JWordWrapLabel(Font font) {
      // no scroll bars
      super(JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

      init();
      this.font = font;
      // The background comes from a fresh JPanel so the label blends with ordinary panels. The
      // text area does not exist yet, so only the scroll pane is set.
      setBackground( new JPanel().getBackground() );
      // Must run before any wrap, or heights would be computed from a line height of -1.
      setFontDimensions();
   }

}
