/*
 * Dialog that edits the interaction's three installer colors, keeping each one as the background
 * of its button. Clicking a button opens a color chooser. FieldsDialog calls save only when Ok
 * closes the dialog, and save copies the three backgrounds back to the interaction, so Cancel
 * leaves them unchanged.
 */
package com.valbeza.JExpress.Builder;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;

/**
 * The installer's background, text and progress bar colors. Each button shows its color and
 * picks a new one.
 */
public class ColorsDialog extends FieldsDialog
{
  private final JButton background;
  private final JButton text;
  private final JButton progressBar;

  public ColorsDialog(Container owner, Interaction interaction)
  {
    super(owner, interaction, "Installer Colors");
    background = addColor("Background: ", interaction.backgroundColor);
    text = addColor("Text: ", interaction.textColor);
    progressBar = addColor("Progress bar: ", interaction.progressBarColor);
    createButtons("Use these colors");
  }

  protected void save()
  {
    interaction.backgroundColor = background.getBackground();
    interaction.textColor = text.getBackground();
    interaction.progressBarColor = progressBar.getBackground();
  }

  private JButton addColor(final String label, Color color)
  {
    // The blank label only gives the button enough width for its color to show.
    final JButton button = new JButton("        ");
    button.setBackground(color);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        Color chosen = JColorChooser.showDialog(ColorsDialog.this, label, button.getBackground());
        // A cancelled chooser returns null, which keeps the old color.
        if (chosen != null) {
          button.setBackground(chosen);
        }
      }
    });
    addRow(label, button);
    return button;
  }
}
