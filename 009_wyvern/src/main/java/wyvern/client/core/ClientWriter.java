package wyvern.client.core;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import wyvern.common.net.RPCConstants;
import wyvern.common.util.VectorQueue;

/**
 * Sends the client's requests to the server. Each one is framed like the server's commands: an
 * int header (command << 24 | payload length), then the payload. The login is
 * REGISTER_EXISTING_PLAYER (short major, short minor, UTF name, UTF crypt); every other request
 * is a command line sent as TEXT_OUT (UTF text), queued and written by this thread in order.
 */
final public class ClientWriter extends Thread implements RPCConstants, CommandSender {

    public static boolean DEBUG = false;

    public final Socket server_;
    public final ClientControl control_;
    public final ClientReader reader_;
    final DataOutputStream output_;
    final VectorQueue queue_ = new VectorQueue();
    volatile boolean closing_ = false;

    public ClientWriter(Socket server, ClientControl gamewin, ClientReader reader)
        throws IOException
    {
        super("Client Writer Thread");
        server_ = server;
        control_ = gamewin;
        reader_ = reader;
        output_ = new DataOutputStream(new BufferedOutputStream(server_.getOutputStream()));
        Timestamps.setSender(this);
    }

    /**
     * Sends the login and reads the server's CONNECT_RESULT through the reader's own stream, since
     * the reader thread is not started yet. On a refusal the reader shows the message and
     * disconnects.
     */
    public boolean registerClient(String name, String crypt) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        out.writeShort(PROTOCOL_VERSION_MAJOR);
        out.writeShort(PROTOCOL_VERSION_MINOR);
        out.writeUTF(name);
        out.writeUTF(crypt);
        send(REGISTER_EXISTING_PLAYER, bout.toByteArray());

        int command = reader_.getInput().readInt() >> 24;
        if (command != CONNECT_RESULT)
            throw new IOException("Expected a connect result from the server, got command " + command);
        reader_.connectResult();
        return !reader_.closing_;
    }

    public void sendCommand(String command) {
        if (DEBUG) debug("queued: " + command);
        queue_.enqueue(command);
    }

    public final void run() {
        while (!closing_) {
            Object command = queue_.dequeue();
            if (closing_) return;
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                new DataOutputStream(bout).writeUTF((String) command);
                send(TEXT_OUT, bout.toByteArray());
                if (DEBUG) debug("sent: " + command);
            }
            catch (IOException iox) {
                if (!closing_) iox.printStackTrace();
                return;
            }
        }
    }

    final synchronized void send(int command, byte[] payload) throws IOException {
        output_.writeInt((command << 24) | payload.length);
        output_.write(payload);
        output_.flush();
    }

    /** Stops the thread and closes the connection, which also ends the reader. */
    public void shutdown() {
        closing_ = true;
        queue_.enqueue(this);
        try { server_.close(); }
        catch (IOException iox) { }
    }

    public static final void debug(String msg) {
        if (DEBUG) {
            msg = "ClientWriter: " + msg;
            System.out.println(msg);
            DebugManager.message(msg);
        }
    }
}
