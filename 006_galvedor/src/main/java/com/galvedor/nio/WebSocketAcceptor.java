package com.galvedor.nio;

import java.util.List;
import java.util.Map;

/**
 * Decides which WebSocket upgrade requests a server accepts.
 */
public interface WebSocketAcceptor
{
	/**
	 * @return the context paths (e.g. "/iizi/app.ws") for which upgrade requests are handled
	 */
	String[] getHandledContextPaths();

	/**
	 * @param webSocket the connection being upgraded
	 * @param requestURI path and query of the request
	 * @param headers request headers, null to only probe whether the URI is handled
	 * @return null to refuse the request; otherwise the accepting object, a WebSocketCommListener to use for the
	 *         connection
	 */
	Object isRequestURIAccepted(IWebSocketComm webSocket, String requestURI, Map<String, List<String>> headers);
}
