/*
 * Modal dialog that says too many other users share this license and offers to open an order page.
 * The constructor fixes the page to open and builds the message and two buttons. actionPerformed
 * handles both buttons: Buy asks the interaction to open the page, and either button then hides
 * and disposes the dialog.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Tells the user that others already use this license, and offers the order form.
 */
public class BuyDialog extends JDialog implements ActionListener
{
  private static final String OrderUrl = "http://vendor.example/jexpress/order_standard/";

  private final Interaction interaction;
  private final String url;
  private final JButton buyButton;

  /**
   * With an empty url the standard order form is offered.
   */
  public BuyDialog(Interaction interaction, String url, boolean showIcons)
  {
    super(UiLayoutUtilities.forceJFrameParent(interaction), true);
    this.interaction = interaction;
    // A null or empty url falls back to the built-in order page, so url is never empty afterwards
    // and both the Buy tooltip and the Buy action have a page to show.
    this.url = (url == null || url.length() <= 0) ? OrderUrl : url;

    JPanel panel = new JPanel();
    GridBagControl gridbag = new GridBagControl(panel);
    gridbag.addCentered(new JLabel("Too many other users are using this license."));
    gridbag.addCentered(new JLabel("JExpress is licensed to a single individual."));
    gridbag.addCentered(new JLabel("Please use our order form to purchase your own license."));

    ButtonsIcons b = new ButtonsIcons();
    b.setShowIcons(showIcons);
    JPanel buttons = b.getOkCancelPanel("Buy now", "Open the order form at " + this.url, "Close", "Close JExpress");
    buyButton = b.getOkButton();
    buyButton.addActionListener(this);
    b.getCancelButton().addActionListener(this);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(UiLayoutUtilities.addMargin(panel), BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    setTitle("Buy JExpress");
    // The root pane's default button fires on Enter, so Enter means Buy.
    getRootPane().setDefaultButton(buyButton);
    pack();
    UiLayoutUtilities.centerComponent(this);
  }

  public void actionPerformed(ActionEvent event)
  {
    if (event.getSource() == buyButton) {
      interaction.showRemoteUrl(url);
    }
    // Reached for both buttons: Close only hides and disposes, while Buy opens the page first.
    setVisible(false);
    dispose();
  }
}
