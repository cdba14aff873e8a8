/*
 * Exercises the ways the installer reads its files: FileSystem fetching from a host url served by
 * a loopback HTTP server, the package's JarFile extracting a named entry to a folder, and
 * LineEndingInputFilter turning line ends in text into the platform's. The host url is static
 * state, so the url test resets it when done.
 */
package com.valbeza.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How the installer gets its files: from its control url, from its jar, and as text. */
class FileSystemTest {
    @TempDir Path tmp;

    @Test
    void getsFilesFromTheControlUrl() throws Exception {
        // Port 0 lets the system pick a free loopback port, read back with getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /app/jex.control gets a 200 with a body; any other path under /app/ gets a 404.
        server.createContext("/app/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/app/jex.control");
            byte[] body = (found ? "appName=Demo\n" : "none").getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The url has no trailing slash; getFileStream("jex.control") is expected to request
            // /app/jex.control.
            FileSystem.setHostUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/app");
            Path control = tmp.resolve("jex.control");
            // getFile copies the stream into the named file and returns true on success.
            assertTrue(FileSystem.getFile(control.toString(), FileSystem.getFileStream("jex.control")));
            assertEquals("appName=Demo\n", Files.readString(control));
            // A 404 gives a null stream rather than an exception.
            assertEquals(null, FileSystem.getFileStream("missing.txt"));
        } finally {
            // The host url is static, so it is cleared to keep other tests reading local files.
            FileSystem.setHostUrl("");
            server.stop(0);
        }
    }

    @Test
    void extractsAnEntryOfTheInstallerJarAndRefusesAMissingOne() throws Exception {
        Path jar = tmp.resolve("install.jar");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("files.tar.gz"));
            out.write("archive".getBytes());
        }
        // This is the package's own JarFile, not java.util.jar.JarFile, which is not imported.
        JarFile jarFile = new JarFile(jar.toString());
        // The dest folder does not exist beforehand, so extraction has to create it.
        jarFile.unarchiveFileToDirectory("files.tar.gz", tmp.resolve("dest").toFile());
        assertThrows(FileNotFoundException.class, () -> jarFile.unarchiveFileToDirectory("none.zip", tmp.toFile()));
        jarFile.close();
        assertEquals("archive", Files.readString(tmp.resolve("dest/files.tar.gz")));
    }

    @Test
    void readsATextEntryOfAZipWithThisPlatformsLineEnds() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write("one\r\ntwo\n".getBytes());
        }
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
        in.getNextEntry();
        // Static setting: names ending in txt count as text for the name-based constructor below.
        LineEndingInputFilter.setTextExtensions("txt");
        InputStream text = new LineEndingInputFilter("readme.txt", in);
        String eol = System.lineSeparator();
        // Example: "one\r\ntwo\n" becomes "one", eol, "two", eol; both CRLF and a bare LF turn
        // into the platform separator.
        assertEquals("one" + eol + "two" + eol, new String(text.readAllBytes()));
    }

    @Test
    void keepsACarriageReturnThatEndsNoLine() throws Exception {
        // The stream-only constructor has no file name, so text mode is set by hand on the next
        // line.
        LineEndingInputFilter text = new LineEndingInputFilter(new ByteArrayInputStream("a\rb\r\nc\r".getBytes()));
        text.setIsText(true);
        // Only CR followed by LF counts as a line end: "a\rb\r\nc\r" keeps the lone CR after a and
        // the one at the very end.
        assertEquals("a\rb" + System.lineSeparator() + "c\r", new String(text.readAllBytes()));
    }
}
