package com.valbeza.JExpress.CustomInstaller;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.InstallerConstants;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.File;

/**
 * Removes the registration class from the installed JExpress builder.
 */
public class TIPanel extends StatusPanel implements JExpressConstants, InstallerConstants, InstallPropertyNames {
   private String progressLabel = ""; // Set from localized strings in the constructor

   /**
    * The constructor passes the properties on and sets the progress label.
    * @param list of properties from the calling installer
    */
   public TIPanel(PropertyList list) {
      super(list);

      progressLabel = CustomInstaller.getLocalizedString("Configuring") + " " +
                      CustomInstaller.getLocalizedString("SettingUpJExpress");
      progressBarLabel.setText(progressLabel);
   }

   /**
    * @return the name of this panel.
    */
   @Override
   public String getName() {
      return "TIPanel";
   }

   /**
    * Called when the user enters this panel in the sequence.
    */
   @Override
   public synchronized void enter() {

      Swinger swinger;

      swinger = new ConfigSwinger();
      // The next panel is shown from swingAfter, once the delete has run off the event thread.
      swinger.execute();
   }

   @Override
   public int getEstimatedTime() {
      // The work is a single file delete, so the smallest estimate is returned.
      return 1;
   }

   private class ConfigSwinger extends Swinger {

      @Override
      public void swingBefore() {
         updateProgressBarLabel(progressLabel);
      }

      // Work off the GUI event queue thread.
      @Override
      public void workInBackground() {
         String jexDir  = getPropertyList().getProperty("applicationDirectory", "");
         if (jexDir != null) {
            // The package name becomes a folder path, for example com\denova\JExpress\Builder on
            // Windows. The class is removed as a loose file under the application directory.
            String tiPackage = "com.valbeza.JExpress.Builder".replace('.', File.separatorChar);
            File classesDir = new File(jexDir, tiPackage);
            // The result is not checked, so a missing class file does not stop the sequence.
            new File(classesDir, "JExpressRegistration.class").delete();
         }
      }

      @Override
      public void swingAfter() {
         showNextPanel();
      }
   }

}
