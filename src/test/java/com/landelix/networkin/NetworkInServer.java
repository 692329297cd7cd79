package com.landelix.networkin;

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
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.geo.LocationsManager;
import com.galvedor.server.user.ActiveUserSessions;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * A server with the NetworkIn module project (014_networkin/project, its bin filled by the build) and, as another app
 * whose sessions NetworkIn meets, the demo charts (013_vs/project), made as JettyRunConfiguration's main makes it for
 * "-app networkin -project 014_networkin/project". Its start stops at the licence
 * check, so {@link #start} does what the start does after the check: the server database (Derby on a free port, in the
 * directory), the active user sessions, the client end point constructor, the LocationsManager and the apps. Clients reach
 * the app through a WebSocket listener on a free loopback port.
 */
final class NetworkInServer extends JettyRunConfiguration {
    private final Worker worker = new Worker(null);
    private WebSocketServerComm listener;
    int port;

    private NetworkInServer(File config, AppDefinition... apps) throws Exception {
        super(config, null, null, apps, Map.of());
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
     * Starts the server with its settings and database in a directory: the settings are those of the repository's
     * config.iiziServer, with the database port (that the connection profile "NetworkIn" names too) set to a free one.
     */
    static NetworkInServer start(Path dir) throws Throwable {
        int dbPort = freePort();
        String config = Files.readString(Path.of("config.iiziServer")).replace(":1527/", ":" + dbPort + "/");
        Files.writeString(dir.resolve("config.iiziServer"), config);
        Files.createDirectories(dir.resolve("db"));
        DBUtilities.setDirectory(dir.resolve("db").toString());
        DBUtilities.setServerHost("127.0.0.1");
        DBUtilities.setServerPort(dbPort);

        AppDefinition app = new AppDefinition("networkin", null, null, false);
        app.addModuleDirectory(new File("014_networkin/project").getCanonicalFile());
        AppDefinition demo = new AppDefinition("demo", null, null, false);
        demo.addModuleDirectory(new File("013_vs/project").getCanonicalFile());
        NetworkInServer server = new NetworkInServer(dir.resolve("config.iiziServer").toFile(), app, demo);
        server.loadPluginsAndConfig();
        server.configureSessionMgr();
        Field sessions = ServerShell.class.getDeclaredField("activeUserSessions");
        sessions.setAccessible(true);
        sessions.set(server, new ActiveUserSessions());
        DBUtilities.getPooledConnection().close();
        server.registerEndPointConstructor(new ClientEndPointConstructor());
        LocationsManager.initializeInstance(server);
        server.loadApplications();

        server.port = freePort();
        WebSocketServerCommProps props = new WebSocketServerCommProps(Atom.get("ws"));
        props.setPort(server.port);
        props.setString(Atom.BIND, "127.0.0.1");
        props.setSubProtocols(ServerConstants.WS_PROTOCOLS);
        Thread.ofVirtual().start(server.worker::process);
        server.listener = new WebSocketServerComm(props, server.worker, new AcceptListener(), server);
        server.listener.open();
        return server;
    }

    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    void stop() {
        listener.close();
        worker.dispose();
        dispose();
    }
}
