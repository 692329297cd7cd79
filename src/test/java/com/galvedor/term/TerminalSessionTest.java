package com.galvedor.term;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.Loggers;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.test.client.ClientManager;
import com.galvedor.test.client.DestinationServer;
import com.galvedor.test.client.NonUIClient;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.term.TelnetHost;
import stubs.term.Tn3270Host;
import stubs.term.Tn5250Host;

/**
 * Terminal sessions of an application session, opened by the product's client (NonUIClient) through the server's
 * WebSocket end point; the server is made as JettyRunConfiguration makes it (see {@link TermServer}) and its terminal
 * session is pointed at a stand-in host (stubs.term). A server is a singleton, so each case runs in a JVM of its own
 * ({@link #main}).
 */
class TerminalSessionTest {

    /** Job 36 (TN3270) and job 39: the screens are identified, their fields mapped to the VirtualSpace and a terminal action sends its key. */
    @Test
    void tn3270SessionMapsScreensToTheVirtualSpace(@TempDir Path dir) throws Exception {
        run(dir, "session", "3270");
    }

    /** Job 37: the same flow on TN5250. */
    @Test
    void tn5250SessionMapsScreensToTheVirtualSpace(@TempDir Path dir) throws Exception {
        run(dir, "session", "5250");
    }

    private static void run(Path dir, String... args) throws Exception {
        Path log = dir.resolve("session.log");
        String[] command = Stream.concat(Stream.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), TerminalSessionTest.class.getName(), dir.toString()), Stream.of(args)).toArray(String[]::new);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        boolean ended = process.waitFor(120, TimeUnit.SECONDS);
        if (!ended)
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        String output = Files.readString(log);
        assertTrue(ended, output);
        assertEquals(0, process.exitValue(), output);
    }

    public static void main(String[] args) {
        int exitCode = 1;
        try {
            Loggers.setRedirector(null);
            Path dir = Paths.get(args[0]);
            switch (args[1]) {
                case "session" -> session(dir, args[2]);
                default -> throw new IllegalArgumentException(args[1]);
            }
            exitCode = 0;
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        System.out.flush();
        Runtime.getRuntime().halt(exitCode);
    }

    /**
     * A client opens a session: the terminal session connects, the logon screen is identified and its title lands in
     * the VirtualSpace; the client types a name and presses Enter (a terminal action); the host gets the name with the
     * Enter AID and the greeting of the next screen lands in the VirtualSpace. The session ends: the host session closes.
     */
    private static void session(Path dir, String type) throws Throwable {
        boolean is3270 = type.equals("3270");
        try (TelnetHost host = is3270 ? new Tn3270Host(0, false) : new Tn5250Host(0)) {
            TermServer server = TermServer.start(dir, type, is3270 ? "3278-2" : "3179-2", host.getPort());
            Client client = new Client(server.port);
            assertEquals(is3270 ? "TERMINAL IBM-3278-2" : "TERMINAL IBM-3179-2", next(host.received));
            UIComp title = client.find("titleLabel"), name = client.find("nameText"), greeting = client.find("greetingLabel");
            waitFor(() -> ("STAND-IN " + type + " HOST").equals(title.getText()), "the title of the logon screen");

            name.setText("WORLD");
            client.click("enterButton");
            assertEquals(is3270 ? "AID 7D NAME=WORLD" : "AID F1 NAME=WORLD", next(host.received));
            waitFor(() -> "HELLO WORLD".equals(greeting.getText()), "the greeting of the next screen");
            assertTrue(TermApp.LOG.contains("enter executed=true"), TermApp.LOG::toString);

            client.manager.dispose();
            assertEquals("CLOSED", next(host.received));
            server.stop();
        }
    }

    /** The product's client in a session of the app "term". */
    static final class Client {
        final ClientManager manager;
        final NonUIClient client;
        final PropMgr propMgr;
        final PropCnr root;

        Client(int port) throws Exception {
            PropFactory clientFactory = new PropFactory(0);
            clientFactory.loadPropDefinitions();
            manager = new ClientManager(clientFactory, "term", "en", "tester", "secret pwd", false);
            client = new NonUIClient(manager, "T", new DestinationServer("127.0.0.1", port, false));
            manager.addClient(client);
            client.connect();
            root = client.getRootProp();
            // a click of the client is a remote event queued on its property manager, which NonUIClient keeps private
            Field field = NonUIClient.class.getDeclaredField("propMgr");
            field.setAccessible(true);
            propMgr = (PropMgr)field.get(client);
            waitFor(() -> find("enterButton") != null, "the client shows the panel");
        }

        UIComp find(String name) {
            return Stream.of(root.getAllProps(UIComp.class)).filter(comp -> comp.getPropName().equals(name)).findFirst().orElse(null);
        }

        void click(String name) {
            propMgr.queueEvent(new RemoteEvent(find(name), UIComp.REMOTE_ACTION_EVENT, null));
        }
    }

    static String next(BlockingQueue<String> received) throws InterruptedException {
        String line = received.poll(20, TimeUnit.SECONDS);
        assertTrue(line != null, "Timed out waiting for the host");
        return line;
    }

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, () -> "Timed out: " + what + ", app " + TermApp.LOG);
            Thread.sleep(20);
        }
    }
}
