/*
 * Draws the player's food level as a row of eight squares, filling from the left in colours that
 * darken toward the right. paint turns the inherited value_ and getRange into a count of filled
 * squares, treating 90% of the range as full, and always outlines every square. init builds one
 * colour per square before any painting happens.
 */
package wyvern.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Visual indicator of how much food the player has.
 */

public class FoodGauge extends BarGauge {

    public Dimension getPreferredSize() {
        return new Dimension(FOOD_GAUGE_WIDTH, FOOD_GAUGE_HEIGHT);
    }

    public void paint(Graphics g) {
        int range = getRange();
        // Full is reached at 90% of the range: with a range of 100 and value 45, fraction is 45/90
        // = 0.5 and 4 of the 8 squares are filled.
        double fraction = value_ / (range * 0.9);
        
        // A value at or above 90% of the range gives 8 or more, but the loop stops at NUM_SQUARES,
        // so COLORS is never indexed past its end.
        int num_squares = (int)(NUM_SQUARES * fraction);
        int x;
        
        for (int i = 0 ; i < NUM_SQUARES ; i++) {
            // Each square starts 13 pixels after the last, so the eighth starts at 91 and ends at
            // 101, which is FOOD_GAUGE_WIDTH.
            x = i * (SQUARE_WIDTH + SQUARE_SPACING);
            
            if (i < num_squares) {
                g.setColor(COLORS[i]);
                g.fillRect(x, 0, SQUARE_WIDTH, SQUARE_WIDTH);
            }
            
            // The outline is drawn for every square, so empty ones still show as black frames;
            // width minus one keeps the frame inside the 10-pixel square.
            g.setColor(Color.black);
            g.drawRect(x, 0, SQUARE_WIDTH-1, SQUARE_WIDTH-1);
        }
    }
    
    /* ------------------------------------------------------------------- */

    /*
     * Constructors
     */
    
    public FoodGauge() {
        // Minimum 0, maximum 100 and initial value 50.
        super(0, 100, 50);
        init();
    }

    public FoodGauge(int minimum, int maximum, int initial) {
        super(minimum, maximum, initial);
        init();
        recalc();
    }
    
    /* ------------------------------------------------------------------- */

    /** Width and height of each square */
    static final int SQUARE_WIDTH = 10;
    
    /** Number of squares to display */
    static final int NUM_SQUARES = 8;
    
    /** Horizontal spacing between squares on screen */
    static final int SQUARE_SPACING = 3;
    
    /** Preferred height on screen */
    static final int FOOD_GAUGE_HEIGHT = SQUARE_WIDTH;
    
    /** Preferred width on screen */
    static final int FOOD_GAUGE_WIDTH = SQUARE_WIDTH +
                (SQUARE_WIDTH + SQUARE_SPACING) * (NUM_SQUARES-1);

    /** Colors to use to display each square */
    Color[] COLORS;
    
    /* ------------------------------------------------------------------- */
    
    private final void init() {
        // Eight colours from light to dark, one per square; paint uses index i for square i, so
        // the array must hold NUM_SQUARES entries.
        COLORS = new Color[] {
            new Color(231, 209, 194),
            new Color(218, 186, 165),
            new Color(206, 163, 135),
            new Color(193, 140, 104),
            new Color(181, 117, 74),
            new Color(151, 98, 62),
            new Color(120, 78, 50),
            new Color(90, 58, 37)
        };
    }
}
