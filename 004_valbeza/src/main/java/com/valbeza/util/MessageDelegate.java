/*
 * Delivers each message to every registered listener, in the order the listeners were added.
 */
package com.valbeza.util;

import java.util.Iterator;
import java.util.Vector;

/**
 * Keeps the listeners of a MessageSender and hands each message to all of them.
 */
public class MessageDelegate implements MessageSender {

    private final Vector<MessageListener> listeners = new Vector<MessageListener>();

    public MessageDelegate() {
    }

    public void addListener(MessageListener listener) {
        // A null listener or one already added is ignored, so each listener is called once per
        // message.
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void sendMessage(Object source, Object message) {
        // Delivery loops over a snapshot, so a listener added during delivery cannot break the
        // loop and hears only later messages.
        Vector<MessageListener> copy = new Vector<MessageListener>(listeners);
        for (Iterator<MessageListener> i = copy.iterator(); i.hasNext(); ) {
            i.next().gotMessage(source, message);
        }
    }
}
