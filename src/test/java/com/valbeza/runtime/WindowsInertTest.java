/*
 * Calls the Windows helpers on a non-Windows system and expects null, false, -1 or the unchanged
 * input from each, with no exception. The second test fakes os.name and os.version to check
 * OS.isSecureWindows at 6.1 and 5.1. It restores the real values in a finally block so later tests
 * see the true system.
 */
package com.valbeza.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Off Windows the Windows classes answer their "not available" values and throw nothing. */
class WindowsInertTest {
    @TempDir Path tmp;

    @Test
    void windowsClassesAreInertOnLinux() {
        // Fails at once on Windows, where none of the following answers would hold.
        assertFalse(OS.isWindows());
        assertNull(WindowsDirs.getWindowsDirectory());
        assertNull(WindowsDirs.getMenuDir(WindowsConstants.AllUsers));
        assertNull(WindowsDirs.getStartupMenuDir(WindowsConstants.CurrentUser));
        assertNull(WindowsDirs.getDocumentsDirectory());
        assertNull(WindowsCommands.getProcessorArchitecture());
        assertFalse(WindowsCommands.isWow64Process());
        // -1 marks unknown free space; the returned Long is unboxed for the comparison.
        assertEquals(-1L, WindowsCommands.getFreeDiskSpace("C:").longValue());
        // Off Windows the path comes back exactly as given.
        assertEquals(tmp.toString(), WindowsCommands.getAncientShortPath(tmp.toString()));
        assertFalse(new WindowsMenus().addMenuItem("Group", "App", tmp.toString(), "app.exe", "", "App", ""));
        assertFalse(new WindowsServices().installService("svc", "Service", "svc.exe", true));
        assertFalse(OS.isSecureWindows());
    }

    @Test
    void secureWindowsIsVistaAndLater() {
        String name = System.getProperty("os.name");
        String version = System.getProperty("os.version");
        try {
            // isSecureWindows reads both properties when called, so setting them changes its
            // answer straight away.
            System.setProperty("os.name", "Windows 7");
            System.setProperty("os.version", "6.1");
            assertTrue(OS.isSecureWindows());
            System.setProperty("os.name", "Windows XP");
            System.setProperty("os.version", "5.1");
            assertFalse(OS.isSecureWindows());
        } finally {
            System.setProperty("os.name", name);
            System.setProperty("os.version", version);
        }
    }
}
