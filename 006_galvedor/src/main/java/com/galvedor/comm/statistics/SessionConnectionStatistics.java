/*
 * Keeps the state, start and end times, transaction and byte counts, heart-beat duration and ping
 * round trip of one connection, and adds every count to one shared set of totals. The
 * per-connection fields are plain and package-private; the shown SessionStatistics reads and
 * writes them inside its synchronized methods and copies them for its snapshots.
 */
package com.galvedor.comm.statistics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Statistics of one connection of a session, and the global totals of all sessions.
 */
public class SessionConnectionStatistics
{
    /**
     * After PAUSED or BROKEN, SessionStatistics starts counting the dormant time of the session.
     */
    public enum State
    {
        INITIALIZING,
        CONNECTED,
        CLOSING,
        /** closed to be resumed by a reconnection */
        PAUSED,
        /** lost, may be resumed by a reconnection */
        BROKEN,
        DISPOSED,
        DISPOSED_ABORT
    }

    /**
     * Totals of all the connections since the server started
     */
    public static final class Global
    {
        /**
         * Atomic because connections of different sessions update these totals at once, with no
         * lock in common.
         */
        private final AtomicLong transactionsReceived = new AtomicLong();
        private final AtomicLong bytesReceived = new AtomicLong();
        private final AtomicLong transactionsSent = new AtomicLong();
        private final AtomicLong bytesSent = new AtomicLong();

        /**
         * The private constructor leaves the global field as the only instance.
         */
        private Global()
        {
        }

        public long getTransactionsReceived()
        {
            return transactionsReceived.get();
        }

        public long getBytesReceived()
        {
            return bytesReceived.get();
        }

        public long getTransactionsSent()
        {
            return transactionsSent.get();
        }

        public long getBytesSent()
        {
            return bytesSent.get();
        }
    }

    private static final Global global = new Global();

    public static Global getGlobalInstance()
    {
        return global;
    }

    State   state;
    long    startTime;
    long    endTime;
    long    transactionsReceived;
    long    bytesReceived;
    long    transactionsSent;
    long    bytesSent;
    /**
     * A value of -1 means not measured yet, and toString leaves it out.
     */
    long    heartBeatDuration = -1L;
    long    pingRoundTrip = -1L;

    SessionConnectionStatistics(State state)
    {
        this.state = state;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Copies every field, so a snapshot keeps its values while the connection goes on counting.
     */
    SessionConnectionStatistics(SessionConnectionStatistics other)
    {
        state = other.state;
        startTime = other.startTime;
        endTime = other.endTime;
        transactionsReceived = other.transactionsReceived;
        bytesReceived = other.bytesReceived;
        transactionsSent = other.transactionsSent;
        bytesSent = other.bytesSent;
        heartBeatDuration = other.heartBeatDuration;
        pingRoundTrip = other.pingRoundTrip;
    }

    /**
     * For example, a size of 120 on a new connection gives 1 transaction and 120 bytes here, and
     * adds the same to the totals.
     */
    void onReceived(int size)
    {
        ++transactionsReceived;
        bytesReceived += size;
        global.transactionsReceived.incrementAndGet();
        global.bytesReceived.addAndGet(size);
    }

    void onSent(int size)
    {
        ++transactionsSent;
        bytesSent += size;
        global.transactionsSent.incrementAndGet();
        global.bytesSent.addAndGet(size);
    }

    /**
     * Only the first close sets endTime, so a later close with another state keeps that time.
     */
    void setClosed(State closedState)
    {
        state = closedState;
        if (endTime == 0L)
        {
            endTime = System.currentTimeMillis();
        }
    }

    @Override
    public String toString()
    {
        return state + " since " + startTime + (endTime != 0L ? " to " + endTime : "")
                + ", received " + transactionsReceived + " (" + bytesReceived + " bytes)"
                + ", sent " + transactionsSent + " (" + bytesSent + " bytes)"
                + (heartBeatDuration >= 0 ? ", heart-beat " + heartBeatDuration + " ms" : "")
                + (pingRoundTrip >= 0 ? ", ping " + pingRoundTrip + " ms" : "");
    }
}
