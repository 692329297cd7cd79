/*
 * Each database step runs in a fresh child JVM, and the test then checks what that step printed.
 * run picks a free loopback port and starts this class's main with the database directory, the
 * port and a step name. It waits up to 180 s and turns every "@key=value" line of the output into
 * a map entry. main points DBUtilities at the directory and port, checks users, groups and tables,
 * disposes of the pool and probes the port. The "reopen" step only works on a directory that an
 * earlier "create" step in the same temp dir has filled.
 */
package com.galvedor.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import com.galvedor.server.user.UserAuthentication;
import com.galvedor.user.SessionUserIdentifier;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server database (job 30) as the start sets it up: DBUtilities starts the Derby network server on a free loopback port with
 * its directory in a temp dir and creates the IZS tables; users and groups go through BasicUserInfo, GroupInfo, UserAuthentication.
 * DBUtilities keeps one pool per JVM, so each step runs in a JVM of its own (main below) that prints "@key=value" lines.
 */
class ServerDatabaseTest {
	/**
	 * The list's toString is compared with the printed "tables" value, so this order is the
	 * expected order.
	 */
	private static final String[] TABLES = { "USERS", "USER_DETAILS", "GROUPS", "USER_GROUPS", "APPS", "APP_INSTANCE", "SUBSCRIPTIONS" };

	/**
	 * JUnit gives each test its own directory, so the "create" and "reopen" runs of one test share
	 * a single database.
	 */
	@TempDir
	Path dir;

	/** Child JVM: args = database directory, Derby port, step. */
	public static void main(String[] args) throws Throwable {
		DBUtilities.setDirectory(args[0]);
		DBUtilities.setServerHost("127.0.0.1");
		DBUtilities.setServerPort(Integer.parseInt(args[1]));
		// The connection is only taken to bring up the pool and the database before any step code
		// runs, and it is closed at once.
		DBUtilities.getPooledConnection().close(); // as JettyRunConfiguration.onStartServer does
		UserAuthentication auth = UserAuthentication.getInstance();
		switch (args[2]) {
			case "create" -> {
				print("ready", DBUtilities.getServerDatabaseReady() + " flavor " + DBUtilities.getJDBCFlavor());
				try (Connection conn = DBUtilities.getPooledConnection()) {
					// Keeps only the names that areTablesCreated finds in schema IZS, so a missing
					// table shows up as a shorter list than TABLES.
					print("tables", Arrays.stream(TABLES).filter(t -> DBUtilities.areTablesCreated(conn, "IZS", t)).toList());
				}
				// With true, disabled groups are included; a fresh database is expected to hold
				// only Administrators and Default.
				print("groups", names(GroupInfo.getAllGroups(true)));
				BasicUserInfo alice = BasicUserInfo.createNewUser("Alice", auth.createNewPasswordHash("Alice", "s3cret!"), false,
						"alice@example.org", "en", false, Map.of("nin.phone", "+33 1"), new String[] { "Default" });
				// The upper-case name with the right password, the right name with a password that
				// differs only in case, and an unknown name must give SUCCESS, WRONG_PASSWORD and
				// UNKNOWN_USER.
				print("signin", auth.validateUser(new SessionUserIdentifier("ALICE"), null, "s3cret!").result + " "
						+ auth.validateUser(new SessionUserIdentifier("Alice"), null, "S3cret!").result + " "
						+ auth.validateUser(new SessionUserIdentifier("Bob"), null, "s3cret!").result);
				try (Connection conn = DBUtilities.getPooledConnection(); ResultSet rs = conn.createStatement().executeQuery(
						"SELECT password FROM IZS.USERS WHERE user_name='Alice'")) {
					// rs.next() comes first in the && chain, so a missing row prints false instead
					// of throwing on getString.
					print("hashed", rs.next() && rs.getString(1).startsWith("PBKDF2WithHmacSHA256$") && !rs.getString(1).contains("s3cret!"));
				}
				// The user is looked up by lower-case name and by id; true needs both lookups to
				// return the very same object and the same id.
				print("sameUser", auth.getUser("alice") == auth.getUser(alice.id) && auth.getUser("alice").getID() == alice.id);
				// The third argument true makes the user disabled, so her correct password is
				// expected to give USER_DISABLED.
				BasicUserInfo.createNewUser("Carol", auth.createNewPasswordHash("Carol", "pw"), true, null, null, false, null, null);
				print("disabled", auth.validateUser(new SessionUserIdentifier("Carol"), null, "pw").result);
				// Any SQLException subtype is printed as "SQLException", so the check holds
				// whatever exception the driver raises for the duplicate name.
				print("duplicate", failure(() -> BasicUserInfo.createNewUser("Alice", "x", false, null, null, false, null, null)));
				// The expected "-1 1 0" covers, in order, another address, the stored address in
				// other case, and the exact stored address.
				print("verified", alice.setEmailVerified("other@example.org") + " " + alice.setEmailVerified("Alice@Example.org") + " "
						+ alice.setEmailVerified("alice@example.org"));
				try (Connection conn = DBUtilities.getPooledConnection()) {
					GroupInfo.createGroup(conn, "Team", "The team", false, false);
					// Both flags are true here, and "old" expects this group to be disabled
					// whether it is fetched with true or false.
					GroupInfo.createGroup(conn, "Old", "Gone", true, true);
				}
				BasicUserInfo.createNewUser("Dave", "h", false, null, null, false, null, new String[] { "Team" });
				// Erin is in Team and Default, Dave only in Team; with Alice in Default, members
				// prints "[Dave, Erin] [Alice, Erin]".
				BasicUserInfo.createNewUser("Erin", "h", false, null, null, false, null, new String[] { "Team", "Default" });
				// Team exists but Nope does not: the creation fails with NotFoundException and
				// getUser then prints null, so no partial user is left.
				print("unknownGroup", failure(() -> BasicUserInfo.createNewUser("Frank", "h", false, null, null, false, null,
						new String[] { "Team", "Nope" })) + " " + auth.getUser("Frank"));
				print("enabledGroups", names(GroupInfo.getAllGroups(false)));
				print("old", GroupInfo.getGroup("Old", false).isDisabled() + " " + GroupInfo.getGroup("Old", true).isDisabled());
			}
			case "reopen" -> {
				print("signin", auth.validateUser(new SessionUserIdentifier("alice"), null, "s3cret!").result);
				print("details", auth.getUser("alice").getBasicUserInfo().getDetails());
			}
			default -> throw new IllegalArgumentException(args[2]);
		}
		// This runs for both steps, so "reopen" also shows that memberships survived the restart.
		print("members", members("Team") + " " + members("Default"));
		DBUtilities.getConnectionPool(null).dispose();
		// A refused connection to the port prints stopped=true, which shows that disposing of the
		// pool ended the Derby network server.
		try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(args[1]))) {
			print("stopped", false);
		}
		catch (java.io.IOException refused) {
			print("stopped", true);
		}
		// System.exit ends the JVM even if server or pool threads are still alive, so run's
		// waitFor returns; run also asserts the exit code 0.
		System.exit(0);
	}

	private static String failure(Callable<?> step) {
		try {
			step.call();
			return "none";
		}
		catch (Exception e) {
			return e instanceof java.sql.SQLException ? "SQLException" : e.getClass().getSimpleName();
		}
	}

	private static List<String> names(GroupInfo[] groups) {
		return Arrays.stream(groups).map(GroupInfo::getName).toList();
	}

	/**
	 * The group's id comes from GroupInfo.getGroup, and names are sorted by user_name so the
	 * printed list is stable.
	 */
	private static List<String> members(String group) throws Exception {
		List<String> names = new ArrayList<>();
		try (Connection conn = DBUtilities.getPooledConnection(); PreparedStatement st = conn.prepareStatement(
				"SELECT u.user_name FROM IZS.USERS u JOIN IZS.USER_GROUPS ug ON u.uid=ug.uid WHERE ug.gid=? ORDER BY u.user_name")) {
			st.setLong(1, GroupInfo.getGroup(conn, group).id);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next())
					names.add(rs.getString(1));
			}
		}
		return names;
	}

	/**
	 * Stderr is merged into the same file, so the "@" prefix is what separates these lines from
	 * log output.
	 */
	private static void print(String key, Object value) {
		System.out.println("@" + key + "=" + value);
	}

	private Map<String, String> run(String step) throws Exception {
		int port;
		// Binding port 0 lets the system choose a free port, which is freed again before the child
		// binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Files.createDirectories(dir.resolve("db")); // -dbdir must exist
		List<String> command = List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), ServerDatabaseTest.class.getName(), dir.resolve("db").toString(), Integer.toString(port), step);
		File out = dir.resolve(step + ".txt").toFile();
		// The working directory is the temp dir, and stdout plus stderr go to "<step>.txt"; that
		// text becomes the message of any failed assertion.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out).start();
		// If the step runs longer than 180 s, the child is killed (with up to 10 s for it to end)
		// and the test fails with its output so far.
		if (!process.waitFor(180, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			fail("The database step " + step + " did not end within 180 s:\n" + Files.readString(out.toPath()));
		}
		String output = Files.readString(out.toPath());
		assertEquals(0, process.exitValue(), output);
		Map<String, String> values = new LinkedHashMap<>();
		// Each line is split at its first '=': "@details={nin.phone=+33 1}" gives key "details"
		// and value "{nin.phone=+33 1}". strip removes a trailing '\r', and a repeated key keeps
		// its last value.
		for (String line : output.split("\n"))
			if (line.startsWith("@"))
				values.put(line.substring(1, line.indexOf('=')), line.substring(line.indexOf('=') + 1).strip());
		values.put("output", output);
		return values;
	}

	@Test
	void derbyStartsCreatesTheTablesAndKeepsUsersAndGroups() throws Exception {
		Map<String, String> v = run("create");
		String out = v.get("output");
		assertEquals("1 flavor 0", v.get("ready"), out);
		assertEquals(Arrays.asList(TABLES).toString(), v.get("tables"), out);
		assertEquals("[Administrators, Default]", v.get("groups"), out);
		assertEquals("SUCCESS WRONG_PASSWORD UNKNOWN_USER", v.get("signin"), "names match without case, passwords with: " + out);
		assertEquals("true", v.get("sameUser"), out);
		assertEquals("USER_DISABLED", v.get("disabled"), out);
		assertEquals("SQLException", v.get("duplicate"), out);
		assertEquals("-1 1 0", v.get("verified"), out);
		assertEquals("NotFoundException null", v.get("unknownGroup"), "no user is left of a refused creation: " + out);
		assertEquals("[Administrators, Default, Team]", v.get("enabledGroups"), out);
		assertEquals("true true", v.get("old"), out);
		assertEquals("[Dave, Erin] [Alice, Erin]", v.get("members"), out);
		assertEquals("true", v.get("stopped"), "disposing of the pool stops the Derby network server: " + out);
		// Derby writes service.properties into each database directory, so this file shows that
		// the database iiziServer lives under the given directory.
		assertFalse(Files.readString(dir.resolve("db/iiziServer/service.properties")).isEmpty());
		assertEquals("true", v.get("hashed"), "the password is stored as a PBKDF2 hash: " + out);
	}

	@Test
	void aSecondStartReopensTheDatabaseWithItsUsers() throws Exception {
		run("create");
		// The second child starts on the directory the first one left behind, so every value
		// checked here must have been stored on disk.
		Map<String, String> v = run("reopen");
		String out = v.get("output");
		assertEquals("SUCCESS", v.get("signin"), out);
		assertEquals("{nin.phone=+33 1}", v.get("details"), out);
		assertEquals("[Dave, Erin] [Alice, Erin]", v.get("members"), out);
		assertEquals("true", v.get("stopped"), out);
	}
}
