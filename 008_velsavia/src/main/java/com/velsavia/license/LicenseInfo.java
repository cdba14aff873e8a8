package com.velsavia.license;

import java.net.InetAddress;

/**
 * What a license server knows of a license it is asked for: the client UID it would have, how many
 * licenses the server's license data allows for the program and version, and how long it lasts.
 */
class LicenseInfo
{
	/**
	 * The last Client UID handed out.
	 */
	private static long lastUid = 0;

	private final long uid;
	private final String version;
	private final long linger;
	private final int numLicenses;
	private final long expiryTime;


	private LicenseInfo(long uid, String version, long linger, int numLicenses)
	{
		this.uid = uid;
		this.version = version;
		this.linger = linger;
		this.numLicenses = numLicenses;
		this.expiryTime = System.currentTimeMillis() + linger;
	}


	/**
	 * Create the LicenseInfo for a request.
	 *
	 * @param address     the address of the requesting client.
	 * @param hostName    the host name of the requesting client.
	 * @param licenseData the server's license: a floating {@link LicenseManager}, or null if it has none.
	 * @param linger      how long a license lasts without a refresh, in milliseconds.
	 * @param program     the requested program.
	 * @param version     the requested version.
	 * @return the LicenseInfo; it allows no licenses unless the license data is for this program and version.
	 */
	static LicenseInfo create(InetAddress address, String hostName, Object licenseData, long linger,
		String program, String version)
	{
		int numLicenses = 0;
		if (licenseData instanceof LicenseManager)
		{
			LicenseManager license = (LicenseManager)licenseData;
			if (license.getProgramName().equals(program) && license.getVersion().equals(version))
				numLicenses = Math.max(0, license.getMaxUsers());
		}
		synchronized (LicenseInfo.class)
		{
			return new LicenseInfo(++lastUid, version, linger, numLicenses);
		}
	} // create()


	/**
	 * @return the number of licenses allowed for the requested program and version.
	 */
	int getNumLicenses()
	{
		return this.numLicenses;
	}


	/**
	 * @return the Client UID.
	 */
	long getUid()
	{
		return this.uid;
	}


	/**
	 * @return the requested version.
	 */
	String getVersion()
	{
		return this.version;
	}


	/**
	 * @return how long the license lasts without a refresh, in milliseconds.
	 */
	long getLinger()
	{
		return this.linger;
	}


	/**
	 * @return true if the license has lasted its linger time.
	 */
	boolean isExpired()
	{
		return System.currentTimeMillis() > this.expiryTime;
	}

} // class LicenseInfo
