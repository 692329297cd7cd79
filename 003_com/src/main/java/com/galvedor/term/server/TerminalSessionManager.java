/*
 * Keeps the shared SessionsProp and one AppSessionManager per application session, keyed by its
 * gyro. assignSessions sets the properties once; a started application session gets a manager that
 * starts its sessions, a stopped one has its manager removed and disposed, end point requests add
 * that manager's monitor properties, and dispose tears everything down. The map and sessions are
 * changed under the lock on this, while calls into the managers run after the lock is released.
 */
package com.galvedor.term.server;

import com.galvedor.ILog;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;
import com.galvedor.term.prop.SessionsProp;

import java.util.HashMap;

public class TerminalSessionManager
{
    private final HashMap<IAppSessionGyro,AppSessionManager> managers = new HashMap<>(); 
    private SessionsProp sessions;
    
    public void assignSessions( SessionsProp sessions )
    {
        // A second assignment fails until dispose has set the field back to null.
        if( this.sessions != null )
        {
            throw new IllegalStateException( "Sessions already assigned" );
        }
        this.sessions = sessions;
    }
    
    public synchronized boolean isDisposed()
    {
        // Also true before any sessions have been assigned.
        return sessions == null;
    }
    
    public void dispose()
    {
        SessionsProp disposingSessions;
        AppSessionManager[] appSessionManagers;
        synchronized( this )
        {
            // A second call finds null and returns, so disposal runs once.
            if( sessions == null )
            {
                return;
            }
            disposingSessions = sessions;
            sessions = null;
            // Managers are copied under the lock and disposed outside it; null marks an empty map.
            appSessionManagers = managers.isEmpty() ? null : managers.values().toArray( new AppSessionManager[managers.size()] );
        }
       
        if( appSessionManagers != null )
        {
            // The count is of application session managers, e.g. three running application
            // sessions log "Disposing of 3 sessions".
            ILog.WARNING( getClass(), "Disposing of "+appSessionManagers.length+" sessions" );
            for( AppSessionManager manager : appSessionManagers )
            {
                manager.disposeSessions();
            }
        }
        
        disposingSessions.dispose();
        ILog.INFO( getClass(), "Terminal session manager disposed of" );
    }

    public void onApplicationSessionStarted( AppSessionGyro appSessionGyro )
    {
        String sessionID = appSessionGyro.getAppSessionInfo().toString();
        
        AppSessionManager appSessionManager;
        synchronized( this )
        {
            // A repeated start is logged and ignored, keeping the manager already in the map.
            if( managers.containsKey( appSessionGyro ) )
            {
                ILog.SEVERE( getClass(), "Application session manager already allocated: "+sessionID );
                return;
            }
            appSessionManager = new AppSessionManager( appSessionGyro );
            managers.put( appSessionGyro, appSessionManager );
        }
        
        ILog.INFO( getClass(), "Preparing application session manager: "+appSessionGyro.getAppSessionInfo() );
        appSessionManager.startSessions( sessions );
    }

    public void onApplicationSessionStopped( AppSessionGyro appSessionGyro )
    {
        AppSessionManager appSessionManager;
        synchronized( this )
        {
            // Removal under the lock means only one caller gets the manager to dispose.
            appSessionManager = managers.remove( appSessionGyro );
        }
        
        if( appSessionManager != null )
        {
            appSessionManager.disposeSessions();
        }
        else
        {
            ILog.WARNING( getClass(), "Application session manager not found: "+appSessionGyro.getAppSessionInfo() );
        }
    }

    public void onAppSessionEndPoint( EndPointPropCnr endPointProps, AppSessionGyro appSessionGyro )
    {
        AppSessionManager appSessionManager;
        synchronized( this )
        {
            appSessionManager = managers.get( appSessionGyro );
        }

        // Application sessions without a manager add nothing to the end point.
        if( appSessionManager != null )
        {
            appSessionManager.addEndPointProps( endPointProps );
        }
    }
}
