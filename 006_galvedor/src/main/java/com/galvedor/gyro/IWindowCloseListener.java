package com.galvedor.gyro;

/**
 * Told when a window opened on the client device is closed.
 */
public interface IWindowCloseListener {

    /**
     * @param closed true when the window was closed, false when it could not be opened
     */
    public void onWindowClose(boolean closed);
}
