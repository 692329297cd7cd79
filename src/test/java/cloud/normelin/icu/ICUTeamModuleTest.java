package cloud.normelin.icu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.modules.IServerModule;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ICU team (job 65) as the production server starts it with <code>-module cloud.normelin.icu.ICUTeamModule</code>: the
 * module is made from its class name, initialized, and told that the server is ready, with the server's Derby database
 * (each start in a JVM of its own, main below). The users are read back from IZS.
 */
class ICUTeamModuleTest {

	@TempDir
	Path dir;

	/** Child JVM: args = database directory, Derby port. Prints the users of each group and the team lists. */
	public static void main(String[] args) throws Throwable {
		// The database is set up, and one pooled connection opened and closed, before the module
		// runs, as the server's start does.
		DBUtilities.setDirectory(args[0]);
		DBUtilities.setServerHost("127.0.0.1");
		DBUtilities.setServerPort(Integer.parseInt(args[1]));
		DBUtilities.getPooledConnection().close();
		// Made from its class name through the no-argument constructor, as the -module option
		// does.
		IServerModule<?> module = (IServerModule<?>) Class.forName(ICUTeamModule.class.getName()).getDeclaredConstructor().newInstance();
		module.initialize(null);
		module.onServerReady(null);
		try (Connection conn = DBUtilities.getPooledConnection()) {
			for (String group : new String[] { "Administrators", ICUTeamModule.ADMIN_GROUP, ICUTeamModule.TEAM_GROUP }) {
				// Counts only users named "icu-%", so users that Derby or the server create
				// themselves are not counted.
				try (ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM IZS.USERS u, IZS.USER_GROUPS ug, IZS.GROUPS g "
						+ "WHERE u.uid=ug.uid AND ug.gid=g.gid AND u.user_name LIKE 'icu-%' AND g.name='" + group + "'")) {
					rs.next();
					System.out.println("@" + group + "=" + rs.getInt(1));
				}
			}
			try (ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM IZS.USERS WHERE user_name LIKE 'icu-%'")) {
				rs.next();
				System.out.println("@users=" + rs.getInt(1));
			}
		}
		TeamMembers team = TeamMembers.getInstance();
		System.out.println("@island=" + team.island.containsKey("icu-kariner") + " onboard=" + team.onboard.size() + " leadership="
				+ team.leadership.containsKey("icu-inesm"));
		// Disposing the pool lets the child JVM exit, so that the parent's waitFor ends.
		DBUtilities.getConnectionPool(null).dispose();
	}

	private String start(int port) throws Exception {
		List<String> command = List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), ICUTeamModuleTest.class.getName(), dir.resolve("db").toString(), Integer.toString(port));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// The output is read to its end before waiting, so the child never blocks on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(180, TimeUnit.SECONDS), output);
		assertEquals(0, process.exitValue(), output);
		return output;
	}

	@Test
	void theModuleCreatesTheTeamOnceInItsGroups() throws Exception {
		Files.createDirectories(dir.resolve("db"));
		// Both runs use this port and the same database directory, so the second run starts on the
		// data of the first.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		for (int run = 0; run < 2; run++) { // a second start finds the users and adds nothing
			String output = start(port);
			// The same counts after the second run show that no user or membership was added
			// twice.
			assertTrue(output.contains("@Administrators=6\n@icu-admin=10\n@icu-team=31\n@users=31\n"), output);
			assertTrue(output.contains("@island=true onboard=13 leadership=true"), output);
		}
	}
}
