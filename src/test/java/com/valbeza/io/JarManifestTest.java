/*
 * Builds a JarManifest with one header and one file section, writes it into a zip and reads it
 * back from that zip, checking the headers and the digests it computed. The digests are checked
 * against SHA-1 and MD5 computed here and Base64-encoded. A manifest line without a colon is
 * rejected when read.
 */
package com.valbeza.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A manifest with SHA and MD5 digests written into a jar and read back from it. */
class JarManifestTest {
    @TempDir Path tmp;

    /**
     * Base64 of the raw digest bytes, the form in which the manifest stores digests.
     */
    private static String digest(String algorithm, byte[] data) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(data));
    }

    @Test
    void writesDigestsAndReadsThemBack() throws Exception {
        byte[] data = "file contents".getBytes();
        Path file = Files.write(tmp.resolve("a.txt"), data);
        JarManifest manifest = new JarManifest();
        manifest.addHeader("Created-By", "tests");
        // The section reads the local file's bytes for its digests but records the name given,
        // dir/a.txt, not the local path.
        manifest.addSection(JarManifest.createSection(file.toString(), "dir/a.txt"));
        Path jar = tmp.resolve("m.jar");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
            // write places the manifest as an entry of the zip, where the ZipFile constructor
            // below finds it.
            manifest.write(out);
        }

        try (ZipFile zip = new ZipFile(jar.toFile())) {
            JarManifest read = new JarManifest(zip);
            assertEquals("tests", read.getHeader().getProperty("Created-By"));
            // Manifest-Version 1.0 is present although the test never set it.
            assertEquals("1.0", read.getHeader().getProperty("Manifest-Version"));
            List<?> sections = read.getItems();
            assertEquals(1, sections.size());
            Properties section = (Properties) sections.get(0);
            assertEquals("dir/a.txt", section.getProperty("Name"));
            // The manifest calls SHA-1 "SHA", as the next check shows.
            assertEquals("SHA MD5", section.getProperty("Digest-Algorithms"));
            assertEquals(digest("SHA-1", data), section.getProperty("SHA-Digest"));
            assertEquals(digest("MD5", data), section.getProperty("MD5-Digest"));
        }
    }

    @Test
    void aLineWithoutColonIsRejected() {
        // "Manifest-Version 1.0" lacks the colon between name and value, so parsing throws
        // JarException.
        assertThrows(JarException.class,
                () -> new JarManifest(new ByteArrayInputStream("Manifest-Version 1.0\n".getBytes())));
    }
}
