package com.galvedor.server.client;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.SessionInfo;
import com.galvedor.comm.IClientTransactionProcessor;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.IPropMgrOwner;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.user.UserAuthenticationInfo;

import java.nio.charset.StandardCharsets;

/**
 * The server side of a client session. The client names the application, its user, language ("lang"), public
 * key ("k") and the device parameters it stored ("dp." + name) in the query of its request; once connected it
 * sends the password of the user, encrypted with the key agreed on the public keys. The application session
 * and the client session are then created,
 * the user signed in first when the application always requires it, and the state of the client (the root of
 * the client session, {@link ClientSessionGyro#getClientRoot()}) is kept in step with the client by a property
 * manager: the manager data (transaction 0), then the updates of the root with the remote events (3) and the
 * remote events alone (6), in both directions.
 */
public class ClientTransactionProcessor implements IClientTransactionProcessor, IPropMgrOwner
{
    private final ServerShell       server;
    private final ClientParams      params;
    private final DHKey             dhKey;
    /** Keeps the order of the transactions as created (their strings use the write cache of the connection) */
    private final Object            sendLock = new Object();

    private ClientEndPoint          endPoint;
    private ClientEndPoint          reconnectingEndPoint;
    private SessionTransMgr         transMgr;
    private PropMgr                 propMgr;
    private AppSessionGyro          appSession;
    private ClientSessionGyro       clientSession;
    private boolean                 sendPending;

    public ClientTransactionProcessor(final ServerShell server, final ClientParams params)
    {
        this.server = server;
        this.params = params;
        final String key = params.getParameterValue("k");
        // The key is taken only as 1 to 64 hex digits. Otherwise dhKey is null: onConnection
        // closes the client, and updateAuthentication throws.
        this.dhKey = key != null && key.matches("[0-9a-fA-F]{1,64}") ? new DHKey(key) : null;
    }

    public ClientParams getClientParams()
    {
        return params;
    }

    /**
     * Registers the end point of a connection of the session: the first one, or the one of a reconnection,
     * which takes over once the reconnection completes.
     */
    synchronized void registerEndPoint(final ClientEndPoint endPoint, final SessionTransMgr transMgr)
    {
        // The first end point becomes the active one; a later one waits until onReconnected, and
        // another reconnection before that replaces it.
        if (this.endPoint == null)
        {
            this.endPoint = endPoint;
            this.transMgr = transMgr;
        }
        else
            reconnectingEndPoint = endPoint;
    }

    @Override
    public void appendPublicKey(final SendTransaction transaction)
    {
        if (dhKey != null)
            dhKey.appendServerPublicKey(transaction, false);
    }

    @Override
    public void onConnection(final SessionTransMgr transMgr)
    {
        if (dhKey == null)
            transMgr.closeClient("Missing or invalid client public key");
    }

    /**
     * Reads the password (between tabs, padded with random characters) and opens the session.
     */
    @Override
    public void updateAuthentication(final ReadTransaction transaction) throws Exception
    {
        if (dhKey == null)
            throw new IllegalStateException("No client public key");
        // A length, then that many encrypted bytes.
        final String block = new String(dhKey.decryptBytes(transaction.readBytes(transaction.readUnsigned())), StandardCharsets.UTF_8);
        // The password lies between the first and the last tab, so it may contain tabs itself:
        // "xy\tpw\tzz" gives "pw".
        final int start = block.indexOf('\t');
        final int end = block.lastIndexOf('\t');
        // end <= start covers a block with a single tab.
        if (start < 0 || end <= start)
            throw new IllegalArgumentException("Invalid password block");
        final String password = block.substring(start + 1, end);
        try
        {
            openSession(password);
        }
        catch (RuntimeException | PropException e)
        {
            // Failures close the client instead of propagating.
            ILog.SEVERE(getClass(), "Failed opening the session of app " + params.app.getAppID() + " for user " + params.user, e);
            transMgr.closeClient("Failed opening the session");
        }
    }

    private void openSession(final String password) throws PropException
    {
        final SessionTransMgr tm;
        synchronized (this)
        {
            // A set propMgr means the session is already open, so a repeated authentication is
            // ignored.
            if (propMgr != null)
            {
                ILog.WARNING(getClass(), "Authentication received again for an open session, ignored");
                return;
            }
            // Copied under the lock because onReconnected replaces transMgr.
            tm = transMgr;
        }
        final AppFactory app = params.app;
        UserAuthenticationInfo authentication = null;
        // The password is checked only when the application always requires authentication;
        // otherwise authentication stays null and the password is unused.
        if (app.isUserAuthenticationAlwaysRequired())
        {
            authentication = UserAuthentication.getInstance().validateUser(params.user, app, password);
            if (!authentication.result.isSuccessful())
            {
                tm.closeClientAuthenticationInfo(authentication.result.englishMessage);
                return;
            }
        }

        final SessionInfo clientInfo = tm.getSession().getSessionInfo();
        // The application session gets its own ID but the client's address, host name and user.
        final SessionInfo appInfo = new SessionInfo(SessionInfo.getNextID(), clientInfo.getRemoteAddress(), clientInfo.getHostName());
        appInfo.user = clientInfo.user;
        final EnvProps environment = new EnvProps(Atom.ENV);
        final String language = params.getParameterValue("lang");
        if (language != null)
            environment.getClientEnv().put("lang", language);
        // Only "lang" and the "dp." parameters reach the client environment.
        for (final String name : params.getParameterNames())
            if (name.startsWith("dp."))
                environment.getClientEnv().put(name, params.getParameterValue(name));

        final PropFactory factory = server.getPropertyFactory();
        final PropMgr mgr = factory.createPropertyManager(1, factory.createClientClassNameMap(true));
        mgr.setOwner(this);
        final AppSessionGyro appGyro = new AppSessionGyro(server, app, appInfo, environment, authentication);
        final ClientSessionGyro clientGyro = new ClientSessionGyro(appGyro, clientInfo, environment, mgr);
        final PropCnr root = clientGyro.getClientRoot();
        mgr.setRoot(root);
        root.enablePropCommunication(true);
        root.addPropListener(event -> {
            // Changes induced by the client are not sent back to it.
            if (!event.isRemoteInduced())
                triggerSend();
        });
        // the session ended by the server closes the connection
        clientGyro.addDisposeListener(session -> closeConnection());
        synchronized (this)
        {
            // Published only once everything is built. Until then triggerSend returns early, and
            // processTransaction rejects updates.
            propMgr = mgr;
            appSession = appGyro;
            clientSession = clientGyro;
        }
        synchronized (sendLock)
        {
            // The manager data (transaction 0) goes out before the sessions start. Holding
            // sendLock keeps it ahead of any update from sendChanges.
            send(tm, mgr.getPropMgrDataTransaction(tm, false));
        }
        appGyro.start();
        clientGyro.start();
        // the plug-ins of the environment add their properties of the end point of the session (e.g. the terminal
        // sessions), which the client operates
        final EndPointPropCnr endPointProps = new EndPointPropCnr(Atom.get("endPoint"));
        server.getServerProperties().getServerSettings().onAppSessionEndPoint(endPointProps, appGyro);
        if (endPointProps.getPropCount() > 0)
            clientGyro.getClientWorker().post(() -> root.addProp2(endPointProps));
        // Flushes the changes made while starting, whose events were dropped because clientSession
        // was still null.
        triggerSend();
    }

    private void closeConnection()
    {
        final SessionTransMgr tm;
        synchronized (this)
        {
            tm = transMgr;
        }
        // Nothing to close when the connection is already gone.
        if (!tm.isDisconnected())
            tm.dispose(false);
    }

    @Override
    public void processTransaction(final SessionTransMgr transMgr, final ReadTransaction transaction)
    {
        final PropMgr mgr;
        synchronized (this)
        {
            mgr = propMgr;
        }
        // Only 3 (updates) and 6 (remote events) are accepted; any other code, or any code before
        // the session is open, disposes of the session.
        final int code = transaction.readByte();
        if (mgr != null && code == 3)
            mgr.processUpdateTrans(null, transaction);
        else if (mgr != null && code == 6)
            mgr.processRemoveEvent(transaction);
        else
        {
            ILog.SEVERE(getClass(), "Invalid transaction code " + code + (mgr == null ? " before the session is open" : "") + ", disposing of session",
                    transMgr.getSession().getFullLogInfo());
            transMgr.dispose(true);
        }
    }

    /*
     * Sending the changes of the client root and the remote events, on the worker of the client session
     */

    private void triggerSend()
    {
        final ClientSessionGyro session;
        synchronized (this)
        {
            session = clientSession;
            // At most one sendChanges is queued at a time; later changes are picked up by that
            // queued run.
            if (session == null || session.isDisposed() || sendPending)
                return;
            sendPending = true;
        }
        session.getClientWorker().post(this::sendChanges);
    }

    private void sendChanges()
    {
        final SessionTransMgr tm;
        final PropMgr mgr;
        synchronized (this)
        {
            // The flag is cleared before the changes are collected, so a change made after this
            // point queues a new send instead of being lost.
            sendPending = false;
            tm = transMgr;
            mgr = propMgr;
        }
        // while paused the changes are kept and sent once reconnected
        if (tm.isConnected())
            synchronized (sendLock)
            {
                send(tm, mgr.getSendTransaction(tm));
            }
    }

    private static void send(final SessionTransMgr tm, final SendTransaction transaction)
    {
        // A null transaction means there is nothing to send.
        if (transaction != null)
            tm.sendTransaction(transaction);
    }

    @Override
    public void onRemoteEventQueued()
    {
        triggerSend();
    }

    @Override
    public String getClientContextMenuReference(final UIContextMenu contextMenu)
    {
        final ClientSessionGyro session;
        synchronized (this)
        {
            session = clientSession;
        }
        // Before the session is open, the menu's own reference name is used.
        return session != null ? session.getClientContextMenuReference(contextMenu, false) : contextMenu.getReferencePropName();
    }

    /*
     * Connection events
     */

    @Override
    public void onPause(final SessionTransMgr transMgr)
    {
        // the sessions wait for the reconnection
    }

    @Override
    public void onReconnected(final SessionTransMgr transMgr)
    {
        final ClientEndPoint previous, current;
        synchronized (this)
        {
            // The end points are swapped under the lock; the previous one is released to the
            // server outside it.
            previous = endPoint;
            if (reconnectingEndPoint != null)
            {
                endPoint = reconnectingEndPoint;
                reconnectingEndPoint = null;
            }
            current = endPoint;
            this.transMgr = transMgr;
        }
        // the end point of the reconnection takes over
        if (previous != null && previous != current)
            previous.getServer().onEndPointDisposed(previous);
        // Sends the changes kept while the connection was paused.
        triggerSend();
    }

    @Override
    public void onDisposed(final SessionTransMgr transMgr)
    {
        final ClientEndPoint ep, reconnecting;
        final ClientSessionGyro client;
        final AppSessionGyro app;
        synchronized (this)
        {
            ep = endPoint;
            reconnecting = reconnectingEndPoint;
            reconnectingEndPoint = null;
            client = clientSession;
            app = appSession;
        }
        // The client session goes before the application session it was built on, then the end
        // points.
        if (client != null)
            client.dispose();
        if (app != null)
            app.dispose();
        if (reconnecting != null)
            reconnecting.dispose();
        if (ep != null)
            ep.dispose();
    }
}
