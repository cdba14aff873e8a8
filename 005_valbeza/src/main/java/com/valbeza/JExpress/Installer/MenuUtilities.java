package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileGroup;
import com.valbeza.io.JarFile;
import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsJavaApp;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.ListEditor;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * MenuUtilities is a collection of menu related utility methods.
 */
public class MenuUtilities implements JExpressConstants, InstallerConstants, InstallPropertyNames {

   public static final char BackSlash = '\\';
   public static final char ForwardSlash = '/';
   private static Installer installer = Installer.getInstaller();

   private static Log log;
   public static void setLog() {
      log = new Log("menus");
   }

   // Should this menu be installed?
   public static boolean menuOk(PropertyList menuParams, PropertyList params) {
      int menu = 1;
      // Get the menu name
      String longName = menuParams.getProperty("longName", "").trim();
      String shortName = menuParams.getProperty("shortName", "").trim();
      String menuName = longName;
      if (menuName.length() <= 0) {
         menuName = shortName;
      }
      // Get the windows flag
      boolean windowsMenu = menuParams.getBooleanProperty("windowsMenu", longName.trim().length() > 0);
      // Get the mac flag
      boolean macMenu = menuParams.getBooleanProperty("macMenu", longName.trim().length() > 0);
      // Get the unix flag
      boolean unixMenu = menuParams.getBooleanProperty("unixMenu", shortName.trim().length() > 0);

      boolean ok;
      if (OS.isWindows()) {
         if (windowsMenu && longName.length() > 0) {
            ok = true;
         } else {
            ok = false;
            logMessage(menuName + " is not to be installed on Windows");
         }
      } else if (OS.isMac()) {
         if (macMenu) {
            if (longName.length() > 0) {
               if (shortName.length() <= 0) {
                  shortName = longName.replace(' ', '.').toLowerCase();
                  menuParams.setProperty("shortName", shortName);
                  logMessage("Added a short name for menu named: " + longName);
               }
            } else {
               longName = shortName.replace(' ', '.');
               menuParams.setProperty("longName", longName);
               logMessage("Added a long name for menu named: " + shortName);
            }
            menuName = longName;
            ok = true;
         } else {
            ok = false;
            logMessage(menuName + " is not to be installed on Mac");
         }
      } else if (OS.isUnix()) {
         if (unixMenu) {
            if (shortName.length() <= 0) {
               shortName = longName.replace(' ', '.').toLowerCase();
               menuParams.setProperty("shortName", shortName);
            }
            ok = true;
         } else {
            ok = false;
            logMessage(menuName + " is not to be installed on unix");
         }
      } else {
            ok = false;
            logMessage(longName + " is not been set to install on any OS.");
      }

      if (ok) {
         // This menu is okay since it will be installed. However, should it be installed
         // based on the user's choice of selection in an installer with multiple file groups?
         if (CustomInstaller.multipleFileGroups() || CustomInstaller.multipleComponents() || CustomInstaller.multipleDirInstall()) {
            // The install type to associate this menu with; could be empty
            String associatedInstallType = menuParams.getProperty("associatedInstallType", "").trim();

            // Okay to add menu if it meets multiple install type conditions
            ok = multiMenuOk(menuName, associatedInstallType, params);
         }
      }
      return ok;
   }

   /**
    * Generate a safe short name from the specified long name.
    * @param menuLongName specified long name from which to generate a short name
    * @return a safe short name for the specified long name of a menu
    */
   public static String getShortName(String menuLongName) {
      String shortName = menuLongName;
      if (menuLongName != null) {

         shortName =
            shortName.replace(' ', '.')
            .replace('"', '.')
            .replace('\'', ',')
            .replace('!', '.')
            .replace('(', '.')
            .replace(')', '.')
            .replace('@', '.')
            .replace('#', '.')
            .replace('$', '.')
            .replace('%', '.')
            .replace('&', '.')
            .replace('\\', '.')
            .replace('/', '.')
            .replace('*', '.')
            .replace('+', '.')
            .replace('=', '.')
            .replace('>', '.')
            .replace('<', '.')
            .replace('{', '.')
            .replace('}', '.')
            .replace('[', '.')
            .replace(']', '.');
       }
      return shortName;
   }

   public static String getIconFilename(String iconFilename) {
      String windowsFilename = null;
      String applicationDirectory = installer.getProperty("applicationDirectory", "");
      if (iconFilename != null && iconFilename.length() > 0) {
         iconFilename = iconFilename.replace(ForwardSlash, File.separatorChar);
         iconFilename = iconFilename.replace(BackSlash, File.separatorChar);
         File filename = new File(iconFilename);
         File appDir = new File(applicationDirectory, "JExpress");
         File fullIconPath = new File(appDir, filename.getName());
         windowsFilename = fullIconPath.getPath();
         logMessage("Path to local icon basename: " + windowsFilename);
      } else {
         windowsFilename = "";
         logMessage("No icon file specified for menu");
      }
      return windowsFilename;
   }

   public static String getIconFilename(String fullResourcename, String extension) {
      String windowsFilename = "";
      String birdName;
      String applicationDirectory = installer.getProperty("applicationDirectory", "");
      if (fullResourcename != null && fullResourcename.length() > 0) {
         String therequiredext = "." + extension;
         // Append the required extension if it's missing
         if (!fullResourcename.endsWith(therequiredext)) {
            birdName = fullResourcename + therequiredext;
         } else {
            birdName = fullResourcename;
         }
         File resourceFullname = new File("JExpress", birdName);
         
         File appDir = new File(applicationDirectory, "JExpress");
         File fullIconPath = new File(appDir, resourceFullname.getName());
         if (!fullIconPath.exists() || fullIconPath.length() == 0) {
            extractIconFile(resourceFullname, appDir);
         }
         if (fullIconPath.exists()) {
            windowsFilename = fullIconPath.getPath();
         } else {
            logMessage("Unable to extract icon file: " + resourceFullname.getName());
         }
      }
      logMessage("full icon filename: "+windowsFilename);
      return windowsFilename;
   }

   public static String getWindowsIconFilename(String iconFilename) {
      String windowsFilename = getIconFilename(iconFilename, "ico");
      if (windowsFilename == null || windowsFilename.length() <= 0) {
         windowsFilename = getIconFilename(iconFilename, "png");
      }
      return windowsFilename;
   }

   public static String getKdeIconFilename(String iconFilename) {
      // Get the filename
      String kdeFilename = getIconFilename(iconFilename, "png");
      if (kdeFilename == null || kdeFilename.length() <= 0) {
         kdeFilename = getIconFilename(iconFilename, "xpm");
      }
      return kdeFilename;
   }

   public static File getJavaAppTemplate(boolean adminRequired) {
      File javaAppFile = null;
      try {
         if (adminRequired) {
            javaAppFile = WindowsJavaApp.getAdminFile();
         } else {
            javaAppFile = WindowsJavaApp.getRegularFile();
         }
         if (javaAppFile == null) {
            logMessage("unable to get java app template");
         } else {
            logMessage("java app template: " + javaAppFile);
         }
      } catch (Exception ex) {
         log.write(ex);
      }
      return javaAppFile;
   }

   // Remove blanks from a string
   public static String removeBlanks(String folderfile) {
      String templateFileName = folderfile;
      int indexBlank = templateFileName.indexOf(" ");
      while (indexBlank > -1) {
         // Remove this blank from the file passed in
         templateFileName = templateFileName.substring(0, indexBlank) + templateFileName.substring(indexBlank + 1);
         indexBlank = templateFileName.indexOf(" ");
      }
      return templateFileName;
   }

   // Change blanks in a string to periods
   public static String changeBlanks2Periods(String filename) {
      String templateFileName = filename;
      int indexBlank = templateFileName.indexOf(" ");
      while (indexBlank > -1) {
         // Replace this blank with a period
         templateFileName = templateFileName.substring(0, indexBlank) + "." + templateFileName.substring(indexBlank + 1);
         indexBlank = templateFileName.indexOf(" ");
      }
      return templateFileName;
   }

   /**
    * Extracts an icon file into a directory
    */
   private static boolean extractIconFile(File iconFile, File extractTo) {
      boolean extracted = true;
      try {
         // Get the JAR filename
         JarFile theJarFile = null;
         String jexFilename = installer.getProperty("safePackageName") + "Jex" + "." + "jar";
         File parentDirectory = new File(extractTo.getParent());
         try {
            theJarFile = new JarFile(parentDirectory, jexFilename);
            // Extract the file to disk
            theJarFile.unarchiveFileToDirectory(iconFile.getName(), extractTo);
            theJarFile.close();
            theJarFile = null;
            logMessage(iconFile.getName() + " extracted from " + jexFilename + " to " + extractTo);
         } catch (Exception ex) {
            log.write(ex);
            // Try the resources
            boolean resourceOK = installer.getResourceAsFile(iconFile.getName(), extractTo.getPath());
            if (resourceOK) {
               logMessage(iconFile.getName() + " extracted from resources to " + extractTo);
            } else {
               logMessage("Unable to extract "+iconFile.getName()+" from "+jexFilename);
               extracted = false;
            }
         }
         if (theJarFile != null) {
            try {
               theJarFile.close();
            } catch (Exception e) {
               log.write(e);
            }
         }
      } catch (Exception e) {
         log.write(e);
      }
      return extracted;
   }

   /**
    * Logs the specified text if a log has been set.
    *
    * @param text message to log.
    */
   public static void logMessage(String text) {
      if (log != null) {
         log.write(text);
      }
   }

   public static Log getLog() {
      return log;
   }

   /**
    * Should the menu be installed with multiple file group installer?
    * @param menuName name of menu
    * @param installType menu is associated with
    * @param params installer's properties
    * @return True if menu should be applied
    */
   private static boolean multiMenuOk(String menuName, String installType, PropertyList params) {
      boolean ok = false;
      // Is there a file group to associate the menu with?
      if (installType.length() > 0) {
         logMessage(menuName + " is associated with " + installType);

         if (CustomInstaller.multipleFileGroups() && CustomInstaller.singleInstallType()) {
            String selectedInstaller = params.getProperty("installType", "").trim();
            // Menu is okay only if it is associated with the user's install set
            ok = selectedInstaller.equals(installType);
            if (!ok) {
               logMessage(menuName + " is not associated with the install type: " + selectedInstaller);
            }
         } else if (CustomInstaller.multipleFileGroups() || CustomInstaller.multipleComponents()) {
            String installTypeString = params.getProperty("selectedInstallTypes", "");
            List<String> installTypes = StringConversions.toList(installTypeString);
            // Menu is okay only if it is associated with the user's install set
            ok = installTypes.contains(installType);
            if (!ok) {
               logMessage(menuName + " is not associated with any of the selected install types");
            }
         }  else if (CustomInstaller.multipleDirInstall()) {
            FileGroupsListEditor fileGroupsEditor = new FileGroupsListEditor(new ListEditor());
            String fileGroupsString = params.getProperty("fileGroupsTypes", "");
            fileGroupsEditor.fromString(fileGroupsString);
            List<FileGroup> fileGroups = fileGroupsEditor.getItems();
            for (Iterator<FileGroup> i = fileGroups.iterator(); i.hasNext() && !ok; ) {
               FileGroup fileGroup = i.next();
               String installTypeName = fileGroup.getName();
               ok = installType.equals(installTypeName);
               if (ok) {
                  // Associate the menu with the application directory for that target directory
                  String applicationDir = "applicationDirectory";
                  String targetDir = params.getProperty(applicationDir + installTypeName, "");
                  params.setProperty("applicationDirectory", targetDir);
                  logMessage("menu's directory name: "+targetDir);
               }
            }
            if (!ok) {
               // Menu is not associated with a known target directory
               logMessage(menuName + " is not associated with known target directory. It is associated with: "+installType);
            }
         }
      } else {
         ok = true;
         logMessage(menuName + " is not associated with any component so it's always installed");
      }
      return ok;
   }
}
