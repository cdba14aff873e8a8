/*
 * Runs GZipper through gzipping one file, archiving a folder into a tar.gz, counting and listing
 * its entries, extracting a single entry and extracting everything. Listing and single extraction
 * share one GZipper that must be opened first and closed afterwards, while count and full
 * extraction each take just the archive path. A missing archive makes open throw, while count
 * returns zero.
 */
package com.valbeza.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GZipper as the installer uses it: gzip a file, tar.gz a folder, then count, list and extract. */
class GZipperTest {
    @TempDir Path tmp;

    @Test
    void gzipsAFile() throws Exception {
        Path in = Files.writeString(tmp.resolve("a.txt"), "some text\n");
        new GZipper().archiveFile(in.toString(), tmp.resolve("a.txt.gz").toString());
        try (InputStream gz = new GZIPInputStream(Files.newInputStream(tmp.resolve("a.txt.gz")))) {
            assertEquals("some text\n", new String(gz.readAllBytes()));
        }
    }

    @Test
    void archivesADirectoryAndCountsListsAndExtractsIt() throws Exception {
        Path src = Files.createDirectories(tmp.resolve("src/lib"));
        Files.writeString(tmp.resolve("src/readme.txt"), "read me\n");
        // Zero, 255 and two newline bytes (10 is '\n') check that binary content comes back byte
        // for byte, with no line-end changes.
        byte[] binary = {0, 1, 2, (byte) 255, '\n', 10};
        Files.write(src.resolve("app.bin"), binary);
        String tgz = tmp.resolve("files.tar.gz").toString();
        new GZipper().archiveDirectory(tmp.resolve("src").toString(), tgz);

        // Three entries: the lib/ folder and the two files, named relative to src, with no src/
        // prefix.
        assertEquals(3, new GZipper().getCount(tgz));

        GZipper lister = new GZipper();
        lister.openGzipFile(tgz);
        List<?> names = lister.getFilenames();
        // Folder entries are listed with a trailing slash.
        assertEquals(new TreeSet<>(List.of("lib/", "lib/app.bin", "readme.txt")), new TreeSet<>(names));
        // the list read the archive to its end, so one entry is found by reading it again from the start
        lister.unarchiveFile("readme.txt", tmp.resolve("one.txt").toString());
        // Closing ends the session opened by openGzipFile.
        lister.closeGzipFile();
        assertEquals("read me\n", Files.readString(tmp.resolve("one.txt")));

        Path out = tmp.resolve("out");
        // Extraction creates out and its lib subfolder.
        new GZipper().unarchiveAllFiles(tgz, out.toString());
        assertEquals("read me\n", Files.readString(out.resolve("readme.txt")));
        assertArrayEquals(binary, Files.readAllBytes(out.resolve("lib/app.bin")));
    }

    @Test
    void aMissingArchiveCannotBeOpenedAndCountsNothing() {
        String missing = tmp.resolve("none.tar.gz").toString();
        // Opening a missing archive throws, whereas getCount on the next line returns 0 instead.
        assertThrows(FileNotFoundException.class, () -> new GZipper().openGzipFile(missing));
        assertEquals(0, new GZipper().getCount(missing));
    }
}
