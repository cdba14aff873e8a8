/*
 * Callback that SimplePubSub calls with each message for a subscribed subject.
 */
package wyvern.client.util;

public interface Subscriber {
     public void message (PubSubMessage message);
}
