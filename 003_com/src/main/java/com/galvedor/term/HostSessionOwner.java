package com.galvedor.term;

import com.galvedor.SessionInfo;
import com.galvedor.Worker;

import java.io.IOException;

/**
 * Owner of a host session, receiving the session events.
 * 
 */
public interface HostSessionOwner extends HostSessionListener {

	/**
	 * Report of host data stream processing.
	 * 
	 * @param peer
	 *            The host session peer.
	 * @param inhibitEvent
	 *            Processing flag passed by the peer.
	 * @return Result of the processing callback.
	 */
	int onHostDataStreamProcessing(HostSessionPeer peer, boolean inhibitEvent);

	/**
	 * Prints the session.
	 * 
	 * @param session
	 *            The session to print.
	 * @return The print result.
	 */
	boolean printSession(HostSessionPeer session);

	/**
	 * Callback to tell the client that a page of the host session is to be printed.
	 * 
	 * @param session
	 *            The session to print.
	 */
	void onHostPrintPage(HostSessionPeer session);

	/**
	 * Returns the worker for the session.
	 * 
	 * @return The worker.
	 * @throws IOException
	 */
	Worker getWorker() throws IOException;

	/**
	 * Returns the session information.
	 * 
	 * @return The session information.
	 */
	SessionInfo getSessionInfo();

}
