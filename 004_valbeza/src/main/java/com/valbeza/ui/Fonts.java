/*
 * Builds a shared set of fonts from the font of a new JLabel and scales them from its point size.
 * With a 12-point base, Small is 10, Big is 14 bold and Header is 16 bold. setFont applies one of
 * these fonts to a component. When the default locale's language is Japanese, Korean or Chinese,
 * it only writes a log entry instead.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;

import java.awt.Font;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class Fonts {

   public static Font Dialog = new JLabel().getFont();

   public static float PointSize = Dialog.getSize();
   /**
    * Plain takes the base size but is created by name, unlike Bold and Italic, which are derived
    * from Dialog.
    */
   public static Font Plain = new Font("Plain", Font.PLAIN, Dialog.getSize());
   public static Font Bold = Dialog.deriveFont(Font.BOLD, PointSize);
   public static Font Italic = Dialog.deriveFont(Font.ITALIC, PointSize);

   public static float SmallPointSize = PointSize - 2;
   public static Font Small = Plain.deriveFont(SmallPointSize);

   public static float BigPointSize = PointSize + 2;
   public static Font Big = Dialog.deriveFont(Font.BOLD, BigPointSize);

   public static float HeaderPointSize = PointSize + 4;
   public static Font Header = Dialog.deriveFont(Font.BOLD, HeaderPointSize);

   /** Sets the component's font, unless the default language is not Latin based. */
   public static void setFont(JComponent component, Font font) {
      String language = Locale.getDefault().getLanguage();
      // only set the font if we're using a Latin based language
      if (! language.equals(Locale.JAPANESE.getLanguage()) &&
          ! language.equals(Locale.KOREAN.getLanguage()) &&
          ! language.equals(Locale.CHINESE.getLanguage()) &&
          ! language.equals(Locale.SIMPLIFIED_CHINESE.getLanguage()) &&
          ! language.equals(Locale.TRADITIONAL_CHINESE.getLanguage()))
         component.setFont(font);
      else
         log.write("didn't change font because non-Latin based language");
   }

   //----------------------------------------------------------------------------
   // private
   //----------------------------------------------------------------------------

 	private static Log log = new Log("fonts");

   private final void init() {
      // The anti-aliasing property is set only when a Fonts instance is constructed, not when the
      // static fonts are created.
      System.getProperties().setProperty("swing.aatext", "true");
   }

   public Fonts() {
	   init();
   }

}
