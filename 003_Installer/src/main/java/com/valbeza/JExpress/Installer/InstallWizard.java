/*
 * Builds the installer's ordered list of wizard panels from the installer's property list, then
 * runs them either on screen or unattended. buildWizard first stops the installer if the
 * trial-copy check or the JVM checks fail. Otherwise it adds built-in panels by configuration, and
 * at fixed hook points it also adds panels from custom classes named in properties. Some helpers
 * write values back into the shared property list: uninstallCommand, startAppName and a
 * temporarily cleared silentInstall flag. Cancel, abort and finish all end by calling
 * installer.exit.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileGroup;
import com.valbeza.io.Log;
import com.valbeza.runtime.MacOS;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsRegistry;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.ListEditor;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* InstallWizard describes the Java installer program wizard motif.
*/
public class InstallWizard extends Wizard implements JExpressConstants, InstallPropertyNames, Runnable {

  /**
   * Static tracing log shared by every instance; error messages go to ErrorLog through the
   * logError helpers instead.
   */
  private static Log log = new Log("installwizard");

  /**
   * When true, startWizard advances panels on a background thread through run, and paintPanel
   * skips drawing.
   */
  private boolean silentInstall = false;
  private Installer installer;
  /**
   * Cleared by setInstallButton when a custom after-directory panel or any license check is
   * configured; read through showInstallButtonOnDirectoryPanel.
   */
  private boolean showInstallNowButtonOnDirectoryPanel = true;

  /**
   * Stored by setCustomBackgroundColor and applied only at the end of buildWizard, after every
   * panel has been added.
   */
  private Color backgroundColor = null;

  InstallWizard(Installer installer) {
    this.installer = installer;
  }

  /**
   * Panel order here is the order the user sees, so the custom hooks are placed between the
   * built-in panels they are named after. Nothing is added when the start checks fail.
   */
  public void buildWizard() {
    boolean saveLicenseInfo = false;
    // A click-free installer hides the wizard buttons and also drops the license and readme panels
    // below.
    boolean clickFreeInstaller = getPropertyList().getBooleanProperty("clickFreeInstaller", false);

    if (clickFreeInstaller == true) {
      this.setIncludeButtons(false);
    }

    // Create the control panel for all of the various installwizard panels
    createPanel();

    // initialize the button labels
    setDefaultPreviousButtonLabel(Localize.strings().getString("BackButton"));
    setDefaultNextButtonLabel(Localize.strings().getString("NextButton"));
    setDefaultCancelButtonLabel(Localize.strings().getString("CancelButton"));
    setDefaultFinishedButtonLabel(Localize.strings().getString("FinishedButton"));

    // Both checks report their own fatal error before returning false, so this branch only exits.
    // Because of short-circuit evaluation, okToStart runs only after installerReady passes.
    if ((installerReady() == false) ||
        (okToStart() == false)) {
      installer.exit();
    }
    else {

      if (installer.passwordRequired()) {
        addPanel(new PasswordPanel(getPropertyList()));
      }

      // Each hook may add zero, one or several panels, depending on how many class names the
      // property lists.
      addCustomWizardPanel("customBeforeInstallWizardPanelClass");

      if (getPropertyList().getBooleanProperty("showWelcomePanel", true) == true) {
        addPanel(new WelcomePanel(getPropertyList()));
      }

      addCustomWizardPanel("customAfterWelcomeWizardPanelClass");

      if ((installer.fileSpecified("installLicenseFilename")) &&
          (clickFreeInstaller == false)) {
        addPanel(new LicensePanel(getPropertyList()));
      }

      addCustomWizardPanel("customAfterLicenseWizardPanelClass");

      if ((installer.fileSpecified("installReadmeFilename")) &&
          (clickFreeInstaller == false)) {
        addPanel(new ReadMePanel(getPropertyList()));
      }

      addCustomWizardPanel("customAfterReadMeWizardPanelClass");

      // Multiple file groups with a single install type gets InstallSingleTypePanel. Multiple
      // components, or file groups with several types, gets InstallMultipleTypesPanel.
      if ((installer.multipleFileGroups()) ||
          (installer.multipleComponents())) {
        if ((installer.multipleFileGroups()) &&
            (installer.singleInstallType())) {
          addPanel(new InstallSingleTypePanel(getPropertyList()));
        }
        else {
          addPanel(new InstallMultipleTypesPanel(getPropertyList()));
        }

        addCustomWizardPanel("customAfterMultipleInstallsWizardPanelClass");
      }

      // Servlet installs get a directory panel for each file group instead of one shared
      // DirectoryPanel.
      if (installer.isServlet()) {
        addMultipleAppDirectoryPanels();
      }
      else {
        // DirectoryPanel is added either way; when the user is not to be prompted, NoAskDirPanel
        // is placed in front of it.
        if (getPropertyList().getBooleanProperty("promptForInstallDir", true) != true) {
          addPanel(new NoAskDirPanel(getPropertyList()));
        }

        addPanel(new DirectoryPanel(getPropertyList()));
      }

      addCustomWizardPanel("customAfterDirectoryWizardPanelClass");

      // Any of the three license checks adds the credentials panel. Only the install-time check
      // adds the proxy, verify and buy panels. Update-time or app-time checks instead set
      // saveLicenseInfo, which adds SaveLicenseInfoPanel after the menus panel.
      if ((checkLicenseDuringInstall() == true) ||
          (checkLicenseDuringUpdate() == true) ||
          (checkLicenseDuringApp() == true)) {

        addPanel(new GetCredentialsPanel(getPropertyList()));

        if (checkLicenseDuringInstall() == true) {
          addPanel(new GetProxyPanel(getPropertyList()));
          addPanel(new VerifyLicensePanel(getPropertyList()));
          addPanel(new BuyLicensePanel(getPropertyList()));
        }

        if ((checkLicenseDuringUpdate() == true) ||
            (checkLicenseDuringApp() == true)
           ) {
           saveLicenseInfo = true;
        }
      }

      if (getPropertyList().getBooleanProperty("nativeJvmInstalledInTemp", false) == true) {
        addPanel(new InstallJvmPanel(getPropertyList()));
      }

      if (needToUninstallOldVersion() == true) {
      }

      addPanel(new InstallFilesPanel(getPropertyList()));

      // Added only when there are multiple file groups and multiple install types, so files can be
      // installed again for the next type.
      if ((installer.multipleFileGroups()) && (installer.multipleInstallTypes())) {
        addPanel(new InstallNextTypePanel(getPropertyList()));
      }

      addCustomWizardPanel("customAfterFilesInstalledWizardPanelClass");

      addPanel(new MenusPanel(getPropertyList()));

      if (saveLicenseInfo == true) {
        addPanel(new SaveLicenseInfoPanel(getPropertyList()));
      }

      // needAutoStartMenus may set startAppName, which addFinalPanel reads to choose
      // LaunchAppPanel. This call must therefore stay before addFinalPanel.
      if (needAutoStartMenus() == true) {
        addPanel(new AutoStartMenusPanel(getPropertyList()));
      }

      addCustomWizardPanel("customAfterMenusWizardPanelClass");

      addPanel(new UninstallPanel(getPropertyList()));

// hide this panel if installing as a servlet
      if (Installer.getInstaller().isServlet()) {
        setEnabledNamedPanel("UninstallPanel", false);
      }

      if (installer.multipleComponents()) {
        addPanel(new InstallNextComponent(getPropertyList()));
      }

      addCustomWizardPanel("customAfterInstallWizardPanelClass");

      addFinalPanel();

      if (backgroundColor != null) {
        this.setBackgroundColor(backgroundColor);
      }

      // Run last, after all panels exist; it only decides the install-now flag that the directory
      // panel queries.
      setInstallButton();
    }
  }

  /**
   * In silent mode the calling thread returns at once, and the new thread drives the panels
   * through run.
   */
  public void startWizard() {
    if (silentInstall) {
      logPanelNames();
      new Thread(this).start();
    }
    else {
      super.startWizard();
    }
  }

  public void cancel() {
    cancel(true);
  }

  /**
   * The buttons' enabled states are saved and all three are disabled while the question is shown.
   * This prevents clicks behind the dialog. Silent installs, and calls with askForConfirmation
   * false, cancel without asking.
   */
  public void cancel(boolean askForConfirmation) {
    boolean okToCancel = true;
    boolean cancelEnabled = getCancelButton().isEnabled();
    boolean previousEnabled = getPreviousButton().isEnabled();
    boolean nextEnabled = getNextButton().isEnabled();

    if ((askForConfirmation) && (!silentInstall)) {
      getCancelButton().setEnabled(false);
      getPreviousButton().setEnabled(false);
      getNextButton().setEnabled(false);
      String title = Localize.strings().getString("Warning");
      String stop = Localize.strings().getString("StopNow");
      String cont = Localize.strings().getString("Continue");
      String defaultButton = stop;
      List text = new Vector();
      text.add(Localize.strings().getString("IncompleteInstall"));
      String question = Localize.strings().getString("WantToStopInstall");
      // The answer to the StopNow/Continue question, with StopNow as the default button, decides
      // okToCancel.
      okToCancel = InstallerPopups.ask(title, question, text, stop, cont, defaultButton);
    }

    // The window is hidden and the event logged before the Wizard base cancel runs, and the
    // process exits last.
    if (okToCancel) {
      installer.setInvisible();
      installer.log("user canceled");
      super.cancel();
      installer.exit();
    }
    else {
      // The saved states are restored exactly, so a panel whose Next button was disabled stays
      // disabled after the user chooses to continue.
      getCancelButton().setEnabled(cancelEnabled);
      getPreviousButton().setEnabled(previousEnabled);
      getNextButton().setEnabled(nextEnabled);
    }
  }

  public void abort() {
    installer.log("aborting installer");
    super.abort();
    installer.exit();
  }

  /**
   * Finishing ends the installer directly, without calling the Wizard base finish.
   */
  public void finish() {
    installer.exit();
  }

  public boolean showInstallButtonOnDirectoryPanel() {
    return showInstallNowButtonOnDirectoryPanel;
  }

  public void setSilent(boolean silentInstall) {
    log.write("setSilent(" + silentInstall + ")");
    this.silentInstall = silentInstall;
  }

  public boolean getSilent() {
    return silentInstall;
  }

  /**
   * Silent-mode driver. Starting at panel 0, it waits a second, then polls every 100 ms until the
   * current panel's Next button is enabled or panelIndex changes elsewhere. The loop stops once
   * panelIndex reaches the panel count.
   */
  public void run() {
    log.write("silent install");
    // panelIndex and mostRecentPanelIndex are inherited Wizard fields, reset so the unattended run
    // always starts at the first panel.
    panelIndex = 0;
    mostRecentPanelIndex = panelIndex;

    showPanel(panelIndex);

    while (panelIndex < getPanels().size()) {
      OS.sleep(1000L);

      int myIndex = panelIndex;
      WizardPanel panel = getPanel(myIndex);

      // wait until the next button is enabled
      while ((myIndex == panelIndex) && (!panel.getNextButton().isEnabled())) {
        Thread.yield();
        OS.sleep(100L);
      }

      // Rechecked because a panel may advance itself while being polled. Calling showNext anyway
      // would then skip the following panel.
      if (myIndex == panelIndex) {
        log.write("run (): about to show next panel");
        showNext();
      }

      Thread.yield();
    }

    log.write("thread done");
  }

  /**
   * The installButtonsPosition property overrides the Wizard default; the default is used when the
   * property is absent.
   */
  public String getButtonsPosition() {
    return getPropertyList().getProperty("installButtonsPosition", super.getButtonsPosition());
  }

  /**
   * Silent installs still go through the panel flow but never draw it.
   */
  protected void paintPanel(String workingDirectory) {
// do not show the panel if it's a silent install
    if (silentInstall != true) {
      super.paintPanel(workingDirectory);
    }
  }

  protected void setCustomBackgroundColor(Color color) {
    backgroundColor = color;
  }

  // Check whether an older version on the system needs to be uninstalled
  protected boolean needToUninstallOldVersion() {
    boolean needToUninstall = false;

    if (OS.isWindows()) {
      needToUninstall = needToUninstallOldWinVersion();
    }

    return needToUninstall;
  }

  private boolean needToUninstallOldWinVersion() {
    boolean needToUninstall = false;

    // Only secure Windows is checked. The registry subkey is the packageName, or the installType
    // when the build has multiple components.
    if (OS.isSecureWindows()) {
      String appName = getPropertyList().getProperty("packageName", "").trim();

      if (CustomInstaller.multipleComponents()) {
        appName = getPropertyList().getProperty("installType").trim();
      }

      String uninstallKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
      uninstallKey = uninstallKey + File.separator + appName;
      needToUninstall = WindowsRegistry.exists(uninstallKey);
      log.write("need to uninstall old version: " + needToUninstall);

      if (needToUninstall) {
        String uninstaller = WindowsRegistry.getStringData(uninstallKey, "UninstallString");
        // A trailing " -q" is stripped so the existence check sees only the executable path. For
        // example, C:\App\Uninstall.exe -q becomes C:\App\Uninstall.exe.
        if (uninstaller.endsWith(" -q")) {
          uninstaller = uninstaller.substring(0, uninstaller.lastIndexOf(" -q"));
        }

        // A registry entry whose uninstaller file no longer exists counts as nothing to uninstall.
        needToUninstall = (new File(uninstaller)).exists();

        if (needToUninstall) {
          if ((uninstaller.indexOf(" ") > 0) && (uninstaller.startsWith("\"") == false)) {
            uninstaller = "\"" + uninstaller + "\"";
          }

          getPropertyList().setProperty("uninstallCommand", uninstaller + " " + "-q");
          log.write("uninstall command: " + uninstaller);
        }
        else {
          log.write("uninstaller doesn't exist: " + uninstaller);
        }
      }
    }

    return needToUninstall;
  }

  /**
   * LaunchAppPanel is used only when startAppName is non-empty and the user did not request a
   * silent install; FinalPanel is used otherwise.
   */
  private void addFinalPanel() {

    // if they specified an app to start, and we're not running silently
    // add the panel that asks if they want to start it right away

    if ((getPropertyList().getProperty("startAppName", "").length() > 0) &&
        (!getPropertyList().getBooleanProperty("userRequestedSilentInstall", false))) {
      addPanel(new LaunchAppPanel(getPropertyList()));
    }
    else {
      addPanel(new FinalPanel(getPropertyList()));
    }
  }

  /**
   * In effect this follows the checkLicenseDuringInstall property, which defaults to false. The
   * two methods below follow their own properties in the same way.
   */
  private boolean checkLicenseDuringInstall() {
    String s = "QzxQzxCheckInstall";
    return (s.equals("true") == true) ||
           (getPropertyList().getBooleanProperty("checkLicenseDuringInstall", false) == true);
  }

  private boolean checkLicenseDuringUpdate() {
    String s = "QzxQzxCheckUpdate";
    return (s.equals("true") == true) ||
           (getPropertyList().getBooleanProperty("checkLicenseDuringUpdate", false) == true);
  }

  private boolean checkLicenseDuringApp() {
    String s = "QzxQzxCheckApp";
    return (s.equals("true") == true) ||
           (getPropertyList().getBooleanProperty("checkLicenseFromYourApp", false) == true);
  }

  /**
   * Each entry in the menus list is a serialized PropertyList, parsed here, and only menus
   * accepted by MenuUtilities.menuOk are considered. Returns true if any accepted menu has
   * menuAutoStartup set. The first accepted menu that starts after install and is not a service
   * becomes startAppName.
   */
  private boolean needAutoStartMenus() {
    boolean needAutoStart = false;
    PropertyList menus = getPropertyList().getPropertyListProperty("menus");
    boolean startAppDefined = false;

    Vector menuNames = menus.propertyNamesList();
    String menuName = null;

    for (Iterator iter = menuNames.iterator(); iter.hasNext();) {
      menuName = (String) iter.next();
      String menuPropertyList = menus.getProperty(menuName);

      if (menuPropertyList != null) {
        PropertyList menuProperties = new PropertyList();
	menuProperties.fromString(menuPropertyList);

	if (MenuUtilities.menuOk(menuProperties, getPropertyList())) {
          // Once one menu requests auto-start, the result stays true for the remaining menus.
          if (!needAutoStart) {
            needAutoStart = menuProperties.getBooleanProperty("menuAutoStartup", false);
          }

          // startAppDefined guards the write, so a later qualifying menu never replaces the first
          // menu's name.
          if ((startAppDefined == false) &&
              (menuProperties.getBooleanProperty("menuInstallAsService", false) == false) &&
              (menuProperties.getBooleanProperty("menuStartAfterInstall", false) == true)) {
            startAppDefined = true;
            getPropertyList().setProperty("startAppName", menuName);
          }
        }
      }
    }

    log.write("menuAutoStartup" + ": " + needAutoStart);

    return needAutoStart;
  }

  /**
   * Prompts only when the before-install custom class property starts with the prefix below;
   * otherwise it returns true without asking. silentInstall is forced off so the question is
   * shown, and is restored only if installation may go on.
   */
  private boolean installerReady() {
    boolean okToInstall = true;
    boolean trial = false;
    String cmd = installer.getProperty("customBeforeInstallWizardPanelClass", "");
    String prefix = "com.valbeza.JExpress.Installer.JExpressCustomClass";

    if (cmd.startsWith(prefix) == true) {
      try {
        List text = new Vector();
        String question = "Did you create this installer?";
        text.add("If not, this is an unlicensed copy of this installation software.");
        text.add("The installer is only licensed by Examplesoft for the developer's in-house evaluation, and this notice does not appear with a purchased license.");
        boolean wasSilent = getPropertyList().getBooleanProperty("silentInstall", false);
        getPropertyList().setBooleanProperty("silentInstall", false);

        okToInstall = InstallerPopups.ask(Localize.strings().getString("Warning"), question, text,
                                          Localize.strings().getString("No"));

        if (okToInstall) {
          // The secs property is passed to Date as milliseconds since the epoch. If it is missing
          // or not numeric, parsing throws, and the catch below stops the installer.
          long secs = (new Long(getPropertyList().getProperty("secs"))).longValue();

          // the trial expires six days after creation
          Date expirationTime = new Date(secs + 518400000L);

          // Installation is refused when the current time is past the expiration time.
          trial = (new Date()).after(expirationTime);
          okToInstall = !trial;
        }

        if (okToInstall) {
          getPropertyList().setBooleanProperty("silentInstall", wasSilent);
          installer.log("restored silent install to: " + getPropertyList().getBooleanProperty("silentInstall", false));
        }
        else {
          installer.fatalError("Exiting. This installer may only be used for in-house evaluation, and for 5 days after it was created.");
        }
      }
      catch (Exception e) {
        okToInstall = false;
        installer.fatalError("Exiting trial installer. Contact support@vendor.example");
        ErrorLog.getLog().write(e);
      }
    }

    return okToInstall;
  }

  /**
   * The Mac JVM check runs only on Mac OS X, and only after the pack check has passed.
   */
  private boolean okToStart() {
    boolean okToStart = packVersionOk();
    if (okToStart && OS.isMacOsX()) {
      okToStart = macJvmVersionOk();
    }

    return okToStart;
  }

  /**
   * Plain string comparison of java.version against "1.5". For example, "1.4.2" sorts before "1.5"
   * and fails, while "1.6.0" passes. The check applies only when packJarFile is set.
   */
  private boolean packVersionOk() {
    boolean ok = true;
    String currentVersion = System.getProperty("java.version", "");
    String packMinVersion = "1.5";
    boolean packFormat = getPropertyList().getBooleanProperty("packJarFile", false);

    if ((packFormat) && (currentVersion.compareTo(packMinVersion) < 0)) {
      ok = false;
      String msg = Localize.strings().getString("Pack200BadJvmVersion");
      logError(msg);
      logError("Wrong jvm version to unpack jar files; jvm version: " + currentVersion);
      installer.fatalError(msg);
    }

    return ok;
  }

  /**
   * Scans the JavaVM.framework Versions directory and stops at the first acceptable version. If
   * the directory is missing, list returns null, so the check fails with a fatal error.
   */
  private boolean macJvmVersionOk() {
    boolean ok = true;
    String jvmRequiredVersion = getPropertyList().getProperty("jvmRequiredVersion", "");
    String jvmMinVersion = getPropertyList().getProperty("jvmMinVersion", "");
    String jvmMaxVersion = getPropertyList().getProperty("jvmMaxVersion", "");
    boolean macVersionOk = false;

    final String jvmFramework = "/System/Library/Frameworks/JavaVM.framework";
    final String frameworkVersionDir = jvmFramework + "/Versions";
    String[] versions = (new File(frameworkVersionDir)).list();
    if (versions != null) {
      for (int i=0; (i < versions.length) && (macVersionOk != true); i++) {
        String version = versions[i];
        if (macDirIsVersion(version) == true) {
          macVersionOk =  macVersionOk(version, jvmRequiredVersion, jvmMinVersion, jvmMaxVersion);
        }
      }
    }

    if (macVersionOk == false) {
      ok = false;
      // The version text shown in the upgrade message comes from MacOS.getJvmVersion, built from
      // the same three limits.
      String jvmVersion = MacOS.getJvmVersion(jvmRequiredVersion, jvmMinVersion, jvmMaxVersion);
      String msg = Localize.strings().getString("UpgradeMacJvm", jvmVersion);
      logError(msg);

      if (jvmRequiredVersion.length() > 0) {
        logError("Required version: " + jvmRequiredVersion);
      }
      else {
        logError("Min version: " + jvmMinVersion + " Max version: " + jvmMaxVersion);
      }

      installer.fatalError(msg);
    }

    return ok;
  }

  /**
   * Only directory names that start with a digit are treated as versions. For example, "1.5.0" is
   * accepted and "Current" is rejected and logged.
   */
  private boolean macDirIsVersion(String version) {
    boolean isVersion;
    if ((version == null) || (version.length() < 1)) {
      isVersion = false;
    }
    else {
      isVersion = Character.getType(version.charAt(0)) == Character.DECIMAL_DIGIT_NUMBER;
      if (isVersion == false) {
        installer.log("Rejecting possible jvm dir: " + version);
      }
    }

    return isVersion;
  }

  /**
   * A required version needs an exact match, ignoring case. Otherwise the range is inclusive when
   * a max is given, or min-only when it is not. Comparisons are lexical: with min "1.4" and max
   * "1.6", "1.5.0" passes. An empty min accepts everything.
   */
  private boolean macVersionOk(String version, String required, String min, String max) {
    boolean ok;
    if (required.length() > 0) {
      ok = version.equalsIgnoreCase(required);
    }
    else if (max.length() > 0) {
      ok = (version.compareTo(min) >= 0) && (version.compareTo(max) <= 0);
    }
    else {
      ok = (version.compareTo(min) >= 0);
    }

    installer.log("version " + version + ": " + ok);

    return ok;
  }

  /**
   * The install-now button is turned off when a custom after-directory panel or a license panel
   * must be completed first.
   */
  private void setInstallButton() {
    String afterDirectoryPanel = getPropertyList().getProperty("customAfterDirectoryWizardPanelClass", "").trim();
    if (((afterDirectoryPanel != null) && (afterDirectoryPanel.length() > 0)) ||
        (checkLicenseDuringInstall() == true) ||
        (checkLicenseDuringUpdate() == true) ||
        (checkLicenseDuringApp() == true)) {
      // if they define a custom after-directory panel,
      // they may not be ready to enable the next button
      // until their panel is valid, so remove the install
      // button

      // same with the registration panel

      showInstallNowButtonOnDirectoryPanel = false;
    }
  }

  /**
   * The property holds class names separated by whitespace, added in order, with any trailing
   * ".class" removed. For example, "a.B.class c.D" adds a.B and then c.D.
   */
  private void addCustomWizardPanel(String optList) {
    String customPanelClass = installer.getProperty(optList, "");
    StringTokenizer tokens = new StringTokenizer(customPanelClass);

    while (tokens.hasMoreTokens()) {
      customPanelClass = tokens.nextToken();

      if (customPanelClass.length() > 0) {
        if (customPanelClass.endsWith(".class"))
          customPanelClass = customPanelClass.substring(0, customPanelClass.length() - ".class".length());

        // This class is not custom -- it's part of this installer.
        if (customPanelClass.equalsIgnoreCase("com.valbeza.JExpress.Installer.JExpressCustomClass")) {
          continue;
        }
        else {
          addCustomClassPanel(customPanelClass);
        }
      }
    }
  }

  /**
   * A constructor taking only a PropertyList is preferred; otherwise one taking a PropertyList and
   * a log is used, and the error log is passed as the second argument. Every failure is logged
   * rather than thrown, so one bad class does not stop the wizard.
   */
  private void addCustomClassPanel(String customPanelClass) {
    try {
      Class panelClass = Class.forName(customPanelClass);
      Constructor panelCreator = null;
      Object[] parameters = null;

      panelCreator = getConstructorWithProps(panelClass, customPanelClass);

      if (panelCreator == null) {
        panelCreator = getConstructorWithPropsAndLog(panelClass, customPanelClass);

        if (panelCreator != null) {
          parameters = new Object[2];
          parameters[0] = getPropertyList();
          parameters[1] = ErrorLog.getLog();
        }
      }
      else {
        parameters = new Object[1];
        parameters[0] = getPropertyList();
      }

      if (panelCreator == null) {
        logError("Invalid constructors for " + customPanelClass);
      }
      else {
        try {
          // A class that is not a WizardPanel fails this cast, and the failure is logged by the
          // catch below.
          WizardPanel panel = (WizardPanel) panelCreator.newInstance(parameters);
          addPanel(panel);
        }
        catch (Exception e) {
          logError("Error while adding panel for " + customPanelClass, e);
        }
      }
    }
    catch (ClassNotFoundException cnfe) {
      logError("Unable to find class: " + customPanelClass, cnfe);
    }
    catch (Exception e) {
      logError("Unexpected error loading: " + customPanelClass, e);
    }
  }

  /**
   * getConstructor finds only public constructors, so a panel class must declare its constructor
   * public to be used.
   */
  private Constructor getConstructorWithProps(Class panelClass, String className) {
    Constructor constructor = null;

    try {
      Class propertiesClass = Class.forName("com.valbeza.util.PropertyList");
      Class[] parameterTypes = new Class[1];
      parameterTypes[0] = propertiesClass;
      constructor = panelClass.getConstructor(parameterTypes);
      installer.log("Added " + className + " with properties parameter");
    }
    catch (NoSuchMethodException nsme) {
      installer.log("No matching constructor with only properites for " + className);
    }
    catch (Exception e) {
      installer.log("Unexpected error getting constructor with properties for "
                    + " \"" + className + "\"" + " " + e.getMessage());
    }

    return constructor;
  }

  private Constructor getConstructorWithPropsAndLog(Class panelClass, String className) {
    Constructor constructor = null;

    try {
      Class propertiesClass = Class.forName("com.valbeza.util.PropertyList");
      Class logClass = Class.forName("com.valbeza.io.Log");
      Class[] parameterTypes = new Class[2];
      parameterTypes[0] = propertiesClass;
      parameterTypes[1] = logClass;
      constructor = panelClass.getConstructor(parameterTypes);
      installer.log("Added " + className + " with properties and error log parameters");
    }
    catch (NoSuchMethodException nsme) {
      installer.log("No matching constructor with only properites and error log for " + className);
    }
    catch (Exception e) {
      installer.log("Unexpected error getting constructor with properties for "
                    + " \"" + className + "\"" + " " + e.getMessage());
    }

    return constructor;
  }

  /**
   * Each file group in fileGroupsTypes gets its own directory panel, labelled with the group's
   * name and description. A NoAskDirPanel is placed before it when prompting is turned off.
   */
  private void addMultipleAppDirectoryPanels() {
    FileGroupsListEditor fileGroupsList = new FileGroupsListEditor(new ListEditor());
    fileGroupsList.fromString(getPropertyList().getProperty("fileGroupsTypes", ""));

    Iterator items = fileGroupsList.getItems().iterator();
    while (items.hasNext()) {
      FileGroup fileGroup = (FileGroup) items.next();
      if (getPropertyList().getBooleanProperty("promptForInstallDir", true) != true) {
        addPanel(new NoAskDirPanel(getPropertyList(), fileGroup.getName(), fileGroup.getDescription()));
      }

      addPanel(new DirectoryPanel(getPropertyList(), fileGroup.getName(), fileGroup.getDescription()));
    }
  }

  /**
   * All configuration is read from and written to the installer's single shared property list.
   */
  private PropertyList getPropertyList() {
    return installer.getPropertyList();
  }

  private void logError(String msg) {
    ErrorLog.getLog().write(msg);
  }

  private void logError(Exception e) {
    ErrorLog.getLog().write(e.toString());
  }

  private void logError(String msg, Exception e) {
    ErrorLog.getLog().write(msg);
    ErrorLog.getLog().write(e);
  }
}
