/*
 * Plugs the terminal module into server application setup. It reports its plugin ID and
 * description, offers itself as the only setup container, and owns a TerminalSessionManager while
 * an application is loaded. Load creates the manager under a lock and hands it a clone of this
 * container, and unload detaches the manager and disposes it. Session start, stop and end-point
 * events are forwarded to the manager when one exists.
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
    // Transient data
    private TerminalSessionManager sessionManager;

    // ------------------------- CONSTRUCTOR(S) ---------------------------------------------------------------------------------
    public SessionsProp()
    {}

    public SessionsProp( final Atom atom )
    {
        super(atom);
    }

    // ===========================
    // Prop Infrastructure
    // ===========================

    @Override
    public SessionsProp clone()
    {
        SessionsProp sp;
        try {
            // A CloneNotSupportedException from super.clone is rethrown as InternalError.
            sp = (SessionsProp)super.clone();
        }catch(CloneNotSupportedException x) {
            throw new InternalError( "Shouldn't be", x );
        }

        return sp;
    }

    // =================
    // Accessors
    // =================

    public TerminalProps[] getSessions()
    {
        return getProps( TerminalProps.class );
    }

    @Override
    public String getID()
    {
        return TerminalPlugin.PLUGIN_ID;
    }

    @Override
    public String getDescription()
    {
        return getString( Atom.DESCR, "Terminal sessions" );
    }

    @Override
    public List<IServerApplicationSetupPropCnr> getSetupPropertyContainers( final PropCnr folder )
    {
        // Currently a single element
        final List<IServerApplicationSetupPropCnr> result = new ArrayList<>();
        result.add( this );

        return result;
    }

    @Override
    public String getDefaultName( final PropCnr folder )
    {
        return "default"; // This is the only container for this plugin id
    }

    // ---- IServerApplicationSetup INTERFACE ----------------------------------------------------------------------------------------------------------

    @Override
    public void onApplicationLoad( final AppFactory target ) throws ServerApplicationSetupException
    {
        final TerminalSessionManager tsm;
        // Checking and assigning under one lock means a second load logs and returns instead of
        // creating a second manager.
        synchronized( this ) // to avoid two concurrent load / unload
        {
            if( this.sessionManager != null )
            {
                ILog.SEVERE( getClass(), "Application loadAllocating terminal session manager" );
                return;
            }
            tsm = this.sessionManager = new TerminalSessionManager();
        }

        // The manager receives a clone, not this container, and this happens outside the lock.
        tsm.assignSessions( clone() );
        ILog.INFO( getClass(), "Terminal session manager allocated" );
    }

    @Override
    public void onApplicationUnload( final AppFactory target )
    {
        TerminalSessionManager tsm;
        synchronized( this ) // to avoid two concurrent load / unload
        {
            // Swapping in null under the lock lets only one unload call get the manager. Dispose
            // then runs outside the lock.
            tsm = this.sessionManager;
            this.sessionManager = null;
        }

        if( tsm != null )
            tsm.dispose();
        else
            ILog.WARNING( getClass(), "Clean-up of terminal session manager ignored as it has not been allocated" );
    }

    // ----- APPLICATION SESSION EVENTS ---------------------------------------------------------------------------------------

    @Override
    public void onApplicationSessionStarted( final AppSessionGyro appSession )
    {
        final TerminalSessionManager tsm = this.sessionManager;
        if (tsm != null) tsm.onApplicationSessionStarted(appSession);
        else {
            ILog.SEVERE( getClass(),
                         "Terminal manager not allocated to handle application session started: " + appSession.getAppSessionInfo() );
        }
    }

    @Override
    public void onApplicationSessionStopped( final AppSessionGyro appSession )
    {
        final TerminalSessionManager tsm = this.sessionManager;
        if (tsm != null) tsm.onApplicationSessionStopped(appSession);
        else {
            ILog.SEVERE( getClass(),
                         "Terminal manager not allocated to handle application session stopped: " + appSession.getAppSessionInfo() );
        }
    }

    @Override
    public void onAppSessionEndPoint( final EndPointPropCnr endPoint,
                                      final AppSessionGyro appSession )
    {
        final TerminalSessionManager tsm = this.sessionManager;
        // With no manager, end-point events are dropped without logging, unlike the start and stop
        // events.
        if (tsm != null) tsm.onAppSessionEndPoint(endPoint, appSession);
    }
}
