/*
 * Checks the HTTPS port, the apps page, the WebSocket Host check, the push keys API and gzip
 * against one server that WebServerProcess starts for the class. Plain HTTP goes through the
 * shared HTTP/1.1 client. The HTTPS test builds its own client that trusts only the self-signed
 * certificate from the test resources. The Host test sends raw upgrade requests over a socket and
 * returns just the status line.
 */
package com.galvedor.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.server.client.DHKey;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HTTPS port, the apps list, the WebSocket Host check, the push API and compression of the server {@link WebServerProcess} runs. */
class WebServerPortsAndApiTest {

	/** The System app's VAPID public key (006_galvedor/src/main/iiziSystem/iiziSystem.iiziApp). */
	private static final String SYSTEM_VAPID_KEY = "BDXTnhhjqBwA5MN1x5hPIzOlGS2YMx6dvGb7C__td7kUK4lzxmIW4-vNhbtQyrtlb2IZ-JCngHtaWeRrEgdrzGs";

	/**
	 * Static, so one directory serves the whole class and the child writes into it.
	 */
	@TempDir
	static Path dir;
	private static WebServerProcess server;
	private static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(10)).build();

	@BeforeAll
	static void startServer() throws Exception {
		server = new WebServerProcess(dir);
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}

	private static HttpRequest.Builder get(String path) {
		// Every request gets a 20-second timeout, so a stalled server fails the test instead of
		// blocking it.
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port + path)).timeout(Duration.ofSeconds(20));
	}

	@Test
	void httpsPortWithoutKeyStoreServesH2WithTheSelfSignedCertificate() throws Exception {
		// The trust store holds only the self-signed certificate, so the handshake succeeds only
		// if the server presents that certificate.
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (InputStream in = WebServerPortsAndApiTest.class.getResourceAsStream("/cert/self_signed.p12")) {
			assertNotNull(in, "the build makes /cert/self_signed.p12");
			trusted.load(in, "password".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		// This client keeps the default version, HTTP/2, so over TLS it negotiates h2 with ALPN
		// when the server offers it.
		HttpClient https = HttpClient.newBuilder().sslContext(ssl).connectTimeout(Duration.ofSeconds(10)).build();
		HttpResponse<String> page = https.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + server.httpsPort + "/iiziApp.html?app=wsapp"))
				.timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, page.statusCode(), server.log::toString);
		assertEquals(HttpClient.Version.HTTP_2, page.version());
		// The peer's leaf certificate must be the one for CN=localhost.
		assertEquals("CN=localhost", ((X509Certificate) page.sslSession().orElseThrow().getPeerCertificates()[0]).getSubjectX500Principal().getName());
	}

	@Test
	void appsPageListsTheLoadedApp() throws Exception {
		HttpResponse<String> apps = http.send(get("/apps").build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, apps.statusCode(), server.log::toString);
		// The page links the loaded app with the "0:0" prefix in its query.
		assertTrue(apps.body().contains("/iiziApp.html?0:0&app=wsapp"), () -> apps.body() + server.log);
	}

	@Test
	void webSocketUpgradeWithAnotherHostIsRefused() throws Exception {
		// An absolute-form target with a different Host is refused with a 4xx; the origin-form
		// request with the matching Host gets 101.
		String status = upgrade("http://127.0.0.1:" + server.port + "/iizi/app.ws", "other.example");
		assertTrue(status.startsWith("HTTP/1.1 4"), status);
		assertTrue(upgrade("/iizi/app.ws", "127.0.0.1:" + server.port).startsWith("HTTP/1.1 101"));
	}

	/** @return the status line of a WebSocket upgrade request for the client end point at target with that Host header */
	private static String upgrade(String target, String host) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", server.port)) {
			socket.setSoTimeout(20_000);
			OutputStream out = socket.getOutputStream();
			out.write(("GET " + target + "?app=wsapp&user=tester&k=" + new DHKey().getServerPublicKey() + " HTTP/1.1\r\nHost: " + host
					+ "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13\r\n"
					+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Protocol: iizi\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			InputStream in = socket.getInputStream();
			StringBuilder line = new StringBuilder();
			// Reads up to the first CR or end of stream, which gives the status line alone.
			for (int c; (c = in.read()) >= 0 && c != '\r';)
				line.append((char) c);
			return line.toString();
		}
	}

	@Test
	void pushKeysReturnsTheSystemVapidKeyAndNeedsTheDeviceHeader() throws Exception {
		HttpRequest.Builder keys = get("/iizi-push/keys").POST(HttpRequest.BodyPublishers.ofString("{}"));
		// copy leaves the original builder without the header, so it can be reused for the failing
		// requests below.
		HttpResponse<String> reply = http.send(keys.copy().header("X-iizi", UUID.randomUUID().toString()).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, reply.statusCode(), server.log::toString);
		assertEquals("{\"v\":\"" + SYSTEM_VAPID_KEY + "\"}", reply.body());
		// A missing X-iizi header and a value that is not a UUID both get 400.
		assertEquals(400, http.send(keys.build(), HttpResponse.BodyHandlers.ofString()).statusCode());
		assertEquals(400, http.send(keys.copy().header("X-iizi", "not-a-uuid").build(), HttpResponse.BodyHandlers.ofString()).statusCode());
	}

	@Test
	void pagesAreGzippedOnlyWhenTheClientAcceptsIt() throws Exception {
		HttpResponse<byte[]> plain = http.send(get("/iiziApp.html?app=wsapp").build(), HttpResponse.BodyHandlers.ofByteArray());
		// The same page is fetched with and without "Accept-Encoding: gzip".
		HttpResponse<byte[]> zipped = http.send(get("/iiziApp.html?app=wsapp").header("Accept-Encoding", "gzip").build(), HttpResponse.BodyHandlers.ofByteArray());
		assertTrue(plain.headers().firstValue("Content-Encoding").isEmpty(), plain.headers().toString());
		assertEquals("gzip", zipped.headers().firstValue("Content-Encoding").orElse(null), zipped.headers().toString());
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped.body()))) {
			// Once decompressed, the gzipped body must equal the plain body.
			assertEquals(new String(plain.body(), StandardCharsets.UTF_8), new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
