/*
 * Runs PingHost and WebFile against a JDK HttpServer bound to a free loopback port, created before
 * each test and stopped after it. One handler routes on the request path: it serves redirects, a
 * page with no declared length, a binary file and a 404. It answers 407 to absolute-form proxy
 * requests that lack Proxy-Authorization. It also records the Host header of every request that
 * carries Authorization, and the redirect test reads that record to see where site credentials
 * went. Tests that change global state, such as the log directory or the proxy system properties,
 * restore it in finally blocks.
 */
package com.valbeza.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valbeza.io.Log;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PingHost and WebFile's page and file fetch against a loopback HTTP server. */
class WebFileTest {
    @TempDir Path tmp;
    private HttpServer server;
    private String base;
    /**
     * The handler thread writes this list and the test thread reads it, hence a synchronized
     * Vector. JUnit's default lifecycle makes a fresh test object, and so an empty list, for each
     * test method.
     */
    private final List<String> authorizedHosts = new Vector<>();

    private static final String Page = "<html><head><title>Home</title></head>"
            + "<body>Start <a href=\"/next.html\">Next page</a> end</body></html>";
    private static final byte[] Data = {1, 2, 3, 0, 10, 13, (byte) 200};

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port; the real port is read back after start and
        // built into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = 200;
            byte[] body = Page.getBytes();
            if (exchange.getRequestHeaders().containsKey("Authorization")) {
                authorizedHosts.add(exchange.getRequestHeaders().getFirst("Host"));
            }
            // An absolute request URI means the client is using this server as its proxy. Without
            // Proxy-Authorization it gets a 407 with an empty body, which is how the proxy test
            // proves that credentials were sent.
            if (exchange.getRequestURI().isAbsolute() && !exchange.getRequestHeaders().containsKey("Proxy-Authorization")) {
                code = 407;
                body = new byte[0];
            } else if (path.equals("/old.html") || path.equals("/loop.html") || path.equals("/away.html")) {
                code = 302;
                body = new byte[0];
                // /loop.html points back at itself, so a client following redirects meets a cycle.
                // /away.html sends the index target with the host written as localhost: the same
                // server under a different host name.
                String to = path.equals("/loop.html") ? base + "/loop.html" : base + "/index.html";
                exchange.getResponseHeaders().add("Location", path.equals("/away.html") ? to.replace("127.0.0.1", "localhost") : to);
            } else if (path.equals("/chunked.html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                // A length of 0 makes the JDK server use chunked encoding, so the client sees no
                // Content-Length and has to read to the end of the stream.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body);
                exchange.close();
                return;
            } else if (path.equals("/data.bin")) {
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                body = Data;
            } else if (!path.equals("/index.html")) {
                code = 404;
                body = "not here".getBytes();
            }
            // 404 replies get no text/html type, and data.bin already set its own type above.
            if (code != 404 && path.endsWith(".html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html");
            }
            // -1 declares an empty body; passing 0 here would switch to chunked mode, as on the
            // chunked path.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void pingHostReportsAnAnsweringServerInItsLog() throws Exception {
        // The test creates ping.log itself before the run, and the log directory is reset to null
        // afterwards so later tests do not log into tmp.
        Log.setLogDir(tmp.toString());
        Files.createFile(tmp.resolve("ping.log"));
        try {
            PingHost.main(new String[] {base + "/index.html"});
        } finally {
            Log.setLogDir(null);
        }
        assertTrue(Files.readString(tmp.resolve("ping.log")).contains("got ok: true"));
    }

    @Test
    void pingHostFailsOnARefusedConnection() throws Exception {
        int port;
        // Binding to port 0 and closing the socket at once leaves a port with no listener, so the
        // connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PingHost ping = new PingHost("http://127.0.0.1:" + port + "/");
        assertFalse(ping.isOk());
        assertTrue(ping.getFinalStatus().length() > 0);
    }

    @Test
    void getsAPageFollowingARedirect() {
        WebFile file = new WebFile();
        file.getPage(base + "/old.html");
        assertTrue(file.isOk(), file.getStatus());
        assertEquals(200, file.getHttpReturnCode());
        assertEquals("Home", file.getTitle());
        assertEquals("Next page", file.getAnchors()[0].getText());
    }

    @Test
    void pingHostSendsItsProxyCredentials() {
        // Pointing the HTTP proxy at the test server makes PingHost send absolute-form requests
        // here. The handler then fails the ping with a 407 unless the user and password arrive as
        // Proxy-Authorization, and serves the index page once they do.
        System.setProperty("proxySet", "true");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            assertTrue(new PingHost(base + "/index.html", "user", "secret").isOk());
        } finally {
            // Clears the three properties set above along with related proxy names, so later tests
            // in the same JVM connect directly.
            for (String name : new String[] {"proxySet", "proxyHost", "proxyPort", "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
                System.clearProperty(name);
            }
        }
    }

    @Test
    void redirectsEndInACycleAndKeepTheSiteCredentialsAtTheirHost() {
        WebFile file = new WebFile();
        // The self-redirect has to end in failure, with the last 302 kept as the return code,
        // rather than looping.
        file.getPage(base + "/loop.html");
        assertFalse(file.isOk());
        assertEquals(302, file.getHttpReturnCode());

        file = new WebFile();
        file.setUsername("user");
        file.setPassword("secret");
        file.getPage(base + "/away.html");
        assertTrue(file.isOk(), file.getStatus());
        assertEquals(List.of("127.0.0.1"), authorizedHosts);
    }

    @Test
    void readsAPageOfUnknownLength() {
        WebFile file = new WebFile();
        file.setMaxWait(5000);
        // The body arrives chunked, so the check is that the whole page text comes through,
        // compared after trim.
        file.getPage(base + "/chunked.html");
        assertTrue(file.isOk(), file.getStatus());
        assertEquals(Page, file.getHTML().trim());
    }

    @Test
    void aMissingPageIsNotOk() {
        WebFile file = new WebFile();
        file.getPage(base + "/missing.html");
        assertFalse(file.isOk());
        assertEquals(404, file.getHttpReturnCode());
    }

    @Test
    void getsAFile() throws Exception {
        Path saved = tmp.resolve("saved.bin");
        WebFile file = new WebFile();
        // getFile saves the body to the given File, and the byte comparison shows the binary data
        // is stored unchanged.
        file.getFile(base + "/data.bin", saved.toFile());
        assertTrue(file.isOk(), file.getStatus());
        assertArrayEquals(Data, Files.readAllBytes(saved));
    }
}
