package com.valbeza.net;

import java.net.URL;

/**
 * Told by WebFile how a download proceeds.
 */
public interface WebFileProgress {

	void setUrl( URL url );

	void setTotalBytes( long totalBytes );

	void setBytesReceived( int bytesReceived );

	void setDone( boolean done );
}
