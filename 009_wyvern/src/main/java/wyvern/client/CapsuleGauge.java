package wyvern.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A named gauge drawn as a rounded capsule of a fixed size, filled in its color up to the value.
 * The tooltip gives the name and the numbers.
 */
public class CapsuleGauge extends BarGauge {

    public Dimension getPreferredSize() {
        return new Dimension(width_, height_);
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public void paint(Graphics g) {
        int range = getRange();
        int fill = (range <= 0) ? 0 : width_ * (value_ - minimum_) / range;
        g.setColor(Color.white);
        g.fillRoundRect(0, 0, width_ - 1, height_ - 1, height_, height_);
        g.setColor(color_);
        g.fillRoundRect(0, 0, fill, height_ - 1, height_, height_);
        g.setColor(Color.black);
        g.drawRoundRect(0, 0, width_ - 1, height_ - 1, height_, height_);
    }

    /** Sets the value and the maximum together. */
    public void setValues(int value, int maximum) {
        maximum_ = maximum;
        value_ = value;
        shown_ = value;
        recalc();
        setText();
    }

    public void setValue(int value) {
        setValues(value, maximum_);
    }

    public void reset() {
        setValues(minimum_, maximum_);
    }

    protected void setText() {
        setToolTipText(name_ + ": " + shown_ + " / " + maximum_);
    }

    public CapsuleGauge(int minimum, int maximum, int initial, Color color,
                        String name, int width, int height) {
        super(minimum, maximum, initial);
        color_ = color;
        name_ = name;
        width_ = width;
        height_ = height;
        shown_ = initial;
        setText();
    }

    protected Color color_;
    protected String name_;
    protected int width_;
    protected int height_;
    /** The value as given, before it is kept within the range. */
    protected int shown_;
}
