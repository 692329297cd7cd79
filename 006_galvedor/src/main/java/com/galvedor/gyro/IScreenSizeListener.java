/*
 * Receives a client session's new screen size after it changes.
 */
package com.galvedor.gyro;

import com.galvedor.Size;

public interface IScreenSizeListener {

    public void onScreenSizeChanged(IClientSessionGyro clientSession, Size size);
}
