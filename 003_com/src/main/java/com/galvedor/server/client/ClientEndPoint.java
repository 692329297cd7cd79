/*
 * Binds one client session's web socket connections to the server. The constructor stores this end
 * point in the session's SessionInfo private data, fills in the remote address, server session ID
 * and user, and then registers it with the transaction processor and with the server as a file
 * uploader. Each call to getWebSocketCommListener builds a new TransactionComm and hands it to the
 * session manager. Uploads are passed on to the upload acceptor of a live ClientSessionGyro found
 * in the same SessionInfo. dispose tears the session down at most once.
 */
package com.galvedor.server.client;

import com.galvedor.SessionInfo;
import com.galvedor.comm.IServerWebSocketCommListener;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.WSUploadPart;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.comm.statistics.SessionStatistics;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.jetty.IWSUploaderAcceptor;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.ServerShell;
import com.galvedor.server.gyro.ClientSessionGyro;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The end point of a client session. It takes the files that the client posts to the server's upload context for an
 * upload reservation of its session.
 */
public class ClientEndPoint implements IEndPoint, IWSUploaderAcceptor
{
    private final ServerShell       server;
    private final long              serverSessionId;
    private final SessionTransMgr   sessionTransMgr;
    private final ClientTransactionProcessor transactionProcessor;
    private volatile boolean        disposed;

    ClientEndPoint(final ServerShell server, final long serverSessionId,
            final IWebSocketComm wsComm,
            final SessionTransMgr sessionTransMgr,
            final ClientTransactionProcessor transactionProcessor)
    {
        this.server = server;
        this.serverSessionId = serverSessionId;
        this.sessionTransMgr = sessionTransMgr;
        this.transactionProcessor = transactionProcessor;

        final SessionInfo si = sessionTransMgr.getSession().getSessionInfo();
        // Stored under STORAGE_NAME so code that holds only the SessionInfo can find this end
        // point.
        si.setPrivateData(STORAGE_NAME, this);
        si.assignRemoteAddress(wsComm.getSocketAddress(),
                               wsComm.getRemoteHost(),
                               wsComm.getDomain(),
                               wsComm.getPort(),
                               wsComm.isSecure());
        si.assignServerSessionID(serverSessionId);

        si.user = transactionProcessor.getClientParams().user;
        // Registration with the processor and the server comes last, after every field and the
        // session info are set, so neither can reach a half-built end point.
        transactionProcessor.registerEndPoint(this, sessionTransMgr);
        server.addFileUploader(this);
    }

    @Override
    public boolean isAccepted(final HttpServletRequest req)
    {
        // A request is accepted exactly when a live session gyro offers an upload acceptor for it.
        return getAlternateAcceptor(req) != null;
    }

    /**
     * @return the upload reservation of the session that the request posts to: it takes the files
     */
    @Override
    public IWSUploaderAcceptor getAlternateAcceptor(final HttpServletRequest req)
    {
        // The gyro is looked up in the same SessionInfo private data, under the gyro's own storage
        // name; the null check below covers a session with no gyro stored.
        final ClientSessionGyro session = getSessionInfo().getPrivateData(IClientSessionGyro.STORAGE_NAME, ClientSessionGyro.class);
        // A missing or disposed gyro yields null, which makes isAccepted false.
        return session != null && !session.isDisposed() ? session.getUploadAcceptor(req) : null;
    }

    @Override
    public File getUploadDirectory(final File stagingDirectory, final ArrayList<WSUploadPart> parts) throws IOException
    {
        // The end point never takes files itself; uploads must go through the acceptor from
        // getAlternateAcceptor, so a call here fails and names the session ID.
        throw new IOException("No upload reservation of session " + serverSessionId + " takes the files");
    }

    @Override
    public boolean onUploaded(final ArrayList<WSUploadPart> parts) throws IOException
    {
        throw new IOException("No upload reservation of session " + serverSessionId + " takes the files");
    }

    public SessionStatistics getStatistics()
    {
        return sessionTransMgr.getStatisticsSnapshot();
    }

    @Override
    public IServerWebSocketCommListener getWebSocketCommListener(final IWebSocketComm wsComm)
    {
        // The cache parameter array must hold at least three entries; they are passed in the order
        // of index 2, 0 and then 1.
        final int[] pc = server.getServerProperties().getServerSettings().getCacheParams();
        final TransactionComm transactionComm = new TransactionComm(sessionTransMgr,
                                                                    pc[2],
                                                                    pc[0],
                                                                    pc[1],
                                                                    false);
        // The session manager gets the new comm before setWebSocket attaches the socket, and every
        // call builds a fresh comm.
        sessionTransMgr.assignTransactionComm(transactionComm);
        return transactionComm.setWebSocket(wsComm, this);
    }

    public ClientTransactionProcessor getTransactionProcessor()
    {
        return transactionProcessor;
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
        return "iiziApp-JS";
    }

    @Override
    public SessionInfo getSessionInfo()
    {
        return sessionTransMgr.getSession().getSessionInfo();
    }

    @Override
    public boolean dispose()
    {
        // The flag is tested and set under the lock, so only the first caller goes on and later
        // calls return false; the teardown then runs outside the lock.
        synchronized (this)
        {   // if already disposed then do nothing
            if (disposed)
                return false;
            disposed = true;
        }
        // The session manager is disposed before the server is told that the end point is gone.
        sessionTransMgr.dispose(true);
        server.onEndPointDisposed(this);
        return true;
    }

    public boolean isDisposed()
    {
        // The volatile flag lets callers read it without taking the lock.
        return disposed;
    }
}
