package com.valbeza.JExpress.Builder;

import com.valbeza.util.PropertyList;

import java.io.File;

/**
 * Read access to a build's options.
 */
public class BuildOptions
{
  private final PropertyList options;

  public BuildOptions(PropertyList options)
  {
    this.options = options;
  }

  public boolean getJExpressBooleanProperty(String name, boolean defaultValue)
  {
    return options.getBooleanProperty(name, defaultValue);
  }

  /**
   * The base directory with this system's file separators.
   */
  public static String getLocalizedBaseDir(String baseDir)
  {
    return baseDir.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }
}
