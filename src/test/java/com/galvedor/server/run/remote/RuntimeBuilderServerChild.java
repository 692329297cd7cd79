package com.galvedor.server.run.remote;

import com.galvedor.comm.PortConfig;
import com.galvedor.jetty.IWSFileProviderServer;
import com.galvedor.jetty.RunConfigurationWebServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.app.SystemApp;
import com.galvedor.server.devel.ExternalBrowserPagesImpl;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs in its own JVM (ServerShell is a singleton): creates the RuntimeBuilderServer as its main does and runs its
 * onStartServer, which registers the remote builder end point and stops at the licence check; then does what the start does
 * behind the check (the apps, the web server with the server's uploader service), prints "PORT n" and stops when its input closes.
 * Args: dir, port, https port, the module project of the app "demo"; the configuration has uploads turned off.
 */
public class RuntimeBuilderServerChild {

	public static void main(String[] args) throws Throwable {
		File dir = new File(args[0]);
		File root = new File(dir, "root");
		Files.createDirectories(root.toPath());
		File config = new File(dir, "config.iiziServer");
		try (InputStream template = RuntimeBuilderServerChild.class.getResourceAsStream("/jetty-web/config.iiziServer")) {
			// Fills the template's port, HTTPS port and upload directory, and turns
			// "$upload.allow" off; the test then checks how uploads behave with it off.
			Files.writeString(config.toPath(), new String(template.readAllBytes(), StandardCharsets.UTF_8).replace("@PORT@", args[1])
					.replace("@HTTPS@", args[2]).replace("@UPLOAD@", new File(dir, "upload").getPath())
					.replace("\"$upload.allow\" value=\"true\"", "\"$upload.allow\" value=\"false\""));
		}
		AppDefinition app = new AppDefinition("demo", null, null, false);
		app.addModuleDirectory(new File(args[3]));
		RuntimeBuilderServer server = new RuntimeBuilderServer(config, null, root.getPath(), new AppDefinition[] { app }, Map.of());
		SystemApp.loadApp(server.getPropertyFactory(), server.getPropertyManager());
		// loadPluginsAndConfig is declared on ServerShell, not on this class, so it is reached by
		// reflection.
		java.lang.reflect.Method load = ServerShell.class.getDeclaredMethod("loadPluginsAndConfig");
		load.setAccessible(true);
		load.invoke(server);
		server.configureSessionMgr();
		// onStartServer must throw at the licence check; if it returns, the IllegalStateException
		// below is caught too and prints "REFUSED The licence check passed", which the parent test
		// rejects.
		try {
			server.onStartServer();
			throw new IllegalStateException("The licence check passed");
		} catch (Exception e) {
			System.out.println("REFUSED " + e.getMessage());
		}
		server.loadApplications();
		server.updateWebServerRoot(root);
		// The server's file provider is a field declared on ServerShell, read by reflection for
		// the web server.
		Field fileProvider = ServerShell.class.getDeclaredField("fileProviderServer");
		fileProvider.setAccessible(true);
		RunConfigurationWebServer webServer = new RunConfigurationWebServer(root.getPath(), (IWSFileProviderServer) fileProvider.get(server),
				server.getWSUploaderService(), new HashMap<>());
		PortConfig[] ports = webServer.startWebServer(new ExternalBrowserPagesImpl(server), server, server.getServerSettings(), () -> null);
		// The parent waits for this line to learn the HTTP port.
		System.out.println("PORT " + ports[0].port);
		// Blocks until the parent closes this process's input, which is how Builder.close stops
		// it.
		System.in.read();
		webServer.stopWebServer(5000);
		// System.exit ends the JVM even if non-daemon threads are still running.
		System.exit(0);
	}
}
