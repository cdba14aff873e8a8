/*
 * Final installer panel that shows a completion summary and then tries to start the installed
 * application. createDonePanel builds a Summary from the install properties. enter() starts a
 * ConfigSwinger, which reads startAppName, updates the summary's start message and calls
 * CustomInstaller.launchApp. After a successful launch on Windows or Mac it waits three seconds
 * before moving to the next panel. On failure it logs, shows a notice and enables Next so the user
 * can go on. Cancel, Previous and Next start disabled, so until then the user cannot leave this
 * panel.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.ThreadManager;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.awt.Container;

import javax.swing.JPanel;

public class LaunchAppPanel extends FinalPanel implements InstallPropertyNames, JExpressConstants {

    static Log log = new Log("launchapp");

    /**
     * Set by createDonePanel; swingBefore dereferences it, so the done panel must be built before
     * enter() runs.
     */
    Summary summary;

    public void enter() {
        Container parent = getParent();
        ConfigSwinger swinger = new ConfigSwinger(parent);
        swinger.execute();
    }

    public String getName() {
        return "LaunchMenuPanel";
    }

    public boolean isCancelButtonEnabled() {
        return false;
    }

    public boolean isPreviousButtonEnabled() {
        return false;
    }

    public boolean isNextButtonEnabled() {
        return false;
    }

    public JPanel createDonePanel() {
        summary = new Summary();
        PropertyList properties = getPropertyList();
        summary.setProperties(properties);
        summary.setNoticesLabel(noticeLabel);
        summary.setDoneMessage(getLocalizedString("InstallationComplete"));
        summary.setStartMessage(getLocalizedString("ReadyToStart", ""));

        return summary.getPanel();
    }

    private class ConfigSwinger extends Swinger {

        /**
         * Starts true and is replaced by launchApp's result, which decides between advancing and
         * showing the failure notice.
         */
        boolean ok;
        Container parent;
        String launchMenu;

        public void swingBefore() {
            // An empty app name is still passed to launchApp; its result decides which path
            // swingAfter takes.
            launchMenu = getPropertyList().getProperty("startAppName", "");
            summary.setStartMessage(getLocalizedString("ReadyToStart", launchMenu));
        }

        public void workInBackground() {
            ok = CustomInstaller.launchApp(launchMenu, parent);
            // If launched successfully
            if (ok) {
                if (OS.isWindows() || OS.isMac()) {
                    // Keeps the panel in place for three seconds after a successful launch, and
                    // only on Windows and Mac.
                    ThreadManager.sleepSeconds(3);
                }
            }
        }

        public void swingAfter() {
            if (ok) {
                showNextPanel();
            } else {
                log.write(new StringBuffer("unable to launch: ").append(launchMenu).toString());
                // Next is enabled only on failure, giving the user a way past this panel when
                // nothing was launched.
                noticeLabel.setText(getLocalizedString("Unable to launch ", launchMenu));
                setNextButtonEnabled(true);
            }
        }

        private final void initFields() {
            ok = true;
        }

        public ConfigSwinger(Container parentContainer) {
            super();
            initFields();
            parent = parentContainer;
        }
    }

    public LaunchAppPanel(PropertyList properties) {
        super(properties);
    }
}
