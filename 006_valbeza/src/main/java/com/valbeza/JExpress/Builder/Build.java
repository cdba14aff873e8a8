package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.MessageDelegate;
import com.valbeza.util.MessageListener;
import com.valbeza.util.PropertyList;

import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * A project's build: its options file (options.jex), shown in and read back from the builder's
 * fields of the same names, and the installers built from them.
 */
public class Build implements JExpressConstants
{
  private final Interaction interaction;
  private Container container;
  private String optionsFilename = null;
  private PropertyList options = new PropertyList();
  private PropertyList menus = new PropertyList();
  private final MessageDelegate messenger = new MessageDelegate();
  private boolean errors = false;

  public Build(Interaction interaction)
  {
    this.interaction = interaction;
    this.container = interaction;
  }

  public void setContainer(Container container)
  {
    this.container = container;
  }

  public String getOptionsFilename()
  {
    return optionsFilename;
  }

  /**
   * A project directory stands for its options.jex.
   */
  public void setOptionsFilename(String filename)
  {
    JexProject project = new JexProject();
    if (project.setCurrentProject(filename)) {
      filename = project.getOptionsFilename();
    }
    optionsFilename = filename;
    Interaction.log("options filename: " + optionsFilename);
  }

  /**
   * Starts again from the default options of a new project.
   */
  public void getDefaultOptions()
  {
    options = new PropertyList();
    menus = new PropertyList();
  }

  public BuildOptions getBuildOptions()
  {
    return new BuildOptions(options);
  }

  public BuildUtilities getBuildUtilities()
  {
    return new BuildUtilities(interaction);
  }

  public PropertyList getMenus()
  {
    return menus;
  }

  public void setOptionsVerion(String version)
  {
    options.setProperty("packageVersion", version);
  }

  public void setOptionsBaseDir(String baseDir)
  {
    options.setProperty("basePath", baseDir);
  }

  /**
   * Reads the options file and shows each option in the field of the same name.
   */
  public void readOptions()
  {
    getDefaultOptions();
    if (optionsFilename != null && options.load(optionsFilename)) {
      menus = options.getPropertyListProperty("menus");
      for (Iterator<String> names = options.propertyNamesList().iterator(); names.hasNext(); ) {
        String name = names.next();
        Object field = getField(name);
        String value = options.getProperty(name);
        if (field instanceof JToggleButton) {
          UiLayoutUtilities.update(field, Boolean.valueOf(value).booleanValue());
        } else if (field instanceof JTextField) {
          UiLayoutUtilities.update(field, value);
        } else if (field instanceof JComboBox) {
          ((JComboBox) field).setSelectedItem(value);
        }
      }
      Interaction.log("read options from " + optionsFilename);
    } else {
      Interaction.log("no options read from " + optionsFilename);
    }
  }

  /**
   * Puts each field's value in the option of the same name and writes the options file.
   */
  public boolean saveOptions()
  {
    boolean saved = false;
    if (optionsFilename != null) {
      try {
        Field[] fields = interaction.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
          Object field = interaction.getFieldObject(fields[i]);
          String name = fields[i].getName();
          if (field instanceof JToggleButton) {
            options.setBooleanProperty(name, ((JToggleButton) field).isSelected());
          } else if (field instanceof JTextField) {
            options.setProperty(name, ((JTextField) field).getText());
          } else if (field instanceof JComboBox && ((JComboBox) field).getSelectedItem() != null) {
            options.setProperty(name, ((JComboBox) field).getSelectedItem().toString());
          }
        }
        options.setPropertyListProperty("menus", menus);
        saved = options.save(optionsFilename);
      } catch (Exception e) {
        Interaction.logException("Unable to save the project's options", e);
      }
    }
    Interaction.log("saved options to " + optionsFilename + ": " + saved);
    return saved;
  }

  /**
   * The fields with their own editors (files list, file groups, classpath) are not plain options.
   */
  public void loadSpecialFields()
  {
    interaction.setClasspath(options.getProperty("classpath", interaction.getClasspath()));
  }

  /**
   * Relative paths are kept relative to the project's base path, so nothing changes here.
   */
  public void adjustBasedirFields()
  {
    Interaction.log("base path: " + options.getProperty("basePath", ""));
  }

  /**
   * The folder that holds the project's per-platform settings.
   */
  public File getPlatformsDirectory()
  {
    return new PlatformProperties(interaction.isAdvancedVersion(), interaction.platformsParentDir)
        .getPlatformsDirectory(interaction.getCurrentProject());
  }

  /**
   * The platform's settings, or null when the platform has none.
   */
  public PropertyList getPlatformOptions(String platformName)
  {
    PropertyList platformOptions = new PropertyList();
    File platformDir = new File(getPlatformsDirectory(), platformName);
    if (!platformOptions.load(new File(platformDir, PlatformOptionsFilename))) {
      platformOptions = null;
    }
    return platformOptions;
  }

  public boolean nativePlatformsSelected()
  {
    return !interaction.selectedNativePlatformsWithJvm.isEmpty()
        || !interaction.selectedNativePlatformsNoJvm.isEmpty();
  }

  /**
   * Listeners get "done" when a build ends.
   */
  public void addListener(MessageListener listener)
  {
    messenger.addListener(listener);
  }

  public boolean gotErrors()
  {
    return errors;
  }

  /**
   * Building the installers is not written yet: the build ends at once with an error.
   */
  public void build()
  {
    errors = true;
    Interaction.logError("Building installers is not available in this version.");
    messenger.sendMessage(this, "done");
  }

  private Object getField(String name)
  {
    Object field = null;
    try {
      field = interaction.getFieldObject(interaction.getDeclaredField(name));
    } catch (Exception e) {
      // an option with no field of its name
    }
    return field;
  }
}
