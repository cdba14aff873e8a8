/*
 * Drives one progress bar from 0 to 1000 that is shared by a sequence of wizard panels. Static
 * state records the panel names in construction order and their share counts, and each panel gets
 * a slice of the range in proportion to its shares. Entering a panel computes its slice and can
 * start an AutoTimer that raises a virtual percent every 50 ms. Leaving a panel saves the bar
 * value and adds the panel's shares to the used total. showNextPanel either fills the slice and
 * advances at once, or, on the last panel, waits for the bar to maximize and then advances after
 * one second.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.util.MessageListener;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProgressPanel extends WizardPanel implements MessageListener { // ProgressPanel

  protected static final Log progressLog = new Log("progress");

  private static final int ProgressBarMinValue = 0;
  private static final int ProgressBarMaxValue = 1000;
  private static final int TimePerTick = 50;

  private boolean progressBarStarted;
  private ChangeListener progressBarListener;
  /**
   * Each panel's index in this list decides its order and whether it is the last panel. The list
   * is static and shared by every instance.
   */
  private static List panelNames = new Vector();
  /**
   * Because this is static, the delayed advance is scheduled at most once across all panels while
   * it stays non-null.
   */
  private static Timer progressTimer = null;
  private Timer autoTimer;

  private int panelSeconds;
  private int panelMaxValue;
  private int panelMaxOffset;
  private int virtualPercent;
  private boolean entered;

  private static int totalProgressShares = 0;
  private static int usedProgressShares = 0;
  private static int savedProgressBarValue = 0;

  private static String upperStatusText = "";
  private static String lowerStatusText = "";

  private static String progressBarStatusText = "";

  protected JLabel progressBarLabel;
  protected AutoProgressBar progressBar;

/**
 * Messages from any other sender are ignored.
 */
public void gotMessage(Object sender, Object message)
{
  if(sender == this && message instanceof String) {
    String action = (String)message;
    if(action.equals("enter"))
      enterPanel();
    if(action.equals("leave"))
      leavePanel();
  }
}

public void showNextPanel()
{
  log("entering show next panel");

  enterPanel();
  log("progressBarStarted: " + progressBarStarted);

  if(isLastSharedPanel()) {
    log("last shared panel");

    // The last panel does not advance until the bar reports maximized.
    stopAutoTimer();
    // Make sure the listener is added
    if(progressBarListener == null) {
      log("adding last progress bar listener for " + getName());
      progressBarListener = new ProgressChangeListener();
      progressBar.addChangeListener(progressBarListener);
    }

    // Maximize, wait for listener to catch it
    if(progressBar.isMaximized()) {
      startProgressTimer();
    }
    else {
      log("maximizing progress bar for " + getName());
      progressBar.maximize();
    }
  }
  else {
    // 1000 is far above 100 percent, so the value is clamped to the top of this panel's slice
    // before the wizard advances.
    updateProgressBar(ProgressBarMaxValue);
    superShowNextPanel();
  }
}

public void prepareToEnter()
{
  log("presetting progress bar: " + savedProgressBarValue);
  // Starts from the previous panel's saved end value, so the bar does not drop back to zero.
  progressBar.setValueNow(savedProgressBarValue);
  updateLabelsNow();
}

public void startProgressBar()
{
  if(!progressBarStarted) {
    progressBarStarted = true;
    panelSeconds = getEstimatedTime();
    log("estimated time: " + panelSeconds + " seconds");

    progressBar.start();
  }
}

public void stopProgressBar()
{
  progressBarStarted = false;
  progressBar.stop();
}

public void pauseProgressBar()
{
  // Nothing with timers yet
}

private static final void log(String msg)
{
  progressLog.write(msg);
}

/**
 * The entered flag makes repeated calls, from an "enter" message and from showNextPanel, compute
 * the slice and start the timer only once.
 */
private final void enterPanel()
{
  if(!entered){

    log("entering panel " + getName());

    entered = true;

    // Hmmm, just to be safe, lest somebody forget to set this.
    if(totalProgressShares <= 0)
      totalProgressShares = 1;

    startProgressBar();
    updateLabelsNow();

    log("panel index of " + getName() + " is " + getProgressPanelIndex());
    log("panel's progress bar share: " + getPanelProgressShares());
    log("usedProgressShares: " + usedProgressShares);
    log("savedProgressBarValue: " + savedProgressBarValue);
    log("panel min value: " + getPanelMinValue());

    // this panel's part of the progress bar range
    panelMaxOffset = (int)((double)ProgressBarMaxValue/(double)totalProgressShares
      * getPanelProgressShares());

    log("panel max offset =: " + panelMaxOffset);

    virtualPercent = 0;

    // This fills rounding gaps. With 3 shares the slices end at 333 and 666, and the last one is
    // forced to 1000 rather than 999.
    if(isLastSharedPanel()) {
      // the last panel always runs to the max value
      panelMaxValue = ProgressBarMaxValue;
    }
    else {
      panelMaxValue = getPanelMinValue() + panelMaxOffset;
    }
    log("panel max value: " + panelMaxValue);

    // getEstimatedTime returns 0 by default, so panels that don't override it get no automatic
    // ticking.
    if(panelSeconds > 0) {
      startAutoTimer();
    }
  }
}

private final void leavePanel()
{
  log("leaving panel " + getName());
  entered = false;

  // Timers are stopped before the value is read, so no tick can change the bar after it is saved.
  stopTimerAndListeners();
  stopProgressBar();
  savedProgressBarValue = progressBar.getValue();
  log("saving progress bar end value for " + getName() + ": " + savedProgressBarValue);
  // Raising this shifts the next panel's minimum value.
  usedProgressShares += getPanelProgressShares();
  log("used progress bar shares: " + usedProgressShares);
}

public void incrementProgressBar()
{
  incrementProgressBar(1);
}

public void incrementProgressBar(int increment)
{
  virtualPercent += increment;
  // The cap is 1000 rather than 100. Values above 100 are clamped later by panelMaxValue.
  if(virtualPercent > ProgressBarMaxValue)
    virtualPercent = ProgressBarMaxValue;
  updateProgressBar(virtualPercent);
}

public void updateProgressBar(int percent)
{
  virtualPercent = percent;

  if(progressBar.getValue() < panelMaxValue) {
    // With min 250, offset 250 and max 500, 40 percent gives scaled 100 and value 350, while 1000
    // percent gives 2750, which is clamped to 500.
    double scaledD = (double)panelMaxOffset * ((double)virtualPercent/100);
    int scaled = (int)scaledD;
    int value = getPanelMinValue() + scaled;
    if(value > panelMaxValue)
      value = panelMaxValue;

    log(getName() + " scaled: " + scaled + " value: " + value);
    progressBar.setValue(value);
  }
  else {
    // Once the bar has reached this slice's top, later updates only stop the automatic ticking.
    stopAutoTimer();
  }
}

public void updateProgressBarLabel(String newLabel)
{
  if(isNewStatusText(newLabel, progressBarStatusText)) {
    log("updating progressBarLabel: " + progressBarStatusText);
    log("                     with: " + newLabel);
    progressBarStatusText = newLabel;
    updateLabelsNow();
  }
}

private final void startProgressTimer()
{
  if(progressTimer == null){
    log("waiting for progress bar to maximize");
    int delay = 1000; // ms
    progressTimer = new Timer();
    progressTimer.schedule(new ProgressTimer(), delay);
  }
}

private final void startAutoTimer()
{
  if(autoTimer == null) {
    log("starting auto progress bar timer");

    autoTimer = new Timer();

    int delay = TimePerTick; // ms
    int interval = delay;
    // Runs first after 50 ms and then every 50 ms, measured from the end of the previous run.
    autoTimer.schedule(new AutoTimer(panelSeconds), delay, interval);
  }
}

private final void stopAutoTimer()
{
  if(autoTimer != null) {
    log("cancelling auto timer");
    autoTimer.cancel();
    autoTimer = null;
  }
}

private final void stopTimerAndListeners()
{
  if(progressBarListener != null) {
    log("removing progress bar listener");
    progressBar.removeChangeListener(progressBarListener);
    progressBarListener = null;
  }
  stopAutoTimer();
}

/**
 * Runs on the Timer's own thread one second after scheduling.
 */
private class ProgressTimer extends TimerTask {
  public synchronized void run() {
    superShowNextPanel();
  }
}

private class AutoTimer extends TimerTask {

  int ticks;
  int ticksPerPercent;
  int percentPerTick;

  private final void debug(String debug)
  {
    log(getName() + " auto timer " + debug);
  }

  public AutoTimer(int secondsForPanel)
  {
    super();

    ticks = 0;

    debug("secondsForPanel: " + secondsForPanel);
    debug("timePerTick: " + TimePerTick);

    // Ticks last 50 ms, and the product is divided as an int before widening. 100 seconds gives
    // 2000 ticks, so there is one step every 20 ticks. 1 second gives 20 ticks, so there are 5
    // steps per tick.
    double totalTicks = secondsForPanel * 1000 / TimePerTick;
    debug("total ticks: " + totalTicks);

    // Truncation can stretch a panel. For 3 seconds there are 60 ticks, 100/60 truncates to 1
    // percent per tick, and the slice fills after 100 ticks, which is 5 seconds.
    if(totalTicks > 100) {
      ticksPerPercent = (int)(totalTicks / 100);
      debug("ticks per percent %: " + ticksPerPercent);
      percentPerTick = 0;
    }
    else {
      percentPerTick = (int)(100/totalTicks);
      debug("percent per tick %: " + percentPerTick);
      ticksPerPercent = 0;
    }
  }

  public synchronized void run() {

    ticks++;
    debug("ticks : " + ticks);

    if(percentPerTick > 0) {
      incrementProgressBar(percentPerTick);
    }
    else if((ticks % ticksPerPercent) == 0) { // one percent
      incrementProgressBar(1);
    }
  }
} // end AutoTimer

/**
 * Registered only by the last panel in showNextPanel. On any other panel it fills the remaining
 * slice and advances on each change event it receives.
 */
private class ProgressChangeListener implements ChangeListener {
  public void stateChanged(ChangeEvent e)
  {
    AutoProgressBar bar = (AutoProgressBar)e.getSource();

    if(isLastSharedPanel()) { // finished the last panel

      if(bar.isMaximized() && progressTimer == null) {
        log("progress bar maximized");
        startProgressTimer();
      }
    }
    else {
      int value = bar.getValue();

      if(value < panelMaxValue) {
        log("progress bar value: " + value);
        updateProgressBar(ProgressBarMaxValue);
      }
      superShowNextPanel();
    }
  }
}

/**
 * Both navigation buttons are disabled, so the wizard moves on only through showNextPanel and the
 * timers.
 */
public boolean isNextButtonEnabled()
{
  return false;
}

public boolean isPreviousButtonEnabled()
{
  return false;
}

/**
* Override this to specify that you intend your panel to
* share the progress bar with other panels who extend this.
* The total number of progress shares is used to calculate
* for which part of the progress bar each panel is responsible.
* By default, this number is one.
*
*/
public int getPanelProgressShares()
{
  return 1;
}

/**
* Returns the number of seconds you think this panel
* will take to complete, if you're using this panel's
* automatic progress bar timer.
*
*/
public int getEstimatedTime()
{
  return 0;
}

public void setIndeterminate(boolean flag)
{
  progressBar.setIndeterminate(flag);
}

protected JPanel getPanel()
{
  JPanel statusPanel = new JPanel();
  GridBagControl control = new GridBagControl(statusPanel);

  control.addVerticalSpace();
  JPanel panel = getProgressPanel();
  control.add(GridBagControl.fillHorizontalConstraints(
    GridBagControl.getDefaultConstraints()), panel);
  control.endRow();
  control.addVerticalSpace();

  return statusPanel;
}

protected JPanel getProgressPanel()
{
  JPanel p = new JPanel();
  GridBagControl c = new GridBagControl(p);

  GridBagConstraints cons = GridBagControl.fillHorizontalConstraints(
    GridBagControl.getDefaultConstraints());

  progressBar = new AutoProgressBar();
  progressBar.setName(getName());
  progressBar.setMinimum(ProgressBarMinValue);
  progressBar.setMaximum(ProgressBarMaxValue);
  progressBar.setForeground(Color.blue);
  c.add(cons, progressBar);
  c.endRow();

  progressBarLabel = new JLabel(
    "                                        ");
  Fonts.setFont(progressBarLabel, Fonts.Small);
  c.add(cons, progressBarLabel);
  c.endRow();

  return p;
}

private final boolean isFirstSharedPanel()
{
  boolean answer = false;

  if(getProgressPanelIndex() <= 0) {
    answer = true;
  }
  return answer;
}

private final boolean isLastSharedPanel()
{
  boolean answer = false;

  // A name not in the list gives index -1, which counts as last only when the list is empty.
  if(getProgressPanelIndex() >= panelNames.size() - 1) {
    answer = true;
  }
  return answer;
}

private final int getProgressPanelIndex()
{
  // Lookup is by name, so panels with the same name resolve to the first one registered.
  return panelNames.indexOf(getName());
}

public void setEnabledNamedPanel(String name, boolean enabled)
{
  super.setEnabledNamedPanel(name, enabled);

  // A disabled name leaves the shared list, which changes the indexes and the last panel.
  // totalProgressShares is not reduced.
  if(!enabled)
    panelNames.remove(name);
}

private final boolean isNewStatusText(String newStatus, String oldStatus)
{
  boolean answer = false;

  // Null, blank or unchanged text is rejected.
  if(newStatus != null
    && newStatus.trim().length() > 0
    && !newStatus.equals(oldStatus)) {

    answer = true;
  }
  return answer;
}

private final int getPanelMinValue()
{
  // Hmmm, just to be safe, lest somebody forget to set this.
  if(totalProgressShares <= 0)
    totalProgressShares = 1;

  // The division happens before the multiplication. With 3 total shares and 2 used, the minimum is
  // 333 × 2 = 666.
  return (ProgressBarMaxValue/totalProgressShares) * usedProgressShares;
}

private final synchronized void updateLabelsNow()
{
  synchronized(progressBarStatusText) {

    // The label is pushed only when the stored text is non-blank and differs from what the label
    // already shows.
    if(isNewStatusText(progressBarStatusText, progressBarLabel.getText())) {
      log("changing progressBarLabel from: " + progressBarLabel.getText());
      log("                            to: " + progressBarStatusText);
      UiLayoutUtilities.update(progressBarLabel, progressBarStatusText);
    }
  }
}

private final void superShowNextPanel()
{
  // Timers and the listener are stopped first, so no later tick or event on this panel moves the
  // bar after the wizard advances.
  stopTimerAndListeners();
  log("showing next panel after " + getName());
  super.showNextPanel();
}

private final void resetFields()
{
  progressBarStarted = false;
  progressBarListener = null;
  autoTimer = null;

  panelSeconds = 0;
  panelMaxValue = 0;
  panelMaxOffset = 0;
  virtualPercent = 0;
  entered = false;
}

public ProgressPanel(PropertyList properties) {
  super(properties);

  resetFields();

  setLayout(new BorderLayout());

  setBorder(UiLayoutUtilities.getMarginBorder(12));

  add(getPanel());

  // Construction order fixes each panel's slice. getPanelProgressShares is called here from the
  // constructor, so a subclass override runs before that subclass's own field initializers.
  panelNames.add(getName());
  totalProgressShares += getPanelProgressShares();

  log("new status panel " + getName());

  log("cumlative progress shares: " + totalProgressShares);
}

} // ProgressPanel
