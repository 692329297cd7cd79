package com.galvedor.server.user;

import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.user.SessionUserIdentifier;

import java.util.LinkedHashMap;

/**
 * The active application sessions of one user in one application (see {@link ActiveUserSessions}). Each session
 * has an ID, "1", "2", ..., in the order the sessions were added.
 */
public class UserSessions {

	/**
	 * Session ID that stands for the newest session.
	 */
	private static final String NEWEST_SESSION_ID = "-1";

	private final String appID;
	private final SessionUserIdentifier userIdentifier;
	/**
	 * Insertion order follows the IDs, so the last value is always the newest session.
	 */
	private final LinkedHashMap<String, AppSessionGyro> sessions = new LinkedHashMap<>();
	private UserAuthenticationInfo authentication;
	/**
	 * This counter only grows, so an ID is never reused after its session is removed. The first
	 * session gets "1".
	 */
	private int lastSessionID;

	UserSessions(String appID, SessionUserIdentifier userIdentifier) {
		this.appID = appID;
		this.userIdentifier = userIdentifier;
	}

	public String getAppID() {
		return appID;
	}

	public SessionUserIdentifier getUserIdentifier() {
		return userIdentifier;
	}

	public synchronized String[] getSessionIDs() {
		return sessions.keySet().toArray(new String[sessions.size()]);
	}

	/**
	 * Gets a session by its ID ("-1" for the newest), null if there is none.
	 */
	public synchronized AppSessionGyro getAppSessionGyro(String sessionID) {
		// Walks to the last entry because a LinkedHashMap gives no direct access to it. With no
		// sessions the result is null.
		if (NEWEST_SESSION_ID.equals(sessionID)) {
			AppSessionGyro newest = null;
			for (AppSessionGyro session : sessions.values())
				newest = session;
			return newest;
		}
		return sessions.get(sessionID);
	}

	public synchronized AppSessionGyro[] getAllAppSessionGyros() {
		return sessions.values().toArray(new AppSessionGyro[sessions.size()]);
	}

	/**
	 * The latest successful authentication of the user, null for sessions without a signed-in user.
	 */
	synchronized UserAuthenticationInfo getAuthentication() {
		return authentication;
	}

	/**
	 * @return the ID given to the session.
	 */
	synchronized String add(AppSessionGyro session, UserAuthenticationInfo authentication) {
		// A null or unsuccessful authentication leaves the previous successful one in place.
		if (authentication != null && authentication.result.isSuccessful())
			this.authentication = authentication;
		String sessionID = Integer.toString(++lastSessionID);
		sessions.put(sessionID, session);
		return sessionID;
	}

	synchronized boolean remove(AppSessionGyro session) {
		// Removes the first entry holding an equal session. Returns false if the session is not
		// here.
		return sessions.values().remove(session);
	}

	synchronized boolean isEmpty() {
		return sessions.isEmpty();
	}
}
