/*
 * Checks that the server settings load from a copy of the shipped configuration, save back with a
 * dated backup, and read back with a changed description. The test copies the file into a
 * temporary directory and runs main in a child JVM on it. Main prints each result as an
 * "@key=value" line, and runServer turns those lines into a map that the test compares. Inside the
 * one child run, the server is made, loaded, changed, saved twice and reloaded, in that order.
 */
package com.galvedor.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.galvedor.RunMode;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.prop.WebServerPortConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server settings (jobs 13 and 20): config.iiziServer loaded by the server shell the start creates (ServerProps, PropFactory),
 * and saveServerConfig writing it back with a backup. Neither reaches the licence check. A ServerShell is one per JVM, so the
 * server side runs in a JVM of its own (main below) and prints what it finds as "@key=value" lines.
 */
class ServerSettingsTest {
	@TempDir
	Path dir;

	/** Child JVM: args[0] = the configuration file. */
	public static void main(String[] args) throws Throwable {
		// The run mode is set before the server object is made; the settings are read only after
		// loadPluginsAndConfig, as the start does.
		RunMode.setRunMode(RunMode.SERVER);
		File config = new File(args[0]);
		JettyRunConfiguration server = new JettyRunConfiguration(config, null, null, new AppDefinition[0], Map.of());
		server.loadPluginsAndConfig();
		ServerSettings settings = server.getServerSettings();
		print("loaded", settings);
		// The description is set before the first save, so that save is expected to return true,
		// and the second, with nothing changed since, false.
		settings.setDescription("Saved by the test");
		System.out.println("@saved=" + server.saveServerConfig());
		System.out.println("@savedAgain=" + server.saveServerConfig());
		// Reading the saved file back through loadFile shows whether the new description reached
		// it.
		print("reloaded", (ServerSettings) server.loadFile(config));
		System.exit(0);
	}

	private static void print(String key, ServerSettings settings) {
		WebServerPortConfig[] ports = settings.getPortConfigurations();
		StringBuilder sb = new StringBuilder("@").append(key).append('=').append(settings.getDescription()).append('|')
				.append(settings.getLogFileName()).append('|').append(settings.getLogToConsole()).append('|')
				.append(settings.getDefaultServerConfigurationEnvironmentName()).append('|').append(ports.length);
		for (WebServerPortConfig port : ports)
			sb.append('|').append(port.getPropName()).append(':').append(port.isHTTP()).append(':').append(port.getPortStart()).append(':')
					.append(port.getBindAddress());
		for (ServerConfigEnvProps environment : settings.getServerConfigEnvironments())
			sb.append("|env:").append(environment.getPropName());
		System.out.println(sb);
	}

	/**
	 * Runs main with the same Java and class path, working in the temp directory, with stdout and
	 * stderr merged into out.txt; after 120 s the child is killed and the test fails with its
	 * output. Lines starting with '@' are split at the first '=', so values may hold '='. They are
	 * stripped of a trailing "\r", and the whole output is kept under "output" for assertion
	 * messages.
	 */
	private Map<String, String> runServer(Path config) throws Exception {
		List<String> command = List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), ServerSettingsTest.class.getName(), config.toString());
		File out = dir.resolve("out.txt").toFile();
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out).start();
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			fail("The server did not end within 120 s:\n" + Files.readString(out.toPath()));
		}
		String output = Files.readString(out.toPath());
		assertEquals(0, process.exitValue(), output);
		Map<String, String> values = new HashMap<>();
		for (String line : output.split("\n"))
			if (line.startsWith("@"))
				values.put(line.substring(1, line.indexOf('=')), line.substring(line.indexOf('=') + 1).strip());
		values.put("output", output);
		return values;
	}

	@Test
	void shippedSettingsLoadAndSaveBackWithABackup() throws Exception {
		Path config = dir.resolve("config.iiziServer");
		// The shipped file is read relative to the test JVM's working directory and copied, so the
		// saves change only the copy; its bytes are kept to compare with the backup.
		byte[] original = Files.readAllBytes(Path.of("config.iiziServer").toAbsolutePath());
		Files.write(config, original);
		Map<String, String> values = runServer(config);
		String output = values.get("output");

		assertEquals("null|logs/iiziServer.log|true|default|1|http:true:8080:127.0.0.1|env:default", values.get("loaded"), output);
		assertEquals("true", values.get("saved"), output);
		assertEquals("false", values.get("savedAgain"), "nothing changed since the last save: " + output);
		assertEquals("Saved by the test|logs/iiziServer.log|true|default|1|http:true:8080:127.0.0.1|env:default", values.get("reloaded"),
				output);

		// The backup "config-<date>.iiziServer" holds the file as it was, and no temporary file is left
		try (Stream<Path> files = Files.list(dir)) {
			// out.txt has another suffix, so only ".iiziServer" files other than the configuration
			// itself are counted as written by the save.
			List<Path> written = files.filter(f -> f.getFileName().toString().endsWith(".iiziServer") && !f.equals(config)).toList();
			assertEquals(1, written.size(), written.toString());
			// The name must be "config-" followed by year-month-day_hour.minute.second.fraction,
			// each a run of digits, then ".iiziServer".
			assertTrue(written.get(0).getFileName().toString().matches("config-\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d+\\.iiziServer"),
					written.toString());
			assertArrayEquals(original, Files.readAllBytes(written.get(0)));
		}
	}
}
