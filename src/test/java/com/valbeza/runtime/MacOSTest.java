/*
 * Builds .app bundles in a temp install folder through MacOS.addMacLauncher and inspects the files
 * left behind; mac() sets the fields both tests share. The Java case expects a stub launcher, an
 * icon, resource folders and an Info.plist with every JEX_ placeholder filled. The plain case
 * expects the install folder's script to be moved into the bundle under the short name with a
 * .command suffix. addMacLauncher returns the bundle name in the Java case and the script name in
 * the plain one.
 */
package com.valbeza.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MacOS writes .app bundles, with Info.plist filled from the templates shipped as resources. */
class MacOSTest {
    @TempDir Path tmp;

    private MacOS mac(Path installDir, String executable) {
        MacOS mac = new MacOS();
        mac.setInstallDir(installDir.toString());
        mac.setLongName("My Tool");
        mac.setShortName("tool");
        mac.setExecutableFile(executable);
        return mac;
    }

    @Test
    void javaAppBundleGetsStubScriptAndPlist() throws Exception {
        // Class path entries are split on ':' and each is written relative to $APP_PACKAGE/.., the
        // folder holding the bundle, so lib/a.jar becomes $APP_PACKAGE/../lib/a.jar and b.jar
        // becomes $APP_PACKAGE/../b.jar.
        String name = mac(tmp, "com.example.Main").addMacLauncher(true, false, "", "2.1", "lib/a.jar:b.jar",
                "-Xmx64m", "1.8+", "(c) Example", "tester", false);

        assertEquals("My Tool.app", name);
        Path contents = tmp.resolve("My Tool.app/Contents");
        assertTrue(Files.isExecutable(contents.resolve("MacOS/JavaApp.bin")));
        assertTrue(Files.isExecutable(contents.resolve("MacOS/tool")));
        // PkgInfo holds the four-character type APPL followed by four '?' characters in the
        // creator slot.
        assertEquals("APPL????", Files.readString(contents.resolve("PkgInfo")));
        assertTrue(Files.exists(contents.resolve("Resources/JavaApp.icns")));
        assertTrue(Files.isDirectory(contents.resolve("Resources/Java")));
        assertTrue(Files.isDirectory(contents.resolve("Resources/en.lproj")));

        String plist = Files.readString(contents.resolve("Info.plist"));
        // No JEX_ text may remain, which shows that every template placeholder was replaced.
        assertFalse(plist.contains("JEX_"), plist);
        for (String value : new String[] { "tool", "My Tool", "2.1", "(c) Example", "tester", "1.8+",
                "com.example.Main", "-Xmx64m", "$APP_PACKAGE/..", "$APP_PACKAGE/../lib/a.jar", "$APP_PACKAGE/../b.jar" }) {
            assertTrue(plist.contains("<string>" + value + "</string>"), value + " in\n" + plist);
        }
        assertFalse(Files.exists(contents.resolve(MacOS.InfoJavaTemplateFilename)), "the template copy is removed");
    }

    @Test
    void plainAppBundleHoldsTheLaunchScript() throws Exception {
        // The executable named in mac() has to exist in the install folder, because the plain
        // launcher moves it into the bundle as tool.command.
        Files.writeString(tmp.resolve("run"), "#!/bin/sh\n");
        String name = mac(tmp, "run").addMacLauncher(false, false, "", "3.0", "", "", "", "(c) Example", "tester", false);

        assertEquals("tool.command", name);
        Path contents = tmp.resolve("My Tool.app/Contents");
        assertTrue(Files.isExecutable(contents.resolve("MacOS/tool.command")));
        assertFalse(Files.exists(tmp.resolve("tool.command")), "the script moved into the bundle");
        String plist = Files.readString(contents.resolve("Info.plist"));
        assertFalse(plist.contains("JEX_"), plist);
        assertTrue(plist.contains("<string>My Tool</string>") && plist.contains("<string>3.0</string>"), plist);
    }
}
