/*
 * Animates a JProgressBar toward a target value on its own thread. setValue only records the
 * target while the bar is running, and picks a step of about one thirtieth of the remaining
 * distance. run() then advances currentPosition by that step every 100 ms until it reaches the
 * target. Before start() is called, setValue moves the bar at once. Every visible change is posted
 * to the Swing event thread, and the thread stops itself once the value reaches the maximum.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.runtime.ThreadManager;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Controls and displays the progress of a current event.
 */
public class AutoProgressBar extends JProgressBar implements Runnable {

    private static final Log log = new Log("autoprogressbar");

    private final static int Interval = 100;
    private final static int DefaultMaximum = 100;

    private int currentPosition;
    private int targetPosition;
    private int increment;
    private Thread thread;
    private boolean running;

    public AutoProgressBar() {
        init();
    }

    public void run() {
        while (running) {
            // Only forward movement is animated; a target below the current position leaves the
            // bar where it is.
            if (currentPosition < targetPosition) {
                log("currentPosition: " + currentPosition);
                log("targetPosition: " + targetPosition);
                boolean fastForward = false;
                if (increment > 0) {
                    log("increment: " + increment);
                    // A whole step that would pass the target is skipped in favour of a jump to
                    // the target: at 95 with a target of 100 and an increment of 10, the bar goes
                    // straight to 100.
                    if (currentPosition + increment <= targetPosition) {
                        setValueNow(currentPosition + increment);
                        fastForward = true;
                        log("currentPosition + increment: " + currentPosition);
                    }
                }
                if (!fastForward) {
                    setValueNow(targetPosition);
                    log("currentPosition set to targetPosition: " + currentPosition);
                }
            }
            // getValue returns currentPosition, so reaching the maximum clears running and ends
            // this loop.
            if (isMaximized()) {
                stop();
            } else {
                ThreadManager.sleep(Interval);
            }
        }
    }

    /**
     * The animated position is returned rather than the Swing model value, which lags behind until
     * the posted update runs.
     */
    public int getValue() {
        return currentPosition;
    }

    public void setValue(int value) {
        targetPosition = value;
        log("set target value: " + targetPosition);
        if (running) {
            log("currentPosition: " + currentPosition);
            // Moving from 10 to 100 gives (100 - 10) / 30 = 3 per tick; moving from 10 to 20 gives
            // 0, which the next check raises to 1. A lower target keeps the previous increment.
            if (value > currentPosition) {
                // try to fill the bar in this many steps
                int approxSteps = 30;
                increment = (value - currentPosition) / approxSteps;
            }
            if (increment <= 0) {
                increment = 1;
            }
            log("increment: " + increment);
        } else {
            log("not running, so setting value now");
            setValueNow(value);
        }
    }

    public void setValueNow(int value) {
        // Zero and negative values are ignored, so this method cannot move the bar back to 0.
        if (value > 0) {
            currentPosition = value;
            SwingUtilities.invokeLater(new Runnable() {
                public final void run() {
                    // The field is read when the Swing task runs, so the bar shows the newest
                    // position even if several updates were queued.
                    superSetValue(currentPosition);
                }
            });
            log("scheduled set value: " + currentPosition);
        }
    }

    public void start() {
        running = true;
        // A maximum of zero or less is replaced by 100 so that isMaximized can become true.
        if (getMaximum() <= 0) {
            setMaximum(DefaultMaximum);
        }
        // A new thread is created only when none is alive, so calling start() again while
        // animating does not add a second loop.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this);
            thread.start();
        }
        log("started");
    }

    public void stop() {
        running = false;
        log("stopped");
    }

    public void maximize() {
        setValue(getMaximum());
        log("scheduled maximum");
    }

    private final void superSetValue(int value) {
        if (value < currentPosition) {
            value = currentPosition;
        }
        super.setValue(value);
        log("progress bar set now: " + value);
    }

    public boolean isMaximized() {
        boolean maximized = false;
        if (getValue() >= getMaximum()) {
            maximized = true;
        }
        return maximized;
    }

    private final void log(String s) {
        String name = getName();
        if (name != null) {
            s = name + ": " + s;
        } else {
            // An unnamed bar logs a stack trace to show which caller is missing its setName call.
            log.write("name is null");
            log.write(new Throwable());
        }
        log.write(s);
        log.flush();
    }

    private final void init() {
        currentPosition = 0;
        targetPosition = 0;
        increment = 1;
        thread = null;
        running = false;
    }
}
