package com.galvedor.nio;

/**
 * Events of an {@link IWebSocketComm}.
 */
public interface WebSocketCommListener
{
	/**
	 * The connection is being opened (socket created or upgrade request accepted).
	 */
	void onCommOpen(IWebSocketComm comm);

	/**
	 * The WebSocket handshake is done, data may be sent.
	 */
	void onCommConnected(IWebSocketComm comm);

	/**
	 * A binary message: only length bytes starting at offset in data belong to it.
	 */
	void onCommData(IWebSocketComm comm, byte[] data, int offset, int length);

	void onCommData(IWebSocketComm comm, String data);

	/**
	 * @param latency round trip of the heartbeat ping in milliseconds
	 */
	void onCommHeartBeat(IWebSocketComm comm, long latency);

	/**
	 * @param isConnected true for a read timeout on an open connection
	 */
	void onCommTimeout(IWebSocketComm comm, boolean isConnected);

	void onCommError(IWebSocketComm comm, Throwable t);

	void onCommClosing(IWebSocketComm comm);

	/**
	 * closeCode and closeMsg give the close status the connection ended with.
	 */
	void onCommClosed(IWebSocketComm comm, int closeCode, String closeMsg);
}
