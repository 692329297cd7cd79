/*
 * Listener told of a client session when it is disposed.
 */
package com.galvedor.gyro;

public interface IClientSessionDisposeListener {

    public void onDispose(IClientSessionGyro clientSession);
}
