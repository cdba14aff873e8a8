/*
 * Final install panel that tries to start the application named by JExpressApp once entered. A
 * SwingWorker calls CustomInstaller.launchApp with the panel's parent container and keeps the
 * boolean result in ok. On failure, done logs the problem, shows a localized notice in noticeLabel
 * and enables the Next button. The done view is a Summary built from the property list, holding
 * the completion and ready-to-start messages.
 */
package com.valbeza.JExpress.CustomInstaller;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.FinalPanel;
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.io.Log;
import com.valbeza.ui.SwingWorker;
import com.valbeza.util.PropertyList;

import java.awt.Container;

import javax.swing.JPanel;

/**
 * Final panel that launches JExpress once the installation is complete.
 */
public class LaunchAppPanel extends FinalPanel implements InstallPropertyNames, UpdatePropertyNames, JExpressConstants {

    protected static final String App = JExpressApp;
    String programDir;
    String updatePropertiesName;

    static Log log = new Log("launchapp");

    PropertyList properties;

    @Override
    public void enter() {
        // The parent container is captured on entry and handed to the worker for launchApp.
        Container parent = getParent();
        new ConfigSwinger(parent).execute();
    }

    @Override
    public boolean isCancelButtonEnabled() {
        return false;
    }

    @Override
    public boolean isPreviousButtonEnabled() {
        return false;
    }

    @Override
    public boolean isNextButtonEnabled() {
        return false;
    }

    @Override
    public String getName() {
        return "LaunchAppPanel";
    }

    @Override
    public JPanel createDonePanel() {
        Summary summary = new Summary();
        summary.setProperties(getPropertyList());
        summary.setNoticesLabel(noticeLabel);
        String summaryText, startText;
        summaryText = getLocalizedString("InstallationComplete");
        // App is passed as the argument to the ReadyToStart text.
        startText = getLocalizedString("ReadyToStart", App);
        summary.setDoneMessage(summaryText);
        summary.setStartMessage(startText);
        return summary.getPanel();
    }

    public LaunchAppPanel(PropertyList properties) {
        super(properties);
    }

    private class ConfigSwinger extends SwingWorker {

        Container parent;
        boolean ok;

        @Override
        public Object doInBackground() {
            // ok starts true through initialize, so done reports a failure only when launchApp
            // returned false.
            ok = CustomInstaller.launchApp(App, parent);
            return new Object();
        }

        @Override
        public void done() {

            if (!ok) {
                log.write("unable to launch: " + App);
                noticeLabel.setText(getLocalizedString("Unable to launch ", App));
                // Enabling Next gives the user a way on after a failed launch, because the panel
                // otherwise reports every button disabled.
                setNextButtonEnabled(true);
            }
        }

        // Initialize //

        private final void initialize() {
            ok = true;
        }

        public ConfigSwinger(Container parent) {
            super();
            initialize();
            this.parent = parent;
        }
    }
}
