package com.galvedor.term;

import com.galvedor.Loggers;
import com.galvedor.ReadTransaction;
import com.galvedor.ServerConstants;
import com.galvedor.Worker;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.comm.WebSocketServerComm;
import com.galvedor.prop.Atom;
import com.galvedor.prop.WebSocketServerCommProps;
import com.galvedor.server.JettyRunConfiguration;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.client.ClientEndPointConstructor;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * The server of the terminal tests with the module project src/test/resources/term/Term as application "term", made as
 * JettyRunConfiguration's main makes it for "-app term -project DIR". Its start stops at the licence check, so
 * {@link #start} does what the start does after the check (the client end point constructor, the apps), and the server
 * listens for WebSocket clients on a free loopback port. The terminal session of the configuration is pointed at a
 * stand-in host.
 */
final class TermServer extends JettyRunConfiguration {
    private final Worker worker = new Worker(null);
    private WebSocketServerComm listener;
    int port;

    private TermServer(File config, AppDefinition app) throws Exception {
        super(config, null, null, new AppDefinition[] { app }, Map.of());
    }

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
     * Starts the server with a terminal session of the type (3270, 5250) and model on the host port, using TN3270E if extended.
     */
    static TermServer start(Path dir, String type, String model, boolean extended, int hostPort) throws Throwable {
        String config = new String(TermServer.class.getResourceAsStream("/term/config.iiziServer").readAllBytes(), StandardCharsets.UTF_8);
        Files.writeString(dir.resolve("config.iiziServer"), config.replace("\"TYPE\"", '"' + type + '"')
                .replace("\"MODEL\"", '"' + model + '"').replace("\"EXTENDED\"", "\"" + extended + '"').replace("\"PORT\"", "\"" + hostPort + '"'));
        for (String file : List.of(".iiziModule", "vs/main.iiziVS", "screen/logon.iiziScreen", "screen/hello.iiziScreen", "panel/start.iiziPanel"))
            copy(TermServer.class.getResourceAsStream("/term/Term/" + file), dir.resolve("Term").resolve(file));
        Path project = dir.resolve("Term");
        String name = TermApp.StartUI.class.getName().replace('.', '/') + ".class";
        copy(TermApp.class.getClassLoader().getResourceAsStream(name), project.resolve("bin").resolve(name));
        AppDefinition app = new AppDefinition("term", null, null, false);
        app.addModuleDirectory(project.toFile().getCanonicalFile());

        TermServer server = new TermServer(dir.resolve("config.iiziServer").toFile(), app);
        server.loadPluginsAndConfig();
        server.configureSessionMgr();
        server.registerEndPointConstructor(new ClientEndPointConstructor());
        server.loadApplications();
        Loggers.setRedirector(null); // the log goes to the output of the test, not to the server's log

        try (ServerSocket free = new ServerSocket(0)) {
            server.port = free.getLocalPort();
        }
        WebSocketServerCommProps props = new WebSocketServerCommProps(Atom.get("ws"));
        props.setPort(server.port);
        props.setString(Atom.BIND, "127.0.0.1");
        props.setSubProtocols(ServerConstants.WS_PROTOCOLS);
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

    void stop() {
        listener.close();
        worker.dispose();
        dispose();
    }
}
