package com.valbeza.JExpress.Builder;

import com.valbeza.util.PropertyList;

import java.io.File;

import javax.swing.JTextField;

/**
 * Where a project's per-platform settings and JVM installers are found.
 */
public class PlatformProperties
{
  private final boolean advanced;
  private final JTextField platformsParentDir;

  public PlatformProperties(boolean advanced, JTextField platformsParentDir)
  {
    this.advanced = advanced;
    this.platformsParentDir = platformsParentDir;
  }

  /**
   * The advanced interface may name the platforms' parent folder; otherwise it is the project's
   * "platforms" folder.
   */
  public File getPlatformsDirectory(String project)
  {
    File dir;
    if (advanced && platformsParentDir != null && Interaction.stringHasContent(platformsParentDir)) {
      dir = new File(platformsParentDir.getText().trim());
    } else {
      dir = new File(project == null ? "." : project, "platforms");
    }
    return dir;
  }

  /**
   * The file name with the architecture before its extension; for example "jre.exe" with "-x64"
   * gives "jre-x64.exe".
   */
  public static String getArchitectureName(String name, String architecture)
  {
    int dot = name.lastIndexOf('.');
    if (dot <= 0) {
      return name + architecture;
    }
    return name.substring(0, dot) + architecture + name.substring(dot);
  }

  /**
   * The project's copy of the file when it has one, else the one installed with the builder.
   */
  public static File getPlatformFile(File installedPlatformDir, File projectPlatformDir, String name)
  {
    File file = new File(projectPlatformDir, name);
    if (!file.exists()) {
      file = new File(installedPlatformDir, name);
    }
    return file;
  }

  /**
   * The path of the platform's third-party JVM installer for the architecture; a relative path
   * is taken from the base directory.
   */
  public static String getJvmInstallerBinary(PropertyList platformProperties, String architecture, String baseDir)
  {
    String path = platformProperties.getProperty("jvmInstallerBinary" + architecture, "");
    if (path.length() > 0 && !new File(path).isAbsolute()) {
      path = new File(baseDir, path).getPath();
    }
    return path;
  }
}
