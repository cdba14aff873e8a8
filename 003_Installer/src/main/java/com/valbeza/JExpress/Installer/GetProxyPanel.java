/*
 * A wizard step that collects proxy connection settings through a GetProxySettings form and copies
 * them into the shared installer property list when the step is accepted. The constructor builds
 * the form and creates its own Ok and Cancel buttons, which are placed on the panel only when
 * clickFreeInstaller is set. enter skips straight on for silent installs; otherwise, on the first
 * visit, it prefills the form from an update.control file under the install directory. isOk
 * validates the form and stores host, user name, password, port and type as proxyHost,
 * proxyUserName, proxyPassword, proxyPort and proxyType.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.net.GetProxySettings;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.TransparentJPanel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.JButton;

public class GetProxyPanel extends WizardPanel
                           implements InstallPropertyNames,
                                      JExpressConstants {

  private JButton installButton;
  private JButton cancelButton;
  /**
   * Stays false until the first non-silent entry. It makes presetProxyInfo run only once and keeps
   * the cancel button hidden on that first visit.
   */
  private boolean inited = false;
  private boolean silentInstall = false;
  /**
   * Set in getExtraButtons during construction, so enter sees the value the property had when the
   * panel was built.
   */
  private boolean clickFreeInstaller = false;
  private GetProxySettings proxySettings = null;

  public GetProxyPanel(PropertyList properties) {
    super(properties);

    // Must exist before addPanel runs, because getDataFields sets the header and subhead on this
    // form and embeds its panel.
    this.proxySettings = new GetProxySettings(Localize.strings());
    this.addPanel();
  }

  @Override
  public synchronized void enter() {
    // Runs on every entry, silent or not, before any other step.
    this.setEnabledNamedPanel("GetCredentialsPanel", false);
    this.silentInstall = this.getPropertyList().getBooleanProperty("silentInstall", false);

    if (this.silentInstall) {
      // Silent installs never touch the form, and isOk then returns true without writing any proxy
      // properties.
      this.showNextPanel();
    } else {
      // On later visits the cancel button is shown again and the prefill is not repeated, so
      // values the user typed are kept.
      if (this.inited) {
        this.cancelButton.setVisible(true);
      }
      else {
        this.cancelButton.setVisible(false);
        this.inited = true;
        this.presetProxyInfo();
      }

      // In click-free mode Enter triggers the panel's own Ok button. Otherwise the wizard's Next
      // button is enabled, and the override below makes it the default.
      if (this.clickFreeInstaller) {
        this.getRootPane().setDefaultButton(this.installButton);
      } else {
        this.setNextButtonEnabled(true);
      }
      this.proxySettings.setHostAsFocus();
    }
    
  } // enter

  @Override
  public boolean isOk() {
    boolean ok = false;

    if (this.silentInstall) {
      ok = true;
    } else {
      // The form's own check decides; only a valid form leads to the stores below.
      ok = this.proxySettings.isOk();
      if (ok) {
        // store the proxy settings in the property list
        this.getPropertyList().setProperty("proxyHost", this.proxySettings.getHost());
        this.getPropertyList().setProperty("proxyUserName", this.proxySettings.getUserName());
        this.getPropertyList().setProperty("proxyPassword", this.proxySettings.getPassword());
        // Stored as an int, matching the getIntProperty read in presetProxyInfo.
        this.getPropertyList().setIntProperty("proxyPort", this.proxySettings.getPort());
        this.getPropertyList().setProperty("proxyType", this.proxySettings.getType());
      } else {
        // Nothing is stored on failure; the form shows its error and false is returned.
        this.proxySettings.showError();
      }
    }

    return ok;
  } //isOk

  @Override
  public boolean isNextButtonEnabled() {
    // Always true whatever the form holds, so validation happens only in isOk.
    return true;
  } // isNextButtonEnabled

  @Override
  public void setNextButtonEnabled(boolean enabled) {
    super.setNextButtonEnabled(enabled);

    // Every call makes NextButton the default, whether it is being enabled or disabled.
    this.setDefaultButton(NextButton);
  }

  @Override
  public String getNextButtonLabel() {
    return Localize.strings().getString("InstallButton");
  }

  @Override
  public String getNextButtonIconName() {
    return getDefaultInstallButtonIconName();
  }

  @Override
  public String getName() {
    return "GetProxyPanel";
  }

  private void addPanel() {
    this.setLayout(new BorderLayout());

    // margin
    this.setBorder(UiLayoutUtilities.getMarginBorder());

    TransparentJPanel mainPanel = new TransparentJPanel();
    GridBagControl gbc = new GridBagControl(mainPanel);

    if (CustomInstaller.isOpaque()) {
      gbc.addVerticalSpace();
    }
    gbc.addCentered(this.getDataFields());
    gbc.addCentered(this.getExtraButtons());

    // add the action listeners
    InstallAction action = new InstallAction();
    this.installButton.addActionListener(action);
    this.cancelButton.addActionListener(action);

    this.add(mainPanel);

  } // addPanel()

  private TransparentJPanel getDataFields() {
    this.proxySettings.setHeader(Localize.strings().getString("ConnectionRequired", this.getPropertyList().getProperty("packageName", "this program")));
    this.proxySettings.setSubhead(Localize.strings().getString("MissingProxySettings"));

    return this.proxySettings.createMainPanel();
  }

  private TransparentJPanel getExtraButtons() {

    // buttons
    ButtonsIcons buttonsIcons = new ButtonsIcons();
    GridBagConstraints constraints = GridBagControl.getDefaultConstraints();
    constraints.weightx = 1.0;
    constraints.fill = GridBagConstraints.HORIZONTAL;

    TransparentJPanel buttonsPanel = new TransparentJPanel();
    GridBagControl gbc = new GridBagControl(buttonsPanel);

    this.clickFreeInstaller = this.getPropertyList().getBooleanProperty("clickFreeInstaller", false);
    this.installButton = buttonsIcons.getIconTextButton(Localize.strings().getString("Ok"), "yes-valbeza.png");
    this.cancelButton = buttonsIcons.getIconTextButton(Localize.strings().getString("CancelButton"), "no-valbeza.png");
    // In click-free mode the row reads cancel, blank, blank, install. Otherwise the row is ended
    // empty and neither button is placed, although both still exist.
    if (this.clickFreeInstaller) {
      gbc.add(constraints, this.cancelButton);
      gbc.addBlankCell();
    }
    if (this.clickFreeInstaller) {
      gbc.addBlankCell();
    }

    if (this.clickFreeInstaller) {
      gbc.add(constraints, this.installButton);
      gbc.endRow();
    } else {
      gbc.endRow();
    }

    return buttonsPanel;

  } //getExtraButtons()

  private class InstallAction implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      if (source == GetProxyPanel.this.installButton) {
        GetProxyPanel.this.showNextPanel();
      } else if (source == GetProxyPanel.this.cancelButton) {
        GetProxyPanel.this.cancel();
      }
    } // actionPerformed()
  } // InstallAction



  /**
   * Pre-populates the Proxy info fields with any previously used upgrade control info.
   */
  private void presetProxyInfo() {

    // load the update control file if applicable
    boolean autoupdateNever = this.getPropertyList().getBooleanProperty("autoupdateNever", false);
    // When autoupdateNever is true, no prefill happens and the form keeps its defaults.
    if (!autoupdateNever) {
      // Any failure while reading or parsing the file is swallowed by the catch below. Values
      // copied before the failure are kept.
      try {
        String installDir = this.getPropertyList().getProperty("applicationDirectory", "");
        File controlArea = new File(installDir, "JExpress");
        File updateControlFile = new File(controlArea, "update.control");
        if (updateControlFile.exists()) {
          // read the update control file
          PropertyList updateControlProperties = new PropertyList();
          // Try-with-resources closes the stream even if load throws.
          try (FileInputStream updateControlStream = new FileInputStream(updateControlFile)) {
            updateControlProperties.load(updateControlStream);
          }

          String proxyHost = updateControlProperties.getProperty("proxyHost", "");
          // Each value is copied only when present: strings must be non-empty and the port must be
          // 0 or more. For example, a missing proxyPort reads as -1 and is skipped, so earlier
          // properties stay as they were.
          if (proxyHost.length() > 0) {
            this.getPropertyList().setProperty("proxyHost", proxyHost);
            this.proxySettings.setHost(proxyHost);
          }

          String proxyUser = updateControlProperties.getProperty("proxyUserName", "");
          if (proxyUser.length() > 0) {
            this.getPropertyList().setProperty("proxyUserName", proxyUser);
            this.proxySettings.setUserName(proxyUser);
          }
          String proxyPw = updateControlProperties.getProperty("proxyPassword", "");
          if (proxyPw.length() > 0) {
            this.getPropertyList().setProperty("proxyPassword", proxyPw);
            this.proxySettings.setPassword(proxyPw);
          }
          int proxyPort = updateControlProperties.getIntProperty("proxyPort", -1);
          if (proxyPort > -1) {
            this.getPropertyList().setIntProperty("proxyPort", proxyPort);
            this.proxySettings.setPort(proxyPort);
          }
          String proxyType = updateControlProperties.getProperty("proxyType", "");
          if (proxyType.length() > 0) {
            this.getPropertyList().setProperty("proxyType", proxyType);
            this.proxySettings.setType(proxyType);
          }
        }
      } catch (Exception ex) {
        // let it go
      }
    }
  } // presetProxyInfo()



} //GetProxyPanel
