package com.valbeza.JExpress.CustomInstaller;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.io.StringOverwriter;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileInputStream;

/**
 * Saves the customer's license information for the updater and the
 * version file so the customer doesn't have to enter it again.
 */
public class SaveCustomerUpdateInfo extends StatusPanel
      implements InstallPropertyNames, UpdatePropertyNames, JExpressConstants {
   /**
    * Set by the background worker before the control file names are built from it.
    */
   private String programDir;
   private String progressLabel = ""; // Set from localized strings in the constructor

   /**
    * The constructor passes the properties on and sets the progress label.
    * @param list of properties from the calling installer
    */
   public SaveCustomerUpdateInfo(PropertyList list) {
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
      return "SaveCustomerUpdateInfo";
   }

   /**
    * Called when the user enters this panel in the sequence.
    */
   @Override
   public synchronized void enter() {
      new CustomerSwinger().execute();
   }

   private class CustomerSwinger extends Swinger {

      @Override
      public void swingBefore() {
         updateProgressBarLabel(progressLabel);
      }

      // Work off the GUI event queue thread.
      @Override
      public void workInBackground() {
         programDir = getPropertyList().getProperty("applicationDirectory", "");
         if (programDir != null) {
            // The license id code is stored both as the updater password and as the serial number
            // in version.txt.
            String password = getPropertyList().getProperty("licenseIdCode", "");
            saveUpdateProperties(password);
            saveSerialNumber(programDir, password);
            trackUninstalls();
         }
      }

      @Override
      public void swingAfter() {
         showNextPanel();
      }
   }

   /**
    * Turns on conversion tracking in the JExpress control file.
    */
   private void trackUninstalls() {
      String path = jexPropertiesFilename();
      PropertyList props = new PropertyList();
      // Only an existing control file that can be read is changed. If loading fails, nothing is
      // written, so no new file is created here.
      if (loadPropertyList(props, path)) {
         props.setBooleanProperty("trackConversions", true);
         savePropertyList(props, path);
      }
   }

   /**
    * Saves the license's primary contact as the updater's user name and
    * the license id code as its password.
    */
   private void saveUpdateProperties(String licenseIdCode) {
      String path = updatePropertiesFilename();
      PropertyList props = new PropertyList();
      if (loadPropertyList(props, path)) {
         // With no primary contact property, the user name is saved as an empty string.
         props.setProperty("userName", getPropertyList().getProperty("licensePrimaryContact", ""));
         props.setProperty("password", licenseIdCode);
         savePropertyList(props, path);
      }
   }

   /**
    * Any load failure, including a missing file, is reported as false instead of being thrown.
    */
   private boolean loadPropertyList(PropertyList props, String filename) {
      boolean loaded = true;
      try {
         props.load(filename);
      }
      catch (Exception e) {
         loaded = false;
      }
      return loaded;
   }

   /**
    * Save failures are reported as false instead of being thrown; the callers carry on either way.
    */
   private boolean savePropertyList(PropertyList props, String filename) {
      boolean saved;
      try {
         props.save(filename);
         saved = true;
      }
      catch (Exception e) {
         saved = false;
      }
      return saved;
   }

   private String updatePropertiesFilename() {
      // With programDir "/opt/jexpress" on Unix this gives
      // "/opt/jexpress/JExpress/update.control".
      return programDir + File.separatorChar +
                          "JExpress" + File.separatorChar +
                          "update.control";
   }

   private String jexPropertiesFilename() {
      return programDir + File.separatorChar +
                          "JExpress" + File.separatorChar +
                          "jex.control";
   }

   /**
    * Replaces the license placeholders in the file with the license properties.
    * @param filename the file to patch
    */
   private void configFile(String filename) {
      final String oldLicenseAccount = "QzxQzxLicenseAccount                                                                                                  ";
      final String oldLicenseProduct = "QzxQzxLicenseProduct                                                                                                                                                                                                       ";
      final String oldLicenseName =    "QzxQzxLicenseName                                                                                                                                                                                                             ";
      final String oldLicenseAppRight ="QzxQzxLicenseAppRight                                                                                                  ";

      patch(filename, oldLicenseAccount,  getPropertyList().getProperty("licenseAccount", ""));
      patch(filename, oldLicenseProduct,  getPropertyList().getProperty("licenseProduct", ""));
      patch(filename, oldLicenseName,     getPropertyList().getProperty("licenseName", ""));
      patch(filename, oldLicenseAppRight, getPropertyList().getProperty("licenseAppRight", ""));
   }

   /**
    * Overwrites fromValue with toValue in the file.
    * @return true if the file was changed
    */
   private boolean patch(String filename, String fromValue, String toValue) {
      boolean patched;
      try {
         StringOverwriter overwriter = new StringOverwriter();
         overwriter.setFilename        (filename);
         overwriter.setFromString      (fromValue);
         overwriter.setToString        (toValue);
         patched = overwriter.change();
      }
      catch (Exception e) {
         patched = false;
         CustomInstaller.logException("unable to configure JExpress", e);
      }
      return patched;
   }

   /**
    * Saves the serial number in the JExpress version file.
    */
   private void saveSerialNumber(String programDir, String serialNumber) {
      // Any failure here, including a missing version.txt, is only logged, and the serial number
      // then stays unsaved.
      try {
         File jexFolder;
         File propertiesFile;
         PropertyList props;
         FileInputStream in;

         jexFolder = new File(programDir, "JExpress");
         propertiesFile = new File(jexFolder, "version.txt");
         props = new PropertyList();
         in = new FileInputStream(propertiesFile);
         props.load(in);
         in.close();
         // Only serialNumber is set. The other properties read from version.txt are written back
         // with it.
         props.setProperty("serialNumber", serialNumber);
         props.save(propertiesFile.getPath());
      }
      catch (Exception e) {
         CustomInstaller.log("unable to save serial number");
      }
   }
}
