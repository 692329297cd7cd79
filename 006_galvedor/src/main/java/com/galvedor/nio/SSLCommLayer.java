/*
 * Puts TLS between a SocketCommNIO and its channel on the worker thread. process reads raw bytes
 * into netIn and calls pump, which drives the SSLEngine by its handshake status: it runs delegated
 * tasks, wraps handshake records into netOut, unwraps incoming records and passes the plaintext to
 * the listener. After the handshake, pump also wraps the head of the comm's send queue, and once a
 * close is asked for, sends the close notification and closes the socket. The send queue is shared
 * with other threads and is only touched under the comm's monitor. The first constructor does not
 * call startHandshake.
 */
package com.galvedor.nio;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * TLS on a {@link SocketCommNIO}: runs the handshake, encrypts the send queue of the socket and decrypts what is read,
 * all on the thread of the worker that processes the socket.
 */
public class SSLCommLayer
{
	private static final ByteBuffer	EMPTY	= ByteBuffer.allocate(0);

	private final SSLEngine			engine;
	private final SocketCommNIO		comm;
	private final boolean			upgrade;

	// all three in write mode: data from position 0 to position()
	private ByteBuffer				netIn;
	private ByteBuffer				netOut;
	private ByteBuffer				appIn;

	/**
	 * True from startHandshake until pump first sees the handshake done; while true, wantsWrite
	 * ignores queued application data.
	 */
	private boolean					handshaking;
	private volatile boolean		closeRequested;
	/**
	 * Set when this side has begun the TLS close, so a later end of stream counts as a normal
	 * close rather than an error.
	 */
	private boolean					outboundClosed;

	public SSLCommLayer(SSLEngine engine, SocketCommNIO comm)
	{
		this.engine = engine;
		this.comm = comm;
		this.upgrade = false;
		allocateBuffers();
	}

	/**
	 * Secures an already connected socket: the handshake starts at once.
	 *
	 * @param initialBuffer bytes already read from the socket that belong to the handshake, may be null
	 */
	public SSLCommLayer(SSLEngine engine, SocketCommNIO comm, ByteBuffer initialBuffer) throws IOException
	{
		this.engine = engine;
		this.comm = comm;
		this.upgrade = true;
		allocateBuffers();
		if(initialBuffer != null && initialBuffer.hasRemaining())
		{
			netIn = ensureSpace(netIn, initialBuffer.remaining());
			netIn.put(initialBuffer);
		}
		startHandshake();
	}

	private void allocateBuffers()
	{
		netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
		netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
		appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
	}

	/**
	 * Grows a write-mode buffer, keeping its bytes and position. Example: capacity 100, position
	 * 90, space 1024 gives capacity 90 + max(1024, 100) = 1114, with the 90 bytes copied and
	 * position 90.
	 */
	private static ByteBuffer ensureSpace(ByteBuffer buffer, int space)
	{
		if(buffer.remaining() >= space)
			return buffer;
		ByteBuffer bigger = ByteBuffer.allocate(buffer.position() + Math.max(space, buffer.capacity()));
		buffer.flip();
		bigger.put(buffer);
		return bigger;
	}

	void startHandshake() throws IOException
	{
		comm.debugLog("SSL startHandshake");
		comm.setState(SocketCommNIO.State.SECURING);
		engine.beginHandshake();
		handshaking = true;
		requestWrite();
	}

	private void requestWrite()
	{
		SelectionKey key = comm.selectionKey;
		if(key != null && key.isValid())
		{
			// The wakeup makes a selector blocked in select see the new interest set.
			key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			key.selector().wakeup();
		}
	}

	boolean hasPendingWrites()
	{
		return netOut.position() > 0;
	}

	/**
	 * Sends the TLS close notification once the send queue is empty, then closes the socket.
	 */
	void closeOutbound()
	{
		closeRequested = true;
		requestWrite();
	}

	/**
	 * Closes both directions of the engine without sending anything; closeInbound throws
	 * SSLException when the peer's close notification was never received, which is ignored here.
	 */
	void release()
	{
		engine.closeOutbound();
		try
		{
			engine.closeInbound();
		}
		catch(SSLException ignore)
		{
			// no close notification received from the peer
		}
	}

	void process(SelectionKey key) throws IOException
	{
		boolean eof = false;
		if(key.isReadable())
		{
			netIn = ensureSpace(netIn, 1024);
			eof = comm.readChannel(netIn) < 0;
		}
		pump();
		if(comm.isClosed())
			return;
		// End of stream is a normal close only if the peer's close notification arrived or this
		// side already closed outbound; otherwise it is reported as an EOFException.
		if(eof)
		{
			if(engine.isInboundDone() || outboundClosed)
			{
				comm.close(true);
				return;
			}
			throw new EOFException("Connection closed by peer");
		}
		if(key.isValid())
			synchronized(comm)
			{
				key.interestOps(SelectionKey.OP_READ | (wantsWrite() ? SelectionKey.OP_WRITE : 0));
			}
	}

	/**
	 * Write interest is needed for pending encrypted bytes, a handshake record to wrap, an
	 * unfinished close, or queued application data after the handshake.
	 */
	private boolean wantsWrite()
	{
		if(netOut.position() > 0 || engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP)
			return true;
		if(closeRequested && !engine.isOutboundDone())
			return true;
		synchronized(comm)
		{
			return !handshaking && !comm.sendQueue.isEmpty();
		}
	}

	/**
	 * Loops while any step made progress; flushing at the start of each pass frees netOut for the
	 * next wrap.
	 */
	private void pump() throws IOException
	{
		boolean progress = true;
		while(progress && !comm.isClosed())
		{
			progress = false;
			flush();
			switch(engine.getHandshakeStatus())
			{
				case NEED_TASK:
					Runnable task;
					while((task = engine.getDelegatedTask()) != null)
						task.run();
					progress = true;
					break;

				case NEED_WRAP:
					progress = wrap(EMPTY);
					break;

				case NEED_UNWRAP:
				case NEED_UNWRAP_AGAIN:
					progress = unwrap();
					// Inbound done while the engine still waits for handshake data means the peer
					// closed in mid-handshake.
					if(engine.isInboundDone() && engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP)
						throw new EOFException("SSL connection closed by peer during handshake");
					break;

				default:
					if(handshaking)
					{
						handshaking = false;
						comm.debugLog("SSL handshake finished");
						// An upgraded socket goes back to CONNECTED; a socket secured from the
						// start reports its first connection here.
						if(upgrade)
							comm.setState(SocketCommNIO.State.CONNECTED);
						else
						{
							comm.wasConnected = true;
							comm.markConnected();
						}
						progress = true;
						break;
					}
					progress = unwrap();
					if(engine.isOutboundDone())
					{
						// close notification sent (on request or in reply to the peer's)
						if(netOut.position() == 0)
						{
							comm.close(true);
							return;
						}
					}
					else if(sendApplicationData())
						progress = true;
					else if(closeRequested || comm.getState() == SocketCommNIO.State.CLOSING)
					{
						// The close notification is wrapped only after the send queue and netOut
						// are both empty, so queued data goes out before it.
						boolean empty;
						synchronized(comm)
						{
							empty = comm.sendQueue.isEmpty();
						}
						if(empty && netOut.position() == 0)
						{
							engine.closeOutbound();
							outboundClosed = true;
							progress = true;
						}
					}
			}
		}
		flush();
	}

	private void flush() throws IOException
	{
		if(netOut.position() > 0)
		{
			netOut.flip();
			comm.writeChannel(netOut);
			netOut.compact();
		}
	}

	private boolean wrap(ByteBuffer source) throws IOException
	{
		SSLEngineResult result = engine.wrap(source, netOut);
		switch(result.getStatus())
		{
			case BUFFER_OVERFLOW:
				// With bytes still pending, growing netOut would not help; returning false ends
				// the loop until the socket drains.
				if(netOut.position() > 0)
					return false; // wait until the pending bytes are written
				netOut = ensureSpace(netOut, engine.getSession().getPacketBufferSize());
				return true;
			default:
				return result.bytesConsumed() > 0 || result.bytesProduced() > 0;
		}
	}

	private boolean unwrap() throws IOException
	{
		if(netIn.position() == 0)
			return false;
		netIn.flip();
		SSLEngineResult result;
		try
		{
			result = engine.unwrap(netIn, appIn);
		}
		finally
		{
			// Compacting in finally puts netIn back in write mode even when unwrap throws.
			netIn.compact();
		}
		switch(result.getStatus())
		{
			case BUFFER_OVERFLOW:
				appIn = ensureSpace(appIn, engine.getSession().getApplicationBufferSize());
				return true;
			// Underflow means a partial record; netIn is grown so the whole record fits when more
			// bytes are read.
			case BUFFER_UNDERFLOW:
				netIn = ensureSpace(netIn, engine.getSession().getPacketBufferSize());
				return false; // more bytes needed from the network
			default:
				break;
		}
		if(appIn.position() > 0)
		{
			appIn.flip();
			comm.listener.onCommData(comm, appIn);
			// The plaintext buffer is reused, so the data given to onCommData is valid only during
			// that call.
			appIn.clear();
		}
		return result.bytesConsumed() > 0 || result.bytesProduced() > 0;
	}

	private boolean sendApplicationData() throws IOException
	{
		ByteBuffer out;
		synchronized(comm)
		{
			if(comm.sendQueue.isEmpty())
				return false;
			// The head buffer stays queued until wrap has consumed all of it, so a partial wrap
			// resumes from its position on the next pass.
			out = comm.sendQueue.get(0);
		}
		boolean progress = wrap(out);
		if(!out.hasRemaining())
		{
			synchronized(comm)
			{
				comm.sendQueue.remove(0);
			}
			progress = true;
		}
		return progress;
	}
}
