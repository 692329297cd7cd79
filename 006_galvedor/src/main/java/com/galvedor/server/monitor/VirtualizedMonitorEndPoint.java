/*
 * Serves one server monitor connection. The constructor creates the session transaction manager
 * and fills its session info, getWebSocketCommListener attaches a TransactionComm for the socket,
 * and the manager calls back through the ITransactionProcessor methods. Connection events are only
 * logged and incoming transactions are dropped with a warning. Disposal runs once, whether the
 * server or the session manager starts it.
 */
package com.galvedor.server.monitor;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SessionInfo;
import com.galvedor.comm.IServerWebSocketCommListener;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.ServerShell;
import com.galvedor.server.client.ClientParams;

/**
 * The end point of a server monitor session: it lives as long as its session, whose management transactions the
 * session manager handles.
 */
class VirtualizedMonitorEndPoint implements IEndPoint, ITransactionProcessor {

	private final ServerShell server;
	private final long serverSessionID;
	private final SessionTransMgr transactionSession;
	/**
	 * Set by the first dispose call and never cleared.
	 */
	private volatile boolean disposed;

	VirtualizedMonitorEndPoint(ServerShell server, long serverSessionID, IWebSocketComm webSocketComm, ClientParams params) {
		this.server = server;
		this.serverSessionID = serverSessionID;
		// Passing this makes the end point the session's transaction processor, so its events and
		// transactions come back to the methods below.
		this.transactionSession = new SessionTransMgr(this);
		SessionInfo sessionInfo = transactionSession.getSession().getSessionInfo();
		// Stores this end point in the session's private data under STORAGE_NAME.
		sessionInfo.setPrivateData(STORAGE_NAME, this);
		sessionInfo.assignRemoteAddress(webSocketComm.getSocketAddress(), webSocketComm.getRemoteHost(), webSocketComm.getDomain(),
				webSocketComm.getPort(), webSocketComm.isSecure());
		sessionInfo.assignServerSessionID(serverSessionID);
		sessionInfo.user = params.user;
	}

	@Override
	public IServerWebSocketCommListener getWebSocketCommListener(IWebSocketComm webSocketComm) {
		// A TransactionComm is built from the server's cache settings for each socket and assigned
		// to the manager before its listener is handed back.
		int[] cacheParams = server.getServerProperties().getServerSettings().getCacheParams();
		TransactionComm transactionComm = new TransactionComm(transactionSession, cacheParams[2], cacheParams[0], cacheParams[1], false);
		transactionSession.assignTransactionComm(transactionComm);
		return transactionComm.setWebSocket(webSocketComm, this);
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
		return Type.REMOTE;
	}

	@Override
	public String getEndPointName() {
		return "Server Monitor";
	}

	@Override
	public SessionInfo getSessionInfo() {
		return transactionSession.getSession().getSessionInfo();
	}

	@Override
	public boolean dispose() {
		// onDisposed also calls this, so the check-and-set under the lock lets only the first
		// caller dispose the session and notify the server; any later call returns false.
		synchronized (this) {
			if (disposed)
				return false;
			disposed = true;
		}
		transactionSession.dispose(true);
		server.onEndPointDisposed(this);
		return true;
	}

	@Override
	public void onConnection(SessionTransMgr transMgr) {
		ILog.INFO(getClass(), "Server monitor connected, session " + transMgr.getSessionID());
	}

	@Override
	public void onPause(SessionTransMgr transMgr) {
		ILog.INFO(getClass(), "Server monitor connection paused, session " + transMgr.getSessionID());
	}

	@Override
	public void onReconnected(SessionTransMgr transMgr) {
		ILog.INFO(getClass(), "Server monitor reconnected, session " + transMgr.getSessionID());
	}

	@Override
	public void onDisposed(SessionTransMgr transMgr) {
		dispose();
	}

	@Override
	public void processTransaction(SessionTransMgr transMgr, ReadTransaction transaction) {
		// The monitor accepts no transactions here: anything that arrives is logged and dropped.
		ILog.WARNING(getClass(), "Unexpected transaction from the server monitor, session " + transMgr.getSessionID() + ": ignored");
	}

}
