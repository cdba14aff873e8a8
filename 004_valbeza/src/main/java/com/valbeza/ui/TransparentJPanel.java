package com.valbeza.ui;

import javax.swing.JPanel;

/**
 * A panel that lets its parent's background show through.
 */
public class TransparentJPanel extends JPanel {

    public TransparentJPanel() {
        setOpaque(false);
    }
}
