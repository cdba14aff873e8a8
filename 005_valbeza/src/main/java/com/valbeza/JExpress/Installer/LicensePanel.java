/*
 * Wizard panel that shows the license text named by installLicenseFilename and needs the user to
 * tick an agree checkbox before going on. getPanel places the parent's text panel above the
 * checkbox, which starts unticked and disabled; showText enables it once the text is shown. The
 * checkbox state gates isOk, isNextButtonEnabled and setNextButtonEnabled, so Next can only turn
 * on while the box is ticked. The item listener re-evaluates the button on each toggle. A silent
 * install skips the agreement only in isOk.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.TransparentJPanel;
import com.valbeza.util.PropertyList;

import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

public class LicensePanel extends TextPanel {

   private static final Log log = new Log("licensepanel");

   /** Checkbox which must be checked to accept the agreement */
   private JCheckBox agreeCheckBox;

   /**
    * Create a WizardPanel to display the license text.
    * @param params installation properties
    */
   public LicensePanel(PropertyList params) {
      super(params, params.getProperty("installLicenseFilename"));
   }

   @Override
   public boolean isOk() {
      boolean ok = agreed();
      // silentInstall overrides the checkbox, so isOk returns true even when the box is unticked.
      if (getPropertyList().getBooleanProperty("silentInstall", false)) {
         ok = true;
         log.write("silent install");
      } else {
         log.write("ok: "+ok);
      }
      return ok;
   }

   @Override
   public boolean isNextButtonEnabled() {
      boolean enabled = super.isNextButtonEnabled() && agreed();
      log.write("isNextButtonEnabled: "+enabled);
      return enabled;
   }

   @Override
   public void setNextButtonEnabled(boolean enabled) {
      // A request to enable Next is turned into disable while the box is unticked; a request to
      // disable always passes through.
      super.setNextButtonEnabled(enabled && agreed());
   }

   @Override
   public String getName() {
      return "LicensePanel";
   }

   /**
    * Adds the checkbox below the license text.
    */
   @Override
   protected TransparentJPanel getPanel() {
      TransparentJPanel panel = new TransparentJPanel();
      GridBagControl c = new GridBagControl(panel);
      GridBagConstraints g = c.getConstraints();
      g.fill = GridBagConstraints.BOTH;
      g.weightx = 1.0;
      g.weighty = 1.0;
      c.endRow(g,super.getPanel());
      String label = Localize.strings().getString("AgreeButton");
      agreeCheckBox = new JCheckBox(label, false);
      agreeCheckBox.setIconTextGap(agreeCheckBox.getIconTextGap() * 2);
      // Kept disabled until showText runs, so the user cannot agree before the text is displayed.
      agreeCheckBox.setEnabled(false);
      ItemStateListener l = new ItemStateListener();
      agreeCheckBox.addItemListener(l);
      c.endRow(agreeCheckBox);
      log.write("agree: " + agreed());
      return panel;
   }

   /**
    * Enables the checkbox once the text has been shown.
    */
   @Override
   protected void showText() {
      super.showText();
      agreeCheckBox.setEnabled(true);
      if (!agreeCheckBox.isSelected()) {
         agreeCheckBox.requestFocusInWindow();
      }
   }

   @Override
   protected void quitAfterFailure() {
      // Start the last active panel
      log("got error; showing last active panel");
      showLastActivePanel();
   }

   private boolean agreed() {
      // agreeCheckBox is only assigned in getPanel, so this must not run before the panel has been
      // built.
      return agreeCheckBox.isSelected();
   }

   private class ItemStateListener implements ItemListener {

      public void itemStateChanged(ItemEvent e) {
         if (e.getSource() == agreeCheckBox) {
            setNextButtonEnabled(agreed());
         }
      }
   }

}
