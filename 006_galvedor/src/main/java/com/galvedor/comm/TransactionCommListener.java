package com.galvedor.comm;

import com.galvedor.ReadTransaction;

/**
 * Events of a {@link TransactionComm}
 */
public interface TransactionCommListener
{
    void onCommConnected(TransactionComm comm);

    /**
     * @param length size of the data as received (before decompression)
     */
    void onCommData(TransactionComm comm, ReadTransaction transaction, int length);

    /**
     * Reported for each heartbeat answer, with its measured latency.
     */
    void onCommHeartBeat(TransactionComm comm, long latency);

    void onCommTimeout(TransactionComm comm, boolean isConnected);

    void onCommError(TransactionComm comm, Throwable t);

    void onCommClosing(TransactionComm comm);

    /**
     * closeCode and closeMsg tell why the connection ended.
     */
    void onCommClosed(TransactionComm comm, int closeCode, String closeMsg);
}
