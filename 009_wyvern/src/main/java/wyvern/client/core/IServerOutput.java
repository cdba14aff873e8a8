/*
 * Server output view; InputRouter calls copy when ctrl.c is pressed.
 */
package wyvern.client.core;

public interface IServerOutput {
  // Public interface
  public void copy();
  public void loadStyles();
  public void setAutoScroll(boolean autoscroll);
  public void sendPicture(byte[] bytes, String caption, byte x, byte y);
}
