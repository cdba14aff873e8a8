package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.JLabel;

/**
*
* When the user upgrades to Professional, we get rid of the Basic programs:
* the builder and developer files, the updater jar and directory, and the
* platform specific launchers.
*
*/

public class ReleaseBasicPanel extends WizardPanel implements JExpressConstants {

    /**
     * Both buttons stay disabled because the panel moves on by itself through showNextPanel once
     * the deletions finish.
     */
    public boolean isNextButtonEnabled() {
        return false;
    }

    public boolean isPreviousButtonEnabled() {
        return false;
    }

    public void setActive(boolean active) {
        if (active) {
            // Only a null name skips the deletions below; every File is built relative to this
            // name.
            String installDirectoryName = super.getPropertyList().getProperty("applicationDirectory", "");

            if (installDirectoryName != null) {
                // remove the builder and developer program files
                new File(installDirectoryName, "JExpressDeveloper.class").delete();
                // The return value of each delete is ignored, so files that are already missing
                // are passed over silently.
                new File(installDirectoryName, "JExpressBuilder.class").delete();
                new File(installDirectoryName, "jexdev.ico").delete();
                new File(installDirectoryName, "jexupd.gif").delete();
                new File(installDirectoryName, "jexupd.jpg").delete();

                // The updater jar and the updater directory of the same base name are both
                // removed.
                new File(installDirectoryName, "JExpressUpdater" + ".jar").delete();

                // get rid of the updater directory contents, then the directory itself
                String updateList[] = new File(installDirectoryName, "JExpressUpdater").list();
                // list() gives null when the directory is missing or is not a directory. Only
                // entries directly inside are deleted, and a subdirectory with contents would
                // stay.
                if (updateList != null && updateList.length > 0) {
                    String file;
                    for (int i = 0; i < updateList.length; i++) {
                        file = installDirectoryName + File.separator + "JExpressUpdater" + File.separator + updateList[i];
                        new File(file).delete();
                    }
                }
                // A directory delete only succeeds once it is empty, so its contents have to go
                // first.
                new File(installDirectoryName, "JExpressUpdater").delete();

                /*
                    On Windows, remove the launchers and their properties files
                */
                if (OS.isWindows()) {
                    File libDirectory = new File(installDirectoryName, "JExpress");

                    // remove the JExpressBuilder files
                    new File(installDirectoryName, "JExpressBuilder.exe").delete();
                    new File(libDirectory, "JExpressBuilder.properties").delete();
                    // Both spellings of the properties name, with and without the apostrophe, are
                    // removed.
                    new File(libDirectory, "J'ExpressBuilder.properties").delete();

                    // remove the JExpressDeveloper program
                    // the class file and icons were already removed above
                    new File(installDirectoryName, "JExpressDeveloper.exe").delete();
                    new File(libDirectory, "JExpressDeveloper.properties").delete();
                    new File(libDirectory, "J'ExpressDeveloper.properties").delete();

                    // remove the updater launcher
                    // Go by .exe name and .properties name

                    String exeName = "UpdateJExpressProfessional" + ".exe";
                    new File(installDirectoryName, exeName).delete();

                    new File(libDirectory, "UpdateJExpressProfessional" + ".properties").delete();
                } else if (OS.isUnix()) {
                    // The Unix launchers have no extension and sit directly in the install
                    // directory.
                    String file = installDirectoryName + File.separator + "jexbld";
                    new File(file).delete();

                    file = installDirectoryName + File.separator + "jexdev";
                    new File(file).delete();

                    file = installDirectoryName + File.separator + "updateJExpressProfessional";
                    new File(file).delete();
                }
            }
            // This runs even when no install directory was found, so the panel always advances.
            showNextPanel();
        }
    }

    public ReleaseBasicPanel(PropertyList pl, Log el) {
        super(pl, el);
        setLayout(new BorderLayout());
        JLabel title = new JLabel(JExpressInstaller.getInstaller().getLocalizedString("UpdatingVersion"),
            JLabel.CENTER);
        // An unknown family name such as "BigFont" makes AWT fall back to its default logical
        // font.
        title.setFont(new Font("BigFont", Font.BOLD, 14));
        add(title);
    }

}
