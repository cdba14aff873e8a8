/*
 * Checks where TempFiles makes a named temporary folder once its cached folder name is cleared,
 * putting the static state back afterwards.
 */
package com.valbeza.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The installer's temporary folder. */
class TempFilesTest {
    @Test
    void theTemporaryFolderIsMadeInTheSystemTempArea() throws Exception {
        // tempDirname and the default folder are static, so both are saved and restored for other
        // tests.
        String before = TempFiles.tempDirname;
        File beforeDefault = TempFiles.getDefaultDirectory();
        // Null makes getTempDirectory work the folder out again instead of using a cached one.
        TempFiles.tempDirname = null;
        try {
            File made = new File(TempFiles.getTempDirectory("tempfilestest"));
            made.delete();
            // The expected /tmp path holds on Unix-like systems.
            assertEquals(new File("/tmp/tempfilestest").getCanonicalPath(), made.getPath());
        } finally {
            TempFiles.tempDirname = before;
            TempFiles.setDefaultDirectory(beforeDefault);
        }
    }
}
