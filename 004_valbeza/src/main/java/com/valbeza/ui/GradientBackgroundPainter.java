package com.valbeza.ui;

/**
 * Background painter for the uninstaller's frame. The standard look and feels paint their own
 * backgrounds, so creating one installs nothing.
 */
public class GradientBackgroundPainter {

    public GradientBackgroundPainter() {
    }
}
