package com.valbeza.JExpress.Builder;

import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A modal dialog of labelled fields with Ok and Cancel. Ok closes it only when fieldsOk() agrees,
 * and then save() copies the fields back to the builder.
 */
public class FieldsDialog extends JDialog implements ActionListener
{
  protected final Interaction interaction;
  private final JPanel fields = new JPanel();
  private final GridBagControl gridbag = new GridBagControl(fields);
  private JButton okButton;
  private boolean userOk = false;

  protected FieldsDialog(Container owner, Interaction interaction, String title)
  {
    super(UiLayoutUtilities.forceJFrameParent(owner), title, true);
    this.interaction = interaction;
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(UiLayoutUtilities.addMargin(fields), BorderLayout.CENTER);
  }

  public boolean isOk()
  {
    return userOk;
  }

  protected JTextField addField(String label, String text)
  {
    JTextField field = new JTextField(text, 30);
    addRow(label, field);
    return field;
  }

  protected void addRow(String label, Component component)
  {
    gridbag.add(new JLabel(label));
    gridbag.endRow(GridBagControl.getTextConstraints(), component);
  }

  /**
   * Adds the Ok and Cancel buttons below the fields; called once the fields are added.
   */
  protected void createButtons(String okTip)
  {
    ButtonsIcons buttons = new ButtonsIcons();
    buttons.setShowIcons(interaction.showIcons());
    getContentPane().add(buttons.getOkCancelPanel("Ok", okTip, "Cancel", "Close without changes"), BorderLayout.SOUTH);
    okButton = buttons.getOkButton();
    okButton.addActionListener(this);
    buttons.getCancelButton().addActionListener(this);
    getRootPane().setDefaultButton(okButton);
    pack();
    UiLayoutUtilities.centerComponent(this);
  }

  /**
   * Checks the fields before Ok closes the dialog; a dialog with required fields tells the user
   * what is missing and returns false.
   */
  protected boolean fieldsOk()
  {
    return true;
  }

  protected void save()
  {
  }

  public void actionPerformed(ActionEvent event)
  {
    boolean close = true;
    if (event.getSource() == okButton) {
      close = fieldsOk();
      if (close) {
        save();
        userOk = true;
      }
    }
    if (close) {
      setVisible(false);
      dispose();
    }
  }
}
