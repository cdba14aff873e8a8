package com.valbeza.JExpress.CustomInstaller;

import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

/**
 * A custom panel named by CustomTrialInstaller, the trial installer's panel that asks for the user's e-mail address. Only its constructor is called.
 */
public class GetEmailPanel extends WizardPanel {

    public GetEmailPanel(PropertyList properties) {
        super(properties);
    }
}
