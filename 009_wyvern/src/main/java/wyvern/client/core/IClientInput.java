/*
 * Command entry field driven by InputRouter: sends typed commands, toggles enablement and focus,
 * and gets pre-filled text such as "say ".
 */
package wyvern.client.core;

public interface IClientInput {
  // Public interface
  public void sendCommand(String cmd);
  public void sendCommand(String cmd, boolean addToHistory);

  public void saveToHistory(String cmd);
  public void cancelEntry();
  public void askForFocus();
	public void ignoreNextQuote();

  // GUI manipulation
  public void setEnabled(boolean enabled);
  public void setText(String text);
  public String getText();
}
