/*
 * Keeps one process-wide last error, as a message and an optional exception that are set and
 * cleared together, and loads resources from the classpath root. The resource helpers record
 * failures through rememberError instead of throwing, so callers check the boolean or null result
 * and then getLastError.
 */
package com.valbeza.lang;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Remembers the last error, and gets files and icons from the classpath.
 */
public class LangUtilities {

    /**
     * Static and unsynchronized, so a later error from any thread replaces an earlier one.
     */
    private static Exception lastException = null;
    private static String lastError = null;

    public static boolean isError() {
        return lastError != null || lastException != null;
    }

    public static Exception getLastException() {
        return lastException;
    }

    public static String getLastError() {
        // A null message with a stored exception, as from rememberError(null, e), falls back to
        // the exception's text.
        if (lastError == null && lastException != null) {
            return lastException.toString();
        }
        return lastError;
    }

    public static void clearError() {
        lastError = null;
        lastException = null;
    }

    public static void rememberError(Exception e) {
        // A null exception stores null in both fields, which leaves isError false, just as
        // clearError does.
        rememberError(e == null ? null : e.toString(), e);
    }

    public static void rememberError(String message) {
        rememberError(message, null);
    }

    public static void rememberError(String message, Exception e) {
        lastError = message;
        lastException = e;
    }

    /**
     * Copies the classpath resource named by the path's file name to that path, making its
     * folder if needed. Returns true if the file was written.
     */
    public static boolean getResourceAsFile(String path) {
        boolean ok = false;
        File file = new File(path);
        // Only the file name of path is looked up, and getResource adds a leading slash, so
        // "lib/x/JavaApp.exe" is read from "/JavaApp.exe" at the classpath root, not relative to
        // this class's package.
        InputStream in = getResourceAsStream(file.getName());
        if (in == null) {
            rememberError("no resource " + file.getName());
        } else {
            try {
                try {
                    // getAbsoluteFile gives a parent even for a bare name like "a.txt", whose own
                    // getParentFile would be null.
                    File dir = file.getAbsoluteFile().getParentFile();
                    if (dir != null) {
                        dir.mkdirs();
                    }
                    OutputStream out = new FileOutputStream(file);
                    try {
                        in.transferTo(out);
                        ok = true;
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                rememberError("unable to write " + path, e);
                // Reset because the exception may come from out.close() or in.close() after
                // transferTo already set ok.
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Returns the icon from the file in dir, or else from the classpath; null if it is in
     * neither.
     */
    public static ImageIcon getImageIcon(String name, String dir) {
        ImageIcon icon = null;
        if (dir != null && dir.length() > 0 && new File(dir, name).isFile()) {
            icon = new ImageIcon(new File(dir, name).getPath());
        } else {
            URL url = getResource(name);
            if (url != null) {
                icon = new ImageIcon(url);
            }
        }
        return icon;
    }

    private static URL getResource(String name) {
        return LangUtilities.class.getResource(name.startsWith("/") ? name : "/" + name);
    }

    private static InputStream getResourceAsStream(String name) {
        URL url = getResource(name);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            rememberError("unable to read resource " + name, e);
            return null;
        }
    }
}
