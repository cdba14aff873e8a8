/*
 * Declares the operations client code calls on the hosting user interface: showing messages and
 * error dialogs, handling disconnects and server transfers, receiving tiles, images and pictures,
 * exposing the map, inventory, ground and stat displays, and switching between command and macro
 * modes.
 */
package wyvern.client.core;

import java.awt.Dimension;
import java.awt.event.KeyEvent;

public interface ClientControl {
	public boolean isHandheld();
	public void message(String s);
	public void message(String s, byte priority);
	public void dialogError(String s1, String s2);
	public void disconnect();
	public void serverTransfer(String host);
	
	public void sendTile(int i, String s, long timestamp);
	public void sendImage(String name, byte[] imgdata, long timestamp);
	public void uncacheImage(String name);
	public void sendPicture(byte[] data, String name, byte row, byte column, byte visibility, int subDimensionFlags);//for picture in picture
	
	public ClientMap getMapDisplay();
	public ClientInventory getInventoryDisplay();
	/**
	 * The ground display uses the same ClientInventory type as the inventory display, so both
	 * accept the same updates.
	 */
	public ClientInventory getGroundDisplay(); 
	public ClientStats getStatDisplay();
	
	public IClientInput getInput();
	public IServerOutput getServerOutput();

	public String getTitle();
	public void setTitle(String title);
	public void setMacroMode();
	public void setMapSize(int x, int y);

	public void setCommandMode();
	public void connectUI();
	public void disconnectUI();
	public Dimension getViewSize();
	public void sendSpells(String s);

	public boolean isUIKey(KeyEvent evt);
}
