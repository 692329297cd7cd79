package com.galvedor.server.gyro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.test.client.ClientManager;
import com.galvedor.test.client.DestinationServer;
import com.galvedor.test.client.NonUIClient;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * A NonUIClient session of a module project on a server made as {@link EngineSessionTest} makes it. A server is a
 * singleton, so a test runs its session in a JVM of its own: {@link #run} starts the test class's main.
 */
public final class SampleAppSession {
    public final EngineServer server;
    public final ClientManager manager;
    public final NonUIClient client;
    public final PropCnr root;
    public final PropMgr propMgr;
    /** The events the server sent to the client's root (show panel, message box, open window...). */
    private final List<RemoteEvent> clientEvents = new CopyOnWriteArrayList<>();

    public SampleAppSession(Path dir, String appID, String project, String language) throws Throwable {
        this(EngineServer.start(dir, appID, Paths.get(project)), appID, language);
    }

    /** A session of the app appID on a started server. */
    SampleAppSession(EngineServer server, String appID, String language) throws Throwable {
        this.server = server;
        PropFactory clientFactory = new PropFactory(0);
        clientFactory.loadPropDefinitions();
        manager = new ClientManager(clientFactory, appID, language, "tester", "secret pwd", false);
        client = new NonUIClient(manager, "T", new DestinationServer("127.0.0.1", server.port, false));
        manager.addClient(client);
        client.connect();
        root = client.getRootProp();
        // Registered after connect, so only events that arrive after this line are recorded.
        root.addPropListener(event -> {
            if (event instanceof RemoteEvent)
                clientEvents.add((RemoteEvent)event);
        });
        // the events of the client are queued on its property manager, which NonUIClient keeps private
        Field field = NonUIClient.class.getDeclaredField("propMgr");
        field.setAccessible(true);
        propMgr = (PropMgr)field.get(client);
    }

    /** Runs the main of a test class with the arguments in a JVM of its own, and checks that it ends with 0. */
    public static void run(Class<?> test, String... args) throws Exception {
        Path log = Files.createTempFile("session", ".log");
        // The same Java and class path as this JVM, then the test class and its arguments.
        List<String> command = new java.util.ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), test.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // A JVM still running after 120 s is killed, and its log is read before the assertions.
        boolean ended = process.waitFor(120, TimeUnit.SECONDS);
        if (!ended)
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        String output = Files.readString(log);
        // The log is deleted before the assertions; its content is already kept in output.
        Files.delete(log);
        assertTrue(ended, output);
        assertEquals(0, process.exitValue(), output);
    }

    /** The events of the given identifiers that the server sent to the client's root. */
    List<RemoteEvent> clientEvents(int... ids) {
        // Keeps events whose local ID is one of ids. With no ids the list is empty.
        return clientEvents.stream().filter(e -> IntStream.of(ids).anyMatch(id -> id == e.getLocalID())).toList();
    }

    /** The application session of the client on the server. */
    public AppSessionGyro appSession() {
        // Index 0 is taken as this session's end point, since the class opens one client.
        return server.getEndPointsInstances()[0].getSessionInfo().getPrivateData(IAppSessionGyro.STORAGE_NAME, AppSessionGyro.class);
    }

    public UIComp find(String name) {
        return Stream.of(root.getAllProps(UIComp.class)).filter(comp -> comp.getPropName().equals(name)).findFirst().orElse(null);
    }

    /** @return the component, once the client shows it: on the panel it shows, once the panel it replaced is gone */
    UIComp waitFor(String name) throws InterruptedException {
        // While a panel replaces another, both can be in the root. Requiring exactly one panel
        // keeps the name from matching a component of the old panel.
        waitFor(() -> root.getProps(UIPanelBase.class).length == 1 && find(name) != null, "component " + name);
        return find(name);
    }

    /** The client sends an event of a component (action, selection, focus) or another property of its tree. */
    public void event(GProp<?> prop, int id, PropCnr parameters) {
        propMgr.queueEvent(new RemoteEvent(prop, id, parameters));
    }

    /** The client tells its screen size and orientation (a remote event of its root). */
    void screen(int width, int height, String orientation) {
        PropCnr parameters = new PropCnr(Atom.EVENT);
        parameters.setInt("screenWidth", width);
        parameters.setInt("screenHeight", height);
        parameters.setString("orientation", orientation);
        propMgr.queueEvent(new RemoteEvent(root, 103, parameters));
    }

    /** The client follows the link of a component's text to a VirtualSpace component. */
    void link(String comp, String reference) throws InterruptedException {
        PropCnr parameters = new PropCnr(Atom.EVENT);
        parameters.setString(Atom.REFERENCE, reference);
        // Waits until the component is shown before sending the link.
        event(waitFor(comp), UIComp.REMOTE_LINK_EVENT, parameters);
    }

    public void stop() {
        // The client is disposed before the server stops.
        manager.dispose();
        server.stop();
    }

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        waitFor(condition, () -> what);
    }

    /** Waits for a condition of the client's properties, which the client changes while the test reads them. */
    public static void waitFor(BooleanSupplier condition, Supplier<String> what) throws InterruptedException {
        // Polls every 20 ms for up to 20 s. The message is built only when the wait times out.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, () -> "Timed out: " + what.get());
            Thread.sleep(20);
        }
    }
}
