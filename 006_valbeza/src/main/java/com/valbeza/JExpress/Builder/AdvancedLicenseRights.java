/*
 * Edits the install, update and application license rights in a FieldsDialog and copies the edited
 * values back to the matching Interaction text fields.
 */
package com.valbeza.JExpress.Builder;

import java.awt.Container;

import javax.swing.JTextField;

/**
 * The license rights checked separately when installing, updating and running the application.
 */
public class AdvancedLicenseRights extends FieldsDialog
{
  private final JTextField installRight;
  private final JTextField updateRight;
  private final JTextField appRight;

  public AdvancedLicenseRights(Container owner, Interaction interaction)
  {
    super(owner, interaction, "License Rights");
    // Each field starts with the current value, so the dialog opens showing the rights already in
    // use.
    installRight = addField("Install right: ", interaction.licenseInstallRight.getText());
    updateRight = addField("Update right: ", interaction.licenseUpdateRight.getText());
    appRight = addField("Application right: ", interaction.licenseAppRight.getText());
    createButtons("Use these license rights");
  }

  protected void save()
  {
    // Trimming keeps leading and trailing spaces typed in the dialog out of Interaction's license
    // fields.
    interaction.licenseInstallRight.setText(installRight.getText().trim());
    interaction.licenseUpdateRight.setText(updateRight.getText().trim());
    interaction.licenseAppRight.setText(appRight.getText().trim());
  }
}
