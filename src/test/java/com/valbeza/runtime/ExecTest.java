/*
 * Checks Exec in three ways. It runs Exec's own main in a child JVM whose working directory is a
 * temp folder holding an empty exec.log. It runs a shell command inside a chosen folder. It reads
 * a command's stdout while that command floods stderr. The folder test points TempFiles' default
 * directory at the temp folder so that the generated script lands there, and restores the previous
 * directory afterwards.
 */
package com.valbeza.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valbeza.io.TempFiles;

class ExecTest {
    @TempDir Path tmp;

    /** Exec's command runs its demo command and writes the command's output to an opted-in exec.log. */
    @Test
    void commandWritesItsOutputToExecLog() throws Exception {
        // Skipped where /usr/src is absent. The child's working directory is tmp, so the exec.log
        // created next is the one that must receive the output.
        assumeTrue(new File("/usr/src").isDirectory());
        Files.createFile(tmp.resolve("exec.log"));
        String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(javaBin, "-cp", System.getProperty("java.class.path"),
                "com.valbeza.runtime.Exec").directory(tmp.toFile()).redirectErrorStream(true).start();
        // waitFor with a limit returns false on timeout, which fails the test instead of hanging
        // it.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));

        String log = Files.readString(tmp.resolve("exec.log"));
        assertTrue(log.contains("Output from /bin/ls"), log);
        // (?s) lets .* cross line breaks; the pattern needs a "] " followed by an ls "total N"
        // line somewhere in the log.
        assertTrue(log.matches("(?s).*\\] total \\d+.*"), log);
        assertTrue(log.contains("Custom command process result: 0"), log);
    }

    /** With a folder, the command runs through a shell script that first changes into the folder. */
    @Test
    void commandWithAFolderRunsThroughTheShell() throws Exception {
        File before = TempFiles.getDefaultDirectory();
        TempFiles.setDefaultDirectory(tmp.toFile());
        try {
            Path work = Files.createDirectory(tmp.resolve("work dir"));
            Exec.runCommand("echo joined > out.txt", work.toFile());
            assertEquals("joined", Files.readString(work.resolve("out.txt")).trim());
            // Exec.UnixCommandFilename names the script in the default temp directory, which is
            // tmp during this test.
            assertTrue(!Files.exists(tmp.resolve(Exec.UnixCommandFilename)), "the script is removed");
        } finally {
            TempFiles.setDefaultDirectory(before);
        }
    }

    /** A command that writes more than a pipe holds to stderr still gives its output. */
    @Test
    void commandOutputWithLongErrorOutputReturns() {
        // A child whose 200000-byte stderr write is never drained would block once the pipe fills.
        // The preemptive 30-second limit turns such a hang into a test failure.
        String out = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> Exec.getCommandOutput(
                new String[] { "/bin/sh", "-c", "head -c 200000 /dev/zero >&2; echo done" }));
        assertEquals("done", out.trim());
    }
}
