package com.galvedor.db.prop;

import com.galvedor.ILog;
import com.galvedor.db.DatabasePlugin;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.prop.IServerApplicationSetupPropCnr;

/**
 * Database transaction properties
 *
 */
public class DatabaseProps extends PropCnr
{
	public static final int					STATEMENT_TYPE_UNKNOWN = -1;
	public static final int					STATEMENT_TYPE_SELECT = 0;
	public static final int					STATEMENT_TYPE_INSERT = 1;
	public static final int					STATEMENT_TYPE_UPDATE = 2;
	public static final int					STATEMENT_TYPE_DELETE = 3;
	public static final int					STATEMENT_TYPE_FULLSELECT = 4;
	/** WITH statement (Common Table Expression) */
	public static final int					STATEMENT_TYPE_WITH = 5;
	public static final int					STATEMENT_TYPE_MERGE = 6;

	/**
	 * {@link java.lang.String} name of the SQL connection profile.
	 * @see #getConnectionProfileName()
	 */
	public static final String				CONNECTION_PROFILE_NAME = "connectionProfileName";
	/**
	 * {@link java.lang.String} SQL statement
	 * @see #getSQLStatement()
	 * @see #setSQLStatement(String)
	 */
	public static final String				SQL_STATEMENT = "sqlStatement";
	/**
	 * {@link java.lang.Integer} constant specifying what kind of operation the statement is,
	 * one of the STATEMENT_TYPE_* values
	 * @see #getStatementType()
	 * @see #setStatementType(int)
	 */
	public static final String				STATEMENT_TYPE = "type";
	/**
	 * {@link ResultSetProps} embedded result set result from a successfully completed SQL statement (if applicable).
	 * @see #getResultSetProps()
	 */
	public static final String				RESULT_SET = "resultSet";
	/**
	 * {@link ResultProps} embedded result result
	 * @see #getResultProps()
	 */
	public static final String				RESULT = "result";

	/** Input data */
	private InputProps						inputProps;
	/** Cached connection profile setup from the {@link IServerApplicationSetupPropCnr} */
	private ConnectionProfileSetup			connectionProfileSetup;

	public DatabaseProps()
	{
	}

	public DatabaseProps(Atom propName)
	{
		super(propName);
	}

	@Override
	protected void addPredefinedProps()
		throws PropException
	{
		super.addPredefinedProps();
		inputProps = maybeAddProp(createInputProps());
	}

	@Override
	protected void getPredefinedProps()
	{
		super.getPredefinedProps();
		inputProps = getProp(Atom.INPUT, InputProps.class);
	}

	@Override
	public DatabaseProps clone()
	{
		try
		{
			DatabaseProps				copy = (DatabaseProps)super.clone();
			return (copy);
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError("Shouldnt' be", e);
		}
	}

	public String getDescription()
	{
		return (getString(Atom.DESCR));
	}

	protected InputProps createInputProps()
	{
		return (new InputProps(Atom.INPUT));
	}

	public String getConnectionProfileName()
	{
		return (getString(CONNECTION_PROFILE_NAME));
	}

	public void setConnectionProfileName(String connectionProfileName)
	{
		setString(CONNECTION_PROFILE_NAME, connectionProfileName);
	}

	public String getSQLStatement()
	{
		return (getString(SQL_STATEMENT));
	}

	public boolean setSQLStatement(String sqlStatement)
	{
		return (setString(SQL_STATEMENT, sqlStatement));
	}

	public int getStatementType()
	{
		return (getInt(STATEMENT_TYPE));
	}

	public void setStatementType(int statementType)
	{
		if ((statementType < STATEMENT_TYPE_UNKNOWN) || (statementType > STATEMENT_TYPE_MERGE))
			throw (new IllegalArgumentException("Invalid statement type: " + statementType));

		setInt(STATEMENT_TYPE, statementType);
	}

	public InputProps getInputProps()
	{
		return (inputProps);
	}

	public ResultProps getResultProps()
	{
		return (getProp(RESULT, ResultProps.class));
	}

	public ResultSetProps getResultSetProps()
	{
		return (getProp(RESULT_SET, ResultSetProps.class));
	}

	/**
	 * Get {@link ConnectionProfileSetup} specified for this request or null if not defined
	 * @param appSessionContext Session context through which the {@link ConnectionProfilesSetup}
	 * 		for this database plug-in is referenced from
	 */
	public ConnectionProfileSetup getConnectionProfileSetup(IAppSessionGyro appSessionContext)
	{
		if (connectionProfileSetup != null)
			return (connectionProfileSetup);

		String				connectionProfileName = getConnectionProfileName();
		String				errMsg;
		if (connectionProfileName != null)
		{
			IServerApplicationSetupPropCnr[]	setupPropCnrs
					= ((AppSessionGyro)appSessionContext).getAppFactory()
						.getServerApplicationSetup(DatabasePlugin.PLUGIN_ID);
			if (setupPropCnrs == null)
				return (null);

			for (IServerApplicationSetupPropCnr setupPropCnr : setupPropCnrs)
			{
				if (setupPropCnr instanceof ConnectionProfilesSetup)
				{
					ConnectionProfilesSetup				setupProfiles
							= (ConnectionProfilesSetup)setupPropCnr;
					ConnectionProfileSetup				profileSetup
							= setupProfiles.getConnectionProfileSetup(connectionProfileName);
					if (profileSetup != null)
					{
						connectionProfileSetup = profileSetup;
						return (profileSetup);
					}
				}
				else
				{
					// Should not occur
					ILog.SEVERE(getClass(), "Unknown database plug-in connection profiles setup class: "
						+ setupPropCnr.getClass().getName());
				}
			}
			errMsg = "Connection profile \"" + connectionProfileName + "\n for database transaction not found";
		}
		else
		{
			errMsg = "Connection profile name not defined: " + this;
		}
		ILog.SEVERE(getClass(), errMsg);
		return (null);
	}
}
