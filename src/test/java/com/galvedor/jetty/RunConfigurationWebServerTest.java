/*
 * Checks the HTTP side of a web server that runs in a separate JVM. One WebServerProcess is
 * started for the whole class in a temporary directory, and every test reaches it through base.
 * Most requests go through the shared HTTP/1.1 client; WebSocket upgrades that must be read
 * directly go over a raw socket. The tests cover the app page template, CORS headers, multipart
 * uploads into the directory's upload folder and a full client session over TransactionComm.
 * Uploads are checked twice: on disk, and through the UPLOADED lines that the child prints and
 * awaitLine reads.
 */
package com.galvedor.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.ReadTransaction;
import com.galvedor.SystemConfig;
import com.galvedor.Worker;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.prop.Atom;
import com.galvedor.prop.TransactionCommProps;
import com.galvedor.server.client.DHKey;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web server as the server's start creates it behind the licence check, run by {@link WebServerProcess}. */
class RunConfigurationWebServerTest {

	/**
	 * Static, so one directory serves the whole class; the child process writes its config, root
	 * and upload folder into it.
	 */
	@TempDir
	static Path dir;
	private static WebServerProcess server;
	private static String base;
	/**
	 * Pinning HTTP/1.1 stops the client from trying an HTTP/2 cleartext upgrade on these plain
	 * http requests.
	 */
	private static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(10)).build();

	/**
	 * Runs once before any test; base depends on the port the process picked, so get can only be
	 * used after this.
	 */
	@BeforeAll
	static void startServer() throws Exception {
		server = new WebServerProcess(dir);
		base = "http://127.0.0.1:" + server.port;
	}

	@AfterAll
	static void stopServer() throws Exception {
		// Stops the child after the last test so its two ports are released.
		server.close();
	}

	/**
	 * Each request gets a 20-second timeout, so a hung server fails the test instead of blocking
	 * it.
	 */
	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return http.send(request.timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpRequest.Builder get(String path) {
		// base ends with the port and no slash, so path must start with "/" and may carry a query
		// string.
		return HttpRequest.newBuilder(URI.create(base + path));
	}

	@Test
	void appPageIsServedWithItsPlaceholdersFilledAndNotCached() throws Exception {
		HttpResponse<String> page = send(get("/iiziApp.html?app=wsapp&lang=en"));
		assertEquals(200, page.statusCode());
		// The expected title follows SystemConfig.isDevelopmentMode as this JVM sees it.
		assertTrue(page.body().contains("<title>iizi " + (SystemConfig.isDevelopmentMode ? "Development " : "") + "App</title>"), page.body());
		// A leftover "%%" would mean that a template placeholder was left unreplaced.
		assertFalse(page.body().contains("%%"), page.body());
		assertEquals("no-cache", page.headers().firstValue("Cache-Control").orElse(null));
	}

	@Test
	void crossOriginRequestsGetTheCorsHeadersButWebSocketUpgradesDoNot() throws Exception {
		// With an Origin header, the server echoes that exact origin back and allows credentials.
		HttpResponse<String> page = send(get("/index.html").header("Origin", "https://other.example"));
		assertEquals(200, page.statusCode());
		assertEquals("https://other.example", page.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		assertEquals("true", page.headers().firstValue("Access-Control-Allow-Credentials").orElse(null));
		assertEquals("GET,POST,HEAD,OPTIONS", page.headers().firstValue("Access-Control-Allow-Methods").orElse(null));

		HttpResponse<String> noOrigin = send(get("/iiziApp.html"));
		// Without an Origin, the wildcard is returned and no credentials header is sent, since
		// CORS forbids combining a wildcard origin with credentials.
		assertEquals("*", noOrigin.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		assertTrue(noOrigin.headers().firstValue("Access-Control-Allow-Credentials").isEmpty());

		// a browser's preflight of a push API request with its X-iizi header
		HttpResponse<String> preflight = send(get("/iizi-push/keys").method("OPTIONS", HttpRequest.BodyPublishers.noBody())
				.header("Origin", "https://pwa.example").header("Access-Control-Request-Method", "POST").header("Access-Control-Request-Headers", "X-iizi"));
		// The preflight must succeed and list X-iizi among the allowed headers, or a browser would
		// block the real push request.
		assertEquals(200, preflight.statusCode());
		assertTrue(preflight.headers().firstValue("Access-Control-Allow-Headers").orElse("").contains("X-iizi"), preflight.headers().toString());

		// A raw socket is used because the JDK HTTP client does not let a caller set the Upgrade
		// and Connection headers.
		try (Socket socket = new Socket("127.0.0.1", server.port)) {
			socket.setSoTimeout(20_000);
			OutputStream out = socket.getOutputStream();
			// The query holds the app, the user and a fresh DHKey public key, like the request URI
			// that open builds for a client session.
			out.write(("GET /iizi/app.ws?app=wsapp&user=tester&k=" + new DHKey().getServerPublicKey() + " HTTP/1.1\r\nHost: 127.0.0.1:" + server.port
					+ "\r\nOrigin: https://other.example\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13\r\n"
					+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Protocol: iizi\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			InputStream in = socket.getInputStream();
			StringBuilder head = new StringBuilder();
			// Reads byte by byte until the blank line that ends the response head; whatever
			// follows the 101 is left unread.
			while (!head.toString().endsWith("\r\n\r\n"))
				head.append((char) in.read());
			assertTrue(head.toString().startsWith("HTTP/1.1 101"), head.toString());
			// Upgrades do not get the CORS headers that the plain requests above got.
			assertFalse(head.toString().contains("Access-Control-Allow-Origin"), head.toString());
		}
	}

	@Test
	void uploadStoresTheFilesAndTellsTheAcceptingEndPoint() throws Exception {
		// "upload=u1" is the only value that UploadEndPoint.isAccepted accepts.
		HttpResponse<String> reply = send(upload("?upload=u1", "a", "b"));
		assertEquals(200, reply.statusCode(), reply.body());
		assertTrue(reply.body().contains("Received 2 uploaded files"), reply.body());
		// The child prints each file name with its size: "first" is 5 bytes and "second" is 6. The
		// log supplier is only built when the assertion fails.
		assertEquals("UPLOADED a.txt=5 b.txt=6", server.awaitLine("UPLOADED"), server.log::toString);
		// WebServerChild.main sets the config's upload directory to dir/upload, and the end point
		// leaves files in that staging directory.
		assertEquals("first", Files.readString(dir.resolve("upload/a.txt")));
		assertEquals("second", Files.readString(dir.resolve("upload/b.txt")));

		// A file input of the form that the user left empty sends a part without a file name: no file
		String form = "--b\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"e.txt\"\r\nContent-Type: text/plain\r\n\r\nfirst\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"file2\"; filename=\"\"\r\nContent-Type: application/octet-stream\r\n\r\n\r\n--b--\r\n";
		// %7C encodes "|", so the path is "/|izupload/".
		reply = send(get("/%7Cizupload/?upload=u1").header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofString(form)));
		assertEquals(200, reply.statusCode(), reply.body());
		// Only e.txt is reported: the part with an empty filename is dropped rather than stored as
		// an empty file.
		assertEquals("UPLOADED e.txt=5", server.awaitLine("UPLOADED"), server.log::toString);
	}

	@Test
	void uploadIsRefusedWithoutAcceptorOrByGet() throws Exception {
		// Without the upload parameter, no acceptor accepts the request, so it gets 403 and
		// nothing is written.
		assertEquals(403, send(upload("", "c", "d")).statusCode());
		assertFalse(Files.exists(dir.resolve("upload/c.txt")));
		// A GET to the upload path, even one naming an accepted upload, gets 500.
		assertEquals(500, send(get("/%7Cizupload/?upload=u1")).statusCode());
	}

	private static HttpRequest.Builder upload(String query, String name1, String name2) {
		// Each part begins with "--" plus the boundary declared in the Content-Type, and "--" plus
		// the boundary plus "--" closes the body.
		String boundary = "----b0undary";
		StringBuilder body = new StringBuilder();
		// Field and file names are the same: name1 "a" gives field "a.txt" with content "first".
		for (String[] file : new String[][] { { name1 + ".txt", "first" }, { name2 + ".txt", "second" } })
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(file[0]).append("\"; filename=\"")
					.append(file[0]).append("\"\r\nContent-Type: text/plain\r\n\r\n").append(file[1]).append("\r\n");
		body.append("--").append(boundary).append("--\r\n");
		return get("/%7Cizupload/" + query).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body.toString()));
	}

	@Test
	void webSocketUpgradeReachesTheClientEndPointConstructor() throws Exception {
		// The worker's process loop runs on a daemon thread, so the JVM can still exit if a
		// failure skips dispose.
		Worker worker = new Worker(null);
		Thread.ofPlatform().daemon().start(worker::process);
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		// Each callback that matters puts a string on the queue, so the test thread can wait for
		// events with timeouts.
		TransactionCommListener listener = new TransactionCommListener() {
			public void onCommConnected(TransactionComm c) { events.add("connected"); }
			public void onCommData(TransactionComm c, ReadTransaction t, int length) {
				// the session's first management transaction (serial 0): 255/10, session ID, dormant time, server public key
				String serial = t.readUShort() + " ";
				ReadTransaction ten = t.readTransaction();
				String start = serial + ten.readByte() + "/" + ten.readByte() + " session " + ten.readString().length() + " dormant " + ten.readUnsigned();
				events.add(start + " key " + ten.readBytes(32).length + " left " + ten.getRemainingReadSize());
			}
			public void onCommHeartBeat(TransactionComm c, long latency) { }
			public void onCommTimeout(TransactionComm c, boolean connected) { }
			public void onCommError(TransactionComm c, Throwable e) { events.add("error " + e.getMessage()); }
			public void onCommClosing(TransactionComm c) { }
			public void onCommClosed(TransactionComm c, int code, String msg) { }
		};
		try {
			TransactionComm session = open(worker, listener, "wsapp");
			assertEquals("connected", events.poll(20, TimeUnit.SECONDS), server.log::toString);
			String first = events.poll(20, TimeUnit.SECONDS);
			assertNotNull(first, server.log::toString);
			// For example, "0 255/10 session 7 dormant 300 key 32 left 0" matches; the number
			// after "session" is the length of the ID string, and it must not be zero.
			assertTrue(first.matches("0 255/10 session [1-9]\\d* dormant \\d+ key 32 left 0"), first);
			// Code 1000 is the WebSocket normal closure.
			session.close(1000, "done");

			// For an unknown app the upgrade fails with 404, which reaches the listener through
			// onCommError; the returned connection is not kept.
			open(worker, listener, "no-such-app");
			String refused = events.poll(20, TimeUnit.SECONDS);
			assertTrue(refused != null && refused.startsWith("error") && refused.contains("404"), refused);
		} finally {
			// Disposes the worker even when an assertion fails, so its loop does not outlive the
			// test.
			worker.dispose();
		}
	}

	/** A client session's connection, as NonUIClient opens it. */
	private static TransactionComm open(Worker worker, TransactionCommListener listener, String app) throws Exception {
		TransactionCommProps props = new TransactionCommProps(Atom.SYSTEM);
		props.setHost("127.0.0.1");
		props.setPort(server.port);
		// The k parameter carries a newly generated DHKey public key for each connection.
		props.setRequestURI("/iizi/app.ws?app=" + app + "&user=tester&k=" + new DHKey().getServerPublicKey());
		props.setSubProtocols(new String[] { "iizi" });
		// open returns as soon as comm.open() does; results arrive later through the listener.
		TransactionComm comm = new TransactionComm(props, worker, listener, null);
		comm.open();
		return comm;
	}
}
