package com.galvedor.db.prop;

import com.galvedor.ILog;
import com.galvedor.db.DatabasePlugin;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;
import com.galvedor.server.prop.IServerApplicationSetup;
import com.galvedor.server.prop.IServerApplicationSetupPropCnr;
import com.galvedor.server.prop.ServerApplicationSetupException;

import java.util.ArrayList;
import java.util.List;

/**
 * Database connection profiles setup property container
 *
 */
public class ConnectionProfilesSetup extends PropCnr
	implements IServerApplicationSetup, IServerApplicationSetupPropCnr
{
	private int					loadCount;

	public ConnectionProfilesSetup()
	{
	}

	public ConnectionProfilesSetup(Atom propName)
	{
		super(propName);
	}

	@Override
	public ConnectionProfilesSetup clone()
	{
		try
		{
			ConnectionProfilesSetup			copy = (ConnectionProfilesSetup)super.clone();
			copy.loadCount = 0;
			return (copy);
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError("Shouldn't be", e);
		}
	}

	/**
	 * Get connection profile setting by connection profile setting name specified in a database
	 * transaction or action actor
	 * @param profileName
	 * @return Connection profile setup or null if not configured
	 */
	public ConnectionProfileSetup getConnectionProfileSetup(String profileName)
	{
		for (GProp prop: getProps())
		{
			if (prop instanceof ConnectionProfileSetup)
			{
				ConnectionProfileSetup			setup = (ConnectionProfileSetup)prop;
				if (setup.getName().equals(profileName))
				{
					return (setup);
				}
			}
		}
		return (null);
	}

	/*	------------------------------------------------------------------------------------------------------
	 * 	<IServerApplicationSetup>
	 * 	------------------------------------------------------------------------------------------------------
	 */

	@Override
	public String getID()
	{
		return (DatabasePlugin.PLUGIN_ID);
	}

	@Override
	public String getDescription()
	{
		return (getString(Atom.DESCR, "Database connection profiles"));
	}

	@Override
	public String getDefaultName(PropCnr owner)
	{
		return ("default");
	}

	/**
	 * Instance itself is both the application setup and its the property container
	 */
	@Override
	public List<IServerApplicationSetupPropCnr> getSetupPropertyContainers(PropCnr owner)
	{
		ArrayList<IServerApplicationSetupPropCnr>		list
			= new ArrayList<IServerApplicationSetupPropCnr>();
		list.add(this);
		return (list);
	}

	/**
	 * Application has been loaded. Sets up the connection pools from the connection profiles
	 * on the first load
	 */
	@Override
	public void onApplicationLoad(AppFactory appEngine)
		throws ServerApplicationSetupException
	{
		synchronized (this)
		{
			if (++loadCount > 1)
			{
				// Only the first application load does the job
				return;
			}
		}
		for (GProp prop: getProps())
		{
			if (prop instanceof ConnectionProfileSetup)
			{
				// Setup connection pool. Do this only for the first loaded application
				((ConnectionProfileSetup)prop).resetAfterClone();
			}
		}
	}

	/**
	 * Application has been unloaded. Disposes of the connection pools on the last unload
	 */
	@Override
	public void onApplicationUnload(AppFactory appEngine)
	{
		synchronized (this)
		{
			if (loadCount == 0)
			{
				ILog.SEVERE(getClass(), "onApplicationUnload called without prior loaded applications"
						+ " (internal server error?)");
				return;
			}
			else if (--loadCount > 0)
				return;
		}
		for (GProp prop: getProps())
		{
			if (prop instanceof ConnectionProfileSetup)
			{
				// Disposes connection pool. Do this only for the last application unloaded
				((ConnectionProfileSetup)prop).isModificationAllowed();
			}
		}
	}

	/**
	 * Call back for an application session end-point
	 */
	@Override
	public void onAppSessionEndPoint(EndPointPropCnr endpoint,
			AppSessionGyro domainGyro)
	{
		// Nothing to do
	}

	/**
	 * Called when an application session has started
	 * @param domainGyro Session
	 */
	@Override
	public void onApplicationSessionStarted(AppSessionGyro domainGyro)
	{
		// Nothing to do
	}

	/**
	 * Called when an application session has stopped
	 * @param domainGyro Session
	 */
	@Override
	public void onApplicationSessionStopped(AppSessionGyro domainGyro)
	{
		// Nothing to do
	}

	/*	------------------------------------------------------------------------------------------------------
	 * 	</IServerApplicationSetup>
	 * 	------------------------------------------------------------------------------------------------------
	 */
}
