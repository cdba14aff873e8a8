package com.valbeza.ui;

/**
 * Something that shows status text and progress to the user.
 */
public interface TextDisplayable {

    void displayText(String text);

    void displayProgress(int percent);
}
