/*
 * Declares one operation that accepts a text command for sending.
 */
package wyvern.client.core;

public interface CommandSender {
    public void sendCommand(String command);
}
