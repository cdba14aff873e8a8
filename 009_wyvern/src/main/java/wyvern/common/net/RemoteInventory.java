package wyvern.common.net;

/**
 * Each call takes a type, so the player's inventory and the ground share the same add, remove,
 * modify and resend calls.
 */
public interface RemoteInventory {
	/**
	 * These type values are ints 0 and 1, unrelated to the INV_ and GND_ command bytes in
	 * RPCConstants.
	 */
	public static final int INVENTORY = 0;
	public static final int GROUND = 1;
    
    /**
     * Adds a value to the remote inventory.
     * @param type one of RemoteInventory.INVENTORY or RemoteInventory.GROUND.
     * @param slot the slot to add to
     */
    public void add(RPCDataSource out, int type, String name, String description,
            short image, short amount, short slot);
    
    /**
     * Removes a value from the inventory.
     * @param type one of RemoteInventory.INVENTORY or RemoteInventory.GROUND.
     * @param slot the slot to remove
     */
    public void remove(RPCDataSource out, int type, short slot);
    
    /**
     * Modifies a value in the inventory at the given slot.
     * @param type one of RemoteInventory.INVENTORY or RemoteInventory.GROUND.
     * @param slot the slot to modify
     */
    public void modify(RPCDataSource out, int type, String name,
            String description, short image, short amount, short slot);
    
	/**
	 * Send the complete inventory 
	 * @param names
	 * @param descriptions
	 * @param images
	 * @param counts
	 */
	public void resend(RPCDataSource out, int type, String names[],
            String descriptions[], short images[], short counts[]);
}
