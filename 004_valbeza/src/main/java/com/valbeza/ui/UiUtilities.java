/*
 * Forwards each call unchanged to UiPopups or UiLayoutUtilities and returns what they return, so
 * this class keeps no state of its own.
 */
package com.valbeza.ui;

import java.awt.Point;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JViewport;

/**
 * Older names for the popups of UiPopups and the thread-safe updates of UiLayoutUtilities.
 */
public class UiUtilities {

    public static boolean ask(String question) {
        return UiPopups.ask(question);
    }

    public static void note(String message) {
        UiPopups.note(message);
    }

    public static void note(Object message, String ok) {
        UiPopups.note(message, ok);
    }

    /**
     * The casts to Object make Java pick the UiLayoutUtilities.update overload that takes two
     * Object parameters, the same one used for the text area and the viewport below.
     */
    public static void update(JLabel label, String text) {
        UiLayoutUtilities.update((Object) label, (Object) text);
    }

    public static void update(JTextArea textArea, String text) {
        UiLayoutUtilities.update((Object) textArea, (Object) text);
    }

    public static void update(JViewport viewport, Point position) {
        UiLayoutUtilities.update((Object) viewport, (Object) position);
    }
}
