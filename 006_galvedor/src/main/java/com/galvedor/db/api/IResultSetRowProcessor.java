package com.galvedor.db.api;

import com.galvedor.db.prop.ResultSetProps;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Processor of the rows of a database transaction result set, returned by an
 * {@link IResultSetProcessor}.
 */
public interface IResultSetRowProcessor {

    /**
     * Called for each row before it is processed.
     * @param props the result set properties
     * @param rowIndex the zero-based index of the row
     * @param resultSet the result set positioned on the row
     * @return true to process the row, false to stop reading rows
     * @throws SQLException if reading the row fails
     */
    public boolean doContinueRowProcessing(ResultSetProps props, int rowIndex, ResultSet resultSet) throws SQLException;

    /**
     * Processes a row when the result set is not mapped to a VSTable.
     * @param props the result set properties
     * @param rowIndex the zero-based index of the row
     * @param resultSet the result set positioned on the row
     * @return true to go on with the next row, false to stop
     * @throws SQLException if reading the row fails
     */
    public boolean processRow(ResultSetProps props, int rowIndex, ResultSet resultSet) throws SQLException;

    /**
     * Processes a row of a result set mapped to a VSTable, before its values
     * are put into the table. The values of the info may be replaced.
     * @param info the row
     * @throws SQLException if reading the row fails
     */
    public void processRow(RowInfo info) throws SQLException;
}
