package com.galvedor.comm;

import com.galvedor.SendTransaction;

/**
 * Creates the transactions to send on a connection (with its write cache)
 */
public interface ITransactionCreator
{
    /**
     * Returns a new transaction to fill and send on this connection.
     */
    SendTransaction createTransaction();
}
