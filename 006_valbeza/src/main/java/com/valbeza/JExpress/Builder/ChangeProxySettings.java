/*
 * Edits the proxy settings kept in the interaction's update properties. swingBefore copies the
 * saved values into a shared GetProxySettings, shows a modal dialog over it and records in ok
 * whether the user confirmed. workInBackground saves the edited values only when ok is true, so it
 * must run after swingBefore. The setters replace the header, subhead and button texts, and take
 * effect only when called before swingBefore builds the dialog.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.net.GetProxySettings;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Lets the user change the proxy the builder uses to reach the internet. The dialog shows the
 * proxy settings saved in the update properties, and Ok saves the new ones there.
 */
public class ChangeProxySettings extends Swinger
{
  /**
   * True once the user has confirmed new settings.
   */
  protected boolean ok = false;
  protected final Interaction interaction;

  /**
   * Shared by the outer object and the dialog: the dialog's panel edits it, and workInBackground
   * reads the edited values from it.
   */
  private final GetProxySettings proxySettings = new GetProxySettings(null);
  /**
   * Each button array holds label, icon file name and tooltip; the dialog reads index 0 for the
   * label, 1 for the icon and 2 for the tooltip.
   */
  private String[] okButton = {"Ok", "ok-valbeza.png", "Save the proxy settings"};
  private String[] cancelButton = {"Cancel", "cancel-valbeza.png", "Keep the current proxy settings"};
  private String[] helpButton = {"Help", "help-valbeza.png", "Display more information about this dialog."};

  public ChangeProxySettings(Interaction interaction)
  {
    this.interaction = interaction;
    proxySettings.setHeader("Proxy settings");
    proxySettings.setSubhead("JExpress uses these settings to reach the internet.");
  }

  public void setHeader(String header)
  {
    proxySettings.setHeader(header);
  }

  public void setSubhead(String subhead)
  {
    proxySettings.setSubhead(subhead);
  }

  public void setOkButton(String label, String icon, String tip)
  {
    okButton = new String[] {label, icon, tip};
  }

  public void setCancelButton(String label, String icon, String tip)
  {
    cancelButton = new String[] {label, icon, tip};
  }

  public void setHelpButton(String label, String icon, String tip)
  {
    helpButton = new String[] {label, icon, tip};
  }

  /**
   * Shows the saved settings and waits for the user to close the dialog.
   */
  public void swingBefore()
  {
    PropertyList properties = interaction.getUpdateProperties();
    proxySettings.setHost(properties.getProperty("proxyHost", ""));
    // A missing port gives -1, missing text values give empty strings, and a missing type gives
    // http.
    proxySettings.setPort(properties.getIntProperty("proxyPort", -1));
    proxySettings.setUserName(properties.getProperty("proxyUserName", ""));
    proxySettings.setPassword(properties.getProperty("proxyPassword", ""));
    proxySettings.setType(properties.getProperty("proxyType", "http"));

    ProxyDialog dialog = new ProxyDialog();
    // The dialog is modal, so this call returns only after it closes, when ok already holds the
    // user's choice.
    dialog.setVisible(true);
    Interaction.log("proxy settings confirmed: " + ok);
  }

  public void workInBackground()
  {
    if (ok) {
      interaction.saveProxySettings(proxySettings.getHost(), proxySettings.getPort(),
          proxySettings.getUserName(), proxySettings.getPassword(), proxySettings.getType());
      Interaction.log("saved proxy settings");
    }
  }

  public void swingAfter()
  {
  }

  private class ProxyDialog extends JDialog implements ActionListener
  {
    private final JButton okButtonPressed;
    private final JButton cancelButtonPressed;
    private final JButton helpButtonPressed;

    ProxyDialog()
    {
      super(UiLayoutUtilities.forceJFrameParent(interaction), true);

      ButtonsIcons b = new ButtonsIcons();
      b.setShowIcons(interaction.showIcons());
      JPanel buttons = b.getOkCancelHelpPanel(okButton[0], okButton[2], cancelButton[0], cancelButton[2], helpButton[0], helpButton[2]);
      okButtonPressed = b.getOkButton();
      cancelButtonPressed = b.getCancelButton();
      helpButtonPressed = b.getHelpButton();
      // The configured icon files replace the buttons' own icons only when icons are shown.
      if (interaction.showIcons()) {
        okButtonPressed.setIcon(b.getIcon(okButton[1]));
        cancelButtonPressed.setIcon(b.getIcon(cancelButton[1]));
        helpButtonPressed.setIcon(b.getIcon(helpButton[1]));
      }

      JPanel panel = new JPanel();
      GridBagControl gridbag = new GridBagControl(panel);
      panel.setBorder(UiLayoutUtilities.getMarginBorder());
      gridbag.addCentered(proxySettings.createMainPanel());
      gridbag.addCentered(buttons);

      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(panel, BorderLayout.CENTER);
      setTitle("Proxy Settings");
      getRootPane().setDefaultButton(okButtonPressed);
      okButtonPressed.addActionListener(this);
      cancelButtonPressed.addActionListener(this);
      helpButtonPressed.addActionListener(this);
      pack();
      UiLayoutUtilities.centerComponent(this);
      proxySettings.setHostAsFocus();
    }

    public void actionPerformed(ActionEvent event)
    {
      Object source = event.getSource();
      // Ok with settings that fail isOk shows the error and keeps the dialog open, and Help opens
      // the manual page and also keeps it open. Any other source (Ok with valid settings, or
      // Cancel) closes it, and ok is true only for Ok.
      if (source == okButtonPressed && !proxySettings.isOk()) {
        proxySettings.showError();
      } else if (source == helpButtonPressed) {
        interaction.showLocalUrl("Manual/proxy.html", this);
      } else {
        ok = (source == okButtonPressed);
        setVisible(false);
        dispose();
      }
    }
  }
}
