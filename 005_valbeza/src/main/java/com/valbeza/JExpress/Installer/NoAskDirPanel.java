package com.valbeza.JExpress.Installer;

import com.valbeza.io.Log;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

/**
 * Sets the default installation directory without asking the user and,
 * when that directory is fine, disables the installation directory chooser panel.
 */
public class NoAskDirPanel extends WizardPanel implements InstallPropertyNames {

   private String component = null;

   private static Log log = new Log("noaskdir.log");

   /**
    * Creates a NoAskDirPanel without a specific component.
    * @param params The installation properties
    */
   public NoAskDirPanel(PropertyList params) {
      super(params);
      component = ""; // no component, but panel gets displayed
   }

   /**
    * Creates a NoAskDirPanel with a specific installation type. Used for multiple installation types.
    * @param params The installation properties
    * @param installType the installation type for this panel
    * @param componentName name of the component for this panel
    */
   public NoAskDirPanel(PropertyList params,String installType,String componentName) {
      super(params);
      this.component = installType;
   }

   @Override
   public synchronized void enter() {
      boolean isSilent = getPropertyList().getBooleanProperty("silentInstall", false);
      String applicationDirectory = getPropertyList().getProperty("applicationDirectory");
      if (isSilent && applicationDirectory != null) {
         showNextPanel();
      } else {
         // Create the swinger for doing all background work.
         new DirSwinger().execute();
      }
   }

   /**
    * Estimated time for this panel's work.
    */
   public int getEstimatedTime() {
      return 30;
   }

   /**
    * Returns the panel's unique name.
    */
   @Override
   public String getName() {
      String name = "NoAskDirPanel";
      if (component != null && CustomInstaller.multipleDirInstall()) {
         name += component;
      }
      return name;
   }

   @Override
   public void reset() {
      super.reset();
      if (CustomInstaller.multipleDirInstall()) {
         getPropertyList().removeProperty("applicationDirectory" + component);
      } else {
         getPropertyList().removeProperty("applicationDirectory");
      }
      getPropertyList().removeProperty("oldApplicationDirectory");
   }

   // Background work
   private class DirSwinger extends Swinger {

      @Override
      public void workInBackground() {
         boolean dirOk = false;
         try {

            if (CustomInstaller.multipleComponents()) {
               component = getPropertyList().getProperty("installType", "");
               log.write("multiple component: "+component);

            }
            // Get the default installation directory.
            VerifyDirectory.setSilentOverwrte(true);
            String defaultInstallationDir = VerifyDirectory.getDefaultInstallationDirectory(component, getPropertyList());
            if (defaultInstallationDir == null) {
               log.write("unable to get default installation directory");
            } else {
               // Verify that the installation directory is fine
               dirOk = VerifyDirectory.isOk(defaultInstallationDir, component, getPropertyList());
               if (dirOk) {
                  // It is, so disable the directory panel.
                  log.write("set installation directory: "+defaultInstallationDir);
                  String name = "DirectoryPanel";
                  if (CustomInstaller.multipleDirInstall() && component != null) {
                     name += component;
                  }
                  setEnabledNamedPanel(name, false);
                  log.write("disabled: "+name);
               } else {
                  log.write("unable to get preset installation directory");
               }
            }
            // Abort install if the param is set
            if (!dirOk && getPropertyList().getBooleanProperty("abortIfErrorWithDefaultInstallDir", false)) {
               // Don't install
               log.write("aborting install");
               showLastActivePanel();
            }
         } catch (Exception e) {
            CustomInstaller.logException("Fatal error", e);
            log.write("unexpected error");
         }
      }

      @Override
      public void swingAfter() {
         showNextPanel();
      }
   }
}
