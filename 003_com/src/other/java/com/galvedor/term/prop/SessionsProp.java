/*
 * Server application setup for the terminal plugin. It holds terminal session definitions as
 * TerminalProps children and owns one TerminalSessionManager while an application is loaded.
 * Loading creates the manager under this object's lock and hands it a clone of this container, and
 * unloading detaches and disposes it. Session start and stop and endpoint events are forwarded to
 * the current manager. The field is volatile so these forwarding methods can read it without
 * locking.
 */
package com.galvedor.term.prop;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;
import com.galvedor.server.prop.IServerApplicationSetup;
import com.galvedor.server.prop.IServerApplicationSetupPropCnr;
import com.galvedor.server.prop.ServerApplicationSetupException;
import com.galvedor.term.TerminalPlugin;
import com.galvedor.term.server.TerminalSessionManager;

import java.util.ArrayList;
import java.util.List;

public class SessionsProp extends PropCnr implements IServerApplicationSetup, IServerApplicationSetupPropCnr
{
	/* Transient nodes */
	private volatile TerminalSessionManager sessionManager;

	public SessionsProp()
	{
	}

	public SessionsProp(Atom name)
	{
		super(name);
	}

	@Override
	public SessionsProp clone()
	{
		try
		{
			return (SessionsProp) super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			// Checked clone failure is turned into an unchecked InternalError.
			throw new InternalError("Shouldn't be", ex);
		}
	}

	public TerminalProps[] getSessions()
	{
		return getProps(TerminalProps.class);
	}

/* IServerApplicationSetup implementation */
	@Override
	public String getID()
	{
		return TerminalPlugin.PLUGIN_ID;
	}

	@Override
	public String getDescription()
	{
		return getString(Atom.DESCR, "Terminal sessions");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IServerApplicationSetupPropCnr> getSetupPropertyContainers(final PropCnr propCnr)
	{
		final List<IServerApplicationSetupPropCnr> list = new ArrayList<IServerApplicationSetupPropCnr>();
		// Only this container is returned, whatever container is passed in.
		list.add(this);
		return list;
	}

	@Override
	public String getDefaultName(PropCnr propCnr)
	{
		return "default";
	}

	@Override
	public void onApplicationLoad(final AppFactory appFactory) throws ServerApplicationSetupException
	{
		final TerminalSessionManager sessionManager2Annul;

		synchronized (this)
		{
			// A second load while a manager exists logs and returns without replacing the manager.
			if (this.sessionManager != null)
			{
				ILog.SEVERE(getClass(), "Application loadAllocating terminal session manager");
				return;
			}
			this.sessionManager = new TerminalSessionManager();
			// Kept in a local so assignSessions runs outside the lock.
			sessionManager2Annul = this.sessionManager;
		}

		// The manager receives a clone rather than this container.
		sessionManager2Annul.assignSessions(clone());

		ILog.INFO(getClass(), "Terminal session manager allocated");
	}

	@Override
	public void onApplicationUnload(final AppFactory appFactory)
	{
		final TerminalSessionManager sessionManager2Annul;

		synchronized (this)
		{
			// Taking and clearing the field under the lock means concurrent unloads dispose a
			// given manager once.
			sessionManager2Annul = sessionManager;
			sessionManager = null;
		}

		if (sessionManager2Annul != null)
			sessionManager2Annul.dispose();
		else
			ILog.WARNING(getClass(), "Clean-up of terminal session manager ignored as it has not been allocated");
	}

	@Override
	public void onApplicationSessionStarted(AppSessionGyro appSession)
	{
		// Reading the volatile field once keeps the null check and the call on the same manager
		// even if an unload clears the field in between.
		final TerminalSessionManager sessionManager2Annul = sessionManager;
		if (sessionManager2Annul != null)
			sessionManager2Annul.onApplicationSessionStarted(appSession);
		else
			ILog.SEVERE(getClass(), "Terminal manager not allocated to handle application session started: " + appSession.getAppSessionInfo());
	}

	@Override
	public void onApplicationSessionStopped(AppSessionGyro appSession)
	{
		final TerminalSessionManager sessionManager2Annul = sessionManager;
		if (sessionManager2Annul != null)
			sessionManager2Annul.onApplicationSessionStopped(appSession);
		else
			ILog.SEVERE(getClass(), "Terminal manager not allocated to handle application session stopped: " + appSession.getAppSessionInfo());
	}

	@Override
	public void onAppSessionEndPoint(EndPointPropCnr childPropCnr, AppSessionGyro appSession)
	{
		final TerminalSessionManager sessionManager2Annul = sessionManager;
		// Without a manager, endpoint events are dropped without logging, unlike session start and
		// stop.
		if (sessionManager2Annul != null)
			sessionManager2Annul.onAppSessionEndPoint(childPropCnr, appSession);
	}

}
