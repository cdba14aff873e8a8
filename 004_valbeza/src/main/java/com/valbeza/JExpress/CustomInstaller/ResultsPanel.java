/*
 * Final panel that runs the base class's entry work and then disables the panel registered under
 * the name FinalPanel. It uses the default Next icon, and its done view is a Summary of the
 * property list with the localized completion message and the ready-to-start text for JExpress.
 */
package com.valbeza.JExpress.CustomInstaller;

import com.valbeza.JExpress.Installer.FinalPanel;
import com.valbeza.util.PropertyList;

import javax.swing.JPanel;

/**
 * A FinalPanel that shows the installation summary and disables the panel named "FinalPanel".
 */
public class ResultsPanel extends FinalPanel {

    @Override
    public void enter() {
        super.enter();

        // This runs after super.enter, so the base panel setup happens before FinalPanel is
        // disabled.
        setEnabledNamedPanel("FinalPanel", false);
    }

    @Override
    public String getNextButtonIconName() {
        return getDefaultNextButtonIconName();
    }

    @Override
    public String getName() {
        return "ResultsPanel";
    }

    @Override
    public JPanel createDonePanel() {
        Summary summary = new Summary();
        summary.setProperties(getPropertyList());
        summary.setNoticesLabel(noticeLabel);
        String summaryText, startText;
        summaryText = getLocalizedString("InstallationComplete");
        startText = getLocalizedString("ReadyToStart", "JExpress");
        summary.setDoneMessage(summaryText);
        summary.setStartMessage(startText);
        return summary.getPanel();
    }

    public ResultsPanel(PropertyList properties) {
        super(properties);
    }
}
