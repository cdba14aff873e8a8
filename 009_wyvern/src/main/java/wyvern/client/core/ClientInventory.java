/*
 * Declares the updates an inventory-style display accepts: adding, modifying, removing by short
 * index, clearing, and resending its contents as arrays.
 */
package wyvern.client.core;

public interface ClientInventory {
	public void add(String descIn, String imgIn, short flags, short type, short modifications);
	public void remove(short index);
	public void removeAll();
	public void modify(String descIn, String imgIn, short flags, short index, short modifications);
	public void resend(String[] descriptions, String[] images, short[] masks, short[] flags);
}
