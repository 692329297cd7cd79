package com.galvedor.server.db;

import com.galvedor.NotFoundException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * SQL operation on a database connection with a parameter (see {@link DBFunctions#execute(Object, DBOperationParam)})
 *
 * @param <RESULT> Return data type
 * @param <PARAM> Parameter data type
 */
@FunctionalInterface
public interface DBOperationParam<RESULT, PARAM> {

   /**
    * Run the operation
    *
    * @param conn Database connection
    * @param parameter Parameter for the SQL executions
    * @return Result of the operation
    * @throws SQLException A database access error occurred
    * @throws NotFoundException The object that is operated on is not found
    */
   RESULT run(Connection conn, PARAM parameter) throws SQLException, NotFoundException;

}
