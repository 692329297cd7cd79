package com.galvedor.db.api;

import com.galvedor.db.prop.ResultSetProps;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Optional interface for the class of the result set of a database transaction.
 */
public interface IResultSetProcessor {

    /**
     * Called when the query has been executed, before any row is read.
     * @param props the result set properties
     * @param resultSet the result set
     * @return the processor of the rows, or null to process none
     * @throws SQLException if processing the result set fails
     */
    public IResultSetRowProcessor onResultSetCreated(ResultSetProps props, ResultSet resultSet) throws SQLException;
}
