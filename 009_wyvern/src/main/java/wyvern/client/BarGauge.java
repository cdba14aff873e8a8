/*
 * Draws a value as a gray bar inside a black outline, the bar's width being the value's share of
 * the range from minimum to maximum. setValue and setMaximum both go through recalc, which clamps
 * the value into that range and repaints.
 */
package wyvern.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A gauge showing a value between a minimum and a maximum as a filled bar.
 */
public class BarGauge extends JComponent {

    public Dimension getPreferredSize() {
        return new Dimension(100, 10);
    }

    public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        int range = getRange();
        // A range of zero or less draws no bar; for a 100-pixel gauge from 0 to 200 at value 50,
        // fill is 100 * 50 / 200 = 25 pixels.
        int fill = (range <= 0) ? 0 : w * (value_ - minimum_) / range;
        g.setColor(Color.gray);
        g.fillRect(0, 0, fill, h);
        g.setColor(Color.black);
        g.drawRect(0, 0, w - 1, h - 1);
    }

    public int getRange() {
        return maximum_ - minimum_;
    }

    public void setValue(int value) {
        value_ = value;
        recalc();
    }

    public void setMaximum(int maximum) {
        maximum_ = maximum;
        recalc();
    }

    /** Keeps the value within the range and redraws. */
    public void recalc() {
        if (value_ > maximum_) value_ = maximum_;
        if (value_ < minimum_) value_ = minimum_;
        repaint();
    }

    public BarGauge(int minimum, int maximum, int initial) {
        minimum_ = minimum;
        maximum_ = maximum;
        value_ = initial;
    }

    protected int minimum_;
    protected int maximum_;
    protected int value_;
}
