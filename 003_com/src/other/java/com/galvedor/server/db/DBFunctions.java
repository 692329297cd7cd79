/*
 * Runs database work through a connection pool that a lazily created singleton receives from
 * DBUtilities.registerPoolProxy. The static execute runs a DBOperation either on a connection the
 * caller supplies or on a pooled one that it opens and closes. getAppID and getEnabledApps are
 * built on execute. getEnabledApps reads the IZS.APPS table, looks up each app's default-version
 * row in IZS.APP_INSTANCE, filters by the enabled flags and the approval state, and loads each
 * stored jar into memory.
 */
package com.galvedor.server.db;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.jdbc.IDBConnectionPool;
import com.galvedor.server.app.DBApp;
import com.galvedor.util.MemoryJarFile;

import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;

/**
 * Utility class for performing database functions.
 * <p>
 * Singleton creation is lazy.
 */
public class DBFunctions
{
    /**
     * The field is volatile so the double-checked locking in getInstance publishes a fully built
     * instance.
     */
    private static volatile DBFunctions instance;

    public static DBFunctions getInstance() throws SQLException
    {
        DBFunctions dbf = instance;
        // The first check runs without the lock, and the second runs inside it, so only one thread
        // ever creates the instance.
        if (dbf == null)
        {
            synchronized(DBFunctions.class)
            {
                dbf = instance;
                if (dbf == null)
                    instance = dbf = new DBFunctions();
            }
        }
        return dbf;
    }

    /**
     * This is set by the callback passed to registerPoolProxy, not assigned directly in the
     * constructor. If the callback has not run, this is null and openConnection throws
     * NullPointerException.
     */
    private IDBConnectionPool connectionPool;

    /**
     * Constructor - create an instance of DBFunctions and register for the connection pool.
     */
    private DBFunctions() throws SQLException
    {
        DBUtilities.registerPoolProxy(u -> connectionPool = u);
    }

    Connection openConnection() throws SQLException
    {
        return connectionPool.getConnection();
    }

    public static <RESULT> RESULT execute(final DBOperation<RESULT> function) throws SQLException, NotFoundException
    {
        return execute(null, function);
    }

    /**
     * A connection from the caller is used as it is: it is neither committed nor closed here.
     */
    public static <RESULT> RESULT execute(final Connection connection, final DBOperation<RESULT> function) throws SQLException, NotFoundException
    {
        if (connection != null)
            return function.run(connection);

        // The pooled connection is closed by try-with-resources, also when the function throws.
        // When auto-commit is off, pending work is committed first so the function starts a new
        // transaction.
        try (Connection conn = getInstance().openConnection())
        {
            // in case the connection or DBFunction do a database operation
            if (!conn.getAutoCommit())
                conn.commit();
            return function.run(conn);
        }
    }

    public static long getAppID(final String appNameLc) throws NotFoundException, SQLException
    {
        return getAppID(null, appNameLc);
    }

    public static long getAppID(final Connection connection, final String appNameId) throws NotFoundException, SQLException
    {
        // Lowercasing with Locale.ENGLISH keeps the match independent of the default locale, so
        // for example "MyApp" is matched as "myapp".
        final String anlc = appNameId.toLowerCase(Locale.ENGLISH);
        return execute(connection, conn ->
        {
            try (PreparedStatement st = conn.prepareStatement("SELECT aid from IZS.APPS where app_name_id=?"))
            {
                st.setString(1, anlc);
                try (ResultSet rs = st.executeQuery())
                {
                    // No matching row throws NotFoundException; if several rows match, the first
                    // row's aid is returned.
                    if (!rs.next())
                        throw new NotFoundException("Application name ID '" + anlc + "' is not found");
                    return rs.getLong(1);
                }
            }
        });
    }

    /**
     * Apps whose app_id is in loadedAppIds are skipped with a warning. The result keeps the app_id
     * order of the query.
     */
    public static DBApp[] getEnabledApps(final Set<String> loadedAppIds) throws SQLException
    {
        ILog.INFO(DBFunctions.class, "Retrieving enabled apps from database");

        // A one-element array is used because the lambda cannot assign to a local int.
        final int loadedCount[] = new int[1];

        final ArrayList<DBApp> appList = new ArrayList<>();
        final long startTime = System.nanoTime();

        execute(conn ->
        {   /*
             * Retrieve all apps
             */
            try (ResultSet rs = conn.prepareStatement("SELECT enabled,aid,app_id,def_version,created FROM IZS.APPS ORDER BY app_id").executeQuery())
            {
                while (rs.next())
                {
                    // Disabled apps are skipped without any log entry.
                    if (!rs.getBoolean(1))
                        continue;
                    final long aid = rs.getLong(2);
                    final String appId = rs.getString(3);
                    final String defVer = rs.getString(4);
                    final long created = rs.getLong(5);

                    if (loadedAppIds.contains(appId))
                    {
                        ILog.WARNING(DBFunctions.class, "App ID \"" + appId + "\" version \"" + defVer + "\" found in database but overridden by server command line app loading: ignoring the database app entry from " + Utilities.formatDate(created));
                        continue;
                    }
                    // Only the first instance row for the default version is used. Each continue
                    // below still closes st2 and rs2 through their try-with-resources blocks.
                    try (PreparedStatement st2 = conn.prepareStatement("SELECT enabled,approval,unapproved,environment,created,path,jar FROM IZS.APP_INSTANCE where aid=" + aid + " AND version=?"))
                    {
                        // get the default version, skipping the app if not found
                        st2.setString(1, defVer);
                        try (ResultSet rs2 = st2.executeQuery())
                        {
                            if (!rs2.next())
                            {
                                ILog.SEVERE(DBFunctions.class, "App ID \"" + appId + "\" version \"" + defVer + "\" not found in database, database app entry from " + Utilities.formatDate(created));
                                continue;
                            }
                            if (!rs2.getBoolean(1))
                            {
                                ILog.INFO(DBFunctions.class, "Ignoring loading of App ID \"" + appId + "\" version \"" + defVer + "\": it is not enabled");
                                continue;
                            }
                            final int approval = rs2.getInt(2);
                            // Only approval 0 is loaded. Other values are logged with a mapped
                            // reason, for example 3 gives "rejected" and 7 gives "unknown (7)",
                            // and the unapproved text is appended when it is not null.
                            if (approval != 0)
                            {
                                final String reason;
                                switch (approval)
                                {
                                    case 1:
                                        reason = "waiting";
                                        break;
                                    case 2:
                                        reason = "processing";
                                        break;
                                    case 3:
                                        reason = "rejected";
                                        break;
                                    default:
                                        reason = "unknown (" + approval + ")";
                                        break;
                                }
                                String msg = reason;
                                final String unreason = rs2.getString(3);
                                if (unreason != null)
                                    msg += ", reason = " + unreason;
                                ILog.INFO(DBFunctions.class, "Ignoring loading of App ID \"" + appId + "\" version \"" + defVer + "\": approval state = " + msg);
                                continue;
                            }
                            final String environment = rs2.getString(4);
                            final long created2 = rs2.getLong(5);
                            final String filepath = rs2.getString(6);
                            final Blob zipBlob = rs2.getBlob(7);

                            // jarFile stays null when the blob is null, and the app is then still
                            // added without a jar. An IOException while reading the jar skips the
                            // app.
                            MemoryJarFile jarFile = null;
                            // load the app jar into memory
                            if (zipBlob != null)
                            {
                                final long loadStartTime = System.nanoTime();
                                try (JarInputStream jis = new JarInputStream(zipBlob.getBinaryStream(), true))
                                {
                                    jarFile = MemoryJarFile.createJarFile(jis, false, null, created2);
                                }
                                catch (final IOException e)
                                {
                                    ILog.SEVERE(DBFunctions.class, "Failed loading App ID \"" + appId + "\" version \"" + defVer + "\" from database", e);
                                    continue;
                                }
                                // The nanosecond difference is divided by 1,000,000 using integer
                                // division, so 2,500,000 ns is logged as 2ms.
                                ILog.INFO(DBFunctions.class, "Loaded App ID \"" + appId + "\" version \"" + defVer + "\" from database in " + ((System.nanoTime() - loadStartTime) / 1000000) + "ms, entry created " + Utilities.formatDate(created2));
                                // Only apps whose jar was read from a blob are counted.
                                ++loadedCount[0];
                            }
                            final DBApp dbApp = new DBApp(appId, aid, created2, defVer, environment, filepath, jarFile);
                            appList.add(dbApp);
                        }
                    }
                }
            }
            // The results go into appList, so the operation itself returns null.
            return null;
        });
        final int sz = appList.size();
        String loadedStr = "";
        // The time suffix appears only when at least one jar was loaded, and it measures from
        // before the whole query.
        if (loadedCount[0] > 0)
            loadedStr = " (loaded " + loadedCount[0] + " from it in " + ((System.nanoTime() - startTime) / 1000000) + "ms)";
        ILog.INFO(DBFunctions.class, "Found " + sz + " enabled and approved App IDs from database" + loadedStr + ": " + appList.stream().map(a -> a.appID).collect(Collectors.joining(", ")));
        return appList.toArray(new DBApp[sz]);
    }
}
