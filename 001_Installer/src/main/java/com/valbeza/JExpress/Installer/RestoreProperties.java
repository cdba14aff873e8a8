/*
 * Restores saved platform settings during an upgrade. When the panel becomes active it reads the
 * applicationDirectory property, and for each entry under its platforms directory it copies
 * platform.properties.bak over platform.properties. It only does this when the backup exists and
 * is not empty. It then advances the wizard by itself, which is why both navigation buttons report
 * disabled.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.ui.UiUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.JLabel;

public class RestoreProperties extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

    public boolean isNextButtonEnabled() {
        return false;
    }

    public boolean isPreviousButtonEnabled() {
        return false;
    }

    /**
     * Only the activating call does work. It always ends with showNextPanel, so the panel passes
     * through without user input even when nothing is restored.
     */
    public void setActive(boolean active) {
        if (active) {
            String installDirectory = getPropertyList().getProperty("applicationDirectory", "");
            // The empty default stands for a missing property; restoring is skipped but the wizard
            // still moves on.
            if (installDirectory != null && installDirectory.length() > 0) {
                File platformsDirectory = new File(installDirectory, "platforms");
                if (platformsDirectory.exists() && platformsDirectory.isDirectory()) {
                    restoreAllPlatforms(platformsDirectory);
                }
            }
            showNextPanel();
        }
    }

    void restoreAllPlatforms(File platformsDirectory) {
        // list() gives null when the path can't be read as a directory. An entry that is a plain
        // file has no backup inside it and is skipped by the exists check.
        String[] dirs = platformsDirectory.list();
        if (dirs != null && dirs.length > 0) {
            for (int i = 0; i < dirs.length; i++) {
                String dir = dirs[i];
                File platformDir = new File(platformsDirectory, dir);
                File platform = new File(platformDir, "platform.properties");
                File backup = new File(platformDir, "platform.properties" + ".bak");
                try {
                    // A zero-length backup is ignored, so an empty .bak never replaces the current
                    // platform.properties with an empty file.
                    if (backup.exists() && backup.length() > 0) {
                        FileSystem.copyFile(backup, platform);
                    }
                } catch (Exception ex) {
                    // A failure on one platform shows this note and the loop continues with the
                    // rest, so the note can appear once per failing platform.
                    UiUtilities.note("Unable to restore all of the platform files. Check files manually.");
                }
            }
        }
    }

    private String getLocalizedString(String name) {
        JExpressInstaller ji = JExpressInstaller.getInstaller();

        return ji.getLocalizedString(name);
    }

    public String getName() {
        return "RestoreProperties";
    }

    public RestoreProperties(PropertyList pl, Log el) {
        super(pl, el);

        setLayout(new BorderLayout());
        JLabel note = new JLabel(getLocalizedString("CopyingPlatformFiles"), JLabel.CENTER);
        note.setFont(new Font("BoldFont", Font.BOLD, 12));
        add(note, BorderLayout.CENTER);
    }
}
