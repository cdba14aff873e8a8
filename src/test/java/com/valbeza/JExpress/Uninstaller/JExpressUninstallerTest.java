package com.valbeza.JExpress.Uninstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Uninstalls an application laid out as the installer leaves it on Linux: its files named in the
 * install manifest, a launcher, the uninstall script, a KDE menu entry in a menu folder the
 * installer created, and the uninstall spec in JExpress/uninstaller.
 */
class JExpressUninstallerTest {

    @TempDir
    Path dir;
    Path app;
    Path menu;

    @BeforeEach
    void install() throws Exception {
        app = dir.resolve("My App");
        menu = dir.resolve("home/.kde/share/applnk/Utilities/MyApp/MyApp.desktop");
        Files.createDirectories(menu.getParent());
        Files.writeString(menu, "[Desktop Entry]\n");
        Files.createDirectories(app.resolve("lib"));
        Files.createDirectories(app.resolve("JEX-INF"));
        Files.createDirectories(app.resolve("JExpress/uninstaller"));
        Files.writeString(app.resolve("lib/app.jar"), "jar");
        Files.writeString(app.resolve("README.txt"), "readme");
        Files.writeString(app.resolve("MyApp"), "#!/bin/sh\n");
        Files.writeString(app.resolve("uninstall"), "#!/bin/sh\n");
        Files.writeString(app.resolve("JExpress/update.control"), "");
        JarManifest manifest = new JarManifest();
        manifest.addSection(JarManifest.createSection(app.resolve("lib/app.jar").toString(), "lib/app.jar"));
        manifest.addSection(JarManifest.createSection(app.resolve("README.txt").toString(), "README.txt"));
        try (OutputStream out = Files.newOutputStream(app.resolve("JEX-INF/JEX-MANIFEST.MF"))) {
            manifest.write(out);
        }
        Files.writeString(dir.resolve("kept.txt"), "not the application's");
        writeSpec("");
    }

    /** Writes the spec as CustomUninstaller.save does after UninstallPanel's Unix steps. */
    private void writeSpec(String customClasses) throws Exception {
        Files.writeString(app.resolve("JExpress/uninstaller/uninstall"), String.join("\n",
            "title\tMy App",
            "customclasses\t" + customClasses,
            "delfile\t[$AppDir]/MyApp",
            "delfile\t[$UserHomeDir]/.kde/share/applnk/Utilities/MyApp/MyApp.desktop",
            "delfile\t[$AppDir]/update",
            "delfile\t[$AppDir]/JExpress/update.control",
            "deldirifempty\t[$UserHomeDir]/.kde/share/applnk/Utilities/MyApp",
            "delfile\t[$AppDir]/uninstall",
            "delmanifest\t[$AppDir]",
            "deldirifempty\t[$AppDir]", ""));
    }

    private void assertUninstalled() {
        assertFalse(Files.exists(app), "application folder removed");
        assertFalse(Files.exists(menu.getParent()), "menu entry and its folder removed");
        assertTrue(Files.exists(menu.getParent().getParent()), "menu folders the installer didn't create stay");
        assertTrue(Files.exists(dir.resolve("kept.txt")));
    }

    @Test
    void interactiveUninstallAsksRemovesAndShowsTheFinalPanel() throws Exception {
        Result result = run(Driver.class.getName(), app.toString());
        assertEquals(0, result.exitCode, result.output);
        assertTrue(result.output.contains("asked: UserReadyPanel shown, files there: true"), result.output);
        assertTrue(result.output.contains("final: My App has been uninstalled."), result.output);
        assertUninstalled();
    }

    @Test
    void silentUninstallRemovesWithoutAWindow() throws Exception {
        Result result = run(JExpressUninstaller.class.getName(), "-q", app.toString());
        assertEquals(0, result.exitCode, result.output);
        assertUninstalled();
    }

    @Test
    void customUninstallClassNamedInTheSpecRunsBeforeTheRemoval() throws Exception {
        writeSpec(MarkerPanel.class.getName() + ".class");
        Result result = run(JExpressUninstaller.class.getName(), "-q", app.toString());
        assertEquals(0, result.exitCode, result.output);
        assertEquals("ran in My App, files there: true", Files.readString(dir.resolve("custom.txt")));
        assertUninstalled();
    }

    @Test
    void goneApplicationFolderEndsWithAnError() throws Exception {
        Result result = run(JExpressUninstaller.class.getName(), "-q", dir.resolve("gone").toString());
        assertEquals(255, result.exitCode, result.output);
        assertTrue(Files.exists(app.resolve("lib/app.jar")));
        assertTrue(Files.exists(menu));
    }

    private static class Result {
        int exitCode;
        String output;
    }

    private Result run(String... mainAndArgs) throws Exception {
        List<String> command = new ArrayList<>(List.of(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + dir.resolve("home"), "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(mainAndArgs));
        Process child = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("child.out").toFile()).start();
        if (!child.waitFor(60, TimeUnit.SECONDS)) {
            child.destroyForcibly().waitFor();
        }
        Result result = new Result();
        result.exitCode = child.exitValue();
        result.output = Files.readString(dir.resolve("child.out"));
        return result;
    }

    /** A custom uninstall panel: notes that it ran, with the application still in place, and goes on. */
    public static class MarkerPanel extends WizardPanel {

        public MarkerPanel(PropertyList properties) {
            super(properties);
        }

        @Override
        public void enter() {
            File appDir = new File(getPropertyList().getProperty("applicationDirectory"));
            try {
                Files.writeString(new File(appDir.getParentFile(), "custom.txt").toPath(),
                    "ran in " + getPropertyList().getProperty("title")
                    + ", files there: " + new File(appDir, "lib/app.jar").exists());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            showNextPanel();
        }
    }

    /** Starts the uninstaller and works its wizard as a user would: Next on the question, then Finished. */
    public static class Driver {

        public static void main(String[] args) throws Exception {
            JExpressUninstaller.main(args);
            Wizard wizard = waitFor("UserReadyPanel");
            System.out.println("asked: UserReadyPanel shown, files there: "
                + new File(args[0], "lib/app.jar").exists());
            SwingUtilities.invokeAndWait(() -> wizard.getNextButton().doClick());
            waitFor("FinalPanel");
            SwingUtilities.invokeAndWait(() -> System.out.println("final: "
                + labels(wizard.getCurrentPanel()).trim()));
            SwingUtilities.invokeAndWait(() -> wizard.getNextButton().doClick());
            Thread.sleep(30000);
            System.exit(3);
        }

        /** Waits until the wizard shows the named panel with its Next button ready. */
        private static Wizard waitFor(String panel) throws Exception {
            for (int i = 0; i < 300; i++) {
                for (Frame frame : Frame.getFrames()) {
                    Wizard wizard = (Wizard) find(frame, c -> c instanceof Wizard);
                    if (wizard != null && frame.isShowing() && wizard.getCurrentPanel() != null
                        && wizard.getCurrentPanel().getName().equals(panel) && wizard.getNextButton().isEnabled()
                        && !labels(wizard.getCurrentPanel()).trim().isEmpty()) {
                        return wizard;
                    }
                }
                Thread.sleep(100);
            }
            System.out.println("no " + panel);
            System.exit(2);
            return null;
        }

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
