package com.galvedor.comm;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

/**
 * Transaction processor of a client session that authenticates its user
 */
public interface IClientTransactionProcessor extends ITransactionProcessor
{
    /**
     * Appends the server public key to the session ID transaction sent on connection
     */
    void appendPublicKey(SendTransaction transaction);

    /**
     * Reads the encrypted authentication sent by the client (management transaction 14)
     */
    void updateAuthentication(ReadTransaction transaction) throws Exception;
}
