/*
 * Points user.home at a temp home before each test and restores the real value after, so
 * UnixMenu's files land only under tmp. The first test creates KDE and GNOME menu folders, runs
 * addLaunchScript, checks the script and both .desktop entries, then deletes them. The second
 * checks Xfce detection and removal of a desktop shortcut. The third runs the generated script to
 * show that it changes into a working folder whose name contains a space. Each UnixMenu is
 * configured through setters before addLaunchScript is called.
 */
package com.valbeza.runtime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** UnixMenu writes an app's launch script and its KDE and GNOME menu entries into a home, and removes them. */
class UnixMenuTest {
    @TempDir Path tmp;
    private String home;

    @BeforeEach
    void useTemporaryHome() {
        home = System.getProperty("user.home");
        // The home is derived from the user.home property, so setting it here keeps every menu and
        // shortcut inside tmp.
        System.setProperty("user.home", tmp.resolve("home").toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", home);
    }

    @Test
    void writesScriptAndMenusThenRemovesThem() throws Exception {
        // Both menu trees are created before addLaunchScript, which writes one entry into each of
        // them.
        Path kde = Files.createDirectories(tmp.resolve("home/.kde/share/applnk"));
        Path gnome = Files.createDirectories(tmp.resolve("home/.gnome-desktop"));
        Path app = Files.createDirectories(tmp.resolve("my app"));
        Files.writeString(app.resolve("run"), "#!/bin/sh\necho hi\n");

        UnixMenu menu = new UnixMenu();
        menu.setInstallDir(app.toString());
        menu.setSubmenu("Development");
        menu.setLongName("My App");
        menu.setShortName("myapp");
        menu.setExecutableFile("run");
        // The trailing & is expected after "$@" in the script, so the program runs in the
        // background and any extra arguments are passed through.
        menu.setCommandLineArguments("-v &");
        menu.setIconFilename("app.png");
        menu.addLaunchScript();

        Path script = app.resolve("myapp");
        assertTrue(Files.isExecutable(script));
        String text = Files.readString(script);
        assertTrue(text.contains("cd \"$dir\""), text);
        assertTrue(text.contains("./run -v \"$@\" &"), text);
        // run was written by writeString, which does not set the execute bit, so addLaunchScript
        // has to set it.
        assertTrue(Files.isExecutable(app.resolve("run")));

        for (Path menus : new Path[] { kde, gnome }) {
            // The entry file name is the long name with its space removed: My App gives
            // MyApp.desktop.
            Path entry = menus.resolve("Development/MyApp.desktop");
            String desktop = Files.readString(entry);
            assertTrue(desktop.contains("Name=My App"), desktop);
            // Exec quotes the script's full path, which contains the space from the "my app"
            // folder.
            assertTrue(desktop.contains("Exec=\"" + script + "\""), desktop);
            assertTrue(desktop.contains("Icon=app.png"), desktop);
        }

        // Takes the script path, the submenu and the long name, and must remove the script and
        // both menu entries.
        menu.deleteLaunchScript(script.toString(), "Development", "My App");
        assertFalse(Files.exists(script));
        assertFalse(Files.exists(kde.resolve("Development/MyApp.desktop")));
        assertFalse(Files.exists(gnome.resolve("Development/MyApp.desktop")));
    }

    @Test
    void desktopShortcutAndXfceAreFoundInTheHome() throws Exception {
        // The temp home has no .config/xfce4 yet, so detection stays false until the folder is
        // created.
        assertFalse(UnixMenu.xfceMenusInstalled());
        Files.createDirectories(tmp.resolve("home/.config/xfce4"));
        assertTrue(UnixMenu.xfceMenusInstalled());

        Path shortcut = Files.createDirectories(tmp.resolve("home/Desktop")).resolve("MyApp.desktop");
        Files.writeString(shortcut, "[Desktop Entry]\n");
        new UnixMenu().deleteDesktopShortcut("Development", "MyApp");
        assertFalse(Files.exists(shortcut));
    }

    /** A working folder with a space in its name is where the launch script runs the program. */
    @Test
    void scriptChangesIntoAWorkingFolderWithASpace() throws Exception {
        Path app = Files.createDirectories(tmp.resolve("app"));
        Path work = Files.createDirectories(tmp.resolve("work dir"));
        Files.writeString(app.resolve("run"), "#!/bin/sh\n");
        Files.writeString(work.resolve("run"), "#!/bin/sh\npwd > here.txt\n");
        // Only the working folder's run is executable and writes pwd. The installed run is an
        // empty script, so here.txt appears only if the launcher runs ./run from work dir.
        work.resolve("run").toFile().setExecutable(true);

        UnixMenu menu = new UnixMenu();
        menu.setInstallDir(app.toString());
        menu.setWorkingDir(work.toString());
        menu.setShortName("myapp");
        menu.setExecutableFile("run");
        menu.addLaunchScript();

        // The process starts in tmp, so the launcher has to change directory itself. The failure
        // message shows the script's text.
        Process p = new ProcessBuilder("/bin/sh", app.resolve("myapp").toString()).directory(tmp.toFile()).start();
        p.waitFor();
        assertTrue(Files.exists(work.resolve("here.txt")), Files.readString(app.resolve("myapp")));
    }
}
