package com.galvedor.server;

import com.galvedor.Loggers;
import com.galvedor.RunMode;
import com.galvedor.api.ui.UIUploadEvent;
import com.galvedor.comm.PortConfig;
import com.galvedor.gyro.IUploadedFile;
import com.galvedor.jetty.RunConfigurationWebServer;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The development server of {@link RunningServerTest}, in a JVM of its own (a server is a singleton): a
 * JettyRunConfiguration made as its main makes it with -compressHTML true, for the apps of the module project
 * src/test/resources/running/Upload ("upload" in the default environment, "single" and "secure" in the other two of the
 * settings). Its start stops at the licence check, so this does what onStartServer does after the check, then loads the
 * apps. It prints "PORT http https" and the upload method's calls, answers an input line "ENDPOINTS" with the names of the
 * server's end points, and disposes of the server when its input closes. The
 * database has the user "pusher" (password "pw").
 * Arguments: directory, HTTP port, HTTPS port, Derby port.
 */
public final class RunningServer {

	/** The panel class of the module project: its upload method prints the events it gets. */
	public static class UploadPanel {
		/**
		 * Prints one line per event, "UPLOAD type [index state] [text] [content]", the lines
		 * RunningServerTest waits for.
		 */
		public void onUpload(UIUploadEvent e) throws Exception {
			StringBuilder sb = new StringBuilder("UPLOAD ").append(e.getType());
			if (e.getFile() != null)
				sb.append(' ').append(e.getFile().getFileIndex()).append(' ').append(e.getFile().getState());
			if (e.getText() != null)
				sb.append(' ').append(e.getText());
			// The content is added only for an uploaded file with a path, e.g. "hello" for a.txt.
			if (e.getFile() instanceof IUploadedFile file && file.getPath() != null)
				sb.append(' ').append(Files.readString(file.getPath()));
			System.out.println(sb);
		}
	}

	private static void copy(InputStream in, Path target) throws Exception {
		Files.createDirectories(target.getParent());
		// try (in) closes the resource stream even when the copy fails. Files.copy fails if the
		// target already exists.
		try (in) {
			Files.copy(in, target);
		}
	}

	public static void main(String[] args) {
		try {
			RunMode.setRunMode(RunMode.SERVER_DEVELOPMENT);
			Path dir = Path.of(args[0]);
			File root = Files.createDirectories(dir.resolve("root")).toFile();
			Files.writeString(dir.resolve("root/iiziVSViewer.html"), "VS Viewer");
			Files.createDirectories(dir.resolve("upload"));
			try (InputStream template = RunningServer.class.getResourceAsStream("/running/config.iiziServer")) {
				// @PORT@, @HTTPS@ and @UPLOAD@ of the template become args[1], args[2] and
				// dir/upload.
				Files.writeString(dir.resolve("config.iiziServer"), new String(template.readAllBytes(), StandardCharsets.UTF_8).replace("@PORT@", args[1])
						.replace("@HTTPS@", args[2]).replace("@UPLOAD@", dir.resolve("upload").toString()));
			}
			for (String file : List.of(".iiziModule", "vs/main.iiziVS", "panel/start.iiziPanel", "text/main.iiziText"))
				copy(RunningServer.class.getResourceAsStream("/running/Upload/" + file), dir.resolve("Upload").resolve(file));
			// The panel class goes into Upload/bin as its .class file, where the module's apps
			// load it from.
			String panelClass = UploadPanel.class.getName().replace('.', '/') + ".class";
			copy(RunningServer.class.getClassLoader().getResourceAsStream(panelClass), dir.resolve("Upload/bin").resolve(panelClass));
			AppDefinition[] apps = { new AppDefinition("upload", null, null, false), new AppDefinition("single", "single", null, false),
					new AppDefinition("secure", "secure", null, false) };
			for (AppDefinition app : apps)
				app.addModuleDirectory(dir.resolve("Upload").toFile().getCanonicalFile());

			// As JettyRunConfiguration.main creates the server, up to its start
			JettyRunConfiguration server = new JettyRunConfiguration(dir.resolve("config.iiziServer").toFile(), null, root.getPath(), apps, Map.of());
			SystemApp.loadApp(server.getPropertyFactory(), server.getPropertyManager());
			server.loadPluginsAndConfig();
			Loggers.setRedirector(null); // the log to the output (the start would open the log file)
			server.configureSessionMgr();
			DBUtilities.setDirectory(Files.createDirectories(dir.resolve("db")).toString());
			DBUtilities.setServerHost("127.0.0.1");
			DBUtilities.setServerPort(Integer.parseInt(args[3]));
			// startServer is not called, so its private field is filled by reflection as
			// startServer fills it before the licence check.
			Field sessions = ServerShell.class.getDeclaredField("activeUserSessions"); // as startServer does before the licence check
			sessions.setAccessible(true);
			sessions.set(server, new ActiveUserSessions());

			// What onStartServer does after the licence check; with -compressHTML true, a page, and a page of sources (a stylesheet,
			// one script and an AMD module), of the root
			ServerShell.updateWebServerRoot(root);
			// Set by reflection as the -compressHTML true argument would set it.
			Field compressHTML = JettyRunConfiguration.class.getDeclaredField("compressNormalHtml");
			compressHTML.setAccessible(true);
			compressHTML.set(server, true);
			Files.writeString(dir.resolve("root/about.html"), "<html>\n  <body>\n    <p>  About  </p>\n  </body>\n</html>\n");
			Files.writeString(dir.resolve("root/solo.html"), "<html>\n<head>\n<!--#sources-->\n<link rel=\"stylesheet\" href=\"css/solo.css\">\n"
					+ "<script src=\"js/solo.js\"></script>\n<script data-amd src=\"js/amd/clock.js\"></script>\n<!--#endsources-->\n</head>\n</html>\n");
			Files.writeString(Files.createDirectories(dir.resolve("root/css")).resolve("solo.css"), "body {\n  margin: 0px;\n}\n");
			Files.writeString(Files.createDirectories(dir.resolve("root/js/amd")).resolve("clock.js"),
					"function tick(seconds) {\n  var later = seconds + 1;\n  return later;\n}\n");
			Files.writeString(dir.resolve("root/js/solo.js"), "function solo(name) {\n  var greeting = 'Solo ' + name;\n  return greeting;\n}\n");
			DBUtilities.getPooledConnection().close();
			// Push tests use this user as Basic credentials "pusher:pw".
			BasicUserInfo.createNewUser("pusher", UserAuthentication.getInstance().createNewPasswordHash("pusher", "pw"), false, null, null, false, null, null);
			server.registerEndPointConstructor(new ClientEndPointConstructor());
			RunConfigurationWebServer webServer = new RunConfigurationWebServer(root.getPath(), server.fileProviderServer, server.getWSUploaderService(),
					Map.of());
			// The web server goes into the server's private field; the last output line reports
			// whether dispose left webServer.server null.
			Field webServerField = JettyRunConfiguration.class.getDeclaredField("webServer");
			webServerField.setAccessible(true);
			webServerField.set(server, webServer);
			server.externalBrowserPages = new ExternalBrowserPagesImpl(server);
			// The compressed files are made in the callback given to the web server's start.
			PortConfig[] ports = webServer.startWebServer(server.externalBrowserPages, server, server.getServerSettings(), () -> {
				server.initializeCompressedFiles();
				return null;
			}, PushNotificationInterceptor.register(server));
			OAuthEngine.initializeNewInstance("http://127.0.0.1:" + ports[0].port);
			server.loadApplications();
			// ports[0] is HTTP and ports[1] HTTPS. The test waits for this line and compares it
			// with the ports it chose.
			System.out.println("PORT " + ports[0].port + " " + ports[1].port);

			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			// The loop ends at the end of input and also at any line other than "ENDPOINTS". After
			// that the server is disposed of.
			for (String line; (line = in.readLine()) != null && line.equals("ENDPOINTS");)
				System.out.println("ENDPOINTS " + Arrays.stream(server.getEndPointsInstances()).map(IEndPoint::getEndPointName).toList());
			server.disposeServer(false);
			System.out.println("WEB SERVER " + (webServer.server == null ? "stopped" : "running"));
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
		System.out.flush();
		// The exit code is 0 even after a failure. The test sees failures only through the printed
		// stack trace and the missing lines it waits for.
		Runtime.getRuntime().halt(0);
	}
}
