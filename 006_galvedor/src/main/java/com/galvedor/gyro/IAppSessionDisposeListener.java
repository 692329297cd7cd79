/*
 * Listener told of an application session when it is disposed.
 */
package com.galvedor.gyro;

public interface IAppSessionDisposeListener {

    public void onDispose(IAppSessionGyro appSession);
}
