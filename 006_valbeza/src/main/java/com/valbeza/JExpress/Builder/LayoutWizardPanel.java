/*
 * Wraps a caller-built layout panel as a wizard page and checks its fields before the wizard may
 * move on. The constructor fills the page with the given panel and keeps the shared Interaction.
 * isOk reads from it the install image filename, the minimized image filename, the look-and-feel
 * choice and the image position choice, and uses checkFile for the two filenames. The other
 * methods give the page name and an Exit label and icon for the cancel button.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JPanel;

public class LayoutWizardPanel extends WizardPanel
                                implements JExpressConstants, InstallPropertyNames
                                {

//==========[ fields ]========================================================

    Interaction interaction;

//==========[ constructor ]===================================================

    public LayoutWizardPanel(PropertyList properties,
                              Interaction interaction,
                              JPanel targetPanel) {
        super(properties);

        // Kept so that isOk can read the image fields and combo box choices that live on the
        // shared Interaction.
        this.interaction = interaction;

        setLayout(new BorderLayout());
        // The caller's panel fills the whole page; this class adds no controls of its own.
        add(targetPanel, BorderLayout.CENTER);
    }

    public boolean isOk() {
        boolean ok = true;

        // The checks run in sequence and each later one requires ok, so at most one note is shown,
        // for the first failing check. For example, a bad install image hides any problem with the
        // minimized image.
        if (!checkFile(interaction.installImageFilename.getText())) {
            note(new String[]{
                "The install image file must be an individual filename. Either",
                "enter a valid image filename or remove the name from the field."
            });
            ok = false;
        }

        if (ok && !checkFile(interaction.minimizedImageFilename.getText())) {
            note(new String[]{
                "The minimized image file must be an individual filename. Either",
                "enter a valid image filename or remove the name from the field."
            });
            ok = false;
        }

        // Applies only when an install image name is present: Synth with position Background and
        // an empty filename passes.
        if (ok && interaction.lafs.getSelectedItem().equals("Synth") &&
                interaction.installImagePosition.getSelectedItem().equals("Background") &&
                interaction.installImageFilename.getText().length() > 0) {
            note(new String[]{
                "The Synth look and feel does not support images in the background.",
                "You need to change the look or the image's position."
            });
            ok = false;
        }

        return ok;
    }

    boolean checkFile(String filename) {
        boolean valid = true;

        // A blank or whitespace-only name counts as valid because the image is optional, so "  "
        // returns true. A name such as logo.png is valid only if that path exists and is not a
        // directory.
        if (Interaction.stringHasContent(filename.trim())) {
            File file = new File(filename);
            valid = file.exists() && !file.isDirectory();
        }

        return valid;
    }

    public String getCancelButtonLabel() {
        return "Exit";
    }

    public String getCancelButtonIconName() {
        return "exit-valbeza.png";
    }

    public String getName() {
        return "Layout";
    }
}
