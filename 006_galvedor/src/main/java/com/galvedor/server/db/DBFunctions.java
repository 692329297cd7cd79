package com.galvedor.server.db;

import com.galvedor.NotFoundException;
import com.galvedor.jdbc.IDBConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Method to execute generic SQL operation (methods where functionality uses multiple tables) using one database connection
 */
public class DBFunctions {

   /**
    * Created lazily by getInstance. It stays null if the constructor throws, so a later call tries
    * again.
    */
   private static DBFunctions instance;

   //----------------------------------------------------------------------------------------------+
   //                                 Instantiation / Instance                                     |
   //----------------------------------------------------------------------------------------------+

   /**
    * Returns the singleton instance
    *
    * @return com.galvedor.server.db.DBFunctions object
    * @throws SQLException Could not instantiate the singleton class for database access
    */
   public static DBFunctions getInstance() throws SQLException {
      // The shared field is read once into a local on the fast path; the lock is taken only while
      // no instance has been stored.
      DBFunctions instance = DBFunctions.instance;
      if (instance == null) {
         synchronized (DBFunctions.class) {
            instance = DBFunctions.instance;
            if (instance == null) {
               // Assigned only after the constructor returns, so a failed pool registration leaves
               // the field null.
               DBFunctions.instance = instance = new DBFunctions();
            }
         }
      }
      return instance;
   }

   /**
    * Registers a pool proxy that receives the database connection pool
    *
    * @throws SQLException Could not instantiate the singleton class for database access
    */
   private DBFunctions() throws SQLException {
      // registerPoolProxy accepts only classes whose name starts with com.galvedor., which a
      // lambda declared in this class satisfies. The pool is handed over during this call, so
      // connectionPool is set before the constructor returns, and a pool creation failure
      // propagates out of getInstance.
      DBUtilities.registerPoolProxy(pool -> connectionPool = pool);
   }

   //----------------------------------------------------------------------------------------------+
   //                                     Internal Variables                                       |
   //----------------------------------------------------------------------------------------------+

   /**
    * Database connection pool object
    */
   private IDBConnectionPool connectionPool;

   //----------------------------------------------------------------------------------------------+
   //                                Methods for Executions                                        |
   //----------------------------------------------------------------------------------------------+

   /**
    * Execute the given {@code DBOperation} that operates on specified database connection and returns the result,
    * the auto-commit state of the connection will not be changed.
    *
    * @param connection Database connection
    * @param operation SQL operation
    * @param <RESULT> Return data type
    * @return Result of the operation
    * @throws SQLException A database access error occurred
    * @throws NotFoundException The object that is changing is not found
    */
   public <RESULT> RESULT execute(Connection connection, DBOperation<RESULT> operation) throws SQLException, NotFoundException {
      // The caller owns the connection: nothing here commits, rolls back or closes it.
      return operation.run(connection);
   }

   /**
    * Execute the given {@code DBOperationParam} that operates on specified database connection and parameter and returns the result,
    * the auto-commit state of the connection will not be changed.
    *
    * @param connection Database connection
    * @param parameter Parameter for the SQL executions
    * @param operation SQL operation
    * @param <RESULT> Return data type
    * @param <PARAM> Parameter data type
    * @return Result of the operation
    * @throws SQLException A database access error occurred
    * @throws NotFoundException The object that is changing is not found
    */
   public <RESULT, PARAM> RESULT execute(Connection connection, PARAM parameter, DBOperationParam<RESULT, PARAM> operation) throws SQLException, NotFoundException {
      return operation.run(connection, parameter);
   }

   /**
    * Execute the given {@code DBOperation} that operates on an internally created database connection and returns the result,
    * {@code commit} or {@code rollback} operation will be performed automatically based on success or failure respectively.
    *
    * @param operation SQL operation
    * @param <RESULT> Return data type
    * @return Result of the operation
    * @throws SQLException A database access error occurred
    * @throws NotFoundException The object that is changing is not found
    */
   public <RESULT> RESULT execute(DBOperation<RESULT> operation) throws SQLException, NotFoundException {
      // Each call takes its own connection from the pool, and the finally block closes it on every
      // path.
      Connection connection = connectionPool.getConnection();
      try {
         try {
            RESULT result = operation.run(connection);
            // With auto-commit on, each statement is already committed and JDBC rejects commit(),
            // so it is called only when auto-commit is off.
            if (!connection.getAutoCommit()) {
               connection.commit();
            }
            return result;
         }
         catch (Exception e) {
            try {
               // A rollback failure is swallowed so the original exception is the one rethrown.
               connection.rollback();
            }
            catch (SQLException ignore) {
            }
            throw e;
         }
      }
      finally {
         // An exception from close replaces the result or the exception produced above.
         connection.close();
      }
   }

   /**
    * Execute the given {@code DBOperationParam} that operates on an internally created database connection and returns the result,
    * {@code commit} or {@code rollback} operation will be performed automatically based on success or failure respectively.
    *
    * @param <RESULT> Return data type
    * @param <PARAM> Parameter data type
    * @param parameter Parameter for the SQL executions
    * @param operation SQL operation
    * @return Result of the operation
    * @throws SQLException A database access error occurred
    * @throws NotFoundException The object that is changing is not found
    */
   public <RESULT, PARAM> RESULT execute(PARAM parameter, DBOperationParam<RESULT, PARAM> operation) throws SQLException, NotFoundException {
      // Same transaction handling as execute(DBOperation), with the parameter passed through to
      // the operation.
      Connection connection = connectionPool.getConnection();
      try {
         try {
            RESULT result = operation.run(connection, parameter);
            if (!connection.getAutoCommit()) {
               connection.commit();
            }
            return result;
         }
         catch (Exception e) {
            try {
               connection.rollback();
            }
            catch (SQLException ignore) {
            }
            throw e;
         }
      }
      finally {
         connection.close();
      }
   }

}
