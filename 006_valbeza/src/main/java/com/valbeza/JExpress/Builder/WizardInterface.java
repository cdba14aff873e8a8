/*
 * Builds the JExpress wizard window on top of the Wizard base class. The constructor applies the
 * showIcons default and calls createPanel. createWizard sets the finish button label, creates
 * every page on the Swing thread and returns the wizard wrapped in a vertical box. Pages are added
 * in this order: welcome, install, layout, files, launchers, auto-update, run build, status,
 * errors and last. The status page is registered as a listener on the build, and both cancel and
 * finish end by exiting through interaction.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.SwingRunner;
import com.valbeza.ui.Wizard;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.Box;
import javax.swing.JPanel;

/**
 * Displays the JExpress wizard.
 */
public class WizardInterface extends Wizard implements JExpressConstants {
    
    private static final String AppearanceIconName = "appearance-jexpress.png";
    private static final String FilesIconName = "files-jexpress.png";
    private static final String BuildIconName = "build-jexpress.png";
    
    private static final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    
    private Interaction interaction;
    private Panels panels;


    WizardInterface(Interaction interaction, Panels panels) {
        this.interaction = interaction;
        this.panels = panels;
        
        // Icons are shown unless the defaults set showIcons to false.
        setShowIcons(this.interaction.defaults.getBooleanProperty("showIcons", true));
        super.createPanel();
    }
    
    /**
     * When the user declines the confirmation, nothing happens and the wizard stays open.
     * Otherwise the base class cancel runs before the application exits.
     */
    public void cancel() {
        
        boolean tryCancel = true;
        
        // only confirm when the cancel button still has its default label
        if (interaction.isWizardVersion() && getCancelButton().getText().equals(getDefaultCancelButtonLabel())) {
            tryCancel = Popup.ask("Are you sure you want to cancel?");
        }
        
        if (tryCancel) {
            super.cancel();
            interaction.exit();
        }
    }
    
    public void finish() {
        // The window is hidden before exit is called.
        interaction.setVisible(false);
        interaction.exit();
    }
    
    public JPanel createWizard() {
        JPanel intern = new JPanel();
        Box jexpress = Box.createVerticalBox();
        
        JPanel internalPanel = new JPanel();
        internalPanel.setLayout(new BorderLayout());
        
        setDefaultFinishedButtonLabel("Exit");
        setDefaultFinishedButtonIconName("exit-valbeza.png");
        
        createWizardPanels();
        
        internalPanel.add(this, BorderLayout.CENTER);
        
        jexpress.add(internalPanel);
        
        intern.setLayout(new BorderLayout());
        intern.add(jexpress, BorderLayout.CENTER);
        
        return intern;
    }

    /**
     * invokeAndWait runs the block on the Swing event thread and blocks the caller until it
     * finishes, so every page exists by the time createWizard adds this wizard to its panel.
     */
    private void createWizardPanels() {

        Runnable r = new Runnable() {
            public void run() {
                // One PropertyList instance is shared by every page.
                PropertyList settings = new PropertyList();
                
                addPanel(new WelcomeWizardPanel(settings, interaction, panels.createWelcomePanel()));
                addPanel(new InstallWizardPanel(settings, interaction, panels.createInstallPanel()));
                addPanel(new LayoutWizardPanel(settings, interaction, panels.createLayoutPanel()));
                addPanel(new FilesWizardPanel(settings, interaction, panels.createFilesPanel()));
                addPanel(new LaunchersWizardPanel(settings, interaction, panels.createLaunchersPanel()));
                addPanel(new AutoUpdateWizardPanel(settings, interaction, panels.createAutoupdatePanel()));
                addPanel(new RunBuildWizardPanel(settings, interaction, panels.createBuildPanel()));
                
                WizardStatusPanel statusPanel = new WizardStatusPanel(settings, interaction, panels, panels.createWizardStatusPanel());
                addPanel(statusPanel);
                addPanel(new WizardErrorsPanel(settings, interaction, panels));
                addPanel(new LastWizardPanel(settings, interaction, panels));
                
                Interaction.log("added all panels");
                
                // create the remaining panels that aren't wizard pages
                panels.createOrganizePanel();
                panels.createUploadPanel();
                panels.createLicensePanel();
                panels.createCustomPanel();
                panels.createJvmPanel();
                
                // Registering the status panel lets the build's messages, including "done", reach
                // it so it can advance on its own.
                interaction.getBuild().addListener(statusPanel);
            }
        };
        SwingRunner.invokeAndWait(r);
    }
    
}
