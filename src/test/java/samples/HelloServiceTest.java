/*
 * Runs HelloService in a child JVM the way a service wrapper would, with the temporary folder as
 * the child's java.io.tmpdir. The "start" run must make the file svc.run and write a greeting into
 * hello.txt. A second child running "stop" on svc.run must exit 0, and the first must then end on
 * its own with status 0. The two processes are linked only by files in that folder.
 */
package samples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HelloService as a service wrapper runs it: "start" greets into hello.txt, "stop" ends it. */
class HelloServiceTest {
    @TempDir Path tmp;

    private Process run(String... args) throws Exception {
        // The child uses the running JVM's own java binary and class path, so it loads the same
        // compiled classes as the test.
        String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> cmd = new ArrayList<>(List.of(javaBin,
                "-Djava.io.tmpdir=" + tmp, "-cp", System.getProperty("java.class.path"), "HelloService"));
        cmd.addAll(List.of(args));
        // Standard error is merged into standard output; neither is read here.
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    @Test
    void startWritesGreetingsAndStopEndsIt() throws Exception {
        Process service = run("start", "-", "svc.run");
        Path hello = tmp.resolve("hello.txt");
        // Polls every 100 ms for up to 15 s until hello.txt exists and is not empty. If the
        // deadline passes first, the asserts below report it.
        long end = System.currentTimeMillis() + 15000;
        while (!(Files.exists(hello) && Files.size(hello) > 0) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(tmp.resolve("svc.run")), "start makes the stop file");
        assertTrue(Files.readString(hello).trim().length() > 0, "a greeting is written");

        // The stop run is waited for with no time limit and must exit 0.
        assertEquals(0, run("stop", "svc.run").waitFor());
        assertTrue(service.waitFor(15, TimeUnit.SECONDS), "the service ends once its file is gone");
        assertEquals(0, service.exitValue());
    }
}
