/*
 * Sorts each contact row into the pending or confirmed contacts table of the application model.
 * Each stored row holds the other party's uid, whether the current user received the request, and
 * an empty string.
 */
package com.landelix.networkin.db;

import com.landelix.networkin.NetworkInApp;
import com.galvedor.Value;
import com.galvedor.db.api.IResultSetRowProcessor;
import com.galvedor.db.api.RowInfo;
import com.galvedor.db.prop.ResultSetProps;
import com.galvedor.prop.vs.VSTable;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An invitations result set row processor.
 *
 */
public class ContactsResultSetRowProcessor implements IResultSetRowProcessor{

	private final VSTable pendingContacts;
	private final VSTable confirmedContacts;
	private final long uid;
	ContactsResultSetRowProcessor(NetworkInApp app) {
		pendingContacts = app.model.connections.pending;
		confirmedContacts = app.model.connections.confirmed;
		uid = app.model.uid;
	}

	@Override
	public boolean doContinueRowProcessing(ResultSetProps rsProps, int rowIndex, ResultSet rs) throws SQLException {
		return true;
	}

	@Override
	public void processRow(RowInfo info) throws SQLException {}

	@Override
	public boolean processRow(ResultSetProps rsProps, int rowIndex, ResultSet rs) throws SQLException {

		final long requestingUid = rs.getLong("REQUESTINGUID");
		final long requestedUid = rs.getLong("REQUESTEDUID");
		final Integer status = rs.getInt("STATUS");
		// A STATUS of 0 means pending. JDBC getInt also returns 0 for SQL NULL, so such rows land
		// in the pending table as well.
		final VSTable tableToUpdate = status == 0 ? pendingContacts : confirmedContacts; 
		final boolean isReceived = requestedUid == uid;
		// The contact is always the other side. If uid 7 is requested in a 3 to 7 row, the stored
		// contact is 3 with received set to true.
		final long contactUid = isReceived ? requestingUid : requestedUid;
		final Value[] values = new Value[] {new Value(contactUid), new Value(isReceived), new Value("")};
		tableToUpdate.addRow(values);
		return true;
	}
}
