/*
 * Dialog that edits one launcher menu item and converts it to and from a PropertyList.
 * setPropertyList fills the fields from a list, the user edits them, and getPropertyList builds a
 * new list from the fields under the same seven keys, so a list can be loaded, edited and read
 * back.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.util.PropertyList;

import java.awt.Container;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * One launcher menu item: its names, what it starts and its icon, as the installer's menus read
 * them.
 */
public class MenuItem extends FieldsDialog
{
  private final JTextField longName;
  private final JTextField shortName;
  private final JTextField executableFile;
  private final JTextField commandLineArguments;
  private final JTextField iconFilename;
  private final JCheckBox useJavaCommandPrefix = new JCheckBox("Start with Java", true);
  private final JCheckBox useJavaConsole = new JCheckBox("Show the Java console");

  public MenuItem(Container owner, Interaction interaction)
  {
    super(owner, interaction, "Menu Item");
    longName = addField("Menu name: ", "");
    shortName = addField("Short name: ", "");
    // A new item starts with the interaction's main class name as the program it runs.
    executableFile = addField("Main class or program: ", interaction.mainClassname.getText());
    commandLineArguments = addField("Arguments: ", "");
    iconFilename = addField("Icon file: ", "");
    addRow("", useJavaCommandPrefix);
    addRow("", useJavaConsole);
    createButtons("Save the menu item");
  }

  public void setPropertyList(PropertyList item)
  {
    longName.setText(item.getProperty("longName", ""));
    shortName.setText(item.getProperty("shortName", ""));
    executableFile.setText(item.getProperty("executableFile", ""));
    commandLineArguments.setText(item.getProperty("commandLineArguments", ""));
    iconFilename.setText(item.getProperty("iconFilename", ""));
    useJavaCommandPrefix.setSelected(item.getBooleanProperty("useJavaCommandPrefix", true));
    useJavaConsole.setSelected(item.getBooleanProperty("useJavaConsole", false));
  }

  public PropertyList getPropertyList()
  {
    PropertyList item = new PropertyList();
    item.setProperty("longName", getLongName());
    item.setProperty("shortName", getShortName());
    // Text is trimmed here on the way out, not when it is loaded, so " Foo " comes back as "Foo".
    item.setProperty("executableFile", executableFile.getText().trim());
    item.setProperty("commandLineArguments", commandLineArguments.getText().trim());
    item.setProperty("iconFilename", iconFilename.getText().trim());
    item.setBooleanProperty("useJavaCommandPrefix", useJavaCommandPrefix.isSelected());
    item.setBooleanProperty("useJavaConsole", useJavaConsole.isSelected());
    return item;
  }

  public String getLongName()
  {
    return longName.getText().trim();
  }

  public String getShortName()
  {
    return shortName.getText().trim();
  }
}
