/*
 * Runs one client session in a child JVM, prints what it observes, and checks it here. runSession
 * starts the child through main. The child's session method sets up the HTTP service, the Derby
 * database and the server, connects a NonUIClient, and drives the actions one after another. Each
 * observation is printed as an "@key=value" line. The parent collects these lines into the shared
 * results map, and each @Test only reads keys from it. The scenarios share state and run in a
 * fixed order. For example, the failed actions are checked against the values that the earlier
 * jsonPost left in the VS.
 */
package com.galvedor.actionactor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.Loggers;
import com.galvedor.Value;
import com.galvedor.ReadTransaction;
import com.galvedor.RunMode;
import com.galvedor.ServerConstants;
import com.galvedor.Worker;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.comm.WebSocketServerComm;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.WebSocketServerCommProps;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.IVSTableListener;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.prop.vs.VSRow;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.server.JettyRunConfiguration;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.client.ClientEndPointConstructor;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.test.client.ClientManager;
import com.galvedor.test.client.DestinationServer;
import com.galvedor.test.client.NonUIClient;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web-service and database action actors (jobs 34 and 35) in a session of the module project
 * src/test/resources/connectors/Conn, opened by the product's client (NonUIClient) on a server made as
 * JettyRunConfiguration makes it, from the steps its start takes after the licence check. The client names a VS action
 * and clicks the button whose handler runs it. The web services are a local HTTP server of the test; the database is in
 * the server's Derby, started as the start does. A server is a singleton, so the session runs in a JVM of its own
 * ({@link #main}), which prints "@key=value" lines that the tests check.
 */
class ConnectorActionsTest {
    /**
     * Prefix of the server-side runtime references: a VS field or table is looked up as MODULE
     * plus its name.
     */
    private static final String MODULE = "Conn:/vs/main/";
    /**
     * Filled once by runSession before any test runs. Each key is the text between '@' and the
     * first '=' of a printed line.
     */
    private static Map<String, String> results;

    @BeforeAll
    static void runSession(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("session.log");
        // The child runs this class's main with the same classpath. Its output goes to a file
        // rather than a pipe, so it never blocks on unread output while the parent waits, and the
        // log stays readable after a timeout.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), ConnectorActionsTest.class.getName(), dir.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // On timeout the child is killed. The following assertTrue(ended) then fails and shows the
        // log so far.
        boolean ended = process.waitFor(180, TimeUnit.SECONDS);
        if (!ended)
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        String output = Files.readString(log);
        assertTrue(ended, output);
        assertEquals(0, process.exitValue(), output);
        results = new LinkedHashMap<>();
        // Only the first '=' splits key from value, so values may contain '='. For example,
        // "@formPost.vs=text=city=Oslo&days=2" gives key formPost.vs and value
        // text=city=Oslo&days=2. strip also removes a trailing '\r'.
        for (String line : output.split("\n"))
            if (line.startsWith("@"))
                results.put(line.substring(1, line.indexOf('=')), line.substring(line.indexOf('=') + 1).strip());
        // The whole log is kept under "output" so that a missing key can show it.
        results.put("output", output);
    }

    private static String get(String key) {
        // A missing key returns a message with the full log. The assertEquals that receives it
        // then fails showing what the session printed.
        return results.getOrDefault(key, "missing " + key + " in:\n" + results.get("output"));
    }

    @Test
    void aGetWithURLEncodedInputPutsTheJSONReplyIntoAFieldAndATable() {
        assertEquals("jsonGet executed=true", get("jsonGet"));
        // The request line format comes from startService: method, URI, the Accept, Content-Type
        // and X-HTTP-Method-Override headers, then the body.
        assertEquals("GET /cities/Oslo/weather?days=2 accept=application/json type=application/x-www-form-urlencoded;charset=UTF-8 override=null body=",
                get("jsonGet.request"));
        assertEquals("temp=21.5 forecast=[Mon 20, Tue 18]", get("jsonGet.vs"));
        assertEquals("21.5", get("jsonGet.client"), "the client shows the field that the reply set");
        // The city "Le Havre" from the VS is percent-encoded in the path as Le%20Havre.
        assertTrue(get("spaceGet.request").startsWith("GET /cities/Le%20Havre/weather?days=2 "), get("spaceGet.request"));
    }

    @Test
    void aFormPostSendsItsAcceptHeaderAndPutsTheTextReplyIntoAField() {
        assertEquals("formPost executed=true", get("formPost"));
        assertEquals("POST /echo accept=text/plain type=application/x-www-form-urlencoded;charset=UTF-8 override=GET body=city=Oslo&days=2",
                get("formPost.request"));
        assertEquals("text=city=Oslo&days=2", get("formPost.vs"));
    }

    @Test
    void aPostWithJSONInputPutsTheXMLReplyIntoAFieldAndATableAndCallsTheOutputProcessor() {
        assertEquals("jsonPost executed=true", get("jsonPost"));
        String request = get("jsonPost.request");
        // JSON member order is not fixed, so the members are checked with contains. "days":2
        // checks that the number is sent as a number, not as text.
        assertTrue(request.startsWith("POST /forecast accept=text/xml,application/xml type=application/json;charset=UTF-8 override=null body={"), request);
        assertTrue(request.contains("\"city\":\"Oslo\"") && request.contains("\"days\":2"), "the VS fields as JSON members of their types: " + request);
        assertEquals("temp=-3.5 forecast=[Wed 1, Thu 2]", get("jsonPost.vs"));
        assertEquals("[reply HTTP/1.1 200 OK]", get("jsonPost.hook"));
    }

    @Test
    void aReplyThatCannotBeProcessedFailsTheActionAndItsChangesAreRolledBack() {
        String outcome = get("badReply");
        assertTrue(outcome.startsWith("jsonGet executed=false") && outcome.contains("Failed processing JSON reply"), outcome);
        // The cell recorder saw the table filled with Mars's day before the temperature "warm"
        // failed. Even so, the VS still shows jsonPost's values afterwards.
        assertEquals("[Sat, 30]", get("badReply.filled"), "the table was filled before the field failed");
        assertEquals("temp=-3.5 forecast=[Wed 1, Thu 2]", get("badReply.vs"));
    }

    @Test
    void aServerErrorOrAnUnreachableServiceFailsTheAction() {
        String outcome = get("serverError");
        assertTrue(outcome.startsWith("jsonGet executed=false") && outcome.contains("response code: 500"), outcome);
        outcome = get("unreachable");
        // The "unreachable" action targets @DEADPORT@, a port taken from freePort whose socket is
        // already closed, so nothing listens there.
        assertTrue(outcome.startsWith("unreachable executed=false") && outcome.contains("ConnectException"), outcome);
        assertEquals("temp=-3.5 forecast=[Wed 1, Thu 2]", get("unreachable.vs"));
    }

    @Test
    void aQueryFillsATableWithAtMostItsMaxRowsAndAnUpdateSetsItsCount() {
        assertEquals("select executed=true", get("select"));
        // Of the people with IDs 1 to 4, those with ID >= 2 are Bob, Cid and Dan. The table's
        // limit of two rows keeps Bob and Cid.
        assertEquals("[2 Bob, 3 Cid]", get("select.vs"), "rows with ID >= minId (2), at most 2");
        assertEquals("rename executed=true", get("rename"));
        // IDs 2, 3 and 4 were renamed, giving an update count of 3. Ann (ID 1) is below minId and
        // is kept.
        assertEquals("count=3 db=[Ann, Zed, Zed, Zed]", get("rename.vs"));
    }

    @Test
    void anSQLErrorRollsBackTheWorkOfTheAction() {
        String outcome = get("renameAndFail");
        assertTrue(outcome.startsWith("renameAndFail executed=false") && outcome.contains("NOPE"), outcome);
        // renameAndFail runs with minId 1 and newName Yan. Had its first update been kept, all
        // four names would be Yan and the count 4.
        assertEquals("count=3 db=[Ann, Zed, Zed, Zed]", get("renameAndFail.vs"), "neither the count of the first update nor its rows are kept");
    }

    // ---- the session, in a JVM of its own

    public static void main(String[] args) {
        // Stays 1 unless session returns normally, so any failure makes the parent's exit-value
        // assertion fail.
        int exitCode = 1;
        try {
            RunMode.setRunMode(RunMode.SERVER_DEVELOPMENT); // as JettyRunConfiguration.main does
            Loggers.setRedirector(null);
            session(Paths.get(args[0]));
            exitCode = 0;
        } catch (Throwable t) {
            // Printed to stdout so the trace lands in the log that the parent reads and shows.
            t.printStackTrace(System.out);
        }
        // halt skips shutdown hooks and ends the JVM whatever threads are still running. Output is
        // flushed first so the last '@' lines reach the log.
        System.out.flush();
        Runtime.getRuntime().halt(exitCode);
    }

    private static void session(Path dir) throws Throwable {
        // The service's handler threads append while the session thread reads the last request, so
        // a concurrent list is used.
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer service = startService(requests);
        int dbPort = freePort();
        Files.createDirectories(dir.resolve("db"));
        DBUtilities.setDirectory(dir.resolve("db").toString());
        DBUtilities.setServerHost("127.0.0.1");
        DBUtilities.setServerPort(dbPort);
        DBUtilities.getPooledConnection().close(); // as JettyRunConfiguration.onStartServer does
        // A separate database, "conn", with four people, IDs 1 to 4. The db actions and names read
        // it through this URL.
        String dbURL = "jdbc:derby://127.0.0.1:" + dbPort + "/conn";
        try (Connection conn = DriverManager.getConnection(dbURL + ";create=true", "app", "app"); Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE PEOPLE (ID INT PRIMARY KEY, NAME VARCHAR(20))");
            st.execute("INSERT INTO PEOPLE VALUES (1, 'Ann'), (2, 'Bob'), (3, 'Cid'), (4, 'Dan')");
        }

        // Placeholders in the project files are replaced by the real ports when Server.start
        // copies them.
        Map<String, String> values = Map.of("@PORT@", Integer.toString(service.getAddress().getPort()), "@DEADPORT@",
                Integer.toString(freePort()), "@DBPORT@", Integer.toString(dbPort));
        Server server = Server.start(dir, values);
        PropFactory clientFactory = new PropFactory(0);
        clientFactory.loadPropDefinitions();
        // The client logs in to application "conn" in English with these credentials; the last
        // argument is false.
        ClientManager manager = new ClientManager(clientFactory, "conn", "en", "tester", "secret pwd", false);
        NonUIClient client = new NonUIClient(manager, "T", new DestinationServer("127.0.0.1", server.port, false));
        manager.addClient(client);
        client.connect();
        PropCnr root = client.getRootProp();
        // The session is ready once the start panel's runButton has arrived on the client.
        waitFor(() -> find(root, "runButton") != null);
        // The server-side session of the first endpoint, which is this client's: the session's
        // fields and tables are read from here.
        AppSessionGyro session = server.getEndPointsInstances()[0].getSessionInfo().getPrivateData(IAppSessionGyro.STORAGE_NAME, AppSessionGyro.class);
        Session s = new Session(root, (PropMgr)propMgr.get(client), session);

        print("jsonGet", s.run("jsonGet"));
        print("jsonGet.request", last(requests));
        print("jsonGet.vs", s.weather());
        UIComp tempLabel = find(root, "tempLabel");
        // The field's new value reaches the client asynchronously, so the label is polled.
        waitFor(() -> "21.5".equals(tempLabel.getText()));
        print("jsonGet.client", tempLabel.getText());

        print("formPost", s.run("formPost"));
        print("formPost.request", last(requests));
        print("formPost.vs", "text=" + s.field("text"));

        print("jsonPost", s.run("jsonPost"));
        print("jsonPost.request", last(requests));
        print("jsonPost.vs", s.weather());
        // Keeps only the lines that ConnectorApp.ReplyHook logged for replies.
        print("jsonPost.hook", ConnectorApp.LOG.stream().filter(line -> line.startsWith("reply")).toList());

        // Mars has a temperature that is not a number: the table is filled, then the field fails
        s.enter("cityText", "city", "Mars");
        // The recorder is added before the run so that every cell set during the failing action is
        // captured.
        VSTable forecast = (VSTable)session.getRuntimePropFromReference(MODULE + "forecast");
        List<String> filled = new CopyOnWriteArrayList<>();
        forecast.addTableListener(new CellRecorder(filled));
        print("badReply", s.run("jsonGet"));
        print("badReply.filled", filled);
        print("badReply.vs", s.weather());
        // "Nowhere" makes the service answer 500. The unreachable action then runs, and neither
        // may change the weather values.
        s.enter("cityText", "city", "Nowhere");
        print("serverError", s.run("jsonGet"));
        print("unreachable", s.run("unreachable"));
        print("unreachable.vs", s.weather());
        s.enter("cityText", "city", "Le Havre");
        // Only the request of this run is checked, for the encoding of the space in the city.
        s.run("jsonGet");
        print("spaceGet.request", last(requests));

        print("select", s.run("select"));
        print("select.vs", rows((VSTable)session.getRuntimePropFromReference(MODULE + "people")));
        print("rename", s.run("rename"));
        print("rename.vs", "count=" + s.field("count") + " db=" + names(dbURL));
        // Widens the update to all four rows with a new name before the failing action.
        s.enter("minIdText", "minId", "1");
        s.enter("newNameText", "newName", "Yan");
        print("renameAndFail", s.run("renameAndFail"));
        print("renameAndFail.vs", "count=" + s.field("count") + " db=" + names(dbURL));

        // Closing the client must make the server drop the session's gyro. The server and service
        // are stopped only after that.
        manager.dispose();
        waitFor(() -> session.getAppSessionInfo().getPrivateData(IAppSessionGyro.STORAGE_NAME, AppSessionGyro.class) == null);
        server.stop();
        service.stop(0);
    }

    /** The session of the client, seen from the server. */
    private record Session(PropCnr root, PropMgr clientMgr, AppSessionGyro session) {
        /** The client enters a value in a text: the server's field gets it. */
        void enter(String text, String field, String value) throws InterruptedException {
            // The client sets its text field. The server's VS field gets the value asynchronously,
            // so the loop waits until the server sees the same string.
            find(root, text).setText(value);
            waitFor(() -> value.equals(field(field)));
        }

        /** The client names the action and clicks the button: the outcome that the handler logs. */
        String run(String action) throws InterruptedException {
            // The run field tells the button's handler which action to execute.
            enter("runText", "run", action);
            // Only log lines added after this count belong to this click, which matters because
            // the same action name runs several times.
            int logged = ConnectorApp.LOG.size();
            // The click is sent as a remote action event on the client's PropMgr, the same path a
            // real button press takes.
            clientMgr.queueEvent(new RemoteEvent(find(root, "runButton"), UIComp.REMOTE_ACTION_EVENT, null));
            waitFor(() -> ConnectorApp.LOG.stream().skip(logged).anyMatch(line -> line.startsWith(action + " executed=")));
            // Returns the first matching line, or "timed out" if waitFor gave up after 20 s
            // without one.
            return ConnectorApp.LOG.stream().skip(logged).filter(line -> line.startsWith(action + " executed=")).findFirst().orElse("timed out");
        }

        String field(String name) {
            // Reads the server-side raw value, not the client's copy.
            return ((VSField)session.getRuntimePropFromReference(MODULE + name)).getRawValue().toString();
        }

        String weather() {
            // Gives text such as "temp=21.5 forecast=[Mon 20, Tue 18]", with each row's values
            // joined by spaces.
            return "temp=" + field("temp") + " forecast=" + rows((VSTable)session.getRuntimePropFromReference(MODULE + "forecast"));
        }
    }

    /** Records the values set to the cells of a table. */
    private record CellRecorder(List<String> values) implements IVSTableListener {
        /**
         * Only cell changes are recorded, as text. The other callbacks must exist for the
         * interface but do nothing here.
         */
        public void onCellValueChanged(VSField cell, Value value, GProp<?> cause, IPostEventProcessing post) { values.add(String.valueOf(value)); }
        public void onResolved(VSRelativeReference<?> reference, VSTable table) {}
        public void onBroken(VSRelativeReference<?> reference, VSTable table) {}
        public void onStateChanged(VSTable table, IVSComponentState.State state, boolean added) {}
        public void onParentStateChanged(IVSComponent component, IVSComponentState.State state, boolean added) {}
        public void onSingleSelectionChanged(VSTable table, int rowIndex) {}
        public void onRowAdded(VSRow row, int rowIndex) {}
        public void onRowRemoved(VSRow row, int rowIndex) {}
        public void onRowStateChanged(VSRow row, IVSComponentState.State state, boolean added) {}
        public void onCellStateChanged(VSField cell, IVSComponentState.State state, boolean added) {}
    }

    private static final Field propMgr;
    static {
        try {
            propMgr = NonUIClient.class.getDeclaredField("propMgr"); // a click is a remote event queued on it, which NonUIClient keeps private
            propMgr.setAccessible(true);
        } catch (NoSuchFieldException e) {
            // Without that field no click can be sent, so the class fails to load.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The web services: a forecast by city (JSON; "Nowhere" is an error 500), an echo of a form (text), a forecast of a JSON request (XML). */
    private static HttpServer startService(List<String> requests) throws Exception {
        // Binds to loopback on a port the system picks. A backlog of 0 lets the system choose its
        // default.
        HttpServer service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        service.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            Headers headers = exchange.getRequestHeaders();
            // Each request is recorded before it is answered, so the session can read it as soon
            // as the action ends.
            requests.add(exchange.getRequestMethod() + ' ' + exchange.getRequestURI() + " accept=" + headers.getFirst("Accept") + " type="
                    + headers.getFirst("Content-Type") + " override=" + headers.getFirst("X-HTTP-Method-Override") + " body=" + body);
            // Replies are chosen by path: "Nowhere" gets 500, "Mars" gets a non-numeric
            // temperature, any other city gets 21.5, /echo returns the body, and everything else
            // gets an XML forecast.
            String path = exchange.getRequestURI().getPath(), type = "application/json", reply;
            int status = 200;
            if (path.equals("/cities/Nowhere/weather")) {
                status = 500;
                type = "text/plain";
                reply = "no such city";
            } else if (path.equals("/cities/Mars/weather"))
                reply = "{\"current\":{\"temp\":\"warm\"},\"days\":[{\"day\":\"Sat\",\"max\":30}]}";
            else if (path.startsWith("/cities/"))
                reply = "{\"current\":{\"temp\":21.5},\"days\":[{\"day\":\"Mon\",\"max\":20},{\"day\":\"Tue\",\"max\":18}]}";
            else if (path.equals("/echo")) {
                type = "text/plain";
                reply = body;
            } else {
                type = "application/xml";
                StringBuilder xml = new StringBuilder("<forecast><city>" + new JSONObject(body).getString("city") + "</city><current><temp>-3.5</temp></current>");
                // One day element per requested day, with max = day + 1. With days=2 this gives
                // Wed 1 and Thu 2; only three names exist.
                for (int day = 0; day < new JSONObject(body).getInt("days"); day++)
                    xml.append("<day><name>").append(List.of("Wed", "Thu", "Fri").get(day)).append("</name><max>").append(day + 1).append("</max></day>");
                reply = xml.append("</forecast>").toString();
            }
            byte[] bytes = reply.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
            // The length is that of the UTF-8 bytes, not the character count, so non-ASCII replies
            // stay correct.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        service.start();
        return service;
    }

    /** The server, made as JettyRunConfiguration's main makes it for "-app conn -project DIR"; it listens for WebSocket clients. */
    private static final class Server extends JettyRunConfiguration {
        /**
         * Processes the server's work; its loop runs on a virtual thread started in start.
         */
        private final Worker worker = new Worker(null);
        private WebSocketServerComm listener;
        int port;

        private Server(File config, AppDefinition app) throws Exception {
            // One application, no other arguments, and an empty option map.
            super(config, null, null, new AppDefinition[] { app }, Map.of());
        }

        /** Copies the module project with the given values in place of their names, and its classes to its bin directory. */
        static Server start(Path dir, Map<String, String> values) throws Throwable {
            // Every file the module project needs, read from the test resources with the ports put
            // in place of @PORT@, @DEADPORT@ and @DBPORT@.
            for (String file : List.of("config.iiziServer", "Conn/.iiziModule", "Conn/vs/main.iiziVS", "Conn/panel/start.iiziPanel",
                    "Conn/webservice/jsonGet.iiziWS", "Conn/webservice/formPost.iiziWS", "Conn/webservice/jsonPost.iiziWS",
                    "Conn/webservice/unreachable.iiziWS", "Conn/db/select.iiziDB", "Conn/db/rename.iiziDB", "Conn/db/broken.iiziDB")) {
                String text = new String(Server.class.getResourceAsStream("/connectors/" + file).readAllBytes(), UTF_8);
                for (Map.Entry<String, String> value : values.entrySet())
                    text = text.replace(value.getKey(), value.getValue());
                Files.createDirectories(dir.resolve(file).getParent());
                Files.writeString(dir.resolve(file), text);
            }
            Path project = dir.resolve("Conn");
            // The module loads its UI and reply-hook classes from Conn/bin, so their compiled
            // classes are copied there.
            for (Class<?> appClass : List.of(ConnectorApp.StartUI.class, ConnectorApp.ReplyHook.class)) {
                String name = appClass.getName().replace('.', '/') + ".class";
                Files.createDirectories(project.resolve("bin").resolve(name).getParent());
                Files.write(project.resolve("bin").resolve(name), appClass.getClassLoader().getResourceAsStream(name).readAllBytes());
            }
            AppDefinition app = new AppDefinition("conn", null, null, false);
            app.addModuleDirectory(project.toFile().getCanonicalFile());

            // The steps follow the server's start order: plugins and configuration, the session
            // manager, the client endpoint constructor, then the applications.
            Server server = new Server(dir.resolve("config.iiziServer").toFile(), app);
            server.loadPluginsAndConfig();
            server.configureSessionMgr();
            server.registerEndPointConstructor(new ClientEndPointConstructor());
            server.loadApplications();
            server.port = freePort();
            // The WebSocket listener is bound to loopback on a free port and offers the server's
            // subprotocols.
            WebSocketServerCommProps props = new WebSocketServerCommProps(Atom.get("ws"));
            props.setPort(server.port);
            props.setString(Atom.BIND, "127.0.0.1");
            props.setSubProtocols(ServerConstants.WS_PROTOCOLS);
            // The worker must be processing before the listener opens, since the listener hands it
            // the connections.
            Thread.ofVirtual().start(server.worker::process);
            server.listener = new WebSocketServerComm(props, server.worker, new TransactionCommListener() {
                public void onCommConnected(TransactionComm comm) {}
                public void onCommData(TransactionComm comm, ReadTransaction trans, int length) {}
                public void onCommHeartBeat(TransactionComm comm, long latency) {}
                public void onCommTimeout(TransactionComm comm, boolean onRead) {}
                // Only errors are reported, to stdout so they reach the parent's log.
                public void onCommError(TransactionComm comm, Throwable t) { t.printStackTrace(System.out); }
                public void onCommClosing(TransactionComm comm) {}
                public void onCommClosed(TransactionComm comm, int code, String reason) {}
            }, server);
            server.listener.open();
            return server;
        }

        /**
         * Order: stop accepting clients, then stop the worker, then release the server.
         */
        void stop() {
            listener.close();
            worker.dispose();
            dispose();
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed on return, so the port is
        // free but unused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Ordered by ID, so list positions match IDs 1 to 4.
     */
    private static List<String> names(String dbURL) throws Exception {
        List<String> names = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(dbURL, "app", "app");
                ResultSet rs = conn.createStatement().executeQuery("SELECT NAME FROM PEOPLE ORDER BY ID")) {
            while (rs.next())
                names.add(rs.getString(1));
        }
        return names;
    }

    private static List<String> rows(VSTable table) {
        return Stream.of(table.getRows()).map(ConnectorActionsTest::row).toList();
    }

    private static String row(VSRow row) {
        // A row such as (2, "Bob") gives "2 Bob"; a row with no values gives "".
        return Stream.of(row.getValues()).map(String::valueOf).reduce((a, b) -> a + ' ' + b).orElse("");
    }

    private static String last(List<String> requests) {
        // "none" when the service has not been called.
        return requests.isEmpty() ? "none" : requests.get(requests.size() - 1);
    }

    private static void print(String key, Object value) {
        // Newlines become '|' so a multi-line value, such as an outcome with a stack trace, stays
        // on one "@" line for the parser.
        System.out.println("@" + key + "=" + String.valueOf(value).replace('\n', '|'));
    }

    private static UIComp find(PropCnr root, String name) {
        // The first UI component with that name, or null until the client has received it.
        return Stream.of(root.getAllProps(UIComp.class)).filter(comp -> comp.getPropName().equals(name)).findFirst().orElse(null);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 s and returns silently on timeout; the caller's later
        // checks show the failure.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean() && System.currentTimeMillis() < end;)
            Thread.sleep(20);
    }
}
