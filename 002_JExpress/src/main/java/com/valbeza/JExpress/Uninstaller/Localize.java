package com.valbeza.JExpress.Uninstaller;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The uninstaller's strings, from the resource bundle uninstaller.properties beside this class.
 */
public class Localize {

   private static ResourceBundle strings = null;

   /** Returns the uninstaller's strings for the default locale. */
   public static ResourceBundle strings() {
      if (strings == null) {
         strings = ResourceBundle.getBundle("com.valbeza.JExpress.Uninstaller.uninstaller");
      }
      return strings;
   }

   /** Returns the string for the key with {0}, {1}... replaced by the arguments. */
   static String format(String key, Object... arguments) {
      return MessageFormat.format(strings().getString(key), arguments);
   }
}
