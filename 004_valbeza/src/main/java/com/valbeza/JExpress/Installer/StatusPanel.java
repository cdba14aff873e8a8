package com.valbeza.JExpress.Installer;

import com.valbeza.runtime.ThreadManager;
import com.valbeza.ui.AutoProgressBar;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.SwingWorker;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.MessageListener;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shared state status panel for a list of panels.  All of the panels in the
 * list show the same progress bar and the same labels.
 */
public class StatusPanel extends WizardPanel implements InstallerConstants, MessageListener {
    
    /**
     * Every StatusPanel shares one log, so all panel instances write to the same "status" log.
     */
    private static final com.valbeza.io.Log log = new com.valbeza.io.Log("status");
    
    private static final int Margin = 12;
    private static final int MinPercent = 0;
    private static final int MaxPercent = 100;
    
    // milliseconds
    private static final Timer updateTimer = new Timer();
    /**
     * Debounce window for label refreshes. A refresh runs only if no newer request arrived within
     * this many milliseconds.
     */
    private static final int LabelUpdateDelay = 150;
    
    // panel names are shared across instances
    private static java.util.List panelNames = new Vector();
    private static boolean smooth = true;
    /**
     * In smooth mode this holds the shared bar value (offset plus scaled percent), not the
     * caller's raw percent.
     */
    private static int currentPercentage = 0;
    /**
     * The value the last left panel ended at, so the next panel's bar resumes from there instead
     * of jumping back.
     */
    private static int savedProgressBarValue = MinPercent;
    
    // labels are shared across instances
    private static String upperStatusText = "";
    private static String lowerStatusText = "";
    private static String progressBarStatusText = "";
    
    private JLabel upperStatusLabel;
    private JLabel lowerStatusLabel;
    protected JLabel progressBarLabel;
    private long lastLabelUpdateRequest;
    
    private AutoProgressBar progressBar;
    private boolean progressBarStarted;
    
    private JPanel panel; // panel with UI components
    
    //
    // MessageListener
    //
    
    public void gotMessage(Object source, Object message) {
        // Only reacts to enter and leave messages about this panel itself.
        if (source == this) {
            if (message instanceof String) {
                String messageString = (String)message;
                if (messageString.equals("enter")) {
                    log.write("entering panel "+getName());
                    startProgressBar();
                    updateLabelsNow();
                }
                if (messageString.equals("leave")) {
                    log.write("leaving panel "+getName());
                    stopProgressBar();
                    // Read after stopping so the saved value is the final one this panel showed.
                    savedProgressBarValue = progressBar.getValue();
                    log.write("saving progress bar end offset for "+getName()+": "+savedProgressBarValue);
                }
            }
        }
    }
    
    //
    // StatusPanel
    //
    
    /**
     * Sets the lower label text and hides the upper label and the progress bar message.
     * In smooth mode the text is shown in the progress bar message instead.
     * @param lower Lower label text.
     */
    public void setLabels(String lower) {
        // In smooth mode the lower label is not in the layout.
        if (isSmooth()) {
            updateProgressBarLabel(lower);
            return;
        }
        upperStatusText = " ";
        progressBarStatusText = " ";
        com.valbeza.ui.UiLayoutUtilities.update(upperStatusLabel, " ");
        updateLowerStatusLabel(lower);
        com.valbeza.ui.UiLayoutUtilities.update(progressBarLabel, " ");
    }
    
    /**
     * Sets both the upper and the lower labels and hides the progress bar message.
     * In smooth mode both texts are shown in the progress bar message instead.
     * @param upper Upper label text.
     * @param lower Lower label text.
     */
    public void setLabels(String upper, String lower) {
        // In smooth mode the upper and lower labels are not in the layout, so both texts go into
        // the progress bar label.
        if (isSmooth()) {
            updateProgressBarLabel(upper + ' ' + lower);
        } else {
            updateUpperStatusLabel(upper);
            updateLowerStatusLabel(lower);
            updateProgressBarLabel(" ");
        }
    }
    
    /**
     * Sets both the upper and the lower labels, and the progress bar message.
     * In smooth mode the upper and lower texts are shown in the progress bar message instead.
     * @param upper Upper label text.
     * @param lower Lower label text.
     * @param progressBar Progress bar message.
     */
    public void setLabels(String upper, String lower, String progressBar) {
        if (isSmooth()) {
            updateProgressBarLabel(upper + ' ' + lower);
        } else {
            updateUpperStatusLabel(upper);
            updateLowerStatusLabel(lower);
            updateProgressBarLabel(progressBar);
        }
    }
    
    /**
     * Overrides the behavior of WizardPanel.showNextPanel to wait until the
     * progress bar is maximized before moving on to the next panel if the
     * panels are smooth and this is the last shared panel.
     */
    public void showNextPanel() {
        // The delayed move happens only for the last panel of a smooth series. Other panels hand
        // over at once and the next one continues the same bar.
        if (isSmooth()) {
            if (isLastSharedPanel()) {
                log.write("maximizng progress bar for last shared panel "+getName());
                // The bar may still be moving toward its target, so this waits for it to reach the
                // maximum before leaving.
                progressBar.maximize();
                class MaximizeWaiter extends SwingWorker {
                    public Object doInBackground() {
                        while (!progressBar.isMaximized()) {
                            // Polls every 100 ms off the event thread, so the UI keeps painting
                            // while the bar finishes.
                            ThreadManager.sleep(100);
                        }
                        return new Object();
                    }
                    public void done() {
                        // done() runs after polling ends. The helper reaches the WizardPanel
                        // version, since calling showNextPanel() here would re-enter this
                        // override.
                        superShowNextPanel();
                    }
                }
                (new MaximizeWaiter()).execute();
            } else {
                super.showNextPanel();
            }
        } else {
            super.showNextPanel();
        }
    }

    /** The seconds this panel's work is expected to take; a panel that knows overrides it. */
    public int getEstimatedTime() {
        return 0;
    }

    /** Presets the bar to where the previous panel left it, before the panel is entered. */
    public void prepareToEnter() {
        progressBar.setValueNow(savedProgressBarValue);
        updateLabelsNow();
    }

    //
    // progress bar
    //
    
    public void startProgressBar() {
        // Starts only once per instance, so entering the panel again does not reset the bar.
        if (!progressBarStarted) {
            progressBarStarted = true;
            int beg = savedProgressBarValue;
            // Jumps straight to where the previous panel stopped.
            progressBar.setValueNow(beg);
            progressBar.start();
            int offset = getProgressBarOffset();
            // If this panel's own slice starts further on, the bar moves up to it. For example,
            // with 4 panels the one at index 2 starts at 50.
            if (offset > savedProgressBarValue) {
                beg = offset;
                progressBar.setValue(beg);
            }
            log.write("set progress bar start offset for "+getName()+": "+beg);
        }
    }
    
    public void stopProgressBar() {
        progressBar.stop();
    }
    
    public void pauseProgressBar() {
        // do nothing
    }
    
    /**
     * Updates progress bar to the given percent.
     * @param percent The percent completed.
     */
    public void updateProgressBar(int percent) {
        log.write("progress bar percent: "+percent);
        if (isSmooth()) {
            int panelIndex = getStatusPanelIndex();
            log.write("panel index of "+getName()+" is "+panelIndex);
            if (panelIndex < 0) {
                panelIndex = 0;
            }
            int offset = getProgressBarOffset();
            log.write("offset: "+offset);
            // The caller's 0..100 is compressed into this panel's slice by integer division. With
            // 4 panels, index 1 and percent 60: offset 25 + 15 = 40.
            int scaled = percent / panelNames.size();
            log.write("scaled: "+scaled);
            int val = offset + scaled;
            log.write("shared: "+val);
            progressBar.setValue(val);
            currentPercentage = val;
        } else {
            // Outside smooth mode the bar never moves backward. Values above 100 are ignored, and
            // the last value is shown again.
            if (percent > currentPercentage) {
                if (percent <= MaxPercent) {
                    currentPercentage = percent;
                }
                log.write("progress bar currentPercentage: "+currentPercentage);
            } else {
                log.write("not changed because <= currentPercentage: "+currentPercentage);
            }
            progressBar.setValue(currentPercentage);
        }
    }
    
    /**
     * Causes the progress bar to increment by one percent.
     */
    public void incrementProgressBar() {
        incrementProgressBar(1);
    }
    
    public void incrementProgressBar(int howMuch) {
        // An increment that would pass 100 is dropped, and the current value is shown again
        // unchanged.
        if (currentPercentage + howMuch <= MaxPercent) {
            currentPercentage += howMuch;
        }
        if (isSmooth()) {
            // currentPercentage already holds the shared bar value here.
            progressBar.setValue(currentPercentage);
        } else {
            updateProgressBar(currentPercentage);
        }
    }
    
    //
    // label text
    //
    
    /**
     * Update the progress bar label.
     * @param text New text.
     */
    public void updateProgressBarLabel(String text) {
        // Null, blank or unchanged text is ignored. The stored text is only updated in smooth
        // mode, so the unchanged check only applies there.
        if (isStatusTextOK(text, progressBarStatusText)) {
            if (isSmooth()) {
                progressBarStatusText = text;
                // Smooth mode stores the text in shared state and refreshes later, so rapid
                // updates across panels collapse into one repaint.
                scheduleLabelUpdate();
            } else {
                com.valbeza.ui.UiLayoutUtilities.update(progressBarLabel, text);
            }
        }
    }
    
    /**
     * Update the upper status label.
     * @param text New text.
     */
    public void updateUpperStatusLabel(String text) {
        if (isStatusTextOK(text, upperStatusText)) {
            if (isSmooth()) {
                upperStatusText = text;
                scheduleLabelUpdate();
            } else {
                com.valbeza.ui.UiLayoutUtilities.update(upperStatusLabel, text);
            }
        }
    }
    
    /**
     * Update the lower status label.
     * @param text New text.
     */
    public void updateLowerStatusLabel(String text) {
        if (isStatusTextOK(text, lowerStatusText)) {
            if (isSmooth()) {
                lowerStatusText = text;
                scheduleLabelUpdate();
            } else {
                com.valbeza.ui.UiLayoutUtilities.update(lowerStatusLabel, text);
            }
        }
    }
    
    //
    // WizardPanel
    //
    
    public boolean isNextButtonEnabled() {
        // A status panel runs unattended, so none of the navigation buttons are offered.
        return false;
    }
    
    public boolean isPreviousButtonEnabled() {
        return false;
    }
    
    public boolean isCancelButtonEnabled() {
        return false;
    }
    
    //
    // StatusPanel
    //
    
    private final JPanel getPanel() {
        JPanel panel = new JPanel();
        GridBagControl gb = new GridBagControl(panel);
        
        // In smooth mode the labels are still created, so the update methods have targets, but
        // they are never added to the layout.
        if (isSmooth() == false) {
            gb.addVerticalSpace();
        }
        
        upperStatusLabel = new JLabel("    ", JLabel.CENTER);
        if (isSmooth() == false) {
            Fonts.setFont(upperStatusLabel, Fonts.Bold);
            gb.addCentered(upperStatusLabel);
            gb.endRow();
        }
        lowerStatusLabel = new JLabel("    ", JLabel.CENTER);
        if (isSmooth() == false) {
            Fonts.setFont(lowerStatusLabel, Fonts.Bold);
            gb.addCentered(lowerStatusLabel);
            gb.endRow();
        }
        
        gb.addVerticalSpace();
        JPanel progressPanel = getProgressPanel();
        GridBagConstraints constraints = gb.getDefaultConstraints();
        constraints = gb.fillHorizontalConstraints(constraints);
        gb.add(constraints, progressPanel);
        gb.endRow();
        
        gb.addVerticalSpace();
        
        return panel;
    }
    
    public static boolean isSmooth() {
        return smooth;
    }
    
    public static void setSmooth(boolean B) {
        smooth = B;
        log.write("smooth set to "+smooth);
    }
    
    private final JPanel getProgressPanel() {
        JPanel panel = new JPanel();
        GridBagControl gb = new GridBagControl(panel);
        
        GridBagConstraints constraints = gb.getDefaultConstraints();
        constraints = gb.fillHorizontalConstraints(constraints);
        
        progressBar = new AutoProgressBar();
        progressBar.setName(getName()+" progress bar");
        progressBar.setMinimum(MinPercent);
        progressBar.setMaximum(MaxPercent);
        progressBar.setForeground(Color.blue);
        gb.add(constraints, progressBar);
        gb.endRow();
        
        progressBarLabel = new JLabel("                                        ");
        Fonts.setFont(progressBarLabel, Fonts.Small);
        gb.add(constraints, progressBarLabel);
        gb.endRow();
        
        return panel;
    }
    
    protected String getLocalizedString(String s) {
        return Installer.getInstaller().getLocalizedString(s);
    }
    
    protected String getLocalizedString(String s, String d)
    {
        return Installer.getInstaller().getLocalizedString(s, d);
    }
    
    private final int getProgressBarOffset() {
        // Each panel owns an equal share of 0..100. With 3 panels, index 2 gives 200 / 3 = 66.
        // Outside smooth mode every panel starts at 0.
        return isSmooth() ? (getStatusPanelIndex() * MaxPercent) / panelNames.size() : MinPercent;
    }
    
    private final boolean isFirstSharedPanel() {
        boolean B = false;
        // A panel whose name was never registered (index -1) also counts as first.
        if (getStatusPanelIndex() <= 0) {
            B = true;
        }
        return B;
    }
    
    private final boolean isLastSharedPanel() {
        boolean B = false;
        // With a single registered panel, that panel is both first and last.
        if (getStatusPanelIndex() >= panelNames.size() - 1) {
            B = true;
        }
        return B;
    }
    
    private final int getStatusPanelIndex() {
        return panelNames.indexOf(getName());
    }
    
    private final void superShowNextPanel() {
        super.showNextPanel();
    }
    
    private class LabelUpdater extends TimerTask {
        
        LabelUpdater() {
        }
        
        /**
         * Each request schedules its own task. Only a task that runs 150 ms or more after the
         * latest request refreshes, so a burst ends in a single update.
         */
        public void run() {
            synchronized (updateTimer) {
                long now = (new Date()).getTime();
                if (now - lastLabelUpdateRequest >= LabelUpdateDelay) {
                    updateLabelsNow();
                }
            }
        }
    }
    
    private final void scheduleLabelUpdate() {
        // don't bother waiting
        // during the first call of a series
        if (isFirstSharedPanel()) {
            log.write("setting labels for first time");
            updateLabelsNow();
        } else {
            synchronized (updateTimer) {
                lastLabelUpdateRequest = (new Date()).getTime();
                TimerTask timerTask = new LabelUpdater();
                updateTimer.schedule(timerTask, LabelUpdateDelay);
            }
        }
    }
    
    private final boolean isStatusTextOK(String newText, String currentText) {
        boolean OK = false;
        if ((newText != null) && (newText.trim().length() > 0)) {
            if (newText.equals(currentText) == false) {
                OK = true;
            }
        }
        return OK;
    }
    
    private final synchronized void updateLabelsNow() {
        synchronized (progressBarStatusText)
        {
            // Upper and lower labels are only refreshed outside smooth mode, because only then are
            // they in the layout.
            if (isSmooth() == false) {
                if (upperStatusText != null) {
                    log.write("updating upperStatusLabel: "+upperStatusText);
                    com.valbeza.ui.UiLayoutUtilities.update(upperStatusLabel, upperStatusText);
                }
                if (lowerStatusText != null) {
                    log.write("updating lowerStatusLabel: "+lowerStatusText);
                    com.valbeza.ui.UiLayoutUtilities.update(lowerStatusLabel, lowerStatusText);
                }
            }
            if (progressBarStatusText != null) {
                log.write("updating progressBarStatusLabel: "+progressBarStatusText);
                com.valbeza.ui.UiLayoutUtilities.update(progressBarLabel, progressBarStatusText);
            }
        }
    }
    
    private final void initState()
    {
        lastLabelUpdateRequest = 0L;
        progressBarStarted = false;
    }
    
    public StatusPanel(PropertyList properties) {
        super(properties);
        
        initState();
        
        setLayout(new BorderLayout());
        setBorder(com.valbeza.ui.UiLayoutUtilities.getMarginBorder(Margin));
        panel = getPanel();
        add(panel);
        
        // Registration happens at construction, so panels must be constructed in the order they
        // are shown.
        panelNames.add(getName());
        log.write("new status panel "+getName());
    }
    
    public StatusPanel(PropertyList properties, com.valbeza.io.Log log) {
        this(properties);
    }
}
