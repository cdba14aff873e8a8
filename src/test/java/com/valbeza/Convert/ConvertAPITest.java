package com.valbeza.Convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ConvertAPI's command sends its event to its fixed host, here pointed at a loopback server on
 * port 80 through the child JVM's hosts file.
 */
class ConvertAPITest {
    @TempDir Path tmp;

    @Test
    void sendsTheEventToItsHost() throws Exception {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (IOException e) {
            // Binding port 80 needs rights the test may lack, so the test is skipped rather than
            // failed.
            assumeTrue(false, "port 80 can't be bound here: " + e);
            return;
        }
        AtomicReference<String> request = new AtomicReference<>();
        server.createContext("/", exchange -> {
            request.set(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery());
            // Two is the byte length of "ok", the body written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            // WebFile also looks up this machine's own name
            Path hosts = Files.writeString(tmp.resolve("hosts"),
                    "127.0.0.1 convert.example " + InetAddress.getLocalHost().getHostName() + "\n");
            String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            Process run = new ProcessBuilder(javaBin, "-Djdk.net.hosts.file=" + hosts,
                    "-cp", System.getProperty("java.class.path"), "com.valbeza.Convert.ConvertAPI",
                    "My App", "http://www.shop.example/buy", "install")
                    .directory(tmp.toFile()).redirectErrorStream(true).start();
            // Waits at most 30 seconds, so a hung child fails the test instead of blocking it.
            assertTrue(run.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, run.exitValue());

            String sent = request.get();
            // The URL's host, not the whole URL, is sent as domain, and the app name's space is
            // form-encoded as '+'. Only the prefix up to "when=" is checked.
            assertTrue(sent.startsWith("/convert/event?app=My+App&domain=www.shop.example&event=install&ip=127.0.0.1&when="), sent);
        } finally {
            server.stop(0);
        }
    }
}
