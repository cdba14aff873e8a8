package com.valbeza.JExpress.Builder;

/**
 * The JVM settings of a special platform (one that is not a native operating system).
 */
public class JvmSpecialPanel extends JvmPlatformPanel
{
  public JvmSpecialPanel(Interaction interaction, String platformName)
  {
    super(interaction, platformName);
  }
}
