/*
 * Runs the installer builder end to end. `project` writes an options.jex for a small application,
 * and each test starts a Child JVM that opens the project through `BuilderStartTest.Child`,
 * performs one scenario (Build button, wizard step, unattended build or Test button) and prints
 * the outcome. `start` launches java with its output sent to a temp file kept in `outputs`.
 * `finish` waits for the process, kills it and its descendants after 90 seconds, then reads that
 * file. Tests check the printed line, the exit code and the build folder, and several run the
 * built installer through InstallerDriver with clicks and answers given as system properties.
 */
package com.valbeza.JExpress.Builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbeza.JExpress.Installer.InstallerDriver;
import com.valbeza.io.FileGroup;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.ListEditor;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * A project's build behind the licence check: the Build button, the wizard's Build step, the
 * unattended build, the upload and the Test button. Each runs in a child JVM (the builder ends with
 * System.exit); the built installer is then run from its own folder.
 */
class BuildTest {

    @TempDir
    Path data;

    /** Three files in two install types (the first installs all), one menu item. */
    private File project(String name, String... options) throws Exception {
        // Builds the application folder: readme.txt at the top, with bin/tool.sh and
        // docs/guide.txt below it.
        Path app = Files.createDirectories(data.resolve("app"));
        Files.writeString(app.resolve("readme.txt"), "read me\n");
        Files.writeString(Files.createDirectories(app.resolve("bin")).resolve("tool.sh"), "echo tool\n");
        Files.writeString(Files.createDirectories(app.resolve("docs")).resolve("guide.txt"), "guide\n");
        ListEditor files = new ListEditor();
        files.setItems(new Vector<>(List.of("readme.txt", "bin", "docs")));
        FileGroupsListEditor types = new FileGroupsListEditor(files);
        // The Full type covers bin and docs; Minimal covers only docs.
        types.setItems(new Vector<>(List.of(new FileGroup("Full", "all", new Vector<>(List.of("bin", "docs"))),
                                            new FileGroup("Minimal", "docs", new Vector<>(List.of("docs"))))));
        PropertyList item = new PropertyList();
        item.setProperty("longName", "Tool");
        item.setProperty("shortName", "Tool");
        item.setProperty("executableFile", "tool.sh");
        PropertyList menus = new PropertyList();
        menus.setPropertyListProperty("Tool", item);
        PropertyList jex = new PropertyList();
        jex.setProperty("packageName", "Tools Demo");
        jex.setProperty("packageVersion", "1.0");
        jex.setProperty("basePath", app.toString());
        // The file list and install types are stored in the text form their editors' `toString`
        // gives.
        jex.setProperty("filesList", files.toString());
        jex.setProperty("multipleFileGroups", "true");
        jex.setProperty("fileGroupsTypes", types.toString());
        jex.setPropertyListProperty("menus", menus);
        jex.setProperty("installerProject", "true");
        jex.setProperty("buildCrossPlatformJar", "true");
        jex.setProperty("localBuildDirectory", data.resolve("build").toString());
        jex.setProperty("defaultApplicationDirectory", data.resolve("dest").toString());
        // Options come in name/value pairs and override the values set above; for example
        // ("packJarFiles", "true") sets one property. An odd count throws on the missing value.
        for (int i = 0; i < options.length; i += 2) {
            jex.setProperty(options[i], options[i + 1]);
        }
        File dir = data.resolve("projects").resolve(name).toFile();
        dir.mkdirs();
        // Each project gets its own folder under projects, holding only options.jex.
        assertTrue(jex.save(new File(dir, "options.jex")));
        return dir;
    }

    private File installer() {
        // The name is made from the package name without its space, "cross-platform-installer" and
        // the version, inside installers under the build folder set as `localBuildDirectory`.
        return data.resolve("build/installers/ToolsDemo-cross-platform-installer-1.0.jar").toFile();
    }

    @Test
    void buildButtonBuildsAnInstallerThatInstallsTheProject() throws Exception {
        // with the classes found on its classpath
        Files.writeString(Files.createDirectories(data.resolve("classes/demo")).resolve("Main.class"), "class bytes");
        // the data folder on the builder's class path too
        Process child = start(data.toFile(), "-cp", data + File.pathSeparator + System.getProperty("java.class.path"),
            Child.class.getName(), "button", project("Demo", "findClassesAutomatically", "true",
                                                     "classpath", data.resolve("classes").toString()).getPath());
        // The exit code is not checked here; the printed errors flag decides.
        String out = finish(child);
        assertTrue(out.contains("errors=false"), out);

        // the built installer copied alone into an empty folder holds what it loads, and no path of this machine
        Path alone = Files.createDirectories(data.resolve("elsewhere"));
        Files.copy(installer().toPath(), alone.resolve(installer().getName()));
        try (java.util.jar.JarFile jar = new java.util.jar.JarFile(installer())) {
            // The jar has no Class-Path entry and none of the builder's, test's or project's own
            // entries, so the installer copied alone does not rely on files from this machine.
            assertEquals(null, jar.getManifest().getMainAttributes().getValue("Class-Path"));
            assertEquals(List.of(), jar.stream().map(e -> e.getName())
                .filter(e -> e.matches("(com/valbeza/JExpress/Builder|wyvern|com/velsavia|config|projects|app)/.*|child.*")).toList());
        }
        // Runs from the copied folder with user.home moved into the temp folder. The click list
        // names the buttons to press in turn, and the answers list replies to dialogs.
        Process install = start(alone.toFile(), "-Duser.home=" + data.resolve("home"),
            "-Dclick=Next,I Agree,Install,Finished", "-Danswers=Yes,OK", "-cp", installer().getName(),
            InstallerDriver.class.getName());
        String installed = finish(install);
        // The run's output must show this prompt.
        assertTrue(installed.contains("Did you create this installer?"), installed);
        // Files from both folders land directly in dest, and the class found on the classpath
        // keeps its package folder demo.
        assertEquals("read me\n", Files.readString(data.resolve("dest/readme.txt")), installed);
        assertEquals("echo tool\n", Files.readString(data.resolve("dest/tool.sh")));
        assertEquals("guide\n", Files.readString(data.resolve("dest/guide.txt")));
        assertEquals("class bytes", Files.readString(data.resolve("dest/demo/Main.class")));
        assertTrue(Files.isRegularFile(data.resolve("dest/Tool")), "the menu item's launcher");
    }

    @Test
    void theInstalledUninstallerRemovesTheApplication() throws Exception {
        Path custom = Files.createDirectories(data.resolve("uninstall-classes"));
        Files.writeString(custom.resolve("Cleanup.class"), "class bytes");
        // Custom uninstall classes, the confirmation setting and the uninstaller arguments go into
        // the built installer.
        String out = runChild("button", project("Demo", "customUninstallClassesDir", custom.toString(),
                                                "setConfirmUninstall", "true", "uninstallerArgs", "-q"));
        assertTrue(out.contains("errors=false"), out);

        Path dest = data.resolve("there");
        // Installed with -q and an explicit destination instead of clicking through pages.
        Process install = start(installer().getParentFile(), "-Duser.home=" + data.resolve("home"), "-Dclick=none",
            "-Danswers=Yes,OK", "-cp", installer().getPath(), InstallerDriver.class.getName(), "-q", dest.toString());
        String installed = finish(install);
        assertTrue(Files.exists(dest.resolve("JExpress/uninstaller/Cleanup.class")), installed);
        // The confirmation setting reaches the installed control file as
        // promptUserBeforeUninstalling.
        assertTrue(Files.readString(dest.resolve("JExpress/uninstaller/uninstall.control")).contains("promptUserBeforeUninstalling=true"));
        String script = Files.readString(dest.resolve("uninstall"));
        try {
            ProcessBuilder uninstall = new ProcessBuilder("sh", dest.resolve("uninstall").toString()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
            // `JAVA_TOOL_OPTIONS` passes user.home to any JVM the script starts.
            uninstall.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + data.resolve("home"));
            uninstall.start().waitFor();
            // Polls every 100 ms for up to 300 × 100 ms = 30 seconds, since the folder may still
            // exist when the script returns.
            for (int i = 0; i < 300 && Files.exists(dest); i++) {
                Thread.sleep(100);
            }
            assertFalse(Files.exists(dest), script);
        } finally {
            // run as root, the installer puts the uninstaller's jar beside the JVM
            Files.deleteIfExists(Path.of(script.replaceAll("(?s).*-cp (\\S+):JExpress/uninstaller .*", "$1")));
        }
    }

    @Test
    void packedJarsAreInstalledAsWorkingJars() throws Exception {
        // Java 8 classes with a branch and a lambda, whose stack map frames the packing must keep
        jar("docs/packed.jar", "public class Main { public static void main(String[] a) {"
            + " Runnable r = () -> System.out.println(a.length > 0 ? \"packed \" + a[0] : \"packed\"); r.run(); } }");
        // and a jar the packer refuses
        Files.writeString(data.resolve("app/docs/broken.jar"), "no zip");
        // `packJarFiles` packs each jar. broken.jar is not a zip, so the build must warn and keep
        // it as it is.
        String out = runChild("button", project("Demo", "packJarFiles", "true"));
        assertTrue(out.contains("errors=false"), out);
        // Runs of whitespace are folded to one space before matching, so a warning split over
        // lines still matches.
        assertTrue(out.replaceAll("\\s+", " ").contains("Warning: Unable to pack broken.jar; it is installed as it is"), out);

        Process install = start(installer().getParentFile(), "-Duser.home=" + data.resolve("home"),
            "-Dclick=none", "-Danswers=Yes,OK", "-cp", installer().getPath(), InstallerDriver.class.getName(), "-q", data.resolve("dest").toString());
        String installed = finish(install);
        // The packed form is installed as packed.jar.jex.gz beside the unpacked packed.jar.
        assertTrue(Files.exists(data.resolve("dest/packed.jar.jex.gz")), installed);
        // Running the installed jar with the argument "once" must print "packed once", showing
        // that the unpacked classes, lambda included, still load and run.
        String ran = finish(start(data.toFile(), "-jar", data.resolve("dest/packed.jar").toString(), "once"));
        assertTrue(ran.startsWith("packed once"), ran);
        assertEquals("no zip", Files.readString(data.resolve("dest/broken.jar")));
    }

    /** Compiles the class for Java 8 into a jar in the project's folder, with Main as its main class. */
    private void jar(String name, String source) throws Exception {
        // The source folder's name uses the jar name's hash, so each jar compiles in its own
        // folder.
        Path src = Files.createDirectories(data.resolve("src-" + name.hashCode()));
        Files.writeString(src.resolve("Main.java"), source);
        // --release 8 produces Java 8 class files; a result of 0 means the source compiled.
        assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", src.resolve("Main.java").toString()));
        Files.createDirectories(data.resolve("app/docs"));
        // "cfe" creates the jar with Main as its entry point, taking only Main.class from the
        // source folder.
        assertEquals(0, java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err,
            "cfe", data.resolve("app").resolve(name).toString(), "Main", "-C", src.toString(), "Main.class"));
    }

    @Test
    void aMissingFileFailsTheBuild() throws Exception {
        File project = project("Demo");
        PropertyList jex = new PropertyList();
        jex.load(new File(project, "options.jex"));
        // Appends a file that does not exist under basePath to the file list.
        jex.setProperty("filesList", jex.getProperty("filesList") + ",gone.txt");
        jex.save(new File(project, "options.jex"));

        String out = runChild("button", project);

        assertTrue(out.contains("errors=true"), out);
        assertTrue(out.contains("File not found: " + data.resolve("app/gone.txt")), out);
        // A failed build leaves no build folder behind.
        assertFalse(data.resolve("build").toFile().exists());
    }

    @Test
    void wizardBuildStepBuildsAndGoesOn() throws Exception {
        String out = runChild("wizard", project("Demo"));
        // After its build, the wizard must have moved past the status panel to the Finished panel.
        assertTrue(out.contains("errors=false, now at Finished"), out);
        assertTrue(installer().isFile());
    }

    @Test
    void unattendedBuildExitsWithItsResult() throws Exception {
        File good = project("Good");
        File bad = project("Bad", "basePath", data.resolve("nowhere").toString(),
                           "localBuildDirectory", data.resolve("bad").toString());
        // Both builds are started before either is awaited, so they run at the same time in
        // separate JVMs with separate build folders.
        Process goodBuild = start(data.toFile(), "-cp", System.getProperty("java.class.path"), Child.class.getName(), "unattended", good.getPath());
        Process badBuild = start(data.toFile(), "-cp", System.getProperty("java.class.path"), Child.class.getName(), "unattended", bad.getPath());
        String out = finish(goodBuild);
        assertEquals(0, goodBuild.exitValue(), out);
        assertTrue(installer().isFile());
        out = finish(badBuild);
        // The failed unattended build must exit with 255 and never create its build folder.
        assertEquals(255, badBuild.exitValue(), out);
        assertFalse(data.resolve("bad").toFile().exists());
    }

    @Test
    void buildUploadsTheBuildFolderByFtp() throws Exception {
        FakeFtpServer server = new FakeFtpServer();
        // Port 0 takes a free port, which is read back below for the project's settings.
        server.setServerControlPort(0);
        server.addUserAccount(new UserAccount("builder", "secret", "/home"));
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new DirectoryEntry("/home"));
        server.setFileSystem(files);
        server.start();
        try {
            File project = project("Demo", "buildUpload", "true", "uploadFtpHost", "127.0.0.1",
                "uploadFtpPort", String.valueOf(server.getServerControlPort()), "uploadFtpUserid", "builder",
                "uploadFtpPassword", "secret", "uploadFtpDirectory", "/home/release", "passiveFtpConnection", "true");
            String out = runChild("button", project);
            assertTrue(out.contains("errors=false"), out);
            // The uploaded copy must match the local installer's size, under installers in the
            // upload folder.
            assertEquals(installer().length(),
                files.getEntry("/home/release/installers/" + installer().getName()).getSize());
            // the upload password stays with the builder
            try (java.util.jar.JarFile jar = new java.util.jar.JarFile(installer())) {
                PropertyList control = new PropertyList();
                control.load(jar.getInputStream(jar.getEntry("jex.control")));
                assertEquals("Tools Demo", control.getProperty("packageName"));
                // The installer's jex.control holds the project options but not the upload
                // password.
                assertEquals(null, control.getProperty("uploadFtpPassword"));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    void testButtonStartsTheBuiltInstaller() throws Exception {
        String out = runChild("test", project("Demo"));
        // Child prints the found process's command line from "java " on, so it must match `java
        // -jar` with the installer path.
        assertTrue(out.contains("started java -jar " + installer().getPath()), out);
    }

    private String runChild(String scenario, File project) throws Exception {
        Process child = start(data.toFile(), "-cp", System.getProperty("java.class.path"), Child.class.getName(), scenario, project.getPath());
        String out = finish(child);
        // Child exits with 0 only when its scenario finished without throwing.
        assertEquals(0, child.exitValue(), out);
        return out;
    }

    private final java.util.Map<Process, File> outputs = new java.util.HashMap<>();

    private Process start(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath()));
        command.addAll(List.of(args));
        // Output goes to a file rather than a pipe, so a chatty child never blocks on a full pipe,
        // and `finish` can read it after the process ends.
        File out = File.createTempFile("child", ".out", data.toFile());
        Process child = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
        outputs.put(child, out);
        return child;
    }

    private String finish(Process child) throws Exception {
        if (!child.waitFor(90, TimeUnit.SECONDS)) {
            // Descendants are killed first, so an installer the child started does not outlive it.
            child.descendants().forEach(ProcessHandle::destroyForcibly);
            child.destroyForcibly().waitFor();
        }
        return Files.readString(outputs.get(child).toPath());
    }

    /**
     * Opens the project behind the check and builds it as each scenario does, then prints the
     * outcome.
     */
    public static class Child {

        public static void main(String[] args) {
            try {
                // Any exception is printed and falls through to exit code 1; `run` exits with 0
                // itself on success.
                run(args[0], args[1]);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            System.exit(1);
        }

        private static void run(String scenario, String project) throws Exception {
            String cwd = System.getProperty("user.dir");
            Interaction interaction = new Interaction(scenario.equals("wizard") ? 2 : 3, null, BuilderStartTest.Child.defaults(cwd));
            interaction.getBuild().setOptionsFilename(project);
            interaction.setUnattendedBuild(scenario.equals("unattended"));
            BuilderStartTest.Child.afterCheck(interaction);
            Build build = interaction.getBuild();
            if (scenario.equals("unattended")) {
                // The unattended build calls System.exit with its own result, so the sleep keeps
                // main from reaching the exits below first.
                Thread.sleep(60000); // the build exits
            } else if (scenario.equals("wizard")) {
                com.valbeza.ui.Wizard wizard = (com.valbeza.ui.Wizard) BuilderStartTest.Child.get(interaction, "wizard");
                SwingUtilities.invokeAndWait(() -> wizard.getCurrentPanel().showPanel("Wizard Status"));
                // `find` is given a test that holds only once the current panel is no longer
                // Wizard Status.
                BuilderStartTest.Child.find(java.awt.Component.class, c -> !"Wizard Status".equals(wizard.getCurrentPanel().getName()));
                System.out.println("errors=" + build.gotErrors() + ", now at " + wizard.getCurrentPanel().getName());
            } else {
                // invokeAndWait returns only after the click has been handled on the event thread,
                // so the status printed next reflects it.
                SwingUtilities.invokeAndWait(interaction.buildButton::doClick);
                System.out.println("errors=" + build.gotErrors() + " " + interaction.buildStatus.getText());
            }
            if (scenario.equals("test")) {
                interaction.testInstaller();
                ProcessHandle installer = null;
                // Busy-waits until a descendant whose command line contains -jar appears; if none
                // ever does, `finish`'s 90-second limit ends the child.
                while (installer == null) {
                    installer = ProcessHandle.current().descendants()
                        .filter(p -> p.info().commandLine().orElse("").contains("-jar")).findFirst().orElse(null);
                }
                System.out.println("started java " + installer.info().commandLine().get().replaceAll(".*java ", ""));
                // The installer is killed once seen, since only its command line is checked.
                installer.destroyForcibly();
            }
            System.exit(0);
        }
    }
}
