/*
 * Builds a command from the running JVM's java binary and class path, so the child sees the same
 * classes. It adds a preferences root under dir, which keeps any preferences the child stores
 * inside the test folder. The caller gets the exit status and the combined output once the child
 * ends.
 */
package com.velsavia;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a program's main in a child JVM (headless, in a given folder) and keeps its exit status and output. */
public final class MainRunner {
    public final int status;
    public final String output;

    private MainRunner(int status, String output) {
        this.status = status;
        this.output = output;
    }

    public static MainRunner run(Path dir, String mainClass, String... args) throws Exception {
        String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> cmd = new ArrayList<>(List.of(javaBin, "-Djava.awt.headless=true",
                "-Djava.util.prefs.userRoot=" + dir.resolve("prefs"),
                "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // stderr is merged into stdout, and the output is read to end of stream before waiting, so
        // a child with a lot of output cannot block on a full pipe. readAllBytes returns when the
        // child closes its output.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            // A child still running after 60 seconds is killed, and the failure names its class.
            p.destroyForcibly();
            throw new IllegalStateException(mainClass + " did not end");
        }
        return new MainRunner(p.exitValue(), out);
    }
}
