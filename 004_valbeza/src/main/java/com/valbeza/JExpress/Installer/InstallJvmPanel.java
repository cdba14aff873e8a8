/*
 * Moves a JVM staged in the temporary directory into the application's JVM folder when
 * nativeJvmInstalledInTemp is set; otherwise it marks the JVM as installed and moves on.
 * JvmSwinger checks the application directory and then copies the JVM. On Windows it copies the
 * nativeJvmHomeDir tree; on other systems it copies a self-extractor into the target and runs it
 * there. Success requires a java launcher in the target or its bin folder, after which JRE is
 * pointed at it and native.properties is written.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileOutputStream;

/**
 *  Panel to show status of installation of a new version of the JVM
 */
public class InstallJvmPanel extends StatusPanel
   implements JExpressConstants, InstallPropertyNames, InstallerConstants {

   private static final boolean debugging = false;

   private File directory;
   private boolean canceled;
   /**
    * installedJvm lets a later enter skip straight ahead and is what isOk reports; reset clears
    * it.
    */
   private boolean installedJvm, silentInstall, jvmInTempDir;

   public void enter() {
      if (installedJvm) {
         showNextPanel();
      } else {
         // If the user selects a predefined JVM (native or from download)
         // the JVM is installed in the temp directory.
         jvmInTempDir = getPropertyList().getBooleanProperty("nativeJvmInstalledInTemp", false);
         if (jvmInTempDir) {
            new JvmSwinger().execute();
         } else {
            // The user selected to install their own JVM.
            installedJvm = true;
            showNextPanel();
         }
      }
   }

   public boolean isOk() {
      return installedJvm;
   }

   public void userCanceled() {
      canceled = true;
   }

   public boolean isNextButtonEnabled() {
      return false;
   }

   public boolean isPreviousButtonEnabled() {
      return false;
   }

   private class JvmSwinger extends Swinger {

      /**
       * The background result, which swingAfter reads to choose between advancing and showing an
       * error.
       */
      private boolean ok;

      public void swingBefore() {
         silentInstall = getPropertyList().getBooleanProperty("silentInstall", false);
         setPreviousButtonEnabled(false);
         setNextButtonEnabled(false);
         String jvmName = getPropertyList().getProperty("jvmName");
         String installingStatus = getLocalizedString("Installing", jvmName);
         setLabels("", installingStatus, installingStatus);
      }

      public void workInBackground() {
         ok = setupForInstallFiles();
         if (ok) {
            ok = copyJvmToAppDir();
         }
      }

      public void swingAfter() {
         if (ok) {
            installedJvm = true;
            showNextPanel();
         } else {
            // On failure the panel stays put with an error status and Next enabled.
            setNextButtonEnabled(true);
            String status = getLocalizedString("UnableToGetFiles");
            Installer.getInstaller().logError(status);
            setStatus(status);
         }
      }
   }

   /**
    * Unlike InstallFilesPanel, a missing applicationDirectory is accepted for multiple-directory
    * installs by falling back to the current directory ".". The directory field keeps its value
    * from any earlier run.
    */
   private final boolean setupForInstallFiles() {
      boolean ok = true;

      if (getPropertyList() == null) {
         if (!silentInstall) {
            InstallerPopups.noteError(getLocalizedString("NoProperties"));
         }
         ok = false;
         gotError("No properties");
      }

      if (ok) {
         String dir = getPropertyList().getProperty("applicationDirectory");
         if (dir != null) {
            directory = new File(dir);
         }
         if (directory == null) {
            if (CustomInstaller.multipleDirInstall()) {
               directory = new File(".");
            } else {
               if (!silentInstall) {
                  InstallerPopups.noteError(getLocalizedString("NoAppDir"));
               }
               ok = false;
               gotError("No application directory");
            }
         }
      }

      return ok;
   }

   /**
    * Unpack the JVM from the temp directory to the
    * user specified application directory.
    */
   boolean copyJvmToAppDir() {
      boolean ok = true;

      // The application directory passed in
      String appDir = getPropertyList().getProperty("applicationDirectory");

      // The native jvm copied, in temp
      String nativeJvmHomeDir = getPropertyList().getProperty("nativeJvmHomeDir");

      // The name of the java directory in the application directory
      String predefinedJvmInstallDir = getPropertyList().getProperty("predefinedJvmInstallDir");

      File jvmDir;

      // For example, "[$AppDir]/jre" with appDir "/opt/app" resolves to /opt/app/jre; any text
      // before the placeholder is dropped. Without the placeholder, the property is used as the
      // path.
      String include = "[$AppDir]";
      int i;
      i = predefinedJvmInstallDir.indexOf(include);
      if (i >= 0) {
         String jvmRelativePath = predefinedJvmInstallDir.substring(i + include.length());
         jvmDir = new File(appDir, jvmRelativePath);
      } else {
         jvmDir = new File(predefinedJvmInstallDir);
      }

      jvmDir.mkdirs();

      try {

         if (OS.isWindows()) {
            FileSystem.copyDirectory(nativeJvmHomeDir, jvmDir);
         } else {
            // The self-extractor is copied from the temporary directory into jvmDir and run there
            // with its output sent to results.log; the temporary copy, the extractor and the log
            // are then deleted.
            String extractorName = getPropertyList().getProperty("jvmSelfExtractor");
            File src = new File(CustomInstaller.getTempDirectory(), extractorName);
            File dest = new File(jvmDir, extractorName);
            FileSystem.copyFile(src, dest);
            src.delete();
            File resultsFile = new File(jvmDir, "results.log");
            Exec.launchCommand(extractorName + " >" + resultsFile.getName(), jvmDir.getPath());
            dest.delete();
            resultsFile.delete();
         }

         // A launcher must exist either directly in jvmDir or in jvmDir/bin.
         if (!newJvmInstallationOk(jvmDir) && !newJvmInstallationOk(new File(jvmDir, "bin"))) {
            ok = false;
         }

         if (ok) {
            // set the new JVM to be the installing JVM
            JRE.setJavaHome(jvmDir.getPath(), System.getProperty("java.version"));
            // set the home dir to the installed dir
            getPropertyList().setProperty("nativeJvmHomeDir", jvmDir.getPath());
            // write the jvm prefs to a standard location
            saveNativeSettings(nativeJvmHomeDir);
         }

      } catch (Exception e) {
         ok = false;
         CustomInstaller.logException("Unable to install JVM in " + jvmDir.getPath(), e);
      }

      return ok;
   }

   /**
    * Writes native.properties to the working directory using forward slashes in paths;
    * configureWinRegistry defaults to true. Any write error is ignored.
    */
   private final void saveNativeSettings(String nativeJvmTempDir) {
      PropertyList props = new PropertyList();
      props.setProperty("nativeJvmHomeDir",
         getPropertyList().getProperty("nativeJvmHomeDir", "").replace(File.separatorChar, '/'));
      props.setBooleanProperty("nativeJvmInstalled",
         getPropertyList().getBooleanProperty("nativeJvmInstalled", false));
      props.setBooleanProperty("nativeJvmInstalledInTemp",
         getPropertyList().getBooleanProperty("nativeJvmInstalledInTemp", false));
      props.setBooleanProperty("configureWinRegistry",
         getPropertyList().getBooleanProperty("configureWinRegistry", true));
      props.setProperty("nativeTempJvmDir", nativeJvmTempDir.replace(File.separatorChar, '/'));

      File f = new File("native.properties");
      FileOutputStream fos = null;
      try {
         fos = new FileOutputStream(f);
         props.save(fos, "Native platform settings");
      } catch (Exception ioe) {
      } finally {
         if (fos != null) {
            try {
               fos.close();
            } catch (Exception e) { }
         }
      }
   }

   void setStatus(String status) {
      if (status.length() > 35) {
         status = status.substring(0, 35) + "...";
      }
      updateLowerStatusLabel(status);
   }

   void log(String message) {
      CustomInstaller.logToInstaller(message);
      Installer.getInstaller().debug(message);
   }

   void logException(String message, Exception e) {
      gotError(message);
      CustomInstaller.logException(message, e);
   }

   /**
    * Unlike InstallFilesPanel, silent installs are not aborted here.
    */
   void gotError(String message) {
      log(message);
      CustomInstaller.logError(message);
   }

   void monitor(String message) {
      log(message);
   }

   public String getName() {
      return "InstallJvmPanel";
   }

   // Public methods

   public void reset() {
      installedJvm = false;
   }

   boolean newJvmInstallationOk(File dir) {
      boolean ok = true;
      // On Windows, any of jre.exe, jrew.exe, java.exe or javaw.exe counts as a launcher;
      // elsewhere, jre or java.
      if (OS.isWindows()) {
         if (!new File(dir, "jre.exe").exists() &&
             !new File(dir, "jrew.exe").exists() &&
             !new File(dir, "java.exe").exists() &&
             !new File(dir, "javaw.exe").exists()) {
            ok = false;
         }
      } else {
         if (!new File(dir, "jre").exists() &&
             !new File(dir, "java").exists()) {
            ok = false;
         }
      }
      return ok;
   }

   // Private methods

   private final void initFields() {
      installedJvm = false;
      silentInstall = false;
      jvmInTempDir = false;
   }

   // Constructors

   public InstallJvmPanel(PropertyList properties) {
      super(properties);
      initFields();
      updateUpperStatusLabel(getLocalizedString("Unpacking"));
   }

}
