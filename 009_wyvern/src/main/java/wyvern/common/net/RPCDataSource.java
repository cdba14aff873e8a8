package wyvern.common.net;

/**
 * Passed to RemoteInventory methods as the target for outgoing packets.
 */
public interface RPCDataSource {
	/**
	 * After this method is called, the datasource allows writing to the 
	 * output stream until the stream is closed.
	 * While the state is ready to write, packets are sent to the client. 
	 */
	void markReady();

}
