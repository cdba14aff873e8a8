package com.valbeza.JExpress.Builder;

import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.PropertyList;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The wizard's last page, shown after a build without errors. Its Finish button leaves the
 * builder.
 */
public class LastWizardPanel extends AdvancedCardPanel
{
  public LastWizardPanel(PropertyList settings, Interaction interaction, Panels panels)
  {
    super(settings, createPanel(), "Finished");
  }

  private static JPanel createPanel()
  {
    JPanel panel = new JPanel();
    panel.add(new JLabel("Your installers are built. Use the Test panel to try them, or Exit."));
    return UiLayoutUtilities.addMargin(panel);
  }
}
