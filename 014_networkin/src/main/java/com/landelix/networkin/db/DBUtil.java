package com.landelix.networkin.db;

import com.galvedor.ILog;
import com.galvedor.server.db.DBUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Database utilities.
 *
 */
public class DBUtil {

	/**
	 * Creates the database tables if they don't exist.
	 */
	public static void createTablesIfNeeded() {
		try (Connection connection = DBUtilities.getPooledConnection()) {
			// Only INVITATIONS in schema NIN is checked; if it exists, the whole script is taken
			// as already run.
			if (!DBUtilities.areTablesCreated(connection, "NIN", "INVITATIONS")) {
				ILog.INFO(DBUtil.class, "Creating NIN missing tables.");
				createTables(connection);
				// Committed explicitly so the created tables persist even when the connection does
				// not auto-commit.
				connection.commit();
			}
		} catch (SQLException e) {
			// Failures are only logged and not rethrown, so callers go on without the tables.
			ILog.SEVERE(DBUtil.class, "Failed to create NIN tables", e);
		}
	}

	/**
	 * Creates NIN tables according to script resource createTables.sql.
	 * @param conn
	 * @throws SQLException 
	 */
	public static void createTables(Connection conn) throws SQLException {
		// The resource is resolved relative to this class's package, and getResourceAsStream
		// returns null when it is absent.
		try (final InputStream in = DBUtil.class.getResourceAsStream("createTables.sql")) {
			DBUtilities.createTables(conn, in);
		} catch (IOException e) {
			// A read failure is reported as SQLException so callers handle a single exception
			// type.
			throw new SQLException("Failed reading 'createTables.sql'");
		}
	}

	/**
	 * Add a row into HISTORY table
	 * @param conn
	 * @param userName
	 * @param text
	 * @throws SQLException
	 */
	public static void addHistoryEntry(Connection conn, String userName, String text) throws SQLException {
		// entryTime comes from the database clock at insert time, not from the caller.
		try (final PreparedStatement ps = conn.prepareStatement("INSERT INTO NIN.HISTORY (user_name,entryTime,text) VALUES (?,CURRENT_TIMESTAMP,?)")) {
			ps.setString(1, userName);
			ps.setString(2, text);
			ps.executeUpdate();
		}
	}
}
