package com.galvedor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.galvedor.IWebServerCompression;
import com.galvedor.Loggers;
import com.galvedor.comm.PortConfig;
import com.galvedor.jetty.RunConfigurationWebServer;
import com.galvedor.server.client.ClientEndPointConstructor;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.devel.ExternalBrowserPagesImpl;
import com.galvedor.server.oauth.OAuthEngine;
import com.galvedor.server.push.PushNotificationInterceptor;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The server of the outside-service tests, in a JVM of its own (ServerShell is a singleton): the settings of
 * dir/config.iiziServer, optionally the server database, and the web server on dir/root, started as
 * JettyRunConfiguration.onStartServer starts them after the licence check. The child prints "@key=value" lines that
 * {@link #run} returns to the test.
 */
class OutsideServer extends ServerShell {
	final File dir, root;
	private final boolean database;
	RunConfigurationWebServer webServer;
	PortConfig[] ports;

	private OutsideServer(File dir, boolean database) throws Exception {
		super(new File(dir, "config.iiziServer"));
		this.dir = dir;
		this.root = new File(dir, "root");
		this.database = database;
	}

	@Override public void loadApplications() { }
	@Override public String getRootDirectory() { return root.getPath(); }
	@Override public File getRootCanonicalDirectory() { return root; }
	@Override public void configureProxy(HttpURLConnection connection) { }
	@Override public Proxy getProxy(URL url) { return Proxy.NO_PROXY; }
	@Override public boolean doCompressNormalHTML() { return false; }
	@Override public IWebServerCompression getWebServerCompression() { return null; }

	/**
	 * @param derbyPort the port of the server database (Derby in dir/db), 0 for none
	 */
	static OutsideServer start(File dir, int derbyPort) throws Throwable {
		// The Derby location is set before the server is made and before its first pooled
		// connection.
		if (derbyPort > 0) {
			DBUtilities.setDirectory(new File(dir, "db").getPath());
			DBUtilities.setServerHost("127.0.0.1");
			DBUtilities.setServerPort(derbyPort);
		}
		OutsideServer server = new OutsideServer(dir, derbyPort > 0);
		Loggers.setRedirector(null); // the log goes to the output
		server.loadPluginsAndConfig();
		server.setAppAliases(new HashMap<>());
		// Getting and closing one pooled connection makes the database connect during start, so a
		// database failure throws here.
		if (server.database)
			DBUtilities.getPooledConnection().close();
		server.registerEndPointConstructor(new ClientEndPointConstructor());
		server.webServer = new RunConfigurationWebServer(server.root.getPath(), server.fileProviderServer, server.getWSUploaderService(), new HashMap<>());
		server.externalBrowserPages = new ExternalBrowserPagesImpl(server);
		server.ports = server.webServer.startWebServer(server.externalBrowserPages, server, server.getServerSettings(), () -> null,
				PushNotificationInterceptor.register(server));
		// ports[0] is the HTTP port that configure writes.
		OAuthEngine.initializeNewInstance("http://127.0.0.1:" + server.ports[0].port);
		return server;
	}

	/** Stops the web server, the database and the server; the JVM goes on. */
	void stop() throws Exception {
		// Stopped in the reverse order of start: web server, database pool, then the server.
		webServer.stopWebServer(5000);
		if (database)
			DBUtilities.getConnectionPool(null).dispose();
		disposeServer(false);
	}

	static void print(String key, Object value) {
		// Newlines become spaces so each value stays on the one line that run parses.
		System.out.println("@" + key + "=" + String.valueOf(value).replace('\n', ' '));
	}

	static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, which is released when the socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Writes dir/config.iiziServer (HTTP on a free loopback port, the given settings added) and the web root.
	 */
	static void configure(Path dir, String settings) throws Exception {
		// settings is inserted as it is between the port config and the environment props, so it
		// must be well-formed elements of ServerSettings.
		Files.writeString(dir.resolve("config.iiziServer"), "<ServerSettings name=\"$root\">\n<WebServerPortConfig name=\"http\">"
				+ "<IntProp name=\"protocol\" value=\"0\"/><IntProp name=\"port.start\" value=\"" + freePort() + "\"/>"
				+ "<StringProp name=\"bindAddress\" value=\"127.0.0.1\"/></WebServerPortConfig>\n" + settings
				+ "\n<ServerConfigEnvProps name=\"default\"/>\n</ServerSettings>\n");
		Files.createDirectories(dir.resolve("root/iz/css")); // the web root's index page and directory style sheet
		Files.writeString(dir.resolve("root/iiziApp.html"), "<html></html>");
		Files.writeString(dir.resolve("root/index.html"), "<html></html>");
		Files.writeString(dir.resolve("root/iz/css/dir.css"), "body {}");
	}

	/**
	 * Runs main of the class in a JVM of its own in dir and returns the "@key=value" lines it printed; fails unless it
	 * ends with 0 within 3 minutes.
	 */
	static Map<String, String> run(Path dir, List<String> jvmOptions, Class<?> main, String... args) throws Exception {
		// The child uses the same java and class path as the test, so it can run the test classes.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		command.addAll(jvmOptions);
		command.add(main.getName());
		command.addAll(List.of(args));
		File out = dir.resolve("out.txt").toFile();
		// Output and errors go to dir/out.txt rather than a pipe, so a child that prints a lot
		// never blocks on a full pipe that nobody reads yet.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out).start();
		if (!process.waitFor(180, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			fail("The server did not end within 180 s:\n" + Files.readString(out.toPath()));
		}
		String output = Files.readString(out.toPath());
		// The whole output is the failure message, so a stack trace printed by main shows up.
		assertEquals(0, process.exitValue(), output);
		Map<String, String> values = new LinkedHashMap<>();
		for (String line : output.split("\n"))
			if (line.startsWith("@") && line.indexOf('=') > 0)
				values.put(line.substring(1, line.indexOf('=')), line.substring(line.indexOf('=') + 1).strip());
		// "output" holds the whole output; a printed "@output=" line would be replaced by it.
		values.put("output", output);
		return values;
	}

	/** The child's main: runs the scenario and ends the JVM with 0, or 1 when it throws. */
	static void main(ThrowingRunnable scenario) {
		// The child ends with halt rather than exit, so no shutdown hook runs and no thread of the
		// web server or the database can keep the JVM alive.
		int exitCode = 0;
		try {
			scenario.run();
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			exitCode = 1;
		}
		// halt skips everything that would flush, so the output is flushed first or the last
		// "@key=value" lines could be lost.
		System.out.flush();
		Runtime.getRuntime().halt(exitCode);
	}

	/**
	 * Unlike Runnable it may throw any Throwable, so every failure of a scenario reaches main's
	 * catch.
	 */
	interface ThrowingRunnable {
		void run() throws Throwable;
	}
}
