package com.galvedor.comm;

import com.galvedor.ReadTransaction;
import com.galvedor.comm.session.SessionTransMgr;

/**
 * Handles the transactions and the connection events of a session
 */
public interface ITransactionProcessor
{
    /**
     * The session is connected and its session ID sent to the client
     */
    void onConnection(SessionTransMgr transMgr);

    /**
     * The connection is paused or broken, the session waits for a reconnection
     */
    void onPause(SessionTransMgr transMgr);

    /**
     * A paused session got a connection again; this follows onPause.
     */
    void onReconnected(SessionTransMgr transMgr);

    /**
     * The session is disposed, which ends it.
     */
    void onDisposed(SessionTransMgr transMgr);

    /**
     * @param transaction one sub-transaction, positioned at its code byte
     */
    void processTransaction(SessionTransMgr transMgr, ReadTransaction transaction);
}
