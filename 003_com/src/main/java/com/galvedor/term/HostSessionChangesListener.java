package com.galvedor.term;

import com.galvedor.term.remote.RemoteHostSession;

/**
 * Notification callback for changes to Host Sessions
 * 
 */
public interface HostSessionChangesListener {

	/**
	 * Called when Host Sessions were changed
	 * 
	 * @param remoteHostSession
	 *            The session that changed.
	 */

	void onHostSessionChanged(RemoteHostSession remoteHostSession);
}
