package com.valbeza.JExpress.CustomInstaller;

import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

/**
 * A custom panel named by CustomTrialInstaller, the trial installer's step that bundles a JRE. Only its constructor is called.
 */
public class MakeJreBundle extends WizardPanel {

    public MakeJreBundle(PropertyList properties) {
        super(properties);
    }
}
