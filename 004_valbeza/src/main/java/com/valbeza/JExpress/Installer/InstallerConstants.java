package com.valbeza.JExpress.Installer;

/**
 * The installer classes implement this interface; it holds no constants of its own.
 */
public interface InstallerConstants {
}
