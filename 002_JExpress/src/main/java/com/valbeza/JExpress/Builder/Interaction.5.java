package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.io.ExtensionFileFilter;
import com.valbeza.lang.FieldAccess;
import com.valbeza.ui.DirectorySelectionDialog;
import com.valbeza.ui.FileSelectionDialog;
import com.valbeza.ui.HelpProvider;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.ui.UiLayoutUtilities;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The Interaction frame displays the user interface for building JExpress
 * installers, updaters, and uninstallers.
 */
public class Interaction extends JFrame
   implements TextDisplayable,
              HelpProvider,
              FieldAccess,
              HelpUrls,
              JExpressConstants,
              InstallPropertyNames,
              UpdatePropertyNames {

   protected Build build;

   protected JTextField localBuildDirectory;
   protected JCheckBox clearLocalBuildDirectory;
   protected JTextField basePath;

   protected JButton deleteMenuItemButton;
   protected JButton editMenuItemButton;
   protected JButton addMenuItemButton;
   protected JList installMenuItemNames;

   protected JTextField minimizedImageFilename;
   protected JTextField installImageFilename;
   protected JLabel installLicenseLabel;
   protected JTextField installLicenseFilename;
   protected JButton browseLicenseButton;
   protected JLabel installReadmeLabel;
   protected JTextField installReadmeFilename;
   protected JButton browseReadmeButton;

   protected JComboBox installButtonsPosition;
   protected JRadioButton useIcons;
   protected JRadioButton useOnlyText;

   protected JTextField installJvmParameters;

   protected JCheckBox showWelcomePanel;
   protected JCheckBox showFinalPanel;
   protected JCheckBox promptForInstallDir;

   protected JRadioButton wizardInstaller;
   protected JRadioButton clickFreeInstaller;
   protected JRadioButton silentInstaller;

   protected JButton customBeforeInstallButton;
   protected JButton customAfterLicenseButton;
   protected JButton customAfterReadMeButton;
   protected JButton customAfterInstallButton;
   protected JButton customAfterWelcomeButton;
   protected JButton customAfterMultipleInstallsButton;
   protected JButton customAfterDirectoryButton;
   protected JButton customAfterFilesInstalledButton;
   protected JButton customAfterMenusButton;
   protected JLabel customUpdaterHint;

   protected JTextField customBeforeInstallWizardPanelClass;
   protected JTextField customAfterLicenseWizardPanelClass;
   protected JTextField customAfterReadMeWizardPanelClass;
   protected JTextField customAfterInstallWizardPanelClass;
   protected JTextField customAfterWelcomeWizardPanelClass;
   protected JTextField customAfterMultipleInstallsWizardPanelClass;
   protected JTextField customAfterDirectoryWizardPanelClass;
   protected JTextField customAfterFilesInstalledWizardPanelClass;
   protected JTextField customAfterMenusWizardPanelClass;
   protected JTextField customInstallClassesDir;

   protected JButton customBeforeUpdateButton;
   protected JButton customAfterGetFileListButton;
   protected JButton customAfterFilesComparedButton;
   protected JButton customAfterFilesDownloadedButton;
   protected JButton customAfterUpdateButton;
   protected JTextField customBeforeUpdate;
   protected JTextField customAfterGetFileList;
   protected JTextField customAfterFilesCompared;
   protected JTextField customAfterFilesDownloaded;
   protected JTextField customAfterUpdate;
   protected JTextField customUpdateClassesDir;
   protected JButton browseCustomUpdateDirButton;

   protected JRadioButton autoupdateOnDemand;
   protected JCheckBox onDemandDesktopShortcut;
   protected JLabel downloadUrlLabel;
   protected JTextField downloadUrl;
   protected JLabel updaterProgressLabel;
   protected JRadioButton showOverallProgress;
   protected JRadioButton showFileProgress;
   protected JCheckBox updateUpdater;
   protected JCheckBox deleteObsoleteFiles;
   protected JLabel updaterStyleLabel;
   protected JRadioButton wizardUpdater;
   protected JRadioButton clickFreeUpdater;
   protected JRadioButton silentUpdater;

   protected JButton customUninstallerClassButton;
   protected JTextField customUninstallerClass;
   protected JCheckBox setConfirmUninstall;
   protected JRadioButton wizardUninstaller;
   protected JRadioButton silentUninstaller;
   protected JTextField customUninstallClassesDir;

   protected JCheckBox checkLicenseDuringInstall;
   protected JCheckBox checkLicenseDuringUpdate;
   protected JCheckBox checkLicenseFromYourApp;

   /**
    * Radio buttons for the installer button positions, enabled and given tooltips together with
    * the wizard style.
    */
   protected List buttonPositions;

   /**
    * Menu names in the same order as the rows of installMenuItemNames.
    */
   protected List installMenuNamesList;

   /**
    * Refreshes the online fields first and then the build button help.
    */
   private void projectTypeChanged() {
      setOnlineFieldsEnabled();
      setBuildButtonHelp();
   }

   /**
    * Enables or disables every updater option as a group. The hint is shown exactly when the
    * options are disabled.
    */
   private void setAutoUpdateOptions(boolean enable) {
      log("setting auto update options");
      downloadUrlLabel.setEnabled(enable);
      downloadUrl.setEnabled(enable);
      updaterProgressLabel.setEnabled(enable);
      showOverallProgress.setEnabled(enable);
      showFileProgress.setEnabled(enable);
      updateUpdater.setEnabled(enable);
      deleteObsoleteFiles.setEnabled(enable);
      // This box follows the on-demand radio button and does not depend on enable.
      onDemandDesktopShortcut.setEnabled(autoupdateOnDemand.isSelected());
      updaterStyleLabel.setEnabled(enable);
      wizardUpdater.setEnabled(enable);
      clickFreeUpdater.setEnabled(enable);
      silentUpdater.setEnabled(enable);
      customBeforeUpdateButton.setEnabled(enable);
      customAfterGetFileListButton.setEnabled(enable);
      customAfterFilesComparedButton.setEnabled(enable);
      customAfterFilesDownloadedButton.setEnabled(enable);
      customAfterUpdateButton.setEnabled(enable);
      customBeforeUpdate.setEnabled(enable);
      customAfterGetFileList.setEnabled(enable);
      customAfterFilesCompared.setEnabled(enable);
      customAfterFilesDownloaded.setEnabled(enable);
      customAfterUpdate.setEnabled(enable);
      customUpdateClassesDir.setEnabled(enable);
      browseCustomUpdateDirButton.setEnabled(enable);
      customUpdaterHint.setVisible(!enable);
      log("auto update options set");
   }

   /**
    * Panels are disabled while the chooser is open and re-enabled afterwards. A null selection
    * leaves the field as it was.
    */
   private void browseMinimizedImageButtonClicked() {
      setEnabledPanels(false);
      FileSelectionDialog dialog = new FileSelectionDialog(this);
      // Only image types are offered for the minimized image.
      String[] extensions = { "gif", "jpg", "jpeg", "png" };
      dialog.setFileFilter(new ExtensionFileFilter(extensions, "GIF, JPEG, or PNG files"));
      dialog.setPrompt("Select your installer's minimized image file");
      setDefaultDirectory(minimizedImageFilename);
      File file = dialog.getSelection();
      if (file != null) {
         String filename = file.getPath();
         UiLayoutUtilities.update(minimizedImageFilename, filename);
      }
      setEnabledPanels(true);
   }

   /**
    * Same flow as the minimized image chooser, but it fills the main installer image field.
    */
   private void browseInstallImageButtonClicked() {
      setEnabledPanels(false);
      FileSelectionDialog dialog = new FileSelectionDialog(this);
      String[] extensions = { "gif", "jpg", "jpeg", "png" };
      dialog.setFileFilter(new ExtensionFileFilter(extensions, "GIF, JPEG, or PNG files"));
      dialog.setPrompt("Select your installer's image file");
      setDefaultDirectory(installImageFilename);
      File file = dialog.getSelection();
      if (file != null) {
         String filename = file.getPath();
         UiLayoutUtilities.update(installImageFilename, filename);
      }
      setEnabledPanels(true);
   }

   /**
    * No file filter is set, so any file type can be chosen as the ReadMe.
    */
   private void browseReadmeButtonClicked() {
      setEnabledPanels(false);
      FileSelectionDialog dialog = new FileSelectionDialog(this);
      dialog.setPrompt("Select your Readme file");
      setDefaultDirectory(installReadmeFilename);
      File file = dialog.getSelection();
      if (file != null) {
         String filename = file.getPath();
         UiLayoutUtilities.update(installReadmeFilename, filename);
      }
      setEnabledPanels(true);
   }

   /**
    * No file filter is set, so any file type can be chosen as the license.
    */
   private void browseLicenseButtonClicked() {
      setEnabledPanels(false);
      FileSelectionDialog dialog = new FileSelectionDialog(this);
      dialog.setPrompt("Select your License file");
      setDefaultDirectory(installLicenseFilename);
      File file = dialog.getSelection();
      if (file != null) {
         String filename = file.getPath();
         UiLayoutUtilities.update(installLicenseFilename, filename);
      }
      setEnabledPanels(true);
   }

   private void customBeforeInstallButtonClicked(String projectName) {
      customInstallButtonClicked(customBeforeInstallButton, customBeforeInstallWizardPanelClass, projectName);
   }

   private void customAfterLicenseButtonClicked(String projectName) {
      customInstallButtonClicked(customAfterLicenseButton, customAfterLicenseWizardPanelClass, projectName);
   }

   private void customAfterReadMeButtonClicked(String projectName) {
      customInstallButtonClicked(customAfterReadMeButton, customAfterReadMeWizardPanelClass, projectName);
   }

   private void customAfterInstallButtonClicked(String projectName) {
      customInstallButtonClicked(customAfterInstallButton, customAfterInstallWizardPanelClass, projectName);
   }

   private void customAfterWelcomeButtonClicked(String projectName) {
      customInstallButtonClicked(customAfterWelcomeButton, customAfterWelcomeWizardPanelClass, projectName);
   }

   private void customAfterMultipleInstallsButtonClicked(String projectName) {
      customInstallButtonClicked(customAfterMultipleInstallsButton, customAfterMultipleInstallsWizardPanelClass, projectName);
   }

   private void customAfterDirectoryButtonClicked(String projectName) {
      customInstallButtonClicked(customAfterDirectoryButton, customAfterDirectoryWizardPanelClass, projectName);
   }

   private void customAfterFilesInstalledButtonClicked(String projectName) {
      customInstallButtonClicked(customAfterFilesInstalledButton, customAfterFilesInstalledWizardPanelClass, projectName);
   }

   private void customAfterMenusButtonClicked(String projectName) {
      customInstallButtonClicked(customAfterMenusButton, customAfterMenusWizardPanelClass, projectName);
   }

   /**
    * All installer hooks share one classes directory field and pass the type "Installer" to the
    * dialog.
    */
   private void customInstallButtonClicked(JButton customButton, JTextField customWizardPanelClass, String projectName) {
      customButtonClicked(projectName, "Installer", customButton, customInstallClassesDir, customWizardPanelClass);
   }

   private void customBeforeUpdateButtonClicked(String projectName) {
      customUpdateButtonClicked(customBeforeUpdateButton, customBeforeUpdate, projectName);
   }

   private void customAfterGetFileListButtonClicked(String projectName) {
      customUpdateButtonClicked(customAfterGetFileListButton, customAfterGetFileList, projectName);
   }

   private void customAfterFilesComparedButtonClicked(String projectName) {
      customUpdateButtonClicked(customAfterFilesComparedButton, customAfterFilesCompared, projectName);
   }

   private void customAfterFilesDownloadedButtonClicked(String projectName) {
      customUpdateButtonClicked(customAfterFilesDownloadedButton, customAfterFilesDownloaded, projectName);
   }

   private void customAfterUpdateButtonClicked(String projectName) {
      customUpdateButtonClicked(customAfterUpdateButton, customAfterUpdate, projectName);
   }

   /**
    * All updater hooks share customUpdateClassesDir and pass the type "Updater".
    */
   private void customUpdateButtonClicked(JButton customButton, JTextField customClass, String projectName) {
      customButtonClicked(projectName, "Updater", customButton, customUpdateClassesDir, customClass);
   }

   private void customUninstallerClassButtonClicked(String projectName) {
      customUninstallButtonClicked(customUninstallerClassButton, customUninstallerClass, projectName);
   }

   /**
    * The uninstaller hook uses customUninstallClassesDir and passes the type "Uninstaller".
    */
   private void customUninstallButtonClicked(JButton customButton, JTextField customClass, String projectName) {
      customButtonClicked(projectName, "Uninstaller", customButton, customUninstallClassesDir, customClass);
   }


   /**
    * Shared handler for every custom class button. Fields change only when the dialog reports OK;
    * a cancel leaves both the class list and the directory as they were.
    */
   private void customButtonClicked(String projectName, String type, JButton customButton, JTextField customClassesDir, JTextField customClass) {
      setEnabledPanels(false);
      String directory = customClassesDir.getText();
      CustomClassesDialog dialog = new CustomClassesDialog(projectName, type, directory, this);
      dialog.setCustomClassFiles(customClass.getText());
      dialog.setVisible(true);
      boolean ok = dialog.isOk();
      if (ok) {
         String classFiles = dialog.getCustomClassFiles();
         UiLayoutUtilities.update(customClass, classFiles);
         String dname = dialog.getCustomClassDirname();
         // directory field was empty and the user selected a directory
         if (directory.length() <= 0 && dname.length() > 0) {
            UiLayoutUtilities.update(customClassesDir, dname);
         }
         // Runs after the class field is updated, so the button reflects the new class list.
         setCustomClassButton(customClass, customButton);
      }
      setEnabledPanels(true);
   }

   /**
    * Directories only. The current field value is passed to setDefaultDirectory before the chooser
    * opens.
    */
   private void browseCustomInstallDirButtonClicked() {
      setEnabledPanels(false);
      FileSelectionDialog dialog = new FileSelectionDialog(this);
      dialog.setDirectoriesOnly(true);
      dialog.setPrompt("Select directory for installer's custom classes");
      setDefaultDirectory(customInstallClassesDir);
      File dir = dialog.getSelection();
      if (dir != null) {
         String name = dir.getPath();
         UiLayoutUtilities.update(customInstallClassesDir, name);
      }
      setEnabledPanels(true);
   }

   private void browseCustomUpdateDirButtonClicked() {
      setEnabledPanels(false);
      FileSelectionDialog dialog = new FileSelectionDialog(this);
      dialog.setDirectoriesOnly(true);
      dialog.setPrompt("Select directory for updater's custom classes");
      setDefaultDirectory(customUpdateClassesDir);
      File dir = dialog.getSelection();
      if (dir != null) {
         String name = dir.getPath();
         UiLayoutUtilities.update(customUpdateClassesDir, name);
      }
      setEnabledPanels(true);
   }

   private void browseCustomUninstallDirButtonClicked() {
      setEnabledPanels(false);
      FileSelectionDialog dialog = new FileSelectionDialog(this);
      dialog.setDirectoriesOnly(true);
      dialog.setPrompt("Select directory for uninstaller's custom classes");
      setDefaultDirectory(customUninstallClassesDir);
      File dir = dialog.getSelection();
      if (dir != null) {
         String name = dir.getPath();
         UiLayoutUtilities.update(customUninstallClassesDir, name);
      }
      setEnabledPanels(true);
   }


   /**
    * Uses DirectorySelectionDialog rather than FileSelectionDialog. A null selection keeps the
    * current build directory.
    */
   private void browseBuildDirectoryButtonClicked() {
      setEnabledPanels(false);
      DirectorySelectionDialog dialog = new DirectorySelectionDialog(this);
      dialog.setDirectoriesOnly(true);
      dialog.setPrompt("Select your build directory");
      setDefaultDirectory(localBuildDirectory);
      File directory = dialog.getSelection();
      if (directory != null) {
         String dirName = directory.getPath();
         UiLayoutUtilities.update(localBuildDirectory, dirName);
      }
      setEnabledPanels(true);
   }

   /**
    * The box stays ticked only if the user confirms the deletion; declining unticks it again.
    */
   private void eraseBuildDirectoryButtonClicked() {
      if (clearLocalBuildDirectory.isSelected()) {
         boolean erase = Popup.ask("Are you sure you want to delete all the files in the local Build directory?");
         if (!erase) {
            UiLayoutUtilities.update(clearLocalBuildDirectory, false);
         }
      }
   }

   /**
    * Unlike the other choosers, no default directory is set from basePath before opening.
    */
   private void browseBasePathButtonClicked() {
      setEnabledPanels(false);
      DirectorySelectionDialog dialog = new DirectorySelectionDialog(this);
      dialog.setDirectoriesOnly(true);
      dialog.setPrompt("Select the base directory for the project's files");
      File directory = dialog.getSelection();
      if (directory != null) {
         String dirName = directory.getPath();
         UiLayoutUtilities.update(basePath, dirName);
      }
      setEnabledPanels(true);
   }

   /**
    * The options dialog runs through FindClassesOptionsSwinger.
    */
   private void configureFindClassesButtonClicked() {
      FindClassesOptionsSwinger swinger = new FindClassesOptionsSwinger();
      swinger.execute();
   }

   /**
    * These style buttons only refresh the build button help.
    */
   private void buildWebStartJarButtonClicked() {
      setBuildButtonHelp();
   }

   private void buildCrossPlatformJarButtonClicked() {
      setBuildButtonHelp();
   }

   private void buildUploadButtonClicked() {
      setBuildButtonHelp();
   }

   private void updateEveryTimeButtonClicked() {
      setBuildButtonHelp();
   }

   private void updateOnDemandButtonClicked() {
      setBuildButtonHelp();
   }

   /**
    * The license fields stay enabled while any of the three license checks is ticked. They are
    * disabled only when all three are clear.
    */
   private void checkLicenseDuringInstallButtonClicked() {
      if (checkLicenseDuringInstall.isSelected()) {
         setLicenseFields(true);
      } else if (checkLicenseDuringUpdate.isSelected() || checkLicenseFromYourApp.isSelected()) {
         // leave on
      } else {
         setLicenseFields(false);
      }
   }

   private void checkLicenseDuringUpdateButtonClicked() {
      if (checkLicenseDuringUpdate.isSelected()) {
         setLicenseFields(true);
      } else if (checkLicenseDuringInstall.isSelected() || checkLicenseFromYourApp.isSelected()) {
         // leave on
         setLicenseFields(true);
      } else {
         setLicenseFields(false);
      }
   }

   private void checkLicenseFromYourAppButtonClicked() {
      if (checkLicenseFromYourApp.isSelected()) {
         setLicenseFields(true);
      } else if (checkLicenseDuringInstall.isSelected() || checkLicenseDuringUpdate.isSelected()) {
         // leave on
      } else {
         setLicenseFields(false);
      }
   }

   private void promptForInstallDirButtonClicked() {
      promptForInstallDir.isSelected();
   }

   /**
    * The wizard-only fields stay on unless silent is selected.
    */
   private void silentInstallerButtonClicked() {
      boolean on = true;
      if (silentInstaller.isSelected()) {
         on = false;
      }
      installerStyleButtonClicked(on);
   }

   /**
    * The wizard-only fields stay on unless click-free is selected.
    */
   private void clickFreeInstallerButtonClicked() {
      boolean on = true;
      if (clickFreeInstaller.isSelected()) {
         on = false;
      }
      installerStyleButtonClicked(on);
   }

   /**
    * Choosing the wizard style also re-ticks the welcome and final panels when isWizardVersion()
    * holds.
    */
   private void wizardInstallerButtonClicked() {
      boolean on = wizardInstaller.isSelected();
      installerStyleButtonClicked(on);
      if (isWizardVersion()) {
         if (wizardInstaller.isSelected()) {
            showWelcomePanel.setSelected(true);
            showFinalPanel.setSelected(true);
         }
      }
   }

   /**
    * Only the wizard style uses the license, ReadMe, install directory prompt and button layout
    * settings. on is false for the silent and click-free styles. Tooltips are swapped along with
    * the enabled state, so a disabled field explains why it is disabled.
    */
   private void installerStyleButtonClicked(boolean on) {
      installLicenseLabel.setEnabled(on);
      installLicenseFilename.setEnabled(on);
      browseLicenseButton.setEnabled(on);
      installReadmeLabel.setEnabled(on);
      installReadmeFilename.setEnabled(on);
      browseReadmeButton.setEnabled(on);

      promptForInstallDir.setEnabled(on);

      useIcons.setEnabled(on);
      useOnlyText.setEnabled(on);
      installButtonsPosition.setEnabled(on);
      // buttonPositions holds only JRadioButton entries; the cast depends on that.
      Iterator it = buttonPositions.iterator();
      while (it.hasNext()) {
         JRadioButton radioButton = (JRadioButton)it.next();
         radioButton.setEnabled(on);
         if (on) {
            radioButton.setToolTipText("Screen position of Next, Back, and Cancel buttons in the Installer.");
         } else {
            radioButton.setToolTipText("Use the Install tab and change the Install style to wizard if you want Next, Previous, Cancel buttons in your installers.");
         }
      }

      if (on) {
         installLicenseLabel.setToolTipText("Pathname of your application's license. See Help for multilingual licenses.");
         installLicenseFilename.setToolTipText("Pathname of your application's license. See Help for multilingual licenses.");

         installReadmeLabel.setToolTipText("Pathname of your application's ReadMe file. See Help for multilingual ReadMe.");
         installReadmeFilename.setToolTipText("Pathname of your application's ReadMe file. See Help for multilingual ReadMe.");

         promptForInstallDir.setToolTipText("Prompt the user for the install directory. If there's no check mark, then the installer uses the Default install subdir.");

         installButtonsPosition.setToolTipText("Screen position of Next, Back, and Cancel buttons in the Installer.");

         useIcons.setToolTipText("Show both icon and text on the buttons in the installer and updater wizards.");
         useOnlyText.setToolTipText("Only use text on the buttons in the installer and updater wizards.");
      } else {
         installLicenseLabel.setToolTipText("Displaying the license is only available with the Wizard installer style.");
         installLicenseFilename.setToolTipText("Displaying the license is only available with the Wizard installer style.");

         installReadmeLabel.setToolTipText("Showing a ReadMe file is only available with the Wizard installer style.");
         installReadmeFilename.setToolTipText("Showing a ReadMe file is only available with the Wizard installer style.");

         promptForInstallDir.setToolTipText("Prompting the user for the install directory is only available with the Wizard installer style.");

         installButtonsPosition.setToolTipText("Use the Install tab and change the Install style to wizard if you want Next, Previous, Cancel buttons in your installers.");

         useIcons.setToolTipText("Use the Install tab and change the Install style to wizard if you want Next, Previous, Cancel buttons in your installers.");
         useOnlyText.setToolTipText("Use the Install tab and change the Install style to wizard if you want Next, Previous, Cancel buttons in your installers.");
      }
   }

   private void silentUninstallerButtonClicked() {
      boolean on = true;
      if (silentUninstaller.isSelected()) {
         on = false;
      }
      uninstallerStyleButtonClicked(on);
   }

   private void clickFreeUninstallerButtonClicked() {
   }

   /**
    * Choosing the wizard uninstaller also re-ticks the uninstall confirmation when
    * isWizardVersion() holds.
    */
   private void wizardUninstallerButtonClicked() {
      boolean on = wizardUninstaller.isSelected();
      uninstallerStyleButtonClicked(on);
      if (isWizardVersion() && wizardUninstaller.isSelected()) {
         setConfirmUninstall.setSelected(true);
      }
   }

   /**
    * Confirmation applies only to the wizard uninstaller, so it is disabled for the silent style.
    */
   private void uninstallerStyleButtonClicked(boolean on) {
      setConfirmUninstall.setEnabled(on);
   }

   /**
    * Resetting the classpath delegates entirely to setUserClasspath.
    */
   private void installUserClasspathResetButtonClicked() {
      setUserClasspath();
   }

   private void installJvmParametersResetButtonClicked() {
      UiLayoutUtilities.update(installJvmParameters, " ");
   }

   /**
    * Reloads every platform from the parent directory through loadAllPlatforms.
    */
   private void platformsParentDirLoadButtonClicked() {
      loadAllPlatforms();
   }

   /**
    * Edit the selected item.
    */
   private void editSelectedMenuItem() {
      EditMenuSwinger swinger = new EditMenuSwinger();
      swinger.execute();
   }

   /**
    * Delete all the selected menu items.
    */
   private void deleteSelectedMenuItems() {
      // Indices are removed from the highest down so each removal leaves the lower positions still
      // to be removed unchanged. For example, with rows 1 and 3 selected, removing 3 first and
      // then 1 deletes both; going upward would remove 1 and then hit what was row 4.
      int[] indices = installMenuItemNames.getSelectedIndices();
      if (indices != null) {
         for (int i = indices.length - 1; i >= 0; i--) {
            int index = indices[i];
            // installMenuNamesList is kept in step with the rows of installMenuItemNames, so the
            // same index names the menu in the build and in the list.
            String menu = (String)installMenuNamesList.get(index);
            build.getMenus().removeProperty(menu);
            installMenuNamesList.remove(index);
         }
         // After the deletions the first remaining item is selected, and edit and delete are
         // enabled only while at least one item remains. Add is always re-enabled.
         UiLayoutUtilities.update(installMenuItemNames, installMenuNamesList);
         boolean enable = false;
         if (installMenuNamesList != null && installMenuNamesList.size() > 0) {
            enable = true;
            installMenuItemNames.setSelectedIndex(0);
            installMenuItemNames.ensureIndexIsVisible(0);
         }
         addMenuItemButton.setEnabled(true);
         editMenuItemButton.setEnabled(enable);
         deleteMenuItemButton.setEnabled(enable);
      }
   }

   /**
    * Gaining focus repaints the frame at once through paintNow.
    */
   private void gotFocus() {
      paintNow();
   }

}
