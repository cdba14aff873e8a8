package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.copycheq.CopyCheqAPI;
import com.valbeza.io.Log;
import com.valbeza.lang.FieldAccess;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.OS;
import com.valbeza.ui.FilesList;
import com.valbeza.ui.HelpProvider;
import com.valbeza.ui.ShowUrlDialog;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UiPopups;
import com.valbeza.util.PropertyList;
import java.io.File;
import java.util.List;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;

/**
* This identifies the way the user is trying to interact with the JExpress Builder.
*/
public class Interaction extends JFrame implements TextDisplayable, HelpProvider, FieldAccess, HelpUrls, JExpressConstants, InstallPropertyNames, UpdatePropertyNames
{
   /**
    * Read by ExitSwinger on the event thread to decide whether the project and defaults are
    * written before the program ends.
    */
   public boolean quitInteraction = false; // true skips saving the settings on exit

   /**
    * While false, ExitSwinger stops the diagnostic log and deletes jex.log when the program ends.
    */
   private static boolean jexLogExists = false;
   private static Log diagnosticLog;
   protected Build build;
   protected boolean unattendedBuild = false;
   /**
    * Compared with licenseError on exit, so that a failed connection is not retried just to send
    * the "stop" action.
    */
   private final static String ConnectError = CopyCheqAPI.getConnectionError();

   protected JTextField mainClassname;
   protected JTextField packagesToSkip;
   protected JCheckBox findClassesAutomatically;
   protected JButton deleteMenuItemButton;
   protected JButton editMenuItemButton;
   protected JButton addMenuItemButton;
   protected JList installMenuItemNames;
   protected JCheckBox checkLicenseDuringInstall;
   protected JCheckBox checkLicenseDuringUpdate;
   protected JCheckBox checkLicenseFromYourApp;
   protected JTextField licenseRight;
   protected JTextField licenseInstallRight;
   protected JTextField licenseUpdateRight;
   protected JTextField licenseAppRight;
   protected FilesList filesList;
   protected List installMenuNamesList;

   private boolean unattendedBuildErrors = false; // an unattended build reported errors
   private boolean unattendedBuildWarnings = false; // an unattended build reported warnings

   private WizardInterface wizard = null; // the main wizard user interface
   private AdvancedInterface advancedInterface = null; // the main advanced user interface
   private String panelName = null; // panel the advanced interface starts with
   private boolean triedConfiguringProxy = false;
   private javax.swing.Popup popupWindow;
   private boolean jexpressStarted = false;
   private String licenseError = null;

   private Panels panels = null;

   /**
    * Runs after the proxy dialog in the parent class, then repeats the license check through the
    * new proxy.
    */
   private class GetProxySettings extends ChangeProxySettings
   {
      private boolean checkOk = false;

      public GetProxySettings(Interaction interaction)
      {
         super(interaction);
      }

      @Override
      public void workInBackground()
      {
         super.workInBackground();
         if (ok) {
            Interaction.log("retry sending credentials with proxy settings");
            checkOk = Interaction.this.checkJExpress();
            // The flag is set only if registration is still needed after the retry, so it records
            // a proxy attempt that did not help.
            if (Interaction.needsToRegister()) {
               Interaction.this.triedConfiguringProxy = true;
               Interaction.log("tried configuring proxy");
            }
         }
      }

      @Override
      public void swingAfter()
      {
         if (ok) {
            // The result of the background check is applied on the event thread; a cancelled proxy
            // dialog ends the program instead.
            Interaction.this.finishCheck(checkOk);
            Interaction.log("interaction restarted after entering proxy settings");
         }
         else {
            Interaction.log("user does not want to retry sending credentials after entering proxy settings; exiting");
            Interaction.this.exit();
         }
      }
   }

   /**
    * Prompts for the contact and id code shown with the last license error, saves them and repeats
    * the license check in the background.
    */
   private class GetCredentials extends Swinger
   {
      private CredentialsDialog dialog = null;
      private boolean ok = false;
      private boolean checkOk = false;

      @Override
      public void swingBefore()
      {
         log("prompting user for license settings");
         dialog = getLicenseDialog(licenseError);
         dialog.setVisible(true);
      }

      @Override
      public void workInBackground()
      {
         // The dialog was shown in swingBefore, so by now the user has closed it and isOk reflects
         // their choice.
         ok = dialog.isOk();
         if (ok) {
            saveBasicCredentials(dialog.getPrimaryContact(), dialog.getIdCode());
            log("retry sending credentials after saving basic credentials");
            checkOk = checkJExpress();
         }
         else {
            log("user canceled retrying credentials after being prompted for credentials");
         }
      }

      @Override
      public void swingAfter()
      {
         if (ok) {
            finishCheck(checkOk);
            log("interaction restarted after entering credentials");
         }
         else {
            log("user does not want to retry sending credentials after entering credentials; exiting");
            exit();
         }
      }
   }

   /**
    * Builds the frame on the event thread, loads options and checks the license in the background,
    * then starts the wizard or advanced interface.
    */
   private class StartInteraction extends Swinger
   {
      boolean ok = false;

      @Override
      public void swingBefore()
      {
         log("starting interaction");
         // Panels must exist before createFrame builds the frame from them.
         panels = new Panels(Interaction.this);
         log("instantiated panels");

         createFrame();
         if (unattendedBuild) {
            log("no need to pack/center frame in an unattended build");
         }
         else {
            // Credentials are asked for only in an interactive build, before the frame is packed
            // and shown.
            if (!copyCheqConfigured()) {
               getCredentials();
            }
            UiLayoutUtilities.pack(Interaction.this);
            log("packed frame");

            UiLayoutUtilities.centerOnScreen(Interaction.this);
            log("centered frame on screen");

            if (isWizardVersion()) {
               wizard.restoreWizardDefaults();
               log("restored wizard defaults");
            }
         }

         // loading the options is finished in the background
         startLoadingOptions();
      }

      @Override
      public void workInBackground()
      {
         // Options are fully loaded before the license check runs.
         finishLoadingOptions();

         ok = checkJExpress();
      }

      @Override
      public void swingAfter()
      {
         if (isWizardVersion()) {
            // The popup is hidden before the wizard takes over the screen; the advanced branch
            // does the same.
            if (popupWindow != null){
               popupWindow.hide();
               log("hiding popup window before starting wizard");
            }

            wizard.startWizard();
         }
         else {
            // Enable the license fields if any license check is selected
            boolean licenseChecked = checkLicenseDuringInstall.isSelected()
                  || checkLicenseDuringUpdate.isSelected()
                  || checkLicenseFromYourApp.isSelected();

            // License fields stay disabled unless at least one of the three license checks is
            // selected.
            setLicenseFields(licenseChecked);

            // Called before panelName is logged and passed to startWizard.
            preSelectedAdvancedPanel();

            if (popupWindow != null){
               popupWindow.hide();
               log("hiding popup window before starting advanced");
            }
            log("starting with panel: " + panelName);
            advancedInterface.startWizard(panelName);
         }

         // Loaded options are shown only after the interface has started, and the license result
         // is handled last.
         showLoadedOptions();
         finishCheck(ok);
      }

      private void getCredentials()
      {
         log("get initial credentials");
         licenseError = "";
         CredentialsDialog dialog = getLicenseDialog();
         dialog.setVisible(true); // blocks until the user saves or cancels
         if (dialog.isOk()) {
            saveBasicCredentials(dialog.getPrimaryContact(), dialog.getIdCode());
         }
         else {
            log("user canceled");
         }
      }
   }

   /**
    * Saves settings and ends the program: user-facing steps run on the event thread, file work
    * runs in the background, and System.exit comes last.
    */
   private class ExitSwinger extends Swinger
   {
      boolean saveSettings = false;
      boolean trialVersion = false;

      @Override
      public void swingBefore()
      {
         // Decided while the frame is still visible; quitInteraction set to true skips every save.
         saveSettings = !quitInteraction && okToSaveSettings();
         if (needsToRegister()) {
            showTrialReminders();
         }
         setVisible(false);
      }

      @Override
      public void workInBackground()
      {
         int exitCode = 0;
         String productName = "JExpress";
         if (trialVersion) {
            productName = "JExpress Trial";
         }

         if (saveSettings) {
            if (saveProject()) {
               final String optionsFilename = build.getOptionsFilename();
               // The project is remembered only if it was saved, but defaults are saved whenever
               // saving is allowed.
               setCurrentProject(optionsFilename); // remember the saved project
            }
            saveDefaults();
         }

         File file = new File("status.html");
         if (file.exists()) {
            file.delete();
         }

         if (jexpressStarted) {
            // When the last license error was the connection error, no connection is tried again
            // on exit.
            if (ConnectError.equals(licenseError)) {
               log("exiting without re-attempting connection");
            }
            else {
               copyCheqActionOk("stop");
            }
         }
      }

      @Override
      public void swingAfter()
      {
         int exitCode = 0;

         // An unattended build reports errors and warnings in the exit code
         if (unattendedBuild){
            // Errors take precedence over warnings: an unattended build exits with -1 for errors,
            // -2 for warnings only, and 0 otherwise. An interactive session always exits with 0.
            if (unattendedBuildErrors)
               exitCode = -1; // tell caller there was an error
            else if (unattendedBuildWarnings){
               exitCode = -2; // tell caller there was a warning
            }
         }

         log("return value on exit: " + exitCode);
         log("closing jexpress");
         // Logging is stopped before jex.log is deleted; the file is kept only if it already
         // existed.
         if (!jexLogExists) {
            diagnosticLog.stopLogging();
            File file = new File("jex.log");
            file.delete();
         }

         // The frame is disposed before System.exit, which ends the process with the chosen code.
         dispose();
         System.exit(exitCode);
      }

      private void showTrialReminders()
      {
         String questionUrl = null;
         File reminderFile = null;
         // On secure Windows the reminder file is in the data directory; elsewhere it is in the
         // working directory.
         if (OS.isSecureWindows()) {
            reminderFile = new File(DataFiles.getDataDir(), "trial.html");
         }
         else {
            reminderFile = new File(System.getProperty("user.dir"), "trial.html");
         }

         // The advanced interface is suggested only from the wizard, and only while the reminder
         // file exists, so at most once.
         if (isWizardVersion() && reminderFile.exists())
            suggestUsingAdvInterface();

         if (reminderFile.exists()) {
            reminderFile.delete(); // the reminder is only shown once
         }
      }

      private void suggestUsingAdvInterface()
      {
         String[] message = new String[]{
            "You will find many additional features if you restart.",
            "JExpress and use the Advanced user interface.",
            " ",
            "If you can't find something you want, contact us at:",
            "                support@example.com"
         };
         UiPopups.note(message);
         log("showed advanced interface's features");
      }
   }

   private class ShowAboutDialog extends Swinger
   {
      private AboutDialog aboutDialog = null;
      private boolean ok = false;

      @Override
      public void swingBefore()
      {
         try {
            aboutDialog = new AboutDialog(Interaction.this, Interaction.this);
            ok = true;
            // ok is set before the dialog is shown, so it records that the dialog was created even
            // if showing it blocks.
            aboutDialog.setVisible(true);
         }
         catch(Exception e) {
            log(e.getMessage());
         }
      }
   }

   private class ShowRemoteUrl extends Swinger
   {
      private final String urlString;
      private ShowUrlDialog urlDialog = null;
      private boolean ok = false;
      private Exception exception = null;

      public ShowRemoteUrl(String urlString)
      {
         this.urlString = urlString;
      }

      @Override
      public void swingBefore()
      {
         // Outside Windows the url is shown in a dialog on the event thread. On Windows it is
         // handed to "cmd /c start" in the background, so the event thread is not held up by
         // starting the browser.
         if (!OS.isWindows()) {
            try {
               urlDialog = new ShowUrlDialog();
               if (urlDialog != null) {
                  urlDialog.showUrl(urlString);
                  ok = true;
               }
               if (ok) {
                  urlDialog.setVisible(true);
               }
            }
            catch(Exception e) {
               exception = e;
               log(e);
            }
         }
      }

      @Override
      public void workInBackground()
      {
         if (OS.isWindows()) {
            try {
               // On Windows the url is opened by the default browser
               String command = "cmd.exe" + " /c " + "start " + urlString;

               log("showing new url command: " + command);
               Exec.startAppWithoutWaiting(command);
            }
            catch(Exception e) {
               exception = e;
               log(e);
            }
         }
      }

      @Override
      public void swingAfter()
      {
         // A failure from either path is reported to the user on the event thread.
         if (exception != null) {
            logException("unable to get " + urlString, exception);
            Popup.note("Unable to get: " + urlString);
         }
      }
   }

   private class ShowLocalUrl extends Swinger
   {
      private final String path;
      private ShowUrlDialog urlDialog = null;
      private JDialog parent = null;
      private boolean ok = false;
      private Exception exception = null;

      public ShowLocalUrl(String path)
      {
         this.path = path;
      }

      public ShowLocalUrl(String path, JDialog parent)
      {
         this.path = path;
         this.parent = parent;
      }

      @Override
      public void swingBefore()
      {
         try {
            // Without a parent dialog the url dialog has no owner; with one it opens over that
            // dialog.
            if (parent == null) {
               urlDialog = new ShowUrlDialog();
            }
            else {
               urlDialog = new ShowUrlDialog(parent);
            }
            if (urlDialog != null) {
               urlDialog.showFileUrl(path);
               ok = true;
            }
            if (ok) {
               urlDialog.setVisible(true);
            }
         }
         catch(Exception e) {
            exception = e;
         }
      }

      @Override
      public void swingAfter()
      {
         if (exception != null) {
            logException("unable to find help file " + path, exception);
            Popup.note("Unable to find help file: " + path);
         }
      }
   }

   // Open the Advanced default directories dialog window
   private class AdvDefaultDirSwinger extends Swinger
   {
      private AdvancedDefaultDirs dialog = null;

      @Override
      public void swingBefore()
      {
         // Panels are disabled while the modal dialog is open and re-enabled in swingAfter. The
         // other dialog swingers follow the same pattern.
         setEnabledPanels(false);
         dialog = new AdvancedDefaultDirs(Interaction.this, Interaction.this);
         dialog.setVisible(true);
      }

      @Override
      public void swingAfter()
      {
         setEnabledPanels(true);
      }
   }

   //Open the sign installer commands dialog window
   private class SignInstallerSwinger extends Swinger
   {
      private SignInstallerCommands dialog = null;

      @Override
      public void swingBefore()
      {
         setEnabledPanels(false);
         dialog = new SignInstallerCommands(Interaction.this, Interaction.this);
         dialog.setVisible(true);
      }

      @Override
      public void swingAfter()
      {
         setEnabledPanels(true);
      }
   }

   /**
    * Open the colors dialog window.
    */
   private class ColorsSwinger extends Swinger
   {
      @Override
      public void swingBefore()
      {
         log("about to display colors dialog");
         ColorsDialog dialog = new ColorsDialog(Interaction.this, Interaction.this);
         setEnabledPanels(false);
         dialog.setVisible(true);

      }

      @Override
      public void swingAfter()
      {
         setEnabledPanels(true);
      }
   }

   /**
    * Open the Advanced license rights dialog window.
    */
   private class AdvLicenseRightsSwinger extends Swinger
   {
      private AdvancedLicenseRights dialog = null;

      @Override
      public void swingBefore()
      {
         setEnabledPanels(false);
         dialog = new AdvancedLicenseRights(Interaction.this, Interaction.this);
         dialog.setVisible(true);
      }

      @Override
      public void swingAfter()
      {
         if (dialog.isOk()) {
            // If any advanced right is set, the basic rights field shows a notice and is disabled.
            // Only that exact notice is cleared, so a right the user typed is kept.
            if (licenseInstallRight.getText().length() > 0
                  || licenseUpdateRight.getText().length() > 0
                  || licenseAppRight.getText().length() > 0)
            {
               licenseRight.setText("Use the Advanced button to change Rights.");
               licenseRight.setEnabled(false);
            }
            else if (licenseRight.getText().equals("Use the Advanced button to change Rights.")) {
               licenseRight.setText("");
               licenseRight.setEnabled(true);
            }
         }
         setEnabledPanels(true);
      }
   }

   private class FindClassesSwinger extends Swinger
   {
      private PropertyList absoluteFileMap = null;
      private List filenames = new Vector();

      @Override
      public void workInBackground()
      {
         absoluteFileMap = getBuild().getBuildUtilities().getClassFiles();
         if (absoluteFileMap == null) {
            log("no classes found");
         }
         else {
            for (String classfile: (Vector<String>) absoluteFileMap.propertyNamesList()) {
               if (classfile != null) {
                  // Turn the class name into a relative class file path
                  final String filename = classfile.replace(".", File.separator).replace("/class", ".class");
                  filenames.add(filename);
               }
            }
            log("found " + filenames.size() + " classes");
         }
      }

      @Override
      public void swingAfter()
      {
         // Re-enables the panels that FindClassesOptionsSwinger left disabled when it started this
         // search.
         filesList.setLayoutOnlyItems(filenames);
         setEnabledPanels(true);
      }
   }

   private class FindClassesOptionsSwinger extends Swinger
   {
      private FindClassesOptions dialog = null;
      private boolean dialogOk = false;
      private PropertyList absoluteFileMap = new PropertyList();

      @Override
      public void swingBefore()
      {
         log("initial build classpath: " + getClasspath());
         dialog = new FindClassesOptions(Interaction.this, Interaction.this);
         setEnabledPanels(false);
         dialog.setVisible(true); // blocks here until the user closes the dialog
      }

      @Override
      public void workInBackground()
      {
         // now we are returning from the FindClassesOptions dialog
         dialogOk = dialog.isOk(); // detect whether the user canceled
      }

      @Override
      public void swingAfter()
      {
         if (dialogOk) {
            // Update the gui with changes from the dialog
            UiLayoutUtilities.update(findClassesAutomatically, dialog.findClassesActive());
            UiLayoutUtilities.update(mainClassname, dialog.getMainClassname());
            UiLayoutUtilities.update(packagesToSkip, dialog.getPackagesToSkip());
            setClasspath(dialog.getClasspath()); // keep the classpath up-to-date

            // Enable or disable the fields according to whether findClassesAutomatically is checked
            setFindClassesFieldsEnabled();

            // Find the classes derived from the classpath and present them on the gui
            if (dialog.findClassesActive()) {
               log("starting to look for classes");
               // Panels stay disabled until FindClassesSwinger finishes and re-enables them.
               new FindClassesSwinger().execute();
            }
            else {
               // Clear the list of found classes
               filesList.setLayoutOnlyItems(new Vector());
               setEnabledPanels(true);
            }
         }
         else {
            // user canceled
            setEnabledPanels(true);
         }
      }

   }

   private class EditMenuSwinger extends Swinger
   {
      private MenuItem item = null;
      private String oldMenuName = null;
      private boolean menuUpdated = false;
      private boolean menusDefined = false;
      private int index = -1;

      @Override
      public void swingBefore()
      {
         // The menu buttons are disabled until swingAfter, so that a second add, edit or delete
         // cannot start during this one.
         addMenuItemButton.setEnabled(false);
         editMenuItemButton.setEnabled(false);
         deleteMenuItemButton.setEnabled(false);
         index = installMenuItemNames.getSelectedIndex();
         // An item is edited only if a row is selected and the list is not empty. Otherwise item
         // stays null and only the buttons are reset.
         if (index >= 0 && !installMenuNamesList.isEmpty()) {
            item = new MenuItem(Interaction.this, Interaction.this);
            oldMenuName = (String)installMenuItemNames.getSelectedValue();
         }
         if (item != null) {
            if (oldMenuName != null && oldMenuName.length() > 0) {
               String value = build.getMenus().getProperty(oldMenuName);
               if (value != null) {
                  PropertyList list = new PropertyList();
                  list.fromString(value);
                  item.setPropertyList(list);
               }
            }
            setEnabledPanels(false);
            log("about to set item visible");
            item.setVisible(true);
            log("set item visible");
         }
         log("finished initializing menu item");
      }

      @Override
      public void workInBackground()
      {
         log("working in background for menu item");
         if (item != null && item.isOk()) {
            log("item is ok");
            String longName = item.getLongName();
            if (longName == null || longName.length() <= 0) {
               longName = item.getShortName();
            }
            if (longName != null && longName.length() > 0) {
               if (!longName.equals(oldMenuName)) {
                  // On a rename the old key is removed first, so the menus do not keep both names.
                  build.getMenus().removeProperty(oldMenuName); // the menu item has a new name
               }
               build.getMenus().setProperty(longName, item.getPropertyList().toString()); // update the menu item
               // The renamed item keeps its place in the list; index is valid because an item
               // exists only when index >= 0.
               installMenuNamesList.set(index, longName);
               menuUpdated = true;
            }
         }
         // Recomputed after every change, so edit and delete are enabled only while at least one
         // menu item exists.
         menusDefined = installMenuNamesList != null && installMenuNamesList.size() > 0;
         log("menus defined: " + menusDefined);
      }

      @Override
      public void swingAfter()
      {
         if (menuUpdated) {
            UiLayoutUtilities.update(installMenuItemNames, installMenuNamesList);
            installMenuItemNames.setSelectedIndex(index); // restore the index, which was changed when UiLayoutUtilities updated the JList
            installMenuItemNames.ensureIndexIsVisible(index); // ensure that the restored index is shown
         }

         addMenuItemButton.setEnabled(true);
         editMenuItemButton.setEnabled(menusDefined);
         deleteMenuItemButton.setEnabled(menusDefined);
         log("enabled menu items after edit: " + menusDefined);
         setEnabledPanels(true);
      }
   }

   private class AddMenuSwinger extends Swinger
   {
      private MenuItem item = null;
      private String newMenuName = null;
      private boolean menusDefined = false;

      @Override
      public void swingBefore()
      {
         addMenuItemButton.setEnabled(false);
         editMenuItemButton.setEnabled(false);
         deleteMenuItemButton.setEnabled(false);
         item = new MenuItem(Interaction.this, Interaction.this);
         if (item != null) {
            setEnabledPanels(false);
            item.setVisible(true);
         }
      }

      @Override
      public void workInBackground()
      {
         if (item != null && item.isOk()) {
            newMenuName = item.getLongName();
            // An empty long name falls back to the short name; if both are empty, nothing is
            // added.
            if (newMenuName.length() <= 0) {
               newMenuName = item.getShortName();
            }
            if (newMenuName.length() > 0) {
               build.getMenus().setProperty(newMenuName, item.getPropertyList().toString()); // add the menu item
               installMenuNamesList.add(newMenuName);
            }
         }
         menusDefined = installMenuNamesList != null && installMenuNamesList.size() > 0;
         log("menus defined: " + menusDefined);
      }

      @Override
      public void swingAfter()
      {
         if (newMenuName != null && newMenuName.length() > 0) {
            UiLayoutUtilities.update(installMenuItemNames, installMenuNamesList);
            // The new item is selected and scrolled into view after the list is refreshed.
            installMenuItemNames.setSelectedValue(newMenuName, true);
         }
         addMenuItemButton.setEnabled(true);
         editMenuItemButton.setEnabled(menusDefined);
         deleteMenuItemButton.setEnabled(menusDefined);
         setEnabledPanels(true);
      }
   }

}
