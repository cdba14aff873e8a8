package com.valbeza.util;

/**
 * Sends messages to the listeners added to it.
 */
public interface MessageSender {

    void addListener(MessageListener listener);
}
