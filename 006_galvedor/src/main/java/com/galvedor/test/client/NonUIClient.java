/*
 * Runs one client session without a user interface against a server over a WebSocket, through a
 * TransactionComm that reports back through the TransactionCommListener callbacks below. connect()
 * rotates through the destination servers, builds the request URI with app, user, language, device
 * parameters and a DHKey public key, and opens the socket. The server answers with management
 * transactions that assign a session ID, after which the encrypted password is sent and the mode
 * becomes OPEN. Property changes are queued on the Worker thread, sent with rolling serials and
 * kept in sendQueue until acknowledged, so a reconnect can resend them. Closure either pauses the
 * session for reconnect() or disposes of it and removes it from the ClientManager.
 */
package com.galvedor.test.client;

import com.galvedor.GConstants;
import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.ServerConstants;
import com.galvedor.SessionInfo;
import com.galvedor.Utilities;
import com.galvedor.Worker;
import com.galvedor.WorkerTask;
import com.galvedor.comm.GCloseCodes;
import com.galvedor.comm.GManagementConstants;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.comm.session.ISessionTransMgr;
import com.galvedor.comm.statistics.SessionConnectionStatistics;
import com.galvedor.comm.statistics.SessionStatistics;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.nio.WebSocketException;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.IPropMgrOwner;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.SSLCommProps;
import com.galvedor.prop.SocketCommProps;
import com.galvedor.prop.TransactionCommProps;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.server.client.DHKey;
import com.galvedor.virtual.ThreadGroupType;
import com.galvedor.virtual.VirtualThreadGroup;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLEngine;

/**
 * The session state below is shared between the Worker thread and the callers of connect(),
 * dispose() and the other public methods, which is why several methods lock this object or
 * sendQueue.
 */
public class NonUIClient implements
        GConstants,
        GManagementConstants,
        TransactionCommListener,
        ISessionTransMgr,
        EventListener,
        IPropMgrOwner {

    private final ClientManager manager;
    private final SessionInfo sessionInfo;
    /**
     * Named sessionName-id by the constructor; it owns the worker thread and supplies the name
     * used in close reasons.
     */
    private final VirtualThreadGroup threadGroup;
    private final Worker worker;
    private final Thread workerThread;
    /**
     * Replaced by a fresh instance carrying over the old one in onCommConnected after a reconnect,
     * so callers should not keep a reference across reconnects.
     */
    private SessionStatistics statistics = new SessionStatistics();

    private final LinkedHashSet<DestinationServer> destinations = new LinkedHashSet<>();
    /**
     * Kept between connect() calls so each new connection takes the next destination in insertion
     * order, wrapping to the first when exhausted.
     */
    private Iterator<DestinationServer> destinationIterator;

    /**
     * Counted only for errors while CONNECTING and reset to zero by onCommConnected.
     */
    private int failedAttempts;
    private DestinationServer currentDestination;
    private SessionMode sessionMode;
    private String sessionId;
    /**
     * Milliseconds, from the seconds value in management sub-code 10; zero means handlePause
     * disposes of the session instead of pausing.
     */
    private long maxDormTime;
    private long lastFailureTime;

    private TransactionComm comm;
    /**
     * Serial for the next outgoing normal transaction, in the range 1 to 65535 and wrapping to 1,
     * since serial 0 marks management transactions.
     */
    private int sendSerial;
    /**
     * Oldest serial not yet acknowledged; cleanupSendQueue advances it up to the serial the server
     * acknowledges.
     */
    private int ackSerial;
    /**
     * Serial expected on the next normal transaction from the server; also sent as the serial
     * parameter of a reconnect URI.
     */
    private int receiveSerial;
    /**
     * Transactions sent but not yet acknowledged, keyed by serial; processReconnect resends from
     * here and cleanupSendQueue removes entries.
     */
    private final HashMap<Integer, SendTransaction> sendQueue = new HashMap<>(20);

    private boolean closedByRemote;
    /**
     * True while a sendUiChanges task is queued on the worker, so bursts of events queue only one
     * task.
     */
    private boolean postPending;
    private boolean verbose;

    /**
     * Defaults that the constructor overwrites with the ClientManager values; setWriteCacheParams
     * validates new ones.
     */
    private int cacheMinSize = 8;
    private int cacheMaxSize = 100;
    private int cacheSize = 700;

    private SSLCommProps sslProps;

    /**
     * Created anew for each fresh connect; its public key goes in the URI, and sub-code 10
     * completes it with the server key to encrypt the password.
     */
    private DHKey dhKey;
    private String appId;
    private String language;
    private String userId;
    private String password;

    private PropMgr propMgr;
    private ClientProps rootProp;
    private boolean disposed;

    /**
     * Null when the server reports not busy; replaced on every busy-state transaction.
     */
    private BusyState busyState;
    private int busySerial;

    /**
     * Copies settings from the manager, then starts the worker thread at once, so the object
     * already owns a running thread before connect() is called; an empty destination list only
     * fails later in connect().
     */
    public NonUIClient(ClientManager manager, String sessionName, DestinationServer... destinations) throws IOException {
        this.manager = manager;
        this.destinations.addAll(Arrays.asList(destinations));
        verbose = manager.isVerbose();
        cacheMinSize = manager.cacheMinLength;
        cacheMaxSize = manager.cacheMaxLength;
        cacheSize = manager.cacheCount;
        appId = manager.appId;
        language = manager.language;
        userId = manager.userId;
        password = manager.password;

        long id = SessionInfo.getNextID();
        sessionInfo = new SessionInfo(id, null, null);

        // Without a name, the simple class name is used, for example a subclass MyClient gives
        // thread names such as MyClient-42 and MyClient-Worker-42.
        if (sessionName == null) {
            String className = getClass().getName();
            sessionName = className.substring(className.lastIndexOf('.') + 1);
        }

        threadGroup = new VirtualThreadGroup(ThreadGroupType.CLIENT_SESSION, sessionName + '-' + id, sessionInfo);
        worker = new Worker(sessionInfo);
        worker.setVerbose(verbose);
        sessionInfo.setWorker(worker);
        workerThread = threadGroup.startThread(worker::process, sessionName + "-Worker-" + id);

        setSessionMode(SessionMode.INIT);
    }

    public final boolean isVerbose() {
        return verbose;
    }

    public final void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public final boolean isDisposed() {
        return disposed;
    }

    public final void dispose() {
        doDispose(false);
    }

    /**
     * A plain dispose runs only once, while doAbort=true runs again even after disposal, so a
     * graceful close that is pending can be turned into an abort. With no connection, only the
     * properties are disposed and the mode is left unchanged.
     */
    @Override
    public final void doDispose(boolean doAbort) {

        synchronized (this) {
            if (disposed && !doAbort) {
                return;
            }
            // Set this status early to prevent re-opening
            disposed = true;
        }

        lastFailureTime = 0;

        log(3, "doDispose: doAbort = " + doAbort);
        PropCnr rootProp = this.rootProp;
        if (rootProp != null) {
            rootProp.dispose();
        }

        // A local copy is used because openConnection and onCommConnected can replace the field
        // from another thread during disposal.
        TransactionComm comm = this.comm;
        if (comm != null) {
            worker.dispose();
            if (comm.isClosed()) {
                statistics.setClosed(SessionConnectionStatistics.State.DISPOSED);
                setSessionMode(SessionMode.DISPOSED);
                manager.removeClient(this);
            } else {
                // doAbort closes at once and completes the removal here, while the graceful path
                // below leaves the removal to onCommClosed.
                if (doAbort && !comm.isClosed()) {
                    statistics.setClosed(SessionConnectionStatistics.State.DISPOSED_ABORT);
                    setSessionMode(SessionMode.DISPOSED);
                    comm.close();
                    manager.removeClient(this);
                } else {
                    // The connection closes later; onCommClosed() then completes the disposal
                    statistics.setClosed(SessionConnectionStatistics.State.CLOSING);
                    setSessionMode(SessionMode.CLOSING);
                    comm.close(1000, "Disposed " + threadGroup.getName());
                }
            }
        }
    }

    /**
     * Messages at level 2 or higher always reach ILog; lower levels only when verbose. The session
     * ID, once assigned by the server, prefixes each message.
     */
    protected void log(int level, String message, Object... args) {
        if (verbose || level >= 2) {
            if (sessionId != null) {
                message = sessionId + ": " + message;
            }
            ILog.log(level, getClass(), message, args);
        }
    }

    /**
     * Reached from onCommClosed for pausing close codes; a server that gave no dorm time cannot
     * keep the session, so it is disposed of.
     */
    private void handlePause() {
        if (maxDormTime > 0) {
            log(2, "onPause: dormTime = " + Utilities.formatEnglishDuration(maxDormTime));
            onPaused(maxDormTime);
        } else {
            log(2, "onPause: dormTime not specified, disposing of session");
            dispose();
        }
    }

    /**
     * Called with the dorm time in milliseconds; the session can be resumed with reconnect()
     * within that time.
     */
    protected void onPaused(long dormTime) {
        // Override to do something
    }

    @Override
    public final SessionStatistics getSessionStatistics() {
        return statistics;
    }

    /**
     * Returns a snapshot, so later addDestination calls do not change an array already returned.
     */
    public final DestinationServer[] getDestinations() {
        synchronized (destinations) {
            return destinations.toArray(new DestinationServer[destinations.size()]);
        }
    }

    public final boolean addDestination(DestinationServer destination) {
        synchronized (destinations) {
            return destinations.add(destination);
        }
    }

    /**
     * A count of zero turns caching off and forces both lengths to zero whatever was passed.
     * Otherwise every limit must hold, for example (8, 100, 700) passes while (8, 8, 700) fails
     * because maxLength must exceed minLength. The values take effect at the next openConnection.
     */
    public final void setWriteCacheParams(int minLength, int maxLength, int count) {

        if (count == 0) {
            minLength = 0;
            maxLength = 0;
        } else if (maxLength <= minLength || minLength < 7 || maxLength > 1024 || count < 10 || count > 2048) {
            throw new IllegalArgumentException("Arguments not valid");
        }

        cacheMinSize = minLength;
        cacheMaxSize = maxLength;
        cacheSize = count;
    }

    protected final void setSSLProperties(SSLCommProps sslProps) {
        if (sslProps != null) {
            // Always use a copy, so the original remains unmodified...
            sslProps = sslProps.clone();
        }
        this.sslProps = sslProps;
    }

    protected final SSLCommProps getSSLProperties() {
        return sslProps;
    }

    /**
     * Used only when no SSL properties were set; the result is not stored, so it is rebuilt for
     * each secure connection. The new SSL properties are linked through addProp2 with a socket
     * property named Atom.WEBSOCKET, the child that configureSSLProps looks for.
     */
    protected SSLCommProps createSSLProps(DestinationServer destination) {

        SocketCommProps scp;
        scp = new SocketCommProps(Atom.WEBSOCKET);
        scp.setHost(destination.getHostName());
        scp.setPort(destination.getPort());
        scp.setSecure(destination.isSecure());
        scp.setWebSocket(true);
        scp.setVerbose(verbose);
        SSLCommProps newProps = new SSLCommProps(Atom.SYSTEM);
        newProps.setStrongCipher(true);
        scp.addProp2(newProps);
        return newProps;
    }

    /**
     * Points the caller-supplied SSL properties at the current destination before each secure
     * connection; they must contain a SocketCommProps child named Atom.WEBSOCKET.
     */
    protected void configureSSLProps(SSLCommProps sslProps, DestinationServer destination) {
        SocketCommProps scp = sslProps.getProp(Atom.WEBSOCKET, SocketCommProps.class);
        if (scp == null) {
            throw new IllegalArgumentException("Child property SocketCommProps named Atom.WEBSOCKET is not found");
        }
        scp.setHost(destination.getHostName());
        scp.setPort(destination.getPort());
        scp.setSecure(destination.isSecure());
        scp.setWebSocket(true);
        scp.setVerbose(verbose);
    }

    /**
     * Takes effect at the next fresh connect, not on reconnect. A null language keeps the previous
     * one. Otherwise underscores become hyphens before normalising, so en_US is stored as en-US.
     */
    public final void setRequestedApp(String appId, String language, String userId, String password) {

        appId = Objects.requireNonNull(appId).trim();
        userId = Objects.requireNonNull(userId).trim();
        password = Objects.requireNonNull(password);

        if (appId.isEmpty()) {
            throw new IllegalArgumentException("appID is empty");
        }
        if (userId.isEmpty()) {
            throw new IllegalArgumentException("userID is empty");
        }
        if (language != null) {
            Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
            this.language = locale.toLanguageTag();
        }

        this.appId = appId;
        this.userId = userId;
        this.password = password;
    }

    /**
     * Returns false and skips the callback when the mode is unchanged. The callback runs after the
     * lock is released, so an override does not run while holding this object's monitor.
     */
    private boolean setSessionMode(SessionMode mode) {
        synchronized (this) {
            if (sessionMode == mode) {
                return false;
            }
            sessionMode = mode;
        }
        onSessionModeChanged(sessionMode);
        return true;
    }

    protected void onSessionModeChanged(SessionMode mode) {
        // Override to do something
    }

    public final SessionMode getSessionMode() {
        return sessionMode;
    }

    protected void onBusyChanged(BusyState newState) {
        // Override to do something
    }

    public final BusyState getBusyState() {
        return busyState;
    }

    protected void processReloadPage() {
        log(2, "Reload page requested from server");
    }

    public final void connect() throws UnrecoverableKeyException, KeyManagementException, NoSuchAlgorithmException, CertificateException, KeyStoreException, NoSuchProviderException, IOException {
        openConnection(false);
    }

    public final void reconnect() throws UnrecoverableKeyException, KeyManagementException, NoSuchAlgorithmException, CertificateException, KeyStoreException, NoSuchProviderException, IOException {
        openConnection(true);
    }

    /**
     * Closes the connection and keeps the session on the server, which {@link #reconnect()} resumes.
     */
    public final void disconnect() {
        statistics.setClosed(SessionConnectionStatistics.State.PAUSED);
        comm.close(4000, "Disconnected " + threadGroup.getName());
    }

    /**
     * The order matters: the checks come first so that a live connection or a disposed manager is
     * never replaced, then the destination is chosen, then SSL, URI and properties are prepared,
     * and the socket opens last.
     */
    private void openConnection(boolean reconnect) throws UnrecoverableKeyException, KeyManagementException, NoSuchAlgorithmException, CertificateException, KeyStoreException, NoSuchProviderException, IOException {

        if (manager.isDisposed()) {
            throw new IllegalStateException("ClientManager is disposed of");
        }

        if (comm != null && !comm.isClosed()) {
            throw new IllegalStateException("Existing connection not yet closed");
        }

        // A reconnect stays on the same destination and reuses sessionId, since the server keeps
        // the session there.
        if (reconnect) {
            if (sessionId == null || currentDestination == null) {
                throw new IllegalStateException("Session has never been connected and has no reconnect session ID");
            }
        } else {
            synchronized (destinations) {
                // If exhausted, create a new iterator, else get the next one...
                // Reason for this being inside synchronized (destinations)
                // is that addDestination() may add to the collection
                // while connection is being (re)established.
                if (destinationIterator != null && !destinationIterator.hasNext()) {
                    destinationIterator = null;
                }
                if (destinationIterator == null) {
                    destinationIterator = destinations.iterator();
                    if (!destinationIterator.hasNext()) {
                        throw new IllegalStateException("Destination servers are not defined");
                    }
                }
                currentDestination = destinationIterator.next();
            }
        }

        // Read once into a local so that setSSLProperties on another thread cannot change the
        // properties in the middle of the connection setup.
        SSLCommProps sslProps = this.sslProps;
        String protocol;

        if (currentDestination.isSecure()) {
            if (sslProps == null) {
                sslProps = createSSLProps(currentDestination);
            } else {
                configureSSLProps(sslProps, currentDestination);
            }
            protocol = "wss://";
        } else {
            protocol = "ws://";
        }

        String uri = protocol + currentDestination.getHostName();
        if (!currentDestination.isDefaultPort()) {
            uri += ":" + currentDestination.getPort();
        }

        TransactionCommProps commProps = new TransactionCommProps(Atom.SYSTEM);
        commProps.setHost(currentDestination.getHostName());
        commProps.setPort(currentDestination.getPort());
        commProps.setSubProtocols(ServerConstants.WS_PROTOCOLS);
        commProps.doFailForUnsupportedSubProtocol(true);
        commProps.setVerbose(verbose);
        commProps.setCacheParams(cacheMinSize, cacheMaxSize, cacheSize);

        // The property manager and root properties are created only on a fresh connect; a
        // reconnect keeps the existing tree so the server can continue the same session.
        if (!reconnect) {
            PropFactory propFactory = manager.getPropFactory();
            int type = propFactory.getProgramType();
            propMgr = propFactory.createPropertyManager(
                    type,
                    (type == 1) ? null : (type == 0) ? propFactory.createClientClassNameMap(false) : propFactory.createEditorServerClassNameMap()
            );
            propMgr.setOwner(this);
            rootProp = new ClientProps();
            rootProp.enablePropCommunication(true); // what the user changes goes to the server
            rootProp.addPropListener(this);
        }

        if (reconnect) {
            log(3, "Reconnecting to " + currentDestination + ", URI = " + uri);
            setSessionMode(SessionMode.RECONNECTING);
            // receiveSerial tells the server which serial the client expects next, so it can work
            // out what to resend.
            uri += "/iizi/app.ws?reconnect=" + sessionId + "&serial=" + receiveSerial;
        } else {
            String nonSecureURI = uri + "/iizi/app.ws?app=" + Utilities.encodeURIComponent(appId) + "&user=" + Utilities.encodeURIComponent(userId);
            if (language != null) {
                nonSecureURI += "&lang=" + Utilities.encodeURIComponent(language);
            }
            for (Map.Entry<String, String> parameter : manager.deviceParameters.entrySet()) {
                nonSecureURI += "&dp." + Utilities.encodeURIComponent(parameter.getKey()) + "=" + Utilities.encodeURIComponent(parameter.getValue());
            }
            // The disposed check and key creation share the lock used by doDispose, so a session
            // disposed concurrently is not reopened with a new key.
            synchronized (this) {
                if (isDisposed()) {
                    throw new IllegalStateException("Client is disposed of");
                }
                dhKey = new DHKey();
                uri = nonSecureURI + "&k=" + dhKey.getServerPublicKey();
            }
            log(3, "Connecting to " + currentDestination + ", URI = " + uri);
            setSessionMode(SessionMode.CONNECTING);
            // A fresh session starts all three serials at 1 and drops the old session ID, so any
            // queued transactions from an earlier session no longer line up.
            sessionId = null;
            sendSerial = 1;
            ackSerial = 1;
            receiveSerial = 1;
        }
        commProps.setRequestURI(uri);

        // TransactionComm reports back through this listener on the worker; the new comm is also
        // stored again by onCommConnected.
        closedByRemote = false;
        SSLEngine sslEngine = (sslProps != null) ? sslProps.createClientSSLEngine(currentDestination.getHostName() + ':' + currentDestination.getPort()) : null;
        comm = new TransactionComm(commProps, worker, this, sslEngine);
        comm.open();
    }

    /**
     * Local changes schedule a send. Remote event 11 on the root carries a count under parameters
     * and pairs name0/value0, name1/value1 and so on. A null value removes the name, and the
     * stored values go out as dp. parameters on the next fresh connect.
     */
    @Override
    public final void onEvent(GEvent event) {
        if (!event.isRemoteInduced()) {
            triggerPostEventProcessing();
        } else if (event instanceof RemoteEvent remote && remote.getSource() == rootProp && remote.getLocalID() == 11 && remote.getParameters() != null) {
            // The server saves device parameters on the device
            PropCnr parameters = remote.getParameters();
            for (int i = 0; i < parameters.getInt("parameters", 0); i++) {
                String name = parameters.getString("name" + i), value = parameters.getString("value" + i);
                if (value != null) {
                    manager.deviceParameters.put(name, value);
                } else {
                    manager.deviceParameters.remove(name);
                }
            }
        }
    }

    public final PropCnr getRootProp() {
        return rootProp;
    }

    /**
     * Coalesces requests: if a task is already queued, nothing more is posted, since that task
     * will pick up all pending changes.
     */
    protected final void triggerPostEventProcessing() {

        synchronized (this) {
            if (postPending) {
                return;
            }
            postPending = true;
        }

        worker.post(new WorkerTask() {

            @Override
            public Object execute(Object arg0, Object arg1) throws Exception {
                sendUiChanges();
                return null;
            }
        });
    }

    /**
     * Runs on the worker thread. The flag is cleared first so that a change arriving during this
     * send schedules another task instead of being lost.
     */
    private void sendUiChanges() {

        synchronized (this) {
            postPending = false;
        }

        TransactionComm comm = this.comm;
        PropCnr rootProp = this.rootProp;
        if (comm == null || !comm.isConnected() || rootProp == null || rootProp.isDisposed()) {
            return;
        }

        // Only OPEN sends, so changes made during connect or reconnect wait; processReconnect
        // triggers a new send once OPEN is reached.
        SessionMode mode = sessionMode;
        if (mode != SessionMode.OPEN) {
            log(2, "sendUIChangesToServer: ignored, session mode = " + mode);
            return;
        }

        try {
            SendTransaction trans = propMgr.getSendTransaction(comm);
            if (trans != null) {
                try {
                    int serial;
                    // The serial is taken and the transaction queued under the sendQueue lock, so
                    // cleanupSendQueue and serial allocation stay consistent; after 65535 the next
                    // serial is 1.
                    synchronized (sendQueue) {
                        serial = sendSerial;
                        if (++sendSerial > 65535) {
                            sendSerial = 1;
                        }
                        sendQueue.put(serial, trans);
                    }
                    log(7, "sendUIChangesToServer: nothing to send, ignored");
                    comm.send(trans, serial, propMgr.useWebSocketBinaryFrameCompression());
                    statistics.onSent(trans);
                } catch (IOException e) {
                    log(1, "Failed sending transaction: " + e.getMessage(), e);
                }
            } else {
                log(7, "sendUIChangesToServer: nothing to send, ignored");
            }
        } catch (Throwable e) {
            log(1, "sendUIChangesToServer error", e);
        }
    }

    @Override
    public final void onRemoteEventQueued() {
        log(7, "onRemoteEventQueued, triggering post event processing");
        // Post event processing
        triggerPostEventProcessing();
    }

    @Override
    public String getClientContextMenuReference(UIContextMenu contextMenu) {
        log(7, "getClientContextMenuReference: contextMenu = " + contextMenu);
        return ""; // Client-side context menus are not supported here
    }

    /**
     * Only a connection started by openConnection is accepted; any other mode means an unexpected
     * callback and aborts the session. The OPEN_ modes last until the server's management
     * transaction completes the handshake.
     */
    @Override
    public final void onCommConnected(TransactionComm comm) {

        SessionMode oldMode;
        SessionMode newMode;

        switch (oldMode = sessionMode) {
            case CONNECTING -> {
                statistics.setConnected();
                newMode = SessionMode.OPEN_CONNECT;
            }
            case RECONNECTING -> {
                // Reconnected sessions start new statistics that take over the old ones through
                // setReconnected.
                SessionStatistics old = statistics;
                statistics = new SessionStatistics();
                statistics.setReconnected(old);
                newMode = SessionMode.OPEN_RECONNECT;
            }
            default -> {
                log(1, "Invalid mode = " + oldMode + ": ABORTING CLIENT");
                doDispose(true);
                return;
            }
        }

        this.comm = comm;
        failedAttempts = 0;
        setSessionMode(newMode);
    }

    @Override
    public final void onCommData(TransactionComm comm, ReadTransaction trans, int length) {
        statistics.onReceived(trans);
        log(7, "onCommData: size = " + trans.getTotalReadSize() + ", compressedSize = " + length);
        processTransaction(trans);
    }

    @Override
    public final void onCommHeartBeat(TransactionComm comm, long duration) {
        statistics.setHeartBeatDuration(duration);
        log(7, "onCommHeartBeat: duration = " + Utilities.formatEnglishDuration(duration));
    }

    /**
     * The BROKEN state makes onCommClosed return early without pausing or disposing, so the
     * session can still be resumed with reconnect().
     */
    @Override
    public final void onCommTimeout(TransactionComm comm, boolean onRead) {
        lastFailureTime = System.currentTimeMillis();
        statistics.setClosed(SessionConnectionStatistics.State.BROKEN);
        log(2, "onCommTimeout: isReadTimeout = " + onRead + ", closing connection");
        comm.close(1008, onRead ? "Read timeout" : "Send timeout");
    }

    /**
     * Failures while connecting are counted in failedAttempts; the mode becomes CLOSED and the
     * follow-up in onCommClosed depends on the close code.
     */
    @Override
    public final void onCommError(TransactionComm comm, Throwable exception) {

        if (sessionMode == SessionMode.CONNECTING) {
            failedAttempts++;
        }

        lastFailureTime = System.currentTimeMillis();
        statistics.setClosed(SessionConnectionStatistics.State.DISPOSED);
        if (exception instanceof WebSocketException) {
            log(2, "onCommError: " + exception.getMessage());
        } else {
            log(2, "onCommError:", exception);
        }
        setSessionMode(SessionMode.CLOSED);
        comm.close();
    }

    @Override
    public final void onCommClosing(TransactionComm comm) {
        log(3, "onCommClosing");
    }

    /**
     * A disposal that is pending from doDispose is completed first. Otherwise a BROKEN or PAUSED
     * state ends here and keeps the session. Code 4000 and codes 1004 to 3999 pause it, for
     * example 1006 leads to handlePause, while any other code, such as 1000 or 1001, disposes of
     * it.
     */
    @Override
    public final void onCommClosed(TransactionComm comm, int closeCode, String reason) {

        String codeMsg = GCloseCodes.getCloseCodeDescription(closeCode);
        log(3, "onCommClosed: code [" + closeCode + "] " + codeMsg + ", reason = \"" + reason + '"');

        if (disposed && sessionMode != SessionMode.DISPOSED) {
            lastFailureTime = 0;
            statistics.setClosed(SessionConnectionStatistics.State.DISPOSED);
            setSessionMode(SessionMode.DISPOSED);
            manager.removeClient(this);
            return;
        }

        if (closedByRemote) {
            log(3, "Session is disposed due to connection closure upon remote request, close code  [" + closeCode + "] " + codeMsg);
            dispose();
        } else {
            synchronized (this) {
                SessionConnectionStatistics.State state = statistics.getCurrentState();
                if (state == SessionConnectionStatistics.State.BROKEN || state == SessionConnectionStatistics.State.PAUSED) {
                    log(3, "Connection closed: " + state.toString().toLowerCase());
                    return;
                }
            }
            if (codeMsg == null) {
                codeMsg = "";
            }

            if (closeCode == 4000 || ((closeCode > 1003) && (closeCode < 4000))) {
                log(3, "Connection paused due to connection closure [" + closeCode + "] " + codeMsg);
                statistics.setClosed(SessionConnectionStatistics.State.PAUSED);
                comm.close();
                handlePause();
            } else {
                log(3, "Connection closed [" + closeCode + "] " + codeMsg);
                dispose();
            }
        }
    }

    /**
     * A serial of 0 marks a management transaction. Any other serial must equal receiveSerial or
     * the session is aborted, for example expecting 7 and receiving 8. The serial then advances,
     * wrapping from 65535 to 1 so it never reaches 0. The nested transactions are then handled in
     * order, a first byte of 255 routing one to management handling.
     */
    private void processTransaction(ReadTransaction trans) {

        log(7, "-> processTransaction: size = " + trans.getTotalReadSize());

        try {
            int serial = trans.readUShort();
            if (serial == 0) {
                processManagementTransaction(trans);
            } else {
                log(7, "-- processTransaction: serial = " + Utilities.toUnsignedHex(serial, 4));
                if (serial != receiveSerial) {
                    log(1, "Invalid serial received, expected " + receiveSerial + " but got " + serial);
                    doDispose(true);
                    return;
                }
                if (++receiveSerial > 65535) {
                    receiveSerial = 1;
                }
                // While the reconnect handshake is still going on, only management transactions
                // may arrive.
                if (sessionMode == SessionMode.OPEN_RECONNECT) {
                    log(1, "Invalid normal transaction code " + trans.getByte() + " received during reconnection phase, aborting session, serial = " + serial);
                    doDispose(true);
                    return;
                }
                for (ReadTransaction sub = trans.readTransaction(); sub != null; sub = trans.readTransaction()) {
                    if (sub.getByte() == 255) {
                        processManagementTransaction(sub);
                    } else {
                        dispatchTransaction(sub);
                    }
                }
            }
            int remaining = trans.getRemainingReadSize();
            if (remaining > 0) {
                log(2, "Remaining data after transaction processing: size = " + remaining);
            }
        } catch (Throwable error) {
            log(1, "Failed processTransaction", error);
            doDispose(true);
        } finally {
            log(7, "<- processTransaction");
        }
    }

    /**
     * Every management transaction starts with byte 255 and then the sub-code, which
     * processManagementTransaction checks in the same order.
     */
    private SendTransaction createManagementTransaction(int subCode) {

        SendTransaction trans = new SendTransaction();
        trans.appendByte(255);
        trans.appendByte(subCode);
        return trans;
    }

    /**
     * Sends the current time with sub-code 250; the server echoes it with 251, and onPong receives
     * the round-trip time computed from that echo. Returns false if sending failed.
     */
    public boolean requestPingPong() {

        long start = System.currentTimeMillis();
        log(7, "requestPingPong at " + Utilities.formatDate(start));
        SendTransaction trans = createManagementTransaction(250);
        trans.appendLong64(start);
        return sendManagementTransaction(trans, "Ping");
    }

    protected void onPong(long serverTime, long duration) {
        log(7, "Pong received at " + Utilities.formatDate(serverTime) + ", round-trip duration = " + Utilities.formatEnglishDuration(duration));
    }

    /**
     * Management transactions go with serial 0, so they are never queued for resend. A send
     * failure marks the connection BROKEN for onCommClosed.
     */
    private boolean sendManagementTransaction(SendTransaction trans, String transName) {

        try {
            comm.send(trans, 0, propMgr.useWebSocketBinaryFrameCompression());
            statistics.onSent(trans);
            return true;
        } catch (IOException error) {
            log(1, "Failed sendManagementTransaction: " + transName, error);
            statistics.setClosed(SessionConnectionStatistics.State.BROKEN);
        }
        return false;
    }

    /**
     * Removes queued transactions from the oldest unacknowledged serial up to but excluding the
     * given one, wrapping at 65535. For example, with ackSerial at 5 and an acknowledgement of 8,
     * serials 5, 6 and 7 are removed and ackSerial becomes 8. A gap stops the loop and leaves the
     * rest queued.
     */
    private void cleanupSendQueue(int ackSerial) {

        int logStart;

        int count;
        synchronized (sendQueue) {
            logStart = this.ackSerial;
            while (this.ackSerial != ackSerial) {
                SendTransaction trans = sendQueue.remove(this.ackSerial);
                if (trans != null) {
                    if (++this.ackSerial > 65535) {
                        this.ackSerial = 1;
                    }
                } else {
                    log(1, "Send-queued transaction serial " + this.ackSerial + " not present!");
                    break;
                }
            }
            count = sendQueue.size();
        }
        log(7, "cleanupSendTrans: from " + logStart + " to " + ackSerial + ", remaining count = " + count);
    }

    /**
     * The sub-code switches over management messages: 10 completes a fresh connect, 11 a
     * reconnect, 252 acknowledges sent transactions, 12 carries a resent transaction, and 250 and
     * 251 are ping and pong. Any other sub-code aborts the session.
     */
    private void processManagementTransaction(ReadTransaction trans) {

        int code = trans.readByte();
        if (code != 255) {
            log(1, "Expected management transaction, got transaction code = " + code);
            doDispose(true);
            return;
        }

        int sub = trans.readByte();
        switch (sub) {
            case 10 -> {
                sessionId = trans.readString();
                // Sub-code 10 sends the dorm time in seconds; it is converted to milliseconds.
                maxDormTime = trans.readUnsigned() * 1000;
                lastFailureTime = 0;
                log(3, "New connection accepted: Session ID assigned = " + sessionId + ", max dorm-time = " + Utilities.formatEnglishDuration(maxDormTime));
                dhKey.assignClientPublicKey(Utilities.toHex(trans.readBytes(32)));
                SecureRandom rnd = Utilities.getSecureRandom();
                // Pad the tab-enclosed password with random printable characters up to at least 64 characters,
                // in whole blocks of 16 bytes (the cipher does no padding)
                String pwd = '\t' + password + '\t';
                // Each added character lies between 32 and 127 and is one byte in UTF-8, so the
                // loop ends. A password of six ASCII characters grows from 8 to 64 characters and
                // bytes; if one character takes two bytes, 64 characters give 65 bytes and padding
                // goes on to 80 bytes.
                while (pwd.length() < 64 || pwd.getBytes(Utilities.UTF8).length % 16 != 0) {
                    pwd = (pwd.length() % 2 == 0) ? (char) ('\u0020' + rnd.nextInt('\u0060')) + pwd : pwd + (char) ('\u0020' + rnd.nextInt('\u0060'));
                }
                SendTransaction pwdTrans = createManagementTransaction(14);
                try {
                    dhKey.encrypt(pwd.getBytes(Utilities.UTF8), pwdTrans);
                } catch (Exception error) {
                    log(1, "Failed dhKey.encrypt: disposing of session", error);
                    doDispose(true);
                    return;
                }
                // The mode becomes OPEN only if the password was sent; a failed send leaves the
                // connection marked BROKEN.
                if (sendManagementTransaction(pwdTrans, "Send encryped password")) {
                    setSessionMode(SessionMode.OPEN);
                }
            }
            case 11 -> processReconnect(trans);
            case 252 -> cleanupSendQueue(trans.readUShort());
            case 12 -> {
                log(5, "Re-send transactions: size = " + trans.getRemainingReadSize());
                // The resent transaction wraps one that used a server serial, so receiveSerial
                // moves past it before the inner transaction is handled.
                if (++receiveSerial > 65535) {
                    receiveSerial = 1;
                }
                trans = trans.readTransaction();
                code = trans.getByte();
                if (code == 255) {
                    processManagementTransaction(trans);
                } else {
                    dispatchTransaction(trans);
                }
            }
            case 250 -> {
                long millis = trans.readLong64();
                log(7, "PING received, responding with PONG: start time = " + Utilities.formatDate(millis));
                SendTransaction pong = createManagementTransaction(251);
                pong.appendLong64(millis);
                sendManagementTransaction(pong, "Pong");
            }
            case 251 -> {
                long now = System.currentTimeMillis();
                onPong(now, now - trans.readLong64());
            }
            default -> {
                log(1, "Invalid management transaction sub-code = " + sub);
                doDispose(true);
            }
        }
    }

    /**
     * The server reports the next serial it expects from the client and how many of its own
     * transactions the client missed. The client resends everything from that serial up to
     * sendSerial, each wrapped in management sub-code 12, then confirms with sub-code 11 and
     * returns to OPEN.
     */
    private void processReconnect(ReadTransaction trans) {

        int serial = trans.readUShort();

        int missingCount = trans.readUnsigned();
        // Counts the serials between the two, with wrapping: serial 65534 and sendSerial 2 give
        // (65535-65534)+2 = 3, for 65534, 65535 and 1.
        int sendMissingCount = (sendSerial >= serial) ? (sendSerial - serial) : ((65535 - serial) + sendSerial);
        if ((missingCount + sendMissingCount) > 0) {

            log(2, "Server reconnect: Expect " + missingCount + " receive-transaction lost, next server serial = " + serial + ", current = " + sendSerial + ": required to re-send " + sendMissingCount + " transactions");

            if (sendMissingCount > 0) {
                log(7, "Re-sending " + sendMissingCount + " transactions to server");
                while (sendMissingCount-- > 0) {
                    SendTransaction send;
                    int nextSerial = serial++;
                    if (serial > 65535) {
                        serial = 1;
                    }
                    send = sendQueue.get(nextSerial);
                    // A transaction that is not in the queue cannot be resent, so the server and
                    // client would disagree about the history; the session is aborted.
                    if (send != null) {
                        log(7, "Resending transaction serial " + serial + ", size = " + send.getTotalSendSize());
                        SendTransaction varg = createManagementTransaction(12);
                        varg.append(send);
                        if (!sendManagementTransaction(varg, "resend transaction serial " + serial)) {
                            return;
                        }
                    } else {
                        log(1, "Send-queued transaction serial " + serial + " not found, disposing of session");
                        doDispose(true);
                        return;
                    }
                }
            }
        } else {
            log(3, "Server reconnected: no missing transactions");
        }

        // Sent even when nothing was missing; on success, changes held back during the reconnect
        // are sent through triggerPostEventProcessing.
        if (sendManagementTransaction(createManagementTransaction(11), "reconnection")) {
            log(3, "Successful reconnection");
            setSessionMode(SessionMode.OPEN);
            triggerPostEventProcessing();
        }
    }

    /**
     * Normal transactions are handed by code to the property manager or to the overridable
     * handlers below; an unknown code aborts the session.
     */
    private void dispatchTransaction(ReadTransaction trans) {

        int code = trans.readByte();

        switch (code) {
            case 0 -> propMgr.readPropMgrData(trans);
            case 3 -> propMgr.processUpdateTrans(rootProp, trans);
            case 6 -> propMgr.processRemoveEvent(trans);
            case 254 -> processDisplayMessage(trans.readByte(), trans.readString(), trans.readString());
            case 7 -> processDownloadResources(trans);
            case 8 -> processInstallResource(trans);
            case 10 -> processBusyState(trans);
            case 12 -> processReloadPage();
            default -> {
                log(1, "Invalid transaction code = " + code + ", disposing of session");
                doDispose(true);
            }
        }
    }

    protected void processInstallResource(ReadTransaction trans) {
        log(2, "processInstallResource: unhandled!");
    }

    protected void processDownloadResources(ReadTransaction trans) {
        log(2, "processDownloadResources: unhandled!");
    }

    /**
     * An empty message means that any message shown earlier is to be removed. Level 255 adds no
     * prefix; for example level 1 with title Save gives Save - WARNING: followed by the message.
     */
    protected void processDisplayMessage(int level, String title, String message) {

        if (message.isEmpty()) {
            log(3, "Remove displayed message");
        } else {
            String lvlMsg;
            switch (level) {
                case 0:
                    lvlMsg = "INFORMATION: ";
                    break;
                case 1:
                    lvlMsg = "WARNING: ";
                    break;
                case 2:
                    lvlMsg = "ERROR: ";
                    break;
                case 255:
                    lvlMsg = "";
                    break;
                default:
                    lvlMsg = "UNKNOWN SEVERITY " + level + ": ";
                    break;
            }
            log(3, "Displayed message - " + (title.isEmpty() ? (lvlMsg + message) : (title + " - " + lvlMsg + message)));
        }
    }

    /**
     * Busy transactions carry a message, a progress value and a maximum; idle ones carry neither,
     * and busyState becomes null. For example, a maximum byte of 0 becomes -1 and 255 becomes 254.
     */
    private void processBusyState(ReadTransaction trans) {

        busySerial = trans.readUShort();
        boolean isBusy = trans.readBoolean();
        String message = null;
        int progress = -2;
        int progressMax = -1;
        if (isBusy) {
            message = trans.readString();
            progress = trans.readSigned();
            progressMax = trans.readByte() - 1; // Convert 0-255 to -1-254
        }

        busyState = isBusy ? new BusyState(message, progress, progressMax) : null;
        onBusyChanged(busyState);
    }
}
