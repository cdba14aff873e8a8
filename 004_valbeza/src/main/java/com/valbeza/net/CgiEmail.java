package com.valbeza.net;

/**
 * An e-mail sent through a CGI script on its own thread.
 */
public class CgiEmail {

	private Thread thread;

	/**
	 * @return the thread sending the mail, or null before one is started
	 */
	public Thread getThread( ) {
		return thread;
	}
}
