/*
 * Runs the terminal sessions of one application session from its own clone of the shared
 * SessionsProp. startSessions creates the host of each pre-started terminal on the calling thread
 * and connects it on a thread of the application's thread group. disposeSessions disposes the
 * clone, and addEndPointProps shows the active sessions in the monitor while the clone is not
 * disposed.
 */
package com.galvedor.term.server;

import com.galvedor.ILog;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;
import com.galvedor.term.prop.SessionsProp;
import com.galvedor.term.prop.TerminalProps;

import java.io.IOException;

public class AppSessionManager
{
    private final AppSessionGyro gyro;
    private SessionsProp sessions;
    
    AppSessionManager( AppSessionGyro appSessionGyro )
    {
        this.gyro = appSessionGyro;
    }
    
    public AppSessionGyro getAppSessionGyro()
    {
        return gyro;
    }

    void startSessions( SessionsProp sessionsProp )
    {
        // The clone keeps this application session's terminal state apart from the shared
        // properties and from other application sessions.
        sessions = sessionsProp.clone();
        for( TerminalProps terminalProps : sessions.getSessions() )
        {
            if( terminalProps.isPreStarted() )
            {
                // created now, so that the end points of the session show it
                terminalProps.createTerminalHost( gyro );
                Runnable pluginStart = () -> prepareTerminal( terminalProps );
                gyro.getAppThreadGroup().startThread( pluginStart, "TermPrepare", 3 );
            }
        }
    }

    private void prepareTerminal( TerminalProps terminalProps )
    {
        // Checked again on the new thread, since the sessions may be disposed before it runs.
        if( terminalProps.isDisposed() == false )
        {
            TerminalHost terminalHost = terminalProps.createTerminalHost( gyro );
            try
            {
                terminalHost.createHostSession().connect();
            }
            catch( IOException ioe )
            {
                // A failure that comes from disposal during the connect is not logged.
                if( terminalProps.isDisposed() == false )
                {
                    ILog.SEVERE( getClass(), "Failed preparing terminal session at application session start", "Application session = "+gyro.getAppSessionInfo(), ioe );
                }
            }
        }
    }
    
    public boolean isDisposed()
    {
        return sessions.isDisposed();
    }

    void disposeSessions()
    {
        sessions.dispose();
    }

    void addEndPointProps( EndPointPropCnr endPointProps )
    {
        // Read once so the null check and the use see the same value.
        SessionsProp sessions = this.sessions;
        if( sessions != null && sessions.isDisposed() == false )
        {
            endPointProps.addProp2( new ActiveTerminalSessions( sessions ) );
        }
    }

}
