package com.valbeza.JExpress.Builder;

import com.valbeza.util.PropertyList;

import javax.swing.JPanel;

/**
 * The wizard's "Launchers" page. The menu items and desktop icons the installer makes.
 */
public class LaunchersWizardPanel extends AdvancedCardPanel
{
  public LaunchersWizardPanel(PropertyList settings, Interaction interaction, JPanel launchersPanel)
  {
    super(settings, launchersPanel, "Launchers");
  }
}
