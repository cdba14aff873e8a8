/*
 * Tests install a laid-out application whose jex.control names custom panel classes, then check
 * the files those panels leave behind. They borrow a JExpressInstallerTest instance for its
 * layOut, install and record of shown panels, pointing its tmp at this test's folder first. Files
 * written under app() before layOut become the application's archive, while files written into
 * dest or the installer folder afterwards stand for what already sits on disk or beside the
 * installer. One test calls a sample panel's template step directly, and one runs InstallerDriver
 * in a child JVM to answer the update panel.
 */
package com.valbeza.JExpress.Installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Custom panels of the older and newer installer versions and the samples, named in jex.control's
 * custom*WizardPanelClass properties and walked by a silent install (JExpressInstallerTest's
 * install folder and child JVM).
 */
class CustomPanelsTest {
    /**
     * Assigned to installer.tmp by the tests that lay out, so the installer works inside this
     * folder.
     */
    @TempDir Path tmp;
    JExpressInstallerTest installer = new JExpressInstallerTest();

    /** Writes files of the application's archive (before layOut) or of any folder. */
    Path write(Path dir, String name, String text) throws Exception {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    Path app() {
        // The application's files; write here only before layOut so they are packed.
        return tmp.resolve("files/App");
    }

    @Test
    void olderPanelsKeepThePlatformSettingsAndMoveTheBuildersFiles() throws Exception {
        installer.tmp = tmp;
        write(app(), "platforms/Linux/platform.properties", "jvm=default\n");
        write(app(), "Loose.class", "loose");
        write(app(), "JExpressBuilder.class", "basic builder");
        write(app(), "com/valbeza/JExpress/Build/JExpressRegistration.class", "registration");
        write(app(), "JExpress/keep.txt", "");
        PropertyList control = installer.layOut();
        Path dest = installer.dest;
        // Written to the destination before installing, so this jvm=custom must survive both in
        // the file and in its .bak copy.
        write(dest, "platforms/Linux/platform.properties", "jvm=custom\n");
        // Placed beside the installer; it is expected to end up in platforms/Linux.
        write(installer.folder, "jrelnx.bin", "jvm installer");
        String pkg = "com.valbeza.JExpress.Installer.";
        control.setProperty("customAfterDirectoryWizardPanelClass", pkg + "BackupProperties");
        // Several panel classes share one property, separated by spaces.
        control.setProperty("customAfterFilesInstalledWizardPanelClass", pkg + "RestoreProperties " + pkg + "ReleaseBasicPanel "
            + pkg + "CopyClassFiles.class " + pkg + "CopyPlatformFiles " + pkg + "TIPanel " + pkg + "CopyThemePack");
        // The install must return 0; the last two arguments are the quiet flag and the
        // destination.
        assertEquals(0, installer.install(control, "none", "Yes", "-q", dest.toString()));
        // shown records panel names; containsAll checks presence only, not order.
        assertTrue(installer.shown.containsAll(List.of("BackupProperties", "RestoreProperties", "FinalPanel")), installer.shown.toString());
        assertEquals("jvm=custom\n", Files.readString(dest.resolve("platforms/Linux/platform.properties")));
        assertEquals("jvm=custom\n", Files.readString(dest.resolve("platforms/Linux/platform.properties.bak")));
        // The root classes are expected to be removed or moved under com/valbeza/JExpress/Build,
        // and the moved file is expected as a delfile entry in JExpress/uninstall.
        assertFalse(Files.exists(dest.resolve("JExpressBuilder.class")));
        assertFalse(Files.exists(dest.resolve("Loose.class")));
        assertEquals("loose", Files.readString(dest.resolve("com/valbeza/JExpress/Build/Loose.class")));
        assertFalse(Files.exists(dest.resolve("com/valbeza/JExpress/Build/JExpressRegistration.class")));
        assertEquals("jvm installer", Files.readString(dest.resolve("platforms/Linux/jrelnx.bin")));
        assertTrue(Files.readString(dest.resolve("JExpress/uninstall")).contains("delfile\t" + dest.resolve("com/valbeza/JExpress/Build/Loose.class")));
    }

    @Test
    void theBuildersOwnPanelsSetUpItsDataAndMenusAndTheSampleMakesTheToolsExecutable() throws Exception {
        installer.tmp = tmp;
        for (String project : new String[] {"Hello World", "Hello Service"}) {
            // Each sample project ships two option files; one options.jex per project is expected
            // afterwards, with its build directory under the destination and the install-time
            // licence check off.
            write(app(), "projects/" + project + "/HelloUnix.jex", "packageName=" + project + "\n");
            write(app(), "projects/" + project + "/HelloWin.jex", "packageName=" + project + "\n");
        }
        write(app(), "config/jex.developer", "");
        write(app(), "JExpressLicense.html", "licence");
        write(app(), "com/valbeza/JExpress/Builder/JExpressRegistration.class", "registration");
        write(app(), "platforms/Linux/platform.properties", "");
        write(app(), "Jim", "#!/bin/sh\n");
        PropertyList control = installer.layOut();
        Path dest = installer.dest;
        write(installer.folder, "jrelnx.bin", "jvm installer");
        PropertyList menus = new PropertyList();
        // Two menu entries, each a nested PropertyList stored under its name; only builder is
        // expected in the destination, not manual.
        for (String name : new String[] {"Builder", "Manual"}) {
            PropertyList menu = new PropertyList();
            menu.setProperty("shortName", name.toLowerCase());
            menu.setProperty("longName", name);
            menu.setProperty("executableFile", "Jim");
            menu.setProperty("iconFilename", "jim.png");
            menus.setProperty(name, menu.toString());
        }
        control.setPropertyListProperty("menus", menus);
        String pkg = "com.valbeza.JExpress.CustomInstaller.";
        control.setProperty("customAfterFilesInstalledWizardPanelClass", pkg + "ConfigDistribution " + pkg + "CopyPlatformFiles "
            + pkg + "TIPanel " + pkg + "ConfigJExpressMenus CompleteJavaInstallPanel");
        // Points user.home of the install run at a folder under tmp.
        installer.options.add("-Duser.home=" + Files.createDirectories(tmp.resolve("home")));
        assertEquals(0, installer.install(control, "none", "Yes", "-q", dest.toString()));
        assertTrue(installer.shown.containsAll(List.of("ConfigDistribution", "ConfigJExpressMenus", "FinalPanel")), installer.shown.toString());

        Path hello = dest.resolve("projects/Hello World");
        PropertyList options = new PropertyList();
        options.load(hello.resolve("options.jex").toFile());
        assertEquals(dest.resolve("Hello").toString(), options.getProperty("localBuildDirectory"));
        assertEquals("false", options.getProperty("checkLicenseDuringInstall"));
        assertFalse(Files.exists(hello.resolve("HelloWin.jex")) || Files.exists(hello.resolve("HelloUnix.jex")));
        assertTrue(Files.exists(dest.resolve("projects/Hello Service/options.jex")));
        assertTrue(Files.readString(dest.resolve("config/jex.developer")).contains("currentProjectDirectory"));
        assertEquals("licence", Files.readString(dest.resolve("License.html")));
        assertEquals("jvm installer", Files.readString(dest.resolve("platforms/Linux/jrelnx.bin")));
        assertFalse(Files.exists(dest.resolve("com/valbeza/JExpress/Builder/JExpressRegistration.class")));
        assertTrue(Files.exists(dest.resolve("builder")));
        assertFalse(Files.exists(dest.resolve("manual")));
        assertTrue(Files.isExecutable(dest.resolve("Jim")));
    }

    /** The sample works on Windows NT only: its template step is called here, in a running installer. */
    @Test
    void theServiceSampleFillsItsTemplates() throws Exception {
        // Sets Installer's static installer field to a fresh Installer for the call, then disposes
        // and clears it in finally.
        Field running = Installer.class.getDeclaredField("installer");
        running.setAccessible(true);
        running.set(null, new Installer());
        PropertyList properties = new PropertyList();
        properties.setProperty("applicationDirectory", "/opt/app");
        // NTServicePrepare is in the default package and is built reflectively with a null Log.
        Object panel = Class.forName("NTServicePrepare").getConstructor(PropertyList.class, Log.class).newInstance(properties, null);
        Path template = write(tmp, "install.tpl", "[$AppDir]/bin [$JavaHomeDir] [$AppDir]\n");
        File bat = tmp.resolve("install.bat").toFile();
        try {
            panel.getClass().getMethod("replace", File.class, File.class).invoke(panel, template.toFile(), bat);
        } finally {
            ((Installer)running.get(null)).dispose();
            running.set(null, null);
        }
        // Each [$AppDir] becomes applicationDirectory and [$JavaHomeDir] this JVM's java.home.
        assertEquals("/opt/app/bin " + System.getProperty("java.home") + " /opt/app", Files.readString(bat.toPath()).trim());
    }

    @Test
    void theUpdatePanelRefusesAShortSerialNumber() throws Exception {
        installer.tmp = tmp;
        PropertyList control = installer.layOut();
        control.setProperty("customAfterWelcomeWizardPanelClass", "com.valbeza.JExpress.Installer.CustomerUpdatePanel");
        // Saved into the installer folder, where the child runs and reads it.
        control.save(installer.folder.resolve("jex.control").toFile());
        Path out = tmp.resolve("out.txt");
        // InstallerDriver takes its actions from system properties: click Next, answer OK and type
        // the three texts, the last being the serial number the panel must refuse.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", installer.folder + File.pathSeparator + System.getProperty("java.class.path"),
            "-Dclick=Next", "-Danswers=OK", "-Dtexts=Ann,ann,1234567", InstallerDriver.class.getName(), installer.folder.toString())
            .directory(installer.folder.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        try {
            // Polls up to 100 times at 200 ms for a first dialog line, then waits 1.5 seconds for
            // later output before killing the child.
            for (int i = 0; i < 100 && !Files.readString(out).contains("dialog:"); i++) {
                Thread.sleep(200);
            }
            Thread.sleep(1500);
        } finally {
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
        String text = Files.readString(out);
        // The invalid-number dialog must appear, no name prompt may follow, and nothing may be
        // installed.
        assertTrue(text.contains("dialog: Invalid user id and/or serial number."), text);
        assertFalse(text.contains("dialog: Enter your name"), text);
        assertFalse(Files.exists(installer.dest));
    }
}
