package com.galvedor.comm.session;

import com.galvedor.comm.statistics.SessionStatistics;

/**
 * The transaction manager of one session, at either end of the connection.
 */
public interface ISessionTransMgr {

    /**
     * Disposes of the session: closes its connection (at once if pAbort, else normally) and releases it.
     */
    void doDispose(boolean pAbort);

    /**
     * Statistics of the session's connections, also the source of its dormant and idle times.
     */
    SessionStatistics getSessionStatistics();
}
