package com.galvedor.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Implementation of concurrent, non blocking networking and timeout management.
 */

public class WorkerNIO
{
	//
	public static final int			LAN_BUFFER_SIZE	= 24 * 1024;

	// SELECTOR core
	private final Selector							selector;
	/**
	 * Once set, register() fails and dispose() does nothing.
	 */
	private boolean									disposed;

	//
	private ByteBuffer								readBuffer;

	// Timeout handlers to be used while processing
	private ArrayList<IWorkerTimeout>		timeoutHandlers;
	// Selector buffers
	private IWorkerTimeout[]	timeoutHandlerArray;

	public WorkerNIO() throws IOException
	{
		selector = Selector.open();
	}

	/**
	 * The wakeup makes the new handler's timeout count in the next select.
	 */
	public synchronized boolean registerTimeoutHandler(IWorkerTimeout handler)
	{
		synchronized(this)
		{
			if(timeoutHandlers == null)
				timeoutHandlers = new ArrayList<IWorkerTimeout>(1);
			else if(timeoutHandlers.contains(handler))
				return false;
			timeoutHandlers.add(handler);
		}
		wakeupSelector();
		return true;
	}

	public synchronized boolean unregisterTimeoutHandler(IWorkerTimeout handler)
	{
		if(timeoutHandlers == null)
			return false;
		return timeoutHandlers.remove(handler);
	}

	public synchronized SelectionKey register(ISocketComm comm, SelectableChannel channel,
											  int ops) throws ClosedChannelException
	{
		if(disposed)
			throw new ClosedChannelException();
		try
		{
			// channel.register() blocks while the selector is inside select(), so the selector is
			// woken first. A closed selector is reported as a checked ClosedChannelException, like
			// a disposed worker.
			selector.wakeup();
			return channel.register(selector, ops, comm);
		}
		catch(ClosedSelectorException e)
		{
			ClosedChannelException ee = new ClosedChannelException();
			ee.initCause(e);
			throw ee;
		}
	}

	// get handler timeout to select, then wait until a socket delivers data or
	// timeout is reached - proceed on all data to process incoming data and callbacks
	protected boolean processSelectorKeys(boolean selectNow) throws IOException
	{
		long timeOutMS = -1;
		final boolean asynchronous = !selectNow;

		synchronized(this)
		{
			// don't do here when we only need to poll the incoming
			if(!selectNow)
			{
				// prepare to wait, select what's needed (timeout & keys)
				final int handlerCount = timeoutHandlers != null ? timeoutHandlers.size() : 0;
				// Layout: socket comms fill the front slots in reverse and user handlers follow.
				// With 3 keys and 2 handlers, the comms go to indexes 2, 1, 0 and the handlers to
				// 3, 4. The array is reused only while that total is unchanged.
				Set<SelectionKey> keys = selector.keys();
				int nFreeSelKeys = keys.size();

				// prepare handler array
				if(timeoutHandlerArray != null
					&& timeoutHandlerArray.length != nFreeSelKeys + handlerCount)
					timeoutHandlerArray = null;
				if(timeoutHandlerArray == null)
					timeoutHandlerArray = new IWorkerTimeout[nFreeSelKeys + handlerCount];
				// first add user registered handlers
				if(handlerCount > 0)
				{
					int handlerId = nFreeSelKeys;
					for(IWorkerTimeout h : timeoutHandlers)
						timeoutHandlerArray[handlerId++] = h;
				}
				// set selection keys to the remaining buffer places
				for(SelectionKey key : keys)
					timeoutHandlerArray[--nFreeSelKeys] = (ISocketComm)key.attachment();

				// extract last closest timeout event
				final long timeNowMS = System.currentTimeMillis();
				for(IWorkerTimeout handler : timeoutHandlerArray)
				{
					long t = handler.getRemainingTimeout(timeNowMS);
					// shortest time will be selected [if any]
					if(t >= 0L && (timeOutMS < 0L || t < timeOutMS))
						timeOutMS = t;
				}
			}
		}

		// perform single step of selectNow() / select(max) / select()
		int ready = (asynchronous && timeOutMS != 0L) ? (timeOutMS < 0L ? selector.select() : selector
																										.select(timeOutMS))
				: selector.selectNow();

		// check for data
		if(ready > 0)
		{
			// reset iterator
			Set<SelectionKey> keys = selector.selectedKeys();
			Iterator<SelectionKey> iter = keys.iterator();
			// process selection keys
			for(; iter.hasNext();)
			{
				SelectionKey key = iter.next();
				// The selector never removes selected keys itself. Without this, a key would be
				// processed again.
				iter.remove();
				// One direct buffer serves all comms, since only the selecting thread calls
				// process().
				if(readBuffer == null) // lazy construction
					readBuffer = ByteBuffer.allocateDirect(LAN_BUFFER_SIZE);
				((ISocketComm)key.attachment()).process(readBuffer);
			}
			return true;
		}

		// on timeout, notify their owners right NOW [aka no queueing here]
		if(timeOutMS >= 0L)
		{
			final long timeNowMS = System.currentTimeMillis();
			for(IWorkerTimeout handler : timeoutHandlerArray)
				handler.checkTimeout(timeNowMS);
		}

		return false;
	}

	public void process()
	{
		while(processOnce())
			;
	}

	protected boolean processOnce()
	{
		try
		{
			// try a simple take() [and check if more keys are available]
			if(processSelectorKeys(false))
				// check if more keys are ready in the meantime
				while(processSelectorKeys(true))
					;
		}
		catch(ClosedSelectorException e)
		{
			// assume everything down
			return false;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void checkDisposed()
	{
		if(disposed)
			throw new IllegalStateException("Worker is disposed of");
	}

	/**
	 * The keys are copied under the lock, but the comms are closed outside it, because close()
	 * calls back into the worker and the listener.
	 */
	public boolean dispose()
	{
		SelectionKey[] keyArray;
		synchronized(this)
		{
			if(disposed)
				return false;
			disposed = true;
			Set<SelectionKey> keys = selector.keys();
			keyArray = keys.toArray(new SelectionKey[keys.size()]);
		}
		// close all associated sockets
		for(SelectionKey key : keyArray)
		{
			ISocketComm comm = (ISocketComm)key.attachment();
			if(comm != null)
				comm.close(true);
		}
		try
		{
			selector.close();
		}
		catch(IOException e)
		{
			SocketCommNIO.logError("Worker.dispose caused selector.close() error: " + e);
		}
		return true;
	}

	public synchronized boolean isDisposed()
	{
		return disposed;
	}

	protected void wakeupSelector()
	{
		try
		{
			// Comms may close after dispose() has closed the selector, so that case is ignored.
			selector.wakeup();
		}
		catch(ClosedSelectorException ignore)
		{
		}
	}

}
