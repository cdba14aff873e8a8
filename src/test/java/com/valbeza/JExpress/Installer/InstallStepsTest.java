/*
 * Runs the installer's later steps end to end in a child JVM, reusing a JExpressInstallerTest
 * instance for the install folder, jex.control and install.jar, then checks what lands on disk.
 * Each test adds control properties or files to the layout and then installs silently with -q into
 * run.dest. The run object carries the shared state: folder, dest, options, workDir and the shown
 * panels parsed from wizard.log. layOut must run first, because repack, bundleJvm, addMenu and
 * installSilently all read run.folder or control. The child JVM's user.home points at a temporary
 * home, so desktop menus and [$UserHomeDir] paths resolve under the temp folder.
 */
package com.valbeza.JExpress.Installer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbeza.io.GZipper;
import com.valbeza.io.JarManifest;
import com.valbeza.io.Pack200;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The install steps (files, bundled JVM, menus and launch scripts, uninstaller, updater control,
 * launching the app) run from the installer's start on install folders laid out as in
 * JExpressInstallerTest, with a temporary home.
 */
class InstallStepsTest {
    @TempDir Path tmp;
    /**
     * Its tmp is assigned in layOut before any of its helpers run, so everything it writes goes
     * under this class's temp folder.
     */
    JExpressInstallerTest run = new JExpressInstallerTest();
    /**
     * The jex.control list returned by run.layOut; tests add properties to it, and installSilently
     * saves it into the setup folder.
     */
    PropertyList control;
    /**
     * files is the App folder archived as AppJex.tar.gz, and home is the child JVM's user.home.
     */
    Path home, files;

    @BeforeEach
    void layOut() throws Exception {
        // Must come before run.layOut, which resolves every path from run.tmp.
        run.tmp = tmp;
        control = run.layOut();
        files = tmp.resolve("files/App");
        home = Files.createDirectories(tmp.resolve("home"));
        // Passed to the child JVM so that menus and the uninstaller spec use the temp home rather
        // than the real one.
        run.options.add("-Duser.home=" + home);
    }

    /** Archives the file folders again into install.jar, with the given extra entries. */
    void repack(Path... extras) throws Exception {
        // Overwrites the install.jar from layOut, so files added to the files folders after layOut
        // reach the installer; the archive names match layOut's <part>Jex.tar.gz.
        try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(run.folder.resolve("install.jar")))) {
            for (String part : new String[] {"App", "client", "server"}) {
                File archive = tmp.resolve(part + "Jex.tar.gz").toFile();
                new GZipper().archiveDirectory(tmp.resolve("files").resolve(part).toFile(), archive);
                jar.putNextEntry(new ZipEntry(archive.getName()));
                jar.write(Files.readAllBytes(archive.toPath()));
            }
            // Extras are stored under their bare file name at the root of the jar, next to the
            // archives.
            for (Path extra : extras) {
                jar.putNextEntry(new ZipEntry(extra.getFileName().toString()));
                jar.write(Files.readAllBytes(extra));
            }
        }
    }

    /** A Java menu item that runs InstalledApp with ran.txt and the app folder. */
    void addMenu() {
        PropertyList menu = new PropertyList();
        menu.setProperty("longName", "Sample App");
        menu.setProperty("shortName", "sample");
        menu.setProperty("useJavaCommandPrefix", "true");
        menu.setProperty("executableFile", InstalledApp.class.getName() + ".class");
        // [$AppDir] is replaced at install time, so InstalledApp gets the ran.txt path and the
        // install folder and writes them into ran.txt for the tests to compare.
        menu.setProperty("commandLineArguments", tmp.resolve("ran.txt") + " [$AppDir]");
        PropertyList menus = new PropertyList();
        // The menus list keys each menu by a name and stores the menu's own properties in their
        // string form.
        menus.setProperty("main", menu.toString());
        control.setPropertyListProperty("menus", menus);
        // Gives the launch script this JVM's class path, so it can find InstalledApp.
        control.setProperty("installUserClasspath", System.getProperty("java.class.path"));
        // Menu entries go into this submenu folder, e.g. Development/SampleApp.desktop under each
        // desktop's menu root.
        control.setProperty("submenu", "Development");
    }

    /**
     * The native launcher's part: it starts the installer in a folder of its own holding
     * install.jar, native.properties, startdir.txt and the JVM's self-extracting script, whose
     * payload is a bin/java that hands on to this JVM.
     */
    void bundleJvm(String installDir) throws Exception {
        // A separate working folder, so the removal of the extractor can be checked apart from the
        // setup folder.
        Path launch = Files.createDirectories(tmp.resolve("launch"));
        Files.copy(run.folder.resolve("install.jar"), launch.resolve("install.jar"));
        Path jvm = Files.createDirectories(tmp.resolve("jvm/bin"));
        // The payload's bin/java execs this test's own JVM, so the installed copy answers
        // -version.
        Files.writeString(jvm.resolve("java"), "#!/bin/sh\nexec " + System.getProperty("java.home") + "/bin/java \"$@\"\n");
        jvm.resolve("java").toFile().setExecutable(true);
        Path extractor = launch.resolve("jvm.sh");
        // Running the script strips itself up to the __PAYLOAD__ line with sed and pipes the rest
        // into tar; exit 0 stops the shell before it reads the binary payload.
        Files.writeString(extractor, "#!/bin/sh\nsed '1,/^__PAYLOAD__$/d' \"$0\" | tar xzf -\nexit 0\n__PAYLOAD__\n");
        // Appends a gzipped tar of bin/ after the marker line; this forms the payload.
        sh("tar czf - -C " + jvm.getParent() + " bin >>" + extractor);
        // startdir.txt names the setup folder, and native.properties marks the JVM as sitting in
        // the temp launch folder.
        Files.writeString(launch.resolve("startdir.txt"), run.folder + "\n");
        Files.writeString(launch.resolve("native.properties"), "nativeJvmInstalledInTemp=true\nnativeJvmHomeDir=" + launch + "\n");
        control.setProperty("jvmName", "Bundled JVM");
        control.setProperty("jvmSelfExtractor", "jvm.sh");
        // May contain [$AppDir], which the installer expands to the install folder.
        control.setProperty("predefinedJvmInstallDir", installDir);
        // The child JVM then starts in the launch folder instead of the setup folder.
        run.workDir = launch;
    }

    /**
     * Runs the command through sh -c and returns stdout and stderr merged; the exit status is
     * ignored.
     */
    static String sh(String command) throws Exception {
        Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from stalling on a full pipe.
        String output = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return output;
    }

    int installSilently() throws Exception {
        // The click label none matches no button, so the driver never clicks; -q with the
        // destination makes the install silent into run.dest. Returns the child's exit status.
        return run.install(control, "none", "OK", "-q", run.dest.toString());
    }

    @Test
    void installsTheFilesWithTextLineEndingsAndUnpacksPackedJars() throws Exception {
        // Both files hold the same bytes; only the one matching textFileExtensions *.txt should be
        // rewritten with the platform separator, e.g. one\r\ntwo\n becomes one\ntwo\n where the
        // separator is \n.
        Files.writeString(files.resolve("notes.txt"), "one\r\ntwo\n");
        Files.writeString(files.resolve("data.bin"), "one\r\ntwo\n");
        Path jar = Files.createDirectories(files.resolve("lib")).resolve("app.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("data/notes.txt"));
            out.write("packed notes\n".getBytes());
        }
        // The jar is packed and the original deleted, so lib/app.jar in the destination can only
        // come from the install unpacking it with packJarFile true.
        new Pack200(jar.toString(), null);
        Files.delete(jar);
        repack();
        control.setProperty("textFileExtensions", "*.txt");
        control.setProperty("packJarFile", "true");
        assertEquals(0, installSilently());
        Path dest = run.dest;
        String eol = System.lineSeparator();
        assertEquals("one" + eol + "two" + eol, Files.readString(dest.resolve("notes.txt")));
        assertEquals("one\r\ntwo\n", Files.readString(dest.resolve("data.bin")));
        try (JarFile unpacked = new JarFile(dest.resolve("lib/app.jar").toFile())) {
            assertEquals("packed notes\n", new String(unpacked.getInputStream(unpacked.getEntry("data/notes.txt")).readAllBytes()));
        }
        // client.txt comes from the group installed by default, and the archives themselves must
        // not be left in the destination.
        assertTrue(Files.exists(dest.resolve("client.txt")));
        assertFalse(Files.exists(dest.resolve("AppJex.tar.gz")));
    }

    @Test
    void installsTheBundledJvmThroughItsSelfExtractorAndRecordsIt() throws Exception {
        // [$AppDir]/jre puts the JVM inside the install folder.
        bundleJvm("[$AppDir]/jre");
        assertEquals(0, installSilently());
        Path java = run.dest.resolve("jre/bin/java");
        assertTrue(sh(java + " -version").contains("version"));
        // The self-extractor must be gone from both the JVM folder and the launch folder after it
        // has run.
        assertFalse(Files.exists(run.dest.resolve("jre/jvm.sh")));
        assertFalse(Files.exists(run.workDir.resolve("jvm.sh")));
        PropertyList recorded = new PropertyList();
        // The launch folder's native.properties is rewritten to point at the installed JVM and to
        // record the temp folder it came from.
        recorded.load(run.workDir.resolve("native.properties").toFile());
        assertEquals(run.dest.resolve("jre").toString(), recorded.getProperty("nativeJvmHomeDir"));
        assertEquals(run.workDir.toString(), recorded.getProperty("nativeTempJvmDir"));
        assertTrue(run.shown.containsAll(List.of("InstallJvmPanel", "InstallFilesPanel", "FinalPanel")));
    }

    @Test
    void createsDesktopMenusAndALaunchScriptThatRunsTheApp() throws Exception {
        // Both menu roots exist before the install, so an entry is expected in each.
        Path kde = Files.createDirectories(home.resolve(".kde/share/applnk"));
        Path gnome = Files.createDirectories(home.resolve(".gnome-desktop"));
        addMenu();
        assertEquals(0, installSilently());
        Path script = run.dest.resolve("sample");
        for (Path menus : new Path[] {kde, gnome}) {
            // The file name is the long name without its space.
            String entry = Files.readString(menus.resolve("Development/SampleApp.desktop"));
            assertTrue(entry.contains("Name=Sample App") && entry.contains("Exec=" + script), entry);
        }
        // The script passes more after the menu's arguments and runs in the install folder, so
        // ran.txt reads "<ran.txt> <dest> more in <dest>".
        sh(script + " more");
        assertEquals(tmp.resolve("ran.txt") + " " + run.dest + " more in " + run.dest, Files.readString(tmp.resolve("ran.txt")));
    }

    @Test
    void writesTheUpdateControlForTheUpdater() throws Exception {
        addMenu();
        control.setProperty("downloadUrl", "http://127.0.0.1/updates");
        control.setProperty("installJvmParameters", "-Dapp.home=[$AppDir]");
        assertEquals(0, installSilently());
        PropertyList update = new PropertyList();
        update.load(run.dest.resolve("JExpress/update.control").toFile());
        assertEquals("http://127.0.0.1/updates", update.getProperty("downloadUrl"));
        assertEquals("Sample App", update.getProperty("programName"));
        // [$AppDir] is expanded, and the stored value ends with a space.
        assertEquals("-Dapp.home=" + run.dest + " ", update.getProperty("jvmParameters"));
        assertEquals("sample", update.getProperty("javaMenus"));
        // The test never sets 15, so the installer supplies this value itself.
        assertEquals("15", update.getProperty("maxMinsToDownloadFile"));
        assertEquals(System.getProperty("java.class.path"), update.getProperty("userClasspath"));
    }

    @Test
    void registersTheUninstallerThatRemovesThisInstall() throws Exception {
        Path kde = Files.createDirectories(home.resolve(".kde/share/applnk"));
        addMenu();
        // the package's install manifest, as the builder lays it out
        JarManifest manifest = new JarManifest();
        // Each section maps a built file to its name in the install folder.
        manifest.addSection(JarManifest.createSection(files.resolve("App.txt").toString(), "App.txt"));
        manifest.addSection(JarManifest.createSection(tmp.resolve("files/client/client.txt").toString(), "client.txt"));
        try (OutputStream out = Files.newOutputStream(Files.createDirectories(files.resolve("JEX-INF")).resolve("JEX-MANIFEST.MF"))) {
            manifest.write(out);
        }
        // the uninstaller's jar, on this class path, and the custom uninstaller files
        Manifest jarManifest = new Manifest();
        jarManifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        StringBuilder classPath = new StringBuilder();
        // The uninstaller jar holds no classes; its Class-Path lists this JVM's class path entries
        // as space-separated file URIs, so it runs with the test class path.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.append(new File(entry).toURI()).append(' ');
        }
        jarManifest.getMainAttributes().putValue("Class-Path", classPath.toString().trim());
        new JarOutputStream(Files.newOutputStream(run.folder.resolve("JExpressUninstaller.jar")), jarManifest).close();
        Path zip = tmp.resolve("CustomUninstaller.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("custom.properties"));
            out.write("custom=yes\n".getBytes());
        }
        // The custom uninstaller zip goes into install.jar next to the archives.
        repack(zip);
        // Passed on to the uninstaller so that it runs without asking.
        control.setProperty("uninstallerArgs", "-q");
        // The JVM is installed outside dest here; the uninstaller jar is copied next to it and
        // checked there.
        bundleJvm(tmp.resolve("jre").toString());
        assertEquals(0, installSilently());
        Path dest = run.dest;
        assertTrue(Files.exists(dest.resolve("JExpress/uninstaller/custom.properties")));
        assertTrue(Files.exists(tmp.resolve("jre/JExpressUninstaller.jar")));
        String spec = Files.readString(dest.resolve("JExpress/uninstaller/uninstall"));
        // The spec stores the menu path with the [$UserHomeDir] placeholder, not the expanded
        // home.
        assertTrue(spec.contains("delfile\t[$UserHomeDir]/.kde/share/applnk/Development/SampleApp.desktop"), spec);
        assertTrue(Files.exists(kde.resolve("Development/SampleApp.desktop")));

        // JAVA_TOOL_OPTIONS gives the uninstaller's JVM the same temp home, so it removes the menu
        // entry written under it.
        sh("JAVA_TOOL_OPTIONS=-Duser.home=" + home + " " + dest.resolve("uninstall"));
        // The uninstaller can still be working after the script returns; this polls 300 times at
        // 100 ms, about 30 s, for dest to disappear.
        for (int i = 0; i < 300 && Files.exists(dest); i++) {
            Thread.sleep(100);
        }
        // On failure the message lists whatever is left in dest.
        assertFalse(Files.exists(dest), sh("ls -R " + dest));
        // The emptied submenu folder is removed, but the menu root stays.
        assertFalse(Files.exists(kde.resolve("Development")));
        assertTrue(Files.exists(kde));
    }

    @Test
    void launchesTheInstalledAppAtTheEnd() throws Exception {
        addMenu();
        control.setProperty("customAfterInstallWizardPanelClass", LaunchAppPanel.class.getName());
        // Matches the menu's longName, so that menu is the one launched.
        control.setProperty("startAppName", "Sample App");
        assertEquals(0, installSilently());
        // The launch panel is the last panel shown.
        assertEquals("LaunchMenuPanel", run.shown.get(run.shown.size() - 1));
        // No extra arguments this time, so the line ends with "<dest> in <dest>".
        assertEquals(tmp.resolve("ran.txt") + " " + run.dest + " in " + run.dest, Files.readString(tmp.resolve("ran.txt")));
    }

    @Test
    void theDirectoryStepRefusesAnUnwritableFolder() throws Exception {
        // An existing folder that the test user cannot write to on Linux.
        Path unwritable = Path.of("/proc/1");
        // Emptied first, as install does for wizard.log and errors.log, so the directory step's
        // message can be read afterwards.
        Files.writeString(run.folder.resolve("directory.log"), "");
        // The exit status is still 0: the silent install stops at DirectoryPanel and creates
        // nothing.
        assertEquals(0, run.install(control, "none", "OK", "-q", unwritable.toString()));
        assertEquals("DirectoryPanel", run.shown.get(run.shown.size() - 1));
        assertTrue(Files.readString(run.folder.resolve("directory.log")).contains("Please use a drive and directory you can write to."));
        assertFalse(Files.exists(run.dest));
    }
}
