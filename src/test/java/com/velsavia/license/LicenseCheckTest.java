/*
 * Runs the licence checks in child JVMs through this class's own main and checks that each one
 * refuses. The first argument selects the mode: "local" for the local client thread, "-" for no
 * licence file, or a licence file path; a second argument gives a server port. The @BeforeAll
 * method starts the long-running local case asynchronously and opens a LicenseServer on port 7969,
 * which the floating tests use and @AfterAll closes. The last test uses a second server with a
 * certificate from a new keystore and expects clients to refuse it.
 */
package com.velsavia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.MainRunner;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;

import java.awt.HeadlessException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The licence checks refuse on this machine, headless, each in a child JVM with its own preferences. */
class LicenseCheckTest {
    /**
     * The exit status that each refusal is expected to produce.
     */
    static final int NO_LICENSE = ExitStatus.NO_LICENSE.getStatus();
    /**
     * Shared by the floating test and closed after all tests.
     */
    static LicenseServer server;
    @TempDir static Path tmp;
    /**
     * Started in start() and waited on by localClientThreadReChecksAndRefuses.
     */
    static CompletableFuture<MainRunner> localThread;

    /** LocalLicenseClientThread's main ("local"), or, as a program starts: obtain the licence (from the server saved on port args[1], if given) or exit. */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("local")) {
            // the main leaves the re-check 1 s: load beforehand what a refusal loads, for a busy machine
            PrintStream out = System.out;
            // Standard output is sent to a null stream during the warm-up, so its refusal does not
            // appear in the output the test searches, and is restored afterwards.
            System.setOut(new PrintStream(OutputStream.nullOutputStream()));
            LicenseManager.obtain("warm-up", "0");
            System.setOut(out);
            try {
                // With no display this call throws HeadlessException, and only then does
                // LocalLicenseClientThread's main run.
                JOptionPane.showOptionDialog(null, "", "", 0, 0, null, null, null);
            } catch (HeadlessException e) {
                LocalLicenseClientThread.main(args);
            }
        }
        // "-" leaves the licence-file property unset.
        if (!args[0].equals("-"))
            System.setProperty(LicenseManager.LICENSE_FILENAME_PROPERTY, args[0]);
        // A second argument saves the loopback address and that port as the licence server to use.
        if (args.length > 1) {
            LicenseServerDialog.saveAddress(InetAddress.getLoopbackAddress());
            LicenseServerDialog.savePort(Integer.parseInt(args[1]));
        }
        // The exit status is NO_LICENSE when obtain returns null and NORMAL otherwise.
        System.exit((License.obtain("Jim", "7.0") == null ? ExitStatus.NO_LICENSE : ExitStatus.NORMAL).getStatus());
    }

    @BeforeAll
    static void start() throws Exception {
        // the re-check comes 30 s after the start: it runs beside the other tests
        Path dir = Files.createDirectories(tmp.resolve("local"));
        // The local run goes to another thread, so it runs beside the other tests; the checked
        // exception is wrapped because the supplier cannot throw it.
        localThread = CompletableFuture.supplyAsync(() -> {
            try {
                return MainRunner.run(dir, "com.velsavia.license.LicenseCheckTest", "local");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // LicenseClient's main asks localhost port 7969: wait while another run holds it
        for (int tries = 0; server == null; tries++) {
            try {
                server = new LicenseServer(7969);
            } catch (BindException e) {
                if (tries > 120)
                    throw e;
                Thread.sleep(500);
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void nodeLockedCheckRefusesWithoutAFileAndWithAWrongKey() throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("nodelocked"));
        MainRunner none = MainRunner.run(dir, "com.velsavia.license.LicenseCheckTest", "-");
        assertEquals(NO_LICENSE, none.status, none.output);
        assertTrue(none.output.contains("License denied for Jim v. 7.0."), none.output);
        assertTrue(none.output.contains("No license was found."), none.output);

        Path file = dir.resolve("license.txt");
        // The host ID is this machine's first, so the refusal can only come from the key 0123ABCD.
        Files.writeString(file, "FEATURE Jim 7.0 31-Dec-2099 0123ABCD HOSTID " + Platform.getHostIds().get(0)
                + " ISSUER Tests\n");
        MainRunner wrongKey = MainRunner.run(dir, "com.velsavia.license.LicenseCheckTest", file.toString());
        assertEquals(NO_LICENSE, wrongKey.status, wrongKey.output);
        assertTrue(wrongKey.output.contains("license key 0123ABCD is invalid"), wrongKey.output);
    }

    @Test
    void floatingCheckGetsTheServersDenial() throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("floating"));
        // The server's denial text is read here so the outputs can be matched against it.
        String denial = server.getDenialReason();
        MainRunner client = MainRunner.run(dir, "com.velsavia.license.LicenseClient");
        assertEquals(NO_LICENSE, client.status, client.output);
        assertTrue(client.output.contains("License denied: license request rejected: " + denial), client.output);

        // "-" means no licence file, and 7969 points the program at the shared server.
        MainRunner program = MainRunner.run(dir, "com.velsavia.license.LicenseCheckTest", "-", "7969");
        assertEquals(NO_LICENSE, program.status, program.output);
        assertTrue(program.output.contains("Could not obtain a Floating License: "), program.output);
        assertTrue(program.output.contains(denial), program.output);
    }

    @Test
    void localClientThreadReChecksAndRefuses() throws Exception {
        // Blocks until the child JVM started in start() exits.
        MainRunner r = localThread.get();
        assertEquals(NO_LICENSE, r.status, r.output);
        assertTrue(r.output.contains("Could not obtain a Node-Locked license."), r.output);
        assertFalse(r.output.contains("PASSED"), r.output);
    }

    @Test
    void clientsRefuseAServerWithAnotherCertificate() throws Exception {
        InetAddress host = InetAddress.getLoopbackAddress();
        // A keystore created at a new path gives a server with a different certificate; port 0
        // takes a free port, with a backlog of 50 on the loopback address.
        try (ServerSocket other = LicenseServer.makeContext(tmp.resolve("other.p12").toFile())
                .getServerSocketFactory().createServerSocket(0, 50, host)) {
            new Thread(() -> {
                // Answers each connection with a denial; the loop ends once the server socket is
                // closed by the try-with-resources.
                while (true)
                    try (SSLSocket socket = (SSLSocket) other.accept()) {
                        new DenialMessage("another server").write(socket.getOutputStream(), false);
                    } catch (Exception e) {
                        if (other.isClosed())
                            return;
                    }
            }).start();
            LicenseException e = assertThrows(LicenseException.class, () -> new LicenseClient(host, other.getLocalPort(), "Jim", "7.0"));
            // "PKIX" in the message marks a failed certificate path check during the TLS
            // handshake.
            assertTrue(e.getMessage().contains("PKIX"), e.getMessage());
            assertThrows(SSLHandshakeException.class, () -> ServerProbe.isAlive(host, other.getLocalPort(), 10000));
        }
    }
}
