package com.valbeza.net;

/**
 * Marks a class that shows a Downloader's progress.
 */
public interface DownloaderStatus {
}
