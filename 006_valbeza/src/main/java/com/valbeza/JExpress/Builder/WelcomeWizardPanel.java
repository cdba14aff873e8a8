/*
 * The first wizard page: it shows the supplied start panel and refuses to move on until an
 * application name has been entered.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class WelcomeWizardPanel extends WizardPanel implements JExpressConstants, InstallPropertyNames {
    
    Interaction interaction;
    
    public WelcomeWizardPanel(PropertyList settings, Interaction interaction, JPanel startPanel) {
        super(settings);
        this.interaction = interaction;
        
        setLayout(new BorderLayout());
        add(startPanel, BorderLayout.CENTER);
    }
    
    /**
     * A null or empty name shows a note and returns false. A non-empty name is copied into the
     * default application directory field only when that field has no content, so a directory the
     * user has already typed is kept.
     */
    public boolean isOk() {
        String appName = interaction.packageName.getText();
        boolean ok = (appName != null) && (appName.length() > 0);
        if (ok) {
        
            // copy the app name to the default application directory
            // only if the directory is currently empty
            if (!Interaction.stringHasContent(interaction.defaultApplicationDirectory)) {
                interaction.defaultApplicationDirectory.setText(appName);
            }
        }
        else {
            String message = "You must enter an application name.";
            note( new String[] { message } );
        }
        return ok;
    }

    /**
     * This page labels its cancel button Exit, with a matching icon.
     */
    public String getCancelButtonLabel() {
        return "Exit";
    }
    public String getCancelButtonIconName() {
        return "exit-valbeza.png";
    }
    
    public String getName() {
        return "Welcome";
    }
}
