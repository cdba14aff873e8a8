/*
 * A FieldsDialog with three text fields filled from Interaction's Windows, Mac and jar file
 * signing commands; save writes the trimmed texts back to those same Interaction fields.
 */
package com.valbeza.JExpress.Builder;

import java.awt.Container;

import javax.swing.JTextField;

/**
 * The commands that sign the built Windows and Mac installers and the jar files.
 */
public class SignInstallerCommands extends FieldsDialog
{
  private final JTextField windowsCommand;
  private final JTextField macCommand;
  private final JTextField jarFileCommand;

  public SignInstallerCommands(Container owner, Interaction interaction)
  {
    super(owner, interaction, "Sign Installers");
    windowsCommand = addField("Windows signing command: ", interaction.signWindowsCommand.getText());
    macCommand = addField("Mac signing command: ", interaction.signMacCommand.getText());
    jarFileCommand = addField("Jar file signing command: ", interaction.signJarFileCommand.getText());
    createButtons("Use these signing commands");
  }

  protected void save()
  {
    // Trimming means a command made only of spaces is stored as empty text.
    interaction.signWindowsCommand.setText(windowsCommand.getText().trim());
    interaction.signMacCommand.setText(macCommand.getText().trim());
    interaction.signJarFileCommand.setText(jarFileCommand.getText().trim());
  }
}
