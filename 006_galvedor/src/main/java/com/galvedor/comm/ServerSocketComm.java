/*
 * Listens on the configured TCP port without blocking, registering its channel for accept
 * readiness with the NIO worker shared through SocketComm. open binds and registers under the
 * object's lock, then reports onCommOpen; the NIO thread then calls process, which accepts the
 * pending connections and hands each channel to the listener. Listener events pass through
 * SocketComm.dispatch, so they run in order on the given Worker while it is running, or at once
 * otherwise. close runs its teardown only on the first call, and a closed instance cannot be
 * opened again.
 */
package com.galvedor.comm;

import com.galvedor.Worker;
import com.galvedor.nio.ISocketComm;
import com.galvedor.prop.WebSocketServerCommProps;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Listening socket on the shared NIO worker; accepted connections are handed to the listener, on the Worker
 */
public class ServerSocketComm implements ISocketComm
{
    public final WebSocketServerCommProps   properties;
    private final Worker                    worker;
    private final ServerSocketCommListener  listener;
    /**
     * channel and selectionKey are set only by a successful open, under the lock; close does not
     * clear them.
     */
    private ServerSocketChannel             channel;
    private SelectionKey                    selectionKey;
    /**
     * Set by the first close and never cleared, so open refuses even when the instance was closed
     * before it was ever opened.
     */
    private boolean                         closed;

    public ServerSocketComm(
                            WebSocketServerCommProps    properties,
                            Worker                      worker,
                            ServerSocketCommListener    listener)
    {
        this.properties = properties;
        this.worker = worker;
        this.listener = listener;
    }

    /**
     * Binds properties.getPort() (on properties.getBindAddress() if set)
     * @throws java.net.BindException if the port is in use
     */
    public void open() throws IOException
    {
        ServerSocketChannel ch;
        synchronized (this)
        {
            // A second open and an open after close both end in the same exception.
            if (closed || channel != null)
            {
                throw new IOException("Server socket already opened");
            }
            ch = ServerSocketChannel.open();
            try
            {
                ch.configureBlocking(false);
                // SO_REUSEADDR lets the port be bound again while connections from an earlier
                // listener are still in TIME_WAIT.
                ch.socket().setReuseAddress(true);
                String bind = properties.getBindAddress();
                int port = properties.getPort();
                // A null or empty bind address binds the wildcard address on the port.
                ch.bind(bind == null || bind.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(bind, port));
                selectionKey = SocketComm.getWorkerNIO().register(this, ch, SelectionKey.OP_ACCEPT);
            }
            catch (IOException e)
            {
                // On failure the channel is closed and the field stays null, so a later open can
                // try again.
                try { ch.close(); } catch (IOException ignore) {}
                throw e;
            }
            channel = ch;
        }
        // Dispatched after leaving the lock, so a listener that calls back into this object cannot
        // block the NIO thread.
        SocketComm.dispatch(worker, () -> listener.onCommOpen(this));
    }

    @Override
    public void process(ByteBuffer readBuffer)
    {
        if (selectionKey == null)
        {
            // The NIO thread can select the key as soon as register returns, before open has
            // stored it; taking the monitor waits until open leaves its synchronized block.
            synchronized (this)
            {
                // selected before open() stored the key: wait for it
            }
        }
        try
        {
            if (!selectionKey.isValid())
            {
                close(true);
                return;
            }
            // The ready set does not change inside this loop, so it ends only when accept returns
            // null, which a non-blocking channel does once no connection is pending.
            while (selectionKey.isAcceptable())
            {
                SocketChannel socket;
                try
                {
                    socket = channel.accept();
                }
                catch (IOException e)
                {
                    // An accept error ends this round only; the key stays registered, so the next
                    // selection tries again.
                    SocketComm.dispatch(worker, () -> listener.onAcceptCommError(this, e));
                    return;
                }
                if (socket == null)
                {
                    return;
                }
                // From here the listener owns the accepted channel.
                SocketComm.dispatch(worker, () -> listener.onCommAccept(this, socket));
            }
        }
        catch (CancelledKeyException e)
        {
            // A key cancelled by close itself is not reported as an error.
            if (!isClosed())
            {
                SocketComm.dispatch(worker, () -> listener.onCommError(this, new IOException("Selection Key cancelled")));
            }
            close(true);
        }
    }

    @Override
    public long getRemainingTimeout(long now)
    {
        // -1 tells the worker there is no time-out to track.
        return -1L;
    }

    @Override
    public void checkTimeout(long now)
    {
    }

    public synchronized boolean isClosed()
    {
        return closed;
    }

    /**
     * Stops listening; accepted connections are not affected
     * @return false if already closed
     */
    @Override
    public boolean close(boolean terminateConnection)
    {
        ServerSocketChannel ch;
        synchronized (this)
        {
            if (closed)
            {
                return false;
            }
            closed = true;
            ch = channel;
        }
        if (ch == null)
        {
            return true;
        }
        SelectionKey key = selectionKey;
        if (key != null)
        {
            key.cancel();
            // The wakeup makes the selector drop the cancelled key now instead of staying blocked
            // in select.
            key.selector().wakeup();
        }
        try
        {
            ch.close();
        }
        catch (IOException e)
        {
            SocketComm.dispatch(worker, () -> listener.onCommError(this, e));
        }
        // Closed is reported even after a close error, once for each instance that was opened.
        SocketComm.dispatch(worker, () -> listener.onCommClosed(this));
        return true;
    }
}
