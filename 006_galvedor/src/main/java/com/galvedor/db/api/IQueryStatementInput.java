package com.galvedor.db.api;

import com.galvedor.db.prop.InputProps;
import com.galvedor.sql.NamedParameterStatement;

import java.sql.SQLException;

/**
 * Optional interface for the class of the input of a database transaction. It
 * is called after the input variables are bound, so it can set further or
 * other parameter values of the statement.
 */
public interface IQueryStatementInput {

    /**
     * Called before the statement is executed.
     * @param statement the statement with its input variables bound
     * @param inputProps the input properties of the transaction
     * @throws SQLException if setting a parameter fails
     */
    public void onInputRequested(NamedParameterStatement statement, InputProps inputProps) throws SQLException;
}
