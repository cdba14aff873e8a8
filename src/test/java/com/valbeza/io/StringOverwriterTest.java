/*
 * Runs StringOverwriter's command on a file and checks that every match of the search string was
 * replaced, with the file length unchanged.
 */
package com.valbeza.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command overwrites every match in place, also one split across its 50000-byte reads. */
class StringOverwriterTest {
    @TempDir Path tmp;

    @Test
    void commandOverwritesInPlaceWithPadding() throws Exception {
        // The second match starts at byte 7 + 49990 = 49997 and ends at 50002, so it straddles the
        // end of the first 50000-byte read.
        String text = "WORLDX " + "x".repeat(50000 - 10) + "WORLDX tail WORLDX";
        Path file = tmp.resolve("f.txt");
        Files.write(file, text.getBytes(StandardCharsets.US_ASCII));

        StringOverwriter.main(new String[] {file.toString(), "WORLDX", "abc"});

        // The replacement is padded with spaces to the search string's length, "abc" plus three
        // spaces for six bytes, so nothing in the file shifts.
        String expected = text.replace("WORLDX", "abc   ");
        assertEquals(expected, Files.readString(file, StandardCharsets.US_ASCII));
    }
}
