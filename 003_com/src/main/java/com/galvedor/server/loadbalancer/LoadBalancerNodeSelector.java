package com.galvedor.server.loadbalancer;

import com.galvedor.server.db.DBUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Selects the iiziServer node of a session among the enabled nodes of table LB.NODES: a known session (table LB.SESSIONS)
 * keeps its node while that node is enabled, a new session goes to the node with the fewest sessions for its weight. A
 * session is forgotten once it has not been selected for {@link #SESSION_LIFETIME}.
 */
public class LoadBalancerNodeSelector {

	/**
	 * Milliseconds after the last selection of a session when its node no longer counts it: 12 hours.
	 */
	private static final long SESSION_LIFETIME = 12 * 3600_000L;

	/**
	 * A node and the session that was given to it.
	 */
	record Node(long id, String host, int port, boolean secure, String sessionKey) {
	}

	/**
	 * An enabled node of LB.NODES with the count of its live sessions, as read for one selection.
	 */
	private record Candidate(long id, String host, int port, boolean secure, int weight, int sessions) {
	}

	/**
	 * Selects the node of a session.
	 *
	 * @param sessionKey the key of the session given by a previous selection, or null for a new session
	 * @return the node with the key of the session (a new key when the given one is unknown), or null when no node is enabled
	 */
	synchronized Node select(String sessionKey) throws SQLException {
		// The method is synchronized, so selections in this process do not interleave their counts
		// and inserts. One time value serves the expiry, the refresh and the new row.
		long now = System.currentTimeMillis();
		try (Connection conn = DBUtilities.getPooledConnection()) {
			try {
				Node node = selectNode(conn, sessionKey, now);
				// Commit or rollback happens only when the pool hands out connections without
				// auto-commit.
				if (!conn.getAutoCommit())
					conn.commit();
				return node;
			}
			catch (SQLException e) {
				if (!conn.getAutoCommit())
					conn.rollback();
				throw e;
			}
		}
	}

	/**
	 * @return true when a node is enabled to take sessions, that is when {@link #select} would select one
	 */
	boolean isNodeEnabled() throws SQLException {
		try (Connection conn = DBUtilities.getPooledConnection();
				PreparedStatement st = conn.prepareStatement("SELECT nid FROM LB.NODES WHERE enabled=? AND weight>0")) {
			st.setBoolean(1, true);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next();
			}
		}
	}

	private static Node selectNode(Connection conn, String sessionKey, long now) throws SQLException {
		// Expired sessions are deleted first, so the counts and the key lookup below see only live
		// sessions. "created" holds the time of the last selection because it is refreshed below.
		try (PreparedStatement st = conn.prepareStatement("DELETE FROM LB.SESSIONS WHERE created<?")) {
			st.setLong(1, now - SESSION_LIFETIME);
			st.executeUpdate();
		}

		ArrayList<Candidate> candidates = new ArrayList<>();
		// Only enabled nodes are read, ordered by nid. On equal load the lowest nid wins, because
		// a tie does not replace the best.
		try (PreparedStatement st = conn.prepareStatement("SELECT n.nid, n.host, n.port, n.secure, n.weight, "
				+ "(SELECT COUNT(*) FROM LB.SESSIONS s WHERE s.nid=n.nid) FROM LB.NODES n WHERE n.enabled=? ORDER BY n.nid")) {
			st.setBoolean(1, true);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next())
					candidates.add(new Candidate(rs.getLong(1), rs.getString(2), rs.getInt(3), rs.getBoolean(4), rs.getInt(5), rs.getInt(6)));
			}
		}

		if (sessionKey != null) {
			long nid = -1;
			try (PreparedStatement st = conn.prepareStatement("SELECT nid FROM LB.SESSIONS WHERE session_id=?")) {
				st.setString(1, sessionKey);
				try (ResultSet rs = st.executeQuery()) {
					if (rs.next())
						nid = rs.getLong(1);
				}
			}
			// A known session keeps its node while that node is enabled, even at weight 0. Its
			// time is refreshed so it does not expire.
			for (Candidate c : candidates) {
				if (c.id() == nid) {
					try (PreparedStatement st = conn.prepareStatement("UPDATE LB.SESSIONS SET created=? WHERE session_id=?")) {
						st.setLong(1, now);
						st.setString(2, sessionKey);
						st.executeUpdate();
					}
					return new Node(c.id(), c.host(), c.port(), c.secure(), sessionKey);
				}
			}
			// A known key keeps its value on the new node. An unknown or expired key is replaced
			// by a new one.
			if (nid >= 0) {
				// its node is disabled or gone: the session moves
				try (PreparedStatement st = conn.prepareStatement("DELETE FROM LB.SESSIONS WHERE session_id=?")) {
					st.setString(1, sessionKey);
					st.executeUpdate();
				}
			}
			else
				sessionKey = null;
		}

		Candidate best = null;
		for (Candidate c : candidates) {
			// Sessions per weight are compared crosswise in long, with no division and no int
			// overflow. Weight 0 takes no new session. Example: 3 sessions at weight 2 (1.5) beat
			// 2 at weight 1 (2), since 2*2=4 is not below 3*1=3.
			if (c.weight() > 0 && (best == null || (long) c.sessions() * best.weight() < (long) best.sessions() * c.weight()))
				best = c;
		}
		if (best == null)
			return null;

		if (sessionKey == null)
			sessionKey = UUID.randomUUID().toString();
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO LB.SESSIONS (session_id, nid, created) VALUES (?,?,?)")) {
			st.setString(1, sessionKey);
			st.setLong(2, best.id());
			st.setLong(3, now);
			st.executeUpdate();
		}
		// The session_count of every enabled node is rewritten, and the chosen node's count
		// includes the new session.
		try (PreparedStatement st = conn.prepareStatement("UPDATE LB.NODES SET session_count=?, updated=? WHERE nid=?")) {
			for (Candidate c : candidates) {
				st.setInt(1, c == best ? c.sessions() + 1 : c.sessions());
				st.setLong(2, now);
				st.setLong(3, c.id());
				st.executeUpdate();
			}
		}
		return new Node(best.id(), best.host(), best.port(), best.secure(), sessionKey);
	}
}
