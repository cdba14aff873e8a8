package com.valbeza.JExpress.Uninstaller;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * The uninstaller's main class. The launcher the installer writes starts it in the application
 * folder: {@code JExpressUninstaller [-q] [applicationDirectory]}. {@code -q} uninstalls silently;
 * a folder argument names the application folder instead of the working folder.
 * <p>
 * The uninstaller's properties are its options, from {@code JExpress/uninstaller/uninstall.control}
 * when the application ships one, then the title and custom classes lines of the uninstall spec
 * {@code JExpress/uninstaller/uninstall} that the installer wrote.
 */
public class JExpressUninstaller implements UninstallPropertyNames, JExpressConstants {

   public static void main(String[] args) {
      Uninstaller uninstaller = new Uninstaller(getProperties(args));
      if (uninstaller.setup()) {
         uninstaller.startUninstaller();
      } else {
         Uninstaller.shutDown(-1);
      }
   }

   /** Returns the uninstaller's properties for the command line's arguments. */
   static PropertyList getProperties(String[] args) {
      PropertyList properties = new PropertyList();
      File applicationDirectory = new File(System.getProperty("user.dir"));
      boolean silent = false;
      for (String arg : args) {
         if (arg.equals(SilentArgument)) {
            silent = true;
         } else if (!arg.startsWith("-")) {
            applicationDirectory = new File(arg);
         }
      }
      applicationDirectory = applicationDirectory.getAbsoluteFile();

      File uninstallerDir = new File(new File(applicationDirectory, UserJExpressDirectory), UninstallerSubdir);
      properties.load(new File(uninstallerDir, UninstallOptionsFilename));
      readSpecHeader(new File(uninstallerDir, UninstallInstructions), properties);

      properties.setProperty(ApplicationDirectory, applicationDirectory.getPath());
      if (properties.getProperty(Title, "").trim().length() == 0) {
         properties.setProperty(Title, applicationDirectory.getName());
      }
      if (silent) {
         properties.setBooleanProperty(SilentUninstall, true);
      }
      return properties;
   }

   /** Copies the spec's title and custom classes lines into the properties. */
   private static void readSpecHeader(File spec, PropertyList properties) {
      try {
         for (String line : Files.readAllLines(spec.toPath(), Charset.defaultCharset())) {
            String[] fields = line.split("\t", 2);
            if (fields.length == 2 && (fields[0].equals(TitleCommand) || fields[0].equals(CustomClassesCommand))) {
               properties.setProperty(fields[0], fields[1]);
            }
         }
      } catch (IOException e) {
         Uninstaller.log("no uninstall spec at " + spec.getPath());
      }
   }
}
