package com.galvedor.term;

/**
 * Listener for session events from a host session peer.
 * 
 */
public interface HostSessionListener {

	/**
	 * Called after a change to the screen occurred.
	 * 
	 * @param session
	 *            Host session where screen change happened.
	 * @param firstChanged
	 *            First position in the screen that changed.
	 * @param lastChanged
	 *            The last position in the screen that changed.
	 */
	void onScreenChange(HostSessionPeer session, int firstChanged, int lastChanged);

	/**
	 * A change in fields has occurred. For a simple implementation, the listener can just do
	 * {@link #onScreenChange}.
	 * 
	 * @param session
	 *            The session that changed.
	 */
	void onFieldChange(HostSessionPeer session);

	/**
	 * Notification of a change in the size of a terminal screen.
	 * 
	 * @param session
	 *            The session that changed.
	 * @param width
	 *            New session screen width.
	 * @param height
	 *            New session screen height.
	 */
	void onScreenSizeChange(HostSessionPeer session, int width, int height);

	/**
	 * Notification of a change of the cursor position.
	 * 
	 * @param session
	 *            The session that changed.
	 * @param width
	 *            New cursor column.
	 * @param height
	 *            New cursor row.
	 */
	void onCursorPositionChange(HostSessionPeer session, int width, int height);

	/**
	 * Host connection changed.
	 * 
	 * @param session
	 *            The session that changed.
	 * @param connected
	 *            True if connected.
	 */
	void onConnectChange(HostSessionPeer session, boolean connected);

	/**
	 * Host state may have changed. The {@link HostSessionPeer#getSessionState()} call can be used to detect the
	 * current state.
	 * 
	 * @param session
	 *            The session that changed.
	 */
	void onStateChange(HostSessionPeer session);

	/**
	 * Notification that a communications or peer operation has failed.
	 * 
	 * @param session
	 *            The session that failed.
	 * @param exception
	 *            The failure.
	 */
	void onSessionFailure(HostSessionPeer session, Throwable exception);

	/**
	 * Session has asked that an alarm be sounded on the client.
	 * 
	 * @param session
	 *            The session that sounds the alarm.
	 */
	void soundAlarm(HostSessionPeer session);

	/**
	 * This differs from the two-argument onHostDataStreamProcessing in HostSessionOwner, which
	 * returns int. Because that interface extends this one, an owner must implement both
	 * overloads.
	 */
	void onHostDataStreamProcessing(HostSessionPeer hostSessionPeer, boolean processing, int timeElapsedInMillis);
}
