package com.galvedor.server.loadbalancer.db;

import com.galvedor.server.db.DBUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * The load balancer's tables in the server database (schema LB).
 */
public final class DBLoadBalancer {

	private static final String SQL_RESOURCE = "createTables.sql";

	private DBLoadBalancer() {
	}

	/**
	 * Creates the load balancer tables (from the resource "createTables.sql" beside this class) unless they exist.
	 *
	 * @return true if the tables were created now, false if they existed.
	 */
	public static synchronized boolean createTables() throws SQLException {
		// Synchronized, so two callers in this process do not both create the tables. Only the
		// presence of LB.NODES is checked.
		try (Connection conn = DBUtilities.getPooledConnection()) {
			if (DBUtilities.areTablesCreated(conn, "LB", "NODES"))
				return false;
			// The relative resource name is looked up in the package of this class. A missing
			// resource is reported as an SQLException.
			try (InputStream in = DBLoadBalancer.class.getResourceAsStream(SQL_RESOURCE)) {
				if (in == null)
					throw new SQLException("Failed opening resource \"" + SQL_RESOURCE + "\" of " + DBLoadBalancer.class.getName());
				DBUtilities.createTables(conn, in);
			}
			catch (IOException e) {
				throw new SQLException("Failed reading resource \"" + SQL_RESOURCE + '"', e);
			}
			return true;
		}
	}
}
