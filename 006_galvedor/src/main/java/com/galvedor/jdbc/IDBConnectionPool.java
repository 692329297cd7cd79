package com.galvedor.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Pool of JDBC connections to one database. Closing a connection taken from the pool returns it to the pool.
 */
public interface IDBConnectionPool {

   /**
    * Get the pool name
    *
    * @return String&nbsp;Pool&nbsp;name
    */
   String getName();

   /**
    * Get the JDBC flavor of the database (see {@link JDBCHelper#FLAVOR_DERBY}, {@link JDBCHelper#FLAVOR_MYSQL}, {@link JDBCHelper#FLAVOR_OTHER})
    *
    * @return int&nbsp;JDBC&nbsp;flavor
    */
   int getFlavor();

   /**
    * Get a connection from the pool, waiting for one to be free if all are in use
    *
    * @return Connection
    * @throws SQLException No connection could be opened or none was free in time
    */
   Connection getConnection() throws SQLException;

   /**
    * Dispose of the pool: close the free connections (connections in use are closed when they are returned)
    *
    * @throws SQLException Failed closing the connections
    */
   void dispose() throws SQLException;

}
