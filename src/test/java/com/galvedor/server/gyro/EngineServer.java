package com.galvedor.server.gyro;

import com.galvedor.ReadTransaction;
import com.galvedor.ServerConstants;
import com.galvedor.Worker;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.comm.WebSocketServerComm;
import com.galvedor.prop.Atom;
import com.galvedor.prop.WebSocketServerCommProps;
import com.galvedor.server.JettyRunConfiguration;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.client.ClientEndPointConstructor;
import com.galvedor.server.user.ActiveUserSessions;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * The server of {@link EngineSessionTest}, made as JettyRunConfiguration's main makes it for "-app engine -project DIR".
 * Its start stops at the licence check, so {@link #start} does what the start does around the check (the active user
 * sessions, the client end point constructor, the apps), and the server listens for WebSocket clients on a free
 * loopback port.
 */
public final class EngineServer extends JettyRunConfiguration {
    /**
     * The worker runs on the virtual thread that start() gives it.
     */
    private final Worker worker = new Worker(null);
    private WebSocketServerComm listener;
    public int port;

    private EngineServer(File config, AppDefinition app) throws Exception {
        super(config, null, null, new AppDefinition[] { app }, Map.of());
    }

    /** Listener of the accepted connections until the server hands them to their end points. */
    private static final class AcceptListener implements TransactionCommListener {
        public void onCommConnected(TransactionComm comm) {}
        public void onCommData(TransactionComm comm, ReadTransaction trans, int length) {}
        public void onCommHeartBeat(TransactionComm comm, long latency) {}
        public void onCommTimeout(TransactionComm comm, boolean onRead) {}
        public void onCommError(TransactionComm comm, Throwable t) { t.printStackTrace(System.out); }
        public void onCommClosing(TransactionComm comm) {}
        public void onCommClosed(TransactionComm comm, int code, String reason) {}
    }

    /**
     * Copies the module project src/test/resources/engine/Engine to a directory, the app classes to its bin directory,
     * and starts a server with it as application "engine".
     */
    static EngineServer start(Path dir) throws Throwable {
        return start(dir, "engine", "Engine", List.of(".iiziModule", "vs/main.iiziVS", "panel/start.iiziPanel"),
                List.of(EngineApp.MainVS.class, EngineApp.StartUI.class));
    }

    /**
     * Copies config.iiziServer and the files of a module project from the test resources /APP to a directory, the
     * app classes to the project's bin directory, and starts a server with the project as application APP.
     */
    static EngineServer start(Path dir, String appID, String module, List<String> files, List<Class<?>> appClasses) throws Throwable {
        // Files.copy without options throws if the target exists, so each directory serves one
        // server.
        copy(EngineServer.class.getResourceAsStream("/engine/config.iiziServer"), dir.resolve("config.iiziServer"));
        Path project = dir.resolve(module);
        for (String file : files)
            copy(EngineServer.class.getResourceAsStream('/' + appID + '/' + module + '/' + file), project.resolve(file));
        for (Class<?> appClass : appClasses) {
            // Nested classes keep their '$', as in
            // com/galvedor/server/gyro/ClientApp$MainVS.class, so each lands beside its outer
            // class under bin.
            String name = appClass.getName().replace('.', '/') + ".class";
            copy(appClass.getClassLoader().getResourceAsStream(name), project.resolve("bin").resolve(name));
        }
        return start(dir, appID, project);
    }

    /** Starts a server with the settings of src/test/resources/engine in a directory and a module project as application appID. */
    public static EngineServer start(Path dir, String appID, Path project) throws Throwable {
        // Copied only when absent, because the longer start() has already copied it and a second
        // copy would throw.
        if (!Files.exists(dir.resolve("config.iiziServer")))
            copy(EngineServer.class.getResourceAsStream("/engine/config.iiziServer"), dir.resolve("config.iiziServer"));
        AppDefinition app = new AppDefinition(appID, null, null, false);
        // The module is added as a canonical path.
        app.addModuleDirectory(project.toFile().getCanonicalFile());

        EngineServer server = new EngineServer(dir.resolve("config.iiziServer").toFile(), app);
        server.loadPluginsAndConfig();
        server.configureSessionMgr();
        Field sessions = ServerShell.class.getDeclaredField("activeUserSessions"); // as startServer does before the licence check
        sessions.setAccessible(true);
        // The apps and the end point constructor come after this field is set, in the order the
        // server's own start uses.
        sessions.set(server, new ActiveUserSessions());
        server.registerEndPointConstructor(new ClientEndPointConstructor());
        server.loadApplications();

        // Binding port 0 gets a free port from the system. The socket is closed again so that the
        // listener can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            server.port = free.getLocalPort();
        }
        WebSocketServerCommProps props = new WebSocketServerCommProps(Atom.get("ws"));
        props.setPort(server.port);
        // The listener accepts only loopback connections.
        props.setString(Atom.BIND, "127.0.0.1");
        props.setSubProtocols(ServerConstants.WS_PROTOCOLS);
        // The worker runs before the listener opens, since the listener hands accepted work to it.
        Thread.ofVirtual().start(server.worker::process);
        server.listener = new WebSocketServerComm(props, server.worker, new AcceptListener(), server);
        server.listener.open();
        return server;
    }

    private static void copy(InputStream in, Path target) throws Exception {
        Files.createDirectories(target.getParent());
        try (in) {
            Files.copy(in, target);
        }
    }

    public void stop() {
        // The listener closes first, so no new connection reaches the worker while it and the
        // server are disposed.
        listener.close();
        worker.dispose();
        dispose();
    }
}
