/*
 * Handle for one UI lock that reaches both its app and client session gyros, updates the message,
 * delay and progress, and can be released or used to create a further lock.
 */
package com.galvedor.gyro;

import com.galvedor.text.KString;

public interface ILockState {

    public ILockState createNewLock();

    public IAppSessionGyro getAppSessionGyro();

    public IClientSessionGyro getClientSessionGyro();

    public boolean setMessage(KString message);

    public boolean setMessage(KString message, int delay);

    public boolean setMessage(KString message, int delay, int progress);

    public boolean setProgress(int progress);

    public boolean isReleased();

    public boolean release();

}
