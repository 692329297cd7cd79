/*
 * Serves a client whose reconnection is turned down. It sets up the SessionInfo the way
 * ClientEndPoint does, but has no transaction processor and no upload handling. Its web socket
 * listener forwards every comm event to the session manager. After it forwards the connection
 * opening, it disposes itself, which disposes the session manager and tells the server.
 */
package com.galvedor.server.client;

import com.galvedor.ReadTransaction;
import com.galvedor.SessionInfo;
import com.galvedor.comm.IServerWebSocketCommListener;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.comm.statistics.SessionStatistics;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.ServerShell;

public class FailedReconnectClientEndPoint implements IEndPoint
{
    private final ServerShell       server;
    private final long              serverSessionId;
    private final SessionTransMgr   sessionTransMgr;
    private volatile boolean        disposed;

    FailedReconnectClientEndPoint(final ServerShell server, final long serverSessionId,
            final IWebSocketComm wsComm,
            final SessionTransMgr sessionTransMgr)
    {
        this.server = server;
        this.serverSessionId = serverSessionId;
        this.sessionTransMgr = sessionTransMgr;

        final SessionInfo si = sessionTransMgr.getSession().getSessionInfo();
        // This uses the same STORAGE_NAME key as ClientEndPoint, so a lookup by that key finds
        // this end point.
        si.setPrivateData(STORAGE_NAME, this);
        si.assignRemoteAddress(wsComm.getSocketAddress(),
                               wsComm.getRemoteHost(),
                               wsComm.getDomain(),
                               wsComm.getPort(),
                               wsComm.isSecure());
        si.assignServerSessionID(serverSessionId);
    }

    public SessionStatistics getStatistics()
    {
        return sessionTransMgr.getStatisticsSnapshot();
    }

    @Override
    public IServerWebSocketCommListener getWebSocketCommListener(final IWebSocketComm wsComm)
    {
        // the session manager refuses the reconnection when its connection opens; the end point is disposed with it
        final TransactionComm transactionComm = new TransactionComm(new TransactionCommListener()
        {
            public void onCommConnected(TransactionComm comm)
            {
                // The session manager handles the new connection first, and only then is the end
                // point disposed. A dispose that has already run returns false and does nothing.
                sessionTransMgr.onCommConnected(comm);
                dispose();
            }
            // The other callbacks pass their arguments straight to the session manager unchanged.
            public void onCommData(TransactionComm comm, ReadTransaction transaction, int length) { sessionTransMgr.onCommData(comm, transaction, length); }
            public void onCommHeartBeat(TransactionComm comm, long latency) { sessionTransMgr.onCommHeartBeat(comm, latency); }
            public void onCommTimeout(TransactionComm comm, boolean isConnected) { sessionTransMgr.onCommTimeout(comm, isConnected); }
            public void onCommError(TransactionComm comm, Throwable t) { sessionTransMgr.onCommError(comm, t); }
            public void onCommClosing(TransactionComm comm) { sessionTransMgr.onCommClosing(comm); }
            public void onCommClosed(TransactionComm comm, int closeCode, String closeMsg) { sessionTransMgr.onCommClosed(comm, closeCode, closeMsg); }
        }, 0, 0, 0, false);
        // Unlike ClientEndPoint, the comm gets zeros where ClientEndPoint passes the server's
        // cache parameters. It is still assigned to the session manager before the socket is
        // attached.
        sessionTransMgr.assignTransactionComm(transactionComm);
        return transactionComm.setWebSocket(wsComm, this);
    }

    @Override
    public long getServerSessionID()
    {
        return serverSessionId;
    }

    @Override
    public ServerShell getServer()
    {
        return server;
    }

    @Override
    public Type getEndPointType()
    {
        return IEndPoint.Type.JAVASCRIPT_CLIENT;
    }

    @Override
    public String getEndPointName()
    {
        // This name tells these end points apart from the normal one, which shares the same end
        // point type.
        return "iiziApp-JS-FailedReconnect";
    }

    @Override
    public SessionInfo getSessionInfo()
    {
        return sessionTransMgr.getSession().getSessionInfo();
    }

    @Override
    public boolean dispose()
    {
        // As in ClientEndPoint, only the first call gets past the flag, and the teardown runs
        // outside the lock.
        synchronized (this)
        {   // if already disposed then do nothing
            if (disposed)
                return false;
            disposed = true;
        }
        sessionTransMgr.dispose(true);
        server.onEndPointDisposed(this);
        return true;
    }

    public boolean isDisposed()
    {
        return disposed;
    }
}
