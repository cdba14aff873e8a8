/*
 * Shows the player's stats in a two-column grid of labels and gauges that the `ClientStats`
 * setters update. Each setter wraps its change in a Runnable and hands it to `run`, which runs it
 * at once on the event thread and otherwise queues it there. The setters therefore touch the
 * components only on that thread, and queued changes apply in call order. The constructor builds
 * the rows top to bottom through `addRow`, then calls `reset` to set the starting values.
 */
package wyvern.client;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import wyvern.client.core.ClientStats;
import wyvern.common.util.ClientImageCache;

/**
 * The player's stats: name, level, gold, the HP, SP, XP and shout gauges, food, load, the ranged
 * weapon and poisoning.
 */
public class StatDisplay extends JPanel implements ClientStats {
    /**
     * Size passed to every CapsuleGauge and to the LoadMeter, so all bars match.
     */
    static final int GAUGE_WIDTH = 120;
    static final int GAUGE_HEIGHT = 10;

    public void reset() {
        run(new Runnable() { public void run() {
            name_.setText(" ");
            level_.setText("Level 0");
            gold_.setText("Gold: 0");
            range_.setText(" ");
            range_.setIcon(null);
            poison_.setVisible(false);
            // Each gauge goes back to value 0 of maximum 1, the same values the constructor gives
            // it.
            hp_.setValues(0, 1);
            sp_.setValues(0, 1);
            xp_.setValues(0, 1);
            shout_.setValues(0, 1);
            food_.setValue(0);
            load_.reset();
        }});
    }

    public void setHP(final int hp) {
        run(new Runnable() { public void run() { hp_.setValue(hp); }});
    }

    public void setSP(final int sp) {
        run(new Runnable() { public void run() { sp_.setValue(sp); }});
    }

    public void setXP(final int xp) {
        run(new Runnable() { public void run() { xp_.setValue(xp); }});
    }

    public void setFood(final int food) {
        run(new Runnable() { public void run() { food_.setValue(food); }});
    }

    public void setGold(final int gold) {
        run(new Runnable() { public void run() { gold_.setText("Gold: " + gold); }});
    }

    public void setLevel(final int level, final int xpForLevel) {
        run(new Runnable() { public void run() {
            level_.setText("Level " + level);
            // Keeps the XP currently shown and changes only the amount needed for the level.
            // `xp_.shown_` is read inside the runnable, so it already reflects any XP update
            // queued before this call.
            xp_.setValues(xp_.shown_, xpForLevel);
        }});
    }

    public void setName(final String name) {
        run(new Runnable() { public void run() { name_.setText(name); }});
    }

    /** Shows the ranged weapon: its tile's image and its name. */
    public void setRange(final int tile, final String name) {
        run(new Runnable() { public void run() {
            Image img = ClientImageCache.getImage(tile);
            // A tile with no cached image clears the icon and leaves only the name.
            range_.setIcon((img == null) ? null : new ImageIcon(img));
            range_.setText(name);
        }});
    }

    public void setLoad(final int curload, final int encumbered, final int burdened,
                        final int strained, final int immobilized, final String name) {
        run(new Runnable() { public void run() {
            load_.setValues(curload, encumbered, burdened, strained, immobilized, name);
        }});
    }

    public void startPoison() {
        run(new Runnable() { public void run() { poison_.setVisible(true); }});
    }

    public void stopPoison() {
        run(new Runnable() { public void run() { poison_.setVisible(false); }});
    }

    public void sendShoutPoints(final int shp, final int max) {
        run(new Runnable() { public void run() { shout_.setValues(shp, max); }});
    }

    public void updateAll(final int hp, final int max_hp, final int sp, final int max_sp,
                          final int level, final int xp, final int xpForLevel,
                          final int food, final int max_food) {
        run(new Runnable() { public void run() {
            hp_.setValues(hp, max_hp);
            sp_.setValues(sp, max_sp);
            xp_.setValues(xp, xpForLevel);
            level_.setText("Level " + level);
            // The maximum is set before the value, so the value is given against the new maximum.
            food_.setMaximum(max_food);
            food_.setValue(food);
        }});
    }

    /** Runs a change on the event thread; the reader thread calls the setters. */
    static void run(Runnable r) {
        if (EventQueue.isDispatchThread()) r.run();
        else EventQueue.invokeLater(r);
    }

    private void addRow(String label, JComponent c) {
        GridBagConstraints gc = new GridBagConstraints();
        // Each call takes the next grid row, so rows appear in the order `addRow` is called.
        gc.gridy = rows_++;
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(1, 2, 1, 2);
        if (label == null) {
            // Without a label the component spans both columns; with one, the label sits in column
            // 0 and the component in column 1.
            gc.gridwidth = 2;
            add(c, gc);
            return;
        }
        add(new JLabel(label), gc);
        gc.gridx = 1;
        add(c, gc);
    }

    public StatDisplay() {
        super(new GridBagLayout());
        name_ = new JLabel(" ");
        name_.setFont(name_.getFont().deriveFont(Font.BOLD));
        level_ = new JLabel();
        gold_ = new JLabel();
        range_ = new JLabel();
        poison_ = new JLabel("Poisoned");
        poison_.setForeground(new Color(0, 128, 0));
        hp_ = new CapsuleGauge(0, 1, 0, Color.red, "HP", GAUGE_WIDTH, GAUGE_HEIGHT);
        sp_ = new CapsuleGauge(0, 1, 0, Color.blue, "SP", GAUGE_WIDTH, GAUGE_HEIGHT);
        xp_ = new CapsuleGauge(0, 1, 0, new Color(0, 160, 0), "XP", GAUGE_WIDTH, GAUGE_HEIGHT);
        shout_ = new CapsuleGauge(0, 1, 0, Color.orange, "Shout", GAUGE_WIDTH, GAUGE_HEIGHT);
        food_ = new FoodGauge();
        food_.setToolTipText("Food");
        load_ = new LoadMeter(Color.gray, "Load", GAUGE_WIDTH, GAUGE_HEIGHT);
        addRow(null, name_);
        addRow(null, level_);
        addRow("HP", hp_);
        addRow("SP", sp_);
        addRow("XP", xp_);
        addRow("Shout", shout_);
        addRow("Food", food_);
        addRow("Load", load_);
        addRow(null, gold_);
        addRow(null, range_);
        addRow(null, poison_);
        // Runs directly when the panel is built on the event thread; otherwise the reset is queued
        // there.
        reset();
    }

    /**
     * Next free grid row for `addRow`; it starts at 0.
     */
    int rows_;
    JLabel name_, level_, gold_, range_, poison_;
    CapsuleGauge hp_, sp_, xp_, shout_;
    FoodGauge food_;
    LoadMeter load_;
}
