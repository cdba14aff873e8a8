package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.lang.FieldAccess;
import com.valbeza.runtime.OS;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.HelpProvider;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.ui.UiLayoutUtilities;
import java.io.File;
import java.util.List;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class Interaction
 extends JFrame
 implements TextDisplayable, HelpProvider, FieldAccess, HelpUrls, JExpressConstants, InstallPropertyNames, UpdatePropertyNames
{
 protected Build build;
 protected boolean unattendedBuild = false;
 protected JRadioButton welcomePanelButton;
 protected JRadioButton installPanelButton;
 protected JRadioButton layoutPanelButton;
 protected JRadioButton filesPanelButton;
 protected JRadioButton organizePanelButton;
 protected JRadioButton menusPanelButton;
 protected JRadioButton updatesPanelButton;
 protected JRadioButton customPanelButton;
 protected JRadioButton jvmPanelButton;
 protected JRadioButton uploadPanelButton;
 protected JRadioButton licensePanelButton;
 protected JRadioButton buildPanelButton;
 protected JRadioButton statusPanelButton;
 protected JTextField webSite;
 protected JRadioButton installerProject;
 protected JRadioButton subprojectOnly;
 protected JRadioButton jarFileOnly;
 protected JTextField uploadFtpHost;
 protected JTextField uploadFtpUserid;
 protected JTextField uploadFtpPassword;
 protected JTextField uploadFtpDirectory;
 protected JRadioButton clickFreeInstaller;
 protected JRadioButton silentInstaller;
 protected JButton customAfterMultipleInstallsButton;
 protected JTextField customAfterMultipleInstallsWizardPanelClass;
 protected JRadioButton autoupdateNever;
 protected JTextField downloadUrl;
 protected JCheckBox createTestDesktopIcons;
 protected JCheckBox buildCrossPlatformJar;
 protected JCheckBox buildWebStartJar;
 protected JCheckBox buildUpload;
 protected JCheckBox checkLicenseDuringInstall;
 protected JCheckBox checkLicenseDuringUpdate;
 protected JCheckBox checkLicenseFromYourApp;
 protected JCheckBox failIfNoLicenseServer;
 protected JLabel licenseAccountLabel;
 protected JTextField licenseAccount;
 protected JLabel licenseProductLabel;
 protected JTextField licenseProduct;
 protected JLabel licenseNameLabel;
 protected JTextField licenseName;
 protected JLabel licenseRightLabel;
 protected JTextField licenseRight;
 protected JLabel licenseTips;
 protected JButton advLicenseRightsButton;
 protected JLabel userInstallTypesOptions;
 protected JRadioButton multipleFileGroups;
 protected JRadioButton multipleComponents;
 protected JRadioButton multipleAppDirectories;
 protected JRadioButton singleInstallType;
 protected JRadioButton multipleInstallTypes;
 protected JTabbedPane multiTypesTabPanel;
 protected FileGroupsListEditor fileGroupsTypes;
 protected FileGroupsListEditor fileGroupsFolders;
 protected List lookAndFeelList;
 protected List metalThemesList;
 protected List nimbusThemesList;
 protected List synthThemesList;
 protected List nimRODThemesList;
 protected List availableLanguagesList;
 protected List nativePlatformWithJvmCheckboxes;
 protected List nativePlatformNoJvmCheckboxes;
 protected List nativePlatformsWithJvms;
 protected List nativePlatforms;
 protected List specialPlatforms;

 private void setOnlineFieldsEnabled()
 {
  boolean enabled = !subprojectOnly.isSelected() && !jarFileOnly.isSelected();

  buildCrossPlatformJar.setEnabled(enabled);
  buildWebStartJar.setEnabled(enabled);

  // Each checkbox name must equal a platform name held in nativePlatformsWithJvms. Otherwise the
  // checkbox stays disabled even for an online project.
  for (JCheckBox checkBox : (List<JCheckBox>)nativePlatformWithJvmCheckboxes)
  {
   boolean hasJvm = nativePlatformsWithJvms.contains(checkBox.getName());
   checkBox.setEnabled(enabled && hasJvm);
  }

  for (JCheckBox checkBox : (List<JCheckBox>)nativePlatformNoJvmCheckboxes)
   checkBox.setEnabled(enabled);

  // The upload option follows the same project-type rule and also needs the upload fields, so it
  // is recomputed here.
  setUploadFieldEnabled();

  // Test desktop icons depend only on the project type, not on the online rule above.
  createTestDesktopIcons.setEnabled(installerProject.isSelected());
 }

 private void setUploadFieldEnabled()
 {
  // Filling in any one of the four upload fields is enough to enable upload.
  boolean enabled = !subprojectOnly.isSelected() && !jarFileOnly.isSelected() &&
                    (BuildUtilities.stringHasContent(uploadFtpHost) || 
                     BuildUtilities.stringHasContent(uploadFtpUserid) || 
                     BuildUtilities.stringHasContent(uploadFtpPassword) ||
                     BuildUtilities.stringHasContent(uploadFtpDirectory));
  if (enabled)
   buildUpload.setToolTipText("Upload all files and subdirectories in the build directory to your web site.");
  else
   buildUpload.setToolTipText("Fill in the Deploy | Upload panel to enable this option.");
  buildUpload.setEnabled(enabled);
 }

 private void setLicenseFieldsEnabled()
 {
  setLicenseFields(checkLicenseDuringInstall.isSelected() || checkLicenseDuringUpdate.isSelected() || checkLicenseFromYourApp.isSelected());
 }
 private void setLicenseFields(boolean enabled)
 {
  licenseAccountLabel.setEnabled(enabled);
  licenseProductLabel.setEnabled(enabled);
  licenseNameLabel.setEnabled(enabled);
  licenseRightLabel.setEnabled(enabled);
  advLicenseRightsButton.setEnabled(enabled);

  licenseAccount.setEnabled(enabled);
  licenseProduct.setEnabled(enabled);
  licenseName.setEnabled(enabled);
  failIfNoLicenseServer.setEnabled(enabled);

  // While the placeholder text is shown, the rights field stays disabled whatever the checkboxes
  // say. Rights are then changed with the Advanced button.
  if (licenseRight.getText().equals("Use the Advanced button to change Rights."))
   licenseRight.setEnabled(false);
  else
   licenseRight.setEnabled(enabled);

  // When update checking is on and auto update is configured, licenseTips keeps whatever text it
  // had before.
  if (checkLicenseDuringUpdate.isSelected())
  {
   if (autoupdateNever.isSelected() || 
       (downloadUrl.getText().length() <= 0 && webSite.getText().length() <= 0))
   {
    if (needsToRegister())
     licenseTips.setText("Be sure the Auto Update panel is configured. Contact us to get your own test account.");
    else
     licenseTips.setText("Be sure the Auto Update panel is configured. All fields are case sensitive.");
   }
  }
  else
  {
   if (needsToRegister())
    licenseTips.setText("Contact us to get your own test account.");
   else
    licenseTips.setText("All fields are case sensitive.");
  }
 }

 private void setOrganization()
 {
  log("starting to set organization");

  boolean multiplePackages = isMultipleInstalls();
  boolean multipleDirectories = isMultipleAppDirectories();
  boolean multipleComponents = isMultipleComponents();
  boolean enabled = multiplePackages | multipleDirectories | multipleComponents;

  // Precedence is target directories, then components, then install types. Click-free and silent
  // installers stay available only for target directories or a standard install.
  if (enabled)
  {
   if (multipleDirectories)
   {
    multiTypesTabPanel.setEnabled(multipleDirectories);
    // The last tab is retitled to match the organization mode on every path.
    multiTypesTabPanel.setTitleAt(multiTypesTabPanel.getTabCount()-1, getFileGroupsTypesPanelName());
    fileGroupsFolders.setEnabled(multipleDirectories);
    fileGroupsTypes.setEnabled(multipleDirectories);
    userInstallTypesOptions.setEnabled(false);
    singleInstallType.setEnabled(false);
    multipleInstallTypes.setEnabled(false);
    clickFreeInstaller.setEnabled(true);
    clickFreeInstaller.setToolTipText("Create an installer that doesn't prompt the user. If you customize the installer, you must be sure that your custom classes don't prompt the user.");
    silentInstaller.setEnabled(true);
    silentInstaller.setToolTipText("Always install silently without giving any feedback to user.");
   }
   else if (multipleComponents)
   {
    multiTypesTabPanel.setEnabled(multipleComponents);
    multiTypesTabPanel.setTitleAt(multiTypesTabPanel.getTabCount()-1, getFileGroupsTypesPanelName());
    fileGroupsFolders.setEnabled(multipleComponents);
    fileGroupsTypes.setEnabled(multipleComponents);
    userInstallTypesOptions.setEnabled(false);
    singleInstallType.setEnabled(false);
    multipleInstallTypes.setEnabled(false);
    clickFreeInstaller.setEnabled(false);
    clickFreeInstaller.setToolTipText("A click free installer is not available when you Organize a non-standard installation.");
    silentInstaller.setEnabled(false);
    silentInstaller.setToolTipText("A silent installer is only available from the command line when you Organize a non-standard installation.");
   }
   else
   {
    multiTypesTabPanel.setEnabled(multiplePackages);
    multiTypesTabPanel.setTitleAt(multiTypesTabPanel.getTabCount()-1, getFileGroupsTypesPanelName());
    fileGroupsFolders.setEnabled(multiplePackages);
    fileGroupsTypes.setEnabled(multiplePackages);
    clickFreeInstaller.setEnabled(false);
    clickFreeInstaller.setToolTipText("A click free installer is not available when you Organize a non-standard installation.");
    silentInstaller.setEnabled(false);
    silentInstaller.setToolTipText("A silent installer is only available from the command line when you Organize a non-standard installation.");

    if (multiplePackages)
    {
     userInstallTypesOptions.setEnabled(true);
     singleInstallType.setEnabled(true);
     multipleInstallTypes.setEnabled(true);
    }
    else
    {
     userInstallTypesOptions.setEnabled(false);
     singleInstallType.setEnabled(false);
     multipleInstallTypes.setEnabled(false);
    }
   }
  }
  else
  {
   multiTypesTabPanel.setEnabled(false);
   multiTypesTabPanel.setTitleAt(multiTypesTabPanel.getTabCount()-1, getFileGroupsTypesPanelName());
   fileGroupsFolders.setEnabled(false);
   fileGroupsTypes.setEnabled(false);
   userInstallTypesOptions.setEnabled(false);
   singleInstallType.setEnabled(false);
   multipleInstallTypes.setEnabled(false);
   clickFreeInstaller.setEnabled(true);
   clickFreeInstaller.setToolTipText("Create an installer that doesn't prompt the user. If you customize the installer, you must be sure that your custom classes don't prompt the user.");
   silentInstaller.setEnabled(true);
   silentInstaller.setToolTipText("Always install silently without giving any feedback to user.");
  }
  // The add, edit and delete buttons follow the combined flag, not the individual branch.
  fileGroupsFolders.getAddButton().setEnabled(enabled);
  fileGroupsFolders.getEditButton().setEnabled(enabled);
  fileGroupsFolders.getDeleteButton().setEnabled(enabled);
  fileGroupsTypes.getAddButton().setEnabled(enabled);
  fileGroupsTypes.getEditButton().setEnabled(enabled);
  fileGroupsTypes.getDeleteButton().setEnabled(enabled);

  customAfterMultipleInstallsButton.setEnabled(enabled);
  customAfterMultipleInstallsWizardPanelClass.setEnabled(enabled);

  if (enabled)
  {
   customAfterMultipleInstallsButton.setToolTipText("Classnames for custom classes that run after multiple install types.");
   customAfterMultipleInstallsWizardPanelClass.setToolTipText("Classnames for custom classes that run after multiple install types.");
  }
  else
  {
   customAfterMultipleInstallsButton.setToolTipText("Use the Organize tab to select a non-standard install type to enable this button.");
   customAfterMultipleInstallsWizardPanelClass.setToolTipText("Use the Organize tab to select a non-standard install type to enable this button.");
  }

  UiLayoutUtilities.redraw(multiTypesTabPanel);

  log("finished setting organization");
 }

 /**
  * This only logs and changes no state.
  */
 private void setInstallTypeChoices()
 {
  log("set install type choices");
 }

 private void getAvailableLanguages()
 {
  String installDirectory = "JExpressInstaller";
  File directory = new File(installDirectory);

  if (directory.exists())
  {
   String[] list = directory.list();

   if (list != null && list.length > 0)
   {
    for (int i=0; i<list.length; i++)
    {
     String propertiesFilename = list[i];
     if (propertiesFilename.endsWith(".jexpress.installer.resources"))
     {
      String message = propertiesFilename;
      int pos = message.indexOf(".jexpress.installer.resources");
      // A name that is only the suffix has pos 0, so it is not cut and the whole filename is kept.
      if (pos > 0)
       message = message.substring(0, pos);
      message = message.trim();

      String upper = message.toUpperCase();

      // capitalize the first letter and turn dashes into spaces
      pos = 0;
      // Capitalizes the first letter and turns every dash into a space. For example,
      // "brazilian-portuguese" becomes "Brazilian portuguese". The replace() call removes every
      // dash in the first pass, so the dash search that follows finds none and the loop runs only
      // once.
      while (pos >= 0)
      {
       String start = "";

       if (pos > 0)
        start = message.substring(0, pos);

       String end = message.substring(pos+1).replace('-', ' ');
       message = start + upper.substring(pos,pos+1) + end;
       pos = end.substring(1).indexOf("-");
      }

      availableLanguagesList.add(message);
     }
	}
   }

   // The list is sorted only when the directory exists. Entries are appended on each call, not
   // replaced.
   com.valbeza.util.Sort.list(availableLanguagesList);
  }
  else if (unattendedBuild)
   Popup.noteError("JExpressInstaller directory is missing so there are no available languages.");
 }

 protected void getLookAndFeels()
 {
  // Each list is filled only while it is empty, so repeated calls do not add duplicates.
  if (lookAndFeelList.isEmpty())
  {
   lookAndFeelList.add("Native");
   lookAndFeelList.add("Nimbus");
   lookAndFeelList.add("Metal");
   lookAndFeelList.add("Synth");
   lookAndFeelList.add("NimROD");
  }
  if (metalThemesList.isEmpty())
   getMetalThemesList();
  if (nimbusThemesList.isEmpty())
   getNimbusThemes();
  if (synthThemesList.isEmpty())
   getSynthThemes();
  if (nimRODThemesList.isEmpty())
   getNimRODThemes();
 }

 private void getMetalThemesList()
 {
  metalThemesList.add("Ocean");
  metalThemesList.add("DefaultMetal");
 }

 /**
  * "Default" always comes first. Then regular files ending in ".theme" are added with the suffix
  * removed, unsorted. For example, "Blue.theme" becomes "Blue".
  */
 private void getNimRODThemes()
 {
  nimRODThemesList.add("Default");
  String installDirectory = "themes";
  String themeDirectoryName = "nimrod";
  File directory = new File(installDirectory, themeDirectoryName);

  if (directory.exists())
  {
   String[] list = directory.list();

   if (list != null && list.length > 0)
   {
    for (int i=0; i<list.length; i++)
    {
     boolean isTheme = false;
     String themeName = list[i];
     File file = new File(directory, themeName);

     if (!file.isFile())
      continue;

     isTheme = themeName.endsWith(".theme");
     if (isTheme)
     {
      int pos = themeName.indexOf(".theme");
      themeName = themeName.substring(0, pos);

      nimRODThemesList.add(themeName);
     }
    }
   }
  }
 }

 /**
  * A theme is a subdirectory that contains synth.xml. There is no default entry.
  */
 private void getSynthThemes()
 {
  String installDirectory = "themes";
  String themeDirectoryName = "synth";
  File directory = new File(installDirectory, themeDirectoryName);

  if (directory.exists())
  {
   String[] list = directory.list();

   if (list != null && list.length > 0)
   {
    for (int i=0; i<list.length; i++)
    {
     boolean isTheme = false;
     String themeName = list[i];
     File file = new File(directory, themeName);

     if (file.isDirectory())
     {
      File theme = new File(file, "synth.xml");
      isTheme = theme.exists();
     }

     if (isTheme)
      synthThemesList.add(themeName);
    }
   }

   com.valbeza.util.Sort.list(synthThemesList);
  }
 }

 private void getNimbusThemes()
 {
  // The later sort runs over the whole list, including this "Default" entry.
  nimbusThemesList.add("Default");

  String installDirectory = "themes";
  String themeDirectoryName = "nimbus";
  File directory = new File(installDirectory, themeDirectoryName);

  if (directory.exists())
  {
   String[] list = directory.list();

   if (list != null && list.length > 0)
   {
    for (int i=0; i<list.length; i++)
    {
     boolean isTheme = false;
     String themeName = list[i];
     File file = new File(directory, themeName);

     if (file.isDirectory())
     {
      File theme = new File(file, "nimbus.xml");
      isTheme = theme.exists();
     }

     if (isTheme)
      nimbusThemesList.add(themeName);
    }
   }

   // The list is sorted only when the themes directory exists.
   com.valbeza.util.Sort.list(nimbusThemesList);
  }
 }

 protected String getProjectTitle()
 {
  String filename = build.getOptionsFilename();

  if (filename != null)
  {
   File file = new File(filename);
   // A project saved as "options.jex" inside its own folder takes its title from the folder. For
   // example, "/work/MyApp/options.jex" becomes "MyApp" and "/work/Demo.jex" becomes "Demo". A
   // null options filename returns null.
   if ("options.jex".equals(file.getName()))
    filename = file.getParent();
   if (filename.length() > 0)
   {
    int pos = filename.lastIndexOf(File.separator);
    if (pos > 0)
     filename = filename.substring(pos + 1);
    // pos > 0 keeps a name that starts with a dot intact.
    pos = filename.lastIndexOf('.');
    if (pos > 0)
     filename = filename.substring(0, pos);
   }
   else
    filename = "new project";
  }
  return filename;
 }

 protected boolean isMultipleInstalls()
 {
  // Organization choices count only in the advanced version, so the selections are ignored
  // otherwise.
  return multipleFileGroups.isSelected() && isAdvancedVersion();
 }
 protected boolean isMultipleComponents()
 {
  return multipleComponents.isSelected() && isAdvancedVersion();
 }
 protected boolean isMultipleAppDirectories()
 {
  return multipleAppDirectories.isSelected() && isAdvancedVersion();
 }

 protected String getFileGroupsTypesPanelName()
 {
  String title;
  if (isMultipleInstalls())
   title = "Install Types";
  else if (isMultipleComponents())
   title = "Components";
  else
   title = "Target Directories";
  return title;
 }

 protected void testInstaller()
 {
  new TestInstaller(this).execute();
 }

 protected static String getLicenseName()
 {
  // trim() drops the padding, so this returns "Trial".
  return "Trial                                                                                                                                                                                                                         ".trim();
 }

 protected List getSpecialPlatformNames()
 {
  // The list is rebuilt when it is null or empty.
  if (specialPlatforms == null || specialPlatforms.size() <= 0)
  {
   specialPlatforms = new Vector();

   specialPlatforms.add("Java Web Start");
  }

  return specialPlatforms;
 }

 protected List getNativePlatformNames()
 {
  // The scan runs only once. An empty or missing platforms directory still leaves an empty,
  // non-null list, so later calls do not rescan.
  if (nativePlatforms == null)
  {
   List names = new Vector();

   nativePlatforms = new Vector();

   String home = System.getProperty("user.dir", ".");
   File file = new File(home, "platforms");

   String[] files = file.list();
   if (files != null && files.length > 0)
   {
    for (int i=0; i<files.length; i++)
    {
     String platformName = files[i];

     if (platformName.equals("PureJava") || platformName.equals("Java Web Start") || platformName.equals("JExpress"))
      continue;
     if (platformName.equals("META-INF"))
      continue;

     File platformFile = new File(file, platformName);

     File platformConfigurationFile = new File(platformFile, "platform.properties");
     // A platform counts only if it has a non-empty platform.properties file.
     if (platformConfigurationFile.exists() && platformConfigurationFile.length() > 0 && !platformConfigurationFile.isDirectory())
      names.add(platformName);
     else
      log("not a platforms file: " + platformConfigurationFile.getPath());
    }

    // put the local platform first

    String localPlatformName = getPlatformName();
    // Order is the local platform, then Windows, then MacOsX, then the rest in directory listing
    // order. Each name appears once.
    if (names.contains(localPlatformName))
     nativePlatforms.add(localPlatformName);

    if (!localPlatformName.equals("Windows") && names.contains("Windows"))
     nativePlatforms.add("Windows");
    if (!localPlatformName.equals("MacOsX") && names.contains("MacOsX"))
     nativePlatforms.add("MacOsX");

    for (String name : (List<String>)names)
     if (!nativePlatforms.contains(name))
      nativePlatforms.add(name);
   }
   else
    log("no platforms in " + file.getPath());
  }

  return nativePlatforms;
 }

 protected void setEnabledPanels(boolean enabled)
 {
  // In other versions the panel buttons are left as they are.
  if (isAdvancedVersion())
  {
   welcomePanelButton.setEnabled(enabled);
   installPanelButton.setEnabled(enabled);
   layoutPanelButton.setEnabled(enabled);
   filesPanelButton.setEnabled(enabled);
   organizePanelButton.setEnabled(enabled);
   menusPanelButton.setEnabled(enabled);
   updatesPanelButton.setEnabled(enabled);
   customPanelButton.setEnabled(enabled);
   jvmPanelButton.setEnabled(enabled);
   uploadPanelButton.setEnabled(enabled);
   licensePanelButton.setEnabled(enabled);
   buildPanelButton.setEnabled(enabled);
   statusPanelButton.setEnabled(enabled);
  }
 }

 private String getPlatformName()
 {
  String name = "Windows";

  // Any unrecognized OS falls back to "Windows".
  if (OS.isWindows())
   name = "Windows";
  else if (OS.isMacOsX())
   name = "MacOsX";
  else if (OS.isLinux())
   name = "Linux";
  else if (OS.isSolaris())
   name = "Solaris";
  else
   name = "Windows";

  return name;
 }

 private List getNativePlatformNamesWithJvms()
 {
  // This is rebuilt on every call. setOnlineFieldsEnabled reads the result from the field.
  nativePlatformsWithJvms = new Vector();

  if (nativePlatforms == null)
   getNativePlatformNames();

  if (nativePlatforms != null && nativePlatforms.size() > 0)
  {
   log("getting native platforms with jvms");

   build.getPlatformsDirectory();

   for (String name : (List<String>)nativePlatforms)
   {
    if (jvmInstallerExists(name))
    {
     nativePlatformsWithJvms.add(name);
    }
   }
  }
  else
   log("no native platforms defined");

  return nativePlatformsWithJvms;
 }

 private AdvancedInterface advancedInterface = null;

 private String panelName = null;

 /**
  * The name is stored in a field rather than a local variable. The queued Runnable reads it when
  * it runs, so a second call made before then replaces the panel that gets shown.
  */
 private void panelChanged(final JRadioButton button)
 {
  if (button == welcomePanelButton)
   panelName = "Welcome";
  else if (button == installPanelButton)
   panelName = "Install";
  else if (button == layoutPanelButton)
   panelName = "Layout";
  else if (button == filesPanelButton)
   panelName = "Select";
  else if (button == menusPanelButton)
   panelName = "Launchers";
  else if (button == licensePanelButton)
   panelName = "Copy Protection";
  else if (button == uploadPanelButton)
   panelName = "Upload";
  else if (button == updatesPanelButton)
   panelName = "Auto Update";
  else if (button == customPanelButton)
   panelName = "Customize";
  else if (button == jvmPanelButton)
   panelName = "JVM";
  else if (button == organizePanelButton)
   panelName = "Organize";
  else if (button == buildPanelButton)
   panelName = "Run";
  else if (button == statusPanelButton)
   panelName = "Test";
  else
   panelName = null;

  if (panelName != null)
  {
   SwingUtilities.invokeLater(new Runnable()
   {
    public void run()
    {
      if (isAdvancedVersion())
      {
       advancedInterface.showPanel(panelName);
       // Upload availability is refreshed when the Run panel is shown, so it reflects any upload
       // fields edited on other panels.
       if (button == buildPanelButton)
        setUploadFieldEnabled();
      }
    }
   });
  }
 }
}
