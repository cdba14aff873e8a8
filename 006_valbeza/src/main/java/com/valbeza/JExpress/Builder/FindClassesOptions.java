/*
 * Dialog showing the interaction's find-classes choice, main class, classpath and packages to
 * skip, each copied in when it opens. It does not override save, so Ok does not change the
 * interaction. The getters return the edited values with surrounding spaces trimmed.
 */
package com.valbeza.JExpress.Builder;

import java.awt.Container;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * Whether and where the builder looks for the application's classes: the main class, the
 * classpath to search and the packages to leave out.
 */
public class FindClassesOptions extends FieldsDialog
{
  private final JCheckBox findClasses = new JCheckBox("Find the classes automatically");
  private final JTextField mainClassname;
  private final JTextField classpath;
  private final JTextField packagesToSkip;

  public FindClassesOptions(Container owner, Interaction interaction)
  {
    super(owner, interaction, "Find Classes");
    findClasses.setSelected(interaction.findClassesAutomatically.isSelected());
    // The empty label places the checkbox in the field column of its row.
    addRow("", findClasses);
    mainClassname = addField("Main class: ", interaction.mainClassname.getText());
    classpath = addField("Classpath: ", interaction.getClasspath());
    packagesToSkip = addField("Packages to skip: ", interaction.packagesToSkip.getText());
    createButtons("Use these options");
  }

  public boolean findClassesActive()
  {
    return findClasses.isSelected();
  }

  public String getMainClassname()
  {
    return mainClassname.getText().trim();
  }

  public String getClasspath()
  {
    return classpath.getText().trim();
  }

  public String getPackagesToSkip()
  {
    return packagesToSkip.getText().trim();
  }
}
