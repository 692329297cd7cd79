/*
 * Starts the development and production server main classes in child JVMs, each working in a
 * temporary directory, and checks how far a start gets. A valid command line loads settings,
 * modules and the database, then stops at the licence check with exit value 9. Bad options, files
 * or module classes stop earlier, with their own message and the same exit value. startArgs
 * prepares the shared working directory and returns the options a normal start passes; run
 * launches one child and collects its result; assertStoppedAtLicenceCheck holds the checks common
 * to every start that reaches the licence check.
 */
package com.galvedor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.modules.IServerModule;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1 and 2: the server's start run as a user runs it, in a JVM of its own whose working directory holds a copy of the
 * shipped config.iiziServer. Without ServerShell.dat the licence check refuses the start: that is the correct result.
 */
class ServerStartTest {
	@TempDir
	Path dir;

	/**
	 * Exit value and the child's whole output, stdout and stderr merged, read as UTF-8.
	 */
	private record Run(int exitCode, String output) {
	}

	/**
	 * The child uses the test's Java and class path and the temp directory as its working
	 * directory, so relative paths such as config.iiziServer, logs and .license resolve inside it;
	 * after 120 s it is killed and the test fails with what it printed.
	 */
	private Run run(Class<?> main, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), main.getName()));
		command.addAll(List.of(args));
		// nanoTime keeps each run's output file apart when one test starts several children.
		File out = dir.resolve("out-" + System.nanoTime() + ".txt").toFile();
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out).start();
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			fail(main.getSimpleName() + " did not end within 120 s:\n" + Files.readString(out.toPath()));
		}
		return new Run(process.exitValue(), Files.readString(out.toPath(), StandardCharsets.UTF_8));
	}

	/**
	 * Port 0 lets the system pick an unused port; the socket is closed again before the port
	 * number is handed on.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The README's start: the shipped configuration (its port made free), the database in the temp dir, one app. */
	private String[] startArgs() throws IOException {
		// Each call rewrites config.iiziServer with a new free port in place of the quoted "8080",
		// so a start does not need port 8080. The first four returned elements are "-config", its
		// file, "-dbdir" and its directory, which later tests pass on their own.
		String config = Files.readString(Path.of("config.iiziServer").toAbsolutePath());
		Files.writeString(dir.resolve("config.iiziServer"), config.replace("\"8080\"", "\"" + freePort() + "\""));
		Files.createDirectories(dir.resolve("db"));
		Files.createDirectories(dir.resolve("demo"));
		return new String[] { "-config", "config.iiziServer", "-dbdir", dir.resolve("db").toString(), "-dbport", Integer.toString(freePort()),
				"-app", "demo", "-project", "demo" };
	}

	private void assertStoppedAtLicenceCheck(Run run, String banner, String product) throws IOException {
		String out = run.output();
		assertEquals(9, run.exitCode(), out);
		assertTrue(out.contains(banner), out);
		// The expected config path is built from the directory's real path, matching how the start
		// prints it.
		assertTrue(out.contains("Config file         = " + dir.toRealPath().resolve("config.iiziServer")), out);
		assertTrue(out.contains("Failed loading license system, the iiziServer product \"" + product + "\" cannot start"), out);
		assertTrue(out.contains("License URL is not found"), out);
		assertTrue(out.contains("License System is not found"), out);
		assertFalse(out.contains("started successfully"), out);
		// The log file named by the settings was opened, and the licence directory is left empty
		assertTrue(Files.readString(dir.resolve("logs/iiziServer.log")).contains("License System is not found"));
		// Files.list throws if .license is missing, so this also requires the start to have
		// created the directory, with nothing in it.
		try (Stream<Path> licence = Files.list(dir.resolve(".license"))) {
			assertEquals(0, licence.count());
		}
	}

	@Test
	void developmentServerLoadsUpToTheLicenceCheckAndRefuses() throws Exception {
		// The product name in the refusal message is the simple name of the main class that ran.
		assertStoppedAtLicenceCheck(run(JettyRunConfiguration.class, startArgs()), "IIZI Development Server", "JettyRunConfiguration");
	}

	@Test
	void productionServerLoadsUpToTheLicenceCheckAndRefuses() throws Exception {
		assertStoppedAtLicenceCheck(run(StandardServer.class, startArgs()), "IIZI Production Server", "StandardServer");
	}

	/** Job 23: -module creates the load balancer module, which creates its LB tables in the server database before the licence check. */
	@Test
	void productionServerLoadsTheLoadBalancerModule() throws Exception {
		List<String> args = new ArrayList<>(List.of(startArgs()));
		// The module option is appended after the normal start options.
		args.addAll(List.of("-module", "com.galvedor.server.loadbalancer.LoadBalancer"));
		Run run = run(StandardServer.class, args.toArray(String[]::new));
		assertStoppedAtLicenceCheck(run, "IIZI Production Server", "StandardServer");
		// Sends the embedded database's error log into the temp directory, so the connection below
		// does not write derby.log in the test's working directory.
		System.setProperty("derby.stream.error.file", dir.resolve("derby.log").toString());
		// The child has ended by now, so the test opens the database it created under
		// db/iiziServer and looks for the NODES and SESSIONS tables in schema LB.
		try (Connection db = DriverManager.getConnection("jdbc:derby:" + dir.resolve("db/iiziServer"))) {
			for (String table : List.of("NODES", "SESSIONS"))
				try (ResultSet tables = db.getMetaData().getTables(null, "LB", table, null)) {
					assertTrue(tables.next(), table);
				}
		}
		// A class that exists but is not a server module makes the start fail with exit value 9
		// and a message naming the class.
		Run notAModule = run(StandardServer.class, "-module", "java.lang.String");
		assertEquals(9, notAModule.exitCode(), notAModule.output());
		assertTrue(notAModule.output().contains("Server Module java.lang.String failed loading"), notAModule.output());
	}

	/** A server module that takes the option "-greeting" and reports the database port it is initialized with. */
	public static final class OptionModule implements IServerModule<Object> {
		public String getModuleName() { return "OptionModule"; }
		public String getModuleDescripion() { return "test"; }
		public IEndPointConstructor<Object> initialize(IServer server) {
			// The printed port is compared with $dbPort from the configuration, which shows the
			// configuration's database settings are in place when initialize runs.
			System.out.println("MODULE database port " + DBUtilities.getServerPort());
			return null;
		}
		public void onServerReady(IServer server) { }
		public void dispose() { }
		/**
		 * Returns 1 and prints the value only when the element two places before index is
		 * "-greeting"; any other option gets 0. Without this module loaded, "-greeting" is refused
		 * as unknown.
		 */
		public int processServerArg(String[] args, String value, int index) {
			if (!args[index - 2].equals("-greeting"))
				return 0;
			System.out.println("MODULE greeting " + value);
			return 1;
		}
	}

	/** The production server, reporting the settings main has made when its start reaches the licence check. */
	public static final class ReportingServer extends JettyRunConfiguration {
		public ReportingServer(File config, String url, String root, AppDefinition[] apps, Map<String, String> aliases) throws Exception {
			super(config, url, root, apps, aliases);
		}

		@Override
		public void onStartServer() throws Throwable {
			// Printed before super.onStartServer, which goes on to the licence check, so the
			// description is captured before the start stops there.
			System.out.println("DESCRIPTION " + getServerSettings().getDescription());
			super.onStartServer();
		}

		public static void main(String[] args) {
			// Passing this class makes the shared start code create a ReportingServer.
			main(args, false, ReportingServer.class);
		}
	}

	/** Job 2: the configuration's database settings apply before the modules start, -serverDescr stays, a module takes its own option, ## comments out. */
	@Test
	void settingsOfTheConfigAndOptionsAreAppliedBeforeTheModulesStart() throws Exception {
		// Only the first two elements of args are passed below, so no -dbport is given and the
		// database port can come only from the configuration.
		String[] args = startArgs();
		int dbPort = freePort();
		Files.createDirectories(dir.resolve("pics"));
		String config = Files.readString(dir.resolve("config.iiziServer"));
		// $dbPort is inserted just before the closing ServerSettings tag.
		Files.writeString(dir.resolve("config.iiziServer"), config.replace("</ServerSettings>", "<IntProp name=\"$dbPort\" value=\"" + dbPort + "\"/></ServerSettings>"));
		// "##old" and the pair "##note", "x" sit among the options; the test expects the
		// description "Test server", not "##old", and the start to reach the licence check.
		// "-greeting hi" follows "-module", so the loaded module handles it.
		Run run = run(ReportingServer.class, args[0], args[1], "-serverDescr", "##old", "Test server", "##note", "x", "-module", OptionModule.class.getName(),
				"-greeting", "hi", "-alias", "pics", "pics", "-app", "demo", "-project", "demo");
		assertStoppedAtLicenceCheck(run, "IIZI Production Server", "ServerStartTest$ReportingServer");
		String out = run.output();
		assertTrue(out.contains("MODULE greeting hi"), out);
		assertTrue(out.contains("MODULE database port " + dbPort), out);
		assertTrue(out.contains("DESCRIPTION Test server"), out);
		// The "-alias pics pics" pair is expected to map "/pics~/" to the pics directory made
		// above.
		assertTrue(out.contains("Web server alias    = /pics~/ ==> " + dir.toRealPath().resolve("pics")), out);

		// Each row is an option, its value and the expected message; "-greeting" fails here
		// because no module is loaded to take it.
		for (String[] bad : new String[][] { { "-jdbcdrivers", "bogus", "must be 'private' or 'privatecopy'" }, { "-alias", "none", "does not exist or cannot be read from" },
				{ "-greeting", "hi", "Unknown option -greeting" } }) {
			run = run(StandardServer.class, bad[0], bad[1], "-app", "demo", "-project", "demo");
			assertEquals(9, run.exitCode(), run.output());
			assertTrue(run.output().contains(bad[2]), run.output());
		}
	}

	@Test
	void commandLineErrorsPrintTheirMessageAndExitWithNine() throws Exception {
		// With no options each main prints its syntax: the production one lists "-module" and not
		// "-compressHTML", the development one the other way round.
		Run run = run(StandardServer.class);
		assertEquals(9, run.exitCode(), run.output());
		assertTrue(run.output().contains("Syntax:") && run.output().contains("-module"), run.output());
		assertFalse(run.output().contains("-compressHTML"), run.output());

		run = run(JettyRunConfiguration.class);
		assertEquals(9, run.exitCode(), run.output());
		assertTrue(run.output().contains("-compressHTML") && !run.output().contains("-module"), run.output());

		// Called for its effect too: the working directory gets the config and the db and demo
		// directories, and args is reused below.
		String[] args = startArgs();
		// A missing -config file is reported by its full path, resolved against the working
		// directory.
		run = run(StandardServer.class, "-config", "missing.iiziServer", "-app", "demo", "-project", "demo");
		assertEquals(9, run.exitCode(), run.output());
		assertTrue(run.output().contains("Configuration file '" + dir.toRealPath().resolve("missing.iiziServer") + "' does not exist"), run.output());

		// A well-formed file whose root element is ServerConfigEnvProps, not ServerSettings, is
		// refused.
		Files.writeString(dir.resolve("env.iiziServer"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ServerConfigEnvProps name=\"default\"/>\n");
		run = run(StandardServer.class, "-config", "env.iiziServer", "-app", "demo", "-project", "demo");
		assertEquals(9, run.exitCode(), run.output());
		assertTrue(run.output().contains("env.iiziServer' is not a Server Settings property file"), run.output());

		// Config and database directory, but no -app or -project.
		run = run(StandardServer.class, args[0], args[1], args[2], args[3]);
		assertEquals(9, run.exitCode(), run.output());
		assertTrue(run.output().contains("No IIZI Module projects are specified!"), run.output());

		run = run(JettyRunConfiguration.class, "-module", "com.galvedor.server.loadbalancer.LoadBalancer");
		assertEquals(9, run.exitCode(), run.output());
		assertTrue(run.output().contains("Server Modules is only available in Standard iiziServer"), run.output());
		// No run in this test reaches the licence check, so .license is never created, unlike the
		// starts checked by assertStoppedAtLicenceCheck.
		assertFalse(Files.exists(dir.resolve(".license")), "the licence system is not reached on a command-line error");
	}
}
