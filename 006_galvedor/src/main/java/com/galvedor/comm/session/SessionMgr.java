package com.galvedor.comm.session;

import com.galvedor.ILog;

/**
 * Time-outs of all sessions: a checker thread disposes of dormant (disconnected) and idle sessions and sends the
 * heart-beats of the connected ones.
 */
public final class SessionMgr {

    /**
     * Created eagerly, which starts the checker thread when the class is loaded.
     */
    private static final SessionMgr instance = new SessionMgr();

    /** Transactions kept per session for re-sending after a reconnection */
    private static final int MAX_TRANSACTION_QUEUE = 256;
    private static final long CHECK_INTERVAL = 1000L;

    public static SessionMgr getInstance() {
        return instance;
    }

    private volatile long dormantTimeout = 10 * 60_000L;
    private volatile long idleTimeout = -1L;
    private volatile long heartBeatInterval = 30_000L;

    private SessionMgr() {
        var checker = new Thread(this::checkSessions, "SessionMgr-Timeouts");
        // Daemon, so the checker does not keep the JVM running.
        checker.setDaemon(true);
        checker.start();
    }

    /**
     * @param pDormantTimeout milliseconds a disconnected session waits for a reconnection
     * @param pIdleTimeout milliseconds without client activity before disposal, negative for none
     * @param pHeartBeatInterval milliseconds between heart-beats
     */
    public void setup(long pDormantTimeout, long pIdleTimeout, long pHeartBeatInterval) {
        // Each field is volatile and read separately; the checker uses the new values from its
        // next pass on.
        dormantTimeout = pDormantTimeout;
        idleTimeout = pIdleTimeout;
        heartBeatInterval = pHeartBeatInterval;
    }

    public long getDormantTimeout() {
        return dormantTimeout;
    }

    public int getMaxTransactionQueue() {
        return MAX_TRANSACTION_QUEUE;
    }

    private void checkSessions() {
        while (true) {
            try {
                Thread.sleep(CHECK_INTERVAL);
            } catch (InterruptedException exc) {
                // Interruption ends the checker for good; nothing here restarts it.
                return;
            }

            // One timestamp per pass, shared by all sessions.
            var now = System.currentTimeMillis();
            for (var sessionId : SessionID.getLiveSessions()) {
                // Only SessionTransMgr instances have time-outs; other managers and null are
                // skipped.
                if (sessionId.getTransactionManager() instanceof SessionTransMgr transMgr) {
                    try {
                        transMgr.checkTimeouts(now, heartBeatInterval, dormantTimeout, idleTimeout);
                    } catch (Throwable exc) {
                        ILog.SEVERE(getClass(), "Failed checking session time-outs", sessionId.getFullLogInfo(), exc);
                    }
                }
            }
        }
    }
}
