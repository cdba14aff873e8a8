package com.velsavia.license;

/**
 * The kinds of {@link Message} passed between a {@link LicenseClient} and a license server.
 */
enum MessageType
{
	/** A client asks for a license. */
	REQUEST,
	/** The server grants a license. */
	ALLOW,
	/** The server refuses a request. */
	DENY,
	/** A client refreshes the license it holds. */
	REFRESH,
	/** The server acknowledges a refresh. */
	ACK,
	/** A client gives its license back. */
	RELEASE
} // enum MessageType
