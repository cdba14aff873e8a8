package com.velsavia.license;

/**
 * A program's licence, as handed to the platform set-up (a program that needs none passes null).
 * It is obtained through the {@link LicenseManager}: a Node-Locked licence from a licence file, or a
 * floating licence from a licence server.
 */
public class License
{
	/**
	 * The licence that was obtained.
	 */
	private final LicenseManager manager;

	private License(LicenseManager manager)
	{
		this.manager = manager;
	}

	/**
	 * Obtains a licence for the given program and version.
	 *
	 * @param productName the name of the program.
	 * @param version     the version of the program.
	 * @return the licence, or null if none could be obtained.
	 */
	public static License obtain(String productName, String version)
	{
		final LicenseManager manager = LicenseManager.obtain(productName, version);
		return manager == null ? null : new License(manager);
	}
} // class License
