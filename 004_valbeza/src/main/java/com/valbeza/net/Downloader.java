package com.valbeza.net;

/**
 * A download running in the background that the user can stop.
 */
public interface Downloader {

	boolean isDownloading( );

	void userCanceled( );
}
