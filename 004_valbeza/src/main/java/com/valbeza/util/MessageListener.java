package com.valbeza.util;

/**
 * Receives the messages of a MessageSender.
 */
public interface MessageListener {

    void gotMessage(Object source, Object message);
}
