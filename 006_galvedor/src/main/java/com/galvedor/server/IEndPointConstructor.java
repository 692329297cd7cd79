package com.galvedor.server;

import com.galvedor.nio.IWebSocketComm;

import java.util.List;
import java.util.Map;

/**
 * Creates the end points of the WebSocket requests to its context paths.
 *
 * @param <T> what the constructor makes of an accepted request, handed back to {@link #createInstance}
 */
public interface IEndPointConstructor<T> {

	/**
	 * The request paths (without query) that the constructor handles.
	 */
	String[] getHandledContextPaths();

	/**
	 * Tells if the constructor accepts a request.
	 *
	 * @param parameterMap the request parameters, null when the request is only probed
	 * @return what the constructor makes of the request, null when it rejects it
	 */
	T isHandled(ServerShell server, IWebSocketComm wsComm, String path, String query, Map<String, List<String>> parameterMap)
			throws Exception;

	/**
	 * Creates the end point of an accepted request.
	 *
	 * @param acceptedObject what {@link #isHandled} returned for the request
	 */
	IEndPoint createInstance(ServerShell server, long serverSessionId, IWebSocketComm wsComm, String path, String query,
			Map<String, List<String>> parameterMap, Object acceptedObject) throws Exception;
}
