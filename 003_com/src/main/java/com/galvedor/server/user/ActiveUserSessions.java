package com.galvedor.server.user;

import com.galvedor.server.app.AppFactory;
import com.galvedor.server.client.ClientParams;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.user.SessionUserIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;

/**
 * The application sessions of the server, grouped by application and user, with the counts of sessions and
 * users and their peaks since the server started.
 * <p>
 * An application session is added once its user is known and removed when it is disposed. The users counted are
 * the distinct signed-in users, plus one per session without a user ("*").
 */
public class ActiveUserSessions {

	/**
	 * Keyed by key(appID, userID). The linked map lists groups in the order they were first added.
	 */
	private final LinkedHashMap<String, UserSessions> userSessions = new LinkedHashMap<>();
	/**
	 * An identity map, so a session is found by the object itself and equals of AppSessionGyro
	 * plays no part. Its size is the current application session count.
	 */
	private final IdentityHashMap<AppSessionGyro, UserSessions> sessionOwners = new IdentityHashMap<>();
	/** Number of sessions of each named user, all applications together. */
	private final HashMap<String, Integer> userSessionCounts = new HashMap<>();
	/**
	 * Each session without a user counts as one user of its own.
	 */
	private int anonymousSessionCount;

	private int peakAppSessionCount;
	private int peakUserCount;
	private int peakSessionCount;

	public ActiveUserSessions() {
	}

	/**
	 * The tab keeps application and user apart, as long as application IDs contain no tab. For
	 * example, app "a" and user "jo" give "a\tjo".
	 */
	private static String key(String appID, String userID) {
		return appID + '\t' + userID;
	}

	/**
	 * Adds an application session under its application and user.
	 *
	 * @param authentication the sign-in of the session's user, null if none.
	 * @return the ID the session has in its user sessions.
	 */
	public String add(AppSessionGyro appSession, UserAuthenticationInfo authentication) {
		String sessionID;
		synchronized (this) {
			if (sessionOwners.containsKey(appSession))
				throw new IllegalStateException("Application session is already added");
			// A session without a user is grouped like one with no user ID. All such sessions of
			// an application share one UserSessions.
			SessionUserIdentifier user = appSession.getSessionUserIdentifier();
			if (user == null)
				user = new SessionUserIdentifier(null);
			String appID = appSession.getAppID();
			String userID = user.getUserID();
			UserSessions sessions = userSessions.get(key(appID, userID));
			if (sessions == null)
				userSessions.put(key(appID, userID), sessions = new UserSessions(appID, user));
			sessionID = sessions.add(appSession, authentication);
			sessionOwners.put(appSession, sessions);
			// Anonymous sessions count one user each, named users count once. For example, two
			// sessions of "ann" and three anonymous sessions give 1 + 3 = 4 users.
			if (userID.equals(SessionUserIdentifier.NO_USER))
				anonymousSessionCount++;
			else
				userSessionCounts.merge(userID, 1, Integer::sum);
			peakAppSessionCount = Math.max(peakAppSessionCount, sessionOwners.size());
			peakUserCount = Math.max(peakUserCount, getCurrentUserCount());
		}
		// Called after leaving the lock only to raise the peak session count. It asks each
		// application session for its client count without holding this object's monitor.
		getCurrentSessionCount();
		return sessionID;
	}

	/**
	 * Removes a disposed application session.
	 *
	 * @return true if it was added before.
	 */
	public synchronized boolean remove(AppSessionGyro appSession) {
		UserSessions sessions = sessionOwners.remove(appSession);
		if (sessions == null)
			return false;
		sessions.remove(appSession);
		String userID = sessions.getUserIdentifier().getUserID();
		// The group is dropped with its last session, so emptied groups are never listed.
		if (sessions.isEmpty())
			userSessions.remove(key(sessions.getAppID(), userID));
		if (userID.equals(SessionUserIdentifier.NO_USER))
			anonymousSessionCount--;
		else
			userSessionCounts.computeIfPresent(userID, (id, count) -> count > 1 ? count - 1 : null);
		return true;
	}

	public synchronized UserSessions[] getUserSessions() {
		return userSessions.values().toArray(new UserSessions[userSessions.size()]);
	}

	/**
	 * Gets the user sessions of an application (all if null), of one user or of all users (userID null).
	 */
	public synchronized ArrayList<UserSessions> getUserSessions(String appID, String userID) {
		ArrayList<UserSessions> list = new ArrayList<>();
		for (UserSessions sessions : userSessions.values()) {
			if ((appID == null || appID.equals(sessions.getAppID()))
					&& (userID == null || userID.equals(sessions.getUserIdentifier().getUserID())))
				list.add(sessions);
		}
		return list;
	}

	/**
	 * Gets the sign-in of the user that a client names, if that user already has sessions of the application.
	 *
	 * @return the authentication, null if the user has none for the application.
	 */
	public UserAuthenticationInfo getUserAuthentication(ClientParams params) {
		AppFactory app = params.app;
		SessionUserIdentifier user = params.user;
		if (app == null || user == null)
			return null;
		UserSessions sessions;
		synchronized (this) {
			sessions = userSessions.get(key(app.getAppID(), user.getUserID()));
		}
		return sessions != null ? sessions.getAuthentication() : null;
	}

	public synchronized int getCurrentAppSessionCount() {
		return sessionOwners.size();
	}

	public synchronized int getPeakAppSessionCount() {
		return peakAppSessionCount;
	}

	public synchronized int getCurrentUserCount() {
		return userSessionCounts.size() + anonymousSessionCount;
	}

	public synchronized int getPeakUserCount() {
		return peakUserCount;
	}

	/**
	 * The number of client sessions (the connected clients) of all application sessions.
	 */
	public int getCurrentSessionCount() {
		AppSessionGyro[] sessions;
		synchronized (this) {
			// Copied under the lock and counted outside it, so the total can miss sessions added
			// or removed in between.
			sessions = sessionOwners.keySet().toArray(new AppSessionGyro[sessionOwners.size()]);
		}
		int count = 0;
		for (AppSessionGyro session : sessions)
			count += session.getClientSessionsCount();
		synchronized (this) {
			peakSessionCount = Math.max(peakSessionCount, count);
		}
		return count;
	}

	public int getPeakSessionCount() {
		// Recounts first, because client counts change without any call to add or remove here.
		getCurrentSessionCount();
		synchronized (this) {
			return peakSessionCount;
		}
	}
}
