package com.valbeza.ui;

/**
 * Progress bar painter for the uninstaller's frame. The standard look and feels paint their own
 * progress bars, so creating one installs nothing.
 */
public class ProgressBarPainter {

    public ProgressBarPainter() {
    }
}
