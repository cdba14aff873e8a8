package com.velsavia.license;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Obtains a floating license from the license server whose address was saved by the {@link LicenseServerDialog}.
 */
final class FloatingLicense
{
	private FloatingLicense()
	{
	}

	/**
	 * Obtain a floating license, and start the {@link LicenseClient} that keeps it refreshed.
	 *
	 * @param programName the program name to ask a license for.
	 * @param version     the program version to ask a license for.
	 * @return the license.
	 * @throws LicenseException if no server has been saved, or the server did not grant a license.
	 */
	static LicenseManager obtain(String programName, String version)
		throws LicenseException
	{
		InetAddress address;
		try
		{
			address = LicenseServerDialog.loadSavedAddress();
		}
		catch (UnknownHostException e)
		{
			throw new LicenseException(e);
		}
		if (address == null)
			throw new LicenseException("no license server has been chosen");

		LicenseClient client = new LicenseClient(address, LicenseServerDialog.loadPort(), programName, version);
		client.setDaemon(true);
		client.start();
		// the license held is one of the server's: its Host ID is the server's address
		return new LicenseManager(programName, version, null, address.getHostAddress(), 1);
	} // obtain()

} // class FloatingLicense
