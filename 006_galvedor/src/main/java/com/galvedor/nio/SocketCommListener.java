package com.galvedor.nio;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Events of a {@link SocketCommNIO}.
 */
public interface SocketCommListener
{
	void onCommOpen(SocketCommNIO comm);

	/**
	 * Signals a state change of comm; comm.getState() gives the new state.
	 */
	void onCommState(SocketCommNIO comm);

	void onCommConnected(SocketCommNIO comm);

	/**
	 * @param data the received bytes, valid only during the call
	 */
	void onCommData(SocketCommNIO comm, ByteBuffer data);

	/**
	 * @param isReceiveTimeout true for a read timeout, false for a write timeout
	 */
	void onCommTimeout(SocketCommNIO comm, boolean isReceiveTimeout);

	void onCommError(SocketCommNIO comm, IOException e);

	void onCommClosed(SocketCommNIO comm);
}
