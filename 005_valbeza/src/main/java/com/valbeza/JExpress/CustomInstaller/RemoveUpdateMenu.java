package com.valbeza.JExpress.CustomInstaller;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.StatusPanel;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.runtime.MacOS;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixMenu;
import com.valbeza.runtime.WindowsMenus;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.File;

/**
 * Removes the JExpress update menus, launchers and desktop shortcuts.
 */
public class RemoveUpdateMenu extends StatusPanel
      implements InstallPropertyNames, JExpressConstants {
   private static Log log = new Log("removemenu");
   private String progressLabel = ""; // Set from localized strings in the constructor

   /**
    * The constructor passes the properties on and sets the progress label.
    * @param list of properties from the calling installer
    */
   public RemoveUpdateMenu(PropertyList list) {
      super(list);

      // The label is built once from localized strings so that swingBefore can show it again when
      // the panel is entered.
      progressLabel = CustomInstaller.getLocalizedString("Configuring") + " " +
                      CustomInstaller.getLocalizedString("SettingUpJExpress");
      progressBarLabel.setText(progressLabel);
   }

   /**
    * @return the name of this panel.
    */
   @Override
   public String getName() {
      return "RemoveUpdateMenu";
   }

   /**
    * Called when the user enters this panel in the sequence.
    */
   @Override
   public synchronized void enter() {

      // The update menus are only removed when updates are on demand
      if (getPropertyList().getBooleanProperty("autoupdateOnDemand")) {
         // The removal runs on a background worker. The next panel is shown from swingAfter, only
         // after both menus have been handled.
         new ConfigSwinger().execute();
      }
      else {
         // When updates are not on demand, nothing is removed and the sequence moves straight on.
         showNextPanel();
      }
   }

   private class ConfigSwinger extends Swinger {

      @Override
      public void swingBefore() {
         updateProgressBarLabel(progressLabel);
      }

      // Work off the GUI event queue thread.
      @Override
      public void workInBackground() {
         // Both the binary and the trial update menus are removed whichever edition is installed.
         // Each one goes through the same platform-specific path.
         deleteMenu("Update JExpress Binary");
         deleteMenu("Update JExpress Trial");
      }

      @Override
      public void swingAfter() {
         showNextPanel();
      }

      private void deleteMenu(String menuName) {
         if (OS.isWindows()) {
            // An empty program group is passed on every platform.
            deleteWindowsMenu("", menuName);
         }
         else if (OS.isMac()) {
            deleteMacMenu("", menuName);
         }
         else {
            deleteUnixMenu("", menuName, "update");
         }
      }
   }

   /**
    * Deletes the Windows menu item, its launcher, its properties file and its desktop shortcut.
    * @param programGroup the menu group the item is in
    * @param menuText the text of the menu item
    */
   private void deleteWindowsMenu(String programGroup,
                                  String menuText) {
      WindowsMenus menus = new WindowsMenus();
      menus.deleteMenuItem(programGroup, menuText);
      log.write("deleted menu: " + menuText);

      // The launcher's name is the menu text without spaces
      String exeName = menuText.trim();
      // Removes every space from the trimmed text, so "Update JExpress Binary" becomes
      // "UpdateJExpressBinary". Trimming first means no trailing space is left for the loop to
      // stop on.
      int space = exeName.indexOf(" ");
      while (space >= 0 && space+1 < exeName.length()) {
         exeName = exeName.substring(0,space) +
                   exeName.substring(space+1);
         space = exeName.indexOf(" ");
      }

      String exePath = getPropertyList().getProperty("applicationDirectory", "");
      File exe = new File(exePath, exeName + ".exe");
      // The result of delete is not checked, so the path is logged whether or not a launcher
      // existed.
      exe.delete();
      log.write("deleted: " + exe.getPath());

      // The launcher's properties sit in the JExpress subfolder of the application directory, for
      // example JExpress/UpdateJExpressBinary.properties.
      File jexFolder = new File(exePath, "JExpress");
      File properties = new File(jexFolder, exeName + ".properties");
      properties.delete();
      log.write("deleted: " + properties.getPath());

      menus.deleteDesktopShortcut(programGroup, menuText);
      log.write("deleted desktop icon: " + menuText);
   }

   /**
    * Deletes the Unix launch script, menu item and desktop shortcut.
    */
   private void deleteUnixMenu(String programGroup,
                               String appName,
                               String linuxScript) {
      String group = programGroup;
      // The group override applies only on Linux, and only when KDE or GNOME menus are detected.
      // Otherwise the given group is kept.
      if (OS.isLinux() && (UnixMenu.kdeMenusInstalled() || UnixMenu.gnomeMenusInstalled())) {
         // With KDE or GNOME menus the item is in the Development group
         group = "Development";
      }

      String installDir = getPropertyList().getProperty("applicationDirectory");
      File bin = new File(installDir, linuxScript);

      // The desktop shortcut is deleted by the KDE menu name built from the app name and script,
      // not by the app name itself.
      String description = UnixMenu.getKdeMenuName(appName, linuxScript);

      UnixMenu uMenu = new UnixMenu(log);
      // The launch script is expected in the application directory under the script name, "update"
      // here.
      uMenu.deleteLaunchScript(bin.getPath(), group, appName);
      uMenu.deleteDesktopShortcut(group, description);
      log.write("deleted " + bin.getPath());
      log.write("deleted menu: " + group + "/" + description);
      log.write("deleted desktop: " + group + "/" + description);
   }

   /**
    * Deletes the Mac application bundle from the desktop, from /Applications and
    * from the application directory.
    */
   private void deleteMacMenu(String programGroup,
                              String appName) {

      String installDir = getPropertyList().getProperty("applicationDirectory");
      String appNameWithExtension = appName + ".app";
      File folder = null;
      File bundleOnDesktop;
      File bundleInApplications;
      File bundleInApplicationDir;

      // On the Mac the program group names a folder on the desktop. The bundle is looked for
      // inside it as "<menu name>.app".
      folder = new File(MacOS.getDesktopDirectory(), programGroup);
      if (folder != null) {
         bundleOnDesktop = new File(folder, appNameWithExtension);
         if (bundleOnDesktop.exists()) {
            try {
               FileSystem.removeDirectory(bundleOnDesktop.getPath());
               log.write("deleted " + bundleOnDesktop.getPath());
            }
            catch (Exception e) {
               log.write(e);
            }
         }
      }

      // The same group folder name is used under /Applications.
      bundleInApplications = new File("/Applications", programGroup);
      bundleInApplications = new File(bundleInApplications, appNameWithExtension);
      if (bundleInApplications.exists()) {
         try {
            FileSystem.removeDirectory(bundleInApplications.getPath());
            log.write("deleted " + bundleInApplications.getPath());
         }
         catch (Exception e) {
            log.write(e);
         }
      }

      bundleInApplicationDir = new File(installDir, appNameWithExtension);
      if (bundleInApplicationDir.exists()) {
         try {
            // A bundle is a directory, so this copy is removed together with its contents. A
            // failure is only logged, and the panel still moves on.
            FileSystem.removeDirectory(bundleInApplicationDir.getPath());
            log.write("deleted " + bundleInApplicationDir.getPath());
         }
         catch (Exception e) {
            log.write(e);
         }
      }
   }
}
