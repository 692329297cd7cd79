package com.galvedor.server.db;

import com.galvedor.IFileURLResolver;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.jdbc.DerbyImpl;
import com.galvedor.jdbc.IDBConnectionPool;
import com.galvedor.jdbc.JDBCHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.StringTokenizer;

/**
 * Utility class for galvedor (contains static methods only)
 */
public class DBUtilities {

   /**
    * Default directory to hold the DB logically related files [ ".../Database/db" ].
    */
   public static final String DEFAULT_DATABASE_DIRECTORY = "db";

   //------------------------------------------------------------------------------+
   //  Database configuration                                                      |
   //------------------------------------------------------------------------------+
   /**
    * Should DB server mode be started automatically if it is not already running? ["Y"]
    */
   private static boolean serverAutoStart = true;
   /**
    * If the tables requested don't exist, should they be automatically created? ["Y"]
    */
   private static boolean autoCreate = true;
   /**
    * DB server host ["localhost"]
    */
   private static String serverHost = "localhost";
   /**
    * DB server port ["1527"]
    */
   private static int serverPort = 1527;
   /**
    * Directory for storing the database folder [".../Database/db"]
    */
   private static String directory = DEFAULT_DATABASE_DIRECTORY;
   /**
    * Database connection pool object
    */
   private static IDBConnectionPool connectionPool;

   /**
    * Resolver for file URLs
    */
   private static IFileURLResolver fileURLResolver = new IFileURLResolver() {
   };
   /**
    * JDBC flavor
    */
   private static int jdbcFlavor = -1;
   /**
    * Database configuration directory (or null)
    */
   private static File confDir;
   /**
    * Database ready (0 means not initialized, 1 means initialized; -1 means initialization failed)
    */
   private static int serverDatabaseReady = 0;

   //----------------------------------------------------------------------------------------------+
   //                                        Getters                                               |
   //----------------------------------------------------------------------------------------------+

   /**
    * Get JDBC flavor once this is configured and the internal DB server started
    *
    * @return int&nbsp;JDBC&nbsp;flavor
    * @see JDBCHelper
    */
   public static int getJDBCFlavor() {
      // Stays -1 until the pool has been created successfully.
      return jdbcFlavor;
   }

   //----------------------------------------------------------------------------------------------+
   //                                         Setters                                              |
   //----------------------------------------------------------------------------------------------+

   /**
    * Set a JDBC database configuration directory<br>
    * Note: that the directory will contain one or more *.sql files that are the database SQL and a configuration file called "dbconf.properties".
    *
    * @param dir Directory of the database configuration
    * @throws FileNotFoundException Directory does not exist
    */
   public static void setDBConfDir(String dir) throws FileNotFoundException {
      // Like the other setters, this takes effect only if called before the pool is first created.
      // After that, getConnectionPool returns the cached pool and never reads these fields again.
      File path = Utilities.getCanonicalFile(dir);
      if (!path.isDirectory()) {
         throw new FileNotFoundException("Database configuration directory \"" + path.getPath() + "\" is not found");
      }
      File conf = new File(path, "dbconf.properties");
      if (!conf.isFile()) {
         throw new FileNotFoundException("Database configuration file \"" + conf.getPath() + "\" is not found");
      }
      // Assigned only after both checks pass, so a rejected directory leaves the previous value in
      // place.
      confDir = path;
   }

   /**
    * Set file URL resolver (if not set, a default one will be used)
    *
    * @param resolver File&nbsp;URL&nbsp;resolver
    */
   public static void setFileURLResolver(IFileURLResolver resolver) {
      // A null resolver is rejected here rather than when the pool is first built.
      fileURLResolver = Objects.requireNonNull(resolver);
   }

   /**
    * Set whether or not a missing table should be created in the database at runtime if it doesn't already exist? ["Y"]
    *
    * @param auto true means missing table should be created
    */
   public static void setAutoCreate(boolean auto) {
      autoCreate = auto;
   }

   /**
    * Set whether or not the server mode for Derby should be started in case it is not? ["Y"]
    *
    * @param auto true means server mode should be started
    */
   public static void setServerAutoStart(boolean auto) {
      serverAutoStart = auto;
   }

   /**
    * Set host name for server mode ["localhost"]
    *
    * @param host Host name
    */
   public static void setServerHost(String host) {
      if (host == null) {
         throw new NullPointerException("host is null");
      }
      if (host.isEmpty()) {
         throw new IllegalArgumentException("Host name is empty for Client Derby driver");
      }
      serverHost = host;
   }

   /**
    * Get host name
    *
    * @return String&nbsp;Host&nbsp;name
    */
   public static String getServerHost() {
      return serverHost;
   }

   /**
    * Set port number for server mode ["1527"]
    *
    * @param port Port number
    */
   public static void setServerPort(int port) {
      if (port < 1 || port > 65534) {
         throw new IllegalArgumentException("Port must be 1 to 65534 for Client Derby driver");
      }
      serverPort = port;
   }

   /**
    * Get port number
    *
    * @return Port number
    */
   public static int getServerPort() {
      return serverPort;
   }

   /**
    * Set the database directory
    *
    * @param path Directory of the database
    * @throws FileNotFoundException Directory does not exist or is not a directory
    * @throws IOException Failed resolving the canonical path
    */
   public static void setDirectory(String path) throws FileNotFoundException, IOException {
      // A relative path is resolved against the working directory at call time. The default "db"
      // stays relative until the pool is created.
      File dir = new File(path).getCanonicalFile();
      if (!dir.exists()) {
         throw new FileNotFoundException("Database directory \"" + dir.getPath() + "\" does not exist");
      }
      if (!dir.isDirectory()) {
         throw new FileNotFoundException("Database directory \"" + dir.getPath() + "\" is not a directory");
      }
      directory = dir.getPath();
   }

   //------------------------------------------------------------------------------+
   //  Database connection                                                         |
   //------------------------------------------------------------------------------+

   /**
    * Returns the default database connection pool
    *
    * @return IDBConnectionPool&nbsp;object
    * @throws SQLException A database access error occurred
    */
   private static synchronized IDBConnectionPool getDefaultConnectionPool() throws SQLException {
      // Holds the same class monitor as getConnectionPool, so concurrent callers cannot build two
      // pools.
      return getConnectionPool(fileURLResolver);
   }

   /**
    * Register a {@code IDBPoolProxy} for receiving the default {@code IDBConnectionPool} object, a proxy is needed if the internal objects cannot be shared
    * and hence will be hidden from the general users.
    *
    * @param proxy {@code IDBPoolProxy} object
    * @throws SQLException Cannot register the java class for a database connection pool
    */
   public static void registerPoolProxy(IDBPoolProxy proxy) throws SQLException {
      // Only proxies whose class name starts with com.galvedor. receive the pool; any other proxy
      // gets a SecurityException before a pool is created.
      if (proxy.getClass().getName().startsWith("com.galvedor.")) {
         proxy.assignConnectionPool(getDefaultConnectionPool());
      }
      else {
         throw new SecurityException("Access denied");
      }
   }

   /**
    * Returns the iiziServer database connection pool
    *
    * @param fileURLResolver Resolver for file URLs
    * @return IDBConnectionPool&nbsp;object
    * @throws SQLException A database access error occurred
    */
   public static synchronized IDBConnectionPool getConnectionPool(IFileURLResolver fileURLResolver) throws SQLException {
      // The pool is built once. Later calls return the cached pool and ignore the resolver
      // argument. A failed build leaves connectionPool null, so the next call tries again.
      if (connectionPool == null) {
         try {
            long start = System.currentTimeMillis();
            IDBConnectionPool newPool;
            try {
               File driver = JDBCHelper.initialize(fileURLResolver);
               //------------------------------------------+
               // Create pooled-database                   |
               //------------------------------------------+
               if (confDir != null) {
                  // A configuration directory takes precedence over the built-in Derby settings.
                  newPool = JDBCHelper.from("iiziServer Database", confDir);
               }
               else {
                  newPool = JDBCHelper.from("iiziServer Database",
                        new DerbyImpl(
                              driver,
                              new File(directory),
                              serverAutoStart,
                              serverHost,
                              serverPort,
                              "iiziServer",
                              autoCreate,
                              "iiziServer",
                              "iizi"));
               }
            }
            catch (Throwable ex) {
               // Any Throwable from driver loading or pool construction, including Errors, is
               // wrapped so callers see only SQLException.
               throw new SQLException("Failed creating iiziServer database pool", ex);
            }
            //------------------------------------------+
            // Identify Database Flavor                 |
            //------------------------------------------+
            jdbcFlavor = newPool.getFlavor();
            //------------------------------------------+
            // Test connectivity                        |
            //------------------------------------------+
            String flag = "createPool";
            // A connection is opened and closed once, so a bad configuration fails here rather
            // than on first use. A null connection is tolerated.
            try {
               Connection conn = newPool.getConnection();
               if (conn != null) {
                  conn.close();
               }
            }
            catch (Exception ex) {
               throw new SQLException("Failed creating database connection pool (" + flag + ")", ex);
            }
            //------------------------------------------+
            // Create Tables                            |
            //------------------------------------------+
            if (autoCreate) {
               // jdbcFlavor was assigned above, and createTables reads it for dialect rewriting,
               // so it must be set before this point.
               try (Connection conn = newPool.getConnection()) {
                  // Tables are created only when the marker table is missing.
                  if (!areBaseTablesCreated(conn)) {
                     ILog.INFO(DBUtilities.class, "Creating internal server database tables");
                     createBaseTables(conn);
                  }
                  // Runs whether or not tables were created.
                  conn.commit();
               }
               catch (SQLException ex) {
                  // Only SQLException is wrapped; runtime exceptions pass through unchanged.
                  throw new SQLException("Failed creating tables", ex);
               }
            }
            //------------------------------------------+
            // Connection pool is created successfully  |
            //------------------------------------------+
            connectionPool = newPool;
            ILog.FINE(DBUtilities.class, "Database connection pool " + connectionPool.getName() +
                                         " created @" + (System.currentTimeMillis() - start) + "ms");
            // Set only after the pool is stored, so 1 always means connectionPool is non-null.
            serverDatabaseReady = 1;
         }
         finally {
            // Any exception thrown before the success line turns 0 into -1. A later successful
            // retry sets 1.
            if (serverDatabaseReady == 0) {
               serverDatabaseReady = -1;
            }
         }
      }
      return connectionPool;
   }

   /**
    * Check whether base tables have been created
    *
    * @param conn Connection to database
    * @return boolean&nbsp;true if tables have been created
    */
   private static boolean areBaseTablesCreated(Connection conn) {
      // Only IZS.USERS is probed, and a database containing it is treated as having all base
      // tables.
      return areTablesCreated(conn, "IZS", "USERS");
   }

   /**
    * Check whether base tables have been created
    *
    * @param conn Connection to database
    * @param schema Database schema name
    * @param tableName Table name
    * @return boolean&nbsp;true if tables have been created
    */
   static public boolean areTablesCreated(Connection conn, String schema, String tableName) {
      try (Statement stmt = conn.createStatement()) {
         // WHERE 1=0 returns no rows, so the probe only checks that the table resolves. Any
         // SQLException counts as absent. Schema and table are concatenated into the SQL unquoted.
         stmt.executeQuery("SELECT * FROM " + schema + "." + tableName + " WHERE 1=0").close();
         return true;
      }
      catch (SQLException ignore) {
      }
      return false;
   }

   /**
    * Check if the database server is ready.
    *
    * @return int 0 for not initialized, 1 for initialized, -1 for initialization failed
    */
   public static int getServerDatabaseReady() {
      return serverDatabaseReady;
   }

   /**
    * Get a pooled database connection
    *
    * @return Connection
    * @throws SQLException Unable to get a pooled database connection
    */
   public static Connection getPooledConnection() throws SQLException {
      // The first call may create the pool and its tables.
      return getDefaultConnectionPool().getConnection();
   }

   /**
    * Create the internal server database tables from the default SQL file (resource as "createBaseTables.sql").
    *
    * @param conn Connection to database
    * @throws SQLException Java I/O error occurred on reading the SQL file
    */
   private static synchronized void createBaseTables(Connection conn) throws SQLException {
      String name = DBUtilities.class.getName().replace('.', '/');
      // Example: "com/galvedor/server/db/DBUtilities" becomes
      // "com/galvedor/server/db/createBaseTables.sql". ClassLoader resource names take no leading
      // slash.
      String resource = name.substring(0, name.lastIndexOf('/') + 1) + "createBaseTables.sql";
      ILog.INFO(DBUtilities.class, "Creating base tables from SQL file " + resource);
      InputStream in = DBUtilities.class.getClassLoader().getResourceAsStream(resource);
      if (in == null) {
         throw new SQLException("Failed opening \"" + resource + "\"");
      }
      try {
         createTables(conn, in);
      }
      finally {
         try {
            // A close failure is ignored so it cannot mask an exception from createTables.
            in.close();
         }
         catch (IOException ignore) {
         }
      }
   }

   /**
    * Creation of tables in the database using default encoding and buffer-size with JDBC-dialect adjustments.
    *
    * @param conn Connection to database
    * @param sqlStream Input stream for SQL entries
    * @throws SQLException Java I/O error occurred on reading the SQL
    */
   synchronized public static void createTables(Connection conn, InputStream sqlStream) throws SQLException {
      // Uses the flavor detected at pool creation, UTF-8, and 4096 characters for a bare TEXT.
      createTables(jdbcFlavor, conn, sqlStream, StandardCharsets.UTF_8, 4096);
   }

   /**
    * Creation of tables in the database with JDBC-dialect adjustments.
    *
    * @param flavor The JDBC flavor (see {@link #getJDBCFlavor()})
    * @param conn Connection to database
    * @param sqlStream Input stream for SQL entries
    * @param charset Encoding charset
    * @param charLenForText Number of characters for "TEXT" data type
    * @throws SQLException SQL operation problem, or Java I/O error occurred on reading the SQL
    */
   synchronized public static void createTables(int flavor,
                                                Connection conn,
                                                InputStream sqlStream,
                                                Charset charset,
                                                int charLenForText) throws SQLException {
      // Preprocess lines and adjust auto-incremental column for referent database
      final String magicTokenGeneratedAs = "GENERATED BY DEFAULT AS IDENTITY";
      StringBuilder text = new StringBuilder();
      try (BufferedReader in = new BufferedReader(new InputStreamReader(sqlStream, charset))) {
         for (String line; (line = in.readLine()) != null; ) {
            // The first "--" ends the line wherever it appears, so SQL text must not contain "--"
            // inside literals.
            int index = line.indexOf("--");
            if (index >= 0) {
               line = line.substring(0, index);
            }
            line = line.trim();
            // Flavor 1: identity columns become AUTO_INCREMENT
            if (flavor == 1) {
               index = line.indexOf(magicTokenGeneratedAs);
               // Requires index > 0, so a line starting with the token is left as is. Example: "ID
               // INTEGER GENERATED BY DEFAULT AS IDENTITY," becomes "ID INTEGER AUTO_INCREMENT,".
               // Only the first occurrence on a line is rewritten.
               if (index > 0) {
                  line = line.substring(0, index) + "AUTO_INCREMENT" + line.substring(index + magicTokenGeneratedAs.length());
               }
            }
            // Flavor 0: TEXT types become VARCHAR, MEDIUMBLOB/LONGBLOB become BLOB
            if (flavor == 0) {
               index = line.indexOf("TEXT(");
               if (index > 0) {
                  // Keeps the declared size: "NOTE TEXT(200)" becomes "NOTE VARCHAR(200)".
                  // Matching is case-sensitive.
                  line = line.substring(0, index) + "VARCHAR(" + line.substring(index + 5);
               }
               // Check for: "TEXT", "TEXT(x)"
               index = line.indexOf("TEXT ");
               int idx = line.indexOf("TEXT");
               // "TEXT " is preferred; a bare "TEXT" is used when no "TEXT " occurs, as in "BODY
               // TEXT,".
               if (index < 0 && idx > 0) {
                  index = idx;
               }
               if (index > 0) {
                  // Example: "BODY TEXT NOT NULL" becomes "BODY VARCHAR(4096) NOT NULL" with the
                  // default length.
                  line = line.substring(0, index) + "VARCHAR(" + charLenForText + ")" + line.substring(index + 4);
               }
               // The padding keeps MEDIUMBLOB lines the same length. The trailing spaces before a
               // comma are removed by the loop below.
               line = line.replace("MEDIUMBLOB", "BLOB      ").replace("LONGBLOB", "BLOB      ");
            }
            // Each replace pass removes only one space from each run before a comma, so the loop
            // repeats. "BLOB      ," needs six passes to become "BLOB,".
            while (line.indexOf(" ,") >= 0) {
               line = line.replace(" ,", ",");
            }
            text.append(line).append('\n');
         }
      }
      catch (IOException ex) {
         throw new SQLException("Failed loading the SQL statements to create the database tables", ex);
      }
      // Collect the SQL statements and execute them one by one
      StringTokenizer st = new StringTokenizer(text.toString(), ";");
      while (st.hasMoreElements()) {
         String sql = st.nextToken().trim();
         if (sql.isEmpty()) {
            continue;
         }
         // Strip comments and trim each line
         StringWriter sw = new StringWriter();
         try {
            BufferedReader br = new BufferedReader(new StringReader(sql));
            for (String line; (line = br.readLine()) != null; ) {
               int index = line.indexOf("--");
               if (index >= 0) {
                  line = line.substring(0, index);
               }
               line = line.trim();
               // Blank lines are dropped, so a token holding only whitespace or comments becomes
               // empty and is skipped below.
               if (!line.isEmpty()) {
                  sw.write(line);
                  sw.write('\n');
               }
            }
         }
         catch (IOException ignore) {
         }
         sql = sw.toString().trim();
         if (sql.isEmpty()) {
            continue;
         }
         ILog.INFO(DBUtilities.class, "Executing:\n    " + sql.replace("\n", "\n    ") + ";");
         try (Statement stmt = conn.createStatement()) {
            // The tokenizer has already removed the ';' terminator.
            stmt.execute(sql);
         }
         // Commits after each statement, so statements that succeeded stay committed if a later
         // one fails. JDBC rejects commit() in auto-commit mode, so the connection must have
         // auto-commit off.
         conn.commit();
      }
   }

   /**
    * Creation of tables in the database with JDBC-dialect adjustments.
    *
    * @param conn Connection to database
    * @param inSql Input stream for SQL entries
    * @param oldText Current text value to be replaced (if not null or empty) such as schema name
    * @param newText New text value to be replaced to (if not null or empty)
    * @throws SQLException Java I/O error occurred on reading the SQL
    */
   synchronized public static void createTables(Connection conn, InputStream inSql, String oldText, String newText) throws SQLException {
      // Replacement is enabled only when both texts are non-null and non-empty.
      boolean sqlReplace = oldText!=null && newText!=null && !oldText.isEmpty() && !newText.isEmpty();

      // Adjust Strings
      if (sqlReplace && oldText != null) {
         // A trailing dot is appended so only qualified names are rewritten. Example: old "A" and
         // new "B" replace "A." with "B.".
         if (!oldText.endsWith(".")) {
            oldText = oldText + ".";
         }
         if (newText != null && !newText.endsWith(".")) {
            newText = newText + ".";
         }
      }

      // Processing of SQL input
      try (BufferedReader buf = new BufferedReader(new InputStreamReader(inSql, StandardCharsets.UTF_8));
           ByteArrayOutputStream baOut = new ByteArrayOutputStream();
           PrintWriter prw = new PrintWriter(new OutputStreamWriter(baOut, StandardCharsets.UTF_8))) {
         for (String line; (line = buf.readLine()) != null; ) {
            if (sqlReplace) {
               // Every occurrence on the line is replaced as a literal string.
               line = line.replace(oldText, newText);
            }
            prw.println(line);
         }
         // Without this flush, characters still buffered in the writer would be missing from the
         // byte array.
         prw.flush();
         // The bytes were written as UTF-8 and are read back as UTF-8, with the flavor detected at
         // pool creation.
         createTables(conn, new ByteArrayInputStream(baOut.toByteArray()));
      }
      catch (IOException ex) {
         throw new SQLException("Failed processing I/O input", ex);
      }
   }

}
