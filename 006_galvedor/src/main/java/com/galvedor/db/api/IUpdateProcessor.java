package com.galvedor.db.api;

import com.galvedor.db.prop.ResultProps;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Optional interface for the class of the result of a database transaction
 * that updates (insert, update, delete, ...).
 */
public interface IUpdateProcessor {

    /**
     * Called when the statement has been executed, before the count is set to
     * the result VSField (if any).
     * @param props the result properties
     * @param statement the executed statement
     * @param count the update count
     * @throws SQLException if processing the result fails
     */
    public void onResult(ResultProps props, PreparedStatement statement, long count) throws SQLException;
}
