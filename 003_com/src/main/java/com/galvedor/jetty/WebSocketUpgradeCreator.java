/*
 * Creates the server-side socket during Jetty's upgrade once the requested subprotocols are known.
 * The client's subprotocols are matched against the server's list, the URL domain is checked
 * against the Host header, and an `InternalWebSocket` is built with the security flag from the
 * port configuration. The socket is handed back to Jetty only if the acceptor returns a
 * `WebSocketCommListener`; the chosen subprotocol is then set on the response, extensions are
 * stripped unless enabled, and the listener is attached and told of the opened connection. A null
 * return means no socket is created.
 */
package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.ServerConstants;
import com.galvedor.comm.IServerConnector;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.nio.WebSocketCommListener;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;

import org.eclipse.jetty.ee11.servlet.ServletApiRequest;
import org.eclipse.jetty.ee11.servlet.ServletContextRequest;
import org.eclipse.jetty.ee11.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.ee11.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.ee11.websocket.server.JettyWebSocketCreator;

class WebSocketUpgradeCreator implements JettyWebSocketCreator {

	private final WebSocketAcceptor acceptor;

	WebSocketUpgradeCreator(WebSocketAcceptor acceptor) {
		this.acceptor = acceptor;
	}

	@Override
	public Object createWebSocket(JettyServerUpgradeRequest request, JettyServerUpgradeResponse response) {
		// The client's order decides: with requested ["b","a"] and both listed by the server, "b"
		// is tried first.
		for (String requestProtocol : request.getSubProtocols()) {
			for (String acceptedProtocol : ServerConstants.WS_PROTOCOLS) {
				if (acceptedProtocol.equals(requestProtocol)) {
					// get the HTTP servlet request
					HttpServletRequest servletRequest = request.getHttpServletRequest();
					// get the domain from the URL
					String domain = WSHelper.getDomainFromURL(servletRequest);
					// now, we also need the domain from the "host" header field - this must match (sec. req.)
					String hostHeaderDomain = WSHelper.getDomainFromHostHeader(servletRequest);
					if (!domain.equals(hostHeaderDomain)) {
						String error = "WebSocket request does not match HTTP \"host\" header field: host = "
								+ hostHeaderDomain + ", URL = " + servletRequest.getRequestURL();
						ILog.SEVERE(getClass(), error);
						// A Host mismatch ends the whole search at once; no other subprotocol is
						// tried.
						return null;
					}
					String requestURI = servletRequest.getRequestURI();
					String query = servletRequest.getQueryString();
					if (query != null) {
						requestURI = requestURI + "?" + query;
					}
					// take isSecure from the connector's port configuration when available
					boolean isSecure = request.isSecure();
					if (servletRequest instanceof ServletApiRequest svlApiReq
						&& svlApiReq.getServletRequestInfo() instanceof ServletContextRequest svlCtxReq
						&& svlCtxReq.getConnectionMetaData().getConnector() instanceof IServerConnector connector) {
						// Same rule as in `WebSocketAcceptServlet`: HTTPS or a secured front end
						// marks the socket secure.
						isSecure = connector.getPortConfig().isHTTPS || connector.getPortConfig().isFrontEndSecured;
					}
					InternalWebSocket webSocket = new InternalWebSocket(acceptedProtocol, servletRequest.getRemoteAddr(), servletRequest.getRemoteHost(), domain, servletRequest.getServerPort(), isSecure);
					// Unlike the servlet's pre-check, the query parameters are passed here, and
					// any result that is not a `WebSocketCommListener` counts as refusal.
					if (acceptor.isRequestURIAccepted(webSocket, requestURI, request.getParameterMap()) instanceof WebSocketCommListener csl) {
						response.setAcceptedSubProtocol(acceptedProtocol);
						// reject websocket extensions (e.g. compression) unless enabled
						if (!WSHelper.webSocketExtensionsEnabled) {
							// An empty list answers the client with no extensions, so none are
							// negotiated.
							response.setExtensions(Collections.emptyList());
						}
						webSocket.setListener(csl);
						// The listener is attached before `onCommOpen`, so it is already in place
						// when the open callback runs.
						csl.onCommOpen(webSocket);
						return webSocket;
					}
					// Leaves only the inner loop: after a refusal the next requested subprotocol
					// that the server also lists is tried.
					break;
				} // end loop over allowed protocols
			} // end loop over requested protocols
		}
		// Reached when no requested subprotocol was both listed by the server and accepted by the
		// acceptor.
		return null; // no acceptable subprotocol, close
	}

}
