package com.galvedor.comm;

import com.galvedor.ILog;
import com.galvedor.Worker;
import com.galvedor.nio.SocketCommListener;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.nio.WorkerNIO;
import com.galvedor.prop.SocketCommProps;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;

/**
 * Client socket on the shared NIO worker thread. The events are run on the given Worker (the session's), in order.
 */
public class SocketComm extends SocketCommNIO
{
    private static WorkerNIO workerNIO;

    /**
     * @return the NIO worker shared by all sockets, started on first use
     */
    static synchronized WorkerNIO getWorkerNIO() throws IOException
    {
        // A new worker replaces a disposed one, so sockets created later still get a running
        // selector thread.
        if (workerNIO == null || workerNIO.isDisposed())
        {
            final WorkerNIO worker = new WorkerNIO();
            Thread thread = new Thread(() ->
            {
                while (!worker.isDisposed())
                {
                    worker.process();
                }
            }, "SocketComm-NIO");
            // Daemon: the NIO loop alone never keeps the JVM running.
            thread.setDaemon(true);
            thread.start();
            // Published only once its thread runs; the lock keeps concurrent callers from starting
            // two workers.
            workerNIO = worker;
        }
        return workerNIO;
    }

    /**
     * Runs the task on the worker, or at once when there is no (running) worker
     */
    static void dispatch(Worker worker, Runnable task)
    {
        // With no worker, or a disposed one, the task runs on the caller's thread; errors are
        // logged so a failing listener can't break the caller's loop.
        if (worker != null && !worker.isDisposed())
        {
            worker.post(task);
            return;
        }
        try
        {
            task.run();
        }
        catch (Throwable t)
        {
            ILog.SEVERE(SocketComm.class, "Failed processing communication event", t);
        }
    }

    private static SocketCommListener onWorker(final Worker worker, final SocketCommListener listener)
    {
        // Without a worker the events stay on the NIO thread, unwrapped.
        if (worker == null)
        {
            return listener;
        }
        return new SocketCommListener()
        {
            @Override
            public void onCommOpen(SocketCommNIO comm)
            {
                dispatch(worker, () -> listener.onCommOpen(comm));
            }

            @Override
            public void onCommState(SocketCommNIO comm)
            {
                dispatch(worker, () -> listener.onCommState(comm));
            }

            @Override
            public void onCommConnected(SocketCommNIO comm)
            {
                dispatch(worker, () -> listener.onCommConnected(comm));
            }

            @Override
            public void onCommData(SocketCommNIO comm, ByteBuffer data)
            {
                // the buffer is reused by the NIO worker once this call returns
                ByteBuffer copy = ByteBuffer.allocate(data.remaining());
                // After flip the copy holds exactly the bytes that remained, e.g. 120 remaining
                // bytes give a 120-byte buffer read from 0.
                copy.put(data).flip();
                dispatch(worker, () -> listener.onCommData(comm, copy));
            }

            @Override
            public void onCommTimeout(SocketCommNIO comm, boolean isReceiveTimeout)
            {
                dispatch(worker, () -> listener.onCommTimeout(comm, isReceiveTimeout));
            }

            @Override
            public void onCommError(SocketCommNIO comm, IOException e)
            {
                dispatch(worker, () -> listener.onCommError(comm, e));
            }

            @Override
            public void onCommClosed(SocketCommNIO comm)
            {
                dispatch(worker, () -> listener.onCommClosed(comm));
            }
        };
    }

    /**
     * @param props host, port and verbose of the connection
     * @param worker runs the events, null to run them on the NIO thread
     * @param sslEngine client engine for a secure connection, null for plain
     */
    public SocketComm(SocketCommProps props, Worker worker, SocketCommListener listener, SSLEngine sslEngine) throws IOException
    {
        this(props.getHost(), props.getPort(), props.isVerbose(), onWorker(worker, listener), sslEngine);
    }

    SocketComm(String host, int port, boolean verbose, SocketCommListener listener, SSLEngine sslEngine) throws IOException
    {
        // Every client socket uses the shared NIO worker, which is started here if needed.
        super(host, port, null, getWorkerNIO(), listener, verbose, sslEngine);
    }

    /**
     * Accepted server socket, connected; events run on the NIO thread
     */
    SocketComm(SocketChannel channel, SocketCommListener listener, boolean verbose) throws IOException
    {
        super(getWorkerNIO(), channel, listener, verbose);
    }
}
