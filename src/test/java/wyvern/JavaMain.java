/*
 * Runs a main class in a child JVM with the test's class path and working folder dir, and passes
 * on the test's wyvern.home property. It returns the exit code and the merged stdout and stderr,
 * decoded as UTF-8. A child still running after 30 s is killed and reported as exit -1 with the
 * output "timed out".
 */
package wyvern;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a main class in a child JVM on the test class path; returns its exit code and output. */
public final class JavaMain {
    public final int exit;
    public final String output;

    private JavaMain(int exit, String output) {
        this.exit = exit;
        this.output = output;
    }

    public static JavaMain run(File dir, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dwyvern.home=" + System.getProperty("wyvern.home"),
                "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(List.of(args));
        // Merging stderr into stdout gives a single stream that holds both, in the order the child
        // wrote them.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        if (!p.waitFor(30, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            return new JavaMain(-1, "timed out");
        }
        // The output is read only after the process has ended, in one readAllBytes call.
        return new JavaMain(p.exitValue(), new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
