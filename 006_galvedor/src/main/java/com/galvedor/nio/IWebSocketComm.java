package com.galvedor.nio;

import com.galvedor.comm.State;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * A WebSocket connection, client or server side.
 */
public interface IWebSocketComm extends ConnectionAttachment
{
	void open() throws IOException;

	State getState();

	boolean isConnecting();

	boolean isConnected();

	boolean isClosing();

	boolean isClosed();

	/**
	 * Closes normally (close code 1000).
	 */
	void close();

	void close(int closeCode, String reason);

	/**
	 * @param now true to drop the connection at once, false to close it normally
	 * @return true if the call started closing the connection
	 */
	boolean close(boolean now);

	void setSubProtocol(String protocol) throws IllegalStateException;

	String getSubProtocol();

	boolean isCompressionSupported();

	boolean areBinaryDataFramesSupported();

	void send(byte[] data) throws IOException;

	void send(String data) throws IOException;

	/**
	 * Sends a ping; its pong is reported with WebSocketCommListener.onCommHeartBeat.
	 */
	boolean sendHeartBeat() throws IOException;

	/**
	 * @return the host name the connection was made to
	 */
	String getDomain();

	/**
	 * @return the server port of the connection
	 */
	int getPort();

	boolean isSecure();

	String getRemoteAddr();

	String getRemoteHost();

	SocketAddress getSocketAddress();
}
