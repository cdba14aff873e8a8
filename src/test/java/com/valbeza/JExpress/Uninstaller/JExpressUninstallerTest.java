/*
 * Installs a small application once in a child JVM and then uninstalls fresh copies of it in
 * further child JVMs, checking exit codes, printed output and what is left on disk. The one-time
 * setup builds a tar.gz of the files (manifest included), puts it as the only entry of
 * install.jar, writes a jex.control with one menu item and runs the installer quietly into the
 * static folder. Before each test the installed folder and its home folder are copied into the
 * test's own folder, so removals never reach the shared install. Quiet runs pass -q and a folder,
 * while the interactive runs start Driver, which clicks through the uninstaller's Swing wizard in
 * the child process. Every child writes its merged output to child.out in the folder it was given,
 * which run reads back once the child has ended.
 */
package com.valbeza.JExpress.Uninstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbeza.io.FileSystem;
import com.valbeza.io.GZipper;
import com.valbeza.io.JarManifest;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Uninstalls an application that the installer (JExpressInstaller -q) installed once: its files,
 * with the install manifest the archive ships in JEX-INF, a launcher, a KDE menu entry in menu
 * folders the installer created, and the uninstall spec the installer wrote in JExpress/uninstaller.
 * Each test works on its own copy of the installed folder and home folder.
 */
class JExpressUninstallerTest {

    /**
     * Shared by all tests and filled once by installTheApplication; the tests only copy from it,
     * so it has to stay as the installer left it.
     */
    @TempDir
    static Path installed;
    /**
     * Per-test folder holding the copied application, the copied home folder, kept.txt and the
     * child's output file.
     */
    @TempDir
    Path dir;
    /**
     * Both paths are set in copyTheInstalledApplication before each test.
     */
    Path app;
    Path menu;

    @BeforeAll
    static void installTheApplication() throws Exception {
        // The README lands in files, one level above lib, because resolveSibling on files/lib
        // gives files/README.txt.
        Path files = Files.createDirectories(installed.resolve("files/lib"));
        Files.writeString(files.resolve("app.jar"), "jar");
        Files.writeString(files.resolveSibling("README.txt"), "readme");
        JarManifest manifest = new JarManifest();
        // Each section pairs the local file, whose contents are read, with the path the file has
        // inside the archive.
        manifest.addSection(JarManifest.createSection(files.resolve("app.jar").toString(), "lib/app.jar"));
        manifest.addSection(JarManifest.createSection(files.resolveSibling("README.txt").toString(), "README.txt"));
        // The manifest is written before the folder is archived, so the tar.gz below carries it.
        try (OutputStream out = Files.newOutputStream(Files.createDirectories(installed.resolve("files/JEX-INF")).resolve("JEX-MANIFEST.MF"))) {
            manifest.write(out);
        }
        Path setup = Files.createDirectories(installed.resolve("setup"));
        File archive = installed.resolve("AppJex.tar.gz").toFile();
        // The archive's entries are relative to the files folder (lib/app.jar, README.txt and the
        // JEX-INF folder).
        new GZipper().archiveDirectory(installed.resolve("files").toFile(), archive);
        // install.jar holds just the archive, under its own file name; the setup folder with
        // jex.control is also put on the installer's classpath below.
        try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(setup.resolve("install.jar")))) {
            jar.putNextEntry(new ZipEntry(archive.getName()));
            jar.write(Files.readAllBytes(archive.toPath()));
        }
        // One menu item under key "1": shortName becomes the launcher name checked as "myapp" in
        // copyTheInstalledApplication, and submenu gives the MyApp folder of the menu entry
        // expected there.
        PropertyList menuItem = new PropertyList();
        menuItem.setProperty("shortName", "myapp");
        menuItem.setProperty("longName", "My App");
        menuItem.setProperty("executableFile", "Main");
        PropertyList menus = new PropertyList();
        menus.setPropertyListProperty("1", menuItem);
        PropertyList control = new PropertyList();
        control.setProperty("packageName", "My App");
        control.setProperty("safePackageName", "App");
        control.setProperty("submenu", "MyApp");
        control.setPropertyListProperty("menus", menus);
        control.save(setup.resolve("jex.control").toFile());
        // Made before the install, so applnk is a menu folder the installer did not create, which
        // assertUninstalled expects to survive.
        Files.createDirectories(installed.resolve("home/.kde/share/applnk"));

        // The installer runs with its working folder in setup, its home under installed/home, and
        // setup ahead of the test classpath; its arguments are the setup folder, -q and the target
        // folder.
        Result result = run(installed, setup, "-cp", setup + File.pathSeparator + System.getProperty("java.class.path"),
            "com.valbeza.JExpress.Installer.JExpressInstaller", setup.toString(), "-q", installed.resolve("My App").toString());
        assertEquals(0, result.exitCode, result.output);
    }

    @BeforeEach
    void copyTheInstalledApplication() {
        app = dir.resolve("My App");
        menu = dir.resolve("home/.kde/share/applnk/Utilities/MyApp/MyApp.desktop");
        // Each test removes files, so it works on a copy; the static install stays intact for the
        // next test.
        FileSystem.copyDirectory(installed.resolve("My App").toFile(), app.toFile());
        FileSystem.copyDirectory(installed.resolve("home").toFile(), dir.resolve("home").toFile());
        assertTrue(Files.exists(menu));
        assertTrue(Files.exists(app.resolve("lib/app.jar")));
        assertTrue(Files.exists(app.resolve("myapp")));
        // A neighbour of the application folder that no uninstall may touch.
        FileSystem.createEmptyFile(dir.resolve("kept.txt").toFile());
    }

    /**
     * Checks the removal: the whole application folder and the Utilities branch of the menu go,
     * while applnk and kept.txt stay.
     */
    private void assertUninstalled() {
        assertFalse(Files.exists(app), "application folder removed");
        assertFalse(Files.exists(dir.resolve("home/.kde/share/applnk/Utilities")), "menu entry and the menu folders made for it removed");
        assertTrue(Files.exists(dir.resolve("home/.kde/share/applnk")), "menu folders the installer didn't make stay");
        assertTrue(Files.exists(dir.resolve("kept.txt")));
    }

    @Test
    void interactiveUninstallAsksRemovesAndShowsTheFinalPanel() throws Exception {
        // started in the application folder, as the installer's launcher starts it
        Result result = run(dir, app, "-cp", System.getProperty("java.class.path"), Driver.class.getName());
        // A failing exit code shows the child's full output as the message.
        assertEquals(0, result.exitCode, result.output);
        // Driver prints this once the question panel is ready; "true" shows that nothing was
        // removed before the user answered.
        assertTrue(result.output.contains("asked: UserReadyPanel shown, files there: true"), result.output);
        assertTrue(result.output.contains("final: My App has been uninstalled."), result.output);
        assertUninstalled();
    }

    @Test
    void cancelOnTheQuestionLeavesTheApplicationInstalled() throws Exception {
        // Any extra argument makes Driver press Cancel on the question instead of Next.
        Result result = run(dir, app, "-cp", System.getProperty("java.class.path"), Driver.class.getName(), "cancel");
        // 255 comes from the uninstaller ending the process; Driver's own exits use 2 and 3.
        assertEquals(255, result.exitCode, result.output);
        assertTrue(Files.exists(app.resolve("lib/app.jar")));
        assertTrue(Files.exists(app.resolve("JExpress/uninstaller/uninstall")));
        assertTrue(Files.exists(menu));
    }

    @Test
    void silentUninstallRemovesWithoutAWindow() throws Exception {
        // run(String...) adds the test classpath and uses the test folder as both home parent and
        // working folder.
        Result result = run(JExpressUninstaller.class.getName(), "-q", app.toString());
        assertEquals(0, result.exitCode, result.output);
        assertUninstalled();
    }

    @Test
    void customUninstallClassNamedInTheSpecRunsBeforeTheRemoval() throws Exception {
        Path spec = app.resolve("JExpress/uninstaller/uninstall");
        // The class file name is put right after the tab of the spec line that starts with
        // "customclasses", and the uninstaller is expected to run that panel before anything is
        // removed.
        Files.writeString(spec, Files.readString(spec).replace("customclasses\t", "customclasses\t" + MarkerPanel.class.getName() + ".class"));
        Result result = run(JExpressUninstaller.class.getName(), "-q", app.toString());
        assertEquals(0, result.exitCode, result.output);
        // MarkerPanel writes custom.txt in the parent of the application folder, which is the test
        // folder; "My App" is the title it finds and "true" shows lib/app.jar was still present.
        assertEquals("ran in My App, files there: true", Files.readString(dir.resolve("custom.txt")));
        assertUninstalled();
    }

    @Test
    void goneApplicationFolderEndsWithAnError() throws Exception {
        // A folder that doesn't exist must end the run with 255 and leave the real copy and its
        // menu entry alone.
        Result result = run(JExpressUninstaller.class.getName(), "-q", dir.resolve("gone").toString());
        assertEquals(255, result.exitCode, result.output);
        assertTrue(Files.exists(app.resolve("lib/app.jar")));
        assertTrue(Files.exists(menu));
    }

    /**
     * Exit code and the child's merged stdout and stderr.
     */
    private static class Result {
        int exitCode;
        String output;
    }

    /**
     * Prepends the test classpath to the given main class and arguments and runs them in the
     * test's own folder.
     */
    private Result run(String... mainAndArgs) throws Exception {
        List<String> args = new ArrayList<>(List.of("-cp", System.getProperty("java.class.path")));
        args.addAll(List.of(mainAndArgs));
        return run(dir, dir, args.toArray(new String[0]));
    }

    /** Runs java in the working folder with the home folder under dir. */
    private static Result run(Path dir, Path workingFolder, String... args) throws Exception {
        // Uses the same Java as the test run, with user.home pointed inside dir so menu entries
        // and other home files go under the temporary folder.
        List<String> command = new ArrayList<>(List.of(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + dir.resolve("home")));
        command.addAll(List.of(args));
        // Output goes to a file instead of a pipe, so a chatty child can't block on a full buffer;
        // the file is read after the child ends.
        Process child = new ProcessBuilder(command).directory(workingFolder.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("child.out").toFile()).start();
        // After 60 seconds a hung child is killed and waited for, so exitValue below can't throw
        // and the test fails on the exit code instead of hanging.
        if (!child.waitFor(60, TimeUnit.SECONDS)) {
            child.destroyForcibly().waitFor();
        }
        Result result = new Result();
        result.exitCode = child.exitValue();
        result.output = Files.readString(dir.resolve("child.out"));
        return result;
    }

    /** A custom uninstall panel: notes that it ran, with the application still in place; Next moves on. */
    public static class MarkerPanel extends WizardPanel {

        public MarkerPanel(PropertyList properties) {
            super(properties);
        }

        @Override
        public void enter() {
            // applicationDirectory is the installed folder; the note goes one level up so the
            // uninstall does not remove it.
            File appDir = new File(getPropertyList().getProperty("applicationDirectory"));
            try {
                Files.writeString(new File(appDir.getParentFile(), "custom.txt").toPath(),
                    "ran in " + getPropertyList().getProperty("title")
                    + ", files there: " + new File(appDir, "lib/app.jar").exists());
            } catch (Exception e) {
                // A failed write is rethrown unchecked so the run shows it.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Starts the uninstaller and works its wizard as a user would: Next on the question, then
     * Finished; or Cancel on the question when given an argument.
     */
    public static class Driver {

        public static void main(String[] args) throws Exception {
            // With no arguments the uninstaller starts from the working folder, the application
            // folder that run gives it; the Driver expects main to return while the wizard runs on
            // the Swing thread.
            JExpressUninstaller.main(new String[0]);
            Wizard wizard = waitFor("UserReadyPanel");
            // user.dir is the application folder, so this tells whether the files still exist
            // while the question is shown.
            System.out.println("asked: UserReadyPanel shown, files there: "
                + new File(System.getProperty("user.dir"), "lib/app.jar").exists());
            if (args.length > 0) {
                SwingUtilities.invokeAndWait(() -> wizard.getCancelButton().doClick());
                // Gives the uninstaller time to end the process after Cancel; if it is still alive
                // after 30 seconds, the driver carries on with Next.
                Thread.sleep(30000);
            }
            // Next on the question starts the removal.
            SwingUtilities.invokeAndWait(() -> wizard.getNextButton().doClick());
            waitFor("FinalPanel");
            // Labels are read on the event thread, where the panel's components are changed.
            SwingUtilities.invokeAndWait(() -> System.out.println("final: "
                + labels(wizard.getCurrentPanel()).trim()));
            // Next on the final panel is expected to end the process with 0; reaching the exit
            // below instead gives 3, which the tests don't accept.
            SwingUtilities.invokeAndWait(() -> wizard.getNextButton().doClick());
            Thread.sleep(30000);
            System.exit(3);
        }

        /** Waits until the wizard shows the named panel with its Next button ready. */
        private static Wizard waitFor(String panel) throws Exception {
            // 300 rounds of 100 ms give each panel about 30 seconds to appear.
            for (int i = 0; i < 300; i++) {
                for (Frame frame : Frame.getFrames()) {
                    Wizard wizard = (Wizard) find(frame, c -> c instanceof Wizard);
                    // Besides the panel name, an enabled Next button and some label text show that
                    // the panel has finished setting itself up before it is clicked or read.
                    if (wizard != null && frame.isShowing() && wizard.getCurrentPanel() != null
                        && wizard.getCurrentPanel().getName().equals(panel) && wizard.getNextButton().isEnabled()
                        && !labels(wizard.getCurrentPanel()).trim().isEmpty()) {
                        return wizard;
                    }
                }
                Thread.sleep(100);
            }
            // On a timeout the missing panel's name is printed and the process exits with 2, so
            // the test's message names what never appeared.
            System.out.println("no " + panel);
            System.exit(2);
            // Not reached, as System.exit does not return, but the method still needs a return
            // statement.
            return null;
        }

        /**
         * Depth-first search that tests a component before its children and returns the first
         * match, or null when nothing in the tree matches.
         */
        private static Component find(Component c, Predicate<Component> test) {
            if (test.test(c)) {
                return c;
            }
            if (c instanceof Container) {
                for (Component child : ((Container) c).getComponents()) {
                    Component found = find(child, test);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        /**
         * Joins the text of every JLabel in the tree, each followed by a space; a JLabel's own
         * children are not searched, because the JLabel branch is taken first.
         */
        private static String labels(Component c) {
            StringBuilder text = new StringBuilder();
            if (c instanceof javax.swing.JLabel) {
                text.append(((javax.swing.JLabel) c).getText()).append(' ');
            } else if (c instanceof Container) {
                for (Component child : ((Container) c).getComponents()) {
                    text.append(labels(child));
                }
            }
            return text.toString();
        }
    }
}
