package com.valbeza.ui;

import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * Sets the Swing look and feel by a short name: "Nimbus", "Metal", "Native" (the system's own),
 * any other installed look and feel's name, or a class name.
 */
public class LookAndFeel {

    public static final String Native = "Native";

    /**
     * Sets the library's default look and feel (see UiLayoutUtilities.setLookAndFeel).
     */
    public static void set() {
        UiLayoutUtilities.setLookAndFeel();
    }

    /**
     * Tries the named look and feel, then the backup. Throws IllegalArgumentException when
     * neither can be set.
     */
    public static void set(String name, String backup) {
        if (!trySet(name) && !trySet(backup)) {
            throw new IllegalArgumentException("Unable to set look and feel " + name + " or " + backup);
        }
    }

    /**
     * Uses the image file as the frame's icon when the window is minimized. A missing file leaves
     * the icon as it was.
     */
    public static void setMinimizedIcon(JFrame frame, String filename) {
        if (frame != null && filename != null && new File(filename).exists()) {
            frame.setIconImage(new ImageIcon(filename).getImage());
        }
    }

    private static boolean trySet(String name) {
        boolean set = false;
        if (name != null && name.length() > 0) {
            String className = name;
            if (name.equalsIgnoreCase(Native)) {
                className = UIManager.getSystemLookAndFeelClassName();
            } else {
                UIManager.LookAndFeelInfo[] installed = UIManager.getInstalledLookAndFeels();
                for (int i = 0; i < installed.length; i++) {
                    if (installed[i].getName().equalsIgnoreCase(name)) {
                        className = installed[i].getClassName();
                    }
                }
            }
            try {
                UIManager.setLookAndFeel(className);
                set = true;
            } catch (Exception e) {
                set = false;
            }
        }
        return set;
    }
}
