package com.valbeza.io;

/**
 * A jar file or manifest that can't be read or parsed.
 */
public class JarException extends java.util.jar.JarException {

    public JarException(String message) {
        super(message);
    }
}
