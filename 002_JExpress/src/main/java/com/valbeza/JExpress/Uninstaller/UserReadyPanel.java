/*
 * Builds a page of centred labels once, in the constructor, from the title and
 * applicationDirectory properties; the labels are not rebuilt here if those properties change
 * later.
 */
package com.valbeza.JExpress.Uninstaller;

import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Asks the user whether to uninstall the application: Next goes on to the uninstall panel, Cancel
 * leaves everything in place.
 */
public class UserReadyPanel extends WizardPanel implements UninstallPropertyNames {

   public UserReadyPanel(PropertyList properties) {
      super(properties);
      // An empty string stands in for a missing title, so the messages format without showing
      // null.
      String title = properties.getProperty(Title, "");
      setLayout(new BorderLayout());
      setBorder(new EmptyBorder(20, 20, 20, 20));

      JPanel panel = new JPanel();
      GridBagControl layout = new GridBagControl(panel);
      layout.addVerticalSpace();
      JLabel titleLabel = new JLabel(Localize.format("ReadyTitle", title), JLabel.CENTER);
      Fonts.setFont(titleLabel, Fonts.Bold);
      layout.addCentered(titleLabel);
      layout.addBlankRow();
      // Formatted with the title first and the application folder second, so the pattern's {0} and
      // {1} take them in that order.
      layout.addCentered(new JLabel(Localize.format("ReadyToUninstall", title,
                                                    properties.getProperty(ApplicationDirectory, "")), JLabel.CENTER));
      // Read as is, not through MessageFormat, so any braces in PressNext show literally.
      layout.addCentered(new JLabel(Localize.strings().getString("PressNext"), JLabel.CENTER));
      layout.addVerticalSpace();
      add(panel, BorderLayout.CENTER);
   }

   @Override
   public String getName() {
      return "UserReadyPanel";
   }
}
