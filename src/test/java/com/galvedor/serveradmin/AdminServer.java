/*
 * Builds and starts a full server for tests in a given directory, on loopback ports picked at run
 * time. The static start(Path) fills the classpath template "/serveradmin/config.iiziServer" by
 * replacing @DIR@, @PORT@ and @SPARE@, builds the shell on that file, then runs the private start.
 * The private start follows a fixed order: system app, plugins and config, sessions, aliases, log,
 * database with the "admin" user, client end point, web server, OAuth, then the "serveradmin" app.
 * Several private fields and methods of ServerShell are reached by reflection. stop() ends the web
 * server.
 */
package com.galvedor.serveradmin;

import com.galvedor.IWebServerCompression;
import com.galvedor.comm.PortConfig;
import com.galvedor.jetty.IWSFileProviderServer;
import com.galvedor.jetty.RunConfigurationWebServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.app.SystemApp;
import com.galvedor.server.client.ClientEndPointConstructor;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.devel.ExternalBrowserPagesImpl;
import com.galvedor.server.oauth.OAuthEngine;
import com.galvedor.server.push.PushNotificationInterceptor;
import com.galvedor.server.user.ActiveUserSessions;
import com.galvedor.server.user.UserAuthentication;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

/**
 * The server of {@link ServerAdminTest}: the app "serveradmin" from the module project 011_serveradmin/project, the
 * server's Derby database, and the web server with the client end point and the OAuth engine, as the start makes them
 * after the licence check (JettyRunConfiguration.onStartServer), on free loopback ports. The user "admin" (password
 * {@link #PASSWORD}) is an administrator of the database.
 */
final class AdminServer extends ServerShell {
	/**
	 * Plain-text password of the "admin" user; it is hashed when the user is created, and clients
	 * log in with it.
	 */
	static final String PASSWORD = "admin pwd";

	final Path dir;
	final File root;
	/**
	 * port and sparePort are the two web ports written into the configuration; dbPort is where the
	 * database server is told to listen.
	 */
	int port, sparePort, dbPort;
	/**
	 * Assigned in start(); until then getWebServerCompression returns null.
	 */
	private RunConfigurationWebServer webServer;

	private AdminServer(Path dir, File config) throws Exception {
		super(config);
		this.dir = dir;
		// Created inside dir and returned as a File, so the root paths handed to the shell and the
		// web server are the same directory.
		this.root = Files.createDirectories(dir.resolve("root")).toFile();
	}

	@Override public void loadApplications() throws Throwable {
		AppDefinition app = new AppDefinition("serveradmin", null, null, false);
		// The relative path resolves against the working directory of the JVM, so the tests must
		// run from the project folder.
		app.addModuleDirectory(new File("011_serveradmin/project").getCanonicalFile());
		app.loadApplication(this);
	}
	@Override public String getRootDirectory() { return root.getPath(); }
	@Override public File getRootCanonicalDirectory() { return root; }
	@Override public void configureProxy(HttpURLConnection connection) { }
	@Override public Proxy getProxy(URL url) { return null; }
	@Override public boolean doCompressNormalHTML() { return false; }
	@Override public IWebServerCompression getWebServerCompression() { return webServer; }

	/**
	 * Binding to port 0 lets the system choose a free port; the socket is closed on return, so the
	 * number is free for the server to bind.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/** Writes the configuration into dir and starts the server. */
	static AdminServer start(Path dir) throws Throwable {
		// Both web ports are chosen before the configuration is written, because the template
		// takes them; dbPort is chosen later and set on the instance directly.
		int port = freePort(), spare = freePort();
		Path config = dir.resolve("config.iiziServer");
		try (InputStream template = AdminServer.class.getResourceAsStream("/serveradmin/config.iiziServer")) {
			// Each placeholder of the template is replaced with text, e.g. port 40123 turns
			// "@PORT@" into "40123".
			Files.writeString(config, new String(template.readAllBytes(), StandardCharsets.UTF_8).replace("@DIR@", dir.toString())
					.replace("@PORT@", Integer.toString(port)).replace("@SPARE@", Integer.toString(spare)));
		}
		AdminServer server = new AdminServer(dir, config.toFile());
		server.port = port;
		server.sparePort = spare;
		server.dbPort = freePort();
		server.start();
		return server;
	}

	private void start() throws Throwable {
		SystemApp.loadApp(getPropertyFactory(), getPropertyManager());
		loadPluginsAndConfig();
		configureSessionMgr();
		// setAppAliases is not visible here, so it is called by reflection with an empty map: no
		// app has an alias.
		Method aliases = ServerShell.class.getDeclaredMethod("setAppAliases", java.util.Map.class);
		aliases.setAccessible(true);
		aliases.invoke(this, new HashMap<String, String>());
		updateWebServerRoot(root);
		// As startServer does before the licence check: the log, the active user sessions
		getServerLogger().initializeLog();
		// The active user sessions are set into the private field, since the licence-check path
		// that sets them is not run.
		Field sessions = ServerShell.class.getDeclaredField("activeUserSessions");
		sessions.setAccessible(true);
		sessions.set(this, new ActiveUserSessions());

		// As onStartServer does after it: the database, the client end point, the web server, the apps
		DBUtilities.setDirectory(Files.createDirectories(dir.resolve("db")).toString());
		DBUtilities.setServerHost("127.0.0.1");
		DBUtilities.setServerPort(dbPort);
		// A pooled connection is opened and closed at once, so the database is up before the user
		// below is written to it.
		DBUtilities.getPooledConnection().close();
		UserAuthentication auth = UserAuthentication.getInstance();
		// The password hash is made for user name "admin", and the user is put in the
		// "Administrators" group.
		BasicUserInfo.createNewUser("admin", auth.createNewPasswordHash("admin", PASSWORD), false, "admin@example.org", "en", true, null,
				new String[] { "Administrators" });
		registerEndPointConstructor(new ClientEndPointConstructor());
		// The file provider of the shell is private and is read by reflection to build the web
		// server.
		Field fileProvider = ServerShell.class.getDeclaredField("fileProviderServer");
		fileProvider.setAccessible(true);
		webServer = new RunConfigurationWebServer(root.getPath(), (IWSFileProviderServer)fileProvider.get(this), getWSUploaderService(),
				new HashMap<>());
		// The callback prepares the compressed files and returns null, since no result is needed.
		PortConfig[] ports = webServer.startWebServer(new ExternalBrowserPagesImpl(this), this, getServerSettings(), () -> {
			initializeCompressedFiles();
			return null;
		}, PushNotificationInterceptor.register(this));
		// Both configured ports must start: the main port and the spare one.
		if (ports.length != 2)
			throw new IllegalStateException("Ports not started: " + ports.length);
		// OAuth uses the main port on the loopback address as its base URL.
		OAuthEngine.initializeNewInstance("http://127.0.0.1:" + port);
		loadApplications();
	}

	void stop() {
		webServer.stopWebServer(5000);
	}
}
