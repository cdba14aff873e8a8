package com.valbeza.JExpress.Uninstaller;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarManifest;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.JRE;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Removes the application: it follows the uninstall spec the installer wrote in
 * {@code JExpress/uninstaller/uninstall}, one tab-separated command a line (the installed files
 * named in the install manifest, files such as launchers and menu entries, folders, renames and
 * copies, programs to run), with the aliases [$AppDir], [$UserHomeDir] and [$JavaHomeDir] in its
 * paths. Then it removes the uninstaller's own records and the application folder if that leaves
 * it empty, sets uninstallOk and moves on by itself.
 */
public class UninstallPanel extends WizardPanel implements UninstallPropertyNames, JExpressConstants {

   private final JLabel statusLabel;
   private boolean uninstallDone = false;

   public UninstallPanel(PropertyList properties) {
      super(properties);
      setLayout(new BorderLayout());
      setBorder(new EmptyBorder(20, 20, 20, 20));

      JPanel panel = new JPanel();
      GridBagControl layout = new GridBagControl(panel);
      layout.addVerticalSpace();
      JLabel titleLabel = new JLabel(Localize.format("Uninstalling", properties.getProperty(Title, "")), JLabel.CENTER);
      Fonts.setFont(titleLabel, Fonts.Bold);
      layout.addCentered(titleLabel);
      statusLabel = new JLabel(" ", JLabel.CENTER);
      layout.addCentered(statusLabel);
      layout.addVerticalSpace();
      add(panel, BorderLayout.CENTER);
   }

   @Override
   public void enter() {
      if (uninstallDone) {
         showNextPanel();
      } else {
         new UninstallSwinger().execute();
      }
   }

   @Override
   public boolean isOk() {
      return uninstallDone;
   }

   /** The user can't leave while the files are being removed; the panel moves on by itself. */
   @Override
   public boolean isCancelButtonEnabled() {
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
   public String getName() {
      return "UninstallPanel";
   }

   private class UninstallSwinger extends Swinger {

      @Override
      public void workInBackground() {
         boolean ok = uninstall();
         getPropertyList().setBooleanProperty(UninstallOk, ok);
         Uninstaller.log("uninstall ok: " + ok);
         uninstallDone = true;
      }

      @Override
      public void swingAfter() {
         showNextPanel();
      }
   }

   /** Follows the uninstall spec; returns whether every command succeeded. */
   boolean uninstall() {
      File appDir = new File(getPropertyList().getProperty(ApplicationDirectory, ""));
      File jexDir = new File(appDir, UserJExpressDirectory);
      File spec = new File(new File(jexDir, UninstallerSubdir), UninstallInstructions);
      List<String> lines;
      try {
         lines = Files.readAllLines(spec.toPath(), Charset.defaultCharset());
      } catch (Exception e) {
         Uninstaller.logError("Unable to read the uninstall spec " + spec.getPath(), e);
         return false;
      }

      boolean ok = true;
      for (String line : lines) {
         line = line.replace("[$AppDir]", appDir.getPath())
                    .replace("[$UserHomeDir]", System.getProperty("user.home", ""))
                    .replace("[$JavaHomeDir]", JRE.getActiveJavaHome());
         String[] fields = line.split("\t");
         if (fields[0].length() > 0 && !runCommand(fields)) {
            Uninstaller.log("failed: " + line);
            ok = false;
         }
      }

      // the uninstaller's own records go last, then the application folder if it is empty now
      FileSystem.removeDirectory(jexDir);
      appDir.delete();
      return ok;
   }

   /** Runs one command of the spec; a file or folder that is already gone counts as removed. */
   private boolean runCommand(String[] fields) {
      String command = fields[0];
      File file = new File(fields.length > 1 ? fields[1] : "");
      showStatus(file.getPath());
      boolean ok = true;
      if (command.equals(DelManifestCommand)) {
         ok = deleteManifestFiles(file);
      } else if (command.equals(DelTreeCommand)) {
         ok = FileSystem.removeDirectory(file) || !file.exists();
      } else if (command.equals(DelDirIfEmptyCommand)) {
         file.delete();
      } else if (command.equals(DelFileCommand)) {
         ok = file.delete() || !file.exists();
      } else if (command.equals(RenFileCommand)) {
         File newFile = new File(fields[2]);
         ok = file.renameTo(newFile.isAbsolute() ? newFile : new File(file.getParentFile(), fields[2]));
      } else if (command.equals(CopyFileCommand) || command.equals(OverwriteFileCommand)) {
         ok = FileSystem.copyFile(fields[1], fields[2]);
      } else if (new File(command).isFile()) {
         // a program to run, with its arguments
         try {
            ok = Exec.execCommand(fields) == 0;
         } catch (Exception e) {
            Uninstaller.logError("Unable to run " + command, e);
            ok = false;
         }
      } else if (!command.equals(TitleCommand) && !command.equals(CustomClassesCommand)) {
         Uninstaller.log("skipped: " + String.join(" ", fields));
      }
      return ok;
   }

   /**
    * Deletes the files the install manifest (JEX-INF/JEX-MANIFEST.MF) of the folder names, the
    * folders that leaves empty, then the manifest itself.
    */
   private boolean deleteManifestFiles(File dir) {
      File manifestDir = new File(dir, UpdateManifestDirectory);
      File manifestFile = new File(manifestDir, UpdateManifestFilename);
      if (!manifestFile.isFile()) {
         Uninstaller.log("no install manifest in " + dir.getPath());
         return true;
      }
      boolean ok = true;
      try {
         JarManifest manifest = new JarManifest(manifestFile);
         for (Object section : manifest.getItems()) {
            String name = ((Properties) section).getProperty(JarManifest.Name);
            if (name == null) {
               continue;
            }
            File file = new File(dir, name);
            showStatus(file.getPath());
            ok = (file.delete() || !file.exists()) && ok;
            for (File parent = file.getParentFile(); parent != null && !parent.equals(dir); parent = parent.getParentFile()) {
               parent.delete();
            }
         }
      } catch (Exception e) {
         Uninstaller.logError("Unable to read the install manifest " + manifestFile.getPath(), e);
         return false;
      }
      return FileSystem.removeDirectory(manifestDir) && ok;
   }

   private void showStatus(final String path) {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            statusLabel.setText(Localize.format("Removing", path));
         }
      });
   }
}
