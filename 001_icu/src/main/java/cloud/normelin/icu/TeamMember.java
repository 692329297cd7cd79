/*
 * Finds or creates one server user and attaches team data to it, using plain JDBC statements on
 * the caller's connection. create looks the user up by lowercased name and inserts a new enabled
 * user only when none is found. It then rewrites three detail rows, adds the missing group
 * memberships, and wraps uid, name and email in the result.
 */
package cloud.normelin.icu;

import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.user.UserAuthentication;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

/**
 * A member of the expedition team: a user "icu-..." of the server database with a display name and an English and
 * French description (user details "icu.name", "icu.description.en" and "icu.description.fr").
 */
class TeamMember {

	final String name;
	final String description_EN;
	final String description_FR;
	final BasicUserInfo user;

	private TeamMember(String name, String description_EN, String description_FR, BasicUserInfo user) {
		this.name = name;
		this.description_EN = description_EN;
		this.description_FR = description_FR;
		this.user = user;
	}

	/**
	 * Gets the team member, creating its user if it does not exist: the user gets a random password (an administrator
	 * sets the real one), its details and the groups it is not yet a member of. Nothing is committed here.
	 */
	static TeamMember create(Connection conn, UserAuthentication userAuth, String name, String user, String descr_EN, String descr_FR,
			String email, GroupInfo[] groups) throws SQLException, NotFoundException {
		// -1 marks that no row was found; the test below takes any negative uid as missing.
		long uid = -1;
		try (PreparedStatement st = conn.prepareStatement("SELECT uid, email FROM IZS.USERS WHERE LOWER(user_name)=?")) {
			// Both sides are lowercased so the name matches regardless of case; Locale.ROOT keeps
			// this independent of the default locale.
			st.setString(1, user.toLowerCase(Locale.ROOT));
			try (ResultSet rs = st.executeQuery()) {
				if (rs.next()) {
					uid = rs.getLong(1);
					// For an existing user the stored email replaces the email argument, so the
					// returned info matches the database.
					email = rs.getString(2);
				}
			}
		}
		if (uid < 0) {
			// 18 random bytes give a 24-character Base64 string with no padding; only its hash is
			// stored and the plain text is dropped.
			byte[] password = new byte[18];
			Utilities.getSecureRandom().nextBytes(password);
			try (PreparedStatement st = conn.prepareStatement("INSERT INTO IZS.USERS (user_name, password, disabled, email) VALUES (?,?,?,?)",
					Statement.RETURN_GENERATED_KEYS)) {
				st.setString(1, user);
				st.setString(2, userAuth.createNewPasswordHash(user, Utilities.encodeBase64(password)));
				st.setBoolean(3, false);
				st.setString(4, email);
				st.executeUpdate();
				try (ResultSet rs = st.getGeneratedKeys()) {
					if (!rs.next())
						throw new SQLException("No user ID generated for user \"" + user + "\"");
					uid = rs.getLong(1);
				}
			}
		}

		// Details are rewritten for existing users too, so a second run replaces them with the
		// current arguments.
		setDetail(conn, uid, "icu.name", name);
		setDetail(conn, uid, "icu.description.en", descr_EN);
		setDetail(conn, uid, "icu.description.fr", descr_FR);

		for (GroupInfo group : groups) {
			long gid;
			// The gid is read by group name; a missing row aborts with NotFoundException after
			// earlier statements have already run.
			try (PreparedStatement st = conn.prepareStatement("SELECT gid FROM IZS.GROUPS WHERE name=?")) {
				st.setString(1, group.getName());
				try (ResultSet rs = st.executeQuery()) {
					if (!rs.next())
						throw new NotFoundException("Group \"" + group.getName() + "\" not found");
					gid = rs.getLong(1);
				}
			}
			boolean member;
			try (PreparedStatement st = conn.prepareStatement("SELECT 1 FROM IZS.USER_GROUPS WHERE uid=? AND gid=?")) {
				st.setLong(1, uid);
				st.setLong(2, gid);
				try (ResultSet rs = st.executeQuery()) {
					// Checking first keeps a repeated run, or the same group listed twice, from
					// inserting a second membership row.
					member = rs.next();
				}
			}
			if (!member) {
				try (PreparedStatement st = conn.prepareStatement("INSERT INTO IZS.USER_GROUPS (uid, gid) VALUES (?,?)")) {
					st.setLong(1, uid);
					st.setLong(2, gid);
					st.executeUpdate();
				}
			}
		}
		return new TeamMember(name, descr_EN, descr_FR, new BasicUserInfo(uid, user, email));
	}

	private static void setDetail(Connection conn, long uid, String detail, String value) throws SQLException {
		// Deleting before inserting leaves exactly one row per uid and detail name, however many
		// there were.
		try (PreparedStatement st = conn.prepareStatement("DELETE FROM IZS.USER_DETAILS WHERE uid=? AND detail_name=?")) {
			st.setLong(1, uid);
			st.setString(2, detail);
			st.executeUpdate();
		}
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO IZS.USER_DETAILS (uid, detail_name, detail_value) VALUES (?,?,?)")) {
			st.setLong(1, uid);
			st.setString(2, detail);
			st.setString(3, value);
			st.executeUpdate();
		}
	}
}
