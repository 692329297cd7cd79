package com.galvedor.gyro;

/**
 * Told when a client session connects to or disconnects from an application session.
 */
public interface IClientSessionConnectionListener {

    /**
     * connected is false when the client session disconnects.
     */
    public void onConnectionChanged(IClientSessionGyro clientSession, boolean connected);
}
