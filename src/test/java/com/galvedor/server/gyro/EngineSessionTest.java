package com.galvedor.server.gyro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.Loggers;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.test.client.ClientManager;
import com.galvedor.test.client.DestinationServer;
import com.galvedor.test.client.NonUIClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
 * A session of the module project src/test/resources/engine/Engine ({@link EngineApp}), opened by the product's client
 * (NonUIClient) through the server's WebSocket end point. The server is made as JettyRunConfiguration makes it for
 * "-app engine -project DIR"; the test does what its start does after the licence check. A server is a singleton, so
 * the session runs in a JVM of its own ({@link #main}).
 */
class EngineSessionTest {

    @Test
    void sessionCallsTheHandlersOfTheApp(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("session.log");
        // Runs this class's main in a new JVM with the same Java and class path, because a server
        // is a singleton. Output and errors both go to the log.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), EngineSessionTest.class.getName(), dir.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // A session that has not ended within 120 s is killed, so the assertion below can still
        // show what it logged.
        boolean ended = process.waitFor(120, TimeUnit.SECONDS);
        if (!ended)
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        String output = Files.readString(log);
        // ended is asserted before exitValue, which throws if the process is still running.
        assertTrue(ended, output);
        assertEquals(0, process.exitValue(), output);
    }

    public static void main(String[] args) {
        // Stays 1 unless runSession returns normally, so any failed assertion or exception exits
        // with 1.
        int exitCode = 1;
        try {
            Loggers.setRedirector(null);
            runSession(Paths.get(args[0]));
            exitCode = 0;
        } catch (Throwable t) {
            // The trace goes to standard output, which the test redirects to the log it shows on
            // failure.
            t.printStackTrace(System.out);
        }
        System.out.flush();
        // halt runs no shutdown hooks and does not wait for threads that may still be running. The
        // flush before it keeps the trace in the log.
        Runtime.getRuntime().halt(exitCode);
    }

    private static void runSession(Path dir) throws Throwable {
        EngineServer server = EngineServer.start(dir);
        assertNotNull(server.getApplication("engine"), "the app is loaded");
        int port = server.port;

        // The client opens a session of the app: the VirtualSpace and the panel are created
        PropFactory clientFactory = new PropFactory(0);
        clientFactory.loadPropDefinitions();
        ClientManager manager = new ClientManager(clientFactory, "engine", "en", "tester", "secret pwd", false);
        NonUIClient client = new NonUIClient(manager, "T", new DestinationServer("127.0.0.1", port, false));
        manager.addClient(client);
        client.connect();
        PropCnr root = client.getRootProp();
        // The panel reaches the client some time after connect, so the test waits for it.
        waitFor(() -> find(root, "greetButton") != null, "the client shows the panel");
        waitFor(() -> EngineApp.LOG.contains("OnUICreate Engine:/panel/start client=true"), "OnUICreate");
        // Not waited for: the test relies on OnVSCreate being logged before OnUICreate.
        assertTrue(EngineApp.LOG.contains("OnVSCreate Engine:/vs/main session=true"), EngineApp.LOG::toString);
        UIComp nameText = find(root, "nameText"), greetLabel = find(root, "greetLabel");
        assertEquals("initial", nameText.getText(), "the text shows the field");

        // The client enters a name: the field changes
        nameText.setText("World");
        waitFor(() -> EngineApp.LOG.contains("OnVSChange Engine:/vs/main/name initial -> World"), "OnVSChange with the old and new value");

        // The client clicks the button: the action's actor sets the greeting in a transaction, the handler adds the guest
        // (a click of the client is a remote event queued on its property manager, which NonUIClient keeps private)
        Field propMgr = NonUIClient.class.getDeclaredField("propMgr");
        propMgr.setAccessible(true);
        PropMgr clientMgr = (PropMgr)propMgr.get(client);
        UIComp greetButton = find(root, "greetButton");
        clientMgr.queueEvent(new RemoteEvent(greetButton, UIComp.REMOTE_ACTION_EVENT, null));
        waitFor(() -> EngineApp.LOG.contains("greet executed=true"), "the action");
        waitFor(() -> "Hello World".equals(greetLabel.getText()), "the label shows the greeting the action set");
        // The order is checked: the actor commits before the action handler is called.
        assertEquals(List.of("greeter commit", "OnVSAction greet client=true", "greet executed=true"), actionLog());
        // Index 0 is taken as this client's end point, the only one the test opens.
        AppSessionGyro appSession = server.getEndPointsInstances()[0].getSessionInfo().getPrivateData(IAppSessionGyro.STORAGE_NAME, AppSessionGyro.class);
        VSTable guests = (VSTable)appSession.getRuntimePropFromReference("Engine:/vs/main/guests");
        assertEquals(1, guests.getRowCount());
        assertEquals("World", guests.getRow(0).getValue(0).toString());
        // A table change is logged with null as both the old and the new value.
        assertTrue(EngineApp.LOG.contains("OnVSChange Engine:/vs/main/guests null -> null"), EngineApp.LOG::toString);

        // The actor fails: the transaction is rolled back, the greeting restored and the action handler not called
        nameText.setText("Nobody");
        waitFor(() -> EngineApp.LOG.contains("OnVSChange Engine:/vs/main/name World -> Nobody"), "OnVSChange");
        clientMgr.queueEvent(new RemoteEvent(greetButton, UIComp.REMOTE_ACTION_EVENT, null));
        waitFor(() -> EngineApp.LOG.contains("greet executed=false"), "the failed action");
        // A failed action adds only the rollback and "executed=false". There is no second
        // OnVSAction.
        assertEquals(List.of("greeter commit", "OnVSAction greet client=true", "greet executed=true", "greeter rollback", "greet executed=false"),
                actionLog());
        assertEquals("Hello World", ((VSField)appSession.getRuntimePropFromReference("Engine:/vs/main/greeting")).get_String());
        // Still one row, so the failed action added no guest.
        assertEquals(1, guests.getRowCount());

        // The VirtualSpace's create handler runs before a component's, which may use what it set, in whichever order the class lists them
        EngineApp.LOG.clear();
        Method vsCreated = EngineApp.MainVS.class.getMethod("created", VSCreateEvent.class), guestsCreated = EngineApp.MainVS.class.getMethod("guestsCreated", VSCreateEvent.class);
        // The handlers are listed component first and VirtualSpace second. fireCreate must still
        // call the VirtualSpace's handler first.
        new VSHandlers(appSession, (VirtualSpace)appSession.getRuntimePropFromReference("Engine:/vs/main"), List.of(new AppClasses.HandlerClass(EngineApp.MainVS.class,
                List.of(new AppClasses.Handler(AppClasses.Kind.VS_CREATE, "guests", guestsCreated), new AppClasses.Handler(AppClasses.Kind.VS_CREATE, "", vsCreated))))).fireCreate();
        assertEquals(List.of("OnVSCreate Engine:/vs/main session=true", "OnVSCreate Engine:/vs/main/guests"), EngineApp.LOG);

        manager.dispose();
        // The session's private data is removed when the session ends. The server is stopped only
        // after that.
        waitFor(() -> appSession.getAppSessionInfo().getPrivateData(IAppSessionGyro.STORAGE_NAME, AppSessionGyro.class) == null, "the session ends");
        server.stop();
    }

    /**
     * Keeps every entry containing "greet", which also matches "greeter commit" and "OnVSAction
     * greet".
     */
    private static List<String> actionLog() {
        return EngineApp.LOG.stream().filter(s -> s.contains("greet")).toList();
    }

    /**
     * Returns the first component with that name, or null when the client shows none.
     */
    private static UIComp find(PropCnr root, String name) {
        return Stream.of(root.getAllProps(UIComp.class)).filter(comp -> comp.getPropName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Polls every 20 ms for up to 20 s. The failure message lists the handler calls logged so far.
     */
    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, () -> "Timed out: " + what + ", handler calls " + EngineApp.LOG);
            Thread.sleep(20);
        }
    }
}
