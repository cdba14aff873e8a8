package com.velsavia.license;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The one-way hash from which licence keys are made. It is keyed on a secret of the licence issuer,
 * which this program does not hold: in its place a secret is drawn at random when the class loads,
 * so a key made outside the running program never matches and every licence file is refused.
 */
final class Digest
{
	private static final SecretKeySpec secret;
	static
	{
		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		secret = new SecretKeySpec(bytes, "HmacSHA256");
	}

	private Digest()
	{
	}

	/**
	 * Hashes a String.
	 *
	 * @param s the String to hash.
	 * @return the HMAC-SHA-256 of the String's UTF-8 bytes under the secret, as upper-case hexadecimal digits.
	 */
	static String hash(String s)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(secret);
			return HexFormat.of().withUpperCase().formatHex(mac.doFinal(s.getBytes(StandardCharsets.UTF_8)));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	} // hash()

} // class Digest
