package com.galvedor.nio;

import java.io.IOException;

/**
 * A WebSocket failure: refused handshake, protocol error, no free port.
 */
public class WebSocketException extends IOException
{
	/**
	 * Fixed, so serialized instances stay readable after this class is recompiled.
	 */
	private static final long serialVersionUID = 5216400215880317219L;

	public WebSocketException(String message)
	{
		super(message);
	}
}
