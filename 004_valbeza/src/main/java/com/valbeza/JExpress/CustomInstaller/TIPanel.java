/*
 * Status panel that, on entry, runs a Swinger which first advances the progress bar and then
 * deletes the JExpressRegistration.class file in the class folder for com.valbeza.JExpress.Build
 * under the application directory. It finishes by pausing the bar and moving to the next panel on
 * its own. The constructor sets the status labels from two localized strings.
 */
package com.valbeza.JExpress.CustomInstaller;

import com.valbeza.JExpress.Installer.InstallerConstants;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.File;

/** Status panel that removes the registration
 *  class from the installed application.
 */

public class TIPanel extends StatusPanel
                  implements
                     JExpressConstants, InstallerConstants {

   /* Workers And Swingers */


   private class ConfigSwinger extends Swinger {

      final TIPanel owner = TIPanel.this;

      public void swingBefore() {
         owner.incrementProgressBar();
      }

      public void workInBackground() {
         PropertyList properties = owner.getPropertyList();
         String dir = properties.getProperty("applicationDirectory", "");
         // The property lookup supplies "" as its default for a missing key, which then reaches
         // this check.
         if (dir != null) {
            // Gives a relative path under the application directory, e.g.
            // "com/valbeza/JExpress/Build" where the separator is '/'.
            String appClass = "com.valbeza.JExpress.Build".replace('.', File.separatorChar);
            File classDir = new File(dir, appClass);

            /* Remove the installed registration class */
            File registrationFile = new File(classDir, "JExpressRegistration.class");
            // The result of delete is not checked, so the panel moves on whether or not the file
            // existed or was removed.
            registrationFile.delete();
         }
      }

      public void swingAfter() {
         owner.pauseProgressBar();
         // The panel moves on by itself once the work ends, which fits the Next and Previous
         // buttons both reporting disabled.
         owner.showNextPanel();
      }
   }


   /* InstallerPanel Methods */


   public void enter() {
      ConfigSwinger cs = new ConfigSwinger();
      cs.execute();
   }

   public boolean isCancelButtonEnabled() {
      return true;
   }

   public boolean isPreviousButtonEnabled() {
      return false;
   }

   public boolean isNextButtonEnabled() {
      return false;
   }

   public String getName() {
      return "TIPanel";
   }
 

   /* Constructor */

   public TIPanel(PropertyList properties) {
      super(properties);
      String statusMsg = getLocalizedString("Configuring");
      String operation = getLocalizedString("SettingUpJExpress");
      // The third label is the status and the operation strings joined by one space.
      setLabels(statusMsg, operation, (statusMsg + ' ' + operation));
   }
}
