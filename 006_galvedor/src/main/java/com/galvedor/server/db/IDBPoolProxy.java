package com.galvedor.server.db;

import com.galvedor.jdbc.IDBConnectionPool;

/**
 * Receiver of the server's database connection pool (see {@link DBUtilities#registerPoolProxy(IDBPoolProxy)})
 */
@FunctionalInterface
public interface IDBPoolProxy {

   /**
    * Receive the connection pool
    *
    * @param pool Database connection pool
    */
   void assignConnectionPool(IDBConnectionPool pool);

}
