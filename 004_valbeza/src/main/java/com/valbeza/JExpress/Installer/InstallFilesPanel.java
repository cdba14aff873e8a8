/*
 * Runs the file-unpacking step of the installer wizard. Entering the panel starts an
 * InstallSwinger, which checks the install properties and then extracts gzipped tar bundles from
 * install.jar (or, failing that, as a resource) into the application directory. It unpacks each
 * bundle while this panel shows progress, then deletes the bundle. The CustomInstaller flags
 * choose the layout: for multiple groups or components, the selected install type's folder bundles
 * go first and then the main bundle; for multiple-directory installs, that happens for every file
 * group in its own directory; otherwise only the main bundle is extracted. The static gettingFiles
 * flag marks a run in progress, and the result goes into gotFiles and the installSuccessful
 * property.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileGroup;
import com.valbeza.io.GZipper;
import com.valbeza.io.JarFile;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.io.UnpackJarFile;
import com.valbeza.lang.TimeSharer;
import com.valbeza.net.Downloader;
import com.valbeza.net.DownloaderStatus;
import com.valbeza.runtime.ThreadManager;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.ListEditor;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.util.PropertyList;

import java.io.CharArrayWriter;
import java.io.File;
import java.util.Iterator;

/**
 *  Panel to show status of installation of distribution files.
 */
public class InstallFilesPanel extends StatusPanel
   implements JExpressConstants, InstallPropertyNames, InstallerConstants,
              DownloaderStatus, TextDisplayable {

   static final boolean debugging = false;

   // Concurrency: to run once at a time
   private static volatile boolean gettingFiles = false;
   private static long totalBytes = 100, bytesWritten = 0;

   private Log log;
   private String displayName, controlUrl;
   private long totalBytesToReceive;
   private int totalFileCount;
   private Downloader downloader;
   /**
    * gotFiles is set true only by installFromFile after every extraction succeeded, and it drives
    * enter, isOk and swingAfter. silentInstall is read in swingBefore; when it is set, gotError
    * aborts instead of relying on popups.
    */
   private boolean canceled, gotFiles, silentInstall;
   private int filesInJarCount;

   public void enter() {
      // When the files were already extracted in an earlier visit, the panel skips straight ahead
      // instead of unpacking again.
      if (gotFiles) {
         log("got files so showing next panel");
         showNextPanel();
         log("showed next panel");
      } else {
         new InstallSwinger().execute();
      }
   }

   public String getName() {
      return "InstallFilesPanel";
   }

   public boolean isOk() {
      return gotFiles;
   }

   public void reset() {
      // Polls in 1 ms sleeps until the finally block in workInBackground clears gettingFiles, so
      // state is not cleared while an extraction is still running.
      while (gettingFiles) {
         // Wait for the InstallSwinger thread to finish up.
         ThreadManager.sleep(1);
      }
      gotFiles = false;
      gettingFiles = false;
   }

   public void userCanceled() {
      canceled = true;
      // The canceled flag is set in every case; the downloader is told to stop only when one has
      // been assigned.
      if (downloader != null) {
         if (downloader.isDownloading()) {
            CustomInstaller.logToInstaller("User cancelled while downloading files.");
         }
         downloader.userCanceled(); // stops downloading
      }
   }

   public boolean isNextButtonEnabled() {
      return false;
   }

   public boolean isPreviousButtonEnabled() {
      return false;
   }

   public void displayText(String text) {
      setStatus(text);
   }

   /**
    * The value passed in is ignored; each call advances the bar by one step.
    */
   public void displayProgress(int value) {
      incrementProgressBar();
   }

   public void setFilename(String filename) {
      updateProgressBarLabel(filename);
   }

   public void setFileIndex(int fileIndex) {
      // Indexes of zero or below are ignored; with a known total, index 3 of 10 shows "File 3 of
      // 10", otherwise just "File 3".
      if (fileIndex > 0) {
         if (totalFileCount > 0) {
            setStatus("File " + fileIndex + " of " + totalFileCount);
         } else {
            setStatus("File " + fileIndex);
         }
      }
   }

   public void setTotalFileCount(int count) {
      totalFileCount = count;
   }

   public void setDone(boolean done) {
   }

   /**
    * swingBefore prepares labels and flags, workInBackground performs the setup check and
    * extraction, and swingAfter picks the next panel from gotFiles.
    */
   private class InstallSwinger extends Swinger {

      public void swingBefore() {
         // Setup is skipped while a run is already marked in progress; gettingFiles is cleared
         // only by the finally block in workInBackground.
         if (!gettingFiles) {
            String status = getLocalizedString("InstallingFiles");
            setLabels("", status, status);

            gettingFiles = true;
            setPreviousButtonEnabled(false);
            setNextButtonEnabled(false);

            // With multiple groups or components, the name shown is the installType property
            // (through getDisplayName); otherwise it is packageName, or empty.
            if (CustomInstaller.multipleFileGroups() || CustomInstaller.multipleComponents()) {
               displayName = getDisplayName();
               setFilename(displayName);
               updateUpperStatusLabel(getLocalizedString("Installing", ""));
            } else {
               displayName = getPropertyList().getProperty("packageName", "");
            }
            log("started installing files for " + displayName);
            silentInstall = getPropertyList().getBooleanProperty("silentInstall", false);
            CustomInstaller.logToInstaller("silent install " + String.valueOf(silentInstall));
         }
      }

      public void workInBackground() {
         try {
            // Extraction runs only if setupDownload passed; installSuccessful is written in either
            // case.
            boolean ok = setupDownload();
            if (ok) {
               ok = installFromFile();
            }
            getPropertyList().setBooleanProperty("installSuccessful", ok);
         } finally {
            // Clearing the flag in finally guarantees that reset's wait loop ends even if
            // extraction throws.
            gettingFiles = false;
         }
      }

      public void swingAfter() {
         // gotFiles matches the ok result of workInBackground, because installFromFile sets it
         // only on success.
         if (gotFiles) {
            log("got files; showing next panel");
            showNextPanel();
         } else {
            String error = getLocalizedString("UnableToGetFiles");
            CustomInstaller.logError(error);
            if (!silentInstall) {
               InstallerPopups.noteError(error);
            }
            log("got error; showing Final panel");
            showPanel("FinalPanel");
         }
      }
   }
   
   /**
    * packageName falls back to the bundle name, for example "MyAppJex.tar.gz"; with multiple
    * groups or components, installType replaces it, using the same fallback.
    */
   private final String getDisplayName() {
      String name = getPropertyList().getProperty("packageName", getDistributionBundle());
      if (CustomInstaller.multipleFileGroups() || CustomInstaller.multipleComponents()) {
         name = getPropertyList().getProperty("installType", getDistributionBundle());
      }
      return name;
   }

   /**
    * The checks run in order and stop at the first failure: the property list, controlUrl, then
    * the application directory. Each failure shows a popup unless the install is silent, and
    * reports through gotError, which aborts silent installs.
    */
   private final boolean setupDownload() {
      boolean ok = true;

      if (getPropertyList() == null) {
         if (!silentInstall) {
            InstallerPopups.noteError(getLocalizedString("NoProperties"));
         }
         ok = false;
         gotError("No properties");
      }

      if (ok) {
         controlUrl = getPropertyList().getProperty("controlUrl");
         if (controlUrl == null) {
            if (!silentInstall) {
               InstallerPopups.noteError(getLocalizedString("NoControlUrl"));
            }
            ok = false;
            gotError("No control url");
         }
      }

      // Multiple-directory installs skip this check because each file group names its own
      // directory; otherwise the directory is created ahead of extraction.
      if (ok && !CustomInstaller.multipleDirInstall()) {
         File unpackDirectory = null;
         String dir = getPropertyList().getProperty("applicationDirectory");
         if (dir != null) {
            unpackDirectory = new File(dir);
         }
         if (unpackDirectory == null) {
            if (!silentInstall) {
               InstallerPopups.noteError(getLocalizedString("NoAppDir"));
            }
            ok = false;
            gotError("No application directory");
         } else {
            unpackDirectory.mkdirs();
         }
      }

      return ok;
   }

   private final boolean installFromFile() {
      boolean ok = true;

      updateUpperStatusLabel(getLocalizedString("Unpacking"));

      String dir = getPropertyList().getProperty("applicationDirectory");
      // A missing applicationDirectory property is passed on as a null folder.
      if (extractDistributionFiles(dir == null ? null : new File(dir))) {
         gotFiles = true;
      } else {
         gotError(getLocalizedString("UnableToGetFiles"));
         ok = false;
      }
      return ok;
   }

   private final String getDistributionBundle() {
      // For example, safePackageName "MyApp" gives "MyAppJex.tar.gz".
      return getPropertyList().getProperty("safePackageName") + "Jex.tar.gz";
   }

   private final String getInstallerJarFilename() {
      return "install.jar";
   }

   private final boolean extractDistributionFiles(File parentFolder) {
      boolean extracted = false;

      // The multiple-groups or components test comes first, so an install that also sets
      // multipleDirInstall takes the single-folder multi path.
      if (CustomInstaller.multipleFileGroups() ||
          CustomInstaller.multipleComponents()) {
         extracted = extractMultiInstallerFiles(parentFolder);
      } else if (CustomInstaller.multipleDirInstall()) {
         // one application directory per file group
         extracted = extractServlet();
      } else { // single dir install
         extracted = extractSingleInstallerFiles(parentFolder);
      }

      return extracted;
   }

   private final boolean extractSingleInstallerFiles(File parentFolder) {
      boolean extracted = false;

      String name = getDistributionBundle();
      extracted = extractFiles(name, parentFolder);

      return extracted;
   }

   /**
    * The main bundle is extracted only if every bundle of the selected install type succeeded.
    */
   private final boolean extractMultiInstallerFiles(File parentFolder) {
      boolean extracted = false;

      // Unpack any group/install type first
      String fileGroup = getPropertyList().getProperty("installType");
      extracted = extractFileGroup(fileGroup, parentFolder);

      // unpack the application files
      if (extracted) {
         String name = getDistributionBundle();
         extracted = extractFiles(name, parentFolder);
      }

      return extracted;
   }

   /**
    * For each group in fileGroupsTypes, the target comes from the property "applicationDirectory"
    * plus the group name; group "Docs" reads "applicationDirectoryDocs". A missing property makes
    * new File(null) throw a NullPointerException, which is caught here and gives false. The loop
    * stops at the first failed group.
    */
   private final boolean extractServlet() {
      boolean movedOk = true;

      try {
         FileGroupsListEditor fileGroupsListEditor =
            new FileGroupsListEditor(new ListEditor());
         fileGroupsListEditor.fromString(getPropertyList().getProperty("fileGroupsTypes", ""));

         // for each file group
         Iterator elements = fileGroupsListEditor.getItems().iterator();
         while (movedOk && elements != null && elements.hasNext()) {
            FileGroup fileGroup = ((FileGroup)elements.next());
            String groupName = fileGroup.getName();
            String property = "applicationDirectory" + groupName;
            String dir = getPropertyList().getProperty(property);
            File destDir = new File(dir);
            // unpack the filegroup's bundle
            movedOk = extractFileGroup(groupName, destDir);
            // unpack the application files
            if (movedOk) {
               String name = getDistributionBundle();
               movedOk = extractFiles(name, destDir);
            }
            TimeSharer.yield();
         }
      } catch (Exception e) {
         logException("Unable to extract files", e);
         movedOk = false;
      }

      return movedOk;
   }

   /**
    * Finds the named group in fileGroupsTypes and turns each of its element strings into a bundle
    * name with getSafeFolderName, extracting bundles until one fails. An unknown group name yields
    * null from getNamedFileGroup, and the resulting exception is caught and returns false.
    */
   private final boolean extractFileGroup(String fileGroup, File parentFolder) {
      boolean ok = true;

      log("extracting files for " + fileGroup + " into " + parentFolder.getPath());

      try {
         FileGroupsListEditor fileGroupsListEditor =
            new FileGroupsListEditor(new ListEditor());
         fileGroupsListEditor.fromString(getPropertyList().getProperty("fileGroupsTypes", ""));

         FileGroupsListEditor fileGroupsListEditor2 =
            new FileGroupsListEditor(new ListEditor());
         fileGroupsListEditor2.fromString(getPropertyList().getProperty("fileGroupsFolders", ""));

         // get the files for fileGroup

         FileGroup theFileGroup = getNamedFileGroup(fileGroupsListEditor, fileGroup);
         Runtime.getRuntime().gc();
         Iterator folders = theFileGroup.getElements().iterator();
         while (folders != null && folders.hasNext() && ok) {
            String folder = getSafeFolderName((String)folders.next());
            ok = extractFiles(folder, parentFolder);
         }
         if (folders == null) {
            ok = false;
            log("Unable to get " + fileGroup + "'s folders.");
         }
      } catch (Exception e) {
         logException("Unable to extract " + fileGroup, e);
         ok = false;
      }
      return ok;
   }

   /**
    * Tries the bundle inside install.jar in the working directory first; any exception falls back
    * to CustomInstaller.getResourceAsFile. The bundle is then unpacked into the destination.
    */
   private final boolean extractFiles(String filename, File destination) {
      boolean unpacked = true;

      try {
         File file = new File(destination, filename);

         if (destination != null && !destination.exists()) {
            destination.mkdirs();
         }

         JarFile jarFile = new JarFile(getInstallerJarFilename());
         try {
            jarFile.unarchiveFileToDirectory(filename, destination);
         } finally {
            jarFile.close();
         }
         TempFiles.add(file);

         log(filename + " extracted from " + getInstallerJarFilename() +
             " to " + destination);

      } catch (Exception je) {
         // could not extract from the jar file; get files as a resource
         log("Attempting to extract  " + filename + " as a resource to " + destination.getPath());
         if (CustomInstaller.getResourceAsFile(filename, destination.getPath())) {
            log(filename + " extracted.");
         } else {
            logException("Unable to extract " + filename, je);
            unpacked = false;
         }
      }

      // The bundle file is deleted only after a successful unpack, so a failed bundle stays on
      // disk.
      if (unpacked) {
         File file = new File(destination, filename);
         unpacked = unpackFiles(file, destination);
      }
      if (unpacked) {
         File file = new File(destination, filename);
         file.delete();
      }

      return unpacked;
   }

   /**
    * This panel is passed as the GZipper's text display, so its callbacks (displayText,
    * setFilename, setFileIndex) drive the progress labels while the archive is unpacked. The gzip
    * file is closed in finally even if unpacking throws.
    */
   private final boolean unpackFiles(File file, File destination) {
      boolean unpacked = true;

      try {
         String filename = file.getPath();

         log(filename + ", exists: " + file.exists());

         GZipper gzipper = new GZipper();
         startProgressBar();
         gzipper.openGzipFile(filename);
         try {
            gzipper.setTextDisplay(this);
            updateUpperStatusLabel(getLocalizedString("InstallingFiles"));
            gzipper.unarchiveAllFiles(destination);
         } finally {
            gzipper.closeGzipFile();
         }

         log("Unpacked " + filename + " into " + destination.getPath());

         // When packJarFile is set, the whole destination tree is then searched for compressed
         // jars.
         if (getPropertyList().getBooleanProperty("packJarFile", false)) {
            unpacked = unpackCompressedJars(destination);
         }

      } catch (Exception e) {
         unpacked = false;
         logException(getLocalizedString("UnableToGetFiles"), e);
      }

      return unpacked;
   }

   /**
    * Walks the directory tree depth-first and hands every file ending in ".jex.gz" to
    * UnpackJarFile, stopping at the first failure. An empty directory returns true. A null listing
    * throws, and unpackFiles' handler catches it.
    */
   private final boolean unpackCompressedJars(File dir) {
      boolean ok = true;
      String name;
      String[] files = dir.list();
      if (files.length > 0) {
         for (int i = 0; i < files.length && ok; i++) {
            name = files[i];
            File f = new File(dir, name);
            if (f.isDirectory()) {
               ok = unpackCompressedJars(f);
            } else if (name.endsWith(".jex.gz")) {
               log("unpacking " + f.getPath());
               UnpackJarFile upj = new UnpackJarFile();
               ok = upj.unpack(f.getPath());
               log("unpacked ok: " + ok);
            }
            TimeSharer.yield();
         }
      }
      return ok;
   }

   /**
    * A linear search by exact, case-sensitive name that returns the first match, or null when none
    * matches.
    */
   private final FileGroup getNamedFileGroup(FileGroupsListEditor fileGroupsListEditor,
                                             String group) {
      Iterator allFileGroups = fileGroupsListEditor.getItems().iterator();
      FileGroup fileGroup = null;
      while (allFileGroups.hasNext() && fileGroup == null) {
         FileGroup gotFileGroup = (FileGroup)allFileGroups.next();
         if (gotFileGroup.getName().equals(group)) {
            fileGroup = gotFileGroup;
         }
         TimeSharer.yield();
      }
      return fileGroup;
   }

   /**
    * For example, "My Docs!" gives "MyDocsJex.tar.gz", and a name with no letters or digits, such
    * as "!!!", gives "folderJex.tar.gz".
    */
   private final String getSafeFolderName(String string) {
      String s = getSafeName(string);

      // if string does not contain any safe charcters
      if (s.length() <= 0) {
         s = "folder";
      }

      return (s + "Jex.tar.gz");
   }

   /**
    * The fall-through cases keep only lowercase letters, uppercase letters and decimal digits;
    * spaces, punctuation and other characters are dropped. If nothing is kept, the result is the
    * empty string.
    */
   private final String getSafeName(String string) {
      String s = "";

      CharArrayWriter cb = new CharArrayWriter();

      for (int i = 0; i < string.length(); i++) {
         switch (Character.getType(string.charAt(i))) {
            case Character.LOWERCASE_LETTER:
               // no break here
            case Character.UPPERCASE_LETTER:
               // no break here
            case Character.DECIMAL_DIGIT_NUMBER:
               cb.write(string.charAt(i));
         }
      }

      cb.close();

      if (cb.size() > 0) {
         s = cb.toString();
      }

      return s;
   }

   private final void setStatus(String status) {
      // Labels longer than 35 characters are cut to 35 plus "...", so 40 characters become 38.
      if (status.length() > 35) {
         status = status.substring(0, 35) + "...";
      }
      updateProgressBarLabel(status);
   }

   /**
    * Writes to this panel's own "installfiles" log as well as the installer's debug output.
    */
   private final void log(String message) {
      log.write(message);
      Installer.getInstaller().debug(message);
   }

   private final void logException(String message, Exception e) {
      gotError(message);
      CustomInstaller.logException(message, e);
   }

   private final void gotError(String message) {
      log(message);
      CustomInstaller.logError(message);
      // In silent installs, every reported error calls abort().
      if (silentInstall) {
         abort();
      }
   }

   private final void initFields() {
      gotFiles = false;
      displayName = null;
   }

   // Constructors

   public InstallFilesPanel(PropertyList properties) {
      super(properties);
      initFields();
      // log is created here and must exist before any log() call made by enter or the swinger.
      log = new Log("installfiles");
   }

}
