package wyvern.client;

/**
 * Told when the game window closes (Client.setExitCallback).
 */
public interface ClientCallback {
    public void clientExited();
}
