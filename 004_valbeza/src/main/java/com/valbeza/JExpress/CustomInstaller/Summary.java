/*
 * Builds a centred summary panel with the package name and version, a bold completion notice, a
 * blank row and a start message. The constructor's reset leaves every field null, so setProperties
 * and the message setters must run before getPanel, which reads properties directly.
 */
package com.valbeza.JExpress.CustomInstaller;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.util.PropertyList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** Optional panel for a more sophisticated
 *  screen display of installation summary
 *  information.
 */

public class Summary implements InstallPropertyNames {

   private PropertyList properties;
   private JLabel noticeLabel;
   private String installationDoneMsg;
   private String startMsg;

   protected JPanel getPanel() {
      JPanel panel = new JPanel();
      GridBagControl gbc = new GridBagControl(panel);
      // Missing keys default to an empty string; the version is appended after one space only when
      // it is non-empty, e.g. name "Tool" and version "2.1" give "Tool 2.1".
      String name = properties.getProperty("packageName", "");
      String version = properties.getProperty("packageVersion", "");
      if ((version != null) && (version.length() > 0)) {
         name += (' ' + version);
      }
      JLabel label = new JLabel(name, SwingConstants.CENTER);
      Fonts.setFont(label, Fonts.Bold);
      gbc.addCentered(label);
      // Any label passed earlier to setNoticesLabel is replaced here by a new label built from
      // installationDoneMsg.
      noticeLabel = new JLabel(installationDoneMsg, SwingConstants.CENTER);
      Fonts.setFont(noticeLabel, Fonts.Bold);
      gbc.addCentered(noticeLabel);
      gbc.addBlankRow();
      gbc.addCentered(new JLabel((startMsg), SwingConstants.CENTER));
      return panel;
   }

   protected void setProperties(PropertyList properties) {
      this.properties = properties;
   }

   protected void setNoticesLabel(JLabel label) {
      noticeLabel = label;
   }

   protected void setDoneMessage(String message) {
      installationDoneMsg = message;
   }

   protected void setStartMessage(String message) {
      startMsg = message;
   }


   /* Methods */


   private final void reset() {
      properties = null;
      noticeLabel = null;
      installationDoneMsg = null;
      startMsg = null;
   }


   /* Constructor */

   public Summary() {
      reset();
   }
}
