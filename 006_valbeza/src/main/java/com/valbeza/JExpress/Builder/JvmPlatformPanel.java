/*
 * Panel holding one platform's JVM properties. They are read from and written to a file in a
 * folder named after the platform, inside the build's platforms directory.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.util.PropertyList;

import java.io.File;

import javax.swing.JPanel;

/**
 * One platform's JVM settings, kept in platform.properties in the platform's folder among the
 * project's platforms.
 */
public class JvmPlatformPanel extends JPanel implements JExpressConstants
{
  protected final Interaction interaction;
  protected final String platformName;
  protected PropertyList platformProperties = new PropertyList();

  public JvmPlatformPanel(Interaction interaction, String platformName)
  {
    this.interaction = interaction;
    this.platformName = platformName;
    setName(platformName);
  }

  public void loadPlatformProperties()
  {
    // A fresh list is made before loading, so keys from an earlier load don't survive when the
    // file lacks them.
    platformProperties = new PropertyList();
    platformProperties.load(getPlatformFile());
  }

  public void savePlatformProperties()
  {
    File file = getPlatformFile();
    // The platform folder is made first, because a new platform has none yet; a failed save is
    // only logged.
    file.getParentFile().mkdirs();
    if (!platformProperties.save(file)) {
      Interaction.logError("Unable to save the settings for " + platformName + " in " + file.getPath());
    }
  }

  private File getPlatformFile()
  {
    return new File(new File(interaction.getBuild().getPlatformsDirectory(), platformName), PlatformOptionsFilename);
  }
}
