package com.galvedor.db.prop;

import com.galvedor.ILog;
import com.galvedor.actionactor.ActionActorException;
import com.galvedor.jdbc.IDBConnectionPool;
import com.galvedor.jdbc.JDBCHelper;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.StringMapProp;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

/**
 * Database connection profile setup. The properties are mapped from Eclipse data tools
 * connection profile properties, see {@link #setFromEclipseBase(Properties)}.
 */
public class ConnectionProfileSetup extends PropCnr
{
	public static final String			PROP_VENDOR = "vendor";
	public static final String			PROP_VERSION = "version";
	public static final String			PROP_DRIVER_DEFINITION_ID = "driverDefinitionID";
	public static final String			PROP_CLASSPATH = "classpath";
	public static final String			PROP_DRIVER_CLASS = "driverClassName";
	public static final String			PROP_DATABASE_NAME = "databaseName";
	public static final String			PROP_URL = "url";
	public static final String			PROP_USERNAME = "username";
	public static final String			PROP_PASSWORD = "password";
	public static final String			PROP_POOL_SIZE = "poolSize";
	public static final String			PROP_POOL_TIMEOUT = "poolTimeout";
	public static final String			PROP_VALID_TIMEOUT = "validTimeout";

	public static final int				DEFAULT_POOL_SIZE = 100;
	public static final int				DEFAULT_POOL_TIMEOUT = 10000;
	public static final int				DEFAULT_VALID_TIMEOUT = 1000;

	/** Property names, in the same order as the Eclipse keys */
	public static final String[]		PROP_LIST =
	{
		PROP_VENDOR,
		PROP_VERSION,
		PROP_DRIVER_DEFINITION_ID,
		PROP_CLASSPATH,
		PROP_DRIVER_CLASS,
		PROP_DATABASE_NAME,
		PROP_URL,
		PROP_USERNAME,
		PROP_PASSWORD
	};

	/**
	 * Eclipse data tools connection profile property keys, index for index matching {@link #PROP_LIST}
	 */
	private static final String[]		eclipseKeys =
	{
		"org.eclipse.datatools.connectivity.db.vendor",
		"org.eclipse.datatools.connectivity.db.version",
		"org.eclipse.datatools.connectivity.driverDefinitionID",
		"jarList",
		"org.eclipse.datatools.connectivity.db.driverClass",
		"org.eclipse.datatools.connectivity.db.databaseName",
		"org.eclipse.datatools.connectivity.db.URL",
		"org.eclipse.datatools.connectivity.db.username",
		"org.eclipse.datatools.connectivity.db.password"
	};

	// JDBC driver configuration properties equality is based on this values
	private static final Object[]	jdbcDefaults =
	{
		PROP_CLASSPATH,				"",
		PROP_DRIVER_CLASS,			"",
		"description",				"",
		PROP_URL,					"",
		PROP_USERNAME,				"",
		PROP_PASSWORD,				"",
		PROP_POOL_SIZE,				DEFAULT_POOL_SIZE,
		PROP_POOL_TIMEOUT,			DEFAULT_POOL_TIMEOUT,
		PROP_VALID_TIMEOUT,			10000
	};

	/*
	 * Connection pool is instantiated from the connection profile properties via
	 * JDBCHelper.from() and stored here
	 */
	private IDBConnectionPool				connectionPool;

	public ConnectionProfileSetup()
	{
	}

	public ConnectionProfileSetup(Atom propName)
	{
		super(propName);
	}

	@Override
	public ConnectionProfileSetup clone()
	{
		try
		{
			ConnectionProfileSetup		copy = (ConnectionProfileSetup)super.clone();
			copy.connectionPool = null;
			return (copy);
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError("Shouldn't be", e);
		}
	}

	@Override
	protected void onPropDispose()
	{
		isModificationAllowed();
		super.onPropDispose();
	}

	/**
	 * Get connection profile setup name
	 */
	public String getName()
	{
		return (getString(Atom.NAME, "<undefined>"));
	}

	public boolean setName(String name)
	{
		return (setString(Atom.NAME, name));
	}

	/**
	 * Set this connection profile from Eclipse base connection profile properties
	 */
	public void setFromEclipseBase(Properties eclipseBase)
	{
		HashSet<String>		moveProps = new HashSet<String>();
		// Copy base profile mapped properties
		for (int inx = PROP_LIST.length; --inx >= 0;)
		{
			String				eclipseKey = eclipseKeys[inx];
			moveProps.add(eclipseKey);
			String				value = eclipseBase.getProperty(eclipseKey);
			String				galvedorKey = PROP_LIST[inx];
			if (value == null)
			{
				removeProp2(galvedorKey);
			}
			else
			{
				if (galvedorKey.equals(PROP_PASSWORD))
				{
					try
					{
						setProp(new PasswordProp(Atom.get(PROP_PASSWORD), value));
					}
					catch (PropException e)
					{
						throw new InternalError("Shouldn't be", e);
					}
				}
				else
				{
					setString(galvedorKey, value);
				}
			}
		}
		// Catch remaining properties as driver settings
		removeProp2(Atom.SETTINGS);
		StringMapProp			settings = null;
		for (Map.Entry<Object, Object> entry : eclipseBase.entrySet())
		{
			Object			keyObj = entry.getKey();
			if (!(keyObj instanceof String))
				continue;
			String			key = (String)keyObj;
			if (moveProps.contains(key))
				continue;
			Object			valueObj = entry.getValue();
			if (!(valueObj instanceof String))
				continue;
			String			value = (String)valueObj;
			if (settings == null)
			{
				settings = new StringMapProp(Atom.SETTINGS);
			}
			try
			{
				settings.put(key, value);
			}
			catch (PropException e)
			{
				throw new InternalError("Shouldn't be", e);
			}
		}
		if (settings != null)
		{
			addProp2(settings);
		}
	}

	/**
	 * Create properties from this connection profile setup for JDBC driver from the
	 * {@link ConnectionProfileSetup}
	 */
	public Properties createDriverProperties()
	{
		Properties		driverProps = new Properties();
		// Set username and password from their dedicated properties
		driverProps.put("user", getString(PROP_USERNAME, ""));
		driverProps.put("password", getString(PROP_PASSWORD, ""));
		// Set other driver properties
		StringMapProp		settings = getProp(Atom.SETTINGS, StringMapProp.class);
		if (settings != null)
		{
			driverProps.putAll(settings.getHashMap());
		}
		return (driverProps);
	}

	/**
	 * Compare if JDBC driver configurations are equal between two connection profiles.
	 */
	public boolean isJDBCDriverEqual(ConnectionProfileSetup other)
	{
		int				inx = 0;
		for (int count = jdbcDefaults.length; inx < count;)
		{
			String			name = (String)jdbcDefaults[inx++];
			Object			defaultValue = jdbcDefaults[inx++];
			Object			value = defaultValue;
			Object			otherValue = defaultValue;
			GProp			valueProp = getProp(name);
			if (valueProp != null)
			{
				Object			propValue = valueProp.getPropValue();
				if (propValue != null)
				{
					value = propValue;
				}
			}
			GProp			otherValueProp = other.getProp(name);
			if (otherValueProp != null)
			{
				Object			otherPropValue = otherValueProp.getPropValue();
				if (otherPropValue != null)
				{
					otherValue = otherPropValue;
				}
			}
			if ((value == null) || !value.equals(otherValue))
			{
				return (false);
			}
		}
		// Compare additional driver settings
		StringMapProp			additionalProps = getProp(Atom.SETTINGS, StringMapProp.class);
		StringMapProp			otherAdditionalProps = other.getProp(Atom.SETTINGS, StringMapProp.class);
		boolean					areEqual;
		if ((additionalProps == null) && (otherAdditionalProps == null))
		{
			areEqual = true;
		}
		else
		{
			if ((additionalProps == null) || (otherAdditionalProps == null))
			{
				areEqual = false;
			}
			else
			{
				areEqual = additionalProps.getHashMap().equals(otherAdditionalProps.getHashMap());
			}
		}
		return (areEqual);
	}

	/**
	 * Create the connection pool unless it already exists. See {@link #getConnectionPool()}
	 */
	void resetAfterClone()
	{
		long			createStart = System.currentTimeMillis();
		String			poolName;
		synchronized (this)
		{
			if (connectionPool != null)
				return;
			// Create a descriptive pool name, strip off /$settings/
			poolName = getReferencePropName() + ": " + getName();
			if (poolName.startsWith("/$settings/"))
			{
				poolName = poolName.substring(11);
			}
			try
			{
				IDBConnectionPool		createdPool =
						JDBCHelper.from(poolName, this, createDriverProperties());
				connectionPool = createdPool;
				poolName = createdPool.getName();
			}
			catch (Exception e)
			{
				ILog.SEVERE(getClass(), "Failed creating the connection pool: " + poolName, e);
				return;
			}
		}
		ILog.FINE(getClass(), "Connection pool " + poolName
				+ " created @" + (System.currentTimeMillis() - createStart) + "ms" );
	}

	/**
	 * Get connection pool for this connection profile setup. The pool is created beforehand
	 * on application load time, or here if it does not exist yet.
	 *
	 * @throws ActionActorException
	 */
	public IDBConnectionPool getConnectionPool()
		throws ActionActorException
	{
		if (isDisposed())
			throw (new ActionActorException("Connection profile '" + getName()
					+ "' (" + getReferencePropName() + ") has been disposed of"));
		// Get connection pool, create at first
		IDBConnectionPool			createdPool = connectionPool;
		if (createdPool == null)
		{
			ILog.WARNING(getClass(),
					"Connection pool has not been created upon a call from a database action actor,"
					+ " creating the pool now");
			resetAfterClone();
			createdPool = connectionPool;
			if (createdPool == null)
				throw (new ActionActorException("Connection profile '" + getName()
					+ "' (" + getReferencePropName() + ") failed to be created"));
		}
		return (createdPool);
	}

	/**
	 * Disposes of the connection pool, if any
	 */
	void isModificationAllowed()
	{
		IDBConnectionPool		thePool;
		synchronized(this)
		{
			thePool = connectionPool;
			connectionPool = null;
		}
		if (thePool != null)
		{
			ILog.INFO(getClass(), "Disposing of connection pool: " + thePool.getName());
			try
			{
				thePool.dispose();
			}
			catch (SQLException e)
			{
				ILog.SEVERE(getClass(), "Failed disposing of connection pool: "
						+ thePool.getName(), e);
			}
		}
	}

	/**
	 * Get the JDBC transaction isolation level upon a call from a database actor.
	 * @return Default {@link Connection#TRANSACTION_READ_COMMITTED} if not defined
	 */
	public int getTransactionIsolationLevel()
	{
		return (getInt("isolation", Connection.TRANSACTION_READ_COMMITTED));
	}

	/**
	 * Get JDBC auto commit configuration for this connection.
	 * @return Default <i>true</i> if not defined
	 */
	public boolean getAutoCommit()
	{
		return (getBool("autoCommit", true));
	}

	/**
	 * Get the database connection, also see {@link #getAutoCommit()}
	 *
	 * @see #getTransactionIsolationLevel()
	 */
	public Connection getConnection()
		throws SQLException
	{
		try
		{
			Connection		c = getConnectionPool().getConnection();
			return (c);
		}
		catch (ActionActorException e)
		{
			throw (new SQLException(e.getMessage()));
		}
	}
}
