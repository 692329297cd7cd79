package com.galvedor.server;

/**
 * Told when the server creates or disposes of an end point (a client, VS Viewer or monitor session).
 */
public interface IEndPointListener {

	/**
	 * Called when the server has created an end point.
	 */
	void onEndPointCreated(IEndPoint endPoint);

	/**
	 * Called when the server disposes of an end point.
	 */
	void onEndPointDisposed(IEndPoint endPoint);
}
