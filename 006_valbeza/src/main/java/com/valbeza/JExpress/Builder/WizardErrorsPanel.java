/*
 * A wizard page that shows the build status together with help text. isEnabled follows the build's
 * error state, while Next is enabled only when there are no errors, so the two always hold
 * opposite values. Each time the page is entered, it redraws the status component held by
 * interaction.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.HelpPanel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.JPanel;

public class WizardErrorsPanel extends WizardPanel {
    
    private Interaction interaction;

    public WizardErrorsPanel(PropertyList settings, Interaction interaction, Panels panels) {
        super(settings);
        this.interaction = interaction;
        
        setLayout(new BorderLayout());
        add( createPanels(panels) );
    }

    /**
     * Redraws interaction.buildStatus on every entry to this page.
     */
    public synchronized void enter() {
        UiLayoutUtilities.redraw(interaction.buildStatus);
    }

    public boolean isEnabled() {
        return interaction.getBuild().gotErrors();
    }

    public boolean isNextButtonEnabled() {
        return !interaction.getBuild().gotErrors();
    }
    
    public String getName() {
        return "Test";
    }

    
    /**
     * Lays out a single horizontally filled row holding a new build status panel from panels, then
     * wraps it with the two help lines through addStandardBorder.
     */
    private JPanel createPanels(Panels panels) {

        HelpPanel helpPanel = new HelpPanel(interaction);
        
        String[] help = {
            "Below are warnings and errors from the build. Click the 'Learn more'",
            "link to see how to fix any errors or contact us if you can't." 
        };
        
        String contactMessage = "How can we help?  We'll respond fast via email.";
        
        
        GridBagConstraints c = GridBagControl.fillHorizontalConstraints();
        
        JPanel panel = new JPanel();
        GridBagControl gbag = new GridBagControl(panel);
            
        JPanel statusPanel = panels.createBuildStatusPanel();
        gbag.endRow(c, statusPanel);
        
        return panels.addStandardBorder(panel, help, helpPanel);
    }
}
