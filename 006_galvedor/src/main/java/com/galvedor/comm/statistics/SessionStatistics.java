package com.galvedor.comm.statistics;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.util.ArrayList;

/**
 * Statistics of a session: its current connection, the earlier ones (before reconnections), and the times used for
 * the dormant and idle time-outs.
 */
public class SessionStatistics
{
    private SessionConnectionStatistics current = new SessionConnectionStatistics(SessionConnectionStatistics.State.INITIALIZING);
    /**
     * Earlier connections, oldest first.
     */
    private ArrayList<SessionConnectionStatistics> previous = new ArrayList<>();
    /**
     * 0 while connected; set by the first pause or break, cleared only by a new connection.
     */
    private long dormantStartTime;
    private long lastActivityTime = System.currentTimeMillis();

    public synchronized SessionConnectionStatistics.State getCurrentState()
    {
        return current.state;
    }

    /**
     * @return the time the connection was paused or broken, 0 while connected
     */
    public synchronized long getDormantStartTime()
    {
        return dormantStartTime;
    }

    /**
     * @return the time of the last transaction received (or of the connection)
     */
    public synchronized long getLastActivityTime()
    {
        return lastActivityTime;
    }

    public synchronized void setConnected()
    {
        current = new SessionConnectionStatistics(SessionConnectionStatistics.State.CONNECTED);
        dormantStartTime = 0L;
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Starts the statistics of a new connection that resumes the session of old (which may be this one)
     */
    public void setReconnected(SessionStatistics old)
    {
        ArrayList<SessionConnectionStatistics> history;
        // The history of old is copied under its lock first, then this is updated under its own;
        // the locks are never nested, so old may be this.
        synchronized (old)
        {
            history = new ArrayList<>(old.previous);
            // The old current connection becomes the newest previous one, e.g. two earlier
            // connections give three.
            history.add(old.current);
        }
        synchronized (this)
        {
            previous = history;
            current = new SessionConnectionStatistics(SessionConnectionStatistics.State.CONNECTED);
            dormantStartTime = 0L;
            lastActivityTime = System.currentTimeMillis();
        }
    }

    public synchronized void setClosed(SessionConnectionStatistics.State state)
    {
        current.setClosed(state);
        // Only the first PAUSED or BROKEN sets the start, so the dormant time-out counts from the
        // first loss and not from a later close.
        if ((state == SessionConnectionStatistics.State.PAUSED || state == SessionConnectionStatistics.State.BROKEN) && dormantStartTime == 0L)
        {
            dormantStartTime = System.currentTimeMillis();
        }
    }

    public synchronized void onReceived(ReadTransaction transaction)
    {
        current.onReceived(transaction.getTotalReadSize());
        // Only received transactions count as client activity; sending does not hold off the idle
        // time-out.
        lastActivityTime = System.currentTimeMillis();
    }

    public void onSent(SendTransaction transaction)
    {
        onSent(transaction.getTotalSendSize());
    }

    public synchronized void onSent(int size)
    {
        current.onSent(size);
    }

    public synchronized void setHeartBeatDuration(long duration)
    {
        current.heartBeatDuration = duration;
    }

    /**
     * @param pingTime the time the ping answered was sent
     */
    public synchronized void onPong(long pingTime)
    {
        // E.g. a ping sent at 1000 and answered at 1040 gives 40 ms.
        current.pingRoundTrip = System.currentTimeMillis() - pingTime;
    }

    public synchronized SessionStatistics getStatisticsSnapshot()
    {
        // Deep copy: the snapshot shares no connection statistics with this instance.
        SessionStatistics snapshot = new SessionStatistics();
        snapshot.current = new SessionConnectionStatistics(current);
        for (SessionConnectionStatistics connection : previous)
        {
            snapshot.previous.add(new SessionConnectionStatistics(connection));
        }
        snapshot.dormantStartTime = dormantStartTime;
        snapshot.lastActivityTime = lastActivityTime;
        return snapshot;
    }

    @Override
    public synchronized String toString()
    {
        StringBuilder sb = new StringBuilder("Connection: ").append(current);
        // Counts down, so previous connections print newest first.
        for (int i = previous.size(); --i >= 0; )
        {
            sb.append("\nPrevious connection: ").append(previous.get(i));
        }
        return sb.toString();
    }
}
