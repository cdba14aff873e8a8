/*
 * Wizard step that shows a supplied run panel in the centre of a BorderLayout and relabels the
 * wizard buttons as "Build" and "Exit", each with its icon.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * User interface wizard panel for running the JExpress application build.
 */
public class RunBuildWizardPanel extends WizardPanel implements JExpressConstants
{
  Interaction interaction;

  public RunBuildWizardPanel(PropertyList properties, Interaction interaction, JPanel runPanel)
  {
    super(properties);

    this.interaction = interaction;

    setLayout(new BorderLayout());
    add(runPanel);
  }


  /**
   * Each time the wizard enters this step, the "Wizard Status" and "Test" named panels are enabled
   * before the base class's enter handling runs.
   */
  @Override
  public synchronized void enter() {
    setEnabledNamedPanel("Wizard Status", true);
    setEnabledNamedPanel("Test", true);

    super.enter();
  }

  /**
   * Get the label for the next button
   */
  @Override
  public String getNextButtonLabel()
  {
    return "Build";
  }
  
  @Override
  public String getNextButtonIconName() {
    return "build-jexpress.png";
  }

  @Override
  public String getCancelButtonLabel() {
    return "Exit";
  }
  
  @Override
  public String getCancelButtonIconName() {
    return "exit-valbeza.png";
  }
  
  @Override
  public String getName()
  {
    return "Run";
  }
}
