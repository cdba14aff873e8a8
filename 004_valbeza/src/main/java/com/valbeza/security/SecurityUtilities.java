package com.valbeza.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Security related utilities.
 */
public class SecurityUtilities {

    /**
     * Uses the "SHA" algorithm by default.
     */
    public static String toDigestString(String text) {
        return toDigestString("SHA", text);
    }

    /**
     * @param type a valid MessageDigest type, including:
     * <ul>
     * <li>SHA
     * <li>SHA-1
     * <li>SHA-256
     * <li>SHA-384
     * <li>SHA-512
     * <li>MD5
     * <li>MD2
     * </ul>
     */
    public static String toDigestString(String type, String text) {

        int len;
        String hex;

        StringBuffer sb = new StringBuffer();
        byte[] digest = toDigest(type, text);

        for ( int ii=0; ii<digest.length; ii++ ) {

            // toHexString sign-extends negative bytes: (byte)0xAB gives "ffffffab", which the
            // trimming below cuts to "ab". A small byte like 0x05 gives "5", which is padded to
            // "05".
            hex = Integer.toHexString(digest[ii]);

            len = 2; // two hex digits per byte
            while ( hex.length() < len ) {
                hex = "0" + hex;
            }
            len = 2;
            while ( hex.length() > len ) {
                hex = hex.substring(1);
            }

            sb.append(hex);
        }

        return sb.toString();
    }

    public static byte[] toDigest(String text) {
        return toDigest("SHA", text);
    }

    /**
     * @param type a valid MessageDigest type, including:
     * <ul>
     * <li>SHA
     * <li>SHA-1
     * <li>SHA-256
     * <li>SHA-384
     * <li>SHA-512
     * <li>MD5
     * <li>MD2
     * </ul>
     */
    public static byte[] toDigest(String type, String text) {

        MessageDigest digester;
        byte[] digest;

        try {

            digester = MessageDigest.getInstance(type);
            // getBytes uses the platform default charset, so the same text can produce different
            // digests under different default charsets.
            digest = digester.digest( text.getBytes() );

        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm yields an empty array, so toDigestString then returns "".
            digest = new byte[0];
        }

        return digest;
    }
}
