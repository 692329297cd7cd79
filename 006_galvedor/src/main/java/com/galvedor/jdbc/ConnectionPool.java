package com.galvedor.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Connection pool over a JDBC driver: at most {@code maxSize} connections are in use at a time, free connections
 * are kept open and handed out again (checked with {@link Connection#isValid(int)} after some idle time).
 * The connections handed out are proxies: closing one rolls back what was not committed, restores the
 * pool's auto-commit and isolation settings and returns the connection to the pool.
 */
final class ConnectionPool implements IDBConnectionPool {

   /**
    * Free connections idle for longer than this are checked before they are handed out again [ms]
    */
   private static final long CHECK_AFTER_IDLE = 10_000;

   /**
    * A free connection and when it was returned, used to decide whether it is checked before
    * reuse.
    */
   private record Free(Connection connection, long since) {
   }

   private final String name;
   private final int flavor;
   private final Driver driver;
   private final String url;
   private final Properties properties;
   private final long waitTimeout;
   private final int validTimeout;
   private final boolean autoCommit;
   private final int isolation;
   private final Runnable onDispose;
   /**
    * One permit per connection in use, fair so waiting threads are served in arrival order; free
    * connections hold no permit.
    */
   private final Semaphore permits;
   /**
    * Also the lock for disposed. Used as a stack: release adds and takeFree takes at the front, so
    * the most recently returned connection goes out first.
    */
   private final Deque<Free> free = new ArrayDeque<>();
   private boolean disposed;

   /**
    * Create a pool (no connection is opened until one is asked for)
    *
    * @param name Pool name
    * @param flavor JDBC flavor
    * @param driver JDBC driver
    * @param url JDBC URL
    * @param properties Connection properties (user, password, ...)
    * @param maxSize Maximum number of connections
    * @param waitTimeout Time to wait for a free connection [ms]
    * @param validTimeout Time allowed to check a free connection [ms]
    * @param autoCommit Auto-commit state of the connections
    * @param isolation Transaction isolation level of the connections
    * @param onDispose Run once when the pool is disposed of (or null)
    */
   ConnectionPool(String name, int flavor, Driver driver, String url, Properties properties, int maxSize, long waitTimeout,
                  int validTimeout, boolean autoCommit, int isolation, Runnable onDispose) {
      if (maxSize < 1) {
         throw new IllegalArgumentException("Pool size must be at least 1 for connection pool " + name);
      }
      this.name = name;
      this.flavor = flavor;
      this.driver = driver;
      this.url = url;
      this.properties = properties;
      this.waitTimeout = waitTimeout;
      // Milliseconds rounded up to whole seconds for isValid, at least 1 since isValid(0) means no
      // timeout: 1500 gives 2, 0 gives 1.
      this.validTimeout = Math.max(1, (validTimeout + 999) / 1000);
      this.autoCommit = autoCommit;
      this.isolation = isolation;
      this.onDispose = onDispose;
      this.permits = new Semaphore(maxSize, true);
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public int getFlavor() {
      return flavor;
   }

   @Override
   public Connection getConnection() throws SQLException {
      // Checked only before waiting; a pool disposed of during the wait still hands out a
      // connection, which is closed when it is returned.
      synchronized (free) {
         if (disposed) {
            throw new SQLException("Connection pool " + name + " is disposed of");
         }
      }
      try {
         // The permit is taken before any connection is opened, so no more than maxSize are ever
         // in use.
         if (!permits.tryAcquire(waitTimeout, TimeUnit.MILLISECONDS)) {
            throw new SQLTimeoutException("No free connection in pool " + name + " within " + waitTimeout + "ms");
         }
      }
      catch (InterruptedException ex) {
         // Restores the interrupt flag that the wait cleared.
         Thread.currentThread().interrupt();
         throw new SQLException("Interrupted while waiting for a connection of pool " + name, ex);
      }
      try {
         Connection conn = takeFree();
         if (conn == null) {
            conn = open();
         }
         // From here the lease owns the permit; closing the proxy gives both back.
         return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, new Lease(conn));
      }
      catch (SQLException | RuntimeException ex) {
         // The permit goes back when no connection could be handed out, or the pool would shrink
         // for good.
         permits.release();
         throw ex;
      }
   }

   @Override
   public void dispose() throws SQLException {
      List<Free> toClose;
      synchronized (free) {
         if (disposed) {
            return;
         }
         disposed = true;
         // Connections in use are not closed here; release closes each one when it is returned.
         toClose = new ArrayList<>(free);
         free.clear();
      }
      SQLException error = null;
      // Closing goes on after a failure; only the last error is thrown, and only after onDispose
      // has run.
      for (Free entry : toClose) {
         try {
            entry.connection.close();
         }
         catch (SQLException ex) {
            error = ex;
         }
      }
      if (onDispose != null) {
         onDispose.run();
      }
      if (error != null) {
         throw error;
      }
   }

   /**
    * Take a free connection that is still usable
    *
    * @return Connection or null if there is none
    */
   private Connection takeFree() {
      // Loops until a usable connection turns up or none is left; unusable ones are closed and
      // dropped.
      for (; ; ) {
         Free entry;
         synchronized (free) {
            // Taken under the lock, but checked outside it, so a slow isValid does not block other
            // threads.
            entry = free.pollFirst();
         }
         if (entry == null) {
            return null;
         }
         // Connections returned less than CHECK_AFTER_IDLE ago skip the check.
         if (System.currentTimeMillis() - entry.since < CHECK_AFTER_IDLE) {
            return entry.connection;
         }
         try {
            // A check that throws counts as an invalid connection.
            if (entry.connection.isValid(validTimeout)) {
               return entry.connection;
            }
         }
         catch (SQLException ignore) {
         }
         closeQuietly(entry.connection);
      }
   }

   /**
    * Open a new physical connection with the pool's settings
    *
    * @return Connection
    * @throws SQLException Failed connecting
    */
   private Connection open() throws SQLException {
      // Driver.connect returns null, not an exception, for a URL it does not accept.
      Connection conn = driver.connect(url, properties);
      if (conn == null) {
         throw new SQLException("JDBC driver " + driver.getClass().getName() + " does not accept the URL " + url);
      }
      try {
         conn.setAutoCommit(autoCommit);
         if (conn.getTransactionIsolation() != isolation) {
            conn.setTransactionIsolation(isolation);
         }
      }
      catch (SQLException ex) {
         // Closing the fresh connection keeps it from leaking when its settings fail.
         closeQuietly(conn);
         throw ex;
      }
      return conn;
   }

   /**
    * Return a physical connection to the pool: what is not committed is rolled back and the settings are restored
    *
    * @param conn Physical connection
    */
   private void release(Connection conn) {
      try {
         if (!conn.isClosed()) {
            // Rollback must come before auto-commit is restored, because switching auto-commit on
            // commits open work.
            if (!conn.getAutoCommit()) {
               conn.rollback();
            }
            if (conn.getAutoCommit() != autoCommit) {
               conn.setAutoCommit(autoCommit);
            }
            if (conn.getTransactionIsolation() != isolation) {
               conn.setTransactionIsolation(isolation);
            }
            // Read-only is always reset to false; the pool has no setting for it.
            if (conn.isReadOnly()) {
               conn.setReadOnly(false);
            }
            conn.clearWarnings();
            synchronized (free) {
               // A connection returned after disposal is closed instead of kept.
               if (!disposed) {
                  // The time is taken on return, so idle time counts from here.
                  free.addFirst(new Free(conn, System.currentTimeMillis()));
                  return;
               }
            }
         }
         closeQuietly(conn);
      }
      catch (SQLException ex) {
         closeQuietly(conn);
      }
      finally {
         // The permit is released in every case, even when the connection is closed or a reset
         // fails.
         permits.release();
      }
   }

   /**
    * Used where a close error would hide the real one or where nothing more can be done.
    */
   private static void closeQuietly(Connection conn) {
      try {
         conn.close();
      }
      catch (SQLException ignore) {
      }
   }

   /**
    * A connection handed out: every call goes to the physical connection until it is closed
    */
   private final class Lease implements InvocationHandler {

      private final Connection conn;
      private volatile boolean closed;

      Lease(Connection conn) {
         this.conn = conn;
      }

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
         switch (method.getName()) {
            case "close":
               // Only the first close releases; later ones do nothing, so the permit is never
               // released twice.
               synchronized (this) {
                  if (closed) {
                     return null;
                  }
                  closed = true;
               }
               release(conn);
               return null;
            case "isClosed":
               // Once closed, answers true without asking the physical connection; before that the
               // physical connection answers.
               if (closed) {
                  return true;
               }
               break;
            case "equals":
               // Identity of the proxy, so two leases of one physical connection are never equal.
               return proxy == args[0];
            case "hashCode":
               return System.identityHashCode(proxy);
            case "toString":
               return "Connection of pool " + name + (closed ? " (closed)" : "");
         }
         // Any other call after close fails, since the physical connection may now belong to
         // another lease.
         if (closed) {
            throw new SQLException("Connection is closed (returned to pool " + name + ")");
         }
         try {
            return method.invoke(conn, args);
         }
         catch (InvocationTargetException ex) {
            // Unwraps so callers get the driver's SQLException rather than the reflection wrapper.
            throw ex.getCause();
         }
      }
   }

}
