/*
 * Collects two trimmed licence values into licensePrimaryContact and licenseIdCode. enter reads
 * silentInstall and either skips ahead or pre-fills the fields; isOk then checks them and writes
 * them back. isOk relies on the flag enter sets, so enter must run first; before it the flag is
 * false and the fields are checked.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.TransparentJPanel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Asks for the licence's primary contact and id code, which VerifyLicensePanel hands to the
 * licence service and SaveLicenseInfoPanel saves. Values already in the property list pre-fill the
 * fields; Next is refused while either is empty. It is skipped on silent installs.
 */
public class GetCredentialsPanel extends WizardPanel implements InstallPropertyNames {

  private final JTextField contact = new JTextField(25);
  private final JTextField idCode = new JTextField(25);
  /**
   * Set by enter and read by isOk; false until enter has run.
   */
  private boolean silentInstall = false;

  public GetCredentialsPanel(PropertyList properties) {
    super(properties);

    setLayout(new BorderLayout());
    setBorder(UiLayoutUtilities.getMarginBorder());
    TransparentJPanel panel = new TransparentJPanel();
    GridBagControl gbc = new GridBagControl(panel);
    JLabel header = new JLabel(Localize.strings().getString("EnterLicense"));
    header.setFont(Fonts.Big);
    gbc.endRow(GridBagControl.getTextConstraints(), header);
    gbc.addBlankRow();
    addField(gbc, "LicenseContact", contact);
    addField(gbc, "LicenseIdCode", idCode);
    add(panel);
  }

  @Override
  public synchronized void enter() {
    silentInstall = getPropertyList().getBooleanProperty("silentInstall", false);
    if (silentInstall) {
      showNextPanel();
    } else {
      // Pre-fills only while the contact field is empty, so coming back to this panel keeps what
      // the user typed; idCode is reloaded only together with contact.
      if (contact.getText().length() == 0) {
        contact.setText(getPropertyList().getProperty("licensePrimaryContact", ""));
        idCode.setText(getPropertyList().getProperty("licenseIdCode", ""));
      }
      UiLayoutUtilities.setFocus(contact);
    }
  }

  @Override
  public boolean isOk() {
    // On a silent install nothing is checked or stored, so the property list keeps whatever values
    // it already had.
    boolean ok = silentInstall;
    if (!ok) {
      String contactText = contact.getText().trim();
      String idCodeText = idCode.getText().trim();
      // Both must be non-blank after trimming: contact "  " with id code "x1" fails and shows the
      // error, and neither value is saved.
      ok = contactText.length() > 0 && idCodeText.length() > 0;
      if (ok) {
        getPropertyList().setProperty("licensePrimaryContact", contactText);
        getPropertyList().setProperty("licenseIdCode", idCodeText);
      } else {
        InstallerPopups.noteError(Localize.strings().getString("MissingLicenseCredentials"));
      }
    }
    return ok;
  }

  @Override
  public String getName() {
    return "GetCredentialsPanel";
  }

  /**
   * Puts the localized label for the key and its field on one row.
   */
  private void addField(GridBagControl gbc, String key, JTextField field) {
    gbc.add(GridBagControl.getLabelForTextConstraints(), new JLabel(Localize.strings().getString(key)));
    gbc.endRow(GridBagControl.getTextConstraints(), field);
  }
}
