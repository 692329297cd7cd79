/*
 * Tests the remote runtime builder server by starting it in a child JVM in two ways: through its
 * real main class, which must stop at the licence check, and through RuntimeBuilderServerChild,
 * which the test drives over HTTP and a WebSocket. Builder lays out a module project and runs
 * RuntimeBuilderCompressor to make the builder resources. It then serves download files over a
 * local HttpServer, launches the child and reads its merged output until it prints its port. Its
 * inner Client opens the builder WebSocket, sends settings and commands, uploads icons as
 * multipart POSTs, and collects JSON replies, binary files and pings. The tests check refused
 * uploads, reported errors, the built APK's contents and the deletion of the build directory when
 * the connection ends.
 */
package com.galvedor.server.run.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import com.galvedor.run.RuntimeBuilderSettings;
import com.galvedor.run.common.BuildDownloads;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 3: the remote runtime builder server, started as a user starts it and, behind the licence check, as its start then runs;
 * job 41: the Cordova app builder, run by its remote builds.
 */
class RuntimeBuilderServerTest {
	/**
	 * A fresh directory for each test. Every child JVM runs in it, with user.home under it, and
	 * the workspace, builds and uploads are all made inside it.
	 */
	@TempDir
	Path dir;

	/**
	 * Binds an ephemeral port and closes the socket again, so the number returned is free only at
	 * that moment and is handed to a child that binds it later.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Starts a main class in a new JVM of the running Java, with the given entry placed ahead of
	 * the test's class path. The three build download URLs are taken from the current value of
	 * downloads, so that field must be set before the call. Standard error is merged into standard
	 * output, so callers read one stream and must drain it, or the child can block on a full pipe.
	 */
	private Process java(String main, Path classPath, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + dir.resolve("home"), "-Diizi.build.nodejs.url=" + downloads, "-Diizi.build.gradle.url=" + downloads,
				"-Diizi.build.android.url=" + downloads, "-cp", classPath + File.pathSeparator + System.getProperty("java.class.path"), main));
		// Program arguments go after the main class name.
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
		// The child's JAVA_HOME is the JDK that BuildDownloads provides, not the one running the
		// test.
		builder.environment().put("JAVA_HOME", BuildDownloads.jdk().toString());
		// The child receives this variable as 12 seconds. aRemoteBuildMakesTheApp needs a build
		// longer than the 10 s WebSocket idle time-out, so that pings are sent during it.
		builder.environment().put("STANDIN_BUILD_SECONDS", "12");
		return builder.start();
	}

	/**
	 * java() reads this field when it builds a command. Builder's constructor replaces it with its
	 * file server's URL before starting the child. theStartStopsAtTheLicenceCheck creates no
	 * Builder, so its process gets the initial value.
	 */
	private String downloads = "http://127.0.0.1:1";

	/** A multipart form of files by part name; the file name is the last segment of the part name. */
	private static HttpRequest upload(String url, Map<String, byte[]> files) {
		// The body is published as an ordered list of byte arrays. Each part is a header opened by
		// boundary "b", then its content, then CRLF, and a closing boundary ends the body.
		List<byte[]> body = new ArrayList<>();
		files.forEach((name, content) -> {
			// Example: part name "icons/android/96.png" keeps that name, and its filename is
			// "96.png". A name without a slash gives lastIndexOf -1, so the whole name is used.
			body.add(("--b\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name.substring(name.lastIndexOf('/') + 1)
					+ "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.add(content);
			body.add("\r\n".getBytes(StandardCharsets.UTF_8));
		});
		body.add("--b--\r\n".getBytes(StandardCharsets.UTF_8));
		return HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "multipart/form-data; boundary=b")
				.POST(HttpRequest.BodyPublishers.ofByteArrays(body)).build();
	}

	/**
	 * Parent directories are created first, so one call can write a file at any depth.
	 */
	private static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	/**
	 * The builder resources as job 8 (RuntimeBuilderCompressor) makes them from a small iiziRun workspace, in a directory
	 * whose name holds a space, as an installation directory may.
	 * @return the class path entry of the resources directory
	 */
	private Path builderResources() throws Exception {
		// The space in the workspace name makes the compressor and the class path cope with a path
		// containing a space.
		Path ws = dir.resolve("iiziRun workspace");
		// Each of the three projects gets an icons directory, an index.html whose title and body
		// hold the _#_Your_App_#_ placeholder, and a main.js.
		for (String project : List.of("iiziRun_CustomizedTemplate", "iiziRun_Custom", "iiziRunDevel")) {
			Files.createDirectories(ws.resolve(project + "/icons"));
			write(ws.resolve(project + "/www/index.html"), "<!DOCTYPE html>\n<html>\n<head>\n  <title>_#_Your_App_#_</title>\n"
					+ "  <script src=\"cordova.js\"></script>\n</head>\n<body style=\"background-color:#17a76a;color:#fff;\">_#_Your_App_#_</body>\n</html>\n");
			write(ws.resolve(project + "/www/js/main.js"), "function startApp(setup) {\n  return setup.PG;\n}\n");
		}
		// Only the template project gets msg.js and setup.js. The $$$%PG%-style markers in
		// setup.js are what the build later fills, which the APK checks show, e.g. PG becomes
		// "Demo app".
		write(ws.resolve("iiziRun_CustomizedTemplate/www/js/msg.js"), "window.izRun.M={appName:'iiziRun'};\n");
		write(ws.resolve("iiziRun_CustomizedTemplate/www/js/setup.js"), "window.izRun.S = {\nPG: '', // $$$%PG%\nAI: '', // $$$%AI%\n"
				+ "CO: {}, // $$$%CO%\nDL: 'en-us', // $$$%DL%\nEL: [] // $$$%EL%\n};\n");
		write(ws.resolve("iiziRun_CustomizedTemplate/scripts/compress.js"), "// minifies the platform's web files after prepare\n");
		for (String dir : List.of("common", "css", "images", "jquery", "jsc", "jsr"))
			Files.createDirectories(ws.resolve("iiziRunDevel/www/" + dir));
		write(ws.resolve("iiziRunDevel/www/D/dojo.js"), "var dojo = {};\n");
		// An empty dojo.zip is enough for the compressor's input here.
		write(ws.resolve("com.galvedor.run/runtime-builder/resources/dojo.zip"), "");
		Path root = Files.createDirectories(ws.resolve("com.galvedor.js/js/root"));
		// The compressor runs in its own JVM on the test class path, with the root directory as
		// its only argument.
		Process compressor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"com.galvedor.js.build.RuntimeBuilderCompressor", root.toString()).redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so the child cannot stall on a full pipe. A
		// non-zero exit fails with that output as the message.
		String out = new String(compressor.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, compressor.waitFor(), out);
		return ws.resolve("com.galvedor.run/runtime-builder");
	}

	/**
	 * A fully transparent square PNG whose side is the given size.
	 */
	private static byte[] png(int size) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", out);
		return out.toByteArray();
	}

	/** The icons of the app: the favicon's and the store's, and the Android launcher's, a request each (a request's file names differ). */
	private static List<Map<String, byte[]>> icons() throws Exception {
		// Two insertion-ordered maps, each sent as one upload request, because the two requests'
		// file names differ.
		Map<String, byte[]> icons = new LinkedHashMap<>(), android = new LinkedHashMap<>();
		for (int size : new int[] { 16, 24, 32, 48, 64, 1024 })
			icons.put("icons/" + size + ".png", png(size));
		for (String icon : RuntimeBuilderSettings.ICONS_ANDROID_STANDARD)
			android.put("icons/android/" + icon, png(Integer.parseInt(icon.substring(0, icon.indexOf('.')))));
		return List.of(icons, android);
	}

	/** The server in its JVM, with the app "demo": the module project Demo and its texts in English and French. */
	private final class Builder implements AutoCloseable {
		final Process server;
		/**
		 * A StringBuffer because the reader thread appends to it while the test thread reads it
		 * for assertion messages.
		 */
		final StringBuffer log = new StringBuffer();
		/**
		 * Serves the download files the child's build fetches. It is stopped in close().
		 */
		final HttpServer files;
		final Path resources;
		final String port;
		/**
		 * One HTTP/1.1 client is shared by the uploads and every Client's WebSocket.
		 */
		final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

		Builder() throws Exception {
			// The file server must run and downloads must be set before java() is called below,
			// since the command reads the field.
			files = BuildDownloads.serve(dir.resolve("files"));
			downloads = BuildDownloads.url(files);
			// Creating Demo/bin and taking its parent yields the Demo project directory itself.
			Path demo = Files.createDirectories(dir.resolve("Demo/bin")).getParent();
			write(demo.resolve(".iiziModule"), "<ModuleProjectPropCnr name=\"Demo\"><PropCnr name=\"$settings\"/></ModuleProjectPropCnr>\n");
			// The English table has appName and hello. The French table below has only appName,
			// and the APK check expects French to show hello as "Hello".
			write(demo.resolve("text/main.iiziText"), "<TextTable name=\"main\">\n<StringProp name=\"$lang\" value=\"en\"/>\n"
					+ "<KStringProp name=\"appName\" text=\"Demo app\"/>\n<KStringProp name=\"hello\" text=\"Hello\"/>\n</TextTable>\n");
			write(demo.resolve("text/main_fr.iiziText"), "<TextTable name=\"main_fr\">\n<StringProp name=\"$lang\" value=\"fr\"/>\n"
					+ "<KStringProp name=\"appName\" text=\"Appli démo\"/>\n</TextTable>\n");
			resources = builderResources();
			// Passes the working directory, two free port numbers and the Demo project directory.
			// The child reports the port it listens on as a "PORT n" line.
			server = java(RuntimeBuilderServerChild.class.getName(), resources, dir.toString(), Integer.toString(freePort()),
					Integer.toString(freePort()), demo.toString());
			BlockingQueue<String> lines = new LinkedBlockingQueue<>();
			// A daemon thread copies each output line into log and the queue. "\0" marks the end
			// of output, so the wait below ends early if the child dies.
			Thread.ofPlatform().daemon().start(() -> {
				new BufferedReader(new InputStreamReader(server.getInputStream())).lines().forEach(line -> {
					log.append(line).append('\n');
					lines.add(line);
				});
				lines.add("\0");
			});
			String port = null;
			// Waits up to 60 s for each line and stops at the first "PORT n" line, at end of
			// output, or at a timeout. In the last two cases port stays null and the next
			// assertion fails with the log.
			for (String line; port == null && (line = lines.poll(60, TimeUnit.SECONDS)) != null && !line.equals("\0");)
				if (line.startsWith("PORT "))
					port = line.substring(5);
			this.port = port;
			assertNotNull(port, log::toString);
			// The child's output must also show the licence refusal before the test goes on.
			assertTrue(log.toString().contains("REFUSED License System is not found"), log::toString);
		}

		String url(String path) {
			return "http://127.0.0.1:" + port + path.replace("|", "%7C");
		}

		/** A connection of a remote builder client: it sends texts, and takes the replies other than "print", the files and the pings. */
		final class Client {
			/**
			 * JSON text replies, without those that carry a "print" key.
			 */
			final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
			final BlockingQueue<byte[]> files = new LinkedBlockingQueue<>();
			/**
			 * Collects the fragments of one binary message until its last fragment arrives. The
			 * listener is called one message at a time, so one buffer serves all messages.
			 */
			final ByteArrayOutputStream file = new ByteArrayOutputStream();
			final AtomicInteger pings = new AtomicInteger();
			/**
			 * Connecting happens in this initializer, so constructing a Client blocks until the
			 * "iizi" subprotocol handshake completes or 30 s pass.
			 */
			final WebSocket ws = http.newWebSocketBuilder().subprotocols("iizi").connectTimeout(Duration.ofSeconds(20))
					.buildAsync(URI.create("ws://127.0.0.1:" + port + "/iizi/builder.ws"), new WebSocket.Listener() {
						@Override
						public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
							JSONObject json = new JSONObject(data.toString());
							if (!json.has("print"))
								replies.add(json);
							// request(1) asks for the next message. Without it the listener would
							// receive nothing more.
							webSocket.request(1);
							return null;
						}

						@Override
						public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
							byte[] part = new byte[data.remaining()];
							data.get(part);
							file.writeBytes(part);
							// On the last fragment the whole file is queued and the buffer is
							// reset for the next file.
							if (last) {
								files.add(file.toByteArray());
								file.reset();
							}
							webSocket.request(1);
							return null;
						}

						@Override
						public CompletionStage<?> onPing(WebSocket webSocket, ByteBuffer message) {
							pings.incrementAndGet();
							webSocket.request(1);
							return null;
						}
					}).get(30, TimeUnit.SECONDS);

			/**
			 * All setup happens in the field initializers, which throw if the connection fails.
			 */
			Client() throws Exception {
			}

			JSONObject send(String text) throws Exception {
				// A command goes as one UTF-8 binary frame. The reply taken is the next queued
				// non-print JSON, within 120 s, so sends and replies must stay in step.
				ws.sendBinary(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), true);
				JSONObject reply = replies.poll(120, TimeUnit.SECONDS);
				assertNotNull(reply, log::toString);
				return reply;
			}

			/** Sends the settings and uploads the icons. */
			String prepare(JSONObject settings) throws Exception {
				// The reply to the settings must carry the "upload" path. Each icon map is then
				// posted to it as one multipart request, and each request must return 200.
				JSONObject ready = send(settings.toString());
				assertTrue(ready.has("upload"), ready::toString);
				for (Map<String, byte[]> icons : icons())
					assertEquals(200, http.send(upload(url(ready.getString("upload")), icons), HttpResponse.BodyHandlers.ofString()).statusCode());
				return ready.getString("upload");
			}

			void close() throws Exception {
				// Starts the close handshake and waits up to 10 s for it. aRemoteBuildMakesTheApp
				// expects the build directory to be deleted after this.
				ws.sendClose(WebSocket.NORMAL_CLOSURE, "done").get(10, TimeUnit.SECONDS);
			}
		}

		@Override
		public void close() throws Exception {
			// Stops the file server, closes the child's standard input, then waits up to 30 s for
			// the child to exit before killing it.
			files.stop(0);
			server.getOutputStream().close();
			if (!server.waitFor(30, TimeUnit.SECONDS))
				server.destroyForcibly();
		}
	}

	/** The settings of a debug build for Android of the app "demo" with its text table, named in English. */
	private static JSONObject settings(String appId) {
		// app_locName refers to the appName entry of the Demo:/text/main table, which text_table
		// names as the app's table.
		return new JSONObject().put("app_id", appId).put("app_name", "Demo").put("app_locName", "{tt='Demo:/text/main/appName'}")
				.put("build_android", true).put("srv_app_id", "demo").put("text_table", "Demo:/text/main");
	}

	@Test
	void theStartStopsAtTheLicenceCheck() throws Exception {
		Files.createDirectories(dir.resolve("db"));
		// config.iiziServer is read from the test's working directory, and the copy is written
		// into the temp directory, where the child runs.
		Files.writeString(dir.resolve("config.iiziServer"), Files.readString(Path.of("config.iiziServer")).replace("\"8080\"", "\"" + freePort() + "\""));
		Files.createDirectories(dir.resolve("demo"));
		Process process = java(RuntimeBuilderServer.class.getName(), dir, "-config", "config.iiziServer", "-dbdir", dir.resolve("db").toString(),
				"-dbport", Integer.toString(freePort()), "-app", "demo", "-project", "demo");
		// Reading to end of stream before waitFor keeps the child from blocking on its output.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		assertEquals(9, process.exitValue(), out);
		// The config path is compared against the temp directory's real path, which is how the
		// banner prints it.
		assertTrue(out.contains("IIZI Production Server") && out.contains("Config file         = " + dir.toRealPath().resolve("config.iiziServer")), out);
		assertTrue(out.contains("Failed loading license system, the iiziServer product \"RuntimeBuilderServer\" cannot start"), out);
		assertTrue(out.contains("License System is not found"), out);
	}

	/**
	 * Job 41 through job 3: an Android debug build, its settings naming the app's text table on the server and its icons uploaded,
	 * runs through CommonBuilder.createApp with the build environment's stand-ins (cordova, npm, Gradle) to the APK, which the
	 * client receives after a build longer than the WebSocket idle time-out that WebSocketAcceptServlet sets (10 s), pinged meanwhile.
	 */
	@Test
	void aRemoteBuildMakesTheApp() throws Exception {
		try (Builder builder = new Builder()) {
			// Uploads are on although the settings turn them off; with no build prepared nothing accepts one
			assertEquals(403, builder.http.send(upload(builder.url("/|izupload/1"), Map.of("icon.png", new byte[3])),
					HttpResponse.BodyHandlers.ofString()).statusCode(), builder.log::toString);

			Builder.Client client = builder.new Client();
			// The misspelled key "app_nam" is reported as a NoSuchFieldException in the error
			// reply.
			JSONObject wrong = client.send("{\"app_nam\":\"Demo\"}");
			assertTrue(wrong.getString("error").contains("NoSuchFieldException: app_nam"), () -> wrong + "\n" + builder.log);

			// The build environment is set up for the build, and the assets are uploaded to the build's uploads directory (2 MB a file)
			String upload = client.prepare(settings("com.example.demo"));
			// The build directory is named from the upload path's last segment, e.g.
			// "/|izupload/7" gives upload/remote-build-7.
			Path build = dir.resolve("upload/remote-build-" + upload.substring("/|izupload/".length()));
			assertTrue(Files.isRegularFile(build.resolve("uploads/icons/android/96.png")) && Files.isRegularFile(build.resolve("uploads/icons/16.png")));
			// A 2,100,000-byte file is over the 2 MB a file limit, so the upload must be refused
			// with a status of 400 or above.
			assertTrue(builder.http.send(upload(builder.url(upload), Map.of("big.png", new byte[2_100_000])), HttpResponse.BodyHandlers.ofString())
					.statusCode() >= 400);

			// Pings are counted from just before the build, so only those that arrive while it
			// runs count towards the two or more required.
			int pings = client.pings.get();
			JSONObject built = client.send("build");
			assertEquals("OK", built.getString("reply"), () -> built + "\n" + builder.log);
			assertTrue(client.pings.get() - pings >= 2, "pings during the build");
			assertEquals(List.of("app-debug.apk"), built.getJSONArray("files").toList());
			// The APK is the binary message that follows the reply listing "app-debug.apk", taken
			// within 30 s.
			Path apk = Files.write(dir.resolve("app-debug.apk"), client.files.poll(30, TimeUnit.SECONDS));
			Path project = build.resolve("app/Demo");
			// The French section of texts-utf8.txt holds appName only, as in main_fr.
			assertTrue(Files.readString(project.resolve("texts-utf8.txt")).contains(":fr\nappName\tAppli démo\n"));
			try (ZipFile zip = new ZipFile(apk.toFile())) {
				String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(manifest.contains("package=\"com.example.demo\" android:versionCode=\"10000\" android:versionName=\"1.0.0\"")
						&& manifest.contains("android:usesCleartextTraffic=\"true\""), manifest);
				String config = new String(zip.getInputStream(zip.getEntry("res/xml/config.xml")).readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(config.contains("<engine name=\"android\" spec=\"15.1.0\"/>") && config.contains("src=\"icons/android/96.png\""), config);
				String index = new String(zip.getInputStream(zip.getEntry("assets/www/index.html")).readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(index.contains("<title>Demo app</title>") && index.contains("WEBVIEW_SERVER_URL"), index);
				String messages = new String(zip.getInputStream(zip.getEntry("assets/www/js/msg.js")).readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(messages.contains("appName:'Demo app'") && messages.contains("'fr':{appName:'Appli démo',hello:'Hello'}"), messages);
				String setup = new String(zip.getInputStream(zip.getEntry("assets/www/js/setup.js")).readAllBytes(), StandardCharsets.UTF_8);
				// The setup.js markers are filled from the settings and texts: PG gets the English
				// appName, AI the app ID, and EL the two languages.
				assertTrue(setup.contains("PG:\"Demo app\",AI:'com.example.demo',") && setup.contains("DL:'en-us',EL:['en','fr']"), setup);
				for (String file : List.of("assets/www/favicon.ico", "assets/www/1024.png", "assets/www/D/dojo.js", "assets/www/js/main.js"))
					assertNotNull(zip.getEntry(file), file);
			}
			client.close();
			// Polls every 100 ms for up to 10 s, since the server deletes the build directory
			// after the close handshake.
			for (long end = System.currentTimeMillis() + 10_000; Files.exists(build) && System.currentTimeMillis() < end;)
				Thread.sleep(100);
			assertTrue(!Files.exists(build), "the build directory is deleted when the connection ends");
		}
	}

	/** The settings name a text table the app lacks; a Cordova command fails; a builder resource is missing. */
	@Test
	void buildErrorsAreReported() throws Exception {
		try (Builder builder = new Builder()) {
			Builder.Client client = builder.new Client();
			// A text table the app lacks is rejected on the settings themselves, before any upload
			// path is given.
			JSONObject noTable = client.send(settings("com.example.demo").put("text_table", "Demo:/text/none").toString());
			assertTrue(noTable.getString("error").contains("No text table Demo:/text/none in the app \"demo\""), noTable::toString);

			// Two connections send their first settings at once (the other's build comes later): each gets its upload, while the
			// first one sets up the build environment; cordova refuses an app ID that is not a reverse domain name
			Builder.Client other = builder.new Client();
			// The other client's prepare runs on a virtual thread, so both first settings reach
			// the server at the same time.
			FutureTask<String> otherUpload = new FutureTask<>(() -> other.prepare(settings("com.example.demo")));
			Thread.ofVirtual().start(otherUpload);
			// The segment "1demo" starts with a digit, so cordova later refuses this app ID with
			// return code 1.
			String upload = client.prepare(settings("com.example.1demo"));
			otherUpload.get(120, TimeUnit.SECONDS);
			// The part name "../../demo.png" climbs out of the uploads directory while its
			// filename is only "demo.png". The server answers 500.
			assertEquals(500, builder.http.send(upload(builder.url(upload), Map.of("../../demo.png", new byte[3])), HttpResponse.BodyHandlers.ofString())
					.statusCode(), "an upload outside the assets");
			String created = client.send("build").getString("reply");
			assertTrue(created.startsWith("App_BuildError: Failed creating project \"Demo\", Creating Cordova project \"Demo\": return code = 1"), created);
			client.close();

			Files.delete(builder.resources.resolve("resources/www.zip"));
			String extracted = other.send("build").getString("reply");
			assertTrue(extracted.startsWith("App_BuildError") && extracted.contains("Failed extracting archive \"" + builder.resources.resolve("resources/www.zip")),
					extracted);
			other.close();
		}
	}
}
