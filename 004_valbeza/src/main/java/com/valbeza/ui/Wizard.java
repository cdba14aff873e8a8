package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.runtime.ThreadManager;
import com.valbeza.util.MessageDelegate;
import com.valbeza.util.MessageListener;
import com.valbeza.util.MessageSender;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * This class allows you to build a wizard that is easy to update and maintain.
 * A GUI wizard is a panel with three buttons across the bottom: back, next,
 * and cancel.
 * 
 * To use this, you must create one wizard class, plus one additional subclass
 * of WizardPanel for each step in the process.
 */
public class Wizard extends JPanel implements ActionListener, MessageSender {

    private static Log log = new Log("wizard");

    /**
     * Index into panels of the panel being shown, or being switched to. It starts at 0.
     */
    protected int panelIndex;
    /**
     * The panelIndex in effect before the last setPanel. It starts at 0 and is never negative.
     */
    protected int mostRecentPanelIndex;

    /**
     * Panels in the order they were added, which is the order they are shown. Each one is also a
     * card in cardPanel, keyed by its name.
     */
    private List panels;

    // which panel is currently active
    private WizardPanel panel;

    private boolean cancelled;
    private boolean aborted;

    // the main part of the UI is a card panel, which displays
    // the current panel
    private JPanel cardPanel;
    /**
     * Name of the card last shown. paintPanel skips showing the same card again.
     */
    private String lastCard;


    // the panel holding the previous, next and cancel buttons
    private JPanel buttons;
    private ButtonsIcons buttonsIcons;
    private JButton nextButton;
    private JButton previousButton;
    private JButton cancelButton;
    // When false, createPanel leaves the button bar out of the wizard.
    private boolean includeButtons;

    private Color backgroundColor;

    // default labels and icons

    private String cancelButtonLabel;
    private String previousButtonLabel;
    private String nextButtonLabel;
    private String finishedButtonLabel;

    private String cancelButtonIconName;
    private String previousButtonIconName;
    private String nextButtonIconName;
    private String finishedButtonIconName;
    private String installButtonIconName;

    /**
     * Name of the panel entered and not yet left; the empty string means none. It is written only
     * by the enter and leave runnables.
     */
    private String activePanel;

    /**
     * Sends each panel's "enter" and "leave" messages to the listeners added with addListener.
     */
    private MessageDelegate messenger;

    /**
     * Default constructor initializes data members
     */
    public Wizard() {
        initialize();
    }


    /**
     * Responds to: previous button, next button, cancel button
     * and delegates to appropriate method to finish the action
     */
    public synchronized void actionPerformed(ActionEvent event) {
        // Each click rechecks the current panel's own flag, so a click is ignored whenever that
        // panel reports the button disabled. During a switch, panelIndex already names the target
        // panel.
        Object source = event.getSource();

        if (source == previousButton) {
            if (getCurrentPanel().isPreviousButtonEnabled()) {
                log.write("previous button clicked");
                showPrevious();
            } else {
                log.write("previous button clicked but ignored");
            }

        } else if (source == nextButton) {
            if (getCurrentPanel().isNextButtonEnabled()) {
                log.write("next button clicked");
                showNext();
            } else {
                log.write("next button clicked but ignored");
            }

        } else if (source == cancelButton) {
            if (getCurrentPanel().isCancelButtonEnabled()) {
                log.write("cancel button clicked");
                cancel();
            } else {
                log.write("cancel button clicked but ignored");
            }
        }
    }

    public List getPanels() {
        return panels;
    }

    /**
     * Enable or disable the named panel. Disabled panels are skipped
     * when moving through the wizard.
     */
    public synchronized void setEnabledNamedPanel(String name, boolean enabled) {
        // An unknown name is ignored. The current panel does not move, even if it is the one being
        // disabled.
        WizardPanel panel = getPanel(name);

        if (panel != null) {
            panel.setEnabled(enabled);
            log.write(name + " enabled: " + enabled);
        }
    }

    /**
     * Show or hide the icons on the wizard's buttons. Call before createPanel.
     */
    public void setShowIcons(boolean showIcons) {
        buttonsIcons.setShowIcons(showIcons);
    }

    /**
     * Include the Back/Next/Cancel button bar, or leave it out (for a wizard that runs without
     * clicks). Call before createPanel.
     */
    public void setIncludeButtons(boolean includeButtons) {
        this.includeButtons = includeButtons;
    }

    /**
     * Set the background color of the wizard UI
     */
    public synchronized void setBackgroundColor(Color color) {
        backgroundColor = color;

        if (cardPanel != null) {
            cardPanel.setBackground(backgroundColor);
        }

        if (buttons != null) {
            buttons.setBackground(backgroundColor);
        }

        // Only panels added so far are recolored; addPanel colors later ones.
        for (int i=0; i<this.panels.size(); i++) {
            UiLayoutUtilities.setBackgroundColor(getPanel(i), backgroundColor);
        }
    }

    /**
     * Default wizard label on final button (Next -> Finished, for example)
     */
    public void setDefaultFinishedButtonLabel(String str) {
        finishedButtonLabel = str;
    }

    /**
     * Default wizard icon name on final button
     */
    public void setDefaultFinishedButtonIconName(String str) {
        finishedButtonIconName = str;
    }

    /**
     * Default wizard icon name on intermediate install button
     */
    public void setDefaultInstallButtonIconName(String str) {
        installButtonIconName = str;
    }

    /**
     * Default wizard label on cancel button
     */
    public void setDefaultCancelButtonLabel(String str) {
        cancelButtonLabel = str;

        if (cancelButton != null) {
            cancelButton.setText(getDefaultCancelButtonLabel());
            checkButtonLabel(cancelButton, getDefaultCancelButtonLabel());
        }
    }

    /**
     * Default wizard icon name on cancel button
     */
    public void setDefaultCancelButtonIconName(String str) {
        // Icon name setters change no existing button. The new name is used the next time
        // updateButtons runs.
        cancelButtonIconName = str;
    }

    /**
     * Default wizard label on previous button
     */
    public synchronized void setDefaultPreviousButtonLabel(String str) {
        previousButtonLabel = str;

        if (previousButton != null) {
            previousButton.setText(getDefaultPreviousButtonLabel());
            checkButtonLabel(previousButton, getDefaultPreviousButtonLabel());
        }
    }

    /**
     * Default wizard icon name on previous button
     */
    public void setDefaultPreviousButtonIconName(String str) {
        previousButtonIconName = str;
    }

    /**
     * Default wizard label on next button
     */
    public synchronized void setDefaultNextButtonLabel(String str) {
        nextButtonLabel = str;

        if (nextButton != null) {
            nextButton.setText(getDefaultNextButtonLabel());
            checkButtonLabel(nextButton, getDefaultNextButtonLabel());
        }
    }

    /**
     * Default wizard icon name on next button
     */
    public void setDefaultNextButtonIconName(String str) {
        nextButtonIconName = str;
    }

    /**
     * Run panel-specific code to activate the panel. The panel's enter()
     * is run in the Swing event thread.
     */
    private final synchronized void enterPanel(WizardPanel p) {
        // wait until the previously active panel has been left
        if (activePanel.length() > 0 && !activePanel.equals(p.getName())) {
            log.write(activePanel + " is active. Waiting...");
            while (activePanel.length() > 0) {
                Thread.yield();
            }
        }

        synchronized (panels) {
            class PanelEnterer implements Runnable {
                WizardPanel panel;

                public void run() {
                    // Setting activePanel, calling enter() and notifying listeners happen as one
                    // step under the panels lock, so a leave runnable cannot interleave.
                    synchronized (panels) {
                        activePanel = panel.getName();
                        panel.enter();
                        messenger.sendMessage(panel, "enter");
                    }
                }

                PanelEnterer(WizardPanel p) {
                    panel = p;
                }
            }
            SwingUtilities.invokeLater(new PanelEnterer(p));
        }
    }

    /**
     * Run panel-specific code to deactivate the panel.
     * This does not make any assumptions about hiding the panel.
     */
    private final synchronized void leavePanel(WizardPanel p) {
        // Leaving never waits; a mismatch with activePanel is only logged.
        if (activePanel.length() > 0 && !activePanel.equals(p.getName())) {
            log.write("WARNING: leaving " + p.getName() + " while " + activePanel + " is active.");
        } else {
            log.write("leaving " + p.getName());
        }

        synchronized (panels) {
            class PanelLeaver implements Runnable {
                WizardPanel panel;
                public void run() {
                    synchronized(panels) {
                        panel.leave();
                        messenger.sendMessage(panel, "leave");
                        // activePanel is cleared only after leave() and the "leave" message. This
                        // releases a waiting enterPanel.
                        activePanel = "";
                    }
                }
                PanelLeaver(WizardPanel p) {
                    panel = p;
                }
            }
            SwingUtilities.invokeLater(new PanelLeaver(p));
        }
    }

    /**
     * Find the given panel
     */
    public synchronized WizardPanel getPanel(String name) {
        WizardPanel p = null;

        int i = getPanelIndex(name);

        if (i >= 0) {
            p = getPanel(i);
        }

        return p;
    }

    /**
     * Find the index of the given panel name
     */
    public synchronized int getPanelIndex(String name) {
        // Linear search. If names repeat, the first match wins; an unknown name gives -1.
        Object o = null;
        boolean found = false;
        int i = 0;

        // find the panel matching this name
        while ((i < panels.size()) && !found) {
            if (getPanel(i).getName().equals(name)) {
                found = true;
            } else {
                i++;
            }
        }

        // return the result
        if (!found) {
            i = -1;
        }

        return i;
    }

    /**
     * Get the currently visible panel
     */
    public synchronized WizardPanel getCurrentPanel() {
        // With no panels this throws, because the Vector has no index 0.
        return getPanel(this.panelIndex);
    }

    /**
     * Return true if the panel is the first enabled panel
     */
    public synchronized boolean isFirstPanel() {

        // after this loop, i is the nearest enabled earlier panel or -1
        int i = panelIndex-1;
        // The current panel's own enabled state does not count. For example, with panel 0 disabled
        // and the current index 1, i drops to -1, so this is the first panel.
        while ((i >= 0) && !isPanelIndexEnabled(i)) {
            i--;
        }

        boolean isFirst = false;

        if (i < 0) {
            isFirst = true;
        }

        log.write(new StringBuffer("is first active panel:").append(isFirst).toString());

        return isFirst;
    }

    /**
     * Return true if this is the last panel
     */
    public synchronized boolean isLastPanel() {

        // after this loop, i is the nearest enabled later panel or panels.size()
        int i = panelIndex+1;
        // For example, with 4 panels, the current index 2 and panel 3 disabled, i reaches 4, so
        // this is the last panel.
        while ((i < panels.size()) && !isPanelIndexEnabled(i)) {
            i++;
        }

        boolean isLast = false;

        if (i == panels.size()) {
            isLast = true;
        }

        log.write("is last active panel: " + isLast);

        return isLast;
    }

    /**
     * Returns true if Cancel was clicked
     */
    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Returns the most recently visible panel's name or the empty string
     * if it is not known.
     */
    public synchronized String getMostRecentPanelName() {
        String name = "";
        if (mostRecentPanelIndex >= 0) {
            WizardPanel p = getPanel(mostRecentPanelIndex);
            if (p != null) {
                name = p.getName();
            }
        }
        return name;
    }

    public int getMostRecentPanelIndex() {
        return mostRecentPanelIndex;
    }

    public int getPanelIndex() {
        return panelIndex;
    }

    public JButton getNextButton() {
        return nextButton;
    }

    public JButton getPreviousButton() {
        return previousButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public String getDefaultFinishedButtonLabel() {
        return finishedButtonLabel;
    }

    public String getDefaultFinishedButtonIconName() {
        return finishedButtonIconName;
    }

    public String getDefaultInstallButtonIconName() {
        return installButtonIconName;
    }

    public String getDefaultCancelButtonLabel() {
        return cancelButtonLabel;
    }

    public String getDefaultCancelButtonIconName() {
        return cancelButtonIconName;
    }

    public String getDefaultPreviousButtonLabel() {
        return previousButtonLabel;
    }

    public String getDefaultPreviousButtonIconName() {
        return previousButtonIconName;
    }

    public String getDefaultNextButtonLabel() {
        return nextButtonLabel;
    }

    public String getDefaultNextButtonIconName() {
        return nextButtonIconName;
    }

    /**
     * internal layout method: get the given panel directly
     */
    public synchronized WizardPanel getPanel(int i) {
        // An out-of-range index throws from the Vector.
        return (WizardPanel) panels.get(i);
    }

    /**
     * Return true if the wizard panel path currently contains the panel index.
     * If a panel isn't enabled in the current wizard panel path, it will be skipped
     * when wizard is run.
     */
    public boolean isPanelIndexEnabled(int i) {
        WizardPanel panel = getPanel(i);
        // This is the enabled flag of the component itself, as set by setEnabledNamedPanel.
        return panel.isEnabled();
    }

    /**
     * Returns a String that specifies where the buttons should be located.
     * To move the buttons, an overriding subclass can return
     * BorderLayout.WEST, EAST, NORTH, or SOUTH. To make the buttons
     * horizontal, return NORTH or SOUTH.
     */
    public String getButtonsPosition() {
        // Any value other than NORTH or SOUTH gives a vertical button box.
        return BorderLayout.SOUTH;
    }


    /**
     * Create the visible wizard: the card panel and the buttons.
     */
    public void createPanel() {

        // createPanel must run before addPanel. addPanel adds to cardPanel and sizes the buttons,
        // and both are null until this runs.
        Runnable maker = new Runnable() {
            public final void run() {
                EmptyBorder border = new EmptyBorder(12, 12, 12, 12);
                int buttonsBorder;
                Box buttonBox;

                setLayout(new BorderLayout());
                // Part #1 - the currently visible panel
                cardPanel = new JPanel();
                cardPanel.setLayout(new CardLayout());
                if (backgroundColor != null) {
                    cardPanel.setBackground(backgroundColor);
                }
                add(cardPanel, BorderLayout.CENTER);

                String buttonsPosition = getButtonsPosition();
                if (buttonsPosition.equals(BorderLayout.NORTH)
                    || buttonsPosition.equals(BorderLayout.SOUTH)) {
                    buttonBox = Box.createHorizontalBox();
                    // A horizontal strut of this width is placed above the button box, so the
                    // buttons panel is never narrower than it.
                    buttonsBorder = 350;
                } else {
                    buttonBox = Box.createVerticalBox();
                    buttonsBorder = 150;
                }

                // Glue goes before and after every button, so the buttons spread evenly along the
                // box.
                buttonBox.add(buttonGlue(buttonsPosition));
                // Part #2 - the previous, next, cancel buttons
                cancelButton = buttonsIcons.getIconTextButton(getDefaultCancelButtonLabel(), getDefaultCancelButtonIconName());
                // All buttons start disabled; updateButtons enables them for the first panel
                // shown.
                cancelButton.setEnabled(false);
                cancelButton.setHorizontalTextPosition(SwingConstants.RIGHT);
                buttonBox.add(cancelButton);
                buttonBox.add(buttonGlue(buttonsPosition));
                previousButton = buttonsIcons.getIconTextButton(getDefaultPreviousButtonLabel(), getDefaultPreviousButtonIconName());
                previousButton.setEnabled(false);
                previousButton.setHorizontalTextPosition(SwingConstants.RIGHT);
                buttonBox.add(previousButton);
                buttonBox.add(buttonGlue(buttonsPosition));
                String buttonLabel = "";

                // size the next button for the longer of its two labels
                if (getDefaultFinishedButtonLabel().length() > getDefaultNextButtonLabel().length()) {
                    buttonLabel = getDefaultFinishedButtonLabel();
                } else {
                    buttonLabel = getDefaultNextButtonLabel();
                }

                log.write("initial next button label: " + buttonLabel);
                nextButton = buttonsIcons.getIconTextButton(buttonLabel, getDefaultNextButtonIconName());
                nextButton.setEnabled(false);
                // The next button puts its text before the icon; the other two put it to the
                // right.
                nextButton.setHorizontalTextPosition(SwingConstants.LEADING);
                buttonBox.add(nextButton);
                buttonBox.add(buttonGlue(buttonsPosition));
                buttons = new JPanel();
                buttons.setLayout(new BorderLayout());
                buttons.setBorder(border);
                if (backgroundColor != null) {
                    buttons.setBackground(backgroundColor);
                }
                buttons.add(buttonBox, BorderLayout.CENTER);
                buttons.add(Box.createHorizontalStrut(buttonsBorder), BorderLayout.NORTH);
                if (includeButtons) {
                    add(buttons, buttonsPosition);
                }

                // add action listeners
                addActionListeners();
            }
        };

        SwingRunner.invokeAndWait(maker);
    }

    /*
     * Return the correct glue component
     */
    public Component buttonGlue(String buttonsPosition) {
        Component glue;
        if (buttonsPosition.equals(BorderLayout.NORTH)
            || buttonsPosition.equals(BorderLayout.SOUTH)) {
            glue = Box.createHorizontalGlue();
        } else {
            glue = Box.createVerticalGlue();
        }
        return glue;
    }

    /**
     * Add a panel to the wizard. The panels will be shown
     * in sequential order
     */
    public synchronized void addPanel(WizardPanel p) {
        // The panel is tied to this wizard and colored before it becomes a card.
        p.setWizard(this);
        // this panel may have the wrong background, so set it correctly here
        if (backgroundColor != null) {
            p.setBackground(backgroundColor);
        }

        // add panel to card panel
        cardPanel.add(p, p.getName());

        // in case we need to resize the default buttons
        checkButtonSizes(p);

        // The panel is appended last, so its index is size-1 when logged.
        panels.add(p);

        log.write("added " + p.getName() + " as index: " + String.valueOf(panels.size()-1));
    }

    /**
     * Starts the wizard
     * Precondition: panels have been added
     */
    public void startWizard() {
        logPanelNames();
        // Shows the panel at panelIndex, which is 0 unless changed. If that panel is disabled,
        // nothing is shown.
        showPanel(panelIndex);
    }

    /**
     * Walk the panels; nothing is logged.
     */
    protected void logPanelNames() {
        ListIterator iter = panels.listIterator();
        while (iter.hasNext())  {
            WizardPanel p = (WizardPanel) iter.next();
        }
    }

    /**
     * Restore the default options for a given panel
     * and remove any errors.
     */
    public synchronized boolean resetPanel (String panelName) {
        boolean found = false;
        WizardPanel p = getPanel(panelName);
        if (p != null) {
            p.reset ();
            found = true;
        }
        return found;
    }

    /**
     * Display the panel with the given name.
     */
    public synchronized void showPanel(String name) {
        int i = getPanelIndex(name);
        if (i >= 0) {
            showPanel(i);
        }
    }

    /**
     * Display the panel denoted by the given index, if it is in range and enabled.
     */
    public synchronized void showPanel(int i) {

        // An out-of-range or disabled index is only logged, and the current panel stays.
        if ((i >= 0) && (i < panels.size())) {

            if (isPanelIndexEnabled(i)) {
                log.write("starting to show " + getPanelID(i));

                // this handles the hiding, updating, and showing
                setPanel(i, panelIndex);
            } else {
                log.write("unable to show disabled panel " + i);
            }
        } else {
            log.write("unable to show out of range panel " + i);
        }
    }

    /**
     * Display the previous enabled panel
     */
    public synchronized void showPrevious() {
        // after this loop, i is the nearest enabled earlier panel or -1
        int i = panelIndex-1;
        while ((i >= 0) && !isPanelIndexEnabled(i)) {
            i--;
        }

        // With no earlier enabled panel, the wizard stays where it is.
        if (i >= 0) {
            showPanel(i);
        }
    }

    /** Runs code to go to next panel
      * Postcondition: The next panel displayed if not the last one.
      */
    public synchronized void showNext() {
        WizardPanel currentPanel = getCurrentPanel();

        // A panel that is not ok blocks moving forward, including finishing.
        if (currentPanel.isOk()) {
            // after this loop, i is the nearest enabled later panel or panels.size()
            int i = panelIndex+1;
            while ((i < panels.size()) && !isPanelIndexEnabled(i)) {
                i++;
            }

            // With no later enabled panel, Next finishes the wizard instead of moving.
            if (i < panels.size()) {
                log.write("showNext (): about to show next panel");
                showPanel(i);
            } else {
                log.write("showNext (): finish");
                runFinish();
            }
        }
    }

    /**
     * Default: disable the cancel, previous, and next buttons
     * and notify all panels.
     */
    public void cancel() {
        // The flag is set before the panels are told. Cancelling does not move panels or call
        // finish(); the buttons stay disabled.
        this.cancelled = true;

        // make sure the buttons are not selectable
        cancelButton.setEnabled(false);
        previousButton.setEnabled(false);
        nextButton.setEnabled(false);

        // Every panel is told, including disabled ones and panels never shown.
        for (int i=0; i<panels.size(); i++) {
            WizardPanel panel = getPanel(i);
            panel.userCanceled();
        }
    }

    /**
     * Abort the wizard
     */
    public void abort() {
        // Unlike cancel(), this leaves the button states unchanged.
        this.aborted = true;
        this.cancelled = true;

        for (int i=0; i<panels.size(); i++) {
            WizardPanel panel = getPanel(i);
            panel.userCanceled();
        }
    }

    /**
     * Run after the last panel is completed; subclasses may override.
     */
    public void finish() {

    }


    /**
     * Add a listener that receives the wizard's messages.
     */
    public void addListener(MessageListener callback) {
        log.write("added listener for " + callback.getClass().getName());
        messenger.addListener(callback);
    }


    /**
     * Update the button UI. Runs in Swing thread.
     */
    public void updateButtons() {
        // This reads the panel field, which the activation runnable in setPanel sets to the new
        // panel just before calling here.
        Runnable doit = new Runnable() {
            public final void run() {

                // set all labels and icons

                String label = panel.getPreviousButtonLabel();
                // A null label or icon name from the panel means the wizard default is used.
                if (label == null) {
                    label = getDefaultPreviousButtonLabel();
                }
                previousButton.setText(label);
                log.write("previousButton: " + previousButton.getText());

                String iconName = panel.getPreviousButtonIconName();
                if (iconName == null) {
                    iconName = getDefaultPreviousButtonIconName();
                }
                previousButton.setIcon(buttonsIcons.getIcon(iconName));
                log.write("previousIcon: " + iconName);

                label = panel.getNextButtonLabel();
                if (label == null) {
                    label = getDefaultNextButtonLabel();
                }
                nextButton.setText(label);
                log.write("nextButton: " + nextButton.getText());

                iconName = panel.getNextButtonIconName();
                if (iconName == null) {
                    iconName = getDefaultNextButtonIconName();
                }
                nextButton.setIcon(buttonsIcons.getIcon(iconName));
                log.write("nextIcon: " + iconName);

                label = panel.getCancelButtonLabel();
                if (label == null) {
                    label = getDefaultCancelButtonLabel();
                }
                cancelButton.setText(label);
                log.write("cancelButton: " + cancelButton.getText());

                iconName = panel.getCancelButtonIconName();
                if (iconName == null) {
                    iconName = getDefaultCancelButtonIconName();
                }
                cancelButton.setIcon(buttonsIcons.getIcon(iconName));
                log.write("cancelIcon: " + iconName);

                // set enable state

                if (isFirstPanel()) {
                    if (isLastPanel()) {
                        nextButton.setText(getDefaultFinishedButtonLabel());
                        nextButton.setIcon(buttonsIcons.getIcon(getDefaultFinishedButtonIconName()));
                    }
                    nextButton.setEnabled(panel.isNextButtonEnabled());
                    previousButton.setEnabled(false);
                    cancelButton.setEnabled(panel.isCancelButtonEnabled());
                } else if (isLastPanel()) {
                    // On the last panel, the finished label and icon replace whatever the panel
                    // asked for.
                    nextButton.setText(getDefaultFinishedButtonLabel());
                    nextButton.setIcon(buttonsIcons.getIcon(getDefaultFinishedButtonIconName()));
                    nextButton.setEnabled(panel.isNextButtonEnabled());
                    previousButton.setEnabled(panel.isPreviousButtonEnabled());
                    cancelButton.setEnabled(panel.isCancelButtonEnabled());
                } else {
                    nextButton.setEnabled(panel.isNextButtonEnabled());
                    previousButton.setEnabled(panel.isPreviousButtonEnabled());
                    cancelButton.setEnabled(panel.isCancelButtonEnabled());
                }

                // start of widget state logging
                log.write("cancel button "
                          + (panel.isCancelButtonEnabled() ? "" : "not ")
                          + "enabled");
                log.write("previous button "
                          + (panel.isPreviousButtonEnabled() ? "" : "not ")
                          + "enabled");
                log.write("next button "
                          + (panel.isNextButtonEnabled() ? "" : "not ")
                          + "enabled");
                // end of widget state logging

                // update default button, after the enable states are set
                JButton defaultButton = panel.wizardGetDefaultButton();
                // Precedence is the panel's own choice, then next, then previous. Cancel is never
                // made the default. If none applies, the earlier default button stays.
                if (defaultButton != null) {
                    setDefaultButton(defaultButton);
                } else if (nextButton.isEnabled()) {
                    setDefaultButton(nextButton);
                } else if (previousButton.isEnabled()) {
                    setDefaultButton(previousButton);
                }
            }
        };
        SwingUtilities.invokeLater(doit);
    }

    /**
     * Display the given panel
     */
    protected void paintPanel(String name) {
        // Showing the same card twice is skipped; paintNow then forces an immediate repaint.
        synchronized (lastCard) {
            if (!name.equals(lastCard)) {
                CardLayout cards = ((CardLayout) cardPanel.getLayout());
                cards.show(cardPanel, name);
                // force a repaint
                UiLayoutUtilities.paintNow(cardPanel);
                lastCard = name;
            }
        }
    }

    /**
     * Adds the actionListeners to the buttons.
     * Precondition: buttons have been instantiated
     */
    private final void addActionListeners() {
        previousButton.addActionListener(this);
        nextButton.addActionListener(this);
        cancelButton.addActionListener(this);
    }

    /*
      Set panel to given index
      Precondition: isValidIndex(index)
      Postcondition: sets panel, but another
      panel cannot be activated until the given panel is fully activated.
    */
    private final synchronized void setPanel(int i, int old) {

        // Asking for the current index is ignored, except for index 0. That exception lets
        // startWizard show panel 0 while panelIndex is already 0.
        if ((i == panelIndex) && (i != 0)) {
            log.write(new StringBuffer()
                .append("tried to set panel to current panel ")
                .append(getPanelID(panelIndex))
                .toString());
        } else {
            log.write(new StringBuffer()
                .append("setting panel to ")
                .append(getPanelID(i))
                .toString());

            // no panel to leave when the first panel is shown initially
            if (i != 0 || old != 0)
            {
               leavePanel(getCurrentPanel());
            }
            this.mostRecentPanelIndex = old;
            // panelIndex changes at once, but the card, buttons and enter() follow later on the
            // Swing thread. The activation reads panelIndex when it runs, not when it is queued.
            panelIndex = i;

            // show the panel, update the buttons, then activate the panel
            Runnable activation = new Runnable() {
                public final void run() {
                    log.write("switching to panel " + panelIndex);
                    panel = getPanel(panelIndex);
                    log.write("new panel is " + panel.getName());
                    paintPanel(panel.getName());
                    updateButtons(); // updateButtons() sets the default button
                    log.write("finished showing (but not activating) panel "
                              + getPanelID(panelIndex));

                    // Entering comes last, so the panel is already visible and its buttons are set
                    // when enter() runs.
                    enterPanel(panel);
                }
            };
            SwingRunner.invokeLater(activation);
        }
    }

    private final synchronized String getPanelID( int index )
    {
        WizardPanel panel = getPanel(index);
        return new StringBuffer()
                .append(panel.getName())
                .append(" (panel ")
                .append(index)
                .append(')')
                .toString();
    }


    /**
     * Make the button the default button for the root pane and give it the focus.
     */
    private final void setDefaultButton(JButton defaultButton) {
        getRootPane().setDefaultButton(defaultButton);
        defaultButton.requestFocusInWindow();
        // Button labels only ever grow here. A null label is ignored, and length is counted in
        // characters, not pixels. For example, text "Back" (4) with label "Previous" (8) becomes
        // "Previous".
        log.write("default button " + defaultButton.getLabel());
    }


    private final void loadResources(WizardPanel panel) {
        buttonsIcons.getIcon(panel.getPreviousButtonIconName());
        buttonsIcons.getIcon(panel.getNextButtonIconName());
        buttonsIcons.getIcon(panel.getCancelButtonIconName());
        buttonsIcons.getIcon(panel.getDefaultPreviousButtonIconName());
        buttonsIcons.getIcon(panel.getDefaultNextButtonIconName());
        buttonsIcons.getIcon(panel.getDefaultCancelButtonIconName());
        buttonsIcons.getIcon(panel.getDefaultInstallButtonIconName());
        buttonsIcons.getIcon(panel.getDefaultFinishedButtonIconName());
    }


    /**
     * This allows the buttons to be resized instead of chopped off
     */
    private final void checkButtonSizes(WizardPanel panel) {
        // Each button's text grows to the longest label seen so far, so the layout sizes the
        // button for it. updateButtons later sets the label actually used.
        checkButtonLabel(previousButton, panel.getPreviousButtonLabel());
        checkButtonLabel(nextButton, panel.getNextButtonLabel());
        checkButtonLabel(cancelButton, panel.getCancelButtonLabel());
        checkButtonLabel(previousButton, getDefaultPreviousButtonLabel());
        checkButtonLabel(nextButton, getDefaultNextButtonLabel());
        checkButtonLabel(cancelButton, getDefaultCancelButtonLabel());
        checkButtonLabel(nextButton, getDefaultFinishedButtonLabel());
    }

    private final void checkButtonLabel(JButton button, String label) {
        if (label != null) {
            if (label.length() > button.getText().length()) {
                button.setText(label);
            }
        }
    }

    /**
     * Restore the default button labels.
     */
    public void restoreWizardDefaults() {
        // Unlike checkButtonLabel, this can shrink the labels.
        previousButton.setText(getDefaultPreviousButtonLabel());
        nextButton.setText(getDefaultNextButtonLabel());
        cancelButton.setText(getDefaultCancelButtonLabel());
    }



    /**
     * Run finish() later in the Swing event thread, after pending events.
     */
    private final void runFinish() {
        // Queued on the Swing thread, so finish() runs after the events already waiting there.
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                log.write("running finish, hopefully all other swing events are done");
                log.write(new StringBuffer()
                          .append("All active stack traces:\n")
                          .append(ThreadManager.allStackTracesToString())
                          .toString());

                finish();
            }
        });
    }


    private final void initialize() {
        // Starting at 0 means startWizard shows the first added panel.
        this.panelIndex = 0;
        this.mostRecentPanelIndex = 0;
        this.panels = new Vector();
        this.panel = null;
        this.cancelled = false;
        this.aborted = false;
        // The empty string means no card has been shown yet.
        this.lastCard = "";
        this.buttonsIcons = new ButtonsIcons();
        this.includeButtons = true;
        this.backgroundColor = null;
        this.cancelButtonLabel = "Cancel";
        this.previousButtonLabel = "Back";
        this.nextButtonLabel = "Next";
        this.finishedButtonLabel = "Finished";
        this.cancelButtonIconName = "cancel-jexpress.png";
        this.previousButtonIconName = "back-jexpress.png";
        this.nextButtonIconName = "forward-jexpress.png";
        this.finishedButtonIconName = "ok-jexpress.png";
        this.installButtonIconName = "install-jexpress.png";
        // No panel is active until the first enter runnable runs.
        this.activePanel = "";
        this.messenger = new MessageDelegate();
    }
}
