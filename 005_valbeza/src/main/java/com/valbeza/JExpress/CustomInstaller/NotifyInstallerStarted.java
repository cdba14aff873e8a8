package com.valbeza.JExpress.CustomInstaller;

import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

/**
 * A custom panel named by CustomTrialInstaller, the trial installer's step that tells the vendor an install started. Only its constructor is called.
 */
public class NotifyInstallerStarted extends WizardPanel {

    public NotifyInstallerStarted(PropertyList properties) {
        super(properties);
    }
}
