/*
 * Runs the game client's connection life cycle around one shared Client object. main reads the
 * arguments and builds the instance, whose constructor creates the game window by reflection,
 * hands itself to Config and publishes client.created. connect opens a socket, wraps it in a
 * ClientReader and ClientWriter, and registers the player through the writer; only after that
 * succeeds does it start both and switch the window to its connected state. disconnect shuts both
 * down and resets the window, image cache and timestamps. The player name and password hash are
 * kept in static fields so serverTransfer can log in again on another host.
 */
package wyvern.client;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

import wyvern.client.core.ClientControl;
import wyvern.client.core.ClientReader;
import wyvern.client.core.ClientWriter;
import wyvern.client.core.Config;
import wyvern.client.core.IClient;
import wyvern.client.core.Timestamps;
import wyvern.client.util.SimplePubSub;
import wyvern.common.config.Wyvern;
import wyvern.common.util.ClientImageCache;
import wyvern.common.util.jcrypt;

public class Client implements IClient {
    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 2222;
    /**
     * getVersionString appends VERSION and RPC_VERSION at the end, joined by a '|'.
     */
    protected static String VERSION = "1.4.10";
    protected static final String RPC_VERSION = "1.3.0";
    /**
     * Milliseconds handed to Socket.connect in openHost; a server that does not answer in time
     * makes openHost return false.
     */
    public final static int CONNECT_TIMEOUT = 10000;

    /**
     * Set by the constructor itself and again by main, so getInstance returns the most recently
     * built Client.
     */
    static Client instance_;

    public static Client getInstance() {
        return instance_;
    }

    public static void main(String[] argv) {
        String host = DEFAULT_HOST;

        // check version
        //
        if (argv != null && argv.length == 1 
                && (argv[0].equals("-version") ||
                    argv[0].equals("-v"))) {
            // A single -version or -v argument prints the version string and exits before any
            // window is created.
            System.out.println(getVersionString());
            System.exit(0);
        }

        // parse command-line options:
        //
        for (int i = 0 ; i<argv.length ; ++i) {
            // -webstart may appear anywhere; every other argument overwrites host, so "a -webstart
            // b" connects to b.
            if (argv[i].equals("-webstart")) {
                webstart_ = true;
            }
            else {
                host = argv[i];
            }
        }
        
        // mark the client as an applet when run under webstart
        //
        if (webstart_) {
            // Must run before the Client is built, because the constructor reads webstart_ to
            // retitle the window.
            Wyvern.markAsApplet();
        }

        // create the client.
        //
        try {
            // A failure while building the client is printed and the process exits with status 0.
            instance_ = new Client();
        } catch (Exception x) {
            x.printStackTrace();
            System.exit(0);
        }
        
        // use the host specified on the command line.
        //
        if (host != null && !host.equals("")) {
            instance_.setHost(host);
        }
    }

    public ClientControl createClientControl() {
        try {
            String cname = "wyvern.client.GameWindow";
            // The window class is loaded by name at run time; a missing class, a failed
            // constructor or a failed cast all print a trace and return null.
            Class<?> c = Class.forName(cname);

            return (ClientControl)c.newInstance();
        }
        catch (Exception xc) {
            xc.printStackTrace();
            return null;
        }
    }
    
    public void connect(String host, String name, String password,
                        boolean encrypted) throws Exception {
        // The port comes from the static port_ set by setPort, not from a parameter; openHost
        // reports its own error, so a failure just returns here.
        if (!openHost(host, port_)) return;
        
        // Both the reader and the writer use the same socket and window, and the writer is given
        // the reader as well.
        reader_ = new ClientReader(socket_, gamewin_);
        writer_ = new ClientWriter(socket_, gamewin_, reader_);

        // are we encrypting passwords?
        //
        String crypt = password;
        // With encrypted false the plain password is hashed with jcrypt and a fixed salt;
        // serverTransfer passes the stored hash with encrypted true so it is not hashed twice.
        if (!encrypted) {
            String salt = "Wy";
            crypt = jcrypt.crypt(salt, password);
        }

        // connection has been successful: update state machine.
        //
        connected_ = true;
        
        // On failure the reader and writer threads have not been started yet, since they are only
        // started below.
        if (!register(name, crypt)) {
            System.out.println("registration failed");
            disconnect();
            return;
        }
        
        // The threads start only after registerClient has returned true on the calling thread.
        reader_.start();
        writer_.start();
        setHost(host);
        Config.setHost(host);
        gamewin_.setMacroMode();
        gamewin_.connectUI();
        
        // Kept in static fields so serverTransfer can reuse them after this connection is torn
        // down.
        playerName_ = name;
        password_ = crypt;
        saveNameAndPassword(name, password);
        
        // notify subscribers
        //
        SimplePubSub.publish("client.connected", name, this, gamewin_, reader_, writer_, null);
    }

    public void saveNameAndPassword(String name, String password) {
        // Settings are only written when the save.password property is set.
        if (Config.isPropertySet("save.password")) {
            Config.setUserProperty("user", name);
            Config.setUserProperty("password", password);
            Config.saveUserSettings();
        }
    }

    public boolean openHost(String host, int port) {
        try {
            socket_ = new Socket();
            // Turning off Nagle's algorithm sends small command packets at once instead of
            // batching them.
            socket_.setTcpNoDelay(true);
            InetSocketAddress addr = new InetSocketAddress(host, port);
            socket_.connect(addr, CONNECT_TIMEOUT);
            
            return true;
        }
        catch (Exception x) {
            String msg = "Unable to connect to game server.\n" +
                         "Please visit: http://www.game-help.example/quickstart/trouble.html for instructions on how to connect.";
            // Any failure, such as an unknown host, a refused connection or the timeout, is shown
            // in the window and yields false.
            showError(msg, "Unable to Connect", host, x);
            return false;
        }
    }

    protected void showError(String msg, String title, 
                             String host, Exception x) {
        // Disconnecting first resets the window before the error text and the exception are
        // appended to it.
        disconnect();
        gamewin_.message(msg, (byte) 3);
        gamewin_.message("\n\n");
        gamewin_.message(new StringBuffer("Error code: ").append(x.toString()).toString(), (byte) 3);
    }
    
    private final boolean register(String name, String password) {
    	gamewin_.message("Registering with server - please wait...");
        try {
            // A false result and an exception both end in disconnect and return false, so callers
            // only have to check the boolean.
            if (writer_.registerClient(name, password)) {
            	gamewin_.message("Connected to server.");
                return true;
            }
            
            disconnect();
            return false;
        }
        catch (Exception x) {
        	gamewin_.message("Unable to connect to server.");
            // isHandheld is always false in this class, so the exception message is always shown
            // here.
            if (!isHandheld()) {
            	gamewin_.message(x.getMessage());
            }
            x.printStackTrace();
            disconnect();
            return false;
        }
    }

    public void disconnect() {
        gamewin_.message("Connection closed by server.");
        
        // Null checks let disconnect run when no connection was ever made, as when showError calls
        // it after openHost fails.
        if (writer_ != null) {
            writer_.shutdown();
            writer_ = null;
        }

        if (reader_ != null) {
            reader_.shutDown();
            reader_ = null;
        }
        
        connected_ = false;

        gamewin_.disconnectUI();
        
        // clean up gui left-overs.
        //
        gamewin_.getInventoryDisplay().removeAll();
        gamewin_.getGroundDisplay().removeAll();
        gamewin_.getStatDisplay().reset();

        // Clearing the image cache and timestamps makes the next connection fetch fresh data
        // instead of reusing the previous server's.
        ClientImageCache.clear();

        // refresh stale data.
        //
        Timestamps.clear();
        
        gamewin_.getMapDisplay().reset();

        // notify subscribers
        //
        SimplePubSub.publish("client.disconnected");
    }

    public static void serverTransfer(String host) {
        try {
            // Reconnects to the new host on the same static port with the stored name and hash; an
            // exception gives a message naming the new host, while an openHost failure returns
            // without one.
            getInstance().disconnect();
            getInstance().connect(host, playerName_, password_, true);
        }
        catch (Exception x) {
            getInstance().getClientControl().message(
                         new StringBuffer("Transfer interrupted.  Please log into ").append(host).append('.').toString());
        }
    }

    public void setHost(String host) {
        host_ = host;
    }
    
    public String getHost() {
        return host_;
    }

    /**
     * Static, so it applies to the next connect on any Client instance.
     */
    public static void setPort(int port) {
        port_ = port;
    }
    
    public int getPost() {
        return port_;
    }
    
    public String getVersion() {
        return getVersionString();
    }

    public static String getVersionString() {
    	String type;
        // With a standalone build the result looks like "Standalone Java Client, Java
        // <java.version> (<os.name>) 1.4.10|1.3.0".
        if (Wyvern.isWebStart()) {
        	type = "WebStart Client";
        }
        else {
        	type = "Standalone Java Client";
        }
        String jvm = System.getProperty("java.version");
        String osname = System.getProperty("os.name");
        return new StringBuffer().append(type).append(", Java ").append(jvm).append(" (").append(osname).append(") ").append(VERSION).append("|").append(RPC_VERSION).toString();
    }
    
    public boolean isHandheld() {
        return false;
    }
    
    public void setSystemExit(boolean exit) {
        systemExit_ = exit;
    }
    
    public boolean systemExitOnClose() {
        return systemExit_;
    }
    
    public String getBootstrapKey() {
        return "main";
    }
    
    public boolean connected() {
        return connected_;
    }
    
    public void setExitCallback(ClientCallback callback) {
        callback_ = callback;
    }
    
    public ClientCallback getExitCallback() {
        return callback_;
    }
    
    public ClientControl getClientControl() {
        return gamewin_;
    }
    
    public ClientWriter getWriter() {
        return writer_;
    }
    
    public ClientReader getReader() {
        return reader_;
    }
    
    public void printDebugInfo() {
        System.out.println("Debugging information:  if you have trouble " +
                           "running the game, please email the info below " +
                           "to the Wyvern administrators, and tell them " +
                           "what error you're getting.");
        System.out.println(new StringBuffer("client version: ").append(getVersion()).toString());
        System.out.println(new StringBuffer("classpath: ").append(System.getProperty("java.class.path")).toString());
        System.out.println(new StringBuffer("wyvern.home: ").append(System.getProperty("wyvern.home")).toString());

        // Backslashes become forward slashes so the printed directory has the same form on every
        // OS.
        String dir = new File(".").getAbsolutePath().replace('\\', '/');
        System.out.println(new StringBuffer("current directory: ").append(dir).toString());
        System.out.println(new StringBuffer("Wyvern.getRootDir(): ").append(Wyvern.getRootDir()).toString());
    }

    protected String host_;
    protected Socket socket_;
    /**
     * volatile so a change made on one thread, such as by disconnect, is seen by threads that call
     * connected().
     */
    protected volatile boolean connected_;
    protected ClientControl gamewin_;
    /**
     * Static, so these survive disconnect and are shared by every Client instance.
     */
    protected static String playerName_;
    protected static String password_;
    protected static int port_ = DEFAULT_PORT;
    protected ClientWriter writer_;
    protected ClientReader reader_;
    private volatile boolean systemExit_;
    private ClientCallback callback_;

    private static boolean webstart_ = false;

    private final static boolean ENCRYPT_PASSWORDS = true;

    private final void init() {
        connected_ = false;
        // Closing the client exits the process by default until setSystemExit(false) is called.
        systemExit_ = true;
    }

    public Client() throws Exception {
        init();
        // Assigned before the window is created, so getInstance already returns this object while
        // the window is being built.
        instance_ = this;
        gamewin_ = createClientControl();
        // webstart_ is set by main before construction; a failed createClientControl leaves
        // gamewin_ null and skips the retitling.
        if (gamewin_ != null && webstart_) {
            String title = gamewin_.getTitle();
            gamewin_.setTitle(new StringBuffer().append(title).append(" - Java WebStart Edition").toString());
        }
        Config.setClient(this);
        Timestamps.initialize();
        SimplePubSub.publish("client.created");

        // if debugging, print some info
        //
        if (Config.isPropertySet("debug.startup")) {
            // The debug dump is printed only when the debug.startup property is set.
            printDebugInfo();
        }
    }
}
