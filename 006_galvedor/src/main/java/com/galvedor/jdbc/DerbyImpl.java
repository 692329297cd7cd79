package com.galvedor.jdbc;

import com.galvedor.ILog;

import org.apache.derby.drda.NetworkServerControl;

import java.io.File;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Database on an Apache Derby network server. When automatic start is on and no Derby server answers on the
 * host and port, the network server is started in this JVM with the database directory as its home
 * (the database is then addressed by its path in that directory).
 */
public class DerbyImpl {

   /**
    * Time to wait for a started network server to answer [ms]
    */
   private static final long START_TIMEOUT = 15_000;

   private final File driver;
   private final File directory;
   private final boolean autoStart;
   private final String host;
   private final int port;
   private final String database;
   private final boolean autoCreate;
   private final String user;
   private final String password;
   /**
    * Network server started by this object (or null)
    */
   private NetworkServerControl server;

   /**
    * Derby network server database
    *
    * @param driver File of the Derby client driver (see {@link JDBCHelper#initialize})
    * @param directory Directory that holds the database
    * @param autoStart Start the network server if it is not running
    * @param host Host name of the network server
    * @param port Port number of the network server
    * @param database Database name
    * @param autoCreate Create the database if it does not exist
    * @param user User name
    * @param password Password
    */
   public DerbyImpl(File driver, File directory, boolean autoStart, String host, int port, String database, boolean autoCreate,
                    String user, String password) {
      this.driver = driver;
      // Made absolute so the database path in the URL and the server home stay the same whatever
      // the current directory is.
      this.directory = directory.getAbsoluteFile();
      this.autoStart = autoStart;
      this.host = host;
      this.port = port;
      this.database = database;
      this.autoCreate = autoCreate;
      this.user = user;
      this.password = password;
   }

   /**
    * JDBC URL of the database
    */
   String getURL() {
      String name = autoStart ? new File(directory, database).getPath().replace(File.separatorChar, '/') : database;
      return "jdbc:derby://" + host + ":" + port + "/" + name + (autoCreate ? ";create=true" : "");
   }

   /**
    * Connection properties
    */
   Properties getProperties() {
      Properties props = new Properties();
      props.put("user", user);
      props.put("password", password);
      return props;
   }

   /**
    * Start the network server unless it is already running or automatic start is off
    *
    * @throws SQLException The server could not be started
    */
   synchronized void startServer() throws SQLException {
      // A second call after a successful start does nothing, so one object starts at most one
      // server.
      if (!autoStart || server != null) {
         return;
      }
      NetworkServerControl control;
      try {
         // A ping that answers means some other server already owns the port. The server field
         // stays null, so stopServer never shuts down a server this object did not start.
         control = new NetworkServerControl(InetAddress.getByName(host), port);
         control.ping();
         ILog.INFO(DerbyImpl.class, "Derby network server is already running on " + host + ":" + port);
         return;
      }
      catch (Exception notRunning) {
         // Any ping failure counts as "not running", an unknown host included. That case then
         // fails again below with a wrapped error.
         control = null;
      }
      try {
         if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new SQLException("Failed creating the database directory " + directory.getPath());
         }
         // An existing home is kept because the property is JVM-wide. The database path in the URL
         // is absolute, so it still resolves.
         if (System.getProperty("derby.system.home") == null) {
            System.setProperty("derby.system.home", directory.getPath());
         }
         control = new NetworkServerControl(InetAddress.getByName(host), port);
         // start returns before the server listens, so the loop polls ping every 100 ms for up to
         // START_TIMEOUT (15 s).
         control.start(null);
         long end = System.currentTimeMillis() + START_TIMEOUT;
         for (; ; ) {
            try {
               control.ping();
               break;
            }
            catch (Exception ex) {
               if (System.currentTimeMillis() > end) {
                  throw new SQLException("Derby network server did not start on " + host + ":" + port, ex);
               }
               Thread.sleep(100);
            }
         }
      }
      catch (SQLException ex) {
         // Rethrown as is so the specific messages above are not wrapped a second time.
         throw ex;
      }
      catch (Exception ex) {
         throw new SQLException("Failed starting the Derby network server on " + host + ":" + port, ex);
      }
      // Set only after a ping answered. On any failure the field stays null and a later call tries
      // again.
      server = control;
      ILog.INFO(DerbyImpl.class, "Derby network server started on " + host + ":" + port + ", database directory " + directory.getPath() +
                                 ", client driver " + driver.getPath());
   }

   /**
    * Shut down the network server if it was started by this object
    */
   synchronized void stopServer() {
      if (server != null) {
         try {
            server.shutdown();
            ILog.INFO(DerbyImpl.class, "Derby network server on " + host + ":" + port + " is shut down");
         }
         catch (Exception ex) {
            ILog.WARNING(DerbyImpl.class, "Failed shutting down the Derby network server on " + host + ":" + port, ex);
         }
         // Cleared even when shutdown fails, so a later startServer starts anew instead of
         // retrying the shutdown.
         server = null;
      }
   }

}
