/*
 * Static access point for custom panels: most methods fetch the running installer with
 * Installer.getInstaller() and pass the call straight through, so an installer must already exist.
 * A few add their own steps. makeInstallerSilent logs a failure, fatalError logs, shows a popup
 * and exits in that order, and launchApp looks up a command, quotes it when needed, runs it and
 * then exits the installer.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.runtime.CommandMap;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.OS;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.Marquee;
import com.valbeza.util.PropertyList;

import java.awt.Color;
import java.awt.Container;
import java.io.File;
import java.io.InputStream;

import javax.swing.JPanel;

/** Access to Installer features from custom panels. */

public class CustomInstaller
         implements
            JExpressConstants, InstallPropertyNames, InstallerConstants {

   /**
    * Reports the installer's isServlet value as the answer for a multiple-directory install.
    */
   public static boolean multipleDirInstall() {
      return Installer.getInstaller().isServlet();
   }

   public static boolean multipleFileGroups() {
      return Installer.getInstaller().multipleFileGroups();
   }

   public static boolean multipleComponents() {
      return Installer.getInstaller().multipleComponents();
   }

   public static String getUserClasspath() {
      return Installer.getInstaller().getUserClasspath();
   }

   public static JPanel getLogoPanel() {
      return Installer.getInstaller().getLogoPanel();
   }

   public static void repackWindow() {
      Installer.getInstaller().repackWindow();
   }

   public static Marquee getMarquee() {
      return Installer.getInstaller().getMarquee();
   }

   public static void updateMarquee(Marquee marquee) {
      Installer.getInstaller().updateMarquee(marquee);
   }

   public static boolean makeInstallerSilent() {
      // A false result is also written to the installer log before being returned.
      boolean ok = Installer.getInstaller().makeInstallerSilent();
      if (!ok) {
         logToInstaller("unable to change installer to silent");
      }
      return ok;
   }

   public static void setPanelsBackground(Color c) {
      Installer.getInstaller().setBackgroundColor(c);
   }

   public static boolean getResourceAsFile(String path) {
      return Installer.getInstaller().getResourceAsFile(path);
   }

   public static boolean getResourceAsFile(String path, String filename) {
      return Installer.getInstaller().getResourceAsFile(path, filename);
   }

   public static InputStream getResourceAsStream(String path) {
      return Installer.getInstaller().getResourceAsStream(path);
   }

   public static boolean extractFile(String filename) {
      return Installer.getInstaller().extractFile(filename);
   }

   public static void logToInstaller(String msg) {
      Installer.getInstaller().logToInstaller(msg);
   }

   /** The name the newer panels use for logToInstaller. */
   public static void log(String msg) {
      logToInstaller(msg);
   }

   /** Asks the licence service whether this installer may run; a refusal sets licenseError. */
   public static boolean okToRun() {
      // Passes the action name "start" to copyCheqActionOk and returns its answer unchanged.
      return Installer.getInstaller().copyCheqActionOk("start");
   }

   public static boolean isOpaque() {
      return Installer.getInstaller().getInstallerPanel().isOpaque();
   }

   public static Color getTextColor() {
      return Installer.getInstaller().getTextColor();
   }

   public static Color getBackgroundColor() {
      return Installer.getInstaller().getBackgroundColor();
   }

   /** Logs the error, tells the user and ends the installer. */
   public static void fatalError(String msg) {
      logError(msg);
      InstallerPopups.noteError(msg);
      // Exit comes last so the log entry and the user notice happen first.
      exit();
   }

   /**
    * Only secure Windows keeps users from writing in the install folder, so only there do the
    * builder's projects and settings need a data folder of their own.
    */
   public static boolean needSeparateDataDir() {
      return OS.isSecureWindows();
   }

   public static void logError(String msg) {
      Installer.getInstaller().logError(msg);
   }

   public static void logException(String msg, Exception x) {
      // A null first argument is passed to the installer's three-argument logException.
      Installer.getInstaller().logException(null, msg, x);
   }

   public static String getImageFilename() {
      return Installer.getInstaller().getImageFilename();
   }

   public static String getStartDirectory() {
      return Installer.getInstaller().getStartDirectory();
   }

   public static String getTempDirectory() {
      return Installer.getInstaller().getTempDirectory();
   }

   public static LocaleTranslator getCurrentLocale() {
      return Installer.getInstaller().getCurrentLocale();
   }

   public static String getLanguage() {
      return Installer.getInstaller().getLanguage();
   }

   public static String getLocalizedString(String key) {
      return Installer.getInstaller().getLocalizedString(key);
   }

   public static String getLocalizedString(String key, String value) {
      return Installer.getInstaller().getLocalizedString(key, value);
   }

   public static String getLocalizedString(String key, String[] values) {
      return Installer.getInstaller().getLocalizedString(key, values);
   }

   public static void setVisible(boolean visible) {
      Installer.getInstaller().getInstallerPanel().setVisible(visible);
   }

   public static void setInstallerVisible(boolean visible) {
      setVisible(visible);
      // Changes the installer panel's visibility first, then the installer's own.
      Installer.getInstaller().setVisible(visible);
   }

   /**
    * Looks the name up in CommandMap; a null command logs "nothing to launch" and returns false
    * without running anything or exiting.
    */
   public static boolean launchApp(String executableName, Container parent) {
      boolean ok = true;
      String command = CommandMap.get(executableName);
      logToInstaller("command: " + command);
      if (command != null) {
         try {
            // Quoting happens only when the command both contains a space and names an existing
            // file, e.g. an existing "C:\Program Files\App\app.exe" is quoted, while "app -v" is
            // left as it is.
            if (command.indexOf(" ") != -1 && new File(command).exists()) {
               // Quote the command.
               command = ('"' + command + '"');
            }
            // On Mac and Windows the app starts without waiting and the installer exits at once;
            // elsewhere the top-level window is hidden, the command runs to completion, and only
            // then does the installer exit.
            if (OS.isMac() || OS.isWindows()) {
               Exec.startAppWithoutWaiting(command);
            }
            else {
               hideParent(parent);
               logToInstaller("launching app");
               Exec.runCommand(command);
               logToInstaller("app finished");
            }
            exit();
         }
         catch (Exception x) {
            // An exception from the lookup path or the launch leaves the installer running, logs
            // the command and the exception message, and returns false.
            ok = false;
            logToInstaller("unable to launch: " + command);
            logToInstaller(x.getMessage());
         }
      }
      else {
         ok = false;
         logToInstaller("nothing to launch");
      }
      return ok;
   }

   public static void exit() {
      Installer.getInstaller().exit();
   }

   /**
    * Walks up to the outermost container and hides it; a null argument does nothing.
    */
   private static final void hideParent(Container comp) {
      if (comp != null) {
         while (comp.getParent() != null) {
            comp = comp.getParent();
         }
         comp.hide();
      }
   }

   private final void neverCalled() {
      new JExpressCustomClass(new PropertyList());
   }
}
