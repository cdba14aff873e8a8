/*
 * Uploads local folders with FtpUploader to an in-memory FTP server on a loopback port and checks
 * what the server stored. The order of calls is setHost and setLogin, then connect, uploadDir and
 * disconnect. uploadDir returns false and gotErrors returns true when the server refuses a file or
 * no connection is open.
 */
package com.valbeza.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/** FtpUploader uploads a folder tree to a loopback FTP server, as the builder's Upload does. */
class FtpUploaderTest {
    @TempDir Path tmp;

    @Test
    void uploadsADirectoryTree() throws Exception {
        FakeFtpServer server = new FakeFtpServer();
        // Port 0 lets the server pick a free port at start; getServerControlPort then gives the
        // real one.
        server.setServerControlPort(0);
        server.addUserAccount(new UserAccount("builder", "secret", "/home"));
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        // Only /home exists, so uploadDir has to create /home/release and its lib folder.
        files.add(new DirectoryEntry("/home"));
        server.setFileSystem(files);
        server.start();
        try {
            Files.writeString(tmp.resolve("setup.txt"), "install me");
            Files.createDirectories(tmp.resolve("lib"));
            Files.writeString(tmp.resolve("lib/app.jar"), "jar bytes");

            FtpUploader uploader = new FtpUploader();
            // Host, port as a string, and the remote folder the upload goes into.
            uploader.setHost("127.0.0.1", String.valueOf(server.getServerControlPort()), "/home/release");
            uploader.setLogin("builder", "secret");
            assertTrue(uploader.connect());
            // Connecting again on a connected uploader must still succeed.
            assertTrue(uploader.connect(), "a second connect opens a new session");
            // The contents of tmp go into /home/release, not a folder named after tmp.
            assertTrue(uploader.uploadDir(tmp.toFile()));
            uploader.disconnect();

            // The stored bytes are read back from the fake file system.
            assertEquals("install me", contents(files, "/home/release/setup.txt"));
            assertEquals("jar bytes", contents(files, "/home/release/lib/app.jar"));
        } finally {
            server.stop();
        }
    }

    @Test
    void aRefusedFileFailsTheUpload() throws Exception {
        FakeFtpServer server = new FakeFtpServer();
        server.setServerControlPort(0);
        server.addUserAccount(new UserAccount("builder", "secret", "/home"));
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        // a folder where the file should go, so the server refuses to store it
        files.add(new DirectoryEntry("/home/release/setup.txt"));
        // The server has no /home entry here, only the release folder and the conflicting folder
        // inside it.
        server.setFileSystem(files);
        server.start();
        try {
            Files.writeString(tmp.resolve("setup.txt"), "install me");

            FtpUploader uploader = new FtpUploader();
            uploader.setHost("127.0.0.1", String.valueOf(server.getServerControlPort()), "/home/release");
            uploader.setLogin("builder", "secret");
            assertTrue(uploader.connect());
            // A single refused file makes the whole upload return false and sets the error flag.
            assertFalse(uploader.uploadDir(tmp.toFile()));
            assertTrue(uploader.gotErrors());
            uploader.disconnect();
        } finally {
            server.stop();
        }
    }

    @Test
    void aRefusedConnectionFails() throws Exception {
        int port;
        // The port is free once the socket closes, so nothing listens there and the connection is
        // refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        FtpUploader uploader = new FtpUploader();
        uploader.setHost("127.0.0.1", String.valueOf(port), "/");
        uploader.setLogin("builder", "secret");
        assertFalse(uploader.connect());
        assertTrue(uploader.gotErrors());
        // Without a connection, uploadDir returns false.
        assertFalse(uploader.uploadDir(tmp.toFile()));
    }

    private static String contents(UnixFakeFileSystem files, String path) throws Exception {
        // The stored file is read through the fake file system's FileEntry.
        try (InputStream in = ((FileEntry) files.getEntry(path)).createInputStream()) {
            return new String(in.readAllBytes());
        }
    }
}
