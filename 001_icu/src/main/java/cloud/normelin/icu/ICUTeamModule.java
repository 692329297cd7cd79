package cloud.normelin.icu;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.IServer;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.modules.IServerModule;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Server module of the ICU expedition team (command line option <code>-module cloud.normelin.icu.ICUTeamModule</code>): when
 * the server is ready, it creates the team members' users in the server database, in the groups {@value #ADMIN_GROUP} and
 * {@value #TEAM_GROUP} (created when missing).
 */
public class ICUTeamModule implements IServerModule<Object> {

	/**
	 * Both groups are looked up by name and created if missing, so the module can run again on a
	 * database where they already exist.
	 */
	static final String ADMIN_GROUP = "icu-admin";
	static final String TEAM_GROUP = "icu-team";

	@Override
	public String getModuleName() {
		return "ICU";
	}

	@Override
	public String getModuleDescripion() {
		return "ICU expedition team members";
	}

	@Override
	public IEndPointConstructor<Object> initialize(IServer server) {
		// No endpoint constructor: the module only prepares users and groups.
		return null;
	}

	@Override
	public void onServerReady(IServer server) {
		try (Connection conn = DBUtilities.getPooledConnection()) {
			// Both groups are fetched or created before any member, since every member is added to
			// them.
			TeamMembers members = TeamMembers.initialize(conn, getGroup(conn, ADMIN_GROUP, "ICU expedition leadership"),
					getGroup(conn, TEAM_GROUP, "ICU expedition team"));
			// The commit is reached only after the groups and all members have been written.
			conn.commit();
			ILog.INFO(getClass(), members.all.size() + " ICU team members are ready");
		} catch (SQLException | NotFoundException e) {
			ILog.SEVERE(getClass(), "Failed creating the ICU team members", e);
		}
	}

	/**
	 * Returns the existing group, or creates it with the given description when the lookup throws
	 * NotFoundException.
	 */
	private static GroupInfo getGroup(Connection conn, String name, String description) throws SQLException {
		try {
			return GroupInfo.getGroup(conn, name);
		} catch (NotFoundException e) {
			return GroupInfo.createGroup(conn, name, description, false, false);
		}
	}

	@Override
	public void dispose() {
	}
}
