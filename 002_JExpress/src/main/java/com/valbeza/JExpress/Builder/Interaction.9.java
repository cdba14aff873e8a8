package com.valbeza.JExpress.Builder;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.lang.FieldAccess;
import com.valbeza.ui.FilesList;
import com.valbeza.ui.HelpProvider;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.TextDisplayable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JRadioButton;

/**
 * Main builder window; the inner classes route its control events to handler methods by comparing
 * the event source with each field.
 */
public class Interaction extends JFrame
        implements TextDisplayable, HelpProvider, FieldAccess, HelpUrls, JExpressConstants, InstallPropertyNames, UpdatePropertyNames {

    protected JRadioButton welcomePanelButton;
    protected JRadioButton installPanelButton;
    protected JRadioButton layoutPanelButton;
    protected JRadioButton filesPanelButton;
    protected JRadioButton organizePanelButton;
    protected JRadioButton menusPanelButton;
    protected JRadioButton updatesPanelButton;
    protected JRadioButton customPanelButton;
    protected JRadioButton jvmPanelButton;
    protected JRadioButton uploadPanelButton;
    protected JRadioButton licensePanelButton;
    protected JRadioButton buildPanelButton;
    protected JRadioButton statusPanelButton;
    protected JRadioButton installerProject;
    protected JRadioButton subprojectOnly;
    protected JRadioButton jarFileOnly;
    protected JButton browseBuildDirectoryButton;
    protected JCheckBox clearLocalBuildDirectory;
    protected JButton resetPackagesToSkipButton;
    protected JButton browseBasePathButton;
    protected JButton configureFindClassesButton;
    protected JCheckBox findClassesAutomatically;
    protected JButton deleteMenuItemButton;
    protected JButton editMenuItemButton;
    protected JButton addMenuItemButton;
    protected JButton browseMinimizedImageButton;
    protected JButton browseInstallImageButton;
    protected JButton changeColorsButton;
    protected JButton browseLicenseButton;
    protected JButton browseReadmeButton;
    protected JRadioButton setUserClasspathAutomatically;
    protected JRadioButton setUserClasspathManually;
    protected JButton platformsParentDirLoadButton;
    protected JButton installJvmParametersResetButton;
    protected JButton installUserClasspathResetButton;
    protected JButton advancedDefaultDirButton;
    protected JCheckBox promptForInstallDir;
    protected JRadioButton wizardInstaller;
    protected JRadioButton clickFreeInstaller;
    protected JRadioButton silentInstaller;
    protected JButton customBeforeInstallButton;
    protected JButton customAfterLicenseButton;
    protected JButton customAfterReadMeButton;
    protected JButton customAfterInstallButton;
    protected JButton customAfterWelcomeButton;
    protected JButton customAfterMultipleInstallsButton;
    protected JButton customAfterDirectoryButton;
    protected JButton customAfterFilesInstalledButton;
    protected JButton customAfterMenusButton;
    protected JButton browseCustomInstallDirButton;
    protected JButton customBeforeUpdateButton;
    protected JButton customAfterGetFileListButton;
    protected JButton customAfterFilesComparedButton;
    protected JButton customAfterFilesDownloadedButton;
    protected JButton customAfterUpdateButton;
    protected JButton browseCustomUpdateDirButton;
    protected JRadioButton autoupdateNever;
    protected JRadioButton autoupdateEveryStartup;
    protected JRadioButton autoupdateOnDemand;
    protected JButton customUninstallerClassButton;
    protected JRadioButton wizardUninstaller;
    protected JRadioButton clickFreeUninstaller;
    protected JRadioButton silentUninstaller;
    protected JButton browseCustomUninstallDirButton;
    protected JButton buildButton;
    protected JButton buildNextButton;
    protected JButton testButton;
    protected JCheckBox buildCrossPlatformJar;
    protected JCheckBox buildWebStartJar;
    protected JCheckBox buildUpload;
    protected JButton viewFilesLayoutButton;
    protected JCheckBox checkLicenseDuringInstall;
    protected JCheckBox checkLicenseDuringUpdate;
    protected JCheckBox checkLicenseFromYourApp;
    protected JButton advLicenseRightsButton;
    protected JRadioButton singleFileGroup;
    protected JRadioButton multipleFileGroups;
    protected JRadioButton multipleComponents;
    protected JRadioButton multipleAppDirectories;
    protected JRadioButton singleInstallType;
    protected JRadioButton multipleInstallTypes;
    protected FilesList filesList;
    protected JButton signInstallersButton;

    private boolean checkingForUpdates = false;

    /**
     * Treats the frame's close button like an exit command.
     */
    private class InteractionWindow extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            // Only a close on this frame exits; close events from other windows are ignored.
            if (e.getSource() == Interaction.this) {
                log("close button clicked");
                exit();
            }
        }
    }

    /**
     * Sorts item events by source: panel switches, project type, auto-update mode, class finding,
     * user classpath mode, file organization and install type choices.
     */
    private class ItemListener implements java.awt.event.ItemListener {

        @Override
        public void itemStateChanged(ItemEvent evt) {
            Object source = evt.getSource();

            // Swing sends an item event both when a radio button is selected and when it is
            // deselected, so on a switch panelChanged runs once for the button losing selection
            // and once for the one gaining it. A new panel button must be added to this list or
            // selecting it does nothing here.
            if (source == welcomePanelButton || source == installPanelButton || source == layoutPanelButton ||
                    source == filesPanelButton || source == organizePanelButton || source == menusPanelButton ||
                    source == updatesPanelButton || source == customPanelButton || source == jvmPanelButton ||
                    source == uploadPanelButton || source == licensePanelButton || source == buildPanelButton ||
                    source == statusPanelButton) {
                panelChanged((JRadioButton)source);
            } else if (source == installerProject || source == subprojectOnly || source == jarFileOnly) {
                    // Gets no event, so it runs twice on each switch of project type, once per
                    // deselect and once per select, and must read the buttons' current state
                    // itself.
                    projectTypeChanged();
            } else if (source == autoupdateNever) {
                // Deselecting "never" also lands here, so moving from "never" to another option
                // calls this with false and with true in turn.
                setAutoUpdateOptions(false);
            } else if (source == autoupdateEveryStartup || source == autoupdateOnDemand) {
                setAutoUpdateOptions(true);
            } else if (source == findClassesAutomatically) {
                findClassesAutomaticallyChanged();
            } else if (source == setUserClasspathAutomatically) {
                // The event is passed on so the handler can tell selection from deselection; both
                // states arrive here.
                setUserClasspathAutomaticallyChanged(evt);
            } else if (source == setUserClasspathManually) {
                setUserClasspathManuallyChanged(evt);
            } else if (source == singleFileGroup || source == multipleFileGroups || source == multipleComponents || source == multipleAppDirectories) {
                setOrganizationChanged();
            } else if (source == singleInstallType || source == multipleInstallTypes) {
                setInstallTypeChoicesChanged();
            }
        }
    }

    // Checks the update status in the background; checkingForUpdates is set while the check runs.
    private class CheckForUpdates extends Thread {

        @Override
        public synchronized void run() {
            // Set only on this thread and only around checkUpdateStatus.
            checkingForUpdates = true;
            checkUpdateStatus();
            checkingForUpdates = false;
        }
    }

    /**
     * Listens to the advanced window and mirrors its "active" state onto the main panels; any
     * other property is only logged.
     */
    private class AdvancedPropertyChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            String propertyName = evt.getPropertyName();
            if ("active".equals(propertyName)) {
                // The new value must be a non-null Boolean; a null would fail on unboxing.
                boolean isActive = (Boolean)evt.getNewValue();
                // Panels stay disabled while the advanced window is active and come back when it
                // goes inactive.
                setEnabledPanels(!isActive);
            } else {
                log("Unexpected property change event property: " + propertyName);
            }
        }
    }

    /**
     * One listener shared by all buttons and check boxes; sources are compared by identity, so
     * each control must be the same object as its field.
     */
    private class InteractionAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();

            // Both build buttons start the same build.
            if (source == buildButton || source == buildNextButton) {
                buildButtonClicked();
            } else if (source == testButton) {
                testInstaller();
            } else if (source == deleteMenuItemButton) {
                deleteSelectedMenuItems();
            } else if (source == editMenuItemButton) {
                editSelectedMenuItem();
            } else if (source == addMenuItemButton) {
                // Dialogs that need setup and cleanup around them go through a Swinger rather than
                // being opened directly.
                new AddMenuSwinger().execute();
            } else if (source == installJvmParametersResetButton) {
                installJvmParametersResetButtonClicked();
            } else if (source == resetPackagesToSkipButton) {
                resetPackagesToSkip();
            } else if (source == platformsParentDirLoadButton) {
                platformsParentDirLoadButtonClicked();
            } else if (source == installUserClasspathResetButton) {
                installUserClasspathResetButtonClicked();
            } else if (source == browseBuildDirectoryButton) {
                browseBuildDirectoryButtonClicked();
            } else if (source == browseInstallImageButton) {
                browseInstallImageButtonClicked();
            } else if (source == browseMinimizedImageButton) {
                browseMinimizedImageButtonClicked();
            } else if (source == browseBasePathButton) {
                browseBasePathButtonClicked();
            } else if (source == configureFindClassesButton) {
                configureFindClassesButtonClicked();
            } else if (source == changeColorsButton) {
                new ColorsSwinger().execute();
            } else if (source == browseLicenseButton) {
                browseLicenseButtonClicked();
            } else if (source == browseReadmeButton) {
                browseReadmeButtonClicked();
            } else if (source == customBeforeInstallButton) {
                    // The button's current label is passed along, so whatever text the button
                    // shows is what the handler receives.
                    customBeforeInstallButtonClicked(customBeforeInstallButton.getText());
            } else if (source == customAfterLicenseButton) {
                customAfterLicenseButtonClicked(customAfterLicenseButton.getText());
            } else if (source == customAfterReadMeButton) {
                    customAfterReadMeButtonClicked(customAfterReadMeButton.getText());
            } else if (source == customAfterInstallButton) {
                    customAfterInstallButtonClicked(customAfterInstallButton.getText());
            } else if (source == customAfterWelcomeButton) {
                    customAfterWelcomeButtonClicked(customAfterWelcomeButton.getText());
            } else if (source == customAfterMultipleInstallsButton) {
                    customAfterMultipleInstallsButtonClicked(customAfterMultipleInstallsButton.getText());
            } else if (source == customAfterDirectoryButton) {
                customAfterDirectoryButtonClicked(customAfterDirectoryButton.getText());
            } else if (source == customAfterFilesInstalledButton) {
                customAfterFilesInstalledButtonClicked(customAfterFilesInstalledButton.getText());
            } else if (source == customAfterMenusButton) {
                customAfterMenusButtonClicked(customAfterMenusButton.getText());
            } else if (source == customBeforeUpdateButton) {
                customBeforeUpdateButtonClicked(customBeforeUpdateButton.getText());
            } else if (source == customAfterGetFileListButton) {
                customAfterGetFileListButtonClicked(customAfterGetFileListButton.getText());
            } else if (source == customAfterFilesComparedButton) {
                customAfterFilesComparedButtonClicked(customAfterFilesComparedButton.getText());
            } else if (source == customAfterFilesDownloadedButton) {
                customAfterFilesDownloadedButtonClicked(customAfterFilesDownloadedButton.getText());
            } else if (source == customAfterUpdateButton) {
                    customAfterUpdateButtonClicked(customAfterUpdateButton.getText());
            } else if (source == customUninstallerClassButton) {
                    customUninstallerClassButtonClicked(customUninstallerClassButton.getText());
            } else if (source == browseCustomInstallDirButton) {
                browseCustomInstallDirButtonClicked();
            } else if (source == browseCustomUpdateDirButton) {
                browseCustomUpdateDirButtonClicked();
            } else if (source == browseCustomUninstallDirButton) {
                browseCustomUninstallDirButtonClicked();
            } else if (source == clearLocalBuildDirectory) {
                // A check box fires an action event on every click, checking or unchecking, so the
                // handler must read the box's state rather than assume it was just checked.
                eraseBuildDirectoryButtonClicked();
            } else if (source == buildCrossPlatformJar) {
                buildCrossPlatformJarButtonClicked();
            } else if (source == buildWebStartJar) {
                buildWebStartJarButtonClicked();
            } else if (source == buildUpload) {
                buildUploadButtonClicked();
            } else if (source == autoupdateEveryStartup) {
                updateEveryTimeButtonClicked();
            } else if (source == autoupdateOnDemand) {
                updateOnDemandButtonClicked();
            } else if (source == checkLicenseDuringInstall) {
                checkLicenseDuringInstallButtonClicked();
            } else if (source == checkLicenseDuringUpdate) {
                checkLicenseDuringUpdateButtonClicked();
            } else if (source == checkLicenseFromYourApp) {
                checkLicenseFromYourAppButtonClicked();
            } else if (source == promptForInstallDir) {
                promptForInstallDirButtonClicked();
            } else if (source == silentInstaller) {
                silentInstallerButtonClicked();
            } else if (source == clickFreeInstaller) {
                    clickFreeInstallerButtonClicked();
            } else if (source == wizardInstaller) {
                    wizardInstallerButtonClicked();
            } else if (source == silentUninstaller) {
                silentUninstallerButtonClicked();
            } else if (source == clickFreeUninstaller) {
                clickFreeUninstallerButtonClicked();
            } else if (source == wizardUninstaller) {
                wizardUninstallerButtonClicked();
            } else if (source == advLicenseRightsButton) {
                new AdvLicenseRightsSwinger().execute();
            } else if (source == viewFilesLayoutButton) {
                // filesList must be set before this button can be clicked.
                filesList.viewTreeLayout();
            } else if (source == advancedDefaultDirButton) {
                new AdvDefaultDirSwinger().execute();
            } else if (source == signInstallersButton) {
                new SignInstallerSwinger().execute();
            }
        }
    }

    /**
     * Lets a double click in the menu list edit the selected item.
     */
    private class EditMenuMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Exactly two clicks opens the editor; a single click only selects, and a third click
            // of the same burst does not open it again.
            if (e.getClickCount() == 2) {
                editSelectedMenuItem();
            }
        }
    }

    /**
     * Only focus gain matters; losing focus needs no action.
     */
    private class Focus implements FocusListener {

        @Override
        public void focusGained(FocusEvent e) {
            // Focus events from child components are ignored; only the frame gaining focus
            // triggers gotFocus.
            if (e.getSource() == Interaction.this) {
                gotFocus();
            }
        }

        @Override
        public void focusLost(FocusEvent e) {
        }
    }

    /**
     * Opens the advanced default directories dialog with the main panels disabled while it is
     * shown.
     */
    private class AdvDefaultDirSwinger extends Swinger {
        private AdvancedDefaultDirs dialog = null;
        
        @Override
        public void swingBefore() {
            // Turn off the other panels while this one is open.
            setEnabledPanels(false);
            // This frame is passed twice, once as the owner window and once as a second argument
            // to the dialog.
            dialog = new AdvancedDefaultDirs(Interaction.this, Interaction.this);
            dialog.setVisible(true);
        }

        @Override
        public void swingAfter() {
            // Pairs with the setEnabledPanels(false) in swingBefore so the panels are usable
            // again.
            setEnabledPanels(true);
        }
    }

    /**
     * Opens the installer signing commands dialog with the main panels disabled while it is shown.
     */
    private class SignInstallerSwinger extends Swinger {
        private SignInstallerCommands dialog = null;
        
        @Override
        public void swingBefore() {
            // Turn off the other panels while this one is open.
            setEnabledPanels(false);
            // This frame is passed twice, once as the owner window and once as a second argument
            // to the dialog.
            dialog = new SignInstallerCommands(Interaction.this, Interaction.this);
            dialog.setVisible(true);
        }

        @Override
        public void swingAfter() {
            // Pairs with the setEnabledPanels(false) in swingBefore so the panels are usable
            // again.
            setEnabledPanels(true);
        }
    }
}
