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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PingHost and WebFile's page and file fetch against a loopback HTTP server. */
class WebFileTest {
    @TempDir Path tmp;
    private HttpServer server;
    private String base;

    private static final String Page = "<html><head><title>Home</title></head>"
            + "<body>Start <a href=\"/next.html\">Next page</a> end</body></html>";
    private static final byte[] Data = {1, 2, 3, 0, 10, 13, (byte) 200};

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = 200;
            byte[] body = Page.getBytes();
            if (path.equals("/old.html")) {
                code = 302;
                body = new byte[0];
                exchange.getResponseHeaders().add("Location", base + "/index.html");
            } else if (path.equals("/data.bin")) {
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                body = Data;
            } else if (!path.equals("/index.html")) {
                code = 404;
                body = "not here".getBytes();
            }
            if (code != 404 && path.endsWith(".html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html");
            }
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
        file.getFile(base + "/data.bin", saved.toFile());
        assertTrue(file.isOk(), file.getStatus());
        assertArrayEquals(Data, Files.readAllBytes(saved));
    }
}
