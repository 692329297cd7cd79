/*
 * Drives one non-blocking TCP connection from a WorkerNIO selector loop. It either opens and
 * connects outward itself, or takes over a channel that is already connected. The worker calls
 * process with its shared read buffer each time this object's key is selected; process finishes
 * the connect, drains the send queue, reads data and passes it to the SocketCommListener, or hands
 * all I/O to an SSLCommLayer when one is set. Other threads queue buffers with send and shut down
 * with close, sharing sendQueue, state and closed under this object's monitor. The worker reads
 * getRemainingTimeout to size its select wait and calls checkTimeout when a timed select returns
 * no ready keys.
 */
package com.galvedor.nio;

import com.galvedor.Utilities;

import java.io.EOFException;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLEngine;

/**
 * Each instance is attached to its selection key, so the worker casts key.attachment() back to
 * ISocketComm to dispatch process, the timeout calls and close on dispose.
 */
public class SocketCommNIO implements ISocketComm
{
	//
	private static long			serialCounter	= 0;

	//
	private static LoggerNIO	logger			= null;

	// Public attributes
	public final String		host;
	/**
	 * Is -1 for a connection built from an already-connected channel.
	 */
	public final int		port;
	public final String		bindAddress;
	/**
	 * Read only by getRemoteHost and false until set, so host-name lookups stay off by default.
	 */
	public boolean			doResolveHostNames;

	// Low layer state
	public enum State
	{
		UNINITIALIZED,
		OPEN,
		PROXY_SETUP,
		SECURING,
		CONNECTING,
		CONNECTED,
		CLOSING, // trying to send-out queued data, before closing
		CLOSED
	}

	// Internal attributes
	private SSLCommLayer	sslLayer;
	/**
	 * Changed through setState so that each change reaches the listener; getState reads it under
	 * the monitor.
	 */
	private State			state;										// current state

	// Associated socket
	boolean					closed;
	/**
	 * Lets process report "Connection refused?" when the key turns invalid before any connect
	 * finished.
	 */
	boolean					wasConnected;
	/**
	 * Null until open; open resets it to null on failure, and hasBeenOpen tests it.
	 */
	SocketChannel			channel;
	/**
	 * Assigned while holding the monitor, so process can block until it is stored.
	 */
	SelectionKey			selectionKey;
	final WorkerNIO			worker;
	final SocketCommListener	listener;

	// Async send holder
	final ArrayList<ByteBuffer>	sendQueue	= new ArrayList<ByteBuffer>();

	// Extra stuff
	final boolean		debug;
	/**
	 * Taken from nextSerial, so each instance in the process gets a distinct number; it tags every
	 * debug line.
	 */
	final long			commId;

	//
	private long	nonConnectedReadTimeout;
	private long	readTimeout;
	private long	writeTimeout;
	/**
	 * Zero means no read or write yet; the timeout checks skip the matching clock until the first
	 * one.
	 */
	private long	lastReadTime;
	private long	lastWriteTime;
	private String	remoteHostName;

	//
	static synchronized long nextSerial()
	{
		// Synchronized so that constructors running at once never share an id; the first id is 1.
		return ++serialCounter;
	}
	
	static void logError(String text)
	{
		// Copies the field to a local, so a setLogger call between the null check and the call
		// cannot cause a NullPointerException.
		final LoggerNIO log = logger;
		if(log != null)
			log.logErr(text);
		else
			System.err.println(text);
	}
	
	public static void setLogger(LoggerNIO log) 
	{
		logger = log;
	}

	/**
	 * Does no I/O: the state stays UNINITIALIZED until open is called.
	 */
	public SocketCommNIO(String dstHost, int dstPort, String bindAdr,
						 WorkerNIO worker, SocketCommListener listener,
						 boolean debug, SSLEngine sslEngine)
	{
		this.commId = nextSerial();
		this.host = dstHost;
		this.port = dstPort;
		this.bindAddress = bindAdr;
		this.listener = listener;
		this.debug = debug;
		this.worker = worker;
		this.state = State.UNINITIALIZED;
		this.sslLayer = sslEngine != null ? new SSLCommLayer(sslEngine, this) : null;
	}

	/**
	 * The channel is already connected, so state is set to CONNECTED directly without an
	 * onCommState callback, and only OP_READ is registered; send adds OP_WRITE later.
	 */
	protected SocketCommNIO(WorkerNIO worker, SocketChannel socket,
							SocketCommListener listener, boolean debug) throws IOException
	{
		this.host = null;
		this.port = -1;
		this.bindAddress = null;
		this.commId = nextSerial();
		this.worker = worker;
		this.debug = debug;
		this.channel = socket;
		this.listener = listener;
		this.sslLayer = null;
		this.state = State.CONNECTED;
		this.wasConnected = true;
		socket.configureBlocking(false);
		setupSocket();
		try
		{
			// Holding the monitor here makes process, which syncs on this while the key is null,
			// wait until the key is stored.
			synchronized(this)
			{
				selectionKey = worker.register(this, socket, SelectionKey.OP_READ);
			}
		}
		catch(IOException e)
		{
			// On a failed registration the channel is closed and the error rethrown, so no
			// half-built connection stays open.
			try
			{
				socket.close();
			}
			catch(IOException ignore)
			{
			}
			socket = null;
			throw e;
		}
	}

	/**
	 * Notifies only on a real change, so setting the same state twice gives one callback.
	 */
	void setState(State newState)
	{
		if(this.state != newState)
		{
			this.state = newState;
			listener.onCommState(this);
		}
	}

	public boolean isSecure()
	{
		return sslLayer != null;
	}

	public SSLCommLayer getSSLCommLayer()
	{
		return sslLayer;
	}

	void markConnected()
	{
		// The state is set before onCommConnected, so the listener already sees CONNECTED and send
		// accepts data.
		setState(State.CONNECTED);
		listener.onCommConnected(this);
	}

	void debugLog(String text)
	{
		if(debug)
			System.out.println(getClass().getName() + "[" + commId + ","
								+ String.format(Locale.ENGLISH, "%1$tH:%1$tM:%1$tS.%1$tL", new Date())
								+ "]: " + text);
	}

	void debugDumpBuffer(String text, ByteBuffer b)
	{
		if(debug)
		{
			// Works on a duplicate so dumping never moves the position of the buffer being sent or
			// read.
			b = b.duplicate();
			int len = b.remaining();
			byte[] bytes = new byte[len];
			b.get(bytes);
			StringBuilder s = new StringBuilder(text);
			s.append(": length = " + len);
			if(len > 0)
				s.append('\n').append(Utilities.toHex(bytes));
			System.out.println(getClass().getName() + "[" + commId + ","
								+ String.format(Locale.ENGLISH, "%1$tH:%1$tM:%1$tS.%1$tL", new Date())
								+ "]: " + s);
		}
	}

	protected Socket setupSocket() throws SocketException
	{
		final Socket socket = channel.socket();
		// Ranks connection time and latency equally and bandwidth lowest.
		socket.setPerformancePreferences(2, 2, 0);
		socket.setKeepAlive(true);
		// Linger off, so closing the channel does not block waiting for unsent data.
		socket.setSoLinger(false, 0);
		socket.setTcpNoDelay(true);
		try
		{
			socket.setTrafficClass(28); // IPTOS_RELIABILITY|IPTOS_THROUGHPUT|IPTOS_LOWDELAY
		}
		catch(SocketException e)
		{
			// The failure is only logged; the socket is still set up and returned.
			logError(" -- socket.setTrafficClass error: " + e);
		}
		return socket;
	}

	public boolean hasBeenOpen()
	{
		return channel != null;
	}

	public void open() throws IOException
	{
		synchronized(this)
		{
			debugLog("open()");
			// The field stays set after close, so an instance can be opened only once unless an
			// earlier open failed.
			if(channel != null)
				throw new IOException("Already open");
			// create channel then asynchronously connect
			SocketChannel channel = this.channel = SocketChannel.open();
			channel.configureBlocking(false);
			Socket socket = null;
			try
			{
				socket = setupSocket();
				socket.setReuseAddress(true);
				if(bindAddress != null)
					socket.bind(new InetSocketAddress(bindAddress, 0));
				try
				{
					// In non-blocking mode connect normally returns at once and completes later
					// through OP_CONNECT; any Throwable, including runtime ones such as an
					// unresolved address, is wrapped as an IOException.
					channel.connect(new InetSocketAddress(host, port));
				}
				catch(Throwable e)
				{
					final IOException ee = new IOException("Socket connect error");
					ee.initCause(e);
					throw ee;
				}
				// The selector is woken before registering, because registering can block while
				// the worker thread sits in select.
				worker.wakeupSelector();
				setState(State.CONNECTING);
				this.selectionKey = worker.register(this, channel, SelectionKey.OP_CONNECT);
			}
			catch(IOException e)
			{
				if(socket != null)
				{
					try
					{
						socket.close();
					}
					catch(IOException ignore)
					{
					}
					socket = null;
				}
				try
				{
					channel.close();
				}
				catch(IOException ignore)
				{
				}
				// Resetting the field lets a later open pass the "Already open" check.
				this.channel = null;
				throw e;
			}
		}
		// The listener is called outside the monitor.
		debugLog("onCommOpen");
		listener.onCommOpen(this);
	}

	public void enterSecureMode(SSLEngine engine, ByteBuffer initialBuffer) throws IOException
	{
		// Replaces any current layer; from then on process passes the whole key to it.
		this.sslLayer = new SSLCommLayer(engine, this, initialBuffer);
	}

	@Override
	public void process(ByteBuffer readBuffer)
	{
		debugLog("process");
		// The empty block just waits until open or the constructor releases the monitor, by which
		// time the key is set.
		if(selectionKey == null)
			synchronized(this)
			{
				// the key was selected before open() or the constructor stored it: wait for them
			}
		try
		{
			// check if key is still valid
			if(selectionKey == null || !selectionKey.isValid())
			{
				debugLog("process->invalidKey->close()");
				if(!wasConnected && !closed)
					listener.onCommError(this, new IOException("Connection refused?"));
				close(true);
				return;
			}

			if(selectionKey.isConnectable())
			{
				debugLog("process->isConnectable()");
				if(channel.isConnectionPending())
				{
					// False means the connect is still pending, so wait for the next OP_CONNECT; a
					// refused connect throws instead and reaches the outer catch.
					if(!channel.finishConnect())
						return;
					// freshly connected, register for listening and sending data
					selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
					if(sslLayer != null)
					{
						// With SSL the handshake starts here and process returns without setting
						// wasConnected or CONNECTED.
						sslLayer.startHandshake();
						return;
					}
					else
					{
						wasConnected = true;
						setState(State.CONNECTED);
						debugLog("onCommConnected");
						listener.onCommConnected(this);
					}
				}
			}

			if(sslLayer == null)
			{
				// send pending/queued data when possible
				boolean sqe = false;
				// Writes the head buffer outside the lock so send can append meanwhile; a partial
				// write leaves it at the head until the next OP_WRITE, and it is removed only once
				// fully written.
				for(; selectionKey.isValid() && selectionKey.isWritable();)
				{
					ByteBuffer out;
					synchronized(this)
					{
						if(sendQueue.isEmpty())
						{
							sqe = true;
							break;
						}
						out = sendQueue.get(0);
					}
					debugDumpBuffer("process->send", out);
					writeChannel(out);
					if(out.hasRemaining())
					{
						debugDumpBuffer("process->send: hasRemaining()", out);
						break;
					}
					debugLog("process->send: completed!");
					boolean gc = false;
					synchronized(this)
					{
						sendQueue.remove(0);
						// In CLOSING, the queue becoming empty completes a graceful close, which
						// then forces the real close.
						if(state == State.CLOSING && sendQueue.isEmpty())
							gc = true; // gracefull close completed
					}
					if(gc)
					{
						debugLog("process->send->close()");
						close(true);
						break;
					}
				}
				if(sqe && selectionKey.isValid())
				{
					// eventually remove last write queued
					debugLog("process->send->remove-OP_WRITE");
					// Checked again under the lock because send may have queued a buffer and set
					// OP_WRITE since; dropping write interest then would strand that data.
					synchronized(this)
					{
						if(sendQueue.isEmpty())
							selectionKey.interestOps(SelectionKey.OP_READ);
					}
				}

				// check for incoming data
				try
				{
					for(; selectionKey.isValid() && selectionKey.isReadable();)
					{
						debugLog("process->read");
						// The worker shares this buffer across all connections, so the listener
						// must use the data before onCommData returns; the next read clears it.
						readBuffer.clear();
						int n = readChannel(readBuffer);
						if(n < 0)
						{
							debugLog("process->read->EOF");
							throw new EOFException("Connection closed by peer");
						}
						else if(n == 0)
							break; // no more incoming data
						readBuffer.flip();
						debugDumpBuffer("process->read", readBuffer);
						listener.onCommData(this, readBuffer);
					}
				}
				catch(IOException e)
				{
					if(debug)
						debugLog("process->read->close(): " + e);
					if(!closed)
					{
						// Wraps other read errors so the listener always receives an EOFException
						// from this path, with the cause kept.
						if(!(e instanceof EOFException))
						{
							EOFException ee = new EOFException("Connection closed by peer");
							ee.initCause(e);
							e = ee;
						}
						listener.onCommError(this, e);
					}
					// close anyway at this point
					close(true);
				}
			}
			else
				sslLayer.process(selectionKey);
		}
		catch(IOException e)
		{
			// Skips the error callback if the connection is already closed, but still calls close,
			// which then returns false.
			if(!closed)
			{
				if(debug)
					debugLog("process->onCommError->close(): " + e);
				listener.onCommError(this, e);
			}
			close(true);
		}
		catch(CancelledKeyException e)
		{
			if(!closed)
			{
				if(debug)
					debugLog("process->CancelledKeyException->close(): " + Utilities.getStackTrace(e));
				listener.onCommError(this, new IOException("Selection Key cancelled"));
			}
			close(true);
		}
	}

	public void setNonConnectedReadTimeout(long ms)
	{
		this.nonConnectedReadTimeout = ms;
	}

	public long getNonConnectedReadTimeout()
	{
		return nonConnectedReadTimeout;
	}

	public void setReadTimeout(long ms)
	{
		this.readTimeout = ms;
	}

	public long getReadTimeout()
	{
		return readTimeout;
	}

	public void setWriteTimeout(long ms)
	{
		this.writeTimeout = ms;
	}

	public long getWriteTimeout()
	{
		return writeTimeout;
	}

	private boolean hasPendingWrites()
	{
		return !sendQueue.isEmpty() || sslLayer != null && sslLayer.hasPendingWrites();
	}

	@Override
	public long getRemainingTimeout(long now)
	{
		// Minus one means nothing to wait for, so the worker selects without limit. Example:
		// writeTimeout 5000 with the last write 3000 ms ago gives 2000; readTimeout 10000 with the
		// last read 9500 ms ago gives 500; the result is the smaller, 500. Zero makes the worker
		// selectNow and then call checkTimeout.
		long ms = -1L;

		// check non connection-based timeouts (write)
		if(writeTimeout > 0L && lastWriteTime != 0L && hasPendingWrites())
		{
			long dt = now - lastWriteTime;
			ms = Math.max(writeTimeout - dt, 0);
		}

		// Every state except CONNECTED uses nonConnectedReadTimeout.
		long rt = state != State.CONNECTED ? nonConnectedReadTimeout : readTimeout;
		if(rt > 0L && lastReadTime != 0L)
		{
			long dt = now - lastReadTime;
			ms = ms < 0L ? Math.max(rt - dt, 0) : Math.min(ms, Math.max(rt - dt, 0));
		}

		if(debug)
			debugLog("getRemainingTimeout: time = " + ms);

		return ms;
	}

	@Override
	public void checkTimeout(long now)
	{
		// check non connection-based timeouts (write)
		if(writeTimeout > 0L && lastWriteTime != 0L && hasPendingWrites()
			&& now - lastWriteTime >= writeTimeout)
		{
			debugLog("checkTimeout: timeout for write");
			// Resetting the clock makes the next write timeout fire only after another full
			// period.
			lastWriteTime = now;
			listener.onCommTimeout(this, false);
		}

		long rt = state != State.CONNECTED ? nonConnectedReadTimeout : readTimeout;
		if(rt > 0L && lastReadTime != 0L && now - lastReadTime >= rt)
		{
			// Only CONNECTED reports a timeout and keeps the connection; PROXY_SETUP, SECURING and
			// CLOSING close it with an error, and other states do nothing.
			if(state == State.CONNECTED)
			{
				debugLog("checkTimeout: timeout for read");
				lastReadTime = now;
				listener.onCommTimeout(this, true);
			}
			else if(state == State.PROXY_SETUP)
			{
				debugLog("checkTimeout: Proxy Connect timeout for read: closing...");
				lastReadTime = now;
				listener.onCommError(this, new IOException(
														"Proxy Connect negotation timeout, peer non-responsive"));
				close(true);
			}
			else if(state == State.SECURING)
			{
				debugLog("checkTimeout: SSL handshake timeout for read: closing...");
				lastReadTime = now;
				listener.onCommError(this, new IOException("SSL Handshake timeout, peer non-responsive"));
				close(true);
			}
			else if(state == State.CLOSING)
			{
				debugLog("checkTimeout: Closing timeout for read: closing...");
				lastReadTime = now;
				listener.onCommError(this, new IOException("Closing timeout, peer non-responsive"));
				close(true);
			}
		}
	}

	int readChannel(ByteBuffer out) throws IOException
	{
		int c = channel.read(out);
		// Stamped even when the read returns 0 or -1.
		lastReadTime = System.currentTimeMillis();
		return c;
	}

	int writeChannel(ByteBuffer in) throws IOException
	{
		int c = channel.write(in);
		lastWriteTime = System.currentTimeMillis();
		return c;
	}

	public void send(ByteBuffer out) throws IOException
	{
		try
		{
			synchronized(this)
			{
				// Data is accepted only in CONNECTED; the buffer is queued by reference, so the
				// caller must not change it until it has been written.
				if(state != State.CONNECTED)
					throw new IOException("Socket not connected but " + state);
				sendQueue.add(out);
			}
			// This starts the write-timeout clock even before any byte is written.
			lastWriteTime = System.currentTimeMillis();

			// wakeup to enqueue writing interest
			debugDumpBuffer("send->OP_WRITE: wakeup selector", out);
			// Sets write interest outside the lock and wakes the selector to apply it; a cancelled
			// key turns into an error callback, a forced close and a rethrow.
			selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			selectionKey.selector().wakeup();
		}
		catch(CancelledKeyException e)
		{
			if(debug)
				debugLog("send->CancelledKeyException: " + e);
			IOException ee = new IOException("Selection Key cancelled");
			listener.onCommError(this, ee);
			close(true);
			throw ee;
		}
	}

	public synchronized State getState()
	{
		return state;
	}

	public String getRemoteAddr()
	{
		try
		{
			InetAddress addr = channel.socket().getInetAddress();
			if(addr instanceof Inet6Address && ((Inet6Address)addr).isIPv4CompatibleAddress())
			{
				byte[] ip = addr.getAddress();
				int n = ip.length;
				return Integer.toString(ip[n - 4] & 0xFF) + '.' + (ip[n - 3] & 0xFF) + '.'
						+ (ip[n - 2] & 0xFF) + '.' + (ip[n - 1] & 0xFF);
			}
			return addr.getHostAddress();
		}
		catch(Exception e)
		{
			return "0.0.0.0";
		}
	}

	public String getRemoteHost()
	{
		if(remoteHostName != null)
			return remoteHostName;
		try
		{
			// Only a resolved name is cached; on failure or with lookups off, the numeric address
			// is returned fresh on each call.
			if(doResolveHostNames)
				return remoteHostName = channel.socket().getInetAddress().getHostName();
		}
		catch(Exception ignore)
		{
		}
		return getRemoteAddr();
	}

	public InetSocketAddress getSocketAddress()
	{
		final SocketChannel channel = this.channel;
		if(channel == null)
			return null;
		try
		{
			return (InetSocketAddress)channel.getRemoteAddress();
		}
		catch(IOException e)
		{
			// ClosedChannelException, AsynchronousCloseException, IOException(remote closed)
			return null;
		}
		catch(Throwable e)
		{
			// Fallback for other errors: the address comes from the plain socket instead.
			final Socket socket = channel.socket();
			return socket != null ? (InetSocketAddress)socket.getRemoteSocketAddress() : null;
		}
	}

	public synchronized boolean isClosed()
	{
		return closed;
	}

	public boolean close()
	{
		if(debug)
			debugLog("close()");
		// A graceful close, which lets queued data drain first.
		return close(false);
	}

	@Override
	public boolean close(boolean terminateConnection)
	{
		if(debug)
			debugLog("close(now=" + terminateConnection + ")");

		synchronized(this)
		{
			if(closed)
				return false;

			// A never-opened instance has no channel or key, so it is only marked closed and
			// onCommClosed is not called.
			if(state == State.UNINITIALIZED)
			{
				closed = true;
				setState(State.CLOSED);
				return true;
			}

			// check if gracefully closing the connection is needed
			if(!terminateConnection)
			{
				if(state == State.CLOSING)
				{
					if(!sendQueue.isEmpty())
					{
						debugLog("close(state=closing)->sendQueue->notEmpty");
						return true;
					}
					if(sslLayer != null)
					{
						sslLayer.closeOutbound();
						return true;
					}
				}
				else if(state == State.CONNECTED)
				{
					setState(State.CLOSING);
					if(!sendQueue.isEmpty())
					{
						debugLog("close(state=connected)->sendQueue->notEmpty");
						return true;
					}
				}
			}
			
			// just force close
			debugLog("close->sendQueue->clear");
			// Marked closed first, so callbacks fired during setState already see isClosed as
			// true.
			closed = true;
			setState(State.CLOSED);
			sendQueue.clear();
			if(sslLayer != null)
				sslLayer.release();
			if(selectionKey != null)
			{
				try
				{
					// Both calls ignore a key that is already cancelled.
					selectionKey.interestOps(0);
				}
				catch(CancelledKeyException ignore)
				{
				}
				try
				{
					selectionKey.cancel();
				}
				catch(CancelledKeyException ignore)
				{
				}
			}

			// The selector is woken so that it drops the cancelled key on its next select.
			worker.wakeupSelector(); // WAKEUP

			// close the socket
			if(channel != null)
			{
				try
				{
					channel.close();
				}
				catch(IOException ignore)
				{
				}
			}
		}

		worker.wakeupSelector(); // WAKEUP

		// notify the listener
		debugLog("onCommClosed");
		// Runs outside the monitor and at most once, since closed blocks every later call.
		listener.onCommClosed(this);

		return true;
	}

}
