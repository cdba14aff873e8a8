package com.valbeza.JExpress.Builder;

import com.valbeza.util.PropertyList;

import javax.swing.JPanel;

/**
 * The wizard's "Auto Update" page. Whether and when the installed application updates itself.
 */
public class AutoUpdateWizardPanel extends AdvancedCardPanel
{
  public AutoUpdateWizardPanel(PropertyList settings, Interaction interaction, JPanel autoUpdatePanel)
  {
    super(settings, autoUpdatePanel, "Auto Update");
  }
}
