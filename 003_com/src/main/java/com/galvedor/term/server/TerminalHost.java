/*
 * Connects one terminal's properties to a HostSession for one application session and tracks which
 * application screens the host screen currently matches. Each host registers in a list in the
 * application session's private storage, so getTerminalHost can find the host showing a screen;
 * dispose removes it. As session owner it receives screen, field, size and connection callbacks:
 * changes set dirty flags, handled by processScreenUpdates at once or, during a host data stream,
 * when the stream ends. Processing picks the popup window under the cursor and posts matchScreens
 * to the application worker, which refills matchingScreens and populates the VirtualSpace.
 */
package com.galvedor.term.server;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.Position;
import com.galvedor.SessionInfo;
import com.galvedor.Worker;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.VSField;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.HostSessionListener;
import com.galvedor.term.HostSessionOwner;
import com.galvedor.term.HostSessionPeer;
import com.galvedor.term.prop.ScreenFieldProp;
import com.galvedor.term.prop.ScreenMatcher;
import com.galvedor.term.prop.ScreenProp;
import com.galvedor.term.prop.TerminalModelSettings;
import com.galvedor.term.prop.TerminalProps;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TerminalHost implements HostSessionOwner
{
    /** Name of the list of the terminal hosts of an application session in its private data */
    private static final String STORAGE_NAME = TerminalHost.class.getName();

    private final TerminalProps terminalProps;
    private final AppSessionGyro gyro;
    /**
     * Written only under the lock in createHostSession and read without a lock elsewhere, so
     * volatile makes a newly created session visible to other threads.
     */
    private volatile HostSession hostSession;
    /**
     * Given a new ID at construction; its remote address comes from the properties when the
     * session is created and is replaced with the socket's address on connect.
     */
    private final SessionInfo sessionInfo = new SessionInfo( SessionInfo.getNextID(), null, null );
    private final GenericListener<ITerminalStateListener> listeners = new GenericListener<>( ITerminalStateListener.class );
    /**
     * screenDirty and fieldsDirty are set by the change callbacks and cleared by
     * processScreenUpdates or when the session connects; screenSizeDirty is only cleared by
     * processScreenUpdates.
     */
    private boolean screenDirty;
    private boolean screenSizeDirty;
    private boolean fieldsDirty;
    /**
     * Guarded by its own monitor; replaced as a whole by matchScreens and emptied when the session
     * disconnects.
     */
    private final ArrayList<ScreenProp> matchingScreens = new ArrayList<>();
    /**
     * Built on first use by getScreenMatcher and then kept; it stays null while there are no
     * screens or module settings, so building is retried.
     */
    private ScreenMatcher screenMatcher;
    
    public TerminalHost( TerminalProps terminalProps, AppSessionGyro gyro )
    {
        this.terminalProps = terminalProps;
        this.gyro = gyro;
        // Registering here means the host stays findable through getTerminalHost until dispose is
        // called.
        getTerminalHosts( gyro ).add( this );
    }
    
    public void dispose()
    {
        // Unregisters first so getTerminalHost stops returning this host, then stops listening
        // before disconnecting so callbacks raised by the disconnect are not handled here.
        getTerminalHosts( gyro ).remove( this );
        if( hostSession != null )
        {
            hostSession.removeListener( this );
            hostSession.disconnect();
        }
        listeners.clear();
    }

    @SuppressWarnings( "unchecked" )
    private static List<TerminalHost> getTerminalHosts( IAppSessionGyro gyro )
    {
        // computeIfAbsent creates the list on the first call for an application session; a
        // CopyOnWriteArrayList lets getTerminalHost iterate a snapshot while hosts are added or
        // removed.
        return (List<TerminalHost>)gyro.getAppSessionInfo().getPrivateStorageMap().computeIfAbsent( STORAGE_NAME, name -> new CopyOnWriteArrayList<TerminalHost>() );
    }

    /**
     * Returns the terminal host of an application session that shows a screen.
     *
     * @return the terminal host, or null if no terminal session of the application session matches the screen
     */
    public static TerminalHost getTerminalHost( IAppSessionGyro gyro, ScreenProp screen )
    {
        // Hosts are checked in registration order, each under its own screen lock; if two hosts
        // match the same screen, the earlier one is returned.
        for( TerminalHost terminalHost : getTerminalHosts( gyro ) )
        {
            synchronized( terminalHost.matchingScreens )
            {
                if( terminalHost.matchingScreens.contains( screen ) )
                    return terminalHost;
            }
        }
        return null;
    }

    public boolean addListener( ITerminalStateListener listener )
    {
        return listeners.addListener( listener );
    }
    
    public boolean removeListener( ITerminalStateListener listener )
    {
        return listeners.removeListener( listener );
    }
    
    public HostSession createHostSession() throws IOException
    {
        HostSession createdHostSession = null;
        HostSession lastHostSession;
        // The lock allows one HostSession per host: concurrent callers all get the first one
        // created, and only the creating call notifies the listeners, outside the lock.
        synchronized( this )
        {
            lastHostSession = hostSession;
            if( lastHostSession == null )
            {
                String host = terminalProps.getHost();
                if( host != null )
                {
                    sessionInfo.assignRemoteAddress( new InetSocketAddress( host, terminalProps.getPort() ), host, host, terminalProps.getPort(), terminalProps.isSecure() );
                } 
                lastHostSession = new HostSession( terminalProps.getPropName(), terminalProps, this );
                hostSession = lastHostSession;
                createdHostSession = lastHostSession;
            }
        }
        
        if( createdHostSession != null )
        {
            notifyConnectionListeners();
        }
       
        return lastHostSession; 
    }
    
    public HostSession getHostSession()
    {
        return hostSession;
    }

    public ScreenProp[] getMatchingScreens()
    {
        synchronized( matchingScreens )
        {
            // Returns a copy taken under the lock, or the shared empty array when nothing matches.
            return matchingScreens.isEmpty() ? ScreenProp.EMPTY_ARRAY : matchingScreens.toArray( new ScreenProp[matchingScreens.size()] );             
        }
    }

    /**
     * Handles the pending dirty flags and returns a bit mask of what changed: 1 for the screen, 2
     * for the fields, so both dirty give 3.
     */
    private int processScreenUpdates()
    {
        int updates = 0;
        if( screenDirty )
        {
            updates |= 1;
        }
        
        HostScreen hostScreen = hostSession.getScreen();
        if( fieldsDirty )
        {
            hostSession.refreshHostFields();
            updates |= 2;
        }
       
        if( screenSizeDirty )
        {
            // A size change has no handling of its own here; the screenDirty set with it drives
            // the re-analysis below.
            screenSizeDirty = false;
        }
    
        if( fieldsDirty || screenDirty )
        {
            hostScreen.analyzePopupWindows();
            int popupWindowCount = hostScreen.getPopupWindowCount();
            
            if( popupWindowCount > 1 )
            {
                Position cursorPosition = hostSession.getCursor();
                int insideIndex = -1;
    
                int pwIndex = 0;
                int insideCount = 0;
                while( pwIndex < popupWindowCount )
                {
                    if( hostScreen.getPopupWindow( pwIndex ).isInside( cursorPosition ) )
                    {
                        insideIndex = pwIndex;
                        insideCount++;
                    }
                    pwIndex++;
                }
    
                // The current window changes only when exactly one window contains the cursor:
                // with three windows and the cursor only in window 2, window 2 becomes current; if
                // it is in windows 0 and 2, nothing changes. With one popup window or none the
                // block is skipped.
                if( insideCount == 1 )
                {
                    hostScreen.setCurrentPopupWindow( insideIndex );
                }
            }
    
            // Flags are cleared before the matching is posted, so changes arriving meanwhile mark
            // the screen dirty again.
            screenDirty = false;
            fieldsDirty = false;
            onScreenChanged( null, false );
        }
        
        return updates;
    }
    
    public void onScreenChanged( ScreenProp screen, boolean reset )
    {
        HostSession session = hostSession;
        // Matching is only posted while the session is connected; the captured session lets
        // matchScreens drop the work if hostSession has been replaced by then.
        if( session != null && session.isConnected() )
        {
            // The screens are matched and the VirtualSpace of the session populated on the worker of the session
            gyro.post( () -> matchScreens( session ) );
        }
    }

    /**
     * Identifies the screen of the host session among the screens of the application and populates the VirtualSpace of
     * the application session with the fields of the matching screens.
     */
    private void matchScreens( HostSession session )
    {
        ScreenMatcher matcher = getScreenMatcher();
        // Returns early if no matcher can be built or if the session was replaced or disconnected
        // after the work was posted.
        if( matcher == null || session != hostSession || !session.isConnected() )
            return;
        HostScreen hostScreen = session.getScreen();
        ArrayList<ScreenProp> matches = new ArrayList<>( 2 );
        // Matching runs under the host screen's lock object, so it reads the screen in one state.
        synchronized( hostScreen.getLockObject() )
        {
            matcher.getMatchingScreen( hostScreen, matches );
        }
        // The list is swapped under its lock, and populating runs outside it so getTerminalHost
        // and getMatchingScreens are not held up.
        synchronized( matchingScreens )
        {
            matchingScreens.clear();
            matchingScreens.addAll( matches );
        }
        for( ScreenProp matching : matches )
            matching.populateVirtualSpace( hostScreen, false );
    }

    /**
     * Creates the screen matcher of the screens of the application (the module directory "screen") with the terminal
     * settings of the module, and makes the screen fields listen to the fields of the VirtualSpace of the session.
     */
    private ScreenMatcher getScreenMatcher()
    {
        if( screenMatcher == null )
        {
            AppFactory appFactory = gyro.getAppFactory();
            ArrayList<ScreenProp> screens = new ArrayList<>();
            for( ModuleProjectPropCnr project : appFactory.getModuleProjects() )
                project.getAllProps( ScreenProp.class, screens );
            // Returning null without caching lets a later call build the matcher once screens or
            // settings exist.
            if( screens.isEmpty() || appFactory.getModuleSettings() == null )
                return null;
            try
            {
                screenMatcher = new ScreenMatcher( screens.toArray( ScreenProp.EMPTY_ARRAY ), new TerminalModelSettings( appFactory.getModuleSettings() ) );
            }
            catch( PropException e )
            {
                // Since the failure is not cached, invalid settings are logged again on each
                // matching attempt.
                ILog.SEVERE( getClass(), "Terminal Session '" + terminalProps.getPropName() + "': invalid terminal settings", e );
                return null;
            }
            screenMatcher.prepareForServer();
            for( ScreenProp screen : screens )
            {
                for( ScreenFieldProp field : screen.getFields().getFields() )
                {
                    // Fields without a VSField, or whose component has no virtualized counterpart
                    // in this session, get no listener.
                    VSField vsField = field.getVSField() != null ? gyro.getVirtualizedVSComponent( field.getVSField() ) : null;
                    if( vsField != null )
                        vsField.addFieldListener( field );
                }
            }
        }
        return screenMatcher;
    }

    //*************************************************************************
    // HostSesssionOwner implementation.
    //*************************************************************************



    @Override
    public int onHostDataStreamProcessing( HostSessionPeer peer, boolean isProcessing )
    {
        // At the end of a host data stream the changes flagged during it are processed together
        // and their bit mask returned; the start returns 0.
        if( !isProcessing )
        {
            return processScreenUpdates();
        }
        return 0;
    }

    /**
     * The page goes to the clients of the host session (its remote sessions), which print it.
     */
    @Override
    public void onHostPrintPage( HostSessionPeer peer )
    {
        for( HostSessionListener listener : peer.getHostSession().getListeners() )
        {
            // The host itself is skipped, as calling its own onHostPrintPage would recurse without
            // end.
            if( listener != this && listener instanceof HostSessionOwner )
                ((HostSessionOwner)listener).onHostPrintPage( peer );
        }
    }

    /**
     * The clients of the host session (its remote sessions) print the screen.
     */
    @Override
    public boolean printSession( HostSessionPeer peer )
    {
        boolean printed = false;
        for( HostSessionListener listener : peer.getHostSession().getListeners() )
        {
            if( listener != this && listener instanceof HostSessionOwner )
                printed |= ((HostSessionOwner)listener).printSession( peer );
        }
        return printed;
    }

    @Override
    public Worker getWorker() throws IOException
    {
        return gyro.getAppWorker();
    }
    
    @Override
    public SessionInfo getSessionInfo()
    {
        return sessionInfo;
    }

    @Override
    public void onScreenChange( HostSessionPeer peer, int firstChanged, int lastChanged )
    {
        // Callbacks from a session other than the current one are ignored; during a host data
        // stream the change is only flagged and processed when the stream ends.
        if( peer.getHostSession() == hostSession )
        {
            screenDirty = true;
            if( ! hostSession.isProcessingDataStream() )
            {
                processScreenUpdates();
            }
        }
    }

    @Override
    public void onFieldChange( HostSessionPeer peer )
    {
        if( peer.getHostSession() == hostSession )
        {
            fieldsDirty = true;
            if( ! hostSession.isProcessingDataStream() )
            {
                processScreenUpdates();
            }
        }
    }

    @Override
    public void onScreenSizeChange( HostSessionPeer peer, int width, int height )
    {
        if( peer.getHostSession() == hostSession )
        {
            screenSizeDirty = true;
            // screenDirty is set as well, because processScreenUpdates re-analyzes only on screen
            // or field changes.
            screenDirty = true;
            if( ! hostSession.isProcessingDataStream() )
            {
                processScreenUpdates();
            }
        }
    }

    @Override
    public void onCursorPositionChange( HostSessionPeer peer, int column, int row )
    {
    }

    @Override
    public void onConnectChange( HostSessionPeer peer, boolean isConnected )
    {
        if( peer.getHostSession() == hostSession )
        {
            if( isConnected )
            {
                // Flags left from before the connect are dropped, so old changes are not processed
                // on the new connection.
                screenDirty = fieldsDirty = false;
                SocketCommNIO comm = hostSession.getPeer().getComm();
                if( comm != null )
                {        
                    comm.doResolveHostNames = true;
                    String remoteHost = comm.getRemoteHost();
                    // Replaces the address taken from the properties with the socket's actual
                    // address and port, keeping the domain already stored.
                    sessionInfo.assignRemoteAddress( comm.getSocketAddress(), remoteHost, sessionInfo.getDomain(), comm.port, comm.isSecure() );
                } 
            }
            else
            {
                // a session that is not connected shows no screen
                synchronized( matchingScreens )
                {
                    matchingScreens.clear();
                }
            }
            notifyConnectionListeners();
        }
    }

    private void notifyConnectionListeners()
    {
        listeners.forEach( l -> l.onConnectionStateChanged() );
    }

    @Override
    public void onStateChange( HostSessionPeer peer )
    {
        if( peer.getHostSession() == hostSession )
        {
            notifyConnectionListeners();
        }
    }

    @Override
    public void soundAlarm( HostSessionPeer peer )
    {
    }

    @Override
    public void onSessionFailure( HostSessionPeer peer, Throwable t )
    {
        // An EOFException is not logged; unlike the other callbacks, listeners are notified
        // whatever session reported the failure.
        if( !(t instanceof EOFException) )
        {
            ILog.WARNING( getClass(), "Terminal Session '"+terminalProps.getPropName()+"': Host Communication Error: "+t.getLocalizedMessage() );
        }
        
        notifyConnectionListeners();        
    }

    @Override
    public void onHostDataStreamProcessing( HostSessionPeer peer, boolean isProcessing, int timeElapsedInMillis )
    {
        
    }

    public boolean isConnectEnabled()
    {
        // The four enable checks feed the state bits of ActiveTerminalSession: connect is enabled
        // with no session or one that is neither connected, connecting nor reconnecting.
        return hostSession == null || (! hostSession.isConnected() && ! hostSession.isConnecting() && ! hostSession.isReconnecting());
    }
    
    public boolean isSuspendEnabled()
    {
        return hostSession != null && hostSession.isConnected() && ! hostSession.isSuspended();
    }
    
    public boolean isResumeEnabled()
    {
        return hostSession != null && hostSession.isSuspended();
    }

    public boolean isDisconnectEnabled()
    {
        // Disconnect is enabled while the session is connected, connecting or reconnecting.
        return hostSession != null && (hostSession.isConnected() || hostSession.isConnecting() || hostSession.isReconnecting());
    }
}
