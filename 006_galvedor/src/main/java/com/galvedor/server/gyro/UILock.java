package com.galvedor.server.gyro;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.ILockState;
import com.galvedor.text.KString;

/**
 * A lock of the user interface of an application session, or of one client session, held until released. The
 * clients show the lock as their busy state, with its message and progress.
 */
final class UILock implements ILockState {
    private final AppSessionGyro appSession;
    private final ClientSessionGyro clientSession;
    private boolean released;

    /**
     * Takes a lock.
     *
     * @param clientSession the client session to lock, or <code>null</code> to lock the application session
     */
    UILock(AppSessionGyro appSession, ClientSessionGyro clientSession) {
        this.appSession = appSession;
        this.clientSession = clientSession;
        // Each lock takes one count, either a client lock or the application session's lock
        // counter; release gives exactly that count back.
        if (clientSession != null)
            clientSession.enterClientLock(false);
        else
            appSession.incrementUILock();
    }

    @Override
    public ILockState createNewLock() {
        // A separate lock on the same session, with its own release; releasing one does not
        // release the other.
        return new UILock(appSession, clientSession);
    }

    @Override
    public IAppSessionGyro getAppSessionGyro() {
        return appSession;
    }

    @Override
    public IClientSessionGyro getClientSessionGyro() {
        return clientSession;
    }

    @Override
    public boolean setMessage(KString message) {
        return setMessage(message, -1, -1);
    }

    @Override
    public boolean setMessage(KString message, int delay) {
        return setMessage(message, delay, -1);
    }

    @Override
    public boolean setMessage(KString message, int delay, int progress) {
        // A released lock refuses updates and returns false, so it cannot change a busy state that
        // other locks still hold.
        if (isReleased())
            return false;
        if (clientSession != null)
            return clientSession.setClientLockState(message, delay, progress);
        // A negative delay selects the message-only call; setMessage(message) passes -1 for both
        // delay and progress.
        return delay < 0 ? appSession.setLockMessage(message) : appSession.setLockMessage(message, delay, progress);
    }

    @Override
    public boolean setProgress(int progress) {
        if (isReleased())
            return false;
        if (clientSession != null)
            return clientSession.setClientLockProgress(progress);
        return appSession.setLockProgress(progress);
    }

    @Override
    public synchronized boolean isReleased() {
        return released;
    }

    @Override
    public boolean release() {
        // The flag is checked and set under the monitor so that concurrent releases give the count
        // back only once. The session call is made outside the monitor.
        synchronized (this) {
            if (released)
                return false;
            released = true;
        }
        if (clientSession != null)
            clientSession.exitClientLock();
        else
            appSession.decrementUILock();
        return true;
    }
}
