package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Saves the license and proxy server info the user entered to a config file in the application installation directory.
 */
final class SaveLicenseInfoPanel extends StatusPanel implements InstallPropertyNames, JExpressConstants {
   /**
    * Progress bar label text during spinner activity.
    */
   private String progressLabel = Localize.strings().getString("Configuring") +
                                  ' ' +
                                  Localize.strings().getString("SettingUpLicense");

   public SaveLicenseInfoPanel(PropertyList params) {
      super(params);
      // Show the starting message
      progressBarLabel.setText(progressLabel);
   }

   @Override
   public synchronized void enter() {
      // Create the swinger for doing all background work.
      new LicenseSwinger().execute();
   }

   /**
    * Estimated time for this panel's work.
    */
   @Override
   public int getEstimatedTime() {
      return 20;
   }

   @Override
   public String getName() {
      return "SaveLicenseInfoPanel";
   }

   // Saves the license and proxy settings to the configuration file
   private class LicenseSwinger extends Swinger {

      boolean ok = false;

      @Override
      public void swingBefore() {
         CustomInstaller.log("Saving license info"); // NOI18N
         updateProgressBarLabel(progressLabel);
      }

      @Override
      public void workInBackground() {
         try {
            // Get the install directory name.
            String installdir = getPropertyList().getProperty("applicationDirectory", "");
            File configFile = new File(installdir, "JExpress");
            configFile = new File(configFile, "copycheq.control");
            PropertyList configProperties = new PropertyList();
            // Get the properties if the file exists
            if (configFile.exists()) {
               configProperties.load(new FileInputStream(configFile));
            }
            // Add the license properties
            configProperties.setProperty("licensePrimaryContact", getPropertyList().getProperty("licensePrimaryContact", ""));
            configProperties.setProperty("licenseIdCode", getPropertyList().getProperty("licenseIdCode", ""));
            configProperties.setProperty("licenseEndUser", getPropertyList().getProperty("licenseEndUser", ""));

            // User proxy information, could be blank if not set
            configProperties.setProperty("proxyHost", getPropertyList().getProperty("proxyHost", ""));
            configProperties.setProperty("proxyPort", getPropertyList().getProperty("proxyPort", ""));
            configProperties.setProperty("proxyUserName", getPropertyList().getProperty("proxyUserName", ""));
            configProperties.setProperty("proxyPassword", getPropertyList().getProperty("proxyPassword", ""));

            // Write back the properties
            FileOutputStream out = new FileOutputStream(configFile);
            configProperties.save(out, "License Properties");
            out.close();
         } catch (Exception ex) {
            CustomInstaller.logException("Unable to save license info.", ex);
         }
      }

      @Override
      public void swingAfter() {
         CustomInstaller.log("Finished saving license info"); // NOI18N
         showNextPanel();
      }
   }

}
