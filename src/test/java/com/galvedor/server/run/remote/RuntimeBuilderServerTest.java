package com.galvedor.server.run.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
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
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.galvedor.run.common.BuildDownloads;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: the remote runtime builder server, started as a user starts it and, behind the licence check, as its start then runs. */
class RuntimeBuilderServerTest {
	@TempDir
	Path dir;

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private Process java(String main, String... args) throws Exception {
		List<String> command = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + dir.resolve("home"), "-Diizi.build.nodejs.url=" + downloads, "-Diizi.build.gradle.url=" + downloads,
				"-Diizi.build.android.url=" + downloads, "-cp", dir.resolve("builder") + File.pathSeparator + System.getProperty("java.class.path"), main));
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
		builder.environment().put("JAVA_HOME", BuildDownloads.jdk().toString());
		return builder.start();
	}

	private String downloads = "http://127.0.0.1:1";

	private static HttpRequest upload(String url, String fileName, byte[] content) {
		byte[] head = ("--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"" + fileName + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] tail = "\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8);
		return HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "multipart/form-data; boundary=b")
				.POST(HttpRequest.BodyPublishers.ofByteArrays(List.of(head, content, tail))).build();
	}

	@Test
	void theStartStopsAtTheLicenceCheck() throws Exception {
		Files.createDirectories(dir.resolve("db"));
		Files.writeString(dir.resolve("config.iiziServer"), Files.readString(Path.of("config.iiziServer")).replace("\"8080\"", "\"" + freePort() + "\""));
		Files.createDirectories(dir.resolve("demo"));
		Process process = java(RuntimeBuilderServer.class.getName(), "-config", "config.iiziServer", "-dbdir", dir.resolve("db").toString(),
				"-dbport", Integer.toString(freePort()), "-app", "demo", "-project", "demo");
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		assertEquals(9, process.exitValue(), out);
		assertTrue(out.contains("IIZI Production Server") && out.contains("Config file         = " + dir.toRealPath().resolve("config.iiziServer")), out);
		assertTrue(out.contains("Failed loading license system, the iiziServer product \"RuntimeBuilderServer\" cannot start"), out);
		assertTrue(out.contains("License System is not found"), out);
	}

	@Test
	void aRemoteBuildRequestReachesTheBuilder() throws Exception {
		// The build environment's downloads (stand-ins) on a local server, the builder resources (job 8's output) on the class path
		HttpServer files = BuildDownloads.serve(dir.resolve("files"));
		downloads = BuildDownloads.url(files);
		Files.createDirectories(dir.resolve("builder/resources"));
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("builder/resources/dojo.zip")))) {
			zip.putNextEntry(new ZipEntry("D/dojo.js"));
		}
		Process server = java(RuntimeBuilderServerChild.class.getName(), dir.toString(), Integer.toString(freePort()), Integer.toString(freePort()));
		StringBuffer log = new StringBuffer();
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread.ofPlatform().daemon().start(() -> new BufferedReader(new InputStreamReader(server.getInputStream())).lines().forEach(line -> {
			log.append(line).append('\n');
			lines.add(line);
		}));
		try {
			String port = null;
			for (String line; port == null && (line = lines.poll(60, TimeUnit.SECONDS)) != null;)
				if (line.startsWith("PORT "))
					port = line.substring(5);
			assertNotNull(port, log::toString);
			assertTrue(log.toString().contains("REFUSED License System is not found"), log::toString);

			// Uploads are on although the settings turn them off; with no build prepared nothing accepts one
			HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
			assertEquals(403, http.send(upload("http://127.0.0.1:" + port + "/%7Cizupload/1", "icon.png", new byte[3]),
					HttpResponse.BodyHandlers.ofString()).statusCode(), log::toString);

			BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
			WebSocket ws = http.newWebSocketBuilder().subprotocols("iizi").connectTimeout(Duration.ofSeconds(20))
					.buildAsync(URI.create("ws://127.0.0.1:" + port + "/iizi/builder.ws"), new WebSocket.Listener() {
						@Override
						public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
							JSONObject json = new JSONObject(data.toString());
							if (!json.has("print"))
								replies.add(json);
							webSocket.request(1);
							return null;
						}
					}).get(30, TimeUnit.SECONDS);
			ws.sendBinary(ByteBuffer.wrap("{\"app_nam\":\"Demo\"}".getBytes(StandardCharsets.UTF_8)), true);
			JSONObject reply = replies.poll(60, TimeUnit.SECONDS);
			assertTrue(reply != null && reply.getString("error").contains("NoSuchFieldException: app_nam"), () -> reply + "\n" + log);

			// The build environment is set up for the build, and the assets are uploaded to the build's uploads directory (2 MB at most)
			ws.sendBinary(ByteBuffer.wrap(new JSONObject().put("app_id", "com.example.demo").put("app_name", "Demo").put("build_android", true)
					.toString().getBytes(StandardCharsets.UTF_8)), true);
			JSONObject ready = replies.poll(120, TimeUnit.SECONDS);
			assertTrue(ready != null && ready.getString("upload").startsWith("/|izupload/"), () -> ready + "\n" + log);
			String uploadUrl = "http://127.0.0.1:" + port + ready.getString("upload").replace("|", "%7C");
			HttpResponse<String> uploaded = http.send(upload(uploadUrl, "1024.png", new byte[1000]), HttpResponse.BodyHandlers.ofString());
			assertTrue(uploaded.statusCode() == 200 && uploaded.body().contains("Received 1 uploaded files"), () -> uploaded.body() + log);
			Path build = dir.resolve("upload/remote-build-" + ready.getString("upload").substring(11));
			assertEquals(1000, Files.size(build.resolve("uploads/1024.png")));
			assertTrue(http.send(upload(uploadUrl, "big.png", new byte[2_100_000]), HttpResponse.BodyHandlers.ofString()).statusCode() >= 400);

			// The build runs through CommonBuilder up to its first Cordova command, which the stand-in refuses
			ws.sendBinary(ByteBuffer.wrap("build".getBytes(StandardCharsets.UTF_8)), true);
			JSONObject built = replies.poll(120, TimeUnit.SECONDS);
			assertTrue(built != null && built.getString("reply").startsWith("App_BuildError") && built.getString("reply").contains("Creating Cordova project"),
					() -> built + "\n" + log);
			ws.sendClose(WebSocket.NORMAL_CLOSURE, "done").get(10, TimeUnit.SECONDS);
			for (long end = System.currentTimeMillis() + 10_000; Files.exists(build) && System.currentTimeMillis() < end;)
				Thread.sleep(100);
			assertTrue(!Files.exists(build), "the build directory is deleted when the connection ends");
		} finally {
			files.stop(0);
			server.getOutputStream().close();
			if (!server.waitFor(30, TimeUnit.SECONDS))
				server.destroyForcibly();
		}
	}
}
