/*
 * Builds an install folder the way the builder leaves it: install.jar holding three gzipped tar
 * archives, a licence, a readme and jex.control with Client and Server file groups. Each test then
 * runs the installer in a child JVM under InstallerDriver and checks the exit status, the files,
 * the output and the panels shown. install saves the control, empties the logs, starts java with
 * the folder and this class path, waits up to 60 seconds and parses wizard.log into shown. layOut
 * must come before install, because install writes into folder. Other test classes reuse an
 * instance by setting tmp and options directly.
 */
package com.valbeza.JExpress.Installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbeza.io.FileGroup;
import com.valbeza.io.GZipper;
import com.valbeza.security.SecurityUtilities;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer from its command line on an install folder laid out as the builder leaves it, with
 * InstallerDriver playing the user in a child JVM (the installer ends with System.exit).
 */
class JExpressInstallerTest {
    /**
     * Set by JUnit here, or assigned by the classes that reuse this one.
     */
    @TempDir Path tmp;
    /**
     * folder is the setup folder and dest the default application directory; when workDir is set,
     * it replaces folder as the child's working directory.
     */
    Path folder, dest, workDir;
    /**
     * The child's merged stdout and stderr from the last install.
     */
    String out;
    /**
     * Accumulates across install calls on the same instance; it is never cleared.
     */
    List<String> shown = new ArrayList<>();
    /**
     * Extra JVM options placed before the main class.
     */
    List<String> options = new ArrayList<>();

    static final List<String> AllPanels = List.of("WelcomePanel", "LicensePanel", "ReadMePanel",
        "InstallTypesPanel", "DirectoryPanel", "InstallJvmPanel", "InstallFilesPanel", "MenusPanel",
        "UninstallPanel", "FinalPanel");

    /** jex.control with two file groups, a licence and a readme; install.jar with the archives. */
    PropertyList layOut() throws Exception {
        folder = Files.createDirectories(tmp.resolve("setup"));
        dest = tmp.resolve("dest");
        // App is the base part; client and server are the parts that the file groups name.
        ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(folder.resolve("install.jar")));
        for (String part : new String[] {"App", "client", "server"}) {
            Path files = Files.createDirectories(tmp.resolve("files").resolve(part));
            Files.writeString(files.resolve(part + ".txt"), part + " file\n");
            File archive = tmp.resolve(part + "Jex.tar.gz").toFile();
            new GZipper().archiveDirectory(files.toFile(), archive);
            jar.putNextEntry(new ZipEntry(archive.getName()));
            jar.write(Files.readAllBytes(archive.toPath()));
        }
        jar.close();
        Files.writeString(folder.resolve("license.txt"), "Licence terms\n");
        Files.writeString(folder.resolve("readme.txt"), "Read me\n");
        Vector<FileGroup> groups = new Vector<>();
        groups.add(new FileGroup("Client", "the client", new Vector<>(List.of("client"))));
        groups.add(new FileGroup("Server", "the server", new Vector<>(List.of("server"))));
        // fileGroupsTypes stores the groups in the editor's string form.
        FileGroupsListEditor editor = new FileGroupsListEditor(new ListEditor());
        editor.setItems(groups);
        PropertyList control = new PropertyList();
        control.setProperty("packageName", "Sample App");
        control.setProperty("safePackageName", "App");
        control.setProperty("multipleFileGroups", "true");
        control.setProperty("fileGroupsTypes", editor.toString());
        control.setProperty("installLicenseFilename", "license.txt");
        control.setProperty("installReadmeFilename", "readme.txt");
        control.setProperty("defaultApplicationDirectory", dest.toString());
        return control;
    }

    /** Runs the installer from the folder with the folder as its jar; returns the exit status. */
    int install(PropertyList control, String click, String answers, String... args) throws Exception {
        if (control != null) {
            // A null control leaves the folder without jex.control; the last test relies on this.
            control.save(folder.resolve("jex.control").toFile());
        }
        // Emptied before each run, so they hold only this run's entries.
        Files.writeString(folder.resolve("wizard.log"), "");
        Files.writeString(folder.resolve("errors.log"), "");
        List<String> command = new ArrayList<>(List.of(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", folder + File.pathSeparator + System.getProperty("java.class.path"),
            "-Dclick=" + click, "-Danswers=" + answers, "-Dpasswords=wrong,secret"));
        command.addAll(options);
        // The installer's arguments are the setup folder followed by the test's own arguments.
        command.addAll(List.of(InstallerDriver.class.getName(), folder.toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory((workDir != null ? workDir : folder).toFile())
            .redirectErrorStream(true).redirectOutput(tmp.resolve("out.txt").toFile()).start();
        // A child still running after 60 s is killed; the assertTrue below then fails with its
        // output, before exitValue, which would throw on a process that has not ended.
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        process.destroyForcibly();
        out = Files.readString(tmp.resolve("out.txt"));
        // Each "starting to show <Name> " line in wizard.log adds the panel name to shown.
        Matcher m = Pattern.compile("starting to show (\\S+) ").matcher(Files.readString(folder.resolve("wizard.log")));
        while (m.find()) {
            shown.add(m.group(1));
        }
        assertTrue(ended, "installer still running: " + out);
        return process.exitValue();
    }

    @Test
    void walksEveryPanelInteractively() throws Exception {
        // Next pages through the wizard, I Agree takes the licence, then Install and Finished;
        // only the default Client group is installed, so server.txt is absent.
        assertEquals(0, install(layOut(), "Next,I Agree,Install,Finished", "OK"));
        assertEquals(AllPanels, shown);
        assertEquals("App file\n", Files.readString(dest.resolve("App.txt")));
        assertEquals("client file\n", Files.readString(dest.resolve("client.txt")));
        assertFalse(Files.exists(dest.resolve("server.txt")));
        assertTrue(Files.exists(dest.resolve("JExpress/uninstaller/uninstall")));
    }

    @Test
    void aServletAsksADirectoryPerGroupAndAsksBeforeOverwriting() throws Exception {
        PropertyList control = layOut();
        control.setProperty("isServlet", "true");
        control.setProperty("multipleFileGroups", "false");
        Files.createDirectories(dest.resolve("Client"));
        Files.writeString(dest.resolve("Client/old.txt"), "old\n");
        // the first answer keeps the full folder, the second takes it
        assertEquals(0, install(control, "Next,I Agree,Install,Finished", "No,Yes,OK"));
        assertEquals(List.of("WelcomePanel", "LicensePanel", "ReadMePanel", "DirectoryPanelClient", "DirectoryPanelServer",
            "InstallJvmPanel", "InstallFilesPanel", "MenusPanel", "FinalPanel"), shown);
        // Counts the message: n occurrences split the output into n+1 pieces, so 2 means both
        // directories were asked about.
        assertEquals(2, out.split("The directory already holds files").length - 1, out);
        // Each group's directory gets the base App file as well as its own part.
        assertTrue(Files.exists(dest.resolve("Client/client.txt")) && Files.exists(dest.resolve("Client/App.txt")));
        assertTrue(Files.exists(dest.resolve("Server/server.txt")) && Files.exists(dest.resolve("Server/App.txt")));
        assertFalse(Files.exists(dest.resolve("Client/server.txt")));
    }

    @Test
    void aSilentServletTakesEachGroupsDirectoryFromThePropertiesFile() throws Exception {
        PropertyList control = layOut();
        control.setProperty("isServlet", "true");
        control.setProperty("multipleFileGroups", "false");
        PropertyList silent = new PropertyList();
        silent.setProperty("applicationDirectory", dest.toString());
        silent.setProperty("applicationDirectoryClient", tmp.resolve("client").toString());
        silent.setProperty("applicationDirectoryServer", tmp.resolve("server").toString());
        silent.save(tmp.resolve("silent.properties").toFile());
        // -s reads the silent properties file; the per-group applicationDirectoryClient and
        // applicationDirectoryServer are used instead of applicationDirectory, so dest is never
        // created.
        assertEquals(0, install(control, "none", "OK", "-s", tmp.resolve("silent.properties").toString()));
        assertTrue(Files.exists(tmp.resolve("client/client.txt")) && Files.exists(tmp.resolve("server/server.txt")));
        assertFalse(Files.exists(dest));
    }

    @Test
    void installsSilentlyToTheQDirectoryAndKeepsTheExtraParameters() throws Exception {
        PropertyList control = layOut();
        control.setProperty("customAfterWelcomeWizardPanelClass", InstallerDriver.CustomPanel.class.getName() + ".class");
        Path there = tmp.resolve("there");
        // The words after -p reach the custom panel as extraParameters "alpha beta".
        assertEquals(0, install(control, "none", "OK", "-q", there.toString(), "-p", "alpha", "beta"));
        assertEquals(List.of("WelcomePanel", "CustomPanel"), shown.subList(0, 2));
        // Every usual panel plus CustomPanel, each shown once.
        assertEquals(AllPanels.size() + 1, shown.size());
        assertTrue(out.contains("extraParameters=alpha beta"), out);
        assertTrue(Files.exists(there.resolve("client.txt")));
        assertFalse(Files.exists(dest));
    }

    @Test
    void aSilentPropertiesFileSetsTheDirectoryAndInstallType() throws Exception {
        PropertyList control = layOut();
        PropertyList silent = new PropertyList();
        silent.setProperty("applicationDirectory", tmp.resolve("server").toString());
        // Installs only the Server group, so client.txt must not appear.
        silent.setProperty("installType", "Server");
        silent.save(tmp.resolve("silent.properties").toFile());
        assertEquals(0, install(control, "none", "OK", "-s", tmp.resolve("silent.properties").toString()));
        assertEquals("FinalPanel", shown.get(shown.size() - 1));
        assertTrue(Files.exists(tmp.resolve("server/server.txt")));
        assertFalse(Files.exists(tmp.resolve("server/client.txt")));
    }

    @Test
    void thePasswordPanelRefusesAWrongPasswordAndTakesTheRightOne() throws Exception {
        PropertyList control = layOut();
        // The digest of secret, matching the second of the driver's passwords wrong,secret.
        control.setProperty("installPasswordDigest", SecurityUtilities.toDigestString("secret"));
        // the licence is not agreed to: the user cancels there
        assertEquals(0, install(control, "Next,Cancel", "OK,Yes"));
        assertTrue(out.contains("dialog: The password is not correct."), out);
        // PasswordPanel shows once and stays up through the retry; the wizard then stops at the
        // licence.
        assertEquals(List.of("PasswordPanel", "WelcomePanel", "LicensePanel"), shown);
        assertFalse(Files.exists(dest.resolve("App.txt")));
    }

    @Test
    void anExpiredTrialInstallerRefusesAndExits() throws Exception {
        PropertyList control = layOut();
        control.setProperty("customBeforeInstallWizardPanelClass", JExpressCustomClass.class.getName());
        // Seven days back, which is more than the five days the message allows.
        control.setProperty("Secs", String.valueOf(System.currentTimeMillis() - 7 * InstallWizard.OneDay));
        assertEquals(0, install(control, "Next,I Agree,Install,Finished", "Yes,OK"));
        assertTrue(out.contains("for 5 days after it was created"), out);
        // No panel is ever shown before the installer exits.
        assertEquals(List.of(), shown);
        assertFalse(Files.exists(dest));
    }

    @Test
    void withoutJexControlItReportsAndExits() throws Exception {
        layOut();
        assertEquals(0, install(null, "Next", "OK"));
        // Without jex.control the failure is written to errors.log.
        assertTrue(Files.readString(folder.resolve("errors.log")).contains("Unable to load properties for installer"));
        assertEquals(List.of(), shown);
    }
}
