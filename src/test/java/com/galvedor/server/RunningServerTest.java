/*
 * Starts the development server in a separate JVM and drives it as a browser and a client session
 * would, over HTTP, WebSocket, raw sockets and the server's standard input. All server output
 * lines go to a shared log and a queue. awaitLine consumes that queue and discards lines that do
 * not match its prefix, so the order in which a test awaits lines matters. Tests share one server,
 * so state such as sessions, uploads and subscriptions persists between them. The test with
 * @Order(Integer.MAX_VALUE) closes the server's input and must run last; unannotated methods get
 * JUnit's lower default order.
 */
package com.galvedor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.UploadFileRequest;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIFileUpload;
import com.galvedor.prop.upload.UploadChannelProps;
import com.galvedor.server.client.DHKey;
import com.galvedor.test.client.ClientManager;
import com.galvedor.test.client.DestinationServer;
import com.galvedor.test.client.NonUIClient;
import com.galvedor.test.client.SessionMode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.InetSocketAddress;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The running development server behind the licence check ({@link RunningServer}, in its own JVM): its pages, commands,
 * client sessions and uploads, driven as a browser and the product's client (NonUIClient) drive them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RunningServerTest {

	/** The public VAPID key of the module project's app (src/test/resources/running/Upload/.iiziModule). */
	private static final String UPLOAD_VAPID_KEY = "BD8E-hy0wagj_aKRgc5qliyaGVpoqSF-C1qeXHonodSoq1Q8KeRfsMhvflRumT5uArH6l7gLLgZQGc8jl3yOwEI";

	/**
	 * One temporary directory for the whole class, passed to the server as its working directory.
	 * Uploaded files are checked under dir/upload/<rid>.
	 */
	@TempDir
	static Path dir;
	private static Process process;
	private static int port, httpsPort;
	/**
	 * A StringBuffer, because the reader thread appends to it while test threads read it for
	 * failure messages.
	 */
	private static final StringBuffer log = new StringBuffer();
	/**
	 * Each output line goes here as well as into the log. awaitLine removes lines as it reads
	 * them, including those it skips.
	 */
	private static final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
	/**
	 * A single HTTP/1.1 client serves the page requests, the multipart posts, the push calls and
	 * the raw WebSocket reconnections.
	 */
	private static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(10)).build();

	@BeforeAll
	static void start() throws Exception {
		int derbyPort;
		// Binds three sockets to port 0 to obtain free ports, then closes them so the server
		// process can bind them itself.
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0); ServerSocket c = new ServerSocket(0)) {
			port = a.getLocalPort();
			httpsPort = b.getLocalPort();
			derbyPort = c.getLocalPort();
		}
		// Runs RunningServer with the same java binary and class path. Its arguments are the
		// directory, the HTTP port, the HTTPS port and the Derby port. Standard error is merged
		// into standard output, so a single reader sees everything.
		process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				RunningServer.class.getName(), dir.toString(), Integer.toString(port), Integer.toString(httpsPort), Integer.toString(derbyPort))
				.redirectErrorStream(true).start();
		// A daemon thread, so that a blocked read on the server's output cannot keep the test JVM
		// alive.
		Thread.ofPlatform().daemon().start(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(line -> {
			log.append(line).append('\n');
			lines.add(line);
		}));
		// The server announces readiness with "PORT <http> <https>". A null result after two
		// minutes fails here, with the whole log as the message.
		assertEquals("PORT " + port + " " + httpsPort, awaitLine("PORT "), log::toString);
	}

	@AfterAll
	static void stop() throws Exception {
		// Kills the server even if the last test did not dispose of it, waiting at most ten
		// seconds for it to exit.
		process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
	}

	/** @return the next output line of the server starting with prefix, null if none comes within two minutes */
	private static String awaitLine(String prefix) throws InterruptedException {
		// Polls one second at a time until the two-minute deadline. A non-matching line is dropped
		// rather than put back.
		for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end;) {
			String line = lines.poll(1, TimeUnit.SECONDS);
			if (line != null && line.startsWith(prefix))
				return line;
		}
		return null;
	}

	/**
	 * Plain HTTP to the server's HTTP port, with each request limited to 30 seconds.
	 */
	private static HttpResponse<String> get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).timeout(Duration.ofSeconds(30)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Re-evaluates the condition every 50 ms for up to 20 seconds. A time-out fails with the
	 * description and the full server log.
	 */
	private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(50))
			assertTrue(System.currentTimeMillis() < end, () -> "Timed out: " + what + "\n" + log);
	}

	/** A session of the product's client, opened through the server's WebSocket end point. */
	private static NonUIClient connect(String app, String user) throws Exception {
		// Each session gets its own property factory, loaded before the client manager is built.
		PropFactory factory = new PropFactory(0);
		factory.loadPropDefinitions();
		ClientManager manager = new ClientManager(factory, app, "en", user, "secret", false);
		NonUIClient client = new NonUIClient(manager, "T", new DestinationServer("127.0.0.1", port, false));
		manager.addClient(client);
		client.connect();
		return client;
	}

	/**
	 * Looks on the /apps page for the session link of the "iiziRun Developer" user with password
	 * "secret". Sessions of other users are not detected here.
	 */
	private static boolean hasSession(String app) {
		try {
			return get("/apps").body().contains("?0:0&app=" + app + "&user=iiziRun%20Developer&pw=secret&sid=-1");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void refusedPagesAnswerTheirErrorStatus() throws Exception {
		// The designer page and the restart command are refused with 404. The VS Viewer page is
		// served, and its body is the exact string checked.
		assertEquals(404, get("/iiziGoDesigner.html").statusCode(), log::toString);
		assertEquals("VS Viewer", get("/iiziVSViewer.html").body(), "the development server serves the VS Viewer");
		assertEquals(404, get("/iiziServerCmd/restart").statusCode());
		// app.json without an app fails with status 500 and a body naming the missing application.
		// With app and user given, it answers 200.
		HttpResponse<String> noApp = get("/iizi/iiziRun/app.json");
		assertEquals(500, noApp.statusCode());
		assertTrue(noApp.body().contains("missing application"), noApp.body());
		HttpResponse<String> app = get("/iizi/iiziRun/app.json?app=upload&user=Ann");
		assertEquals(200, app.statusCode(), app.body());
	}

	/**
	 * Job 42: with -compressHTML, a page of the root and the AMD module of a page of sources are served compressed on their plain
	 * paths, and the page's one script is compressed.
	 */
	@Test
	void compressedFilesAreServedOnTheirPlainPaths() throws Exception {
		// Each body must match its compressed form exactly, including the trailing newline of the
		// scripts.
		assertEquals("<html> <body> <p> About </p> </body> </html>", get("/about.html").body(), log::toString);
		assertEquals("function tick(a){return a+1};\n", get("/js/amd/clock.js").body(), log::toString);
		assertEquals("function solo(a){return\"Solo \"+a};\n", get("/$solo-build-remote-prod.js$").body(), log::toString);
	}

	/** Job 20: restart ends the sessions of the app and reloads it, reload keeps them; the command page's links are served. */
	@Test
	void restartEndsTheSessionsOfTheAppAndReloadKeepsThem() throws Exception {
		// The command page links to the restart of the loaded app, whose path the test uses
		// further down.
		assertTrue(get("/iiziServerCmd").body().contains("href=\"/iiziServerCmd/restart/upload\""));
		NonUIClient client = connect("upload", "iiziRun Developer");
		waitFor(() -> hasSession("upload"), "the session");
		// Reload keeps the session, so hasSession can be checked at once. Restart ends it
		// asynchronously, hence waitFor.
		assertTrue(get("/iiziServerCmd?cmd=reload&app=upload").body().contains("Reloaded application ID <b>upload</b> successfully."));
		assertTrue(hasSession("upload"), "reload keeps the session");
		assertTrue(get("/iiziServerCmd/restart/upload").body().contains("Restarted application ID <b>upload</b> successfully."));
		waitFor(() -> !hasSession("upload"), "restart ends the session");
		assertTrue(get("/apps").body().contains("?0:0&app=upload"), "the app is loaded again");
		// "stop" is not a command the page knows, and its answer says so.
		assertTrue(get("/iiziServerCmd?cmd=stop&app=upload").body().contains("Unknown command"));
		client.dispose();
	}

	/** @return the names of the server's end points */
	private static String endPoints() {
		try {
			// The server reads commands from its standard input. ENDPOINTS makes it print a line
			// starting "ENDPOINTS " that lists its end points.
			process.getOutputStream().write("ENDPOINTS\n".getBytes(StandardCharsets.US_ASCII));
			process.getOutputStream().flush();
			return awaitLine("ENDPOINTS ");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Jobs 16 and 43: a reconnection to a session that the server no longer has is refused, and its end point ends. */
	@Test
	void aRefusedReconnectionLeavesNoEndPoint() throws Exception {
		// the upgrade is accepted; the server closes with 4001, then aborts the connection: the client sees the close or the abort
		reconnection("ws://127.0.0.1:" + port + "/iizi/app.ws?reconnect=" + UUID.randomUUID() + "&serial=1");
		// Each poll sends a new ENDPOINTS command and awaits its answer, until the refused
		// reconnection's end point no longer appears.
		waitFor(() -> !endPoints().contains("iiziApp-JS-FailedReconnect"), "the end of the refused end point");
	}

	/** A reconnection of a raw WebSocket and its first answer: "answered" for a message, else the close code or the error. */
	private record Reconnection(WebSocket socket, CompletableFuture<Object> answer) {
	}

	/**
	 * Completes the answer future with the first event: "answered" for binary data, the status
	 * code for a close, or the Throwable for an error. Later events leave it unchanged.
	 */
	private static Reconnection reconnection(String uri) throws Exception {
		CompletableFuture<Object> answer = new CompletableFuture<>();
		WebSocket socket = http.newWebSocketBuilder().subprotocols("iizi").buildAsync(URI.create(uri), new WebSocket.Listener() {
			public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
				answer.complete("answered");
				return null;
			}

			public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
				answer.complete(statusCode);
				return null;
			}

			public void onError(WebSocket webSocket, Throwable error) {
				answer.complete(error);
			}
		}).get(20, TimeUnit.SECONDS);
		// Waits up to 20 seconds for the connection and 20 more for the first answer. The record
		// then holds an already completed future.
		answer.get(20, TimeUnit.SECONDS);
		return new Reconnection(socket, answer);
	}

	/** @return a reconnection of the session that the server answered, once the server takes one */
	private static Reconnection answeredReconnection(String uri) throws Exception {
		// Reconnects as often as needed within 20 seconds, with no pause between tries. A refusal
		// fails only once the deadline has passed, showing the last close code or error.
		for (long end = System.currentTimeMillis() + 20_000;;) {
			Reconnection reconnection = reconnection(uri);
			if ("answered".equals(reconnection.answer().get()))
				return reconnection;
			assertTrue(System.currentTimeMillis() < end, () -> "Timed out: a reconnection, refused with " + reconnection.answer().join() + "\n" + log);
		}
	}

	/**
	 * A session takes one reconnection at a time: until the client acknowledges the server's answer, another one is refused
	 * (4002); once the reconnection ends unacknowledged, the session is reconnected again.
	 */
	@Test
	void aSessionTakesOneReconnectionAtATime() throws Exception {
		NonUIClient client = connect("upload", "reconnecting");
		waitFor(() -> client.getSessionMode() == SessionMode.OPEN, "the session");
		// The session id and the serial of the last message received are private client fields,
		// read by reflection to build the reconnect URI.
		Field sessionId = NonUIClient.class.getDeclaredField("sessionId"), receiveSerial = NonUIClient.class.getDeclaredField("receiveSerial");
		sessionId.setAccessible(true);
		receiveSerial.setAccessible(true);
		// Disconnecting the transport leaves the session on the server, so the raw sockets below
		// can try to take it over.
		client.disconnect();
		String uri = "ws://127.0.0.1:" + port + "/iizi/app.ws?reconnect=" + sessionId.get(client) + "&serial=" + receiveSerial.get(client);
		Reconnection first = answeredReconnection(uri);
		// While the first reconnection is open and unacknowledged, a second one to the same
		// session is closed with 4002.
		assertEquals(4002, reconnection(uri).answer().get());
		// Closing the first reconnection frees the session, so the next reconnection is answered
		// again.
		first.socket().sendClose(WebSocket.NORMAL_CLOSURE, "").get(20, TimeUnit.SECONDS);
		answeredReconnection(uri).socket().sendClose(WebSocket.NORMAL_CLOSURE, "").get(20, TimeUnit.SECONDS);
		client.dispose();
	}

	/** @return the status line of a WebSocket upgrade of a client session */
	private static String upgrade(Socket socket, int port, String app, String user) throws Exception {
		// The caller's socket is closed on return, whatever the status.
		try (socket) {
			socket.setSoTimeout(20_000);
			// A hand-written WebSocket upgrade, with the app, the user and a new DHKey's public
			// key in the query. Using a raw socket lets the test read a 404 status line that a
			// WebSocket client would report only as a failure.
			socket.getOutputStream().write(("GET /iizi/app.ws?app=" + app + "&user=" + user + "&k=" + new DHKey().getServerPublicKey() + " HTTP/1.1\r\nHost: 127.0.0.1:"
					+ port + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13\r\n"
					+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Protocol: iizi\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			InputStream in = socket.getInputStream();
			StringBuilder line = new StringBuilder();
			// Reads byte by byte up to the first carriage return or the end of the stream, which
			// yields the status line alone.
			for (int c; (c = in.read()) >= 0 && c != '\r';)
				line.append((char) c);
			return line.toString();
		}
	}

	/** The environment of an app applies to its client sessions: TLS required, one session a user, the application time-out. */
	@Test
	void theEnvironmentOfTheAppRestrictsItsClientSessions() throws Exception {
		// Trusts only the certificate in the test's PKCS12 resource, so the TLS socket below
		// accepts the server's self-signed certificate.
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (InputStream in = getClass().getResourceAsStream("/cert/self_signed.p12")) {
			trusted.load(in, "password".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		// App "secure" requires TLS: the plain port refuses with 404, while the HTTPS port
		// switches protocols (101).
		assertTrue(upgrade(new Socket("127.0.0.1", port), port, "secure", "a").startsWith("HTTP/1.1 404"), log::toString);
		assertTrue(upgrade(ssl.getSocketFactory().createSocket("127.0.0.1", httpsPort), httpsPort, "secure", "a").startsWith("HTTP/1.1 101"), log::toString);

		NonUIClient client = connect("single", "iiziRun Developer");
		waitFor(() -> hasSession("single"), "the session");
		// App "single" allows one session per user, so a second upgrade for the same user is
		// refused while a different user is accepted.
		assertTrue(upgrade(new Socket("127.0.0.1", port), port, "single", "iiziRun%20Developer").startsWith("HTTP/1.1 404"));
		assertTrue(upgrade(new Socket("127.0.0.1", port), port, "single", "other").startsWith("HTTP/1.1 101"));
		// Once the application time-out ends the first session, the same user is accepted again.
		waitFor(() -> !hasSession("single"), "the session ends at the application time-out");
		assertTrue(upgrade(new Socket("127.0.0.1", port), port, "single", "iiziRun%20Developer").startsWith("HTTP/1.1 101"));
		client.dispose();
	}

	/** Jobs 17 and 33: a client reserves an upload through the app's upload component and posts the files to the upload context. */
	@Test
	void uploadReachesTheAppAndTheClientGetsDoneOrFailed() throws Exception {
		NonUIClient client = connect("upload", "uploader");
		PropCnr root = client.getRootProp();
		// Waits until the app's UI has reached the client and holds exactly one upload component
		// and one upload channel.
		waitFor(() -> root.getAllProps(UIFileUpload.class).length == 1 && root.getAllProps(UploadChannelProps.class).length == 1, "the upload component");
		UIFileUpload upload = root.getAllProps(UIFileUpload.class)[0];
		UploadChannelProps channel = root.getAllProps(UploadChannelProps.class)[0];
		BlockingQueue<RemoteEvent> answers = new LinkedBlockingQueue<>();
		// Keeps only events that came from the server. The client's own queued requests are
		// RemoteEvents too and would otherwise be taken as answers.
		channel.addPropListener(event -> {
			if (event instanceof RemoteEvent answer && answer.isRemoteInduced())
				answers.add(answer);
		});
		// Events are queued on the client's private property manager, read by reflection, so they
		// go out to the server as if sent by the UI.
		Field propMgr = NonUIClient.class.getDeclaredField("propMgr"); // a client's event is queued on its private property manager
		propMgr.setAccessible(true);
		PropMgr clientMgr = (PropMgr) propMgr.get(client);

		// Reservation number 1 requests two text files of 5 and 3 bytes, sent through the upload
		// component's REMOTE_REQUEST.
		clientMgr.queueEvent(new RemoteEvent(upload, UIFileUpload.REMOTE_REQUEST, UploadChannelProps.encodeReserve(1,
				List.of(new UploadFileRequest("a.txt", "text/plain", 5, 0, null, null), new UploadFileRequest("b.txt", "text/plain", 3, 0, null, null)), true, null)));
		PropCnr reserved = answer(answers, UploadChannelProps.REMOTE_RESERVED);
		assertTrue(reserved.getBool(UploadChannelProps.P_OK), reserved.toString());
		String rid = reserved.getString(UploadChannelProps.P_RID);
		String path = reserved.getString(UploadChannelProps.P_PATH);
		// The upload path contains "|", which URI.create rejects; post therefore encodes it as
		// %7C.
		assertEquals("/|izupload/" + rid, path);
		// The server prints one UPLOAD line per step of the app's upload handling; these two are
		// the request and the reservation.
		assertEquals("UPLOAD REQUEST", awaitLine("UPLOAD "));
		assertEquals("UPLOAD RESERVED", awaitLine("UPLOAD "));

		// The files, each as the part named by its secret; b.txt is larger than reserved
		HttpResponse<String> posted = http.send(post(path, new String[][] {
				{ reserved.getProp("f0", PropCnr.class).getString(UploadChannelProps.P_SECRET), "a.txt", "hello" },
				{ reserved.getProp("f1", PropCnr.class).getString(UploadChannelProps.P_SECRET), "b.txt", "too long" } }), HttpResponse.BodyHandlers.ofString());
		// The post succeeds as a whole even though one of its files fails; the failure is reported
		// per file in the answers below.
		assertEquals(200, posted.statusCode(), log::toString);
		PropCnr done = answer(answers, UploadChannelProps.REMOTE_FILE_DONE);
		// "hello" is 5 bytes, the size reserved for file 0.
		assertEquals(rid + " 0 5", done.getString(UploadChannelProps.P_RID) + ' ' + done.getInt(UploadChannelProps.P_FID) + ' ' + done.getLong(UploadChannelProps.P_SIZE));
		PropCnr failed = answer(answers, UploadChannelProps.REMOTE_FILE_FAILED);
		// "too long" is 8 bytes against the 3 reserved for file 1, so it fails with reason "size".
		// No b.txt is written.
		assertEquals("1 size", failed.getInt(UploadChannelProps.P_FID) + " " + failed.getString(UploadChannelProps.P_REASON));
		assertEquals(List.of("UPLOAD FILE_STARTED 0 UPLOADING", "UPLOAD FILE_COMPLETED 0 COMPLETED hello", "UPLOAD FILE_STARTED 1 UPLOADING",
				"UPLOAD FILE_FAILED 1 FAILED size", "UPLOAD FINISHED"), List.of(awaitLine("UPLOAD "), awaitLine("UPLOAD "), awaitLine("UPLOAD "),
						awaitLine("UPLOAD "), awaitLine("UPLOAD ")));
		assertEquals("hello", Files.readString(dir.resolve("upload").resolve(rid).resolve("a.txt")));
		assertFalse(Files.exists(dir.resolve("upload").resolve(rid).resolve("b.txt")));
		// After the reservation has finished, its path refuses further posts with 403.
		assertEquals(403, http.send(post(path, new String[][] { { "x", "c.txt", "late" } }), HttpResponse.BodyHandlers.ofString()).statusCode());

		// Larger than the component takes: refused; a reservation cancelled by the client through the channel
		clientMgr.queueEvent(new RemoteEvent(upload, UIFileUpload.REMOTE_REQUEST,
				UploadChannelProps.encodeReserve(2, List.of(new UploadFileRequest("big.txt", "text/plain", 500, 0, null, null)), true, null)));
		PropCnr refused = answer(answers, UploadChannelProps.REMOTE_RESERVED);
		assertEquals("2 false tooLarge", refused.getInt(UploadChannelProps.P_SEQ) + " " + refused.getBool(UploadChannelProps.P_OK) + " "
				+ refused.getString(UploadChannelProps.P_REASON));
		// Reservation 3 is accepted and then cancelled through the channel, with its rid, file 0
		// and reason "user". The server answers with REMOTE_CANCELLED.
		clientMgr.queueEvent(new RemoteEvent(upload, UIFileUpload.REMOTE_REQUEST,
				UploadChannelProps.encodeReserve(3, List.of(new UploadFileRequest("c.txt", "text/plain", 5, 0, null, null)), true, null)));
		String cancelled = answer(answers, UploadChannelProps.REMOTE_RESERVED).getString(UploadChannelProps.P_RID);
		PropCnr cancel = new PropCnr(Atom.SYSTEM);
		cancel.setString(UploadChannelProps.P_RID, cancelled);
		cancel.setInt(UploadChannelProps.P_FID, 0);
		cancel.setString(UploadChannelProps.P_REASON, "user");
		clientMgr.queueEvent(new RemoteEvent(channel, UploadChannelProps.REMOTE_CANCEL, cancel));
		assertEquals(cancelled + " user", answer(answers, UploadChannelProps.REMOTE_CANCELLED).getString(UploadChannelProps.P_RID) + " user");
		// These must be the next four UPLOAD lines after the first upload's five, ending with the
		// cancellation and FINISHED.
		assertEquals(List.of("UPLOAD REQUEST", "UPLOAD RESERVED", "UPLOAD FILE_CANCELLED 0 CANCELLED user", "UPLOAD FINISHED"),
				List.of(awaitLine("UPLOAD "), awaitLine("UPLOAD "), awaitLine("UPLOAD "), awaitLine("UPLOAD ")));

		// Larger than the upload context takes (1,000,000 bytes at $upload.maxSize 1): refused at the reservation
		clientMgr.queueEvent(new RemoteEvent(channel, UploadChannelProps.REMOTE_RESERVE,
				UploadChannelProps.encodeReserve(4, List.of(new UploadFileRequest("d.txt", "text/plain", 1_020_000, 0, null, null)), true, null)));
		PropCnr overLimit = answer(answers, UploadChannelProps.REMOTE_RESERVED);
		assertEquals("4 false size", overLimit.getInt(UploadChannelProps.P_SEQ) + " " + overLimit.getBool(UploadChannelProps.P_OK) + " "
				+ overLimit.getString(UploadChannelProps.P_REASON));
		client.dispose();
	}

	/**
	 * Takes the next server answer within 20 seconds, checks its local ID and returns its
	 * parameters. A missing or unexpected answer fails with the log or the event.
	 */
	private static PropCnr answer(BlockingQueue<RemoteEvent> answers, int id) throws InterruptedException {
		RemoteEvent answer = answers.poll(20, TimeUnit.SECONDS);
		assertNotNull(answer, log::toString);
		assertEquals(id, answer.getLocalID(), answer::toString);
		return answer.getParameters();
	}

	/** @return a multipart post of files { part name, file name, content } to the path */
	private static HttpRequest post(String path, String[][] files) {
		// Each file becomes one form-data part named by its secret, always with type text/plain,
		// followed by the closing boundary.
		String boundary = "----b0undary";
		StringBuilder body = new StringBuilder();
		for (String[] file : files)
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(file[0]).append("\"; filename=\"").append(file[1])
					.append("\"\r\nContent-Type: text/plain\r\n\r\n").append(file[2]).append("\r\n");
		body.append("--").append(boundary).append("--\r\n");
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path.replace("|", "%7C"))).timeout(Duration.ofSeconds(30))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
	}

	/**
	 * Posts the JSON body to /iizi-push/<call> with the device id in the X-iizi header. Basic
	 * authorization is added only when credentials are given.
	 */
	private static HttpResponse<String> push(String call, String device, String credentials, JSONObject body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/iizi-push/" + call)).timeout(Duration.ofSeconds(30))
				.header("X-iizi", device).POST(HttpRequest.BodyPublishers.ofString(body.toString()));
		if (credentials != null)
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** A browser's Web Push subscription ("web") whose push service is the endpoint. */
	private static JSONObject subscription(String endpoint) throws Exception {
		// A fresh P-256 key pair supplies the subscription's public key in the 65-byte
		// uncompressed form: 0x04, then X and then Y, 32 bytes each.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		ECPoint w = ((ECPublicKey) generator.generateKeyPair().getPublic()).getW();
		byte[] point = new byte[65], auth = new byte[16];
		point[0] = 4;
		for (int i = 0; i < 2; i++) {
			byte[] c = (i == 0 ? w.getAffineX() : w.getAffineY()).toByteArray();
			// toByteArray can give 33 bytes, with a leading sign byte, or fewer than 32. The last
			// min(32, length) bytes are copied right-aligned: with 33 bytes, source offset 1 goes
			// to destination 1 + 32i; with 31 bytes, they go to 2 + 32i, leaving one leading zero.
			System.arraycopy(c, Math.max(0, c.length - 32), point, 33 + 32 * i - Math.min(32, c.length), Math.min(32, c.length));
		}
		new SecureRandom().nextBytes(auth);
		// The subscription keys use URL-safe base64 without padding.
		Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
		return new JSONObject().put("web", new JSONObject().put("endpoint", endpoint)
				.put("keys", new JSONObject().put("p256dh", base64.encodeToString(point)).put("auth", base64.encodeToString(auth))));
	}

	/** Job 31: the push API stores the subscriptions in IZS.SUBSCRIPTIONS, answers from them, and pushes to their endpoints. */
	@Test
	void pushApiStoresSubscriptionsAndSendsToTheirEndpoints() throws Exception {
		// Two push service endpoints: one takes the message, one says the subscription is gone
		HttpServer pushService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		pushService.createContext("/", exchange -> {
			received.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Content-Encoding") + " "
					+ exchange.getRequestHeaders().getFirst("Authorization") + " " + exchange.getRequestBody().readAllBytes().length);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/gone") ? 410 : 201, -1);
			exchange.close();
		});
		pushService.start();
		String service = "http://127.0.0.1:" + pushService.getAddress().getPort();
		try {
			String phone = UUID.randomUUID().toString(), tablet = UUID.randomUUID().toString();
			JSONObject news = new JSONObject().put("a", "upload").put("t", "news");
			// Each subscribe copies news, so that adding "s" leaves it unchanged for later calls.
			// The phone subscribes with credentials and the tablet without; wrong credentials are
			// refused with 401.
			assertEquals(200, push("subscribe", phone, "pusher:pw", new JSONObject(news.toString()).put("s", subscription(service + "/phone"))).statusCode(), log::toString);
			assertEquals(200, push("subscribe", tablet, null, new JSONObject(news.toString()).put("s", subscription(service + "/gone"))).statusCode());
			assertEquals(401, push("subscribe", tablet, "pusher:wrong", new JSONObject(news.toString()).put("s", subscription(service + "/x"))).statusCode());

			// With "d" the count needs no credentials. Counting by app and topic needs them, and
			// without them is refused with 401.
			assertEquals("{\"c\":1}", push("count", phone, null, new JSONObject().put("d", true)).body(), log::toString);
			assertEquals("{\"c\":1}", push("count", phone, "pusher:pw", news).body());
			assertEquals(401, push("count", phone, null, news).statusCode());
			JSONObject list = new JSONObject(push("list", tablet, null, new JSONObject()).body());
			assertEquals("upload news " + service + "/gone", list.getJSONArray("subscriptions").getJSONObject(0).getString("a") + " "
					+ list.getJSONArray("subscriptions").getJSONObject(0).getString("t") + " "
					+ list.getJSONArray("subscriptions").getJSONObject(0).getJSONObject("s").getJSONObject("web").getString("endpoint"));
			JSONObject mine = new JSONObject().put("app_id", "upload").put("topic", "news");
			// get_subs for the same app and topic answers "c" false with one subscription for the
			// phone, and "c" true for the tablet.
			assertEquals("false 1", new JSONObject(push("get_subs", phone, "pusher:pw", mine).body()).getBoolean("c") + " "
					+ new JSONObject(push("get_subs", phone, "pusher:pw", mine).body()).getJSONArray("s").length());
			assertTrue(new JSONObject(push("get_subs", tablet, "pusher:pw", mine).body()).getBoolean("c"));

			// The message goes to both endpoints, encrypted and signed with the app's VAPID key; one is taken
			assertEquals(401, push("push", phone, null, new JSONObject(news.toString()).put("m", "Hello")).statusCode());
			// Pushing needs credentials. The answer counts one delivery, since the /gone endpoint
			// answers 410.
			assertEquals("{\"c\":1}", push("push", phone, "pusher:pw", new JSONObject(news.toString()).put("m", "Hello")).body(), log::toString);
			// Both endpoints are called, in either order. Each request must carry aes128gcm
			// encoding and a VAPID authorization with the app's public key.
			List<String> requests = List.of(received.poll(20, TimeUnit.SECONDS), received.poll(20, TimeUnit.SECONDS));
			for (String path : List.of("/phone", "/gone"))
				assertTrue(requests.stream().anyMatch(r -> r.startsWith(path + " aes128gcm vapid t=") && r.contains(", k=" + UPLOAD_VAPID_KEY + " ")), requests::toString);

			// The phone's unsubscription leaves its device count at 0. Resetting the tablet
			// removes its one subscription, so its list is empty.
			assertEquals(200, push("unsubscribe", phone, null, new JSONObject(news.toString()).put("s", new JSONObject().put("web", new JSONObject()))).statusCode());
			assertEquals("{\"c\":0}", push("count", phone, null, new JSONObject().put("d", true)).body());
			assertEquals("{\"c\":1}", push("reset", tablet, null, new JSONObject().put("u", tablet)).body());
			assertEquals(0, new JSONObject(push("list", tablet, null, new JSONObject()).body()).getJSONArray("subscriptions").length());
		} finally {
			pushService.stop(0);
		}
	}

	/** Disposing of the server stops its web server. */
	@Test
	@Order(Integer.MAX_VALUE)
	void disposeStopsTheWebServer() throws Exception {
		// Closing the server's standard input makes it dispose of itself. Its web server then
		// reports that it has stopped.
		process.getOutputStream().close();
		assertEquals("WEB SERVER stopped", awaitLine("WEB SERVER "), log::toString);
	}
}
