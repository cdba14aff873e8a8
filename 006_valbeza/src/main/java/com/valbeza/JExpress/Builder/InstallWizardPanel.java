package com.valbeza.JExpress.Builder;

import com.valbeza.util.PropertyList;

import javax.swing.JPanel;

/**
 * The wizard's "Install" page. How the installer runs: its style, and the install directory it offers.
 */
public class InstallWizardPanel extends AdvancedCardPanel
{
  public InstallWizardPanel(PropertyList settings, Interaction interaction, JPanel installPanel)
  {
    super(settings, installPanel, "Install");
  }
}
