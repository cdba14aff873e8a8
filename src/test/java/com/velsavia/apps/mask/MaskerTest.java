package com.velsavia.apps.mask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.MainRunner;
import com.velsavia.license.LicenseManager;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Masker refuses before anything else when no licence is had, even for a valid mask job; a licence line made in another process is no licence. */
class MaskerTest {
    @TempDir Path tmp;

    /** Masker, with the licence file args[0] named as -Dlicense.filename names it and the rest as its arguments. */
    public static void main(String[] args) throws Exception {
        System.setProperty(LicenseManager.LICENSE_FILENAME_PROPERTY, args[0]);
        Masker.main(Arrays.copyOfRange(args, 1, args.length));
    }

    @Test
    void refusesWithoutALicence() throws Exception {
        String in = MaskTestImages.write(tmp, "in", MaskTestImages.ramp(0));
        MainRunner r = MainRunner.run(tmp, "com.velsavia.apps.mask.Masker", in, in, "out");
        assertEquals(ExitStatus.NO_LICENSE.getStatus(), r.status, r.output);
        assertFalse(Files.exists(tmp.resolve("out.hdr")), r.output);
    }

    @Test
    void refusesALicenceLineMadeInAnotherProcess() throws Exception {
        String in = MaskTestImages.write(tmp, "in", MaskTestImages.ramp(0));
        Path file = tmp.resolve("license.txt");
        Files.writeString(file, LicenseManager.buildLicenseLine("JimTools", Build.getMajorVersion(),
                Platform.getHostIds().get(0), new Date(System.currentTimeMillis() + 30 * 86400000L), 0, "Tests") + "\n");
        MainRunner r = MainRunner.run(tmp, MaskerTest.class.getName(), file.toString(), in, in, "out");
        assertEquals(ExitStatus.NO_LICENSE.getStatus(), r.status, r.output);
        assertTrue(r.output.contains("is invalid"), r.output);
        assertFalse(Files.exists(tmp.resolve("out.hdr")), r.output);
    }
}
