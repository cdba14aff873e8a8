/*
 * Encodes bytes as standard Base64 text through the JDK encoder.
 */
package com.valbeza.util;

/**
 * Base64 encoding.
 */
public class Base64 {

    public static String toString(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
