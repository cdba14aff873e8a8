/*
 * Creates Start menu items, desktop shortcuts, macOS app launchers or Unix launch scripts for an
 * installed program, plus the optional auto-update configuration, as one installer panel. enter
 * starts a MenusSwinger whose workInBackground calls initMenus and then addMenus. addMenus checks
 * the platform's prerequisites, and addItems walks the menus property list, letting addItem load
 * each entry into shared instance fields that addMenuItem and the platform helpers then read.
 * Because those fields are overwritten for each entry, each helper sees only the menu currently
 * being built. Directories made along the way gather in createdDirs and are stored as the
 * createdMenuDirs property after addMenus reports success. Java launchers gather in javaMenus for
 * the update.control file kept in the JExpress subdirectory of the install directory.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.io.MakeDirs;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.CommandMap;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.MacOS;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixMenu;
import com.valbeza.runtime.WindowsCommands;
import com.valbeza.runtime.WindowsMenus;
import com.valbeza.runtime.WindowsUtils;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Adds the Windows, Macintosh, or Unix menus that start this program.
 */
public class MenusPanel extends StatusPanel implements InstallPropertyNames, JExpressConstants, InstallerConstants {
   /**
    * Suffix stripped from executableFile in addMenuItem when the command prefix launches Java, so
    * a class file name becomes a class name.
    */
   private static final String ClassExtension = ".class";

   /**
    * Double quote used to wrap paths and arguments that contain spaces, and to detect values that
    * are already quoted.
    */
   private static final String Quote = "\"";

   /**
    * Contents of update.control. installUpdater and saveUpdaterMenuSettings create it,
    * loadUpdatePropertyList reads the file into it and saveUpdatePropertyList writes it back.
    */
   private PropertyList updateProperties;
   private Installer installer;
   private Log log;
   /**
    * Created only on Windows, and only when the menus list has entries or createUpdateOnDemandMenu
    * needs it; addWindowsMenuItem uses it without a null check.
    */
   private WindowsMenus windowsMenus;

   /**
    * Guards installUpdater so the update.control defaults and JVM settings are written once per
    * run; reset clears it.
    */
   private boolean updaterInstalled;
   /**
    * Value of the tellUserHowToStart property read at the start of addItems; it is written back to
    * the property list only when a Windows menu item is added.
    */
   private boolean tellUserHowToStart;
   /**
    * Names of Java launchers, either launch script file names or relative JExpress properties
    * paths, collected while adding menus and later joined with commas into the javaMenus update
    * property.
    */
   private List javaMenus;
   /**
    * Set when the background work finishes, whether it succeeded or not; enter uses it to skip
    * straight to the next panel, and isOk reports it.
    */
   private boolean updated;

   /**
    * Per-menu settings: addItem fills these from one menu entry and createUpdateOnDemandMenu fills
    * them for the updater. addMenuItem, the platform helpers and saveMenuArguments then read and
    * rewrite them, so they describe the menu currently being built.
    */
   private String submenu;
   private String longName;
   private String shortName;
   private boolean useJavaCommandPrefix;
   private boolean useJavaConsole;
   private String executableFile;
   private String commandLineArguments;
   private String iconFilename;

   /**
    * Install directory, read from the applicationDirectory property in initMenus and trimmed in
    * addMenuItem; launchers and the JExpress subdirectory are placed relative to it.
    */
   private String installDir;
   /**
    * Directories made for menus, without duplicates and with children ahead of parents, as
    * arranged by addCreatedDirs; the list is created on first use.
    */
   private List createdDirs;

   /**
    * Shares one menus log with MenuUtilities so both write to the same place; fields start cleared
    * by resetFields, and updated starts false so the first enter does the work.
    */
   public MenusPanel(PropertyList props) {
      super(props);
      resetFields();
      log = new Log("menus");
      MenuUtilities.setLog(log);
      installer = Installer.getInstaller();
      updated = false;
   }

   @Override
   public void enter() {
      // Returning to this panel after the work has run skips the background job instead of adding
      // the menus twice.
      if(updated){
         logMessage("menus already configured");
         showNextPanel();
      } else {
         logMessage("starting to configure menus");
         new MenusSwinger().execute();
      }
   }

   @Override
   public boolean isOk(){
      // True once the background job has finished, even when adding menus failed; in that case the
      // failure is shown in the status labels instead.
      return updated;
   }

   @Override
   public void reset(){
      // Clears only the completion flags, so the next enter reruns the job and installUpdater
      // writes update.control again; the per-menu fields keep their last values until addItem
      // overwrites them.
      updated = false;
      updaterInstalled = false;
   }

   @Override
   public boolean isCancelButtonEnabled() {
      // The navigation buttons report disabled while menus are built; on failure swingAfter
      // enables Next, and on success it moves on by itself.
      return false;
   }

   @Override
   public boolean isPreviousButtonEnabled() {
      return false;
   }

   @Override
   public boolean isNextButtonEnabled() {
      return false;
   }

   @Override
   public String getName(){
      return "MenusPanel";
   }

   /**
    * Runs the menu work as a Swinger: swingBefore sets the progress labels, workInBackground
    * builds the menus and records the outcome in ok, and swingAfter acts on that outcome.
    */
   private class MenusSwinger extends Swinger {

      /**
       * Outcome of workInBackground, read by swingAfter; the constructor sets it to false through
       * resetOk.
       */
      boolean ok;

      @Override
      public void swingBefore(){
         // The status labels are localized, and the short message joins both localized strings
         // with a space.
         installer.logToInstaller("Creating menus");
         String configuring = getLocalizedString("Configuring");
         String setupMenus = getLocalizedString("SettingUpMenus");
         String shortmsg =  configuring + ' ' + setupMenus;
         setLabels(configuring, setupMenus, shortmsg);
      }

      @Override
      public void workInBackground(){
         // Any exception from the platform helpers or from file writes becomes a logged failure
         // instead of escaping the worker, so ok is false and swingAfter shows the failure
         // message.
         try {
            initMenus();
            if (addMenus()) {
               ok = true;
               // Created directories are recorded only when addMenus reports success.
               saveCreatedDirs();
               logMessage("finished configuring menus");
            } else {
               ok = false;
               logMessage("Unable to add menus.");
            }
         } catch(Exception e){
            ok = false;
            logMessage("Unexpected error adding menus.");
            installer.logException(this, "Unable to set up menus.", e);
         }
      }

      @Override
      public void swingAfter(){
         // Marked done before ok is checked, so a later enter skips the work, even after a
         // failure, unless reset clears the flag.
         updated = true;
         pauseProgressBar();
         if (ok) {
            showNextPanel();
         } else {
            // On failure the panel stays in place with Next enabled, so the user can continue the
            // install without menus.
            updateUpperStatusLabel("");
            updateLowerStatusLabel("Unable to add menus. See errors.log.");
            setNextButtonEnabled(true);
         }
      }

      private void resetOk(){
         ok = false;
      }

      private MenusSwinger(){
         resetOk();
      }
   }

   /**
    * Starts a fresh javaMenus list for this run and takes installDir from the applicationDirectory
    * property, which gives an empty string when unset.
    */
   final void initMenus() {
      javaMenus = new Vector();
      installDir = getApplicationDirectory();
   }

   final boolean addMenus() {
      boolean ok;

      // On Windows this fails when WinCmds.exe can be neither extracted nor found, and then no
      // menu at all is added; other platforms always pass.
      ok = okToAddMenus();
      if (ok){
         addItems();
      }

      return ok;
   }

   private final void addItems() {
      Iterator iter;
      PropertyList list;
      PropertyList menuProperties;
      String menuName;
      String menuValue;
      String packageName;

      // The updater is installed before any menu is added, because addItem calls
      // saveUpdaterMenuSettings, which writes only when update.control can be loaded.
      if (needUpdater())
         installUpdater();

      // The original setting is kept in the field and the property is cleared below; addMenuItem
      // restores it only after adding a Windows menu, so on other platforms the property ends as
      // false.
      tellUserHowToStart = getPropertyList().getBooleanProperty("tellUserHowToStart");

      // Don't tell the user how to start unless we created a Windows menu
      getPropertyList().setBooleanProperty("tellUserHowToStart", false);

      // The submenu parameter gets passed to the addMenuItem method.
      submenu = installer.getProperty("submenu", "");

      // Each property in this list is one menu: its name is the menu name, and its value is a
      // serialized PropertyList holding that menu's settings.
      list = getPropertyList().getPropertyListProperty("menus");
      iter = list.propertyNamesList().iterator();

      if (iter.hasNext()) {
         // There are menu entries, so set up for windows menus.
         if (OS.isWindows() && windowsMenus == null) {
            // Delay initializing WindowsMenus until we
            // know that we actually have menu entries.
            windowsMenus = new WindowsMenus(log);
         }
      }

      while (iter.hasNext()) {
         menuName = (String)iter.next();
         menuValue = list.getProperty(menuName);
         // Entries without a value are skipped silently. Each value is parsed into its own
         // property list and checked by MenuUtilities.menuOk against the installer properties
         // before it is added.
         if (menuValue != null){
            logMessage("---- start menu ----");
            menuProperties = new PropertyList();
            menuProperties.fromString(menuValue);
            if (MenuUtilities.menuOk(menuProperties, getPropertyList())) {
               logMessage("menu name: " + menuName);
               addItem(menuName, menuProperties);
               logMessage("added menu: " + menuName);
            } else {
               logMessage("not ok to add menu: " + submenu);
            }
            logMessage("---- end menu ----");
         }
         // Be nice and let others run while setting up the menu.
         if (iter.hasNext()){
            // Yields between entries only, not after the last one.
            TimeSharer.yield();
         }
      }

      // After all menus, the updater may get a version.txt update, an on-demand Update menu and
      // the list of Java launchers found above.
      if (needUpdater()) {

         packageName = installer.getProperty("packageName", "Applications");

         String installType;
         installType = packageName;

         // With several components, the installType property, which defaults to the package name,
         // names both the version.txt entry and the Update menu.
         if (CustomInstaller.multipleComponents()) {
            // This package contains multiple installers,
            // so update the app's version.txt file.
            installType = getPropertyList().getProperty("installType", packageName);
            logMessage("creating updater for " + installType);
            configVersionInfo(installType, installDir);
         }

         // Adds a menu only when autoupdateOnDemand is set. It reuses the per-menu fields, so it
         // must run after the loop.
         createUpdateOnDemandMenu(installType);

         // Skipped when no Java launcher was recorded, which leaves any javaMenus value already in
         // update.control untouched.
         if (javaMenus.iterator().hasNext()){
            addJavaMenusToUpdater();
         }
      }
   }

   /**
    * Loads one menu entry into the shared fields and resolves its start directory, then hands off
    * to addMenuItem.
    */
   private final void addItem(String menuName, PropertyList menuProperties) {
      String cmdPrefix;
      String javaCmdPrefix;
      String execDir;

      // Both prefixes are built for every menu, the first without a console and the second with
      // one, and useJavaConsole below picks which is used.
      cmdPrefix = getCommandPrefix(getClasspath(), false);
      javaCmdPrefix = getCommandPrefix(getClasspath(), true);

      longName = menuProperties.getProperty("longName");
      shortName = menuProperties.getProperty("shortName");
      useJavaCommandPrefix = getUseJavaCommandPrefix(menuProperties);
      useJavaConsole = getUseJavaConsole(menuProperties);
      executableFile = getExecutableFile(menuProperties);
      commandLineArguments = getCommandLineArguments(menuProperties);
      // The icon name goes through MenuUtilities.getIconFilename once here; addMenuItem and the
      // platform helpers later ask for a platform-specific variant of it.
      iconFilename = MenuUtilities.getIconFilename(menuProperties.getProperty("iconFilename"));

      // Called for each menu, so update.control ends with the console flag and icon of the last
      // menu handled.
      if (needUpdater()) {
         saveUpdaterMenuSettings();
      }

      if (useJavaConsole) {
         cmdPrefix = javaCmdPrefix;
      }

      execDir = installDir;

      // A null executableFile skips the path handling, and execDir stays the install directory.
      if (executableFile != null) {
         int index;
         String dir;
         String s;

         // Both kinds of slash become the platform separator, so menu data written with either
         // style resolves on the current platform.
         executableFile = executableFile.replace('/', File.separatorChar);
         executableFile = executableFile.replace('\\', File.separatorChar);

         s = menuProperties.getProperty("executableFile", "");
         s = s.replace('/', File.separatorChar);
         s = s.replace('\\', File.separatorChar);

         // A drive letter such as C:\tools\run.exe, with the colon at index 1, or a leading
         // separator such as /usr/bin/run marks an absolute path: execDir becomes empty and
         // executableFile keeps the full path.
         if ((s.indexOf(':') == 1) || (s.indexOf(File.separatorChar) == 0)) {
            execDir = "";
            logMessage("executableFile contains the full path " + s);
         } else {
            // A relative path moves its directory into execDir; for example bin/run.sh with
            // install directory /opt/app gives execDir /opt/app/bin and executableFile run.sh.
            index = s.lastIndexOf(File.separator);
            if (index != -1) {
               // executableFile contains a relative path,
               // so remove it from executableFile.
               dir = s.substring(0,index);
               execDir = installDir + File.separator + dir;

               index = executableFile.lastIndexOf(File.separator);
               if (index != -1) {
                  executableFile = executableFile.substring(index+1);
               }
            }
         }
      }

      logMessage("add menu to folder: " + submenu);
      // The classpath is fetched again here rather than passed down from the prefixes built above.
      addMenuItem(menuName,
                  cmdPrefix,
                  getClasspath(),
                  execDir);
   }

   private final boolean okToAddMenus() {
      boolean ok = true;

      // Windows menus rely on the WinCmds.exe helper, so it must be extracted into the temp
      // directory or already be there.
      if (ok && OS.isWindows()) {
         String filename = "WinCmds.exe";
         File f = TempFiles.getFile(filename);
         ok = false;
         // An earlier extraction counts: an existing temp file is accepted even when extractFile
         // fails.
         if (installer.extractFile(filename) || f.exists()){
            ok = true;
         }
         if (!ok){
            installer.logError("unable to extract " + f.getPath());
         }
      }

      return ok;
   }

   /**
    * Expands placeholders, normalizes the shared fields and creates the item for the current
    * platform, then saves its launch arguments.
    */
   private final void addMenuItem(String menuName, String cmdPrefix, String classpath, String execDir) {
      int index;
      String currentDir = execDir;


      // Every occurrence of each placeholder is replaced, in the order [$AppDir] (this menu's
      // start directory), [$JavaHomeDir], then [$UserHomeDir]; for example [$AppDir]/data with
      // execDir /opt/app becomes /opt/app/data.
      if (commandLineArguments != null){
         while((index=commandLineArguments.indexOf("[$AppDir]")) != -1){
            commandLineArguments = commandLineArguments.substring(0,index) + currentDir + commandLineArguments.substring(index+"[$AppDir]".length());
         }

         currentDir = getJavaHome();
         while((index=commandLineArguments.indexOf("[$JavaHomeDir]")) != -1){
            commandLineArguments = commandLineArguments.substring(0,index) + currentDir + commandLineArguments.substring(index+"[$JavaHomeDir]".length());
         }

         currentDir = getUserHome();
         while((index=commandLineArguments.indexOf("[$UserHomeDir]")) != -1){
            commandLineArguments = commandLineArguments.substring(0,index) + currentDir + commandLineArguments.substring(index+"[$UserHomeDir]".length());
         }
         // On Unix-like systems this turns backslashes, including any in the substituted
         // directories, into slashes; on Windows it changes nothing.
         commandLineArguments = commandLineArguments.replace('\\', File.separatorChar);
      }

      // When the command runs java, strip the .class off the executable.
      if (useJavaCommandPrefix && (executableFile != null) && (executableFile.indexOf(ClassExtension) != -1)){
         String s;
         // The suffix is dropped only when the prefix contains jre or java in any letter case;
         // Main.class becomes Main, cut at the last .class.
         s = cmdPrefix.toLowerCase();
         index = s.indexOf("jre");
         if (index < 0){
            index = s.indexOf("java");
         }
         if (index >= 0){
            index = executableFile.lastIndexOf(ClassExtension);
            executableFile = executableFile.substring(0,index);
         }
      }

      // A trailing space keeps the prefix apart from whatever is appended after it, and
      // saveMenuArguments splits on it.
      if (!cmdPrefix.endsWith(" ")){
         cmdPrefix += ' ';
      }

      // Values are trimmed and normalized in place, so saveMenuArguments and the updater see them
      // this way; each of these fields must be non-null here.
      submenu = submenu.trim();
      installDir = installDir.trim();
      execDir = execDir.trim();
      longName = longName.trim();
      shortName = shortName.trim();
      iconFilename = iconFilename.trim();
      iconFilename = iconFilename.replace('/', File.separatorChar);
      iconFilename = iconFilename.replace('\\', File.separatorChar);
      executableFile = executableFile.trim();
      executableFile = executableFile.replace('/', File.separatorChar);
      executableFile = executableFile.replace('\\', File.separatorChar);
      commandLineArguments = commandLineArguments.trim();

      logMessage("OS name: " + System.getProperty("os.name"));
      logMessage("Submenu: " + submenu);
      logMessage("Menu item long name: " + longName);
      logMessage("Menu item short name: " + shortName);
      logMessage("Path to icon basename: " + iconFilename);
      logMessage("Product name: " + longName);
      logMessage("Executable: " + executableFile);
      logMessage("Cmd args: " + commandLineArguments);
      logMessage("Start dir: " + execDir);
      logMessage("Install dir: " + installDir);

      // Windows needs a long name, macOS a long name and Unix a short name; a menu lacking the
      // name for its platform is skipped without error.
      if (OS.isWindows()) {

         if (longName.length() > 0) {
            String s = MenuUtilities.getIconFilename(iconFilename, "ico");
            addWindowsMenuItem(cmdPrefix, execDir, s);
            // The saved tellUserHowToStart value is restored only here, so the user is told how to
            // start the program only after a Windows menu was attempted.
            getPropertyList().setBooleanProperty("tellUserHowToStart", tellUserHowToStart);
            saveMenuArguments(menuName, cmdPrefix);
         }

      } else {

         // On macOS a Java program that wants a console gets a .command launch script, named after
         // the long name when there is no short name; every other program gets an application
         // launcher.
         if (OS.isMac()) {
            if (longName.length() > 0) {
               if (useJavaCommandPrefix && useJavaConsole) {
                  // A Java program with a console gets a launch script.
                  if (shortName.length() <= 0) {
                     shortName = longName;
                  }
                  buildUnixLaunchScript(menuName, cmdPrefix, execDir);
                  saveMenuArguments(menuName, cmdPrefix);
               } else {
                  addMacOsLauncher(cmdPrefix, classpath, execDir);
                  saveMenuArguments(menuName, cmdPrefix);
               }
            }
         } else {
            if (shortName.length() > 0) {
               buildUnixLaunchScript(menuName, cmdPrefix, execDir);
               saveMenuArguments(menuName, cmdPrefix);
            }
         }
      }
   }

   /**
    * Writes a launch script through MacOS or UnixMenu, configured from the shared fields; on macOS
    * the script name gets a .command suffix, while the Unix branch passes shortName unchanged.
    */
   private final void buildUnixLaunchScript(String menuName, String cmdPrefix, String execDir) {
      String scriptName;

      scriptName = shortName;

      if (OS.isMac()) {
         scriptName += ".command";
         MacOS mac = new MacOS(log);
         mac.setLaunchDirName(installDir);
         mac.setSubmenu(submenu);
         mac.setInstallDir(execDir);
         mac.setWorkingDir(execDir);
         mac.setLongName(longName); // app bundle name
         mac.setShortName(scriptName); // basename for script to launch the program
         mac.setExecutableFile(executableFile);
         mac.setCommandLineArguments(commandLineArguments);
         mac.setIconFilename(iconFilename);
         mac.addLaunchScript(useJavaCommandPrefix, useJavaConsole, cmdPrefix, true);
         addCreatedDirs(scriptName, mac.getCreatedDirs());
      } else {
         // Unix menus use a KDE-style icon name derived from the current icon, and the field keeps
         // that converted name.
         iconFilename = MenuUtilities.getKdeIconFilename(iconFilename);
         UnixMenu unix = new UnixMenu(log);
         unix.setSubmenu(submenu);
         unix.setInstallDir(execDir);
         unix.setWorkingDir(execDir);
         unix.setLaunchDirName(installDir);
         unix.setLongName(longName);
         unix.setShortName(shortName);
         unix.setExecutableFile(executableFile);
         unix.setCommandLineArguments(commandLineArguments);
         unix.setIconFilename(iconFilename);
         unix.addLaunchScript(useJavaCommandPrefix, useJavaConsole, cmdPrefix);
         addCreatedDirs(scriptName, unix.getCreatedDirs());
      }

      // Keep track of the java menus so we can add them
      // to the auto-update feature.
      if (useJavaCommandPrefix){
         // Only Java launchers are tracked for auto-update, and addJavaMenu records the short name
         // only if a file with that name exists in execDir.
         addJavaMenu(execDir, shortName);
      }

      // Arguments are saved here and again by addMenuItem after this returns; both writes use the
      // same key and the same field values.
      saveMenuArguments(menuName, cmdPrefix);
   }

   /**
    * Stores the menu's launch command as a list under <menuName>MenuArguments: the prefix split
    * into words when the menu runs Java, then the executable, then its arguments.
    */
   private final void saveMenuArguments(String menuName, String cmdPrefix) {
      String key;
      String value;
      List list;

      logMessage("saving menu arguments for " + menuName);

      list = new Vector();

      if (useJavaCommandPrefix){
         list = addArguments(cmdPrefix, list);
      }
      list.add(executableFile);
      logMessage("         arg: " + executableFile);
      list = addArguments(commandLineArguments, list);

      // Example: menu app with prefix "java -cp a.jar ", executable Main and arguments -v stores
      // java, -cp, a.jar, Main and -v under appMenuArguments, serialized by
      // StringConversions.fromList.
      key = menuName + "MenuArguments";
      value = StringConversions.fromList(list);
      getPropertyList().setProperty(key, value);
      logMessage("saved " + key + ": " + value);
   }

   /**
    * Splits str at spaces and appends each word to list, which is also returned. Empty words from
    * repeated spaces are dropped, and the remaining tail is added after the loop; a  b gives a and
    * b, and a trailing space adds nothing extra. str must not be null.
    */
   List addArguments(String str, List list) {
      int index;
      int end;
      int quote1;
      int quote2;
      String text;
      String arg;
      List ret;

      ret = list;
      text = str;

      index = text.indexOf(" ");
      while (index != -1){
         end = index;
         // A quote before the current space starts a quoted word, and the end moves to the closing
         // quote plus one following space; when text has no quote, quote2 works out to -1 and the
         // plain split at the space is kept.
         quote1 = text.indexOf(Quote);
         if (quote1 < index){
            quote2 = text.substring(quote1+1).indexOf(Quote) + quote1+1;
            if (quote2 != -1){
               if ((quote2+1) < text.length()){
                  if (text.charAt(quote2+1) == ' '){
                     quote2++;
                  }
               } else {
                  // The second quote is at the end of the text.
                  // Add a space after it.
                  text += ' ';
                  quote2++;
               }
               end = quote2;
            }
         }

         // Surrounding quotes are removed only when the word both starts and ends with a double
         // quote.
         arg = text.substring(0,end);
         int start = 0;
         if (arg.length() > 0){
            // Remove the quotes around a quoted argument.
            if ((arg.charAt(start) == '"') &&
                (arg.charAt(arg.length() - 1) == '"')){

               arg = arg.substring(start+1,arg.length()-1);
            }
            ret.add(arg);
            logMessage("         arg: " + arg);
         }

         // Drops the word and the one separator after it; when that separator was the last
         // character, nothing remains.
         if ((end+1) < text.length()){
            text = text.substring(end+1);
         } else {
            // The space before the args was the last character
            // in text, so set text to a blank value.
            text = "";
         }
         index = text.indexOf(" ");
      }

      // The text after the last space, or the whole text when it had no space, is the final word.
      if (text.length() > 0){
         ret.add(text);
         logMessage("         arg: " + text);
      }

      return ret;
   }

   /**
    * Builds a macOS application launcher with the icns icon, Mac-style JVM parameters, the version
    * and info strings and a JVM version pattern; for Java programs the returned launch script is
    * recorded for auto-update.
    */
   void addMacOsLauncher(String cmdPrefix,
                         String classpath,
                         String execDir) {
      boolean needAppDir;
      boolean needJavaHomeDir;
      boolean needUserHomeDir;
      String exec;
      String icon;
      String jvmVersion;
      String parameters;
      String info;
      String version;
      String comments;
      String absClasspath;
      String launchScript;
      MacOS mac;

      // Only the Java home and user home placeholders are expanded now; [$AppDir] is left for
      // getExtraMacJvmParameters to rewrite relative to the app package.
      needAppDir = false;
      needJavaHomeDir = true;
      needUserHomeDir = true;
      exec = null;

      icon = MenuUtilities.getIconFilename(iconFilename,"icns");

      parameters = getExtraMacJvmParameters(needAppDir, needJavaHomeDir, needUserHomeDir, execDir);
      info = installer.getProperty("packageName", "");
      info += " by " + installer.getProperty("author", "");
      info += " (" + installer.getProperty("packageCopyright", "") + ')';
      version = installer.getProperty("packageVersion", "");
      comments = installer.installerCreatedBy();

      absClasspath = JRE.convertOnlyFileSeparators(classpath);

      jvmVersion = getMacJvmVersion();

      mac = new MacOS(log);
      mac.setSubmenu(submenu);
      mac.setInstallDir(execDir);
      mac.setWorkingDir(execDir);
      mac.setLaunchDirName(execDir);
      mac.setLongName(longName);
      mac.setShortName(shortName);
      mac.setExecutableFile(executableFile);
      mac.setCommandLineArguments(commandLineArguments);
      mac.setIconFilename(icon);
      // addMacLauncher returns the launch script name, which is what gets recorded as a Java menu
      // below.
      launchScript = mac.addMacLauncher(useJavaCommandPrefix,
                                        useJavaConsole,
                                        cmdPrefix,
                                        version,
                                        absClasspath,
                                        parameters,
                                        jvmVersion,
                                        info,
                                        comments,
                                        true);
      addCreatedDirs(longName, mac.getCreatedDirs());

      if (useJavaCommandPrefix){
         addJavaMenu(execDir, launchScript);
      }
   }

   /**
    * Keep track of the java menus so we can add them to the auto-update feature.
    *
    * @param execDir The directory containing the launch script.
    * @param launchScript The name of the launch script.
    */
   private final void addJavaMenu(String execDir, String launchScript) {
      File file;

      // Missing names are only logged; an existing file is stored by its name alone, without
      // execDir.
      if ((execDir == null) || (launchScript == null)){
         logMessage("unable to add java menu");
         logMessage("exec dir: " + execDir);
         logMessage("launch name: " + launchScript);
      } else {
         file = new File(execDir,launchScript);
         if (file.exists()){
            javaMenus.add(file.getName());
         }
      }
   }

   /**
    * Builds a JVM version pattern ending in * or + from the installer's required, minimum and
    * maximum versions.
    */
   private final String getMacJvmVersion(){
      String ret;
      String required;
      String min;
      String max;

      // Anything after an underscore is removed first, so 1.6.0_20 is handled as 1.6.0.
      required = stripSubversion(installer.getProperty("jvmRequiredVersion", ""));
      min = stripSubversion(installer.getProperty("jvmMinVersion", ""));
      max = stripSubversion(installer.getProperty("jvmMaxVersion", ""));

      // A required version takes priority: a value without a dot gets * appended, so 6 becomes 6*,
      // while 1.6 is used unchanged.
      if (required.length() > 0){
         int index;
         ret = required;
         index = ret.indexOf(".");
         if ((index == -1) || (ret.length() <= index)){
            ret += '*';
         } else if (ret.substring(index).indexOf(".") == -1){
            ret += '*';
         }
      } else if (min.length() > 0){
         // With only a minimum the result is min+. With a maximum too, the maximum is cut at its
         // last dot when it has two or more dots, so 1.6.0 becomes 1.6; a minimum starting with
         // that prefix then gives min*, as 1.6.1 gives 1.6.1*, and otherwise min+, as 1.5 gives
         // 1.5+. A maximum without a dot also gives min+.
         ret = min;
         if (max.length() > 0){
            int index1;
            int index2;

            index1 = max.indexOf(".");
            index2 = max.lastIndexOf(".");
            if (index1 != -1){
               if (index1 != index2){
                  max = max.substring(0,index2);
               }
               if (min.startsWith(max)){
                  ret += '*';
               } else {
                  ret += '+';
               }
            } else {
               ret += '+';
            }
         } else {
            ret += '+';
         }
      } else {
         // No required or minimum version, so use the
         // running JVM's version or later.
         ret = stripSubversion(System.getProperty("java.version", "1.4")) + '+';
      }

      return ret;
   }

   /**
    * Returns everything before the first underscore, the whole string when there is none, and null
    * for null; for example 1.5.0_06 gives 1.5.0.
    */
   String stripSubversion(String str){
      String ret;
      ret = str;
      if (str != null){
         int index;
         index = str.indexOf("_");
         if (index != -1){
            ret = str.substring(0,index);
         }
      }
      return ret;
   }

   /**
    * Adds a Windows Start menu item and a desktop shortcut. Java menus first try a per-program
    * launcher exe copied from a template and configured by a JExpress properties file; when that
    * route is unavailable or fails, a plain item that runs the command directly is added instead.
    */
   void addWindowsMenuItem(String cmdPrefix,
                           String startDir,
                           String iconFilename) {
      boolean addPlain;
      File exe;
      File tplExe;
      String args;
      String execFilename;
      String propertiesFilename;

      addPlain = true;
      execFilename = null;

      logMessage("    menu name " + longName);
      logMessage("  install dir " + installDir);
      logMessage("    start dir " + startDir);
      logMessage("     use Java " + useJavaCommandPrefix);
      logMessage("  use console " + useJavaConsole);
      logMessage("   cmd prefix " + cmdPrefix);
      logMessage("   executable " + executableFile);
      logMessage("     cmd args " + commandLineArguments);
      logMessage("    icon file " + iconFilename);

      tplExe = MenuUtilities.getJavaAppTemplate();

      if (useJavaCommandPrefix && tplExe != null){

         if (tplExe.exists()){
            int index;
            String name = longName;
            // Remove any spaces from the app name so we don't have to add quotes
            // to everything.
            index = name.indexOf(" ");
            // Spaces are removed one at a time, so My App becomes MyApp and the launcher is
            // MyApp.exe in the install directory.
            while (index > -1){
               name = name.substring(0,index) + name.substring(index+1);
               index = name.indexOf(" ");
            }
            try{
               String propertiesArgs;
               boolean ok;

               ok = true;
               exe = new File(installDir, name + ".exe");

               // Map this app to its exe name.
               execFilename = exe.getPath();
               // CommandMap maps the long name to the launcher path; the catch below maps it back
               // to null when building the launcher fails.
               CommandMap.put(longName, execFilename);

               // Decide whether the command line arguments go on the menu item's command line
               // or into the properties file's args list.
               args = execFilename + ' ' + commandLineArguments;

               // Depending on the length of the combined command, the arguments go either onto the
               // shortcut's command line or into the properties file's args list, and the branch
               // taken is logged.
               if (args.length() <= 1){
                  // Add the arguments to the menu's command line, not
                  // to the properties file's args list.
                  args = commandLineArguments;
                  propertiesArgs = "";
                  logMessage("cmd args being added to menu's command line, not properties file");
               } else {
                  // Make the menu's command line just the exe,
                  // and add the args to the properties file.
                  args = "";
                  propertiesArgs = commandLineArguments;
                  logMessage("cmd args being added to properties file, not the menu");
               }

               // Any launcher left by an earlier install is replaced with a fresh copy of the
               // template.
               if (exe.exists()){
                  exe.delete();
               }
               FileSystem.copyFile(tplExe, exe);

               // The properties file is named after the space-free name, so MyApp.exe pairs with
               // JExpress/MyApp.properties.
               propertiesFilename = createPropertiesFile(cmdPrefix,
                                                         startDir,
                                                         propertiesArgs,
                                                         name);
               if (propertiesFilename != null){
                  logMessage("    creating the launcher " + propertiesFilename);
                  // JavaAppPatcher receives the launcher, the relative properties path and the
                  // install directory; that relative path is also what javaMenus records for the
                  // updater.
                  new JavaAppPatcher(execFilename,propertiesFilename,installDir);
                  // Keep track of the java menus so we can add them to the auto-update feature.
                  javaMenus.add(propertiesFilename);
               } else {
                  logMessage("    unable to create launcher");
                  ok = false;
               }

               if (ok){
                  logMessage("      submenu " + submenu);
                  logMessage("    menu item " + longName);
                  logMessage("  install dir " + installDir);
                  logMessage("   executable " + exe.getName());
                  logMessage("     cmd args " + args);
                  logMessage("    icon file " + iconFilename);

                  // The item and shortcut run the launcher by its bare name from the install
                  // directory, while the menu's start directory is recorded in the properties
                  // file.
                  ok = windowsMenus.addMenuItem(submenu,
                                                longName,
                                                installDir,
                                                exe.getName(),
                                                args,
                                                "",  // description
                                                iconFilename);

                  logMessage("added menu: " + ok);

                  if (ok) {
                     ok = windowsMenus.addDesktopShortcut(longName,
                                                          submenu,
                                                          installDir,
                                                          exe.getName(),
                                                          args,
                                                          "", // description
                                                          iconFilename);
                     logMessage("added desktop icon: " + ok);
                  }

                  // Directories are recorded even when adding the item or the shortcut failed, so
                  // folders that were created are still listed.
                  addCreatedDirs(longName, windowsMenus.getCreatedDirs());

                  if (ok) {
                     addPlain = false;
                  }

               }
            } catch (Exception e){
               installer.logException(this, "Unable to create the launcher for " + longName + ".", e);
               // Cleanup after a failure removes the partly built launcher and the mapping;
               // addPlain stays true, so the plain item is tried next.
               new File(installDir, name + ".exe").delete();
               CommandMap.put(longName, null);
            }
         }
      }

      // Reached for non-Java menus, when no template exists, or when any launcher step failed.
      if (addPlain){
         boolean ok;

         // Here WindowsMenus builds the command itself from the prefix, executable and arguments,
         // starting in startDir, while the desktop shortcut below is given installDir.
         ok = windowsMenus.addMenuItem(submenu,
                                       longName,
                                       startDir,
                                       useJavaCommandPrefix,
                                       useJavaConsole,
                                       cmdPrefix,
                                       executableFile,
                                       commandLineArguments,
                                       "", // description
                                       iconFilename);

         logMessage("added menu: " + ok);

         if (ok) {
            // Add a shortcut icon to the desktop
            ok = windowsMenus.addDesktopShortcut(longName,
                                                 submenu,
                                                 installDir,
                                                 executableFile,
                                                 commandLineArguments,
                                                 "", // description
                                                 iconFilename);
            logMessage("added desktop icon: " + ok);
         }

         addCreatedDirs(longName, windowsMenus.getCreatedDirs());

         // Only the last failure, from the item or the shortcut, is reported through WindowsUtils.
         if (!ok) {
            logMessage(WindowsUtils.getLastError());
         }
      }
   }

   /**
    * Writes JExpress/<base>.properties in the install directory with the program name, the command
    * the launcher runs, its arguments and its start directory, then returns that relative path, or
    * null when writing fails.
    */
   String createPropertiesFile(String cmdPrefix, String startDir, String args, String base)  {
      String filename;
      String execFilename;
      String relArgs;
      File propertiesFile;
      PropertyList properties;
      FileOutputStream out;

      filename = null;
      // Both values are computed from executableFile before it is quoted below.
      execFilename = WindowsMenus.getExecutable(startDir, useJavaCommandPrefix, useJavaConsole, cmdPrefix, executableFile);
      relArgs = WindowsMenus.getArguments(startDir, useJavaCommandPrefix, useJavaConsole, cmdPrefix, executableFile, args);

      // Add quotes around the executable if it contains a space
      if ((executableFile.indexOf(' ') != -1) && (!executableFile.startsWith(Quote))){
         // The quoted form stays in the field, so saveMenuArguments, which addMenuItem runs after
         // this, stores the quoted executable.
         executableFile = '"' + executableFile + '"';
      }

      logMessage("saving properties for menu");
      logMessage("programName: " + longName);
      logMessage("execFilename: " + execFilename);
      logMessage("args: " + relArgs);
      logMessage("startDir: " + startDir);

      properties = new PropertyList();
      properties.setProperty("programName", longName);
      properties.setProperty("execFilename", execFilename);

      // Enable swing antialiasing.
      properties.setProperty("args", "-Dswing.aatext=true " + relArgs);

      properties.setProperty("startDir", startDir);
      // makeDirs creates installDir/JExpress when needed and records any new directories under
      // base.
      makeDirs(base, new File(installDir, "JExpress"));
      filename = "JExpress" + File.separator + base + ".properties";
      propertiesFile = new File(installDir, filename);
      try {
         // The stream is closed even if saving throws; any failure is logged and makes the result
         // null.
         out = new FileOutputStream(propertiesFile);
         try {
            properties.save(out, "Menu for " + longName);
         } finally {
            out.close();
         }
      } catch (Exception e){
         logMessage("unable to create propropertiesFilename: " + filename);
         filename = null;
      }

      return filename;
   }

   /**
    * Every updater step depends on this check: installUpdater, the per-menu update settings and
    * the work after the menu loop.
    */
   boolean needUpdater(){
      return !installer.getPropertyList().getBooleanProperty("autoupdateNever");
   }

   /**
    * Builds a menu named Update <package> that runs the updater class from the updater jar. It
    * overwrites the shared per-menu fields and passes packageName as the menu name, so its
    * arguments are saved as <packageName>MenuArguments.
    */
   void createUpdateOnDemandMenu(String packageName) {
      if (installer.getPropertyList().getBooleanProperty("autoupdateOnDemand")){
         // Update is desired on-demand,
         // so create a menu to launch it.

         String cmdPrefix;
         String dir;
         String name;
         String icon;

         // The console choice comes from the useJavaConsole field as it stands here, which is the
         // last menu's value, before the field is set to false below.
         cmdPrefix = getCommandPrefix(getUpdaterClasspath(), useJavaConsole);

         makeDirs(packageName, new File(installDir, "JExpress"));

         dir = "";
         if (OS.isWindows()) {
            icon = MenuUtilities.getIconFilename("jexupd", "ico");
            // The updater can need Windows menus even when the menus list was empty, so
            // WindowsMenus is created here if addItems did not create it.
            if (windowsMenus == null) {
               windowsMenus = new WindowsMenus(log);
            }
         } else if (OS.isMac()) {
            icon = MenuUtilities.getIconFilename("jexupd", "icns");
         } else {
            icon = MenuUtilities.getKdeIconFilename("jexupd");
         }
         logMessage("update icon filename: " + icon);

         name = "update";
         longName = "Update " + packageName;
         shortName = "update";
         // The updater runs as Java without a console, from the install directory, with no
         // arguments.
         useJavaCommandPrefix = true;
         useJavaConsole = false;
         executableFile = "com.valbeza.JExpress.Updater.JExpressUpdater";
         commandLineArguments = "";
         iconFilename = icon;

         addMenuItem(packageName, cmdPrefix, getUpdaterClasspath(), installDir);
      }
   }

   /**
    * Copies the current menu's console flag and icon, plus the packJarFile setting, into
    * update.control, but only when that file already exists and loads; otherwise nothing is
    * written.
    */
   void saveUpdaterMenuSettings() {
      File iconFile;
      File iconDir;
      File dir;
      String iconName;

      dir = getUpdaterDir();

      if (updateProperties == null){
         updateProperties = new PropertyList();
      }

      if (loadUpdatePropertyList(dir)){
         iconFile = new File(iconFilename);
         iconDir = iconFile.getParentFile();
         // Keeps only the icon's parent directory name and file name. For example,
         // /opt/app/icons/app.png gives icons/app.png, which is read relative to the install
         // directory. A menu without an icon gives "".
         iconName = iconDir == null ? iconFile.getName() : new File(iconDir.getName(), iconFile.getName()).getPath();

         // Program icon name is relative to the install directory.
         logMessage("relative program icon name: " + iconName);
         updateProperties.setBooleanProperty("useJavaConsole", useJavaConsole);
         updateProperties.setProperty("programIcon", iconName);
         updateProperties.setBooleanProperty("packJarFile", getPropertyList().getBooleanProperty("packJarFile", false));

         saveUpdatePropertyList(dir);
      }
   }

   /**
    * Writes update.control under installDir/JExpress once per run. An existing file keeps its
    * values; otherwise a 15 minute download limit and empty proxy and login credentials are set as
    * defaults. The JVM parameters, user classpath, download URL and program name are then set from
    * the installer.
    */
   void installUpdater() {
      File dir;

      if (!updaterInstalled){
         try {
            dir = getUpdaterDir();
            updateProperties = new PropertyList();
            if (!loadUpdatePropertyList(dir)){
               int maxMins = 15;
               String value;
               value = "";
               updateProperties.setProperty("maxMinsToDownloadFile", maxMins);
               updateProperties.setProperty("proxyPassword", value);
               updateProperties.setProperty("proxyUserName", value);
               updateProperties.setProperty("password", value);
               updateProperties.setProperty("userName", value);
            }

            String jvmParameters = getExtraJvmParameters(true, true, true, installDir);
            updateProperties.setProperty("jvmParameters", jvmParameters);

            String userClasspath = installer.getUserClasspath();
            updateProperties.setProperty("userClasspath", userClasspath);

            String downloadUrl = installer.getProperty("downloadUrl");
            updateProperties.setProperty("downloadUrl", downloadUrl);

            String programName = installer.getProperty("packageName");
            updateProperties.setProperty("programName", programName);

            // The directory is created just before saving, so a fresh install can write the file.
            dir.mkdirs();
            saveUpdatePropertyList(dir);
         } catch (Exception e){
            installer.logException(this, "Unable to install auto-update.", e);
         }
         // The flag is set even after an exception, so a failed attempt is not retried in the same
         // run.
         updaterInstalled = true;
      }
   }

   // Load the properties for auto-update from the auto-update directory.
   private final boolean loadUpdatePropertyList() {
      // Used by addJavaMenusToUpdater; loads into the updateProperties object that already exists.
      return loadUpdatePropertyList(getUpdaterDir());
   }

   /**
    * Loads update.control from dir into updateProperties and reports success; a missing or
    * unreadable file, or a null updateProperties, ends up as false through the catch.
    */
   private final boolean loadUpdatePropertyList(File dir) {
      FileInputStream in;
      boolean ok;

      ok = true;
      try {
         in = new FileInputStream(updatePropertiesFilename(dir));
         if (in != null){
            try {
               updateProperties.load(in);
            } finally {
               in.close();
            }
         } else {
            ok = false;
         }
      } catch (Exception e){
         ok = false;
      }

      return ok;
   }

   // Save the properties for auto-update into the auto-update directory.
   public boolean saveUpdatePropertyList() {
      return saveUpdatePropertyList(getUpdaterDir());
   }

   // Save the properties for auto-update into the auto-update directory.
   public boolean saveUpdatePropertyList(File dir) {
      boolean ok;
      String filename;
      FileOutputStream out;

      ok = true;

      // Overwrites update.control in dir. The directory must exist; failures are logged and
      // reported as false instead of being thrown.
      filename = updatePropertiesFilename(dir);
      try{
         out = new FileOutputStream(filename);
         try {
            updateProperties.save(out, "JExpress Update Properties");
         } finally {
            out.close();
         }
      } catch (Exception e){
         ok = false;
         logMessage("unable to save update properties " + filename);
      }

      return ok;
   }

   // The auto-update directory.
   private final File getUpdaterDir() {
      File ret;

      ret = null;

      try {
         // The JExpress subdirectory of the install directory; it is not created here.
         ret = new File(getApplicationDirectory(), "JExpress");
      } catch (Exception e){
         installer.logException(this, "Unable to install auto-update.", e);
      }

      return ret;
   }

   private final String updatePropertiesFilename(File dir) {
      return new File(dir,"update.control").getPath();
   }

   /**
    * Joins the recorded Java launchers with commas, so entries x and y give x,y, and stores the
    * result as javaMenus in update.control if the file loads.
    */
   private final void addJavaMenusToUpdater() {
      String str;
      Iterator iter;
      String name;

      str = "";
      iter = javaMenus.iterator();
      while (iter.hasNext()){
         if (str.length() > 0){
            str += ',';
         }
         name = (String)iter.next();
         str += name;
      }

      if (loadUpdatePropertyList()){
         updateProperties.setProperty("javaMenus", str);
         saveUpdatePropertyList();
      }
   }

   private final String getCommandPrefix(String classpath) {
      return getCommandPrefix(classpath, false);
   }

   /**
    * Builds the start of a Java command: the native executable for jvmCommandName, with or without
    * a console, then the extra JVM parameters, then -cp and the classpath, ending in a space. For
    * example java with no extra parameters and classpath a.jar gives "java -cp a.jar ", and with
    * -Xmx64m it gives "java -Xmx64m -cp a.jar ".
    */
   private final String getCommandPrefix(String classpath, boolean useJavaConsole){
      String cmd;
      String jvmCommandName;
      String jvmParameters;
      String shortPath;

      jvmCommandName = installer.getProperty("jvmCommandName", "");
      logMessage("jvm command name: " + jvmCommandName);

      cmd = JRE.getNativeExecutable(jvmCommandName, useJavaConsole);

      if (OS.isWindows()){
         // Put the short path in
         // so our scripts that can't handle
         // spaces can still run on Windows.
         shortPath = WindowsCommands.getAncientShortPath(cmd);
         // The short path is used only when one is returned; otherwise the long path is kept and
         // is quoted below if it contains a space.
         if ((shortPath != null) && (shortPath.length() > 0)){
            cmd = shortPath;
         }
      }

      logMessage("executable: " + cmd);

      // Placeholders are expanded against the install directory here, whatever start directory the
      // menu later uses.
      jvmParameters = getExtraJvmParameters(true, true, true, installDir);

      // The classpath is quoted only when it has a space and no quote anywhere; the command only
      // when it has a space and does not start with a quote.
      if ((classpath.indexOf(" ") != -1) &&
          (classpath.indexOf(Quote) == -1)){

         classpath = '"' + classpath + '"';
      }

      logMessage("classpath: " + classpath);

      if ((cmd.indexOf(" ") != -1) &&
          (!cmd.startsWith(Quote))){
         cmd = '"' + cmd + '"';
      }

      // jvmParameters is either empty or ends with a space, so -cp follows it directly.
      cmd += ' ' + jvmParameters + "-cp " + classpath + ' ';

      return cmd;
   }

   /**
    * Returns the installJvmParameters property with placeholders expanded and separators
    * converted, ending in a space when non-empty, or an empty string when unset. Each flag enables
    * one placeholder, and disabled ones are left as they are; for example -Dhome=[$AppDir] with
    * currentDir /opt/app gives "-Dhome=/opt/app ".
    */
   String getExtraJvmParameters(boolean addAppDir, boolean addJavaHome, boolean addUserHome, String currentDir){

      String jvmParameters;
      int index;

      jvmParameters = installer.getProperty("installJvmParameters", "");

      // Nothing is expanded or converted when the property is empty.
      if (jvmParameters.length() > 0){

         if (!jvmParameters.endsWith(" ")){
            jvmParameters += ' ';
         }

         if (addAppDir){
            while((index=jvmParameters.indexOf("[$AppDir]")) != -1){
               jvmParameters = jvmParameters.substring(0,index) + currentDir + jvmParameters.substring(index+"[$AppDir]".length());
            }
         }

         if (addJavaHome){
            // From here currentDir is reused as a scratch variable, so the caller's value applies
            // only to [$AppDir].
            currentDir = getJavaHome();
            logMessage("javaHome: " + currentDir);
            while((index=jvmParameters.indexOf("[$JavaHomeDir]")) != -1){
               jvmParameters = jvmParameters.substring(0,index) + currentDir + jvmParameters.substring(index+"[$JavaHomeDir]".length());
            }
         }

         if (addUserHome){
            currentDir = getUserHome();
            logMessage("userHome: " + currentDir);
            while((index=jvmParameters.indexOf("[$UserHomeDir]")) != -1){
               jvmParameters = jvmParameters.substring(0,index) + currentDir + jvmParameters.substring(index+"[$UserHomeDir]".length());
            }
         }

         // Change the file.separator to match our platform.
         jvmParameters = JRE.convertOnlyFileSeparators(jvmParameters);

      }

      logMessage("jvmParameters: " + jvmParameters);
      return jvmParameters;
   }

   /**
    * Like getExtraJvmParameters, except that any [$AppDir] still present is rewritten to
    * $APP_PACKAGE/..; with addAppDir false, -Dd=[$AppDir]/data becomes -Dd=$APP_PACKAGE/../data.
    */
   String getExtraMacJvmParameters(boolean addAppDir, boolean addJavaHome, boolean addUserHome, String currentDir){
      String parameters;

      parameters = getExtraJvmParameters(addAppDir, addJavaHome, addUserHome, currentDir);

      if (parameters.length() > 0){
         int index;

         // Make sure the parameters end with a space.
         if (!parameters.endsWith(" ")) {
            parameters += ' ';
         }

         // Refer to the app dir relative to the app package.
         while((index=parameters.indexOf("[$AppDir]")) != -1){
            parameters = parameters.substring(0,index) + "$APP_PACKAGE/.." + parameters.substring(index+"[$AppDir]".length());
         }
      }

      logMessage("mac jvmParameters: " + parameters);
      return parameters;
   }

   /**
    * Menus run through the updater jar when autoupdateEveryStartup is set and with the user
    * classpath otherwise; getExecutableFile and getCommandLineArguments make the matching choice
    * for each menu.
    */
   String getClasspath() {
      String classpath;

      if (installer.getPropertyList().getBooleanProperty("autoupdateEveryStartup")){
         classpath = getUpdaterClasspath();
         logMessage("classpath with auto-update: " + classpath);
      } else {
         classpath = installer.getUserClasspath();
         logMessage("classpath: " + classpath);
      }
      return classpath;
   }

   /**
    * Relative to the start directory, for example ./JExpress/JExpressUpdater.jar on Unix-like
    * systems.
    */
   String getUpdaterClasspath() {
      return '.' + File.separator + "JExpress" + File.separator + getUpdaterJarFilename() ;
   }

   /**
    * Returns the install directory as a Windows short path where available, quoted if it still
    * contains a space.
    */
   String getCurrentDir() {
      String currentDir = getApplicationDirectory();
      if (OS.isWindows()){
         // Use the short path on Windows.
         currentDir = WindowsCommands.getAncientShortPath(currentDir);
      }

      // If there's a space in the current dir, quote it.
      if (currentDir.indexOf(" ") != -1){
         currentDir = Quote + currentDir + Quote;
      }
      return currentDir;
   }

   boolean getUseJavaCommandPrefix(PropertyList menuProperties){
      return menuProperties.getBooleanProperty("useJavaCommandPrefix");
   }

   /**
    * The console defaults to off when a menu does not set it.
    */
   boolean getUseJavaConsole(PropertyList menuProperties){
      return menuProperties.getBooleanProperty("useJavaConsole", false);
   }

   /**
    * True only when autoupdateEveryStartup is set and the menu runs Java; other menus launch
    * directly.
    */
   boolean autoupdateEveryStartup(PropertyList menuProperties){
      boolean ret;

      ret = false;
      if (installer.getPropertyList().getBooleanProperty("autoupdateEveryStartup")){
         if (getUseJavaCommandPrefix(menuProperties)){
            // Only Java menus update at every startup.
            ret = true;
         }
      }

      return ret;
   }

   /**
    * For menus that update at every startup the updater class runs instead, and
    * getCommandLineArguments moves the real executable into the arguments.
    */
   String getExecutableFile(PropertyList menuProperties){
      String execFile;
      if (autoupdateEveryStartup(menuProperties)){
         execFile = "com.valbeza.JExpress.Updater.JExpressUpdater";
      } else {
         execFile = menuProperties.getProperty("executableFile");
      }
      return execFile;

   }

   String getCommandLineArguments(PropertyList menuProperties){
      String args;
      if (autoupdateEveryStartup(menuProperties)){
         args = getUpdateEveryStartupCommandLineArguments(menuProperties);
      } else {
         args = menuProperties.getProperty("commandLineArguments", "");
      }
      return args;
   }

   /**
    * Puts the menu's own executable in front of its arguments, quoted if it contains a space; Main
    * with -v gives Main -v, and My App with -v gives "My App" -v. The executableFile property must
    * be set for such menus.
    */
   String getUpdateEveryStartupCommandLineArguments(PropertyList menuProperties){
      String args;
      String name;
      name = menuProperties.getProperty("commandLineArguments", "");
      args = name;
      name = menuProperties.getProperty("executableFile");
      if (name.indexOf(" ") != -1){
         name = Quote + name + Quote;
      }
      args = name + ' ' + args;
      return args;
   }

   String getUpdaterJarFilename(){
      String filename;
      filename = "JExpressUpdater.jar";
      return filename;
   }

   /**
    * Empty string when the applicationDirectory property is unset.
    */
   String getApplicationDirectory() {
      return installer.getProperty("applicationDirectory", "");
   }

   /**
    * Removes one trailing separator, so /usr/lib/jvm/ becomes /usr/lib/jvm and a placeholder
    * followed by a separator does not yield a double separator.
    */
   private final String getJavaHome() {
      String ret;
      ret = JRE.getJavaHome();
      if (ret.endsWith(File.separator)){
         ret = ret.substring(0,ret.lastIndexOf(File.separator));
      }
      return ret;
   }

   /**
    * The user.home property with one trailing separator removed, or an empty string when it is
    * unset.
    */
   private final String getUserHome() {
      String ret;
      ret = System.getProperty("user.home", "");
      if (ret.endsWith(File.separator)){
         ret = ret.substring(0,ret.lastIndexOf(File.separator));
      }
      return ret;
   }

   /**
    * Rewrites packageName in installDir/JExpress/version.txt to the given install type and drops
    * blank packageCopyright and webSite entries; a missing or unreadable file is only logged.
    */
   private final void configVersionInfo(String packageName, String installDir) {
      String proId;
      File versionDir;
      File versionFile;
      PropertyList p;
      FileInputStream in;

      proId = packageName;

      logMessage("updating version info for " + packageName);

      try {

         versionDir = new File(installDir, "JExpress");
         versionFile = new File(versionDir, "version.txt");

         p = new PropertyList();
         in = new FileInputStream(versionFile);
         try {
            p.load(in);
         } finally {
            in.close();
         }

         p.setProperty("packageName", proId);
         removeBlankValues(p);

         p.save(versionFile.getPath());
         logMessage("new package name: " + p.getProperty("packageName", ""));
         logMessage("saved version info in " + versionFile.getPath());

      } catch (Exception e){
         logMessage("unable to update version info for " + packageName);
      }
   }

   // Remove the blank copyright and web site values.
   private final void removeBlankValues(PropertyList p){
      // Null and empty values are removed the same way, so the saved version.txt has no entries
      // for them.
      String value;
      value = p.getProperty("packageCopyright");
      if ((value == null) || (value.length() <= 0)){
         p.removeProperty("packageCopyright");
      }
      value = p.getProperty("webSite");
      if ((value == null) || (value.length() <= 0)){
         p.removeProperty("webSite");
      }
   }

   /**
    * Appends directories to createdDirs in the reverse of the given order, skipping any already
    * present; the list a, a/b adds a/b then a. A null or empty list is only logged.
    */
   private final void addCreatedDirs(String name, List list) {

      if ((list == null) ||
          (list.isEmpty())){

         logMessage("no created subdirectories for " + name);

      } else {
         int index;
         String dir;

         if (createdDirs == null){
            createdDirs = new Vector();
         }

         logMessage("created dirs for " + name + ": " + list.size());

         // Process the list so children are listed before parents
         // so the child dirs can be easily removed before attempting
         // to remove the parents.
         for(index=list.size()-1; index >= 0; index--){
            dir = (String)list.get(index);
            if (!createdDirs.contains(dir)){
               createdDirs.add(dir);
               logMessage("created dir: " + dir);
            }
         }
      }
   }

   // Now that we've saved all menus, record the created dirs.

   final void saveCreatedDirs() {
      String value;

      // Stored as createdMenuDirs through StringConversions.fromList; nothing is set when no
      // directories were made.
      if ((createdDirs == null) || (createdDirs.size() <= 0)){

         logMessage("didn't create any dirs for menus");

      } else {

         value = StringConversions.fromList(createdDirs);
         getPropertyList().setProperty("createdMenuDirs", value);
         logMessage("created dirs for menus: " + value);
      }
   }

   /**
    * Creates startDir and any missing parents, and records what was created under name.
    */
   private final void makeDirs(String name, File startDir) {
      MakeDirs maker;
      maker = new MakeDirs();
      maker.mkdirs(startDir);
      addCreatedDirs(name, maker.getCreatedDirs());
   }

   private final void logMessage(String str){
      log.write(str);
   }

   /**
    * Clears every field except log, installer, windowsMenus and updated; within this class only
    * the constructor calls it.
    */
   private final void resetFields() {
      updateProperties = null;
      updaterInstalled = false;
      tellUserHowToStart = false;
      javaMenus = null;
      submenu = null;
      longName = null;
      shortName = null;
      useJavaCommandPrefix = false;
      useJavaConsole = false;
      executableFile = null;
      commandLineArguments = null;
      iconFilename = null;
      installDir = null;
      createdDirs = null;
   }
}
