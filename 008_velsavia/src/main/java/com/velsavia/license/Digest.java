package com.velsavia.license;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * The one-way hash from which licence keys are made.
 */
final class Digest
{
	private Digest()
	{
	}

	/**
	 * Hashes a String.
	 *
	 * @param s the String to hash.
	 * @return the SHA-256 digest of the String's UTF-8 bytes, as upper-case hexadecimal digits.
	 */
	static String hash(String s)
	{
		try
		{
			return HexFormat.of().withUpperCase().formatHex(
				MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	} // hash()

} // class Digest
