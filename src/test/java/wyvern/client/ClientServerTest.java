package wyvern.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import wyvern.client.core.ClientControl;
import wyvern.client.core.ClientInventory;
import wyvern.client.core.ClientMap;
import wyvern.client.core.ClientReader;
import wyvern.client.core.ClientStats;
import wyvern.client.core.Config;
import wyvern.client.core.IClientInput;
import wyvern.client.core.Timestamps;
import wyvern.common.config.Wyvern;
import wyvern.common.util.ClientImageCache;
import wyvern.server.StandInServer;

/**
 * The client's jobs over the wire: Client connects to the stand-in server on 127.0.0.1 and talks
 * to it through ClientWriter and ClientReader; a recording ClientControl stands where the game
 * window goes and passes on what the window passes on.
 */
class ClientServerTest {
    static StandInServer server;
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    static Client client;

    static Object record(Object proxy, String name, Object[] args) throws Exception {
        String call = name + (args == null ? "" : Arrays.deepToString(args));
        calls.add(call);
        switch (name) {
            case "getMapDisplay": case "getStatDisplay": case "getInput": return proxy;
            case "getInventoryDisplay": return INV;
            case "getGroundDisplay": return GND;
            case "getViewSize": return new Dimension(13, 13);
            case "isHandheld": case "isUIKey": return false;
            case "disconnect": Client.getInstance().disconnect(); return null;
            case "serverTransfer": Client.serverTransfer((String) args[0]); return null;
            case "sendCommand":
                if (client.getWriter() != null) client.getWriter().sendCommand((String) args[0]);
                return null;
            case "sendTile":
                ClientImageCache.addTileNumber((Integer) args[0], (String) args[1]);
                if (Timestamps.needNewVersion((String) args[1], (Long) args[2])) Timestamps.requestImage((String) args[1]);
                return null;
            case "sendImage": Timestamps.receivedImage((String) args[0], (byte[]) args[1], (Long) args[2]); return null;
            default: return null;
        }
    }

    static <T> T recorder(String prefix, Class<?>... types) {
        InvocationHandler h = (proxy, m, args) -> record(proxy, prefix + m.getName(), args);
        @SuppressWarnings("unchecked")
        T t = (T) Proxy.newProxyInstance(ClientServerTest.class.getClassLoader(), types, h);
        return t;
    }

    static final ClientInventory INV = recorder("inv.", ClientInventory.class);
    static final ClientInventory GND = recorder("gnd.", ClientInventory.class);

    @BeforeAll
    static void start() throws Exception {
        new File(Wyvern.getRootDir(), "music/theme.mid").delete();
        new File(Wyvern.getRootDir(), "sounds/coins.wav").delete();
        server = new StandInServer(0, "hero", "secret");
        server.start();
        Client.setPort(server.getPort());
        client = new Client() {
            public ClientControl createClientControl() {
                ClientControl c = recorder("", ClientControl.class, ClientMap.class, ClientStats.class, IClientInput.class);
                Config.setClientControl(c);
                return c;
            }
        };
    }

    @AfterAll
    static void stop() {
        if (client.connected()) client.disconnect();
        server.stop();
    }

    @BeforeEach
    void login() throws Exception {
        if (client.connected()) client.disconnect();
        calls.clear();
        client.connect(server.getHost(), "hero", "secret", false);
        // The first login's music event asks for its file; AudioManager asks once per run.
        await(() -> calls.contains("setMacroMode") && has("gnd.resend")
              && server.received_.contains("hero: #download music/theme.mid"));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(done.getAsBoolean(), "timed out; calls: " + calls + "; server got: " + server.received_);
    }

    static boolean has(String prefix) {
        synchronized (calls) {
            for (String c : calls) if (c.startsWith(prefix)) return true;
        }
        return false;
    }

    static String last(String prefix) {
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; i--) if (calls.get(i).startsWith(prefix)) return calls.get(i);
        }
        return null;
    }

    static void send(String cmd) {
        client.getClientControl().getInput().sendCommand(cmd);
    }

    @Test
    void logsInSavesThePasswordAndIsRefusedAWrongOne() throws Exception {
        assertTrue(client.connected());
        assertTrue(server.received_.contains("hero: login"));
        Config.setProperty("save.password", "true");
        try {
            client.disconnect();
            client.connect(server.getHost(), "hero", "secret", false);
        }
        finally {
            Config.setProperty("save.password", "false");
        }
        assertEquals("secret", Config.getUserSettings().getProperty("password"));
        client.disconnect();
        calls.clear();
        client.connect(server.getHost(), "hero", "wrong", false);
        assertFalse(client.connected());
        assertTrue(calls.contains("message[Invalid password., 5]"), calls.toString());
        assertTrue(server.received_.contains("hero: login refused"));
    }

    @Test
    void mapArrivesAndMovesWithKeysAndClicks() throws Exception {
        calls.clear();
        send("#refresh");
        await(() -> has("drawAllTerrain") && has("flushGraphics"));
        assertTrue(last("drawAllTerrain").startsWith("drawAllTerrain[[["), "a 15x15 terrain array");
        calls.clear();
        send("arrow_up");
        await(() -> has("setFood") && has("drawAllTerrain"));
        calls.clear();
        send("mouse 6 8 16");
        await(() -> has("message[You walk toward"));
        await(() -> has("drawAllTerrain"));
        calls.clear();
        send("#tile 3");
        await(() -> has("sendImage[players/hero"));
        assertTrue(new File(Wyvern.getArtRoot(), "players/hero.gif").isFile(), "the image is saved");
    }

    @Test
    void readsTextAndSendsSayTypedCommandsAndBugs() throws Exception {
        assertTrue(has("message[Welcome, hero"), "zipped welcome text");
        calls.clear();
        send("say hello there");
        send("look");
        send("bug the tree is too green");
        await(() -> has("message[Thank you, your bug report"));
        assertTrue(has("message[You say: hello there, 4]"));
        assertTrue(has("message[You stand on grass"));
        assertTrue(server.received_.contains("hero: bug the tree is too green"));
    }

    @Test
    void inventoryAndGroundListsFillAndFollowGetAndDrop() throws Exception {
        assertTrue(has("inv.add[a short sword, wield drop examine, 5, -1, 0]"), calls.toString());
        assertTrue(has("gnd.resend[[12 gold coins, a scroll (blessed)]"), calls.toString());
        calls.clear();
        send("get #2");
        await(() -> has("inv.add[a scroll (blessed)") && has("drawObjects"));
        assertTrue(calls.contains("gnd.remove[1]"));
        send("sel inv 0 drop");
        await(() -> has("gnd.add[a short sword"));
        assertTrue(calls.contains("inv.remove[0]"));
    }

    @Test
    void statsFollowTheServer() throws Exception {
        assertTrue(has("updateAll[20, 20, 10, 10, 1, 0, 100, 800, 1000]"), calls.toString());
        assertTrue(has("setLoad[2050, 5000, 10000, 15000, 20000, Unencumbered]"), calls.toString());
        calls.clear();
        send("cast");
        send("sel inv 1 eat");
        await(() -> has("setSP[5]") && has("setXP[40]") && has("setFood") && has("setLoad"));
    }

    @Test
    void musicAndSoundFilesDownload() throws Exception {
        File tune = new File(Wyvern.getRootDir(), "music/theme.mid");
        await(() -> tune.isFile());
        assertEquals("MThd", new String(Files.readAllBytes(tune.toPath()), 0, 4, "ascii"));
        send("get #1");
        File sound = new File(Wyvern.getRootDir(), "sounds/coins.wav");
        await(() -> has("setGold[12]") && sound.isFile());
        assertTrue(server.received_.contains("hero: #download sounds/coins.wav"));
        assertEquals("RIFF", new String(Files.readAllBytes(sound.toPath()), 0, 4, "ascii"));
    }

    @Test
    void readerSkipsAnUnknownCommand() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(ss.getInetAddress(), ss.getLocalPort());
             Socket peer = ss.accept()) {
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            out.writeInt((99 << 24) | 5);
            out.write(new byte[] {11, 0, 0, 0, 0});
            out.writeInt((11 << 24) | 5);
            out.writeByte(0);
            out.writeUTF("ok");
            out.flush();
            calls.clear();
            new ClientReader(socket, client.getClientControl()).start();
            await(() -> calls.contains("message[ok, 0]"));
            assertEquals(1, calls.stream().filter(c -> c.startsWith("message")).count(), calls.toString());
        }
    }

    @Test
    void quitAndServerTransfer() throws Exception {
        calls.clear();
        send("transfer");
        await(() -> calls.contains("disconnectUI") && calls.contains("connectUI"));
        assertTrue(client.connected());
        send("quit");
        await(() -> !client.connected());
    }
}
