package com.galvedor.server.gyro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.Loggers;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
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
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the handlers of the sample apps need from a client session: NonUIClient sessions of the module project
 * src/test/resources/client/Client ({@link ClientApp}) on a server made as {@link EngineSessionTest} makes it. A server
 * is a singleton, so each test runs its session in a JVM of its own ({@link #main}).
 */
class ClientSessionTest {

    @Test
    void aClientActionRunsTheVSActionOfTheComponent(@TempDir Path dir) throws Exception {
        run(dir, "action");
    }

    @Test
    void aClientSelectsRowsOfAVSTable(@TempDir Path dir) throws Exception {
        run(dir, "selection");
    }

    @Test
    void theListItemIsTheTriggerOfTheListAction(@TempDir Path dir) throws Exception {
        run(dir, "item");
    }

    private static void run(Path dir, String scenario) throws Exception {
        Path log = dir.resolve("session.log");
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), ClientSessionTest.class.getName(), dir.toString(), scenario)
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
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
            EngineServer server = EngineServer.start(Paths.get(args[0]), "client", "Client",
                    List.of(".iiziModule", "vs/main.iiziVS", "panel/start.iiziPanel"), List.of(ClientApp.MainVS.class));
            Session session = new Session(server.port);
            switch (args[1]) {
            case "action" -> action(session);
            case "selection" -> selection(session);
            case "item" -> item(session);
            default -> throw new IllegalArgumentException(args[1]);
            }
            session.manager.dispose();
            server.stop();
            exitCode = 0;
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        System.out.flush();
        Runtime.getRuntime().halt(exitCode);
    }

    /**
     * The client actions a component that names a VS action: the action's actor and handler run, the component the
     * trigger; a disabled action is refused.
     */
    private static void action(Session session) throws Exception {
        session.event(session.waitFor("closedButton"), UIComp.REMOTE_ACTION_EVENT, null);
        session.event(session.find("greetButton"), UIComp.REMOTE_ACTION_EVENT, null);
        waitFor(() -> ClientApp.LOG.contains("OnVSAction greet trigger=UILabel greetButton client=true"), "the action");
        assertEquals(List.of("greeter commit", "OnVSAction greet trigger=UILabel greetButton client=true"), ClientApp.LOG);
    }

    /**
     * The client selects an item of a list bound to a table: the table's row is selected (the listeners of the table
     * are told), and the list shows it; the item -1 clears the selection.
     */
    private static void selection(Session session) throws Exception {
        UIComp list = session.waitFor("guestList");
        waitFor(() -> list.getProp(Atom.ROWS) instanceof PropCnr && ((PropCnr)list.getProp(Atom.ROWS)).getPropCount() == 3, "the items");
        session.event(list, UIComp.REMOTE_SELECTION_EVENT, selected(1));
        waitFor(() -> ClientApp.LOG.contains("row selection 1 Bob"), "the selection");
        waitFor(() -> list.getInt(Atom.SELECTED, -1) == 1, "the list shows the selection");
        session.event(list, UIComp.REMOTE_SELECTION_EVENT, selected(-1));
        waitFor(() -> ClientApp.LOG.contains("row selection -1 none"), "no selection");
        waitFor(() -> list.getProp(Atom.SELECTED) == null, "the list shows no selection");
    }

    /** The client actions an item of a list: the list's action runs, the item its trigger. */
    private static void item(Session session) throws Exception {
        UIComp list = session.waitFor("guestList");
        waitFor(() -> list.getProp(Atom.ROWS) instanceof PropCnr && ((PropCnr)list.getProp(Atom.ROWS)).getPropCount() == 3, "the items");
        session.propMgr.queueEvent(new RemoteEvent(((PropCnr)list.getProp(Atom.ROWS)).getProp(2), UIComp.REMOTE_ACTION_EVENT, null));
        waitFor(() -> ClientApp.LOG.contains("OnVSAction pick Cy"), "the action of the item");
    }

    private static PropCnr selected(int index) {
        PropCnr parameters = new PropCnr(Atom.EVENT);
        parameters.setInt(Atom.SELECTED, index);
        return parameters;
    }

    /** A NonUIClient session of the app. */
    private static final class Session {
        final ClientManager manager;
        final NonUIClient client;
        final PropMgr propMgr;

        Session(int port) throws Exception {
            PropFactory clientFactory = new PropFactory(0);
            clientFactory.loadPropDefinitions();
            manager = new ClientManager(clientFactory, "client", "en", "tester", "secret pwd", false);
            client = new NonUIClient(manager, "T", new DestinationServer("127.0.0.1", port, false));
            manager.addClient(client);
            client.connect();
            // the events of the client are queued on its property manager, which NonUIClient keeps private
            Field field = NonUIClient.class.getDeclaredField("propMgr");
            field.setAccessible(true);
            propMgr = (PropMgr)field.get(client);
        }

        UIComp find(String name) {
            PropCnr root = client.getRootProp();
            return Stream.of(root.getAllProps(UIComp.class)).filter(comp -> comp.getPropName().equals(name)).findFirst().orElse(null);
        }

        UIComp waitFor(String name) throws InterruptedException {
            ClientSessionTest.waitFor(() -> find(name) != null, "component " + name);
            return find(name);
        }

        void event(UIComp comp, int id, PropCnr parameters) {
            propMgr.queueEvent(new RemoteEvent(comp, id, parameters));
        }
    }

    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, () -> "Timed out: " + what + ", handler calls " + ClientApp.LOG);
            Thread.sleep(20);
        }
    }
}
