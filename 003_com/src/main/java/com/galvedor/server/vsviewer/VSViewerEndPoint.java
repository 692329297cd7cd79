/*
 * Server-side end point for a VSViewer session: the constructor binds the transaction session, its
 * session info and the transaction processor to this object, and each web socket connection gets a
 * new TransactionComm tied to that session. Disposal tears down the transaction session once and
 * reports the end point to the server shell.
 */
package com.galvedor.server.vsviewer;

import com.galvedor.SessionInfo;
import com.galvedor.SystemConfig;
import com.galvedor.comm.IServerWebSocketCommListener;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.ServerShell;

public class VSViewerEndPoint implements IEndPoint {

	private static final boolean developmentMode = SystemConfig.isDevelopmentMode;
	
	private final ServerShell server;
	private final long serverSessionID;
	private final VSViewerTransactionProcessor transactionProcessor;
	private final SessionTransMgr transactionSession;
	/**
	 * Set only by dispose; volatile so isDisposed can read it without taking the lock.
	 */
	private volatile boolean disposed;
	
	@SuppressWarnings("resource")
	VSViewerEndPoint(ServerShell server, long serverSessionID, IWebSocketComm webSocketComm, SessionTransMgr transactionSession, VSViewerTransactionProcessor transnctionProcessor) {
		this.server = server;
		this.serverSessionID = serverSessionID;
		this.transactionSession = transactionSession;
		this.transactionProcessor = transnctionProcessor;
		var session = transactionSession.getSession();
		var sessionInfo = session.getSessionInfo();
		// Stores this end point in the session's private data so it can be found from the session
		// info.
		sessionInfo.setPrivateData(STORAGE_NAME, this);
		sessionInfo.assignRemoteAddress(webSocketComm.getSocketAddress(), webSocketComm.getRemoteHost(), webSocketComm.getDomain(), webSocketComm.getPort(), webSocketComm.isSecure());
		sessionInfo.assignServerSessionID(serverSessionID);
		sessionInfo.user = transnctionProcessor.getVSViewerParams().user; 
		// The processor is attached only after the session info holds the address, server session
		// ID and user.
		transnctionProcessor.attachEndPoint(this, transactionSession);
		if (developmentMode) System.err.println("VSViewerEndPoint.constructor: "+transactionSession.getSession().getLogString());
	}

	@Override
	public IServerWebSocketCommListener getWebSocketCommListener(IWebSocketComm webSocketComm) {
		var cacheParams = server.getServerProperties().getServerSettings().getCacheParams();
		// Cache parameters go in the order index 2, 0, 1; each call builds a new TransactionComm
		// and hands it to the session before binding the socket.
		var transactionComm = new TransactionComm(transactionSession, cacheParams[2], cacheParams[0], cacheParams[1], false);
		transactionSession.assignTransactionComm(transactionComm);
		return transactionComm.setWebSocket(webSocketComm, this);
	}
	
	public VSViewerTransactionProcessor getTransactionProcessor() {
		return transactionProcessor;
	}

	@Override
	public long getServerSessionID() {
		return serverSessionID;
	}

	@Override
	public ServerShell getServer() {
		return server;
	}

	@Override
	public Type getEndPointType() {
		return Type.VS_VIEWER;
	}

	@Override
	public String getEndPointName() {
		return "VSViewer";
	}

	@Override
	public SessionInfo getSessionInfo() {
		return transactionSession.getSession().getSessionInfo();
	}
	
	@Override
	public boolean dispose() {
		// The check-and-set under the lock lets only the first caller run the teardown; later
		// calls return false at once.
		synchronized (this) {
			if (disposed) return false;
			disposed = true;
		}
		if (developmentMode) System.err.println("VSViewerEndPoint.dispose: "+transactionSession.getSession().getLogString());
		// Session teardown and the server callback run outside the lock.
		transactionSession.dispose(true);
		server.onEndPointDisposed(this);
		return true;
	}

	public boolean isDisposed() {
		return disposed;
	}

}
