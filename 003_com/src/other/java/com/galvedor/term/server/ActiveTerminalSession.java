/*
 * Exposes one terminal to the monitor as a property container holding copies of selected terminal
 * properties and a VALUE with connection state bits. Events on the container with a
 * HostSessionProps target start or stop a RemoteHostSession attached to the TerminalHost's
 * HostSession. Remote events connect, disconnect, suspend, resume or capture the host session,
 * after which the state is republished; errors and captures go back as remote events. Disposing
 * the container detaches the remote session and disposes the terminal host.
 */
package com.galvedor.term.server;

import com.galvedor.event.GEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.term.HostSession;
import com.galvedor.term.ee.EEMaster;
import com.galvedor.term.prop.HostSessionProps;
import com.galvedor.term.prop.TerminalProps;
import com.galvedor.term.remote.RemoteHostSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ActiveTerminalSession extends PropCnr implements ITerminalStateListener
{
    /**
     * Names of the terminal properties copied into the container; names the terminal lacks are
     * skipped.
     */
    protected final static String[] NAMES = { Atom.DESCR.getAtomName(),
        "terminalType", "associatePrinter", "preStart", Atom.FILENAME.getAtomName(), "captureFileName", 
        "terminalTypes", "hostCodepage", "TN3270E", "3270NumericFieldOverride", "5250KbdType", "luName", 
        "autoReconnect", "autoReconnectInterval", "autoReconnectAttempts", "keepAliveTimeout", "keepAliveNOP",
        Atom.SSL.getAtomName(), Atom.HOST.getAtomName(), Atom.PORT.getAtomName(), Atom.BIND.getAtomName(), 
        Atom.PROXYHOST.getAtomName(), Atom.PROXYPORT.getAtomName(), Atom.USER.getAtomName(),
        "smartInsert", "boxDrawing", "insertModePC", "typeAhead",        
    };
    
    /**
     * Local IDs of remote events received from the client; REMOTE_EVENT_CAPTURE also names the
     * event that sends the capture back.
     */
    protected final static int REMOTE_EVENT_CONNECT = 1;
    protected final static int REMOTE_EVENT_DISCONNECT = 2;
    protected final static int REMOTE_EVENT_SUSPEND = 3;
    protected final static int REMOTE_EVENT_RESUME = 4;
    protected final static int REMOTE_EVENT_CAPTURE = 5;
    
    /**
     * ID of the event sent back with an error message; it shares the value 1 with
     * REMOTE_EVENT_CONNECT but is used here only with triggerRemoteEvent.
     */
    protected final static int REMOTE_EVENT_ERROR = 1;
    
    private final TerminalHost terminalHost;
    protected HostSessionProps hostSessionProps;
    /**
     * Set only while a host session started through onEventSelf is attached.
     */
    private RemoteHostSession remoteSession;
    
    public ActiveTerminalSession()
    {
        super();
        // With no terminal host, onEventSelf starts and stops nothing and disposal disposes no
        // host.
        terminalHost = null;
    }
    
    ActiveTerminalSession( TerminalProps terminalProps, TerminalHost terminalHost )
    {
        super( terminalProps.getPropAtom() );
        this.terminalHost = terminalHost;
        for( String name : NAMES )
        {
            GProp prop = terminalProps.getProp(name);
            if( prop != null )
            {
                try
                {
                    // Clones so the container's values are its own copies; a property that cannot
                    // be cloned is left out.
                    addProp2( prop.clone() );
                }
                catch( CloneNotSupportedException cnse )
                {
                }
            }
        }
    }
    
    @Override
    protected void onPropDispose()
    {
        // The remote session is detached before the terminal host is disposed, which disconnects
        // the host session.
        hostSessionProps = null;
        if( remoteSession != null )
        {
            remoteSession.detachHostSession();
            remoteSession = null;
        }
        if( terminalHost != null )
        {
            terminalHost.dispose();
        }
        super.onPropDispose();
    }

    @Override
    public void onEventSelf( GEvent evt )
    {
        super.onEventSelf( evt );
        
        // Events with ID 2 start and ID 3 stop a host session, in each case only when the target
        // is a HostSessionProps.
        if( terminalHost != null )
        { 
            switch( evt.getEventID() )
            {
                case 2:
                    GProp evtTarget = evt.getEventTarget();
                    if( evtTarget instanceof HostSessionProps )
                    {
                        startHostSession( (HostSessionProps)evtTarget );
                    }
                    break;
                    
                case 3:
                    evtTarget = evt.getEventTarget();            
                    if( evtTarget instanceof HostSessionProps )
                    {
                        stopHostSession( (HostSessionProps)evtTarget );
                    }
                    break;
            }
        }
    }

    @Override
    public void onRemoteEvent( RemoteEvent evt )
    {
        // Connect, disconnect, suspend and resume do nothing without an attached remote session
        // and republish the state after acting; capture works on the terminal host's session
        // directly.
        switch( evt.getLocalID() )
        {
            case REMOTE_EVENT_CONNECT:
                if( remoteSession != null )
                {
                    remoteSession.getHostSession().connect();
                    onConnectionStateChanged();
                }
                break;
                
            case REMOTE_EVENT_DISCONNECT:
                if( remoteSession != null )
                {
                    remoteSession.getHostSession().disconnect();
                    onConnectionStateChanged();
                }
                break;
                
            case REMOTE_EVENT_SUSPEND:
                if( remoteSession != null )
                {
                    remoteSession.getHostSession().performSuspend();
                    onConnectionStateChanged();
                }
                break;
                
            case REMOTE_EVENT_RESUME:
                if( remoteSession != null )
                {
                    remoteSession.getHostSession().performResume();
                    onConnectionStateChanged();
                }
                break;
                
            case REMOTE_EVENT_CAPTURE:
                captureScreen();
                break;
        }
    }

    //*************************************************************************
    // Host session management.
    //*************************************************************************
    
    private void startHostSession( HostSessionProps hostSessionProps )
    {
        // Only one host session may be attached at a time; the assertion checks this only when
        // assertions are enabled.
        assert this.hostSessionProps == null : "Previous host session properties are defined";
        try
        {
            // Reuses the host's HostSession if one already exists, so remote sessions of this host
            // share it.
            HostSession hostSession = terminalHost.createHostSession();
            remoteSession = new RemoteHostSession( terminalHost.getWorker(), hostSessionProps, false, false );
            remoteSession.attachHostSession( hostSession, () -> onConnectionStateChanged() );
            // Stored only after attaching succeeded; on an IOException it stays null and the
            // client receives an error event instead.
            this.hostSessionProps = hostSessionProps;
    
            onConnectionStateChanged();
        }
        catch( IOException ioe )
        {
            reportError( "Failed establising host session: "+ioe.getLocalizedMessage() );
        }
    }

    private void reportError( String msg )
    {
        PropCnr errorProp = new PropCnr();
        // The message travels under the property name "error" in the payload of
        // REMOTE_EVENT_ERROR.
        errorProp.setString( "error", msg );
        triggerRemoteEvent( REMOTE_EVENT_ERROR, errorProp );
    }

    private void stopHostSession( HostSessionProps hostSessionProps )
    {
        // Only the props that started the session stop it; others are ignored.
        if( this.hostSessionProps == hostSessionProps )
        {
            remoteSession.detachHostSession();
            remoteSession = null;
            this.hostSessionProps = null;
        }
    }

    //*************************************************************************
    // Terminal State Listener notifications.
    //*************************************************************************

    @Override
    public void onConnectionStateChanged()
    {
        // Builds a bit mask from the host's state: 1 connected, 2 connect enabled, 4 disconnect
        // enabled, 8 suspend enabled, 16 resume enabled. A connected, unsuspended session gives
        // 1+4+8 = 13; no session gives 2.
        int state = 0;
        HostSession hostSession = terminalHost.getHostSession();
        if( hostSession != null && hostSession.isConnected() )
        {
            state |= 1;
        }
        if( terminalHost.isConnectEnabled() )
        {
            state |= 2;
        }
        if( terminalHost.isDisconnectEnabled() )
        {
            state |= 4;
        }
        if( terminalHost.isSuspendEnabled() )
        {
            state |= 8;
        }
        if( terminalHost.isResumeEnabled() )
        {
            state |= 16;
        }
        setInt( Atom.VALUE, state );
    }

    //*************************************************************************
    // Remote Method Invocations.
    //*************************************************************************

    private void captureScreen()
    {
        String error = null;
        HostSession hostSession = terminalHost.getHostSession();
        // A missing session, then a disconnected one, each yields an error message instead of a
        // capture.
        if( hostSession == null )
        {
            error = "No host session available for capture.";
        }
        else if( !hostSession.isConnected() )
        {
            error = "Cannot capture screen, host session is not connected.";
        }
        else
        {
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The screen is written to an in-memory stream, whose bytes go to the client as
                // the VALUE of the capture event.
                EEMaster.catchScreenAsEE( hostSession, baos, "REMOTE" );
                
                PropCnr capturePayload = new PropCnr();
                capturePayload.addProp2( new ByteArrayProp( Atom.VALUE, baos.toByteArray() ) );

                triggerRemoteEvent( REMOTE_EVENT_CAPTURE, capturePayload );
            }
            catch( IOException ioe )
            {
                error = "Capture failed: "+ioe.getLocalizedMessage();
            }
        }

        // Any of the three failures is sent to the client as one error event.
        if( error != null )
        {
            reportError( error );
        }
    }
}
