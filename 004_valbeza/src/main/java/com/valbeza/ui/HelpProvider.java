package com.valbeza.ui;

/**
 * Something that can show help for what the user is doing.
 */
public interface HelpProvider {

    void provideHelp();
}
