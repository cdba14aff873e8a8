package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileGroup;
import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.ListEditor;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Color;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Builds the installer's panel sequence. It then drives the panels either interactively or, when
 * silent, from its own thread, which moves on as soon as each panel enables Next.
 */
public class InstallWizard extends Wizard
  implements JExpressConstants, InstallPropertyNames, Runnable
{
  /**
   * Durations are in milliseconds, the unit Date uses, so OneDay is 86,400,000.
   */
  public static final long OneSecond = 1000l;
  public static final long OneMinute = OneSecond * 60l;
  public static final long OneHour = OneMinute * 60l;
  public static final long OneDay = OneHour * 24l;

  // Text of the trial copy notice
  static final String TrialCopy1 = "If not, this is an unlicensed copy ";
  static final String TrialCopy2 = "of this installation software.";
  static final String TrialCopy3 = "The installer is only licensed ";
  static final String TrialCopy4 = "by Vendorco for the developer's ";
  static final String TrialCopy5 = "in-house evaluation, and this notice ";
  static final String TrialCopy6 = "does not appear with a purchased license.";
  static final String TrialQuestion = "Did you create this installer?";
  /**
   * Six days is 6 × 86,400,000 = 518,400,000 ms, added to the Secs value below.
   */
  static final long DefaultExpirationPeriod = OneDay * 6;

  private static Log log = new Log("installwizard");

  private boolean silentInstall;
  Installer installer;
  boolean showInstallNowButton;
  Color backgroundColor;

  /************************************************************************
   * public
   */

  public void buildWizard()
  {
    createPanel();

    // Configure default titles
    setDefaultPreviousButtonLabel( getLocalizedString("BackButton") );
    setDefaultNextButtonLabel( getLocalizedString("NextButton") );
    setDefaultCancelButtonLabel( getLocalizedString("CancelButton") );
    setDefaultFinishedButtonLabel( getLocalizedString("FinishedButton") );

    // Trial mode is detected only from the custom-before-install property naming
    // JExpressCustomClass; see trialCopy().
    if ( trialCopy() ) {
      List notes = new Vector();
      notes.add(TrialCopy1 + TrialCopy2);
      notes.add(TrialCopy3 + TrialCopy4 + TrialCopy5 + TrialCopy6);
      // Ask the user about the warning, turning off silent install
      // while the question is shown so it always appears.
      boolean silentInstall = getPropertyList().getBooleanProperty("silentInstall", false);
      getPropertyList().setBooleanProperty("silentInstall", false);
      boolean wantInstaller = InstallerPopups.ask(getLocalizedString("Warning"), TrialQuestion, notes, getLocalizedString("No"));
      if ( wantInstaller ) {
        // Secs is parsed as a decimal long and read by Date as milliseconds since the epoch. A
        // missing or non-numeric value throws NumberFormatException out of buildWizard.
        long expire = new Long(
          getPropertyList().getProperty("Secs")
        ).longValue();

        expire += DefaultExpirationPeriod;
        // Exactly at the expiry instant still counts as valid, because only a strictly later time
        // fails.
        Date expireDate = new Date(expire);
        Date now = new Date();

        // If the installer hasn't expired yet, then keep going
        wantInstaller = ! now.after(expireDate);
      }
      if ( ! wantInstaller ) {
        InstallerPopups.noteWarning("Exiting. This installer may only be used for in-house evaluation, and for 5 days after it was created.");
        installer.exit();
      }
      // Put back the silent setting saved before the question was shown.
      getPropertyList().setBooleanProperty("silentInstall", silentInstall);
      installer.logToInstaller("restored silent install to: " + getPropertyList().getBooleanProperty("silentInstall", false));
    }

    // Show the password panel first, when a password is required.
    if ( installer.passwordRequired() ) {
      addPanel( new PasswordPanel(getPropertyList()) );
    }

    // Each addCustomWizardPanel call inserts the panels named in that property at this point, so
    // the call order fixes where custom panels appear.
    addCustomWizardPanel("customBeforeInstallWizardPanelClass");

    // Always show the Welcome / Intro panel
    addPanel( new WelcomePanel(getPropertyList()) );

    addCustomWizardPanel("customAfterWelcomeWizardPanelClass");

    // Show the license panel, unless disabled
    if ( installer.fileSpecified("installLicenseFilename") ) {
      addPanel( new LicensePanel(getPropertyList()) );
    }

    addCustomWizardPanel("customAfterLicenseWizardPanelClass");

    // Show the readme panel, unless disabled
    if ( installer.fileSpecified("installReadmeFilename") ) {
      addPanel( new ReadMePanel(getPropertyList()) );
    }

    addCustomWizardPanel("customAfterReadMeWizardPanelClass");

    // Do we ever even have to show the multi-files panel?
    if ( installer.multipleFileGroups()
    ||   installer.multipleComponents() ) {
      // Several file groups with a single install type get the simple panel. Several components,
      // or several groups with several types, get the multiple-types panel.
      if ( installer.multipleFileGroups()
        && installer.singleInstallType() ) {
        addPanel( new InstallSingleTypePanel(getPropertyList()) );
      }
      else {
        addPanel( new InstallMultipleTypesPanel(getPropertyList()) );
      }

      addCustomWizardPanel("customAfterMultipleInstallsWizardPanelClass");
    }

    if ( installer.isServlet() ) {
      // Servlet installs ask for one directory per file group instead of a single directory.
      addMultipleAppDirectoryPanels();
    }
    else {
      addPanel( new DirectoryPanel(getPropertyList()) );
    }

    addCustomWizardPanel("customAfterDirectoryWizardPanelClass");

    // Always show the install JVM panel
    addPanel( new InstallJvmPanel(getPropertyList()) );

    addPanel( new InstallFilesPanel(getPropertyList()) );

    // Do we need to show the next-type panel?
    if ( installer.multipleFileGroups()
      && installer.multipleInstallTypes() ) {
      addPanel( new InstallNextTypePanel(getPropertyList()) );
    }

    addCustomWizardPanel("customAfterFilesInstalledWizardPanelClass");

    addPanel( new MenusPanel(getPropertyList()) );

    addCustomWizardPanel("customAfterMenusWizardPanelClass");

    // No uninstall panel for servlet installs
    if ( ! Installer.getInstaller().isServlet() ) {
      addPanel( new UninstallPanel(getPropertyList()) );
    }

    // Do we need to show the next-component panel?
    if ( installer.multipleComponents() ) {
      addPanel( new InstallNextComponent(getPropertyList()) );
    }

    addCustomWizardPanel("customAfterInstallWizardPanelClass");

    // We always show the finished / done panel
    addPanel( new FinalPanel(getPropertyList()) );

    // Applied only after every panel has been added; null leaves the background unchanged.
    if ( backgroundColor != null ) {
      setBackgroundColor(backgroundColor);
    }

    // Install now button may be disabled if a custom
    // panel is added right after the directory panel.
    setInstallButton();
  }

  public String getButtonsPosition()
  {
    // The property overrides the Wizard's own position; when it is unset, the superclass value is
    // used.
    return getPropertyList().getProperty("installButtonsPosition", super.getButtonsPosition());
  }

  private final boolean trialCopy()
  {
    boolean result = false;

    String customPanel = installer.getProperty("customBeforeInstallWizardPanelClass", "");
    // This is a prefix match on the whole property, so it counts only when the trial class is
    // listed first, with or without a .class suffix.
    result = customPanel.startsWith(JExpressCustomClass.class.getName());

    return result;
  }

  public void startWizard()
  {
    if ( silentInstall ) {
      // Log the name of every panel that we would have shown
      logPanelNames();

      // Install on a separate thread
      new Thread(this).start();
    }
    else {
      super.startWizard();
    }
  }

  public void cancel()
  {
    cancel(true);
  }

  public void cancel(boolean ask)
  {
    // Without asking, the cancel proceeds immediately.
    boolean confirmed = true;

    // Remember the button states so a declined cancel restores exactly what was enabled.
    boolean cancelEnabled = getCancelButton().isEnabled();
    boolean prevEnabled = getPreviousButton().isEnabled();
    boolean nextEnabled = getNextButton().isEnabled();

    if ( ask ) {
      // Disable buttons to make it obvious that they aren't
      // accessible while the dialog box is shown.
      getCancelButton().setEnabled(false);
      getPreviousButton().setEnabled(false);
      getNextButton().setEnabled(false);
      String title = getLocalizedString("Warning");
      String yes = getLocalizedString("Yes");
      List notes = new Vector();
      notes.add(getLocalizedString("IncompleteInstall"));
      confirmed = InstallerPopups.ask(title, getLocalizedString("WantToStopInstall"), notes, yes);
    }

    if ( confirmed ) {
      installer.setInvisible();
      installer.logToInstaller("user canceled");
      super.cancel();
      installer.exit();
    }
    else {
      // Restore the buttons, since they decided not to stop
      getCancelButton().setEnabled(cancelEnabled);
      getPreviousButton().setEnabled(prevEnabled);
      getNextButton().setEnabled(nextEnabled);
    }
  }

  public void abort()
  {
    installer.logToInstaller("aborting installer");

    super.abort();

    installer.exit();
  }

  public void finish()
  {
    installer.exit();
  }

  public boolean showInstallButton()
  {
    return showInstallNowButton;
  }

  public void setSilent(boolean silent)
  {
    log.write("setSilent(" + silent + ')');
    silentInstall = silent;
  }

  public boolean getSilent() {return silentInstall;}

  /**
   * Silent driver: it starts at panel 0 and ends once panelIndex passes the last panel. A panel
   * that never enables Next and never navigates blocks this thread indefinitely.
   */
  public void run()
  {
    log.write("silent install");

    panelIndex = 0;
    mostRecentPanelIndex = 0;
    showPanel(panelIndex);

    while ( panelIndex < getPanels().size() ) {
      // Sleep for a second to make sure we paint
      OS.sleep(OneSecond);
      int wizIndex = panelIndex;
      WizardPanel panel = getPanel(wizIndex);
      // Polls every 100 ms. It leaves when the panel enables Next, or when panelIndex changes
      // because the panel navigated by itself.
      while ( wizIndex == panelIndex
          &&  ! panel.getNextButton().isEnabled() ) {
        // Try and let the panel enable the next button
        Thread.yield();
        OS.sleep(OneSecond / 10);
      }

      // If the next panel didn't get shown, go to the next one if needed
      if ( wizIndex == panelIndex ) {
        log.write("run (): about to show next panel");
        showNext();
      }
      // Give the panel a chance to process what it did
      Thread.yield();
    }

    log.write("thread done");
  }

  /************************************************************************
   * protected
   */

 /**
   * Paint the background panels.
   */
  protected void paintPanel(String imageIdentifier)
  {
    // Nothing is painted during a silent install.
    if ( ! silentInstall ) {
      super.paintPanel(imageIdentifier);
    }
  }

  /************************************************************************
   * private
   */

  private final void initFields()
  {
    silentInstall = false;
    showInstallNowButton = true;
    backgroundColor = null;
  }

  private final void setInstallButton()
  {
    // See if we can disable the install button
    String customPanel = installer.getProperty("customAfterDirectoryWizardPanelClass", "");
    customPanel = customPanel.trim();
    // Any non-blank value hides the install-now button, even if the class it names later fails to
    // load.
    if ( customPanel != null && customPanel.length() > 0 ) {
      // Disable the install button since a custom panel
      // follows the directory panel.
      showInstallNowButton = false;
    }
  }

  void addCustomWizardPanel(String customClassesProperty)
  {
    String customList = installer.getProperty(customClassesProperty, "");

    // The property may list multiple custom panels
    // to be added to the installation wizard.
    StringTokenizer parser = new StringTokenizer(customList);
    while ( parser.hasMoreTokens() ) {
      String customPanel = parser.nextToken();

      // Ignore empty names
      if ( customPanel.length() > 0 ) {
        // Allow the class name to include the .class extension
        if ( customPanel.endsWith(".class") ) {
          // For example, com.x.MyPanel.class becomes com.x.MyPanel.
          customPanel = customPanel.substring(0, customPanel.length() - ".class".length());
        }

        // The trial panel class is never added as a custom panel here, in any letter case.
        if ( ! customPanel.equalsIgnoreCase(JExpressCustomClass.class.getName()) ) {
          addCustomClassPanel(customPanel);
        }
      }
    }
  }

  /**
   * Add the instance of the specified class name as a panel to the wizard.
   * The class must extend WizardPanel and have a constructor that takes
   * a PropertyList, or a PropertyList and a Log.
   */
  void addCustomClassPanel(String className)
  {
    // Every failure is logged and swallowed, so a bad custom class drops only its own panel and
    // the wizard keeps building.
    try {
      Class classDescription = Class.forName(className);
      Object[] args = null;
      // The PropertyList-only constructor is preferred; the PropertyList-and-Log one is tried only
      // when it is absent.
      Constructor panelConstructor = getConstructorWithProps(classDescription, className);
      if ( panelConstructor == null ) {
        // The class doesn't have a constructor with just the property list,
        // but see if it has a constructor with properties and logs.
        panelConstructor = getConstructorWithPropsAndLog(classDescription, className);
        if ( panelConstructor != null ) {
          args = new Object[]{getPropertyList(), ErrorLog.getLog()};
        }
      }
      else {
        // The class has a constructor with just the property list.
        args = new Object[]{getPropertyList()};
      }
      if ( panelConstructor == null ) {
        // Still didn't find a constructor
        logError("Invalid constructors for " + className);
      }
      else {
        try {
          // Create an instance of the class using the set of arguments
          WizardPanel customPanel = (WizardPanel) panelConstructor.newInstance(args);
          addPanel(customPanel);
        }
        catch (Exception e) {
          logError("Error while adding panel for " + className, e);
        }
      }
    }
    catch (ClassNotFoundException e) {
      // We get here if the class specified hasn't been included with the installer.
      logError("Unable to find class: " + className, e);
    }
    catch (Exception e) {
      logError("Unexpected error loading: " + className, e);
    }
  }

  /**
   * Get a constructor that takes a PropertyList.
   */
  Constructor getConstructorWithProps(Class classDescription, String className)
  {
    Constructor res = null;
    try {
      // getConstructor finds only public constructors with exactly these parameter types.
      Class propertyListClass = Class.forName("com.valbeza.util.PropertyList");
      Class[] argsClasses = new Class[] {propertyListClass};
      res = classDescription.getConstructor(argsClasses);
      installer.logToInstaller("Added " + className + " with properties parameter");
    }
    catch (NoSuchMethodException missingConstructor) {
      // The class has no constructor that takes only the properties list.
      installer.logToInstaller("No matching constructor with only properites for " + className);
    }
    catch (Exception e) {
      installer.logToInstaller(
        "Unexpected error getting constructor with properties for  \""
         + className + "\" " + e.getMessage()
      );
    }
    return res;
  }

  /**
   * Get a constructor that take a PropertyList and Log.
   */
  Constructor getConstructorWithPropsAndLog(Class classDescription, String className)
  {
    Constructor res = null;
    try {
      Class propertyListClass = Class.forName("com.valbeza.util.PropertyList");
      Class logClass = Class.forName("com.valbeza.io.Log");
      Class[] argsClasses = new Class[] {propertyListClass, logClass};
      res = classDescription.getConstructor(argsClasses);
      installer.logToInstaller("Added " + className + " with properties and error log parameters");
    }
    catch (NoSuchMethodException missingConstructor) {
      // The class has no constructor that takes the properties list and a log.
      installer.logToInstaller("No matching constructor with only properites and error log for " + className);
    }
    catch (Exception e) {
      installer.logToInstaller(
        "Unexpected error getting constructor with properties for  \""
         + className + "\" " + e.getMessage()
      );
    }
    return res;
  }

  void addMultipleAppDirectoryPanels()
  {
    FileGroupsListEditor fileGroupsTypes = new FileGroupsListEditor(new ListEditor());
    fileGroupsTypes.fromString(
      getPropertyList().getProperty("fileGroupsTypes", "")
    );
    Vector fileGroups = fileGroupsTypes.getItems();
    java.util.Iterator iter = fileGroups.iterator();
    while ( iter.hasNext() ) {
      FileGroup fgd = (FileGroup) iter.next();
      // One DirectoryPanel per file group, in list order, built from each group's name and
      // description.
      addPanel( new DirectoryPanel(getPropertyList(), fgd.getName(), fgd.getDescription()) );
    }
  }

// Accessors

  PropertyList getPropertyList()
  {
    return installer.getPropertyList();
  }

  void setCustomBackgroundColor(Color color)
  {
    backgroundColor = color;
  }

// Error handling

  void logError(String errmsg)
    {ErrorLog.getLog().write(errmsg);}

  void logError(Exception error)
    {ErrorLog.getLog().write(error.toString());}

  void logError(String errmsg, Exception error)
  {
    ErrorLog.getLog().write(errmsg);
    ErrorLog.getLog().write(error);
  }

  // Localized strings

  private final String getLocalizedString(String identifier)
  {
    return Installer.getInstaller().getLocalizedString(identifier);
  }

  /********************************************************************
   * Constructor
   */

  InstallWizard(Installer inst)
  {
    // installer is still unset here, so buildWizard must run only after construction completes.
    initFields();

    installer = inst;
  }
}
