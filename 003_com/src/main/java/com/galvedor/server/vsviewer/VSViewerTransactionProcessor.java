package com.galvedor.server.vsviewer;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.server.client.ClientParams;

/**
 * Handles the session of a VirtualSpace Viewer: its connection events dispose of the end point with the session.
 * The viewer client sends only management transactions, which the session manager handles itself.
 */
public class VSViewerTransactionProcessor implements ITransactionProcessor {

	private final ClientParams params;
	/**
	 * Volatile because attachEndPoint sets it and onDisposed reads it, possibly on another thread.
	 * It is null until attached.
	 */
	private volatile VSViewerEndPoint endPoint;

	VSViewerTransactionProcessor(ClientParams params) {
		this.params = params;
	}

	/**
	 * @return the parameters of the viewer request (application, user)
	 */
	public ClientParams getVSViewerParams() {
		return params;
	}

	void attachEndPoint(VSViewerEndPoint endPoint, SessionTransMgr transMgr) {
		this.endPoint = endPoint;
	}

	@Override
	public void onConnection(SessionTransMgr transMgr) {
		ILog.INFO(getClass(), "VS Viewer connected for app " + params.app.getAppID() + ", session " + transMgr.getSessionID());
	}

	@Override
	public void onPause(SessionTransMgr transMgr) {
		ILog.INFO(getClass(), "VS Viewer connection paused, session " + transMgr.getSessionID());
	}

	@Override
	public void onReconnected(SessionTransMgr transMgr) {
		ILog.INFO(getClass(), "VS Viewer reconnected, session " + transMgr.getSessionID());
	}

	@Override
	public void onDisposed(SessionTransMgr transMgr) {
		VSViewerEndPoint endPoint = this.endPoint;
		// Before attachment nothing is disposed. The isDisposed check keeps an end point that is
		// already disposed from being disposed again.
		if (endPoint != null && !endPoint.isDisposed())
			endPoint.dispose();
	}

	@Override
	public void processTransaction(SessionTransMgr transMgr, ReadTransaction transaction) {
		// Any transaction that reaches here is logged and dropped.
		ILog.WARNING(getClass(), "Unexpected transaction from the VS Viewer of app " + params.app.getAppID() + ", session "
				+ transMgr.getSessionID() + ": ignored");
	}

}
