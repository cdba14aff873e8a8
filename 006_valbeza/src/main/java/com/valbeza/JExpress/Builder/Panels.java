/*
 * Creates the Swing components that Interaction holds and arranges them into titled form panels.
 * The constructor builds the composite editors by hand, then uses reflection over Interaction's
 * declared fields to instantiate every empty, concrete, non-static, non-private javax.swing field,
 * naming it after the field and giving buttons and labels text made from that name. It then groups
 * the radio buttons and fills the combo boxes. Each create...Panel method passes a title and a
 * list of Interaction field names to createPanel, which looks each name up again by reflection and
 * lays the component out according to its type.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.ClasspathEditorPanel;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.FilesList;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.HelpPanel;
import com.valbeza.ui.UiLayoutUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * Creates the builder's fields and lays them out in the panels that the wizard and the advanced
 * interface show. Each field is named after its Interaction field, which is also the name of the
 * project option it shows.
 */
public class Panels
{
  /**
   * Each string becomes one label row when this array is passed as the help of addStandardBorder.
   */
  public static final String[] FilesListLabelWizard = {
    "Add the files your application needs: its jar files, class folders and any other files.",
    "JExpress installs them in the same layout below the application's directory."
  };

  /**
   * Every panel places this object's own component instances, and Swing gives a component only one
   * parent, so building the same panel twice moves its components into the newer panel.
   */
  private final Interaction interaction;

  public Panels(Interaction interaction)
  {
    this.interaction = interaction;
    // Must run before any panel is built: getComponent returns null for a field that is still
    // empty, and createPanel silently leaves null components out.
    createFields();
  }

  public static JPanel addMargin(JPanel panel)
  {
    return UiLayoutUtilities.addMargin(panel);
  }

  public JPanel createWelcomePanel()
  {
    // Names must match Interaction field names exactly; getComponent swallows the failed lookup,
    // so a misspelt name is simply missing from the panel.
    return createPanel("Welcome", "packageName", "packageVersion", "author", "packageCopyright", "webSite");
  }

  public JPanel createInstallPanel()
  {
    // Order matters: a text field followed by the name of a JButton, such as
    // defaultApplicationDirectory then advancedDefaultDirButton, shares one row, and radio buttons
    // listed together show as consecutive rows of their group.
    return createPanel("Install", "wizardInstaller", "clickFreeInstaller", "silentInstaller",
        "defaultApplicationDirectory", "advancedDefaultDirButton", "promptForInstallDir",
        "abortIfErrorWithDefaultInstallDir", "installAsAdmin", "installPassword", "checkPreVersion",
        "saveInstallEnvironment", "setConfirmUninstall", "wizardUninstaller", "clickFreeUninstaller",
        "silentUninstaller");
  }

  public JPanel createLayoutPanel()
  {
    return createPanel("Layout", "showWelcomePanel", "showFinalPanel", "showFrame", "autoDetectLanguage",
        "languages", "lafs", "themes", "installImageFilename", "browseInstallImageButton",
        "installImagePosition", "minimizedImageFilename", "browseMinimizedImageButton",
        "installButtonsPosition", "buttonTypesLabel", "useIcons", "useOnlyText", "changeColorsButton",
        "installLicenseFilename", "browseLicenseButton", "installReadmeFilename", "browseReadmeButton");
  }

  public JPanel createFilesPanel()
  {
    return createPanel("Select", "filesListLabel", "filesList", "basePath", "browseBasePathButton",
        "findClassesAutomatically", "configureFindClassesButton", "mainClassname", "selectMainClassFileButton",
        "textFileExtensions", "packJarFiles", "saveFilePermissions", "viewFilesLayoutButton");
  }

  public JPanel createOrganizePanel()
  {
    return createPanel("Organize", "singleFileGroup", "multipleFileGroups", "multipleComponents",
        "multipleAppDirectories", "userInstallTypesOptions", "singleInstallType", "multipleInstallTypes",
        "multiTypesTabPanel");
  }

  public JPanel createLaunchersPanel()
  {
    return createPanel("Launchers", "installMenuItemNames", "addMenuItemButton", "editMenuItemButton",
        "deleteMenuItemButton", "submenu", "tellUserHowToStartBox");
  }

  public JPanel createAutoupdatePanel()
  {
    return createPanel("Auto Update", "autoupdateNever", "autoupdateEveryStartup", "autoupdateOnDemand",
        "onDemandDesktopShortcut", "downloadUrl", "updaterProgressLabel", "showOverallProgress", "showFileProgress",
        "updateUpdater", "deleteObsoleteFiles", "updaterStyleLabel", "wizardUpdater", "clickFreeUpdater", "silentUpdater");
  }

  public JPanel createJvmPanel()
  {
    return createPanel("JVM", "setUserClasspathAutomatically", "setUserClasspathManually", "installUserClasspath",
        "installUserClasspathResetButton", "installJvmParameters", "installJvmParametersResetButton",
        "platformsParentDir", "platformsParentDirLoadButton");
  }

  public JPanel createCustomPanel()
  {
    // For the ...WizardPanelClass fields createPanel strips that suffix to find the label, so
    // customBeforeInstallWizardPanelClass is labelled by customBeforeInstallLabel if that exists,
    // else "Custom before install: ".
    return createPanel("Customize", "customInstallClassesDir", "browseCustomInstallDirButton",
        "customBeforeInstallWizardPanelClass", "customBeforeInstallButton",
        "customAfterWelcomeWizardPanelClass", "customAfterWelcomeButton",
        "customAfterLicenseWizardPanelClass", "customAfterLicenseButton",
        "customAfterReadMeWizardPanelClass", "customAfterReadMeButton",
        "customAfterMultipleInstallsWizardPanelClass", "customAfterMultipleInstallsButton",
        "customAfterDirectoryWizardPanelClass", "customAfterDirectoryButton",
        "customAfterFilesInstalledWizardPanelClass", "customAfterFilesInstalledButton",
        "customAfterMenusWizardPanelClass", "customAfterMenusButton",
        "customAfterInstallWizardPanelClass", "customAfterInstallButton",
        "customUpdaterHint", "customUpdateClassesDir", "browseCustomUpdateDirButton",
        "customBeforeUpdate", "customBeforeUpdateButton", "customAfterGetFileList", "customAfterGetFileListButton",
        "customAfterFilesCompared", "customAfterFilesComparedButton",
        "customAfterFilesDownloaded", "customAfterFilesDownloadedButton", "customAfterUpdate", "customAfterUpdateButton",
        "customUninstallClassesDir", "browseCustomUninstallDirButton",
        "customUninstallerClass", "customUninstallerClassButton", "classpathEditor");
  }

  public JPanel createUploadPanel()
  {
    return createPanel("Upload", "uploadFtpHost", "uploadFtpPort", "uploadFtpUserid", "uploadFtpPassword",
        "uploadFtpDirectory", "basicFtpProtocol", "sslFtpProtocol", "tlsFtpProtocol", "passiveFtpConnection",
        "uploadFtpClear", "uploadProxyHost", "uploadProxyPort", "uploadProxyUserid", "uploadProxyPassword");
  }

  public JPanel createLicensePanel()
  {
    return createPanel("Copy Protection", "checkLicenseDuringInstall", "checkLicenseDuringUpdate",
        "checkLicenseFromYourApp", "licenseServerLabel", "failIfNoLicenseServer", "licenseAccount", "licenseProduct",
        "licenseName", "licenseRight", "advLicenseRightsButton", "licenseTips");
  }

  public JPanel createBuildPanel()
  {
    return createPanel("Run", "installerProject", "subprojectOnly", "jarFileOnly", "localBuildDirectory",
        "browseBuildDirectoryButton", "clearLocalBuildDirectory", "buildCrossPlatformJar", "buildWebStartJar",
        "buildUpload", "trackConversions", "signInstallersButton", "createTestDesktopIcons", "buildButton");
  }

  public JPanel createWizardStatusPanel()
  {
    return createPanel("Wizard Status", "statusText", "showStatusDetails");
  }

  public JPanel createBuildStatusPanel()
  {
    // The scroll pane lets long build status text scroll; it is added with the CENTER constraint
    // of the panel createPanel returned, below the fields at NORTH.
    JPanel panel = createPanel("Test", "learnMoreLabel", "testButton", "statusBackButton", "buildNextButton");
    panel.add(new JScrollPane(interaction.buildStatus), BorderLayout.CENTER);
    return panel;
  }

  /**
   * The help lines above the panel, with the panel below them.
   */
  public JPanel addStandardBorder(JPanel panel, String[] help, HelpPanel helpPanel)
  {
    JPanel bordered = new JPanel(new BorderLayout());
    JPanel helpLines = new JPanel();
    GridBagControl gridbag = new GridBagControl(helpLines);
    // Each help string becomes its own full-width label row; an empty array leaves an empty area
    // above the panel, and a null array throws.
    for (int i = 0; i < help.length; i++) {
      gridbag.endRow(new JLabel(help[i]));
    }
    bordered.add(helpLines, BorderLayout.NORTH);
    bordered.add(panel, BorderLayout.CENTER);
    // The margin is applied last so it surrounds both the help lines and the panel.
    return addMargin(bordered);
  }

  /**
   * Every field of a Swing component or group type that Interaction shares with its panels and is
   * still empty gets a new one, named after the field.
   */
  private void createFields()
  {
    // These need constructor arguments, so the reflection loop could not create them; once they
    // are set, the loop sees them as non-null and leaves them alone.
    interaction.filesList = new FilesList();
    // Both group editors are given the same FilesList instance.
    interaction.fileGroupsTypes = new FileGroupsListEditor(interaction.filesList);
    interaction.fileGroupsFolders = new FileGroupsListEditor(interaction.filesList);
    interaction.classpathEditor = new ClasspathEditorPanel();
    // Created before the loop for the same reason: JTabbedPane is a javax.swing type, and an empty
    // field would otherwise be replaced with a bare tabbed pane.
    interaction.multiTypesTabPanel = new JTabbedPane();
    interaction.multiTypesTabPanel.addTab("Target Directories", interaction.fileGroupsFolders);
    interaction.multiTypesTabPanel.addTab("Install Types", interaction.fileGroupsTypes);

    // Only fields declared in Interaction itself are visited, not those it inherits.
    Field[] fields = Interaction.class.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      Class type = fields[i].getType();
      // Abstract types, and interfaces, which also report abstract, cannot be instantiated by
      // newInstance, so they are skipped.
      boolean swing = type.getName().startsWith("javax.swing.") && !Modifier.isAbstract(type.getModifiers());
      int modifiers = fields[i].getModifiers();
      // Static fields are shared rather than per Interaction, and private ones would fail the get
      // and set calls below, so both are excluded.
      if (swing && !Modifier.isStatic(modifiers) && !Modifier.isPrivate(modifiers)) {
        try {
          // Only empty fields are filled, so any component Interaction or the lines above already
          // set is kept.
          if (fields[i].get(interaction) == null) {
            // Needs a public no-argument constructor; if there is none, this throws and the catch
            // logs it, leaving the field null.
            Object field = type.newInstance();
            if (field instanceof Component) {
              ((Component) field).setName(fields[i].getName());
            }
            if (field instanceof AbstractButton || field instanceof JLabel) {
              // setText is looked up by reflection because AbstractButton and JLabel share no type
              // that declares it. For example, "useIcons" gives "Use icons", and
              // "buttonTypesLabel" loses its suffix to give "Button types".
              type.getMethod("setText", String.class).invoke(field, getLabel(fields[i].getName().replaceAll("Label$", "")));
            }
            // The field is assigned only after naming and labelling succeed, so a failure in
            // setText leaves it null.
            fields[i].set(interaction, field);
          }
        } catch (Exception e) {
          // One failing field is logged and the loop goes on with the rest.
          Interaction.logException("Unable to create " + fields[i].getName(), e);
        }
      }
    }
    Interaction in = interaction;
    group(new ButtonGroup(), in.installerProject, in.subprojectOnly, in.jarFileOnly);
    group(new ButtonGroup(), in.wizardInstaller, in.clickFreeInstaller, in.silentInstaller);
    group(new ButtonGroup(), in.wizardUninstaller, in.clickFreeUninstaller, in.silentUninstaller);
    group(new ButtonGroup(), in.wizardUpdater, in.clickFreeUpdater, in.silentUpdater);
    // scheduleSelectionGroup is a ButtonGroup field, so the loop above created it if Interaction
    // left it empty; that is why grouping comes after the loop.
    group(in.scheduleSelectionGroup, in.autoupdateNever, in.autoupdateEveryStartup, in.autoupdateOnDemand);
    group(new ButtonGroup(), in.showOverallProgress, in.showFileProgress);
    group(new ButtonGroup(), in.useOnlyText, in.useIcons);
    group(new ButtonGroup(), in.setUserClasspathAutomatically, in.setUserClasspathManually);
    group(new ButtonGroup(), in.singleFileGroup, in.multipleFileGroups, in.multipleComponents, in.multipleAppDirectories);
    group(new ButtonGroup(), in.singleInstallType, in.multipleInstallTypes);
    group(new ButtonGroup(), in.basicFtpProtocol, in.sslFtpProtocol, in.tlsFtpProtocol);
    // These lists are not Swing types, so the loop never creates them; they must already be
    // non-null.
    fill(in.lafs, in.lookAndFeelList.toArray());
    fill(in.languages, in.availableLanguagesList.toArray());
    // The first item added to an empty combo box becomes its selection, so "West" is the default
    // here and BorderLayout.SOUTH on the next line.
    fill(in.installImagePosition, new String[] { "West", "North", "East", "South", JExpressConstants.BackgroundImageLayout });
    fill(in.installButtonsPosition, new String[] { BorderLayout.SOUTH, BorderLayout.NORTH, BorderLayout.EAST, BorderLayout.WEST });
  }

  /**
   * Only one button of a group is selected; the first is, until the project says otherwise.
   */
  private static void group(ButtonGroup group, JRadioButton... buttons)
  {
    for (int i = 0; i < buttons.length; i++) {
      group.add(buttons[i]);
    }
    // Selecting after all buttons are in the group makes the group clear the others; an empty list
    // would throw here, though every call passes at least two buttons.
    buttons[0].setSelected(true);
  }

  private static void fill(JComboBox combo, Object[] items)
  {
    // Items are appended, so filling the same combo twice lists each item twice.
    for (int i = 0; i < items.length; i++) {
      combo.addItem(items[i]);
    }
  }

  /**
   * A field's label from its name; for example "packageName" gives "Package name".
   */
  private static String getLabel(String name)
  {
    // A space goes before each capital letter: "packageName" becomes "package Name" and then
    // "package name". An empty name makes charAt(0) throw.
    String label = name.replaceAll("([A-Z])", " $1").toLowerCase();
    return Character.toUpperCase(label.charAt(0)) + label.substring(1);
  }

  /**
   * One row per field under the title: a text field, list or choice after its label (the
   * builder's own label of that name when it has one), with the button that follows it in the
   * list on the same row.
   */
  private JPanel createPanel(String title, String... fieldNames)
  {
    // The fields sit at NORTH of a BorderLayout, so they keep their preferred height instead of
    // stretching to fill the panel.
    JPanel panel = new JPanel(new BorderLayout());
    JPanel fields = new JPanel();
    GridBagControl gridbag = new GridBagControl(fields);
    // fill stretches a component within its row; fillRow also spans to the row's end, for whole
    // panels.
    GridBagConstraints fill = GridBagControl.getTextConstraints();
    GridBagConstraints fillRow = GridBagControl.getTextConstraints(GridBagConstraints.REMAINDER);
    gridbag.endRow(new JLabel(title));
    for (int i = 0; i < fieldNames.length; i++) {
      Component field = getComponent(fieldNames[i]);
      // Embedded panels and tabbed panes take a full row and get no label.
      if (field instanceof JPanel || field instanceof JTabbedPane) {
        gridbag.endRow(fillRow, field);
      } else if (field instanceof AbstractButton || field instanceof JLabel) {
        // Buttons, check boxes and labels carry their own text, so each gets a row of its own with
        // no separate label.
        gridbag.endRow(field);
      } else if (field != null) {
        // For example, "installImageFilename" gives the base "installImage", whose label is
        // installImageLabel if it exists, else "Install image: ".
        String base = fieldNames[i].replaceAll("(Filename|WizardPanelClass)$", "");
        Component label = getComponent(base + "Label");
        gridbag.add(label instanceof JLabel ? label : new JLabel(getLabel(base) + ": "));
        Component button = i + 1 < fieldNames.length ? getComponent(fieldNames[i + 1]) : null;
        // Only a JButton shares the row; check boxes and radio buttons are not JButtons, so one
        // that follows a text field gets its own row.
        if (button instanceof JButton) {
          gridbag.add(fill, field);
          gridbag.endRow(button);
          // Skips the button so the loop does not lay it out a second time.
          i++;
        } else {
          // A JList is wrapped in a scroll pane so long lists can scroll.
          gridbag.endRow(fill, field instanceof JList ? new JScrollPane(field) : field);
        }
      }
    }
    panel.add(fields, BorderLayout.NORTH);
    return addMargin(panel);
  }

  private Component getComponent(String name)
  {
    Component component = null;
    try {
      // Returns null when there is no declared field of that name, when the field is empty, or
      // when its value is not a Component, since the failed cast is caught too.
      component = (Component) Interaction.class.getDeclaredField(name).get(interaction);
    } catch (Exception e) {
      // no field of that name
    }
    return component;
  }
}
