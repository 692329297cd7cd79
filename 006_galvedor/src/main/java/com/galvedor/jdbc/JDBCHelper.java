package com.galvedor.jdbc;

import com.galvedor.IFileURLResolver;
import com.galvedor.ILog;
import com.galvedor.db.prop.ConnectionProfileSetup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Creation of JDBC connection pools and loading of the JDBC drivers (contains static methods only).
 * <p>
 * The drivers are normally taken from the application class path. With {@link #setUsePrivateDirectory(boolean)}
 * they are loaded by a private class loader from their jar files only, optionally from copies of the jar files
 * in a private temporary directory (so that the originals are never held open).
 */
public class JDBCHelper {

   /**
    * JDBC flavor of Apache Derby
    */
   public static final int FLAVOR_DERBY = 0;
   /**
    * JDBC flavor of MySQL and MariaDB
    */
   public static final int FLAVOR_MYSQL = 1;
   /**
    * JDBC flavor of any other database
    */
   public static final int FLAVOR_OTHER = 2;

   /**
    * Derby network client driver, and a class of the Derby jar that the client needs beside its own
    */
   private static final String DERBY_CLIENT_DRIVER = "org.apache.derby.client.ClientAutoloadedDriver";
   /**
    * Loaded with the client so that the private loader, whose parent is the platform loader, can
    * find it. When both are in the same jar, only one file is used.
    */
   private static final String DERBY_SHARED_CLASS = "org.apache.derby.shared.common.error.ExceptionUtil";

   /**
    * 0: drivers from the application class path, 1: private class loader, 2: private class loader over copies
    */
   private static int privateMode;
   /**
    * Private directory that holds the copies of the driver jar files (created at first use)
    */
   private static File privateDirectory;
   /**
    * Location of the Derby client driver and the class loader to load it from, once initialized
    */
   private static File derbyDriver;
   /**
    * Guarded by the class lock; from() reads it under that lock.
    */
   private static ClassLoader derbyLoader;

   /**
    * Use the JDBC drivers from a private directory (a private class loader over their jar files), optionally as a copy.
    * Must be set before {@link #initialize(IFileURLResolver)}.
    *
    * @param copy true to load the drivers from copies of their jar files in a private temporary directory
    * @return String&nbsp;Error&nbsp;message or null if set
    */
   public static synchronized String setUsePrivateDirectory(boolean copy) {
      // A non-null derbyDriver marks initialization as done. The loader is already chosen then, so
      // a new mode would have no effect.
      if (derbyDriver != null) {
         return "The JDBC drivers are already initialized: private directory use must be set before";
      }
      // Once set, the mode never returns to 0.
      privateMode = copy ? 2 : 1;
      return null;
   }

   /**
    * Locate the Derby JDBC client driver (once), copying it to the private directory if so set.
    *
    * @param resolver Resolver of the driver's code source URL to its file
    * @return File&nbsp;Jar&nbsp;file&nbsp;(or&nbsp;directory)&nbsp;the&nbsp;Derby&nbsp;client&nbsp;driver&nbsp;is&nbsp;loaded&nbsp;from
    * @throws IOException The driver's file is not found or could not be copied
    * @throws ClassNotFoundException The Derby client driver is not on the class path
    */
   public static synchronized File initialize(IFileURLResolver resolver) throws IOException, ClassNotFoundException {
      if (derbyDriver == null) {
         ClassLoader own = JDBCHelper.class.getClassLoader();
         // Located without initialization, so no static code of the driver runs in the application
         // loader. Only its code source is needed here.
         File client = getCodeSource(resolver, Class.forName(DERBY_CLIENT_DRIVER, false, own));
         if (privateMode == 0) {
            derbyLoader = own;
         }
         else {
            File shared = getCodeSource(resolver, Class.forName(DERBY_SHARED_CLASS, false, own));
            List<File> files = client.equals(shared) ? List.of(client) : List.of(client, shared);
            if (privateMode == 2) {
               files = copyToPrivateDirectory(files);
            }
            // The parent is the platform loader, not the application loader, so the Derby classes
            // come only from these files even when the same classes are on the class path.
            derbyLoader = new URLClassLoader(toURLs(files), ClassLoader.getPlatformClassLoader());
            // The client is first in the list, so after copying this is the location of the copy.
            client = files.get(0);
         }
         ILog.FINE(JDBCHelper.class, "Derby JDBC client driver from " + client.getPath() + (privateMode == 0 ? "" : " (private)"));
         derbyDriver = client;
      }
      return derbyDriver;
   }

   /**
    * Create the connection pool of a Derby network server database, starting the server if so set
    *
    * @param name Pool name
    * @param derby Derby database settings
    * @return IDBConnectionPool&nbsp;object
    * @throws SQLException Driver not initialized or the Derby network server could not be started
    */
   public static IDBConnectionPool from(String name, DerbyImpl derby) throws SQLException {
      ClassLoader loader;
      synchronized (JDBCHelper.class) {
         // Read under the class lock so that a loader set by initialize on another thread is seen.
         loader = derbyLoader;
      }
      if (loader == null) {
         throw new SQLException("The JDBC drivers are not initialized");
      }
      // The driver is created before the server start, so a missing driver fails without starting
      // a server.
      Driver driver = newDriver(DERBY_CLIENT_DRIVER, null, loader);
      derby.startServer();
      return new ConnectionPool(name, FLAVOR_DERBY, driver, derby.getURL(), derby.getProperties(),
            ConnectionProfileSetup.DEFAULT_POOL_SIZE, ConnectionProfileSetup.DEFAULT_POOL_TIMEOUT,
            ConnectionProfileSetup.DEFAULT_VALID_TIMEOUT, false, Connection.TRANSACTION_READ_COMMITTED, derby::stopServer);
   }

   /**
    * Create the connection pool of a database configuration directory. The directory holds "dbconf.properties"
    * (url, driverClassName, username, password, poolSize, poolTimeout, validTimeout; other keys are driver settings),
    * the JDBC driver jar files (*.jar) and SQL files (*.sql, run in name order each time the pool is created, so they
    * must be repeatable, e.g. "CREATE DATABASE IF NOT EXISTS IZS").
    *
    * @param name Pool name
    * @param confDir Database configuration directory
    * @return IDBConnectionPool&nbsp;object
    * @throws IOException Failed reading the configuration
    * @throws SQLException Driver not found or an SQL file failed
    */
   public static IDBConnectionPool from(String name, File confDir) throws IOException, SQLException {
      File confFile = new File(confDir, "dbconf.properties");
      Properties conf = new Properties();
      try (InputStream in = new FileInputStream(confFile)) {
         conf.load(in);
      }
      // Keys are removed as they are read, so what remains in conf is exactly the driver settings
      // passed on.
      String url = (String) conf.remove(ConnectionProfileSetup.PROP_URL);
      if (url == null || url.isEmpty()) {
         throw new SQLException("No \"" + ConnectionProfileSetup.PROP_URL + "\" set in " + confFile.getPath());
      }
      // A null class name selects the driver by URL through ServiceLoader.
      String className = (String) conf.remove(ConnectionProfileSetup.PROP_DRIVER_CLASS);
      // A non-numeric value throws NumberFormatException, not SQLException.
      int poolSize = Integer.parseInt(getSetting(conf, ConnectionProfileSetup.PROP_POOL_SIZE, ConnectionProfileSetup.DEFAULT_POOL_SIZE));
      int poolTimeout = Integer.parseInt(getSetting(conf, ConnectionProfileSetup.PROP_POOL_TIMEOUT, ConnectionProfileSetup.DEFAULT_POOL_TIMEOUT));
      int validTimeout = Integer.parseInt(getSetting(conf, ConnectionProfileSetup.PROP_VALID_TIMEOUT, ConnectionProfileSetup.DEFAULT_VALID_TIMEOUT));
      Properties driverProps = new Properties();
      driverProps.putAll(conf);
      driverProps.remove(ConnectionProfileSetup.PROP_USERNAME);
      // The driver gets "user" and "password"; missing values become empty strings.
      driverProps.put("user", conf.getProperty(ConnectionProfileSetup.PROP_USERNAME, ""));
      driverProps.put("password", conf.getProperty(ConnectionProfileSetup.PROP_PASSWORD, ""));

      Driver driver = loadDriver(className, url, listFiles(confDir, ".jar"));
      ConnectionPool pool = new ConnectionPool(name, getFlavor(url), driver, url, driverProps, poolSize, poolTimeout, validTimeout,
            false, Connection.TRANSACTION_READ_COMMITTED, null);
      // One connection runs all SQL files in name order. Each file commits on its own, so earlier
      // files stay applied when a later one fails.
      try (Connection conn = pool.getConnection()) {
         for (File sqlFile : listFiles(confDir, ".sql")) {
            ILog.INFO(JDBCHelper.class, "Running SQL file " + sqlFile.getPath());
            runSQL(conn, Files.readString(sqlFile.toPath(), StandardCharsets.UTF_8));
         }
      }
      catch (SQLException ex) {
         // Disposed so that no connections stay open when creation fails.
         pool.dispose();
         throw ex;
      }
      return pool;
   }

   /**
    * Create the connection pool of a database connection profile
    *
    * @param name Pool name
    * @param profile Connection profile (driver class, class path, URL, pool settings, auto-commit, isolation)
    * @param driverProps Driver properties (user, password and driver settings)
    * @return IDBConnectionPool&nbsp;object
    * @throws IOException Failed copying the driver jar files
    * @throws SQLException No URL set or driver not found
    */
   public static IDBConnectionPool from(String name, ConnectionProfileSetup profile, Properties driverProps) throws IOException, SQLException {
      String url = profile.getString(ConnectionProfileSetup.PROP_URL, "");
      if (url.isEmpty()) {
         throw new SQLException("No JDBC URL set in connection profile " + profile.getName());
      }
      List<File> jars = new ArrayList<>();
      // Entries are split on ';' or the platform path separator, so both "a.jar;b.jar" and, on
      // Unix, "a.jar:b.jar" work. Blank entries are skipped and the others trimmed.
      for (String path : profile.getString(ConnectionProfileSetup.PROP_CLASSPATH, "").split("[;" + File.pathSeparator + "]")) {
         if (!path.isBlank()) {
            jars.add(new File(path.trim()));
         }
      }
      Driver driver = loadDriver(profile.getString(ConnectionProfileSetup.PROP_DRIVER_CLASS, ""), url, jars);
      return new ConnectionPool(name, getFlavor(url), driver, url, driverProps,
            profile.getInt(ConnectionProfileSetup.PROP_POOL_SIZE, ConnectionProfileSetup.DEFAULT_POOL_SIZE),
            profile.getInt(ConnectionProfileSetup.PROP_POOL_TIMEOUT, ConnectionProfileSetup.DEFAULT_POOL_TIMEOUT),
            profile.getInt(ConnectionProfileSetup.PROP_VALID_TIMEOUT, ConnectionProfileSetup.DEFAULT_VALID_TIMEOUT),
            profile.getAutoCommit(), profile.getTransactionIsolationLevel(), null);
   }

   /**
    * JDBC flavor of a JDBC URL
    */
   private static int getFlavor(String url) {
      if (url.startsWith("jdbc:derby:")) {
         return FLAVOR_DERBY;
      }
      if (url.startsWith("jdbc:mysql:") || url.startsWith("jdbc:mariadb:")) {
         return FLAVOR_MYSQL;
      }
      return FLAVOR_OTHER;
   }

   /**
    * Removes the key like the other settings, and trims the value because Properties keeps
    * trailing spaces.
    */
   private static String getSetting(Properties conf, String key, int defaultValue) {
      Object value = conf.remove(key);
      return value == null ? Integer.toString(defaultValue) : value.toString().trim();
   }

   /**
    * Load a JDBC driver from its jar files (copied to the private directory if so set); with no jar files from the class path
    *
    * @param className Driver class name, or null or empty to take the driver that accepts the URL
    * @param url JDBC URL
    * @param jars Jar files (or directories) of the driver
    * @return Driver
    * @throws IOException Failed copying the jar files
    * @throws SQLException The driver is not found
    */
   private static Driver loadDriver(String className, String url, List<File> jars) throws IOException, SQLException {
      ClassLoader loader = JDBCHelper.class.getClassLoader();
      if (!jars.isEmpty()) {
         if (privateMode == 2) {
            jars = copyToPrivateDirectory(jars);
         }
         // In mode 0 the application loader is the parent, so classes on the class path win over
         // the jars. In the private modes only the jars are used.
         loader = new URLClassLoader(toURLs(jars), privateMode == 0 ? loader : ClassLoader.getPlatformClassLoader());
      }
      return newDriver(className, url, loader);
   }

   private static Driver newDriver(String className, String url, ClassLoader loader) throws SQLException {
      try {
         // A named class is instantiated directly, not through DriverManager, and the URL is not
         // checked against it here.
         if (className != null && !className.isEmpty()) {
            return (Driver) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
         }
         // Without a name, the first service-listed driver of the loader that accepts the URL is
         // taken.
         for (Driver driver : ServiceLoader.load(Driver.class, loader)) {
            if (driver.acceptsURL(url)) {
               return driver;
            }
         }
      }
      catch (ReflectiveOperationException | ClassCastException | ServiceConfigurationError | LinkageError ex) {
         throw new SQLException("Failed loading JDBC driver " + (className == null ? "for " + url : className), ex);
      }
      // Also reached when no listed driver accepts the URL.
      throw new SQLException("No JDBC driver found for " + url);
   }

   private static File getCodeSource(IFileURLResolver resolver, Class<?> cls) throws IOException {
      CodeSource source = cls.getProtectionDomain().getCodeSource();
      if (source == null || source.getLocation() == null) {
         throw new IOException("No code source for " + cls.getName());
      }
      return resolver.getFile(source.getLocation());
   }

   /**
    * Copy jar files to a new directory under the private directory (directories are used as they are)
    */
   private static synchronized List<File> copyToPrivateDirectory(List<File> files) throws IOException {
      if (privateDirectory == null) {
         // One directory per JVM. deleteOnExit deletes in reverse order of registration, so the
         // copies go first and the directories, then empty, after them.
         privateDirectory = Files.createTempDirectory("iiziServer-jdbc").toFile();
         privateDirectory.deleteOnExit();
      }
      // Each call gets its own subdirectory, so jars of the same name from different drivers do
      // not overwrite each other.
      File dir = Files.createTempDirectory(privateDirectory.toPath(), "drivers").toFile();
      dir.deleteOnExit();
      List<File> copies = new ArrayList<>();
      for (File file : files) {
         // Only files are copied; directories on a class path are used in place.
         if (file.isDirectory()) {
            copies.add(file);
            continue;
         }
         File copy = new File(dir, file.getName());
         Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
         copy.deleteOnExit();
         copies.add(copy);
      }
      return copies;
   }

   private static URL[] toURLs(List<File> files) throws MalformedURLException {
      URL[] urls = new URL[files.size()];
      for (int i = 0; i < urls.length; i++) {
         urls[i] = files.get(i).toURI().toURL();
      }
      return urls;
   }

   private static List<File> listFiles(File dir, String extension) {
      // Only the file name is lowercased, so ".JAR" matches, but the extension must be given in
      // lower case.
      File[] files = dir.listFiles((d, n) -> n.toLowerCase().endsWith(extension));
      // null when the directory is missing or unreadable; this is treated as no files.
      if (files == null) {
         return List.of();
      }
      // Sorting by path gives name order within one directory, which is the run order of the SQL
      // files.
      Arrays.sort(files);
      return Arrays.asList(files);
   }

   /**
    * Run the statements of an SQL text (separated by ';', "--" starts a comment) and commit
    */
   private static void runSQL(Connection conn, String text) throws SQLException {
      StringBuilder sql = new StringBuilder();
      // "--" comments are stripped line by line before the text is split on ';'.
      for (String line : text.split("\n")) {
         int index = line.indexOf("--");
         sql.append(index >= 0 ? line.substring(0, index) : line).append('\n');
      }
      try (Statement stmt = conn.createStatement()) {
         for (String statement : sql.toString().split(";")) {
            if (!statement.isBlank()) {
               stmt.execute(statement.trim());
            }
         }
      }
      // Committed explicitly because the pool passes false where the profile's auto-commit setting
      // goes.
      conn.commit();
   }

}
