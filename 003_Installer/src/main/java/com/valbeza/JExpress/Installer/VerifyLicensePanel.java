/*
 * Checks the installer's license through a Swinger and then routes the wizard on the result. On
 * success it disables the credentials, proxy and buy panels and moves forward. On failure there
 * are three outcomes: a silent install writes the error to ErrorLog and aborts; seat-limit or
 * expired-trial errors move to the next panel; any other error shows a dialog and returns to the
 * proxy or credentials panel. The worker sets the shared flags okToRun and stopInstaller, and isOk
 * reads them.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.copycheq.CopyCheqAPI;
import com.valbeza.io.ErrorLog;
import com.valbeza.ui.NoteDialog;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.util.List;
import java.util.Vector;

final
class VerifyLicensePanel extends StatusPanel implements InstallPropertyNames {

  /**
   * Read once when the class loads. It is compared with the "licenseError" property to tell an
   * unreachable server apart from other license failures.
   */
  private static final String ConnectError = CopyCheqAPI.getConnectionError();

  /**
   * Also set to true when the server cannot be reached but failIfNoServer allows going on. reset
   * clears this flag, while stopInstaller is never cleared in this class.
   */
  private boolean okToRun = false;
  private boolean stopInstaller = false;

  private String progressLabel = Localize.strings().getString("VerifyingLicense");

  public VerifyLicensePanel(PropertyList propertyList) {

    super(propertyList);

    progressBarLabel.setText(progressLabel);

  }

  @Override
  public String getName() {
    return "VerifyLicensePanel";
  }

  @Override
  public int getEstimatedTime() {
    return 450;
  }

  @Override
  public synchronized
  void prepareToEnter() {

    super.prepareToEnter();

  }

  @Override
  public synchronized
  void enter() {

    CustomInstaller.log("entering verify license");

    Swinger verifySwinger = new VerifySwinger();
    verifySwinger.execute();
  }

  @Override
  public boolean isOk() {
    // Either flag lets the wizard leave. After a seat-limit error, okToRun is false but
    // stopInstaller is true, so the panel can still be left.
    boolean ok = okToRun || stopInstaller;
    CustomInstaller.log("ok to leave panel: " + ok);
    return ok;
  }

  @Override
  public void reset() {
    super.reset();
    // Only okToRun is cleared here, so a stopInstaller set earlier keeps its value.
    okToRun = false;
  }

  /**
   * Should we fail to run if the user cannot contact the license server?
   */
  private boolean failIfNoServer() {
    // Failing is the default. The property is only read when the trimmed constant text equals
    // "false". In that case failIfNoLicenseServer=false turns failing off, and a missing property
    // keeps it on.
    boolean failIfNoServer = true;
    if("QzxQzxFailIfNoServer".trim().equals("false")) {
      if(!getPropertyList().getBooleanProperty("failIfNoLicenseServer", true)) {
        failIfNoServer = false;
      }
    }
    return failIfNoServer;
  }

  private boolean trialCopy() {
    return getPropertyList().getBooleanProperty("TrialCopy", true);
  }

  /** Verifies the license in the background, then updates the panels on the Swing thread. */
  private
  class VerifySwinger extends Swinger {

    @Override
    public void swingBefore() {
      CustomInstaller.log("started verify license thread");
      progressLabel = Localize.strings().getString("VerifyingLicense");
      updateProgressBarLabel(progressLabel);
    }

    @Override
    public void workInBackground() {

      CustomInstaller.log("verifying ok to run");
      // The result is stored in the shared field, so isOk and swingAfter both see it.
      okToRun = CustomInstaller.okToRun();
      CustomInstaller.log("ok to run: " + okToRun);

      // If the license server can't be reached and the policy allows
      // running without it, carry on anyway.
      if(!okToRun) {
        // Example: okToRun returns false, licenseError equals ConnectError, and failIfNoServer
        // returns false. Then okToRun becomes true and swingAfter takes the success branch.
        String error = getPropertyList().getProperty("licenseError", "");
        if(ConnectError.equals(error) && !failIfNoServer()) {
          // pretend we are ok to run so we can leave panel
          okToRun = true;
        }
      }
    }

    @Override
    public void swingAfter() {

      if(okToRun) {
        // once we enter credentials we don't need to change them
        setEnabledNamedPanel("GetCredentialsPanel", false);
        setEnabledNamedPanel("GetProxyPanel", false);
        setEnabledNamedPanel("BuyLicensePanel", false);
        CustomInstaller.log("finished verifying license");
        showNextPanel();
      }
      else {
        String error = getPropertyList().getProperty("licenseError", "");
        CustomInstaller.log("unable to verify license");
        CustomInstaller.log("Email: " + getPropertyList().getProperty("licensePrimaryContact", ""));
        CustomInstaller.log(error);
        // stopInstaller is set before abort, so isOk reports true while the installer is shut
        // down.
        if(getPropertyList().getBooleanProperty("silentInstall", false)) {
          ErrorLog.getLog().write("Unable to verify license with these credentials:");
          ErrorLog.getLog().write("  Email: " + getPropertyList().getProperty("licensePrimaryContact", ""));
          ErrorLog.getLog().write(error);
          ErrorLog.getLog().write("Please contact the manufacturer if you need further assistance.");

          // error message has already been set in license
          // fast track back out
          stopInstaller = true;

          // we can't back up so leave
          abort();
        }
        else {
          // Matching is by prefix on fixed English text, so any other wording falls through to the
          // error dialog. Unlike the success branch, BuyLicensePanel is left enabled here.
          if(error.startsWith("Too many other users using license.") ||
            error.startsWith("Too many other computers using license.") ||
            error.startsWith("Your trial license has expired.")) {

            stopInstaller = true;

            setEnabledNamedPanel("GetCredentialsPanel", false);
            setEnabledNamedPanel("GetProxyPanel", false);
            CustomInstaller.log("suggesting user buy another license");
            showNextPanel();
          }
          else {

            // Clears okToRun before the dialog and the jump back, so the panel is not treated as
            // passed.
            reset();
            showError(error);

            // If the error message is 'unable to connect', let the user set proxy details
            if(ConnectError.equals(error)) {
              CustomInstaller.log("backing up to let the user enter proxy details");
              // Exactly one of the credentials and proxy panels is enabled before showPanel jumps
              // to it.
              setEnabledNamedPanel("GetCredentialsPanel", false);
              setEnabledNamedPanel("GetProxyPanel", true);
              showPanel("GetProxyPanel");
            }
            else {
              CustomInstaller.log("backing up to let the user correct license details");
              setEnabledNamedPanel("GetProxyPanel", false);
              setEnabledNamedPanel("GetCredentialsPanel", true);
              showPanel("GetCredentialsPanel");
            }
          }
        }
      }
    }

    private
    void showError(String error) {
      // The LicenseError text replaces the progress label and also serves as the dialog's title
      // and header.
      progressLabel = Localize.strings().getString("LicenseError");
      CustomInstaller.log("showing license error");
      updateProgressBarLabel(progressLabel);
      try {
        java.util.List<String> notes = new Vector<>();
        notes.add(error);
        notes.add(getSuggestion());
        CustomInstaller.log("popping up warning about error");
        NoteDialog noteDialog = new NoteDialog();
        noteDialog.setTitle(progressLabel);
        noteDialog.setHeader(progressLabel);
        noteDialog.setNote(notes);
        noteDialog.setIconName("error-valbeza.png");
        noteDialog.setOkLabel(Localize.strings().getString("Ok"));
        noteDialog.setColors(CustomInstaller.getTextColor(), CustomInstaller.getBackgroundColor());
        noteDialog.createPanel();
        noteDialog.setVisible(true);
      } catch(Exception exception) {
        CustomInstaller.log("Unable to notify user about license error.");
      }
    }

    private
    String getSuggestion() {

      String suggestion = "";

      String author = getPropertyList().getProperty("author", "");
      // A non-empty "author" property selects the suggestion that takes the author as an argument.
      // Otherwise the generic suggestion is used.
      if(author.length() > 0) {
        suggestion = Localize.strings().getString("LicenseErrorSuggestion3", author);
      }
      else {
        suggestion = Localize.strings().getString("LicenseErrorSuggestion2");
      }

      return suggestion;
    }
  }
};
