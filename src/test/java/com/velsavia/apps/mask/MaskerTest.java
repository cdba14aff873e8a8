package com.velsavia.apps.mask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.velsavia.MainRunner;
import com.velsavia.platform.ExitStatus;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Masker refuses before anything else when no licence is had, even for a valid mask job. */
class MaskerTest {
    @TempDir Path tmp;

    @Test
    void refusesWithoutALicence() throws Exception {
        String in = MaskTestImages.write(tmp, "in", MaskTestImages.ramp(0));
        MainRunner r = MainRunner.run(tmp, "com.velsavia.apps.mask.Masker", in, in, "out");
        assertEquals(ExitStatus.NO_LICENSE.getStatus(), r.status, r.output);
        assertFalse(Files.exists(tmp.resolve("out.hdr")), r.output);
    }
}
