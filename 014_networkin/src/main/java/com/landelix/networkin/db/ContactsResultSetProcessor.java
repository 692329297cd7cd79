/*
 * Gives the database layer a contacts row processor for each result set. The row processor is
 * built around the NetworkIn application instance that the result set's virtual space holds.
 */
package com.landelix.networkin.db;

import com.landelix.networkin.NetworkInApp;
import com.galvedor.db.api.IResultSetProcessor;
import com.galvedor.db.api.IResultSetRowProcessor;
import com.galvedor.db.prop.ResultSetProps;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The invitations result set processor.
 *
 */
public class ContactsResultSetProcessor implements IResultSetProcessor{

	@Override
	public IResultSetRowProcessor onResultSetCreated(ResultSetProps rsProps, ResultSet rs) throws SQLException {
		// The application instance comes from the virtualized runtime, so each row writes into
		// that session's model.
		return new ContactsResultSetRowProcessor(rsProps.getVirtualSpace()
				.getVirtualized().getRuntimeClassInstance(NetworkInApp.class));
	}
}
