/*
 * A wizard page that runs the build while it is shown and moves forward by itself when the build
 * reports "done". Previous and Next stay disabled the whole time, and only Cancel is available. If
 * the build already has errors on entry, the page clears the message display and steps back to the
 * previous page instead of building again.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.ui.WizardPanel;
import com.valbeza.util.MessageListener;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class WizardStatusPanel extends WizardPanel implements Runnable, MessageListener {
    
    Interaction interaction;
    Panels panels;
    JPanel statusPanel;
    
    public WizardStatusPanel(PropertyList settings, Interaction interaction, Panels panels, JPanel statusPanel) {
        super(settings);
        this.interaction = interaction;
        this.panels = panels;
        this.statusPanel = statusPanel;
        
        setLayout(new BorderLayout());
        add(statusPanel);
    }

    /**
     * Without errors, each entry starts a new thread that runs build, which keeps the Swing thread
     * free while the build runs.
     */
    public synchronized void enter() {
        
        if (interaction.getBuild().gotErrors()) {
            // go back even if there's an exit button 
            interaction.messageDisplay.clear();
            showPreviousPanel();
        }
        else {
            new Thread(this).start();
        }
    }

    public void run() {
        interaction.getBuild().build();
    }
    
    public boolean isPreviousButtonEnabled() {
        // don't want the user to go back and start during a build
        return false;
    }
    
    public boolean isNextButtonEnabled() {
        // don't want the user to go forward until all done and we'll auto advance
        return false;
    }
    
    public boolean isCancelButtonEnabled() {
        return true;
    }
   
    /**
     * Only a String "done" (case ignored) sent by the build object triggers the advance; every
     * message, that one included, is still passed on to the WizardPanel handler.
     */
    public void gotMessage(Object source, Object data) {
        if (source == interaction.getBuild()) {
            if (data instanceof String) {
                if ( ((String)data).equalsIgnoreCase("done")) {
                    Interaction.log("builder's done");
                    super.showNextPanel();
                }
            }
        }
        super.gotMessage(source, data);
    }

    public String getName() {
        return "Wizard Status";
    }
    
}
