package com.valbeza.JExpress.CustomInstaller;

import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

/**
 * A custom panel named by CustomTrialInstaller, the trial installer's panel of marketing notes. Only its constructor is called.
 */
public class MarketingPopupsPanel extends WizardPanel {

    public MarketingPopupsPanel(PropertyList properties) {
        super(properties);
    }
}
