/*
 * Exposes a terminal host as a property container that local and remote clients drive.
 * Construction copies a fixed set of named settings from the terminal properties. A local event
 * with ID 2 aimed at a HostSessionProps opens a host session through the terminal host and wraps
 * it in a RemoteHostSession, and ID 3 closes it. Remote events connect, disconnect, suspend,
 * resume or capture that session. After each state change a bit mask of connection state and
 * enabled actions is stored under Atom.VALUE, and failures go back as remote error events carrying
 * an "error" string.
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

/**
 * Class represent an active terminal session
 */
public class ActiveTerminalSession extends PropCnr implements ITerminalStateListener {
    
    /**
     * Names of the properties that the package constructor copies from TerminalProps; a name the
     * source does not hold is skipped, so adding a name here is enough to carry a new setting into
     * the session.
     */
    protected static final String[] NAMES = {
        Atom.DESCR.getAtomName(),
        "terminalType",
        "associatePrinter",
        "preStart",
        Atom.FILENAME.getAtomName(),
        "captureFileName",
        
        "terminalTypes",
        "hostCodepage",
        "TN3270E",
        "3270NumericFieldOverride",
        "5250KbdType",
        "luName",
        
        "autoReconnect",
        "autoReconnectInterval",
        "autoReconnectAttempts",
        "keepAliveTimeout",
        "keepAliveNOP",
        Atom.SSL.getAtomName(),
        Atom.HOST.getAtomName(),
        Atom.PORT.getAtomName(),
        Atom.BIND.getAtomName(),
        Atom.PROXYHOST.getAtomName(),
        Atom.PROXYPORT.getAtomName(),
        Atom.USER.getAtomName(),
        "smartInsert",
        "boxDrawing",
        "insertModePC",
        "typeAhead"
    };

    /**
     * IDs matched against RemoteEvent.getLocalID in onRemoteEvent; REMOTE_EVENT_CAPTURE is also
     * the ID under which captured screen data is triggered back.
     */
    protected static final int REMOTE_EVENT_CONNECT     = 1;
    protected static final int REMOTE_EVENT_DISCONNECT  = 2;
    protected static final int REMOTE_EVENT_SUSPEND     = 3;
    protected static final int REMOTE_EVENT_RESUME      = 4;
    protected static final int REMOTE_EVENT_CAPTURE     = 5;

    /**
     * ID that setExtendsState passes to triggerRemoteEvent for every error report.
     */
    protected static final int REMOTE_EVENT_ERROR       = 1;

    /**
     * Properties of the open host session, null while none is open; closeHostSession compares
     * against it by identity.
     */
    protected HostSessionProps hostSessionProps;
    /**
     * Null when built with the no-argument constructor, and onEventSelf then ignores open and
     * close events.
     */
    private final TerminalHost terminalHost;
    /**
     * Wrapper around the attached host session; null before an open succeeds and after a close,
     * and remote connect, disconnect, suspend and resume requests are dropped while it is null.
     */
    private RemoteHostSession remoteSession;
    
    /**
     * Create an empty active terminal session
     */
    public ActiveTerminalSession() {
        terminalHost = null;
    }
    
    /**
     * Create an active terminal session, copying the known properties
     * of the terminal properties.
     */
    ActiveTerminalSession(TerminalProps terminalProps,TerminalHost terminalHost) {
        super(terminalProps.getPropAtom());
        this.terminalHost = terminalHost;

        // Each property is cloned so this session does not share property objects with the
        // TerminalProps it came from; one that cannot be cloned is left out without error.
        for (String name : NAMES) {
            GProp prop = terminalProps.getProp(name);
            if (prop != null) {
                try {
                    addProp2(prop.clone());
                } catch (CloneNotSupportedException e) {
                    /* IGNORE */
                }
            }
        }
    }
    
    /**
     * Prepare for prop tree disposal. Dispose host session and
     * the terminal host.
     */
    @Override
    protected void onPropDispose() {

        // Host session references are dropped and the remote session detached before the terminal
        // host is disposed, and the superclass cleanup runs last.
        this.hostSessionProps = null;
        if (this.remoteSession != null) {
            this.remoteSession.detachHostSession();
            this.remoteSession = null;
        }
        if (this.terminalHost != null) {
            this.terminalHost.dispose();
        }
        
        super.onPropDispose();
    }

    /**
     * Implement Host API
     * Process local open/close events
     */
    @Override
    public void onEventSelf(GEvent gevent) {
        super.onEventSelf(gevent);

        if (this.terminalHost != null) {
            // Event ID 2 opens and ID 3 closes a host session, and only when the event target is a
            // HostSessionProps; other IDs and targets get only the superclass handling.
            if (gevent.getEventID() == 2) {
                GProp prop = gevent.getEventTarget();
                if (prop instanceof HostSessionProps) {
                    openHostSession((HostSessionProps)prop);
                }
            }
            else if (gevent.getEventID() == 3) {
                GProp prop = gevent.getEventTarget();
                if (prop instanceof HostSessionProps) {
                    closeHostSession((HostSessionProps)prop);
                }
            }
        }
    }
    
    /**
     * Implement Remote API
     * Process remote connect, disconnect, suspend, resume and capture requests.
     */
    @Override
    public void onRemoteEvent(RemoteEvent revent) {
        // Each connection action calls onConnectionStateChanged right after, so the published mask
        // follows the request at once; capture needs no remote session because it reads the
        // terminal host's host session directly.
        switch (revent.getLocalID()) {
            case REMOTE_EVENT_CONNECT:
                if (this.remoteSession != null) {
                    this.remoteSession.getHostSession().connect();
                    onConnectionStateChanged();
                }
                break;

            case REMOTE_EVENT_DISCONNECT:
                if (this.remoteSession != null) {
                    this.remoteSession.getHostSession().disconnect();
                    onConnectionStateChanged();
                }
                break;

            case REMOTE_EVENT_SUSPEND:
                if (this.remoteSession != null) {
                    this.remoteSession.getHostSession().performSuspend();
                    onConnectionStateChanged();
                }
                break;

            case REMOTE_EVENT_RESUME:
                if (this.remoteSession != null) {
                    this.remoteSession.getHostSession().performResume();
                    onConnectionStateChanged();
                }
                break;

            case REMOTE_EVENT_CAPTURE:
                captureScreen();
                break;
                
        }
    }

    /**
     * Create a host session for the given properties. The terminal
     * protocol is defined in the terminal host. Failures are reported
     * as remote error events.
     */
    private void openHostSession(HostSessionProps hostSessionProperties) {
        // Opening twice without a close in between trips this assertion when assertions are
        // enabled.
        assert this.hostSessionProps == null : "Previous host session properties are defined";
        
        try {
            HostSession hostSession = this.terminalHost.createHostSession();
            this.remoteSession = new RemoteHostSession(
                this.terminalHost.getWorker(),
                hostSessionProperties,
                false,
                false
            );
            // The callback lets the remote session push later state changes into the mask;
            // hostSessionProps is set only after attaching, so an IOException thrown earlier
            // leaves it null.
            this.remoteSession.attachHostSession(hostSession, () -> onConnectionStateChanged());
            this.hostSessionProps = hostSessionProperties;
            
            onConnectionStateChanged();
        }
        catch (IOException ex) {
            setExtendsState("Failed establising host session: "+ex.getLocalizedMessage());
        }
    }
    
    /**
     * Report an error to the remote side
     */
    private void setExtendsState(String error) {
        // Errors travel as an EVENT container holding the message under "error", sent with
        // REMOTE_EVENT_ERROR.
        PropCnr state = new PropCnr(Atom.EVENT);
        state.setString("error", error);
        triggerRemoteEvent(REMOTE_EVENT_ERROR, state);
    }

    /**
     * Close a host session
     */
    private void closeHostSession(HostSessionProps hostSessionProperties) {
        // A close for properties other than those of the open session does nothing.
        if (this.hostSessionProps == hostSessionProperties) {
            this.remoteSession.detachHostSession();
            this.remoteSession = null;
            this.hostSessionProps = null;
        }
    }
    
    /**
     * State change event received from the termninal host.
     */
    @Override
    public void onConnectionStateChanged() {
        // Bit 1 means the host session is connected, and bits 2, 4, 8 and 16 mean connect,
        // disconnect, suspend and resume are enabled; a connected session that allows disconnect
        // and suspend stores 1 + 4 + 8 = 13 under Atom.VALUE.
        int mask = 0;
        
        HostSession session = this.terminalHost.getHostSession();
        if (session != null) {
            if (session.isConnected()) {
                mask |= 1;
            }
        }
        
        if (this.terminalHost.isConnectEnabled()) {
            mask |= 2;
        }
        if (this.terminalHost.isDisconnectEnabled()) {
            mask |= 4;
        }
        if (this.terminalHost.isSuspendEnabled()) {
            mask |= 8;
        }
        if (this.terminalHost.isResumeEnabled()) {
            mask |= 16;
        }
        
        setInt(Atom.VALUE, mask);
    }
    
    
    /**
     * Process a capture request. The captured screen is sent
     * as the data of a remote capture event.
     */
    private void captureScreen() {
        String error = null;
        
        // Capture is refused with an error event when there is no host session or it is not
        // connected.
        HostSession session = this.terminalHost.getHostSession();
        if (session == null) {
            error = "No host session available for capture.";
        }
        else if (!session.isConnected()) {
            error = "Cannot capture screen, host session is not connected.";
        }
        else {
            try {
                ByteArrayOutputStream xml = new ByteArrayOutputStream();
                // EEMaster writes the screen into an in-memory stream, whose bytes are sent as a
                // ByteArrayProp under Atom.VALUE in a capture event.
                EEMaster.catchScreenAsEE(session, xml, "REMOTE");
                
                PropCnr eventData = new PropCnr(Atom.EVENT);
                eventData.addProp2(new ByteArrayProp(Atom.VALUE, xml.toByteArray()));
                
                triggerRemoteEvent(REMOTE_EVENT_CAPTURE, eventData);
            }
            catch (IOException ex) {
                error = "Capture failed: "+ex.getLocalizedMessage();
            }
        }
        
        // Any refusal or IOException ends here as a single error event; a successful capture sends
        // none.
        if (error != null) {
            setExtendsState(error);
        }
    }
    
}
