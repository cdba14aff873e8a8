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
 * Tells the user how the uninstall went. A silent or click-free uninstaller has no Finished button
 * to press, so it closes from here, with an exit code that tells whether the uninstall succeeded.
 */
public class FinalPanel extends WizardPanel implements UninstallPropertyNames {

   private final JLabel noticeLabel;

   public FinalPanel(PropertyList properties) {
      super(properties);
      setLayout(new BorderLayout());
      setBorder(new EmptyBorder(20, 20, 20, 20));

      JPanel panel = new JPanel();
      GridBagControl layout = new GridBagControl(panel);
      layout.addVerticalSpace();
      noticeLabel = new JLabel("", JLabel.CENTER);
      Fonts.setFont(noticeLabel, Fonts.Bold);
      layout.addCentered(noticeLabel);
      layout.addVerticalSpace();
      add(panel, BorderLayout.CENTER);
   }

   @Override
   public void enter() {
      String key = getPropertyList().getBooleanProperty(UninstallOk, false) ? "UninstallComplete" : "UninstallIncomplete";
      noticeLabel.setText(Localize.format(key, getPropertyList().getProperty(Title, "")));
      Uninstaller.log(noticeLabel.getText());

      if (getPropertyList().getBooleanProperty(SilentUninstall, false) ||
          getPropertyList().getBooleanProperty(ClickFreeUninstaller, false)) {
         Uninstaller.getUninstaller().closeUninstaller();
      }
   }

   /** Once the files are gone there is no going back or cancelling. */
   @Override
   public boolean isPreviousButtonEnabled() {
      return false;
   }

   @Override
   public boolean isCancelButtonEnabled() {
      return false;
   }

   @Override
   public String getName() {
      return "FinalPanel";
   }
}
