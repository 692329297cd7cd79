/*
 * Starts the web server inside a child JVM. main first writes the config from a classpath
 * template, filling in the two ports and the upload directory it is given. start then loads the
 * System app, plugins, config and a jar it generates for the app "wsapp". It sets private
 * ServerShell state by reflection, registers the client end point constructor and an upload end
 * point, and starts RunConfigurationWebServer. The PORT line it prints tells the parent that the
 * server is listening. main then waits on standard input and stops the server when that input
 * closes or a line arrives.
 */
package com.galvedor.jetty;

import com.galvedor.IWebServerCompression;
import com.galvedor.comm.IServerWebSocketCommListener;
import com.galvedor.comm.PortConfig;
import com.galvedor.comm.WSUploadPart;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.app.SystemApp;
import com.galvedor.server.client.ClientEndPointConstructor;
import com.galvedor.server.devel.ExternalBrowserPagesImpl;
import com.galvedor.server.oauth.OAuthEngine;
import com.galvedor.server.push.PushNotificationInterceptor;
import com.galvedor.server.user.ActiveUserSessions;
import com.galvedor.SessionInfo;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Runs in its own JVM (ServerShell is a singleton): does what JettyRunConfiguration.onStartServer does after the
 * licence check with a server created from a configuration file, prints "PORT http https" and stops when its input closes.
 * {@link WebServerProcess} starts it from a test.
 */
public class WebServerChild extends ServerShell {

	/**
	 * Directory served as the web root; the app jar is written next to it, in its parent.
	 */
	private final File root;
	/**
	 * Null until start creates it, so getWebServerCompression returns null before then, and main
	 * only stops a server that exists.
	 */
	private RunConfigurationWebServer webServer;

	WebServerChild(File config, File root) throws Exception {
		super(config);
		this.root = root;
	}

	/**
	 * Loads nothing; the only app is the one that loadApp builds.
	 */
	@Override public void loadApplications() { }
	@Override public String getRootDirectory() { return root.getPath(); }
	@Override public File getRootCanonicalDirectory() { return root; }
	@Override public void configureProxy(HttpURLConnection connection) { }
	/**
	 * No proxy is used for outgoing connections.
	 */
	@Override public Proxy getProxy(URL url) { return null; }
	@Override public boolean doCompressNormalHTML() { return false; }
	@Override public IWebServerCompression getWebServerCompression() { return webServer; }

	/** An end point with a pending upload (as a client session's upload request), for the requests naming it. */
	private class UploadEndPoint implements IEndPoint, IWSUploaderAcceptor {
		/**
		 * Only requests with upload=u1 are accepted; the others find no acceptor.
		 */
		public boolean isAccepted(HttpServletRequest req) { return "u1".equals(req.getParameter("upload")); }
		public IWSUploaderAcceptor getAlternateAcceptor(HttpServletRequest req) { return null; }
		/**
		 * Files stay in the staging directory, which is the configured upload folder.
		 */
		public File getUploadDirectory(File staging, ArrayList<WSUploadPart> parts) { return staging; }
		/**
		 * Prints one line per upload batch, for example "UPLOADED a.txt=5 b.txt=6", which the
		 * tests wait for through awaitLine.
		 */
		public boolean onUploaded(ArrayList<WSUploadPart> parts) {
			StringBuilder sb = new StringBuilder("UPLOADED");
			for (WSUploadPart part : parts)
				sb.append(' ').append(part.fileName).append('=').append(part.getFile().length());
			System.out.println(sb);
			return true;
		}
		public Type getEndPointType() { return Type.JAVASCRIPT_CLIENT; }
		public String getEndPointName() { return "upload"; }
		public long getServerSessionID() { return 0; }
		public SessionInfo getSessionInfo() { return null; }
		public ServerShell getServer() { return WebServerChild.this; }
		public IServerWebSocketCommListener getWebSocketCommListener(IWebSocketComm wsComm) { return null; }
		public boolean dispose() { return true; }
	}

	private void start() throws Throwable {
		SystemApp.loadApp(getPropertyFactory(), getPropertyManager());
		loadPluginsAndConfig();
		// setAppAliases is private in ServerShell, so it is called by reflection with an empty
		// alias map.
		Method aliases = ServerShell.class.getDeclaredMethod("setAppAliases", java.util.Map.class);
		aliases.setAccessible(true);
		aliases.invoke(this, new HashMap<String, String>());
		updateWebServerRoot(root);
		// activeUserSessions is private too; it must be set before the app is loaded and sessions
		// are opened.
		Field sessions = ServerShell.class.getDeclaredField("activeUserSessions"); // as startServer does before the licence check
		sessions.setAccessible(true);
		sessions.set(this, new ActiveUserSessions());
		loadApp();
		// Lets WebSocket upgrades on /iizi/app.ws create client end points.
		registerEndPointConstructor(new ClientEndPointConstructor());
		addFileUploader(new UploadEndPoint());
		Field fileProvider = ServerShell.class.getDeclaredField("fileProviderServer");
		fileProvider.setAccessible(true);
		// fileProviderServer is private, so it is read by reflection and cast to the interface
		// that the web server needs.
		webServer = new RunConfigurationWebServer(root.getPath(), (IWSFileProviderServer) fileProvider.get(this), getWSUploaderService(),
				new HashMap<>());
		// The callback runs initializeCompressedFiles and returns null.
		PortConfig[] ports = webServer.startWebServer(new ExternalBrowserPagesImpl(this), this, getServerSettings(), () -> {
			initializeCompressedFiles();
			return null;
		}, PushNotificationInterceptor.register(this));
		// OAuth is set up with the HTTP port's base URL.
		OAuthEngine.initializeNewInstance("http://127.0.0.1:" + ports[0].port);
		// ports[0] is HTTP and ports[1] HTTPS; WebServerProcess compares this line with the ports
		// it picked.
		System.out.println("PORT " + ports[0].port + " " + ports[1].port);
	}

	/** The app "wsapp": an iiziApp jar holding only its property tree. */
	private void loadApp() throws Exception {
		File jar = new File(root.getParentFile(), "wsapp.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The manifest marks the jar as an iiziApp and names its entry, "wsapp.iiziApp", which is
		// the only file in the jar.
		manifest.getMainAttributes().putValue("Application-Name", "iiziApp");
		manifest.getMainAttributes().putValue("iiziApp-File", "wsapp.iiziApp");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest); InputStream app = resource("wsapp.iiziApp")) {
			out.putNextEntry(new JarEntry("wsapp.iiziApp"));
			app.transferTo(out);
		}
		new AppDefinition("wsapp", null, jar, false).loadApplication(this);
	}

	private static InputStream resource(String name) {
		// Reads from /jetty-web on the test classpath; getResourceAsStream returns null if the
		// resource is missing.
		return WebServerChild.class.getResourceAsStream("/jetty-web/" + name);
	}

	public static void main(String[] args) throws Throwable {
		// args are the working directory, the HTTP port and the HTTPS port.
		File dir = new File(args[0]);
		File root = new File(dir, "root");
		File config = new File(dir, "config.iiziServer");
		try (InputStream template = resource("config.iiziServer")) {
			Files.writeString(config.toPath(), new String(template.readAllBytes(), StandardCharsets.UTF_8).replace("@PORT@", args[1]).replace("@HTTPS@", args[2])
					.replace("@UPLOAD@", new File(dir, "upload").getPath()));
		}
		WebServerChild server = new WebServerChild(config, root);
		int exitCode = 0;
		try {
			server.start();
			// Blocks until the parent closes standard input or sends a line.
			new BufferedReader(new InputStreamReader(System.in)).readLine();
		} catch (Throwable t) {
			t.printStackTrace();
			exitCode = 1;
		}
		// Stops the server with a 5000 limit before exiting.
		if (server.webServer != null)
			server.webServer.stopWebServer(5000);
		// Exits explicitly with the code, whatever threads are still running.
		System.exit(exitCode);
	}
}
