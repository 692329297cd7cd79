/*
 * Runs a server in a child JVM to check the email verification link end to end. The test copies
 * the server config from the working directory with a free web port and prepares the database and
 * web-root directories. It then starts Child.main with the work directory and another free port,
 * and waits up to 180 seconds. The child starts the connection pool and web server, registers the
 * verification handler through reflection, and creates two users. It then requests several links
 * over HTTP and prints each outcome as an @key=value line, which the test parses from the output
 * file and compares with the expected responses.
 */
package com.galvedor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.galvedor.IWebServerCompression;
import com.galvedor.comm.PortConfig;
import com.galvedor.jetty.RunConfigurationWebServer;
import com.galvedor.server.client.ClientEndPointConstructor;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.devel.ExternalBrowserPagesImpl;
import com.galvedor.server.push.PushNotificationInterceptor;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 21: the link of ServerShell.getEmailVerificationURL, opened over HTTP, marks the user's email verified in the database.
 * Behind the licence check, in a JVM of its own (ServerShell is a singleton): Derby and the web server are started as
 * JettyRunConfiguration.onStartServer starts them, then the verification printer is registered as initializeServer does.
 */
class EmailVerificationTest {
	@TempDir
	Path dir;

	/**
	 * Overrides that load no applications, use no proxy or compression, and point the root
	 * directory at the given folder.
	 */
	static class Child extends ServerShell {
		private final File root;

		Child(File config, File root) throws Exception {
			super(config);
			this.root = root;
		}

		@Override public void loadApplications() { }
		@Override public String getRootDirectory() { return root.getPath(); }
		@Override public File getRootCanonicalDirectory() { return root; }
		@Override public void configureProxy(HttpURLConnection connection) { }
		@Override public Proxy getProxy(URL url) { return null; }
		@Override public boolean doCompressNormalHTML() { return false; }
		@Override public IWebServerCompression getWebServerCompression() { return null; }

		/** args = work directory, Derby port. Prints "@key=value" lines. */
		public static void main(String[] args) throws Throwable {
			File dir = new File(args[0]);
			// The database location, host and port are set before the server object is created.
			DBUtilities.setDirectory(new File(dir, "db").getPath());
			DBUtilities.setServerHost("127.0.0.1");
			DBUtilities.setServerPort(Integer.parseInt(args[1]));
			Child server = new Child(new File(dir, "config.iiziServer"), new File(dir, "root"));
			server.loadPluginsAndConfig();
			// Opens one pooled connection and closes it again before the web server starts.
			DBUtilities.getPooledConnection().close();
			server.registerEndPointConstructor(new ClientEndPointConstructor());
			RunConfigurationWebServer webServer = new RunConfigurationWebServer(server.root.getPath(), server.fileProviderServer,
					server.getWSUploaderService(), new HashMap<>());
			server.externalBrowserPages = new ExternalBrowserPagesImpl(server);
			int exitCode = 0;
			try {
				PortConfig[] ports = webServer.startWebServer(server.externalBrowserPages, server, server.getServerSettings(), () -> null,
						PushNotificationInterceptor.register(server));
				// registerEmailVerification is not public, so it is called by reflection once the
				// web server is up.
				var register = ServerShell.class.getDeclaredMethod("registerEmailVerification");
				register.setAccessible(true);
				register.invoke(server);
				// Links are built on the first port the web server reports.
				String base = "http://127.0.0.1:" + ports[0].port;
				BasicUserInfo alice = BasicUserInfo.createNewUser("Alice", "h", false, "alice@example.org", "en", false, null, null);
				BasicUserInfo bob = BasicUserInfo.createNewUser("Bob", "h", false, "bob@example.org", "en", false, null, null);
				String link = server.getEmailVerificationURL(alice, "alice@example.org", base);
				// Prints true when the link starts with the verification path, the URL-encoded
				// address (@ as %40) and the q parameter.
				print("link", link.startsWith(base + "/iizi-email-verification?e=alice%40example.org&q="));
				// Alice's link made out to Bob, and a link for an address Alice does not have
				print("tampered", get(link.replace("&w=" + alice.id, "&w=" + bob.id)));
				print("otherEmail", get(server.getEmailVerificationURL(alice, "eve@example.org", base)));
				// The same valid link twice: the first request verifies, and the second reports
				// that the address was already verified.
				print("good", get(link));
				print("again", get(link));
				// The second user's own link must still verify afresh, which shows the tampered
				// request did not verify that user.
				print("bob", get(server.getEmailVerificationURL(bob, "bob@example.org", base)));
			}
			catch (Throwable t) {
				t.printStackTrace();
				exitCode = 1;
			}
			webServer.stopWebServer(5000);
			DBUtilities.getConnectionPool(null).dispose();
			// System.exit ends the JVM even if server threads are still running.
			System.exit(exitCode);
		}

		/**
		 * Reads the status and body over a direct connection, turning newlines into spaces so each
		 * result fits one @ line. getInputStream throws for status 400 and above, which main's
		 * catch turns into exit code 1.
		 */
		private static String get(String url) throws Exception {
			HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection(Proxy.NO_PROXY);
			conn.setConnectTimeout(10_000);
			conn.setReadTimeout(30_000);
			try {
				return conn.getResponseCode() + " " + new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replace('\n', ' ');
			}
			finally {
				conn.disconnect();
			}
		}

		/**
		 * Each result is one line starting with @, the form the parent test parses.
		 */
		private static void print(String key, Object value) {
			System.out.println("@" + key + "=" + value);
		}
	}

	/**
	 * Binds port 0 to get a free port number, then closes the socket so the child can bind it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void theSignedLinkVerifiesTheEmailAndATamperedOneIsRefused() throws Exception {
		// Starts from the server config in the working directory and replaces its quoted 8080 with
		// a free port.
		String config = Files.readString(Path.of("config.iiziServer").toAbsolutePath());
		Files.writeString(dir.resolve("config.iiziServer"), config.replace("\"8080\"", "\"" + freePort() + "\""));
		Files.createDirectories(dir.resolve("db"));
		Files.createDirectories(dir.resolve("root/iz/css")); // the web root needs its index page and directory style sheet
		Files.writeString(dir.resolve("root/iiziApp.html"), "<html></html>");
		Files.writeString(dir.resolve("root/iz/css/dir.css"), "body {}");
		List<String> command = List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), Child.class.getName(), dir.toString(), Integer.toString(freePort()));
		File out = dir.resolve("out.txt").toFile();
		// Output and errors go together to a file, so they can still be read after a timeout.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out).start();
		if (!process.waitFor(180, TimeUnit.SECONDS)) {
			// A child still running after 180 s is killed before the test fails, so it does not
			// outlive the test.
			process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			fail("The server did not end within 180 s:\n" + Files.readString(out.toPath()));
		}
		String output = Files.readString(out.toPath());
		assertEquals(0, process.exitValue(), output);
		Map<String, String> v = new LinkedHashMap<>();
		// Only lines starting with @ count. The key is the text between @ and the first =, and the
		// value is the rest, stripped, which also drops a trailing carriage return.
		for (String line : output.split("\n"))
			if (line.startsWith("@"))
				v.put(line.substring(1, line.indexOf('=')), line.substring(line.indexOf('=') + 1).strip());
		assertEquals("true", v.get("link"), output);
		// Refused links still answer status 200, so the verdict is in the body text.
		assertEquals("200 invalid email verification URL", v.get("tampered"), output);
		assertEquals("200 valid email verification (email is no longer registered with the user)", v.get("otherEmail"), output);
		assertEquals("200 Your email \"alice@example.org\" is successfully verified.  Thank you.", v.get("good"), output);
		assertEquals("200 Your email \"alice@example.org\" has already verified previously.  Thank you.", v.get("again"), output);
		assertEquals("200 Your email \"bob@example.org\" is successfully verified.  Thank you.", v.get("bob"), "the tampered link left Bob unverified: " + output);
	}
}
