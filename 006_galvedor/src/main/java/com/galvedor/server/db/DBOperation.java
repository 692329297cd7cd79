package com.galvedor.server.db;

import com.galvedor.NotFoundException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * SQL operation on a database connection (see {@link DBFunctions#execute(DBOperation)})
 *
 * @param <RESULT> Return data type
 */
@FunctionalInterface
public interface DBOperation<RESULT> {

   /**
    * Run the operation
    *
    * @param conn Database connection
    * @return Result of the operation
    * @throws SQLException A database access error occurred
    * @throws NotFoundException The object that is operated on is not found
    */
   RESULT run(Connection conn) throws SQLException, NotFoundException;

}
