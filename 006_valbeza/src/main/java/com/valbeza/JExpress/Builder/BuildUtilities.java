package com.valbeza.JExpress.Builder;

import com.valbeza.util.PropertyList;

import java.io.File;
import java.util.StringTokenizer;

import javax.swing.JTextField;

/**
 * Helpers for a build: safe file names, field checks and the project's class files.
 */
public class BuildUtilities
{
  private final Interaction interaction;

  public BuildUtilities(Interaction interaction)
  {
    this.interaction = interaction;
  }

  /**
   * The name without the characters a file name can't hold; for example "A/B: C" gives "AB C".
   */
  public static String getSafeName(String name)
  {
    return name.replaceAll("[\\\\/:*?\"<>|]", "").trim();
  }

  public static boolean stringHasContent(JTextField field)
  {
    return Interaction.stringHasContent(field);
  }

  /**
   * The class files in the classpath's directories, named like "com.example.Main.class", each
   * with its full path. Packages listed in packagesToSkip are left out.
   */
  public PropertyList getClassFiles()
  {
    PropertyList classFiles = new PropertyList();
    StringTokenizer paths = new StringTokenizer(interaction.getClasspath(), File.pathSeparator);
    while (paths.hasMoreTokens()) {
      File dir = new File(paths.nextToken());
      if (dir.isDirectory()) {
        addClassFiles(classFiles, dir, "");
      }
    }
    return classFiles;
  }

  private void addClassFiles(PropertyList classFiles, File dir, String packageName)
  {
    File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      String name = packageName + files[i].getName();
      if (files[i].isDirectory()) {
        if (!skipped(name)) {
          addClassFiles(classFiles, files[i], name + ".");
        }
      } else if (name.endsWith(".class")) {
        classFiles.setProperty(name, files[i].getAbsolutePath());
      }
    }
  }

  private boolean skipped(String packageName)
  {
    StringTokenizer skip = new StringTokenizer(interaction.packagesToSkip.getText(), " ,;");
    boolean skipped = false;
    while (skip.hasMoreTokens() && !skipped) {
      skipped = packageName.equals(skip.nextToken());
    }
    return skipped;
  }
}
