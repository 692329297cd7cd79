package com.galvedor.comm.session;

import com.galvedor.SessionInfo;
import com.galvedor.Utilities;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Identifies a session across its connections: the client gets the ID on connection and gives it back to reconnect.
 * A reconnecting instance is a temporary one, exchanged with the session it reconnects to.
 */
public final class SessionID {

    /**
     * Bound on remembered disposed IDs; beyond it the oldest is dropped and no longer reported as
     * disposed.
     */
    private static final int MAX_DISPOSED_IDS = 10000;

    private static final Map<String, SessionID> sessions = new ConcurrentHashMap<>();
    /**
     * Insertion order (accessOrder false), so removeEldestEntry drops the ID disposed of earliest.
     * The map is wrapped as synchronized because LinkedHashMap itself is not thread-safe.
     */
    private static final Map<String, Boolean> disposedIDs = Collections.synchronizedMap(new LinkedHashMap<String, Boolean>(256, 0.75f, false) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> pEldest) {
            return size() > MAX_DISPOSED_IDS;
        }
    });

    private final String id;
    private final boolean reconnecting;
    private final SessionInfo sessionInfo;
    private ISessionTransMgr transMgr;
    private boolean disposed;

    SessionID(ISessionTransMgr pTransMgr, boolean pReconnecting) {
        // 18 bytes encode to exactly 24 URL-safe Base64 characters, so no padding is needed and
        // the ID can travel in a URL.
        var random = new byte[18];
        String newId;
        // Redraw until the ID matches no live one.
        do {
            Utilities.getSecureRandom().nextBytes(random);
            newId = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        } while (sessions.containsKey(newId));

        id = newId;
        reconnecting = pReconnecting;
        transMgr = pTransMgr;
        sessionInfo = new SessionInfo(null);
        // Registered at once; it stays in sessions until disposed of or exchanged.
        sessions.put(id, this);
    }

    /**
     * @return the live (not reconnecting) session of the ID, null if none
     */
    public static SessionID findSession(String pSessionID) {
        if (pSessionID == null) {
            return null;
        }
        var sessionId = sessions.get(pSessionID);
        // A reconnecting ID is temporary and never returned, so no client can resume a session
        // through it.
        return sessionId == null || sessionId.reconnecting ? null : sessionId;
    }

    /**
     * @return true if the ID is one of a session disposed of lately
     */
    public static boolean isDisposedSessionID(String pSessionID) {
        return pSessionID != null && disposedIDs.containsKey(pSessionID);
    }

    static List<SessionID> getLiveSessions() {
        // A copy, so callers can iterate while sessions are added or removed.
        return new ArrayList<>(sessions.values());
    }

    public String getSessionID() {
        return id;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public synchronized ISessionTransMgr getTransactionManager() {
        return transMgr;
    }

    /**
     * Completes a reconnection: this session gets the transaction manager of the new connection, pReconnecting (the
     * temporary ID of that connection) gets the old one and is dropped.
     */
    public void exchangeSession(SessionTransMgr pNewTransMgr, SessionID pReconnecting) {
        ISessionTransMgr oldTransMgr;
        // Only this lock is held for the swap; pReconnecting is locked afterwards, so the two
        // locks are never held together.
        synchronized (this) {
            oldTransMgr = transMgr;
            transMgr = pNewTransMgr;
        }
        if (pReconnecting != null && pReconnecting != this) {
            synchronized (pReconnecting) {
                pReconnecting.transMgr = oldTransMgr;
                // Marked disposed so a later disposeSession on it returns at once and leaves alone
                // the old transaction manager it now holds.
                pReconnecting.disposed = true;
            }
            // The two-argument remove drops the entry only while it still maps to this instance.
            sessions.remove(pReconnecting.id, pReconnecting);
            pReconnecting.sessionInfo.dispose();
        }
    }

    /**
     * Disposes of the session once: removes the ID, then lets the transaction manager close and release it.
     */
    public void disposeSession(boolean pAbort) {
        ISessionTransMgr localTransMgr;
        synchronized (this) {
            // Second and later calls return at once.
            if (disposed) {
                return;
            }
            disposed = true;
            localTransMgr = transMgr;
        }
        sessions.remove(id, this);
        if (!reconnecting) {
            // Only live IDs are remembered, so isDisposedSessionID can tell a client that its
            // session is gone.
            disposedIDs.put(id, Boolean.TRUE);
        }
        try {
            if (localTransMgr != null) {
                localTransMgr.doDispose(pAbort);
            }
        } finally {
            // Released even when doDispose throws.
            sessionInfo.dispose();
        }
    }

    public String getLogString() {
        var remote = sessionInfo.getRemoteAddress();
        return id + (reconnecting ? " (reconnecting)" : "") + " [" + sessionInfo.getConnectionIDString().trim() + (remote != null ? ", " + remote : "") + "]";
    }

    public String getFullLogInfo() {
        return "Session ID " + id + (reconnecting ? " (reconnecting)" : "") + (disposed ? " (disposed)" : "") + ", " + sessionInfo;
    }

    @Override
    public String toString() {
        return id;
    }
}
