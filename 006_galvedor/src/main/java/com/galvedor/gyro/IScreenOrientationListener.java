/*
 * Receives a client session's new screen orientation after it changes.
 */
package com.galvedor.gyro;

public interface IScreenOrientationListener {

    public void onScreenOrientationChanged(IClientSessionGyro clientSession, ScreenOrientation orientation);
}
